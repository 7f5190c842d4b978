/*
 * Two view helpers: one walks a view tree depth-first and sets the enabled state on every view,
 * the other loads a drawable and tints it with a colour resource.
 */
package app.helpers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

public abstract class ViewStateUtil {
    /**
     * Enables or disables the view and all its descendants.
     */
    public static void setEnabledRecursive(boolean enabled, View view) {
        view.setEnabled(enabled);
        // Only ViewGroups have children; a plain view ends the recursion.
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                setEnabledRecursive(enabled, group.getChildAt(i));
        }
    }

    /**
     * A copy of the drawable tinted with the colour resource.
     */
    public static Drawable tintDrawable(Context context, int drawableRes, int colorRes) {
        // mutate gives this drawable its own state, so the tint does not change other drawables
        // loaded from the same resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, drawableRes).mutate());
        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, colorRes));
        return drawable;
    }
}
