package com.evrevia.acr.service.overlay;

import static com.evrevia.acr.service.CallTestSupport.IDLE;
import static com.evrevia.acr.service.CallTestSupport.OFFHOOK;
import static com.evrevia.acr.service.CallTestSupport.RINGING;
import static com.evrevia.acr.service.CallTestSupport.phone;
import static com.evrevia.acr.service.CallTestSupport.talk;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.service.CallTestSupport;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import app.devices.IdIds;

/** The recording bar drawn over the call screen. */
@RunWith(RobolectricTestRunner.class)
public class RecordingPopupTest {
    private static RecordingPopup shown() {
        for (View view : CallTestSupport.overlays()) {
            if (view instanceof RecordingPopup)
                return (RecordingPopup) view;
        }
        return null;
    }

    private static void touch(View popup, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        popup.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void popupShowsDuringACallTogglesRecordingAndListsAndKeepsItsPlace() throws Exception {
        Application app = CallTestSupport.setUp();
        ShadowSettings.setCanDrawOverlays(true);
        PrefStore prefs = new PrefStore(app);

        phone(RINGING, "+15550100");
        RecordingPopup popup = shown();
        CompoundButton record = popup.findViewById(IdIds.button);
        View exclude = popup.findViewById(IdIds.excludeToggle);
        assertEquals(View.VISIBLE, exclude.getVisibility());
        assertEquals(View.GONE, popup.findViewById(IdIds.autoRecordToggle).getVisibility());
        assertFalse(record.isChecked());
        phone(OFFHOOK, null);
        talk(600);
        assertTrue(record.isChecked());

        popup.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        popup.layout(0, 0, popup.getMeasuredWidth(), popup.getMeasuredHeight());
        float x = (exclude.getLeft() + exclude.getRight()) / 2f, y = (exclude.getTop() + exclude.getBottom()) / 2f;
        touch(popup, MotionEvent.ACTION_DOWN, x, y);
        touch(popup, MotionEvent.ACTION_UP, x, y);
        assertEquals(Collections.singleton("phone-+15550100"), prefs.getStringSet("excludedCallees"));
        CallTestSupport.waitFor("toast", () -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Automatic recording disabled for"));

        record.performClick();
        CallTestSupport.waitSaved(1);
        assertFalse(record.isChecked());

        touch(popup, MotionEvent.ACTION_DOWN, 1, 1);
        touch(popup, MotionEvent.ACTION_MOVE, 1, 101);
        touch(popup, MotionEvent.ACTION_UP, 1, 101);
        assertEquals(100, new PrefStore(app, "RecordingPopupPrefs").getLong("phoneYOffset", 0));

        phone(IDLE, null);
        assertEquals(null, shown());
    }
}
