/*
 * A VideoView that sizes itself from the video's own dimensions, which are read with
 * MediaMetadataRetriever when a URI is set. It stays transparent until the player is prepared. It
 * owns the superclass's prepared listener and forwards to the listener supplied by callers. Focus
 * changes made before its own init has run are ignored.
 */
package com.evrevia.acr.ui.components;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.io.IOException;

public class WrapContentVideoView extends VideoView {

    /**
     * These stay 0 until setVideoURI reads them; while they are 0, onMeasure keeps the sizes from
     * the spec.
     */
    private int videoWidth, videoHeight;
    private boolean initialized = false;
    /**
     * The caller's listener; the superclass's own slot holds the wrapper installed in init.
     */
    private MediaPlayer.OnPreparedListener preparedListener;

    public WrapContentVideoView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        initialized = true;
        this.setAlpha(0.0f);
        super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mediaPlayer) {
                if (preparedListener != null) {
                    preparedListener.onPrepared(mediaPlayer);
                }
                // Made visible only after the caller's listener has run, once the player is
                // prepared.
                WrapContentVideoView.this.setAlpha(1.0f);
            }
        });
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Derives the free side from the aspect ratio. For example, width 540 with a 1920×1080
        // video gives 540 × 1080 / 1920 = 303 after integer division. Only an UNSPECIFIED side is
        // derived, and height wins when both sides are UNSPECIFIED.
        if (heightMode == MeasureSpec.UNSPECIFIED && videoWidth != 0) {
            height = width * videoHeight / videoWidth;
        } else if (widthMode == MeasureSpec.UNSPECIFIED && videoHeight != 0) {
            width = height * videoWidth / videoHeight;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    public void setFocusable(boolean focusable) {
        // initialized is still false while the VideoView constructor runs, so focus calls made
        // from there are dropped.
        if (initialized) {
            super.setFocusable(focusable);
        }
    }

    @Override
    public void setFocusableInTouchMode(boolean focusable) {
        if (initialized) {
            super.setFocusableInTouchMode(focusable);
        }
    }

    @Override
    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
        // Stored rather than passed up, so the wrapper from init keeps its place and still
        // forwards to this listener.
        this.preparedListener = l;
    }

    @Override
    public void setVideoURI(Uri uri) {
        // Reads the metadata on the calling thread. If a dimension key is missing, parseInt
        // throws, the retriever is still released, and super.setVideoURI is never reached.
        MediaMetadataRetriever retr = new MediaMetadataRetriever();
        try {
            retr.setDataSource(getContext(), uri);
            videoWidth = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.parseInt(retr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } finally {
            try {
                retr.release();
            } catch (IOException e) {
            }
        }
        super.setVideoURI(uri);
    }
}
