/*
 * Draws a stroked arc that starts at the top, since -90 degrees points up in the canvas's
 * clockwise angles, and sweeps by the set angle. The arc oval is inset by half the stroke width so
 * the stroke stays inside the bounds. It is computed relative to the origin, cached, and rebuilt
 * only when the bounds change; the path is then moved to the bounds' corner.
 */
package drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

public class ArcDrawable extends Drawable {
    private Paint paint;
    private int strokeWidth;
    private RectF arcBounds;
    private float startAngle;
    private float sweepAngle;
    private Rect lastBounds;
    private Path path = new Path();

    public ArcDrawable(int strokeWidth, int color) {
        this.strokeWidth = strokeWidth;
        startAngle = -90;
        sweepAngle = 0;
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
        paint.setColor(color);
    }

    private RectF getArcBounds() {
        if (arcBounds == null) {
            // Integer halving, so a stroke of 5 gives an inset of 2. With bounds 10,10,110,110 and
            // a stroke of 8, the oval is 4,4,96,96, and draw offsets it to 14,14,106,106.
            final int strokeWidthDiv2 = strokeWidth / 2;
            arcBounds = new RectF(
                    strokeWidthDiv2,
                    strokeWidthDiv2,
                    lastBounds.right - lastBounds.left - strokeWidthDiv2,
                    lastBounds.bottom - lastBounds.top - strokeWidthDiv2);
        }
        return arcBounds;
    }

    /**
     * Takes effect on the next draw.
     */
    public void setSweepAngle(float sweepAngle) {
        this.sweepAngle = sweepAngle;
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        if (lastBounds == null || !lastBounds.equals(bounds)) {
            // getBounds() may return the drawable's own mutable rect, so keep a copy
            lastBounds = new Rect(bounds);
            arcBounds = null;
        }

        path.reset();
        path.addArc(getArcBounds(), startAngle, sweepAngle);
        path.offset(bounds.left, bounds.top);
        canvas.drawPath(path, paint);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }
}
