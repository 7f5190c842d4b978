package material;

import R2.b_2;
import R2.j_2;
import R2.k_2;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.s_2;
import androidx.core.widget.c_2;

import com.google.android.material.internal.y_2;

public class MaterialThemeCheckBox extends s_2 {
    /**
     * Row order must match the indices of colors in getMaterialThemeColorsTintList: enabled
     * checked, enabled unchecked, disabled checked, disabled unchecked. A ColorStateList uses the
     * first row that matches.
     */
    private static final int[][] checkedStates = {{android.R.attr.state_enabled, android.R.attr.state_checked}, {android.R.attr.state_enabled, -android.R.attr.state_checked}, {-android.R.attr.state_enabled, android.R.attr.state_checked}, {-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    private static final int defStyleRes = j_2.o;

    private boolean useMaterialThemeColors;
    private ColorStateList tintList;

    public MaterialThemeCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, b_2.N);
    }

    /**
     * Built on first use and reused after that, so theme colors are read only once per view.
     */
    private ColorStateList getMaterialThemeColorsTintList() {
        if (tintList != null) return tintList;
        int colorControlActivated = Y2.a_2.d(this, b_2.f);
        int colorOnSurface = Y2.a_2.d(this, b_2.i);
        int colorSurface = Y2.a_2.d(this, b_2.l);

        int[] colors = new int[checkedStates.length];
        // Checked and enabled uses colorControlActivated. Unchecked and enabled uses
        // colorOnSurface at 0.54. Both disabled rows share 0.38.
        colors[0] = Y2.a_2.k(colorSurface, colorControlActivated, 1f);
        colors[1] = Y2.a_2.k(colorSurface, colorOnSurface, 0.54F);
        colors[2] = Y2.a_2.k(colorSurface, colorOnSurface, 0.38F);
        colors[3] = Y2.a_2.k(colorSurface, colorOnSurface, 0.38F);
        tintList = new ColorStateList(checkedStates, colors);
        return tintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor only stores the flag read from XML, so the tint is first applied here,
        // and only when c_2.b gives null.
        if (useMaterialThemeColors && c_2.b(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            c_2.d(this, getMaterialThemeColorsTintList());
        } else {
            c_2.d(this, null);
        }
    }

    public MaterialThemeCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(l3.a_2.c(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
        Context context2 = getContext();

        TypedArray a = y_2.i(context2, attrs, k_2.L3, defStyleAttr, defStyleRes);

        if (a.hasValue(k_2.M3)) {
            // Applied with the same c_2.d call that setUseMaterialThemeColors uses for its tint
            // list.
            c_2.d(this, f3.c_2.a(context2, a, k_2.M3));
        }

        // Defaults to false. It is stored only; onAttachedToWindow applies it.
        useMaterialThemeColors = a.getBoolean(k_2.N3, false);
        // All attributes are read before this; the TypedArray must not be used after recycle.
        a.recycle();
    }
}
