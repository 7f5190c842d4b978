/*
 * A recording list row that shares one PlaybackController with the other rows. The playback
 * controls sit in whichever row is the controller's current one. The protected overrides, called
 * by CallEntryView, send progress, play state, speed and marks to the shared controller. The
 * Controller methods go the other way: they let the controller read position, duration and marks
 * from the bound record and pass seek, toggle and route changes to it. The overflow menu's items
 * and their actions are left to a RecordMenuListener.
 */
package com.evrevia.acr.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.widget.PopupMenu;

import app.helpers.AvatarLoader;
import playback.CallRecordingPlayer;
import app.devices.IdIds;
import app.devices.LayoutIds;

import java.util.List;

/**
 * Row for one recording. A shared PlaybackController is attached to whichever cell is its
 * current controller. Use create() and then bind(), since controller is null until bind.
 */
public class RecordCell extends CallEntryView
        implements PlaybackController.Controller {
    private ViewGroup playbackControls;
    private ImageView overflowButton;
    private ImageView starView;

    private RecordMenuListener listener;
    private PlaybackController controller;
    private TimedInvalidateView invalidateView;

    public RecordCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static RecordCell create(Context context, RecordMenuListener listener) {
        RecordCell cell = (RecordCell) inflate(context, LayoutIds.recordCell, null);
        cell.setup(listener);
        return cell;
    }

    @Override
    protected void applyOutputSpeed(String speed) {
        controller.selectSpeed(this, speed);
    }

    @Override
    protected int getOutputMode() {
        return controller.getOutputMode();
    }

    @Override
    protected boolean isShowingProgress() {
        // A row shows progress only while it is the controller's current cell, so only one row at
        // a time reports true.
        return controller.getController() == this;
    }

    @Override
    protected void onAvatarClicked() {
        super.onAvatarClicked();
        listener.onAvatarClicked(record);
    }

    @Override
    protected void releaseRecord() {
        super.releaseRecord();
        // releaseRecord can run before any bind, while controller is still null.
        if(controller != null)
            controller.onControllerDetached(this);
    }

    @Override
    protected void setPlaybackControlsVisible(boolean visible) {
        // Nothing is done when the row is already in the requested state, judged by whether it is
        // the controller's current cell. This avoids attaching twice or detaching a row that never
        // held the controls.
        if(visible == isShowingProgress())
            return;
        if(visible)
            controller.attach(playbackControls, this);
        else
            controller.onControllerDetached(this);
    }

    @Override
    protected void updateControls() {
        controller.refreshMarks(this);
    }

    @Override
    protected void setPlaybackProgress(float progress) {
        controller.setProgress(this, progress);
    }

    @Override
    protected void setPlaybackState(boolean playing) {
        controller.setPlaying(this, playing);
    }

    @Override
    protected void setSelectionMode(boolean selectionMode) {
        super.setSelectionMode(selectionMode);
        // если активен режим множественного выбора, отключаем кнопку
        overflowButton.setEnabled(!selectionMode);
        // Half alpha makes the disabled overflow button look disabled.
        overflowButton.setAlpha(selectionMode ? 0.5f : 1);
    }

    @Override
    protected void setStarred(boolean starred) {
        super.setStarred(starred);
        starView.setVisibility(starred ? View.VISIBLE : View.GONE);
    }

    protected void setup(RecordMenuListener listener) {
        initViews();

        this.listener = listener;

        overflowButton = (ImageView) findViewById(IdIds.menuButton);
        overflowButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps on a row that is not bound, or has been released, open no menu.
                if(record == null)
                    return;
                invalidateView.onUserInteraction();
                PopupMenu popupMenu = new PopupMenu(getContext(), overflowButton);
                final CallRecordingPlayer menuRecord = record;
                listener.onMenuCreated(popupMenu.getMenu(), menuRecord);
                // выставляем обработчик кликов
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        // The item applies to the record the menu was built for, even if the cell
                        // was rebound while the menu was open; a released cell does nothing.
                        if(record != null)
                            listener.onMenuItemClicked(item.getItemId(), menuRecord);
                        return true;
                    }
                });
                popupMenu.show();
            }
        });

        starView = (ImageView) findViewById(IdIds.starIndicator);
        playbackControls = (ViewGroup) findViewById(IdIds.playbackContainer);
    }

    @Override
    public long getCurrentTime() {
        // These Controller methods use record without a null check, so they throw if the
        // controller calls them while this row has no record bound.
        return record.getPosition();
    }

    @Override
    public long getDuration() {
        return record.getDuration();
    }

    @Override
    public List<Float> getTimelapseMarks() {
        return record.getTimelapseMarks();
    }

    @Override
    public void applyOutputMode() {
        record.refreshRoute();
    }

    @Override
    public void onUserSeek() {
        // A user seek only refreshes the duration display here; the seek itself reaches the record
        // through seekTo.
        updateDuration();
    }

    @Override
    public void seekTo(float progress, boolean skipCallback) {
        record.seekTo(progress, skipCallback);
    }

    @Override
    public void setOutputSpeed(String speed) {
        // Only delegates to CallEntryView, so the Controller interface is met by the inherited
        // speed handling.
        super.setOutputSpeed(speed);
    }

    @Override
    public void togglePlayback() {
        record.togglePlayback();
    }

    public void bind(
            CallRecordingPlayer record,
            PlaybackController controller,
            TimedInvalidateView invalidateView,
            AvatarLoader avatarLoader,
            boolean showFullDate) {
        // controller and invalidateView are set before bindRecord, because the hooks bindRecord
        // may trigger, such as isShowingProgress and updateControls, read controller.
        this.controller = controller;
        this.invalidateView = invalidateView;
        super.bindRecord(record, avatarLoader, showFullDate);
    }

    public interface RecordMenuListener {
        void onMenuCreated(Menu menu, CallRecordingPlayer record);
        void onMenuItemClicked(int id, CallRecordingPlayer record);
        void onAvatarClicked(CallRecordingPlayer record);
    }
}
