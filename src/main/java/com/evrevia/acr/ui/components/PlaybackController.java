/*
 * Builds one playback-controls view and forwards its buttons, seek bar and spinners to whichever
 * Controller is attached, while that controller pushes progress, play state, speed and marks back
 * through the public methods. attach moves the view into a new parent and makes that controller
 * current; push calls from any other sender are ignored, and onControllerDetached from the current
 * one clears it. The output modes offered depend on wired headset and Bluetooth state, kept
 * current by a broadcast receiver that is registered and unregistered in pairs, and the chosen
 * mode is stored in preferences under "outputMode". While playing, one redraw token is held on
 * invalidateView.
 */
package com.evrevia.acr.ui.components;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import base.BaseActivity;
import app.helpers.AppUtils;
import app.helpers.ArrayUtils;
import app.devices.ColorIds;
import app.devices.DrawableIds;
import app.devices.IdIds;
import app.devices.MipmapIds;
import app.devices.StringIds;
import androidx.core.util.Pair;

import com.evrevia.acr.database.PrefStore;

import java.util.ArrayList;
import java.util.List;

public class PlaybackController {
    /**
     * Holds the chosen output mode under "outputMode"; the mode spinner writes its position there
     * and getOutputMode reads it back.
     */
    private final PrefStore settings;
    private final Context context;
    /**
     * Last known wired headset and Bluetooth state; only refreshOutputModes writes them, and
     * ModeAdapter.refreshModes reads them to build the mode list.
     */
    private boolean headsetPlugged, bluetoothConnected;
    private View view;
    private ImageView playPauseButton;
    private SeekBarWithMarks seekBar;
    private View previousMarkButton, nextMarkButton;
    private Spinner modeSpinner, speedSpinner;
    private BroadcastReceiver headsetReceiver = new HeadsetReceiver();
    private SpeedAdapter speedAdapter = new SpeedAdapter();
    private ModeAdapter modeAdapter = new ModeAdapter();
    /**
     * Empty list that this class never adds to; detach hands it to the seek bar to clear the marks
     * of the previous controller.
     */
    private List timelapseMarks = new ArrayList<>();
    private TimedInvalidateView invalidateView;

    /**
     * Mirrors the last setPlaying value from the current controller; the previous-mark button
     * allows its double press only while this is true.
     */
    private boolean playing;
    /**
     * Redraw token held on invalidateView while playing, or -1 when none is held.
     */
    private int playbackToken;

    /**
     * Null until attach and again after detach; the view callbacks forward to it and the push
     * methods accept calls only from it.
     */
    private Controller controller;

    /**
     * Builds the view once and wires every control; the controls outlive any one controller, so
     * each listener reads the controller field at the moment of input instead of keeping its own.
     */
    public PlaybackController(final Context context, TimedInvalidateView invalidateView) {
        headsetPlugged = false;
        bluetoothConnected = false;
        playbackToken = -1;
        playing = false;
        this.context = context;
        settings = new PrefStore(context);
        view = View.inflate(context, MipmapIds.playback_controls, null);
        this.invalidateView = invalidateView;

        // playPause
        playPauseButton = (ImageView) view.findViewById(IdIds.play_pause);
        playPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every control first reports the interaction to invalidateView before acting.
                invalidateView.onUserInteraction();
                controller.togglePlayback();
            }
        });

        // seek bar
        seekBar = (SeekBarWithMarks) view.findViewById(IdIds.seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only touches by the user are forwarded; progress set through setProgress arrives
                // with fromUser false and is not sent back as a seek.
                if (fromUser) {
                    // Turns the bar position into a 0..1 fraction, e.g. 250 of max 1000 gives
                    // 0.25. skipCallback=true is used only for drags.
                    controller.seekTo((float) progress / seekBar.getMax(), true);
                    controller.onUserSeek();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // mark back
        previousMarkButton = view.findViewById(IdIds.previous_mark);
        previousMarkButton.setOnClickListener(new View.OnClickListener() {
            private long lastClickTime = 0;

            @Override
            public void onClick(View v) {
                invalidateView.onUserInteraction();

                long currentClickTime = System.currentTimeMillis();
                // A second press within 500 ms counts as a double press only while playing;
                // lastClickTime is updated on every press either way.
                boolean doubleClick = playing && ((currentClickTime - lastClickTime) < 500);
                lastClickTime = currentClickTime;

                // Marks are fractions of the duration, compared with the current time divided by
                // the duration; a zero duration is skipped so no division by zero happens.
                List<Float> marks = controller.getTimelapseMarks();
                if (controller.getDuration() > 0 && !marks.isEmpty()) {
                    float currentTime = (float) controller.getCurrentTime() / controller.getDuration();
                    Pair<Integer, Integer> nearMarks = ArrayUtils.findSurrounding(currentTime, marks);
                    int nextMarkIndex = nearMarks.second;

                    // The second index is taken as the next mark, and the jump goes to the one
                    // before it, or two before on a double press; e.g. marks [0.1, 0.4, 0.7] with
                    // next index 2 seek to 0.4, or to 0.1 on a double press. With next index 0 a
                    // single press does nothing.
                    if (doubleClick && (nextMarkIndex >= 2))
                        controller.seekTo(marks.get(nextMarkIndex - 2), false);
                    else if (nextMarkIndex != 0)
                        controller.seekTo(marks.get(nextMarkIndex - 1), false);
                }
            }
        });

        // next mark
        nextMarkButton = view.findViewById(IdIds.next_mark);
        nextMarkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invalidateView.onUserInteraction();

                List<Float> marks = controller.getTimelapseMarks();
                if (controller.getDuration() > 0 && !marks.isEmpty()) {
                    float currentTime = (float) controller.getCurrentTime() / controller.getDuration();
                    Pair<Integer, Integer> nearMarks = ArrayUtils.findSurrounding(currentTime, marks);
                    int nextMarkIndex = nearMarks.second;

                    // When both indices are equal, the index after them is used instead, so the
                    // jump leaves the mark they both name; e.g. a pair (1, 1) seeks to marks[2].
                    if (nearMarks.first.equals(nearMarks.second))
                        nextMarkIndex = nearMarks.second + 1;

                    // Past the last mark the press does nothing.
                    if (nextMarkIndex < marks.size())
                        controller.seekTo(marks.get(nextMarkIndex), false);
                }
            }
        });

        // 10 seconds back
        view.findViewById(IdIds.skip_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invalidateView.onUserInteraction();

                if (controller.getDuration() > 0) {
                    // The time is turned into a fraction and clamped to 0..1; e.g. current 5000
                    // and duration 60000 give (5000 - 10000) / 60000 = -0.083, clamped to 0.
                    float progress = (float) (controller.getCurrentTime() - 10000) / controller.getDuration();
                    progress = Math.max(Math.min(progress, 1), 0);
                    controller.seekTo(progress, false);
                }
            }
        });

        // 10 seconds forward
        view.findViewById(IdIds.skip_forward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                invalidateView.onUserInteraction();

                if (controller.getDuration() > 0) {
                    // E.g. current 55000 and duration 60000 give 65000 / 60000 = 1.083, clamped to
                    // 1, the end.
                    float progress = (float) (controller.getCurrentTime() + 10000) / controller.getDuration();
                    progress = Math.max(Math.min(progress, 1), 0);
                    controller.seekTo(progress, false);
                }
            }
        });

//        mode spinner
        modeSpinner = (Spinner) view.findViewById(IdIds.output_mode);
        // The list is filled before the adapter is set, so the spinner first sees entries that
        // match the current headset and Bluetooth state.
        modeAdapter.refreshModes();
        modeSpinner.setAdapter(modeAdapter);
        modeSpinner.setSelection(0);
        modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner position is stored directly as the mode: 0 to 2 for the three
                // speaker entries and 3 for the Bluetooth entry, which exists only while a
                // Bluetooth device is connected.
                settings.putLong("outputMode", position);
                if (controller != null)
                    controller.applyOutputMode();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // speed spinner
        speedSpinner = (Spinner) view.findViewById(IdIds.output_speed);
        // Speed selection needs API 23 or newer; on older releases the spinner is hidden and
        // selectSpeed always falls back to the default speed.
        speedSpinner.setVisibility(!supportsSpeedControl() ? View.GONE : View.VISIBLE);
        speedSpinner.setAdapter(speedAdapter);
        // Index 2 is speed "1".
        speedSpinner.setSelection(speedAdapter.getDefaultIndex());
        speedSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (controller == null) // no controller attached
                    return;

                String speed = speedAdapter.getItem(position);
                controller.setOutputSpeed(speed);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    /**
     * Clears the controller and resets the seek bar, then takes the view out of its parent; attach
     * needs this because a view can have only one parent and ViewGroup.addView throws when it
     * already has one.
     */
    private void detach() {
        controller = null;
        seekBar.setTimelapseMarks(timelapseMarks);
        seekBar.setProgress(0);

        // detach from previous parent
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup)
            ((ViewGroup) parent).removeView(view);
    }

    /**
     * Rebuilds the mode list and asks the controller to apply the mode only when the state changed
     * or force is set, so repeated broadcasts with the same state cost nothing.
     */
    private void refreshOutputModes(boolean headsetPlugged, boolean bluetoothConnected, boolean force) {
        if (!force && (headsetPlugged == this.headsetPlugged && bluetoothConnected == this.bluetoothConnected))
            return;

        this.headsetPlugged = headsetPlugged;
        this.bluetoothConnected = bluetoothConnected;

        modeAdapter.refreshModes();

        if (controller != null)
            controller.applyOutputMode();
    }

    /**
     * API 23 (M) or newer.
     */
    private boolean supportsSpeedControl() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    /**
     * Detaches from any earlier controller and parent first, then shows the view under rootView.
     */
    public void attach(ViewGroup rootView, Controller controller) {
        detach();

        this.controller = controller;
        rootView.addView(view);

        // show/hide mark buttons
        int visibility = (this.controller.getTimelapseMarks().isEmpty() ? View.GONE : View.VISIBLE);
        previousMarkButton.setVisibility(visibility);
        nextMarkButton.setVisibility(visibility);
    }

    /**
     * A detach notice from a controller that is no longer current is ignored, so it cannot remove
     * the view from a newer attachment.
     */
    public void onControllerDetached(Controller sender) {
        if (controller != sender)
            return;

        detach();
    }

    public Controller getController() {
        return controller;
    }

    /**
     * Returns a mode index from 0 to 3 that matches a ModeAdapter position; e.g. a stored 3 with
     * no Bluetooth device gives 0, and a stored -1 is clamped to 0.
     */
    public int getOutputMode() {
        int mode = (int) settings.getLong("outputMode", 0);

        // the bluetooth mode falls back to the first mode when no bluetooth device is connected
        if (mode == 3 && !bluetoothConnected)
            mode = 0;

        return Math.min(Math.max(mode, 0), 3);
    }

    public void registerHeadsetReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_HEADSET_PLUG);
        filter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
        // Listens for wired headset plug and Bluetooth connection changes; RECEIVER_EXPORTED lets
        // these system broadcasts reach the receiver.
        context.registerReceiver(headsetReceiver, filter, Context.RECEIVER_EXPORTED);

        // refresh headset state
        refreshOutputModes(AppUtils.isWiredHeadsetConnected(context), AppUtils.isBluetoothHeadsetConnected(context), true);
    }

    /**
     * Must follow a registerHeadsetReceiver call, since Context.unregisterReceiver throws for a
     * receiver that is not registered.
     */
    public void unregisterHeadsetReceiver() {
        context.unregisterReceiver(headsetReceiver);
    }

    /**
     * progress is a fraction from 0 to 1 scaled to the bar; e.g. 0.25 with a max of 1000 sets 250.
     */
    public void setProgress(Controller sender, float progress) {
        if (sender != controller)
            return;

        seekBar.setProgress((int) (progress * seekBar.getMax()));
    }

    /**
     * playbackToken -1 means no start has been reported, and a repeated call with the same state
     * does nothing. The value from acquireToken is handed back to releaseToken, and a start
     * that returns -1 is never followed by a stop.
     */
    public void setPlaying(Controller sender, boolean play) {
        if (sender != controller)
            return;

        this.playing = play;
        playPauseButton.setImageResource(play ? DrawableIds.ic_playing : DrawableIds.ic_paused);

        // hold one redraw token from the start of playback until it stops
        if ((playbackToken == -1) == play) {
            if (play)
                playbackToken = invalidateView.acquireToken();
            else {
                invalidateView.releaseToken(playbackToken);
                playbackToken = -1;
            }
        }
    }

    /**
     * Syncs the spinner to a speed pushed by the controller; a speed not in the list, or any speed
     * when speed control is unsupported, is replaced by the default "1", which is also sent back
     * to the controller so both agree.
     */
    public void selectSpeed(Controller sender, String speed) {
        if ((sender != controller) || (controller == null)) {
            return;
        }

        int index = speedAdapter.indexOfSpeed(speed);

        // indexOfSpeed gives a negative value when the speed is not in the list.
        if (index >= 0 && supportsSpeedControl()) { // select in spinner
            speedSpinner.setSelection(index);
        } else { // select default
            index = speedAdapter.getDefaultIndex();
            speed = speedAdapter.getItem(index);
            speedSpinner.setSelection(index);
            controller.setOutputSpeed(speed);
        }
    }

    /**
     * Redraws the marks on the seek bar; the mark buttons keep the visibility set in attach.
     */
    public void refreshMarks(Controller sender) {
        if (sender != controller) {
            return;
        }

        seekBar.setTimelapseMarks(controller.getTimelapseMarks());
    }

    /**
     * Turns headset and Bluetooth broadcasts into new flag values and hands them to
     * refreshOutputModes, which ignores them when nothing changed.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() == null)
                return;

            // Starts from the stored state so each broadcast changes only the device it concerns
            // and passes the other flag through unchanged.
            boolean headsetPlugged = PlaybackController.this.headsetPlugged;
            boolean bluetoothConnected = PlaybackController.this.bluetoothConnected;

            switch (intent.getAction()) {
                case AudioManager.ACTION_HEADSET_PLUG: {
                    // The wired plug broadcast reports state 1 when plugged; a missing extra
                    // counts as unplugged.
                    headsetPlugged = intent.getIntExtra("state", 0) == 1;
                    break;
                }

                case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED: {
                    // The extras of the connection broadcast are not read; the Bluetooth headset
                    // state is queried again instead.
                    bluetoothConnected = AppUtils.isBluetoothHeadsetConnected(context);
                    break;
                }
            }

            // refresh
            refreshOutputModes(headsetPlugged, bluetoothConnected, false);
        }
    }

    /**
     * Each entry pairs a drawable id with a string id, shown as a tinted icon with the string as
     * its content description; list positions double as stored output modes.
     */
    private class ModeAdapter extends BaseAdapter implements SpinnerAdapter {
        private ArrayList modes;

        public ModeAdapter() {
            modes = new ArrayList<Pair<Integer, Integer>>();
        }

        private ImageView createIconView() {
            ImageView view = new ImageView(context);
            // 8 dp of padding converted to pixels for the screen density, e.g. 16 px at density 2.
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
            view.setPadding(px, px, px, px);
            int color = ContextCompat.getColor(context, BaseActivity.isDarkTheme(context) ? ColorIds.tint_dark_theme : ColorIds.tint_light_theme);
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // A recycled ImageView is reused; anything else, including null, gets a new icon view.
            ImageView iconView = convertView instanceof ImageView ? (ImageView) convertView : null;
            if (iconView == null)
                iconView = createIconView();

            Pair<Integer, Integer> item = (Pair<Integer, Integer>) getItem(position);
            iconView.setImageDrawable(ContextCompat.getDrawable(context, item.first));
            iconView.setContentDescription(context.getString(item.second));

            return iconView;
        }

        /**
         * With a wired headset plugged in, only the headset entry is offered and the spinner is
         * disabled; otherwise the three speaker entries are offered, plus Bluetooth when
         * connected, and the stored mode is selected.
         */
        public void refreshModes() {
            modes.clear();
            final int selection;

            if (headsetPlugged) {
                modes.add(new Pair<Integer, Integer>(DrawableIds.ic_output_headset, StringIds.output_headset));
                selection = 0;
                modeSpinner.setEnabled(false);
            } else {
                modes.add(new Pair<Integer, Integer>(DrawableIds.ic_output_default, StringIds.output_default));
                modes.add(new Pair<Integer, Integer>(DrawableIds.ic_output_second, StringIds.output_second));
                modes.add(new Pair<Integer, Integer>(DrawableIds.ic_output_third, StringIds.output_third));

                if (bluetoothConnected) {
                    modes.add(new Pair<Integer, Integer>(DrawableIds.ic_output_bluetooth, StringIds.output_bluetooth));
                }

                // getOutputMode maps a stored Bluetooth mode to 0 when no Bluetooth device is
                // connected, so it does not point at the missing fourth entry.
                selection = getOutputMode();
                modeSpinner.setEnabled(true);
            }

            // update UI
            notifyDataSetChanged();

            // false selects without animation.
            modeSpinner.setSelection(selection, false);
        }

        @Override
        public int getCount() {
            return modes.size();
        }

        @Override
        public Object getItem(int position) {
            return modes.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView iconView = convertView instanceof ImageView ? (ImageView) convertView : null;
            if (iconView == null)
                iconView = createIconView();

            Pair<Integer, Integer> item = (Pair<Integer, Integer>) getItem(position);
            iconView.setImageDrawable(ContextCompat.getDrawable(context, item.first));
            iconView.setContentDescription(context.getString(item.second));

            return iconView;
        }
    }

    /**
     * Fixed list of playback speeds as strings, shown with an x prefix such as "x1.5"; the bare
     * string is what goes to setOutputSpeed.
     */
    private class SpeedAdapter extends BaseAdapter implements SpinnerAdapter {
        private final String[] speeds = new String[]{
                "0.5", "0.75", "1", "1.5", "2"
        };

        private TextView createItemView() {
            TextView view = new TextView(context);
            int px = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8, context.getResources().getDisplayMetrics());
            view.setPadding(px, px, px, px);
            view.setGravity(Gravity.CENTER);
            view.setTypeface(null, Typeface.BOLD);

            int color = ContextCompat.getColor(context, BaseActivity.isDarkTheme(context) ? ColorIds.tint_dark_theme : ColorIds.tint_light_theme);
            view.setTextColor(color);

            return view;
        }

        /**
         * Position of "1".
         */
        public int getDefaultIndex() {
            return 2;
        }

        public int indexOfSpeed(String speed) {
            return ArrayUtils.indexOf(speeds, speed);
        }

        @Override
        public String getItem(int position) {
            return speeds[position];
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public int getCount() {
            return speeds.length;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            TextView itemView = convertView instanceof TextView ? (TextView) convertView : null;
            if (itemView == null)
                itemView = createItemView();

            itemView.setText("x" + speeds[position]);

            return itemView;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            TextView itemView = convertView instanceof TextView ? (TextView) convertView : null;
            if (itemView == null)
                itemView = createItemView();

            itemView.setText("x" + speeds[position]);

            return itemView;
        }
    }

    /**
     * seekTo takes a fraction from 0 to 1, getTimelapseMarks returns mark positions as such
     * fractions, and getCurrentTime and getDuration share one unit in which the skip buttons step
     * by 10000.
     */
    public interface Controller {
        void togglePlayback();

        void onUserSeek();

        void seekTo(float progress, boolean skipCallback);

        long getDuration();

        long getCurrentTime();

        List getTimelapseMarks();

        void applyOutputMode();

        void setOutputSpeed(String speed);
    }
}
