/*
 * An image button whose drawable stacks a ring drawn by ArcDrawable under a close icon, and which
 * can sweep that ring from 0 to 360 degrees over a given time. The layout's color, thickness and
 * selectableItemBackground attributes set the tint of both layers, the ring width and the
 * background. startCountdown drives the sweep through a ValueAnimator kept in the animator field.
 * That field also marks a countdown as running and not cancelled, so onFinished runs only when the
 * animation ends without cancelAnimation having cleared it first.
 */
package com.evrevia.acr.ui.components;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import drawable.ArcDrawable;
import app.devices.DrawableIds;

public class AutoCloseButton extends AppCompatImageView {
    private ArcDrawable progressDrawable;

    private ValueAnimator animator;

    public AutoCloseButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(attrs);
    }

    private void initAttributes(AttributeSet attrs) {
        setClickable(true);

        int[] set = {
                android.R.attr.color,
                android.R.attr.thickness,
                android.R.attr.selectableItemBackground
        };

        TypedArray a = getContext().obtainStyledAttributes(attrs, set);
        // Indexes follow the order of the set array: 0 is color, 1 is thickness and 2 is the
        // background. The ring is 5 pixels wide when the layout gives no thickness.
        int thickness = a.getDimensionPixelSize(1, 5);

        // обводка
        ArcDrawable progressDrawable = new ArcDrawable(thickness, 0xffffffff);
        // крестик
        Drawable cross = ContextCompat.getDrawable(getContext(), DrawableIds.closeIcon);
        Drawable image = new LayerDrawable(new Drawable[] {progressDrawable, cross});
        // The filter is set on the whole LayerDrawable, so the white ring and the icon both take
        // the color attribute, or black when it is absent.
        image.setColorFilter(a.getColor(0, 0xff000000), PorterDuff.Mode.SRC_IN);
        setImageDrawable(image);
        this.progressDrawable = progressDrawable;

        // TypedArray.getDrawable returns null when the attribute is not set, which leaves the view
        // with no background.
        setBackground(a.getDrawable(2));
        // The array is recycled only after its last read.
        a.recycle();
    }

    public void cancelAnimation() {
        if(animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    public void startCountdown(long ms, final Runnable onFinished) {
        // A second call while a countdown is running does nothing, so cancelAnimation must come
        // first to restart it.
        if(animator != null)
            return;
        // The interpolator is linear, so the sweep grows evenly. For example, ms = 10000 advances
        // the ring 36 degrees per second.
        ValueAnimator animator = ValueAnimator.ofInt(0, 360);
        animator.setDuration(ms);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                progressDrawable.setSweepAngle(value);
                progressDrawable.invalidateSelf();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            public void onAnimationStart(Animator animator) {
            }
            public void onAnimationRepeat(Animator animator) {
            }
            public void onAnimationCancel(Animator animator) {
                // A cancelled countdown leaves the ring empty rather than part-drawn.
                progressDrawable.setSweepAngle(0);
                progressDrawable.invalidateSelf();
                AutoCloseButton.this.animator = null;
            }
            public void onAnimationEnd(Animator animator) {
                // cancel() calls onAnimationCancel, which clears the field, before onAnimationEnd.
                // This check therefore skips onFinished for a cancelled countdown.
                if(AutoCloseButton.this.animator != null) {
                    onFinished.run();
                    AutoCloseButton.this.animator = null;
                }
            }
        });
        animator.start();
        this.animator = animator;
    }
}
