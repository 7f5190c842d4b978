package com.evrevia.acr.ui.components;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.text.BidiFormatter;

import app.helpers.AppUtils;
import app.helpers.AvatarLoader;
import app.helpers.FileNames;
import com.evrevia.acr.database.PrefStore;
import playback.CallRecordingPlayer;
import app.devices.AttrIds;
import app.devices.ColorIds;
import app.devices.DimenIds;
import app.devices.DrawableIds;
import app.devices.IdIds;
import app.devices.StringIds;
import base.BaseActivity;

import java.util.HashMap;
import java.util.Locale;

/**
 * Base class for call recording item views.
 */
public abstract class CallEntryView extends LinearLayout implements Checkable, AvatarLoader.AvatarLoadListener {
    protected CallRecordingPlayer record;

    private boolean checked = false;
    /**
     * Nullable on purpose: releaseRecord sets it to null so the next setExpanded call runs in full
     * even if the state value is unchanged.
     */
    private Boolean expanded = false;
    private boolean imageLoadPending = false;
    private int defaultTextColor;
    private AvatarLoader imageLoader;
    private PrefStore settings;
    private Rect textBounds = new Rect();

    private CallRecordingPlayer.PlayerListener recordListener;

    private TextView nameView, dateView, durationView, commentView;
    private ImageView avatarView;
    private ImageView typeIconView;

    public CallEntryView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Formats a duration in milliseconds as H:MM:SS, or as MM:SS when shorter than an hour
     */
    public static String formatDuration(int duration) {
        // Input is in milliseconds and integer division drops the remainder, so 3725999 ms gives
        // 3725 s and formats as "1:02:05".
        duration /= 1000;
        // Hours are shown only from 3600 s up. For example, 3599 s formats as "59:59" and 3600 s
        // as "1:00:00".
        if (duration / 3600 > 0) {
            return String.format(Locale.getDefault(),
                    "%d:%02d:%02d",
                    duration / 3600,
                    (duration % 3600) / 60,
                    duration % 60);
        }
        // Below an hour the modulo changes nothing, so 59999 ms gives 59 s and "00:59".
        return String.format(Locale.getDefault(),
                "%02d:%02d",
                (duration % 3600) / 60,
                duration % 60);
    }

    /**
     * Returns saved speed (as string) for the specified recording source
     */
    private String loadOutputSpeed(String sourceType) {
        // All speeds share one map stored under "outputSpeed" and keyed by source type. This
        // returns null when nothing was saved for the source.
        HashMap<String, String> map = new HashMap<String, String>();
        settings.loadMap("outputSpeed", map);
        return map.get(sourceType);
    }

    /**
     * Updates avatar view with current call info
     */
    private void updateAvatar() {
        boolean hasIcon = false;
        if (checked) {
            // If item is checked, display "selected" icon
            TypedValue value = new TypedValue();
            getContext().getTheme().resolveAttribute(AttrIds.selectedAvatarIcon, value, true);
            avatarView.setImageDrawable(ContextCompat.getDrawable(getContext(), value.resourceId));
            // Cancel a pending load so a late onAvatarLoaded cannot replace the selection icon
            // with the contact photo.
            if (null != record.getPhotoUri() && null != imageLoader && imageLoadPending) {
                // Cancel any image loading that's still in the pipeline
                imageLoader.cancelLoad(this);
                imageLoadPending = false;
            }
        } else {
            // If item is not checked, display contact's avatar, if any
            if (null != record.getPhotoUri()) {
                if (null != imageLoader) {
                    // If imageLoader is available, use it to display the avatar
                    imageLoadPending = true;
                    // The loader's result decides whether the source icon is shown. If the photo
                    // arrives later, onAvatarLoaded replaces it.
                    hasIcon = imageLoader.requestLoad(this, record.getPhotoUri());
                } else {
                    // Otherwise, load the bitmap directly
                    Bitmap bmp = AvatarLoader.loadBitmap(getContext(), record.getPhotoUri());
                    if (null != bmp) {
                        avatarView.setImageBitmap(bmp);
                    }
                    Drawable drb = avatarView.getDrawable();
                    // An icon counts only when the view holds a drawable with a positive intrinsic
                    // size.
                    hasIcon = null != drb && drb.getIntrinsicWidth() > 0 && drb.getIntrinsicHeight() > 0;
                }
            }
            if (!hasIcon) {
                // If contact's avatar is not available, set icon for call source
                avatarView.setImageDrawable(ContextCompat.getDrawable(getContext(), AppUtils.getSourceIcon(record.getSourceType())));
            }
        }
    }

    /**
     * Updates comment view with specified comment string
     */
    private void setComment(String comment) {
        // The comment must not be null. An empty string hides the view so it takes no space.
        commentView.setVisibility(comment.isEmpty() ? View.GONE : View.VISIBLE);
        commentView.setText(comment);
    }

    /**
     * Called when contact avatar loading is complete.
     */
    @Override
    public boolean onAvatarLoaded(Bitmap bmp) {
        // Cleared before the bitmap is checked so a finished load, even a failed one, is not
        // cancelled later.
        imageLoadPending = false;
        // A null or zero-sized bitmap is rejected, and false reports that nothing was applied.
        if (bmp != null && bmp.getWidth() != 0 && bmp.getHeight() != 0) {
            avatarView.setImageBitmap(bmp);
            return true;
        }
        return false;
    }

    protected void releaseRecord() {
        if (null == record) return;

        // Detach only when our listener is still attached, so a listener set on the record since
        // then is kept.
        if (recordListener == record.getListener()) {
            // Detach our listener if it is still attached to the record
            record.setListener(null);
        }
        record = null;
        // Forces the next setExpanded to apply even if the new value matches the old one.
        expanded = null;
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    /**
     * Must run before bindRecord, which uses the cached views, settings and recordListener.
     */
    protected void initViews() {

        settings = new PrefStore(getContext());

        // Cache the views for later use
        nameView = findViewById(IdIds.name);
        dateView = findViewById(IdIds.date);

        durationView = findViewById(IdIds.duration);
        // Captured before any expand changes the color, so collapsing can restore the layout's
        // original color.
        defaultTextColor = durationView.getCurrentTextColor();

        commentView = findViewById(IdIds.comment);

        avatarView = findViewById(IdIds.avatar);
        avatarView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onAvatarClicked();
            }
        });
        typeIconView = findViewById(IdIds.callType);
        
        // Attach methods to recordListener that will be called by a player
        // instance when event occurs
        recordListener = new CallRecordingPlayer.PlayerListener() {
            @Override
            public void onNoteChanged(String comment) {
                setComment(comment);
            }

            @Override
            public void onPreparingChanged(boolean expanded) {
                setExpanded(expanded);
            }

            @Override
            public void onDurationKnown(int duration) {
                // Update window controls & duration field
                updateDuration();
                updateControls();
            }

            @Override
            public void onSelectionModeChanged(boolean enabled) {
                setSelectionMode(enabled);
            }

            @Override
            public int getAudioRoute() {
                return CallEntryView.this.getOutputMode();
            }

            @Override
            public float getSpeed() {
                // Attempt to load a source-specific speed
                try {
                    // A missing entry (null) or an unparsable string throws, and so does a
                    // released record. All of these fall back to normal speed 1.0.
                    return Float.parseFloat(loadOutputSpeed(record.getSourceType()));
                } catch (Exception ex) {
                    return 1.0f;
                }
            }

            @Override
            public void onStarredChanged(boolean starred) {
                setStarred(starred);
            }

            @Override
            public void onRecordingChanged() {
                // Update name and avatar
                updateName();
            }

            @Override
            public void onProgress(int progress, int length) {
                updateDuration();
                float progressPercent;
                // Avoid dividing by an unknown length
                if (length <= 0) {
                    progressPercent = 0.0f;
                } else {
                    progressPercent = (float) progress / (float) length;
                }
                setPlaybackProgress(progressPercent);
            }

            @Override
            public void onPlaybackState(boolean playing, int progress, int length) {
                // Update window controls & duration field
                setPlaybackState(playing);
                updateDuration();
                float progressPercent;
                // Avoid dividing by an unknown length
                if (length <= 0) {
                    progressPercent = 0.0f;
                } else {
                    progressPercent = (float) progress / (float) length;
                }
                setPlaybackProgress(progressPercent);
            }

        };

    }

    /**
     * Update the view with new call
     *
     * @param record           call record
     */
    protected void bindRecord(CallRecordingPlayer record, AvatarLoader imageLoader, boolean showFullDate) {
        // As this method may be called multiple times in succession, check for repetitions
        if (this.record == record) {
            // Skip only when this record still has our listener. If the listener was replaced,
            // fall through and bind again.
            if (record.getListener() == recordListener) {
                // Already bound; ignore this invocation
                return;
            }
        }
        // Detaches from the previous record and resets expanded, so the setExpanded call below
        // always applies.
        releaseRecord();

        // Store the record
        this.record = record;
        // Refreshed before any field is read for display.
        this.record.refresh();

        // Store the image loader
        this.imageLoader = imageLoader;

        // Update name view first
        updateName();

        // Update date/duration view
        String str = DateUtils.formatDateTime(getContext(),
                record.getDate().getTime(),
                showFullDate
                        ? DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_YEAR
                                | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_TIME
                        : DateUtils.FORMAT_SHOW_TIME);
        String filesize = FileNames.formatSize(record.getFileSize());
        // The category is appended only for "phone" sources when it is non-empty and differs from
        // the display name.
        if ("phone".equals(record.getSourceType()) && !TextUtils.isEmpty(record.getNumber())
                && !record.getNumber().equals(record.getDisplayName())) {
            str = getContext().getString(StringIds.dateSizeCategoryFormat, str, filesize, this.record.getNumber());
        } else {
            str = getContext().getString(StringIds.dateSizeFormat, str, filesize);
        }
        dateView.setText(str);
        updateDuration();

        // Update call type icon
        Drawable callTypeIcon = null;
        // Any other call type leaves the icon null, and the view is hidden.
        switch (record.getCallType()) {
            case Incoming:
                callTypeIcon = ContextCompat.getDrawable(getContext(), DrawableIds.incomingCall);
                break;
            case Outgoing:
                callTypeIcon = ContextCompat.getDrawable(getContext(), DrawableIds.outgoingCall);
                break;
        }
        typeIconView.setImageDrawable(callTypeIcon);
        typeIconView.setVisibility(null == callTypeIcon ? GONE : View.VISIBLE);

        // Attached only after the static fields are filled. After this, player events update the
        // view.
        this.record.setListener(recordListener);

        // The expanded state is taken from the record's preparing flag.
        setExpanded(this.record.isPreparing());
        setStarred(this.record.isStarred());
        setComment(this.record.getNote());
        setSelectionMode(this.record.isInSelectionMode());
    }

    protected void onAvatarClicked() {
    }

    /**
     * Update name view - set the contact name, prepare for BiDi scripts.
     */
    protected void updateName() {
        updateAvatar();
        String str = record.getDisplayName();
        // Wrapping keeps a name in a different script direction from reordering the surrounding
        // RTL text.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL) {
            str = BidiFormatter.getInstance(Locale.getDefault()).unicodeWrap(str);
        }
        nameView.setText(str);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancel the load before releasing so the loader does not deliver to a detached view.
        if (null != imageLoader && imageLoadPending) {
            imageLoadPending = false;
            imageLoader.cancelLoad(this);
        }
        releaseRecord();
    }

    protected void updateDuration() {
        boolean showPosition = isShowingProgress();
        String newText;
        if (showPosition) {
            newText = String.format(Locale.getDefault(),
                    getContext().getString(StringIds.positionDurationFormat),
                    formatDuration(record.getPosition()),
                    formatDuration(record.getDuration()));
        } else {
            newText = formatDuration(record.getDuration());
        }
        // Unchanged text skips both the layout work and setText.
        if (!newText.contentEquals(durationView.getText())) {
            // Update duration field text. Resize only when showing the position.
            if (showPosition) {
                durationView.getPaint().getTextBounds(newText, 0, newText.length(), textBounds);
                ViewGroup.LayoutParams params = durationView.getLayoutParams();
                // Calculate maximum required width (+ margins if any)
                int requiredWidth = textBounds.width();
                if (params instanceof ViewGroup.MarginLayoutParams) {
                    requiredWidth += ((ViewGroup.MarginLayoutParams) params).leftMargin;
                    requiredWidth += ((ViewGroup.MarginLayoutParams) params).rightMargin;
                }
                // While the position is shown the width only grows, never shrinks, so the view
                // stays steady as the digits change.
                if (params.width < requiredWidth) {
                    // Add extra padding
                    requiredWidth += (int) getContext().getResources().getDimension(DimenIds.durationExtraWidth);
                    params.width = requiredWidth;
                    durationView.setLayoutParams(params);
                }
            } else {
                ViewGroup.LayoutParams params = durationView.getLayoutParams();
                // Without the position the view returns to wrap-content. The layout is reset only
                // if it is not wrap-content already.
                if (params.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                    params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    durationView.setLayoutParams(params);
                }
            }
            durationView.setText(newText);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // Repeated calls with the same state skip the background and avatar work.
        if (this.checked == checked) return;

        TypedValue value = new TypedValue();
        getContext().getTheme().resolveAttribute(checked ?
                        AttrIds.checkedBackground :
                        AttrIds.uncheckedBackground,
                value, true);
        // With resolveRefs true the attribute resolves to a color value in data.
        setBackgroundColor(value.data);

        this.checked = checked;
        // Switches between the selection icon and the contact or source icon.
        updateAvatar();
    }

    /**
     * Toggles the call entry between compact and expanded states.
     */
    protected void setExpanded(boolean expanded) {
        // A null expanded never matches, so the first call after a release always applies.
        if (null != this.expanded && this.expanded == expanded) {
            return;
        }

        this.expanded = expanded;

        setPlaybackControlsVisible(expanded);
        // The current state, progress and duration are pushed here, because while collapsed they
        // may not have been updated.
        if (expanded) {
            setPlaybackState(record.isPlaying());
            float progressPercent;
            // Avoid dividing by an unknown duration
            if (record.getDuration() <= 0) {
                progressPercent = 0.0f;
            } else {
                // The position is read as a fraction of the duration. For example, 30000 of 120000
                // ms gives 0.25.
                progressPercent = (float) record.getPosition() / (float) record.getDuration();
            }
            setPlaybackProgress(progressPercent);
        }

        // Collapsed comments show one line. Expanded comments show up to 5.
        commentView.setSingleLine(!expanded);
        commentView.setMaxLines(expanded ? 5 : 1);

        // Update duration view
        durationView.setTextColor(expanded ?
                ContextCompat.getColor(getContext(), BaseActivity.isDarkTheme(getContext()) ?
                        ColorIds.durationExpandedDark : ColorIds.durationExpandedLight) : defaultTextColor);
        updateDuration();

        updateControls();

        // Apply the saved playback speed for the record's source
        applyOutputSpeed(loadOutputSpeed(record.getSourceType()));

        requestLayout();
    }

    /**
     * Saves output speed for the current recording
     */
    protected void setOutputSpeed(String speedStr) {
        HashMap<String, String> map = new HashMap<String, String>();
        // Read-modify-write of the whole map keeps the speeds saved for other sources.
        settings.loadMap("outputSpeed", map);
        map.put(record.getSourceType(), speedStr);
        settings.putMap("outputSpeed", map);
        // Applied after saving so the player reads the new value.
        record.applySpeed();
    }

    /**
     * Toggles current item's checked state
     */
    @Override
    public void toggle() {
        setChecked(!checked);
    }

    /**
     * Called to update UI when starred state changes.
     */
    protected void setStarred(boolean starred) {
    }

    /**
     * Updates any buttons or other UI elements whose state may have changed after a seek operation
     */
    protected abstract void updateControls();

    /**
     * Returns playback output mode for the current record
     */
    protected abstract int getOutputMode();

    /**
     * Applies the specified speed string to current output.
     */
    protected abstract void applyOutputSpeed(String str);

    /**
     * Returns whether the duration view shows the playback position
     */
    protected abstract boolean isShowingProgress();

    /**
     * Shows or hides player UI for the specified record
     */
    protected abstract void setPlaybackControlsVisible(boolean visible);

    /**
     * Updates UI to reflect current playback position (progress is between
     * 0.0 - 1.0)
     */
    protected abstract void setPlaybackProgress(float progress);

    /**
     * Toggles between the different player state views.
     */
    protected abstract void setPlaybackState(boolean playing);

    /**
     * Updates UI when selection mode state changes
     */
    protected void setSelectionMode(boolean enable) {
    }
}
