/*
 * Draws a seek bar with vertical marks at fractions of the track width: marks before the current
 * progress use one paint and the rest use another. Marks are given as fractions through
 * setTimelapseMarks. The bar's maximum is fixed at 100000, so progress divided by it is also a
 * fraction. onDraw rebuilds both line arrays only when the bar's size or the passed-mark index
 * changes, reuses them between frames, and then lets the base seek bar draw on top.
 */
package com.evrevia.acr.ui.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import app.helpers.ArrayUtils;
import app.devices.ColorIds;
import app.devices.DimenIds;

/** Custom seekbar with timelapse marks */
public class SeekBarWithMarks extends AppCompatSeekBar {
    /**
     * Fractions along the track, read as Float in list order by the draw code.
     */
    private List timelapseMarks;
    private Paint activePaint;
    private float[] inactiveLines;
    private float[] activeLines;
    private Paint inactivePaint;

    /**
     * The last width and height seen by onDraw. A change forces the line arrays to be rebuilt.
     */
    private SizeCache sizeCache;
    private int markHalfHeight;
    /**
     * The index the arrays were built for. A value of -1 forces a rebuild on the next draw.
     */
    private int lastMarkIndex;

    private class SizeCache {
        public int cachedWidth;
        public int cachedHeight;

        /** Special constructor with default values */
        public SizeCache() {
            // -1 differs from any non-negative size, so the first draw always rebuilds.
            cachedWidth = cachedHeight = -1;
        }

        /**
         * Compares given params with cached
         * @param w - width
         * @param h - height
         * @return True if params are equals to cached
         */
        public boolean matchesSize(int w, int h) {
            return cachedWidth == w && cachedHeight == h;
        }

        /**
         * Sets new params in cache
         * @param w - width
         * @param h - height
         */
        public void setSize(int w, int h) {
            cachedWidth = w;
            cachedHeight = h;
        }
    }

    public SeekBarWithMarks(Context context, AttributeSet attrs) {
        super(context, attrs);
        sizeCache = new SizeCache();
        inactiveLines = new float[0];
        timelapseMarks = new ArrayList<>();
        activeLines = new float[0];
        markHalfHeight = 0;
        lastMarkIndex = -1;
        activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        inactivePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        initPaints();
    }

    private void initPaints() {
        Resources resources = getContext().getResources();
        int lineWidth = (int)resources.getDimension(DimenIds.timelapse_mark_width);
        // Half the mark height, so each mark reaches this far above and below the vertical center.
        markHalfHeight = (int)resources.getDimension(DimenIds.timelapse_mark_height) / 2;
        activePaint.setColor(ContextCompat.getColor(getContext(),
                ColorIds.timelapse_mark_passed));
        activePaint.setStrokeWidth((float) lineWidth);
        inactivePaint.setColor(ContextCompat.getColor(getContext(), ColorIds.timelapse_mark));
        inactivePaint.setStrokeWidth((float) lineWidth);
        setMax(100000);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!timelapseMarks.isEmpty()) {
            int w = getWidth();
            int h = getHeight() - getPaddingTop() - getPaddingBottom();
            if (!sizeCache.matchesSize(w, h)) {
                sizeCache.setSize(w, h);
                lastMarkIndex = -1;
            }

            // The second value of the pair returned for progress/max serves as the passed-mark
            // count. Marks before it use the active paint and the rest use the inactive one.
            int currentPositionIndex = (Integer) ArrayUtils.findSurrounding(((float)getProgress()) / getMax(), timelapseMarks).second;
            if (lastMarkIndex != currentPositionIndex) {
                lastMarkIndex = currentPositionIndex;
                // Four floats per line, in the order x0, y0, x1, y1.
                inactiveLines = new float[4 * (timelapseMarks.size() - lastMarkIndex)];
                activeLines = new float[4 * lastMarkIndex];

                int midY = h / 2 + getPaddingTop();
                int validWidth = getWidth() - getPaddingLeft() - getPaddingRight();

                int layoutDirection = getResources().getConfiguration().getLayoutDirection();
                boolean isRTL = layoutDirection == View.LAYOUT_DIRECTION_RTL;
                // In RTL the marks start at the right edge and run left. With paddingLeft 16 and
                // validWidth 1000, a mark at 0.25 lands at x 266 in LTR and at x 766 in RTL.
                int startX = getPaddingLeft() + (isRTL ? validWidth : 0);
                int verticalDirection = isRTL ? -1 : 1;
                for (int i = 0; i < currentPositionIndex; i++) {
                    activeLines[i * 4] = startX + verticalDirection * validWidth * (Float) timelapseMarks.get(i);
                    activeLines[i * 4 + 1] = midY - markHalfHeight;
                    activeLines[i * 4 + 2] = startX + verticalDirection * validWidth * (Float) timelapseMarks.get(i);
                    activeLines[i * 4 + 3] = midY + markHalfHeight;
                }

                for (int i = 0; i < timelapseMarks.size() - currentPositionIndex; i++) {
                    inactiveLines[i * 4] = startX + verticalDirection * validWidth * (Float) timelapseMarks.get(currentPositionIndex + i);
                    inactiveLines[i * 4 + 1] = midY - markHalfHeight;
                    inactiveLines[i * 4 + 2] = startX + verticalDirection * validWidth * (Float) timelapseMarks.get(currentPositionIndex + i);
                    inactiveLines[i * 4 + 3] = midY + markHalfHeight;
                }
            }

            if (inactiveLines.length != 0) {
                canvas.drawLines(inactiveLines, inactivePaint);
            }

            if (activeLines.length != 0) {
                canvas.drawLines(activeLines, activePaint);
            }
        }
        // The base bar draws after the marks, so the track and thumb are painted over them.
        super.onDraw(canvas);

    }

    public void setTimelapseMarks(@NonNull List<Float> timelapseMarks) {
        // Resets the size cache and the index so the next draw rebuilds for the new marks. The
        // list itself is stored, not copied.
        sizeCache.setSize(0, 0);
        this.timelapseMarks = timelapseMarks;
        lastMarkIndex = -1;
    }
}
