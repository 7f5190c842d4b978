/*
 * A FrameLayout that wraps an inflated shimmer layout holding an inner Button. The enabled state
 * drives both views: while enabled the shimmer runs and the button plays an animation, and while
 * disabled both stop. Text and background tint from the XML attributes are copied onto the inner
 * button. Click listeners and text setters also go to that button rather than to the frame.
 */
package com.evrevia.acr.ui.components;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

import app.devices.AttrIds;
import app.devices.IdIds;
import app.devices.MipmapIds;

import com.facebook.shimmer.ShimmerFrameLayout;

public class TutorialButton extends FrameLayout {

    private ShimmerFrameLayout shimmerView;
    private Button button;

    public TutorialButton(@NonNull Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews(attrs);
    }

    private void setupViews(AttributeSet attrs) {
        // The inflated root is cast to ShimmerFrameLayout below, so the layout's root must be that
        // type.
        final View v = inflate(getContext(), MipmapIds.tutorial_button, null);
        v.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        addView(v);
        this.shimmerView = (ShimmerFrameLayout) v;
        button = v.findViewById(IdIds.tutorial_button);
        button.setEnabled(isEnabled());
        if (attrs != null) {
            // The TypedArray indices follow this array: index 0 is text and index 1 is
            // backgroundTint.
            final int[] parentAttrs = new int[]{android.R.attr.text, android.R.attr.backgroundTint};
            final TypedArray a = getContext().obtainStyledAttributes(attrs, parentAttrs);
            final String buttonText = a.getString(0);
            button.setText(buttonText);
            // -1 marks a missing tint. Opaque white is also -1, so a white tint is treated as not
            // set.
            final int tint = a.getColor(1, -1);
            if (tint != -1) {
                ViewCompat.setBackgroundTintList(button, ColorStateList.valueOf(tint));
            }
            a.recycle();
        }

        // The first animation update is posted instead of run inline, so the enabled state at that
        // later moment decides it.
        post(new Runnable() {
            @Override
            public void run() {
                updateAnimation();
            }
        });
    }

    /**
     * Loads and starts a fresh animation on every enabled call, so repeated setEnabled(true) calls
     * restart it.
     */
    private void updateAnimation() {
        final boolean isEnabled = this.isEnabled();
        if (isEnabled) {
            shimmerView.startShimmer();
            button.startAnimation(AnimationUtils.loadAnimation(getContext(), AttrIds.button_animation));
        } else {
            shimmerView.stopShimmer();
            button.clearAnimation();
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (button != null) {
            button.setEnabled(enabled);
        }
        updateAnimation();
    }

    @Override
    public void setOnClickListener(OnClickListener l) {
        // The listener goes to the inner button, which receives the touches; the frame itself
        // never holds a listener.
        button.setOnClickListener(l);
    }

    /**
     * Set inner button's text
     *
     * @param text set this text to button
     */
    public void setText(CharSequence text) {
        final TextView b = this.button;
        if (b != null) {
            b.setText(text);
        }
    }

    /**
     * Set inner button's text
     *
     * @param resId resource id of a string that will be set as button's text
     */
    public void setText(int resId) {
        final TextView b = this.button;
        if (b != null) {
            b.setText(resId);
        }
    }
}
