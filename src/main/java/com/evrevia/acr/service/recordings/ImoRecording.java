/*
 * Describes imo calls for the ActivityCallRecording base: four audio/video activities and two
 * candidate callee views, returned unchanged by the getters. register hands the same activity list
 * to the factory. It relies on the base class for call info and index handling.
 */
package com.evrevia.acr.service.recordings;

import android.content.Context;

import androidx.annotation.NonNull;

public class ImoRecording extends ActivityCallRecording {

    public final static String kPackageName = "com.imo.android.imoim";
    public final static String kName = "imo";

    /**
     * All four entries use the leading-dot form. For example, .av.ui.AVActivity2 stands for
     * com.imo.android.imoim.av.ui.AVActivity2.
     */
    private final static String[] kIds =
           new String[] {
                   "com.imo.android.imoim/.av.ui.AVActivity2",
                   "com.imo.android.imoim/.av.ui.AVActivity",
                   "com.imo.android.imoim/.av.party.ui.AudioActivity2",
                   "com.imo.android.imoim/.av.ui.AudioActivity"
           };
    /**
     * One id is for an outgoing-call name view and one for a general call name view.
     */
    private final static String[] kCalleeViewIds =
            new String[] {
                    "com.imo.android.imoim:id/text_view_name_outgoing",
                    "com.imo.android.imoim:id/call_name_text_view"
            };

    public ImoRecording(Context context) {
        super(kName, context);
    }

    static void register(ActivityRecordingFactory aFactory) {
        aFactory.register(ImoRecording.class, kPackageName, kIds);
    }

    @Override
    protected String[] getActivityIds() {
        return kIds;
    }

    @Override
    protected String[] getCalleeViewIds() {
        return kCalleeViewIds;
    }

    @NonNull
    @Override
    public String getPackageName() {
        return kPackageName;
    }
}
