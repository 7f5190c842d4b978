/*
 * A text view that narrows its width to its widest laid-out line plus compound padding, instead of
 * taking the width it was offered.
 */
package com.evrevia.acr.ui.components;

import android.content.Context;
import android.text.Layout;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class WrapWidthTextView extends AppCompatTextView {
    public WrapWidthTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns 0 for a layout with no lines.
     */
    private float getMaxLineWidth(Layout layout) {
        float max_width = 0.0f;
        int lines = layout.getLineCount();
        for (int i = 0; i < lines; i++) {
            if (layout.getLineWidth(i) > max_width) {
                max_width = layout.getLineWidth(i);
            }
        }
        return max_width;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width_spec = widthMeasureSpec;
        // The layout comes from an earlier measure pass, so a first measure, with no layout yet,
        // uses the incoming width spec unchanged.
        Layout layout = getLayout();
        if (layout != null) {
            // For example, lines of 120.4 and 98 px with 8 px of compound padding on each side
            // give ceil(120.4) + 16 = 137, forced as an EXACTLY spec.
            int width = (int) Math.ceil(getMaxLineWidth(layout)) + getCompoundPaddingLeft() + getCompoundPaddingRight();
            width_spec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        }
        super.onMeasure(width_spec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }
}
