/*
 * A row for a recording that was just made. It has its own seek bar and play button instead of the
 * shared controller, plus star, delete, details, remove and action buttons. bind() starts a
 * countdown of autoCloseDelay on the close button, both as a ring animation and as a posted task
 * that calls the CloseListener. Any touch on the row cancels both, so after a touch the row stays
 * until it is closed by a button. Delete, details, close and a successful remove all end with
 * onClose, while starring and the action request a backup refresh.
 */
package com.evrevia.acr.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import app.helpers.AppUtils;
import app.misc.BackupRefresher;
import playback.CallRecordingPlayer;
import app.devices.DrawableIds;
import app.devices.IdIds;
import app.devices.LayoutIds;

public class RecordCellJustRecorded extends CallEntryView {
    private AutoCloseButton closeButton;
    private ImageView starButton;
    private SeekBarWithMarks seekBar;
    private ImageView playButton;
    private View playbackControls;

    /**
     * One delay, 10000 ms, serves both the posted close task and the ring sweep, so the ring fills
     * at the moment the row closes.
     */
    private final long autoCloseDelay = 10000;

    // код задачи на автоматическое закрытие
    private Runnable autoCloseTask;

    public RecordCellJustRecorded(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static RecordCellJustRecorded create(Context context) {
        RecordCellJustRecorded cell = (RecordCellJustRecorded)
                inflate(context, LayoutIds.recordCellJustRecorded, null);
        // Only the views found by initViews exist after create. The buttons, seek bar and
        // playbackControls are found in bind, so the hooks that use them need bind to have run
        // first.
        cell.initViews();
        return cell;
    }

    /**
     * Speed changes are ignored, since this row has no speed control.
     */
    @Override
    protected void applyOutputSpeed(String speed) {
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch that reaches the row, including a tap on the close button itself, stops the
        // ring and drops the pending close task.
        closeButton.cancelAnimation();
        if(autoCloseTask != null) {
            // Callbacks are removed from the same view the task was posted on, because
            // removeCallbacks only finds runnables on that view's queue.
            closeButton.removeCallbacks(autoCloseTask);
            autoCloseTask = null;
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected int getOutputMode() {
        return 0;
    }

    @Override
    protected boolean isShowingProgress() {
        // Visibility is read from this row's own controls, not from a shared controller.
        return (playbackControls.getVisibility() == View.VISIBLE);
    }

    @Override
    protected void updateControls() {
        if(isShowingProgress()) {
            // Marks are refreshed only while the controls are visible.
            seekBar.setTimelapseMarks(record.getTimelapseMarks());
        }
    }

    @Override
    protected void setPlaybackControlsVisible(boolean visible) {
        playbackControls.setVisibility(visible ? View.VISIBLE :  View.GONE);
    }

    @Override
    protected void setPlaybackProgress(float progress) {
        // progress is a fraction from 0 to 1 and is scaled to the bar's range. For example, 0.25
        // with a max of 1000 sets 250.
        seekBar.setProgress((int) (progress * seekBar.getMax()));
    }

    @Override
    protected void setPlaybackState(boolean playing) {
        playButton.setImageResource(playing ?
                DrawableIds.pauseIcon :
                DrawableIds.playIcon);
    }

    @Override
    protected void setStarred(boolean starred) {
        super.setStarred(starred);
        starButton.setImageResource(starred ?
                DrawableIds.starFilled :
                DrawableIds.starOutline);
    }

    public void bind(final CallRecordingPlayer record, final CloseListener listener) {
        closeButton = (AutoCloseButton) findViewById(IdIds.closeButton);
        autoCloseTask = new Runnable() {
            @Override
            public void run() {
                listener.onClose();
            }
        };
        // The posted task is what actually closes the row. The countdown is given an empty
        // onFinished, so the ring is only visual.
        closeButton.postDelayed(autoCloseTask, autoCloseDelay);
        closeButton.startCountdown(autoCloseDelay, new Runnable() {
            @Override
            public void run() {
            }
        });
        closeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on close closes the row at once, although the touch has already cancelled
                // the countdown.
                listener.onClose();
            }
        });

        starButton = (ImageView) findViewById(IdIds.starButton);
        starButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The record field is read at click time, so the button acts on the record that is
                // bound when it is tapped.
                CallRecordingPlayer current = RecordCellJustRecorded.this.record;
                current.setStarred(!current.isStarred());
                BackupRefresher.refreshBackup(getContext());
            }
        });

        findViewById(IdIds.deleteButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The record is deleted and the row closes right away; nothing is waited for.
                AppUtils.deleteRecords(getContext(),
                        new CallRecordingPlayer[] { RecordCellJustRecorded.this.record });
                listener.onClose();
            }
        });
        findViewById(IdIds.detailsButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.openRecordDetails(getContext());
                listener.onClose();
            }
        });
        findViewById(IdIds.removeButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // The row closes only on success. A failure refreshes the backup records and
                // leaves the row open, and a cancel does nothing.
                AppUtils.performDelete(getContext(),
                        new CallRecordingPlayer[] { RecordCellJustRecorded.this.record },
                        true,
                        new AppUtils.ActionCallback() {
                    @Override
                    public void onSuccess(CallRecordingPlayer[] records) {
                        listener.onClose();
                    }
                    @Override
                    public void onFailure(CallRecordingPlayer[] affectedRecords) {
                        BackupRefresher.refreshBackupRecords(getContext());
                    }
                    @Override
                    public void onCancel() {
                    }
                });
            }
        });
        findViewById(IdIds.actionButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // After the action completes the backup is refreshed, and the row stays open.
                AppUtils.performAction(getContext(), RecordCellJustRecorded.this.record, true, new Runnable() {
                    public void run() {
                        BackupRefresher.refreshBackup(getContext());
                    }
                });
            }
        });

        playButton = (ImageView) findViewById(IdIds.playButton);
        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                RecordCellJustRecorded.this.record.togglePlayback();
            }
        });

        seekBar = (SeekBarWithMarks) findViewById(IdIds.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
                // Only drags by the user seek the record. The calls from setPlaybackProgress to
                // setProgress report fromUser false, so they do not seek back and cause a loop.
                if(fromUser) {
                    // The bar position becomes a fraction of its max. For example, 500 of 1000
                    // seeks to 0.5.
                    RecordCellJustRecorded.this.record.seekTo(progress / (float) seekBar.getMax(), true);
                    updateDuration();
                }
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        playbackControls = findViewById(IdIds.playbackControls);

        // Runs last because the hooks it may trigger use the views found above. There is no avatar
        // loader here, and the row shows the time without the date.
        bindRecord(record, null, false);
    }

    public void releasePlayer() {
        // Only clears the record's preparing flag, so record must already be set by bind.
        record.setPreparing(false);
    }

    public interface CloseListener {
        void onClose();
    }
}
