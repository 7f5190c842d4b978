/*
 * Keeps one process-wide list of VoIP recording classes and builds fresh instances of them on
 * demand. The constructor has each service class register itself in a fixed order. enumerate later
 * creates a new object per class through its Context constructor and passes it to a callback,
 * which can end the walk early.
 */
package com.evrevia.acr.service.recordings;

import android.content.Context;

import java.util.ArrayList;

/**
 * Knows every VoIP service whose calls can be recorded; each registers its recording class.
 */
public class ActivityRecordingFactory {
    public interface Enumerator {
        /** Returns true to end the enumeration. */
        boolean onEnumerate(ActivityCallRecording recording);
    }

    private static ActivityRecordingFactory instance;
    private final Context context;
    private final ArrayList<Class<? extends ActivityCallRecording>> classes = new ArrayList<>();

    private ActivityRecordingFactory(Context context) {
        // The application context keeps the singleton from holding on to an activity or service.
        this.context = context.getApplicationContext();
        FacebookRecording.register(this);
        FacebookLiteRecording.register(this);
        GoogleHangoutsRecording.register(this);
        GoogleMeetRecording.register(this);
        GoogleMeetNewRecording.register(this);
        HikeRecording.register(this);
        ImoRecording.register(this);
        KakaoRecording.register(this);
        LineRecording.register(this);
        LineLiteRecording.register(this);
    }

    /**
     * Synchronized so that two threads cannot build two instances; only the first caller's context
     * is used.
     */
    public static synchronized ActivityRecordingFactory getInstance(Context context) {
        if (instance == null)
            instance = new ActivityRecordingFactory(context);
        return instance;
    }

    /** The package and call screens are also available from the class's instances. */
    void register(Class<? extends ActivityCallRecording> recordingClass, String packageName, String[] activityIds) {
        classes.add(recordingClass);
    }

    /** Hands a new recording of each registered service to the enumerator, in registration order. */
    public void enumerate(Enumerator enumerator) {
        for (Class<? extends ActivityCallRecording> recordingClass : classes) {
            ActivityCallRecording recording;
            try {
                // Each class needs a public constructor taking only a Context; without it,
                // IllegalStateException ends the enumeration.
                recording = recordingClass.getConstructor(Context.class).newInstance(context);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
            // Example: a callback returning true for the third class means the later classes are
            // never instantiated.
            if (enumerator.onEnumerate(recording))
                return;
        }
    }
}
