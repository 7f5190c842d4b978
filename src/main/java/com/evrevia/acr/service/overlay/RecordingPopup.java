/*
 * Floating overlay shown during a call, with a record button and two per-number toggles,
 * auto-record and exclude. create inflates the left or right layout and calls setup, which wires
 * the buttons to a PopupController and registers four callbacks through which the controller
 * pushes number, start, stop and disabled events. attach must come after setup, because it reads
 * the controller's type. attach and detach add and remove the view through WindowManager. A touch
 * listener drags the view vertically, saves the offset per call type in the popup's own preference
 * store, and replays short taps on the child buttons as clicks.
 */
package com.evrevia.acr.service.overlay;

import callbacks.ResultCallback;

import app.devices.DrawableIds;
import app.devices.IdIds;
import app.devices.LayoutIds;
import app.devices.StringIds;
import app.devices.StyleIds;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.ui.components.TintedToggleButton;

import app.helpers.AppUtils;
import app.helpers.ContactInfo;
import app.helpers.PermissionUtils;

public class RecordingPopup extends FrameLayout {

    private CompoundButton recordButton;
    private TintedToggleButton autoRecordToggle;
    private TintedToggleButton excludeToggle;
    /**
     * Chooses the left or right layout, gravity, background drawables and exit animation.
     */
    private boolean rightSide = true;
    private WindowManager windowManager;
    /**
     * The popup's own RecordingPopupPrefs store, which holds only vertical offsets; the PrefStore
     * passed to create is a separate store that setup uses for callee lists and the autorecord
     * flag.
     */
    private PrefStore prefs;
    final String yOffsetKey = "YOffset";
    /**
     * Assigned at the end of setup; the record button's click handler returns early while it is
     * null.
     */
    private PopupController controller;
    final String logTag = "RecordingPopup";
    /**
     * True between a successful addView and removeView; guards attach, detach, window moves and
     * click replay.
     */
    private boolean attached = false;

    /**
     * Supplies call data and commands to the popup; setCallbacks hands it the four callbacks the
     * popup reacts to.
     */
    public interface PopupController {

        boolean hasContactLookup();

        String getNumber();

        String getType();

        boolean hasNumber();

        boolean isRecordingEnabled();

        void requestStart(ResultCallback onStartResult);

        void setCallbacks(ResultCallback numberCallback, ResultCallback startCallback, ResultCallback stopCallback, ResultCallback disabledCallback);

        void stop();
    }

    public static RecordingPopup create(Context context, final PrefStore prefs, PopupController controller) {
        // When the recordWidgetAtLeft preference is missing, the popup goes on the right.
        boolean rightSide = !prefs.getBoolean("recordWidgetAtLeft", false);
        int layout = rightSide ? LayoutIds.popupRight : LayoutIds.popupLeft;
        // Both layouts need a RecordingPopup root, or this cast fails.
        RecordingPopup recordingPopup = (RecordingPopup) View.inflate(context, layout, null);
        recordingPopup.setup(rightSide, controller, prefs);
        return recordingPopup;
    }

    public static void showToast(Context ctx, String text, boolean isChecked) {
        // The enabled or disabled string is formatted with text, which is a number or a contact
        // name.
        Toast.makeText(ctx, ctx.getString(isChecked ? StringIds.enabled : StringIds.disabled, text), Toast.LENGTH_SHORT).show();
    }

    public RecordingPopup(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Runs before setup, so windowManager and the offset store exist on every instance.
        initServices();
    }

    /**
     * Compares squared distances, so no square root is needed; the threshold is truncated to whole
     * pixels. At density 2.0, 3 dp gives 6 px: a move of (4, 4) gives 32, which is not above 36,
     * so it stays a tap, while (5, 4) gives 41, which is above 36 and cancels it.
     */
    private boolean isMovedBeyond(Point start, Point current, int thresholdDp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        int threshold = (int) (thresholdDp * density);
        int dx = start.x - current.x;
        int dy = start.y - current.y;
        return dx * dx + dy * dy > threshold * threshold;
    }

    private Point toRawPoint(MotionEvent event) {
        return new Point((int) event.getRawX(), (int) event.getRawY());
    }

    /**
     * getHitRect gives the child's bounds in this popup's coordinates, which match getX and getY
     * for events delivered to the popup. The returned raw screen point lets later moves be
     * compared in screen space. A hidden child never counts as hit.
     */
    private Point hitTestPoint(View view, MotionEvent event) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }

        Rect bounds = new Rect();
        view.getHitRect(bounds);

        return bounds.contains((int) event.getX(), (int) event.getY())
                ? toRawPoint(event)
                : null;
    }

    private void setup(boolean rightSide, PopupController controller, PrefStore prefs) {
        this.rightSide = rightSide;
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);

        recordButton = findViewById(IdIds.button);
        recordButton.setChecked(controller.isRecordingEnabled());

        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (RecordingPopup.this.controller == null) {
                    return;
                }
                // The click has already toggled the button, so checked means the user asked to
                // start; a false start result unchecks it again.
                if (recordButton.isChecked()) {
                    RecordingPopup.this.controller.requestStart(new ResultCallback() {
                        public void handle(Boolean started) {
                            if (!started) {
                                recordButton.setChecked(false);
                            }
                        }

                        public void accept(Object obj) {
                            handle((Boolean) obj);
                        }
                    });
                } else {
                    RecordingPopup.this.controller.stop();
                }
            }
        });

        autoRecordToggle = findViewById(IdIds.autoRecordToggle);
        autoRecordToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!controller.hasNumber()) {
                    return;
                }
                String number = controller.getNumber();

                // Acts only when the new state differs from the stored listing, so a programmatic
                // setChecked that matches the stored state writes nothing and shows no toast.
                if (!TextUtils.isEmpty(number) && AppUtils.isCalleeListed(getContext(), prefs, "autorecordCallees", null, controller.getType(), number) != isChecked) {
                    AppUtils.setCalleeListed(getContext(), prefs, "autorecordCallees", controller.getType(), number, isChecked);

                    // With contact lookup, the toast names the contact once the async load
                    // delivers; otherwise it shows the raw number.
                    if (controller.hasContactLookup()) {
                        ContactInfo.loadContactAsync(getContext(), number, new ContactInfo.ContactCallback() {
                            public void onContactLoaded(ContactInfo contact) {
                                showToast(getContext(), contact.displayName, isChecked);
                            }
                        });
                    } else {
                        showToast(getContext(), number, isChecked);
                    }
                }
            }
        });

        excludeToggle = findViewById(IdIds.excludeToggle);
        excludeToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!controller.hasNumber()) {
                    return;
                }
                String number = controller.getNumber();

                // Same pattern as the auto-record toggle, but on the excludedCallees list.
                if (!TextUtils.isEmpty(number) && AppUtils.isCalleeListed(getContext(), prefs, "excludedCallees", null, controller.getType(), number) != isChecked) {
                    AppUtils.setCalleeListed(getContext(), prefs, "excludedCallees", controller.getType(), number, isChecked);

                    if (controller.hasContactLookup()) {
                        ContactInfo.loadContactAsync(getContext(), number, new ContactInfo.ContactCallback() {
                            public void onContactLoaded(ContactInfo contact) {
                                // The toast state is inverted: checking exclude reports recording
                                // as disabled for this number.
                                showToast(getContext(), contact.displayName, !isChecked);
                            }
                        });
                    } else {
                        showToast(getContext(), number, !isChecked);
                    }
                }
            }
        });
        // Both toggles start hidden until the number callback decides which one to show.
        updateToggle(autoRecordToggle, false, false, false);
        updateToggle(excludeToggle, false, false, false);

        // Vertical drag moves the popup; a touch that stays on a child view is replayed as a click on release
        setOnTouchListener(new OnTouchListener() {
            // startY is the window offset at touch down; the three hit points mark children under
            // the finger that may still become a tap.
            private Point startPoint;
            private int startY;
            private Point recordHit;
            private Point autoHit;
            private Point excludeHit;

            public boolean onTouch(View view, MotionEvent event) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) getLayoutParams();
                Point current = toRawPoint(event);

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        recordHit = hitTestPoint(recordButton, event);
                        autoHit = hitTestPoint(autoRecordToggle, event);
                        excludeHit = hitTestPoint(excludeToggle, event);

                        startPoint = current;
                        startY = ((WindowManager.LayoutParams) getLayoutParams()).y;
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // A move with no preceding down seen by this listener is ignored.
                        if (startPoint == null) {
                            break;
                        }

                        int deltaY = current.y - startPoint.y;
                        // Raw coordinates keep the delta stable while the window itself moves;
                        // dragging down 40 px from a start offset of -100 sets y to -60.
                        params.y = startY + deltaY;

                        // Each pending tap is dropped once the finger moves more than 3 dp from
                        // where it landed.
                        if (recordHit != null && isMovedBeyond(recordHit, current, 3)) {
                            recordHit = null;
                        }

                        if (autoHit != null && isMovedBeyond(autoHit, current, 3)) {
                            autoHit = null;
                        }

                        if (excludeHit != null && isMovedBeyond(excludeHit, current, 3)) {
                            excludeHit = null;
                        }

                        // The window follows the finger only after every pending tap is dropped,
                        // so small jitter on a button does not move the popup.
                        if (attached &&
                                recordHit == null &&
                                autoHit == null &&
                                excludeHit == null) {
                            windowManager.updateViewLayout(RecordingPopup.this, params);
                        }

                        break;

                    case MotionEvent.ACTION_UP:
                        // The offset is saved per call type under the type followed by YOffset,
                        // for example phoneYOffset for a type of phone, and attach reads it back.
                        RecordingPopup.this.prefs.putLong(
                                controller.getType() + yOffsetKey,
                                params.y
                        );

                        if (!attached) {
                            break;
                        }
                        // Taps still pending at release are replayed; performClick toggles each
                        // button, which runs its click or checked-change listener above.
                        if (recordHit != null) {
                            recordButton.performClick();
                        }

                        if (autoHit != null) {
                            autoRecordToggle.performClick();
                        }

                        if (excludeHit != null) {
                            excludeToggle.performClick();
                        }

                        break;
                }

                // Returning false leaves the event unconsumed, so the view's normal handling still
                // runs.
                return false;
            }
        });
        this.controller = controller;
        // The callbacks are number, start, stop and disabled, in that order; stop and disabled
        // both reset the popup.
        controller.setCallbacks(new ResultCallback() {
            public void handle(PopupController c) {
                if (!c.hasNumber()) {
                    return;
                }
                String number = c.getNumber();
                // A missing autorecord preference counts as enabled.
                boolean autorecordEnabled = prefs.getBoolean("autorecord", true);
                boolean hasNumber = !TextUtils.isEmpty(number);

                // Only one toggle is shown: auto-record when global auto-record is off, exclude
                // when it is on. Without a number, the shown toggle is greyed out and unchecked.
                updateToggle(autoRecordToggle, !autorecordEnabled, hasNumber, hasNumber && AppUtils.isCalleeListed(getContext(), prefs, "autorecordCallees", null, controller.getType(), number));
                updateToggle(excludeToggle, autorecordEnabled, hasNumber, hasNumber && AppUtils.isCalleeListed(getContext(), prefs, "excludedCallees", null, controller.getType(), number));
            }

            public void accept(Object obj) {
                handle((PopupController) obj);
            }
        }, new ResultCallback() {
            public void handle(PopupController c) {
                recordButton.setChecked(true);
                autoRecordToggle.setRecording(true);
                excludeToggle.setRecording(true);
                // The background switches to the recording drawable for the current side.
                setBackground(ContextCompat.getDrawable(getContext(), RecordingPopup.this.rightSide ? DrawableIds.recordingBackgroundRight : DrawableIds.recordingBackgroundLeft));
            }

            public void accept(Object obj) {
                handle((PopupController) obj);
            }
        }, new ResultCallback() {
            public void handle(PopupController c) {
                resetState();
            }

            public void accept(Object obj) {
                handle((PopupController) obj);
            }
        }, new ResultCallback() {
            public void handle(PopupController c) {
                resetState();
            }

            public void accept(Object obj) {
                handle((PopupController) obj);
            }
        });
    }

    private void initServices() {
        windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        prefs = new PrefStore(getContext(), "RecordingPopupPrefs");
    }

    /**
     * Restores the idle look: the idle background for this side, an unchecked button, an
     * unselected view, and toggles out of recording mode.
     */
    private void resetState() {
        setBackground(ContextCompat.getDrawable(getContext(), rightSide ? DrawableIds.idleBackgroundRight : DrawableIds.idleBackgroundLeft));
        recordButton.setChecked(false);
        setSelected(false);
        autoRecordToggle.setRecording(false);
        excludeToggle.setRecording(false);
    }

    /**
     * Three outcomes: hidden (GONE) when shouldShow is false; visible, enabled and checked to
     * isChecked when there is a number; otherwise visible, disabled at half alpha and unchecked.
     */
    private void updateToggle(TintedToggleButton button, boolean shouldShow, boolean hasNumber, boolean isChecked) {
        if (shouldShow) {
            button.setVisibility(View.VISIBLE);
            if (hasNumber) {
                button.setEnabled(true);
                button.setAlpha(1.0F);
                button.setChecked(isChecked);
                return;
            }
            button.setEnabled(false);
            button.setAlpha(0.5F);
            button.setChecked(false);
            return;
        }
        button.setVisibility(View.GONE);
    }

    public void detach() {
        // The guard keeps removeView from running on a view that was never added or is already
        // removed.
        if (!attached) return;
        WindowManager wm =
                (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

        wm.removeView(this);
        attached = false;
    }

    public void attach() {
        // Does nothing without overlay permission or when already attached.
        if (PermissionUtils.canDrawOverlays(getContext()) && !attached) {
            try {
                // Not focusable and not touch-modal, so focus stays with the window below and
                // touches outside the popup pass through; the popup also shows over the lock
                // screen.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.TYPE_SYSTEM_ALERT,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_IGNORE_CHEEK_PRESSES
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                        PixelFormat.TRANSLUCENT);
                // From API 26 on, overlays must use TYPE_APPLICATION_OVERLAY; TYPE_SYSTEM_ALERT
                // remains only for earlier versions.
                if (Build.VERSION.SDK_INT >= 26) {
                    params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                }
                params.gravity = this.rightSide ? Gravity.END : Gravity.START;
                // With CENTER_VERTICAL, y is an offset from the vertical centre, so a saved 0
                // centres the popup.
                params.gravity |= Gravity.CENTER_VERTICAL;
                params.windowAnimations = this.rightSide ? StyleIds.ScaleFadeOutRight : StyleIds.ScaleFadeOutLeft;

                params.y = (int) prefs.getLong(controller.getType() + yOffsetKey, 0);
                // attached is set only after addView succeeds; any exception is swallowed and
                // leaves it false, so a later attach can try again.
                windowManager.addView(this, params);
                attached = true;
            } catch (Exception e) {
            }
        }
    }
}
