// Stand-in for com.google.android.gms.ads.nativead.MediaView (play-services-ads): the ad's main
// image/video area; the stand-in creative has no media, so it stays empty.
package com.google.android.gms.ads.nativead;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class MediaView extends FrameLayout {
    private ImageView.ScaleType scaleType;

    public MediaView(Context context) {
        super(context);
    }

    public MediaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only stored; the SDK applies it to the ad's main image.
     */
    public void setImageScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }
}
