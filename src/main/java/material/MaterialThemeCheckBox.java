/*
 * Checkbox that can tint its button with colors from the Material theme. The constructor wraps the
 * context in a theme overlay, applies any buttonTint from XML and stores the
 * useMaterialThemeColors flag. The theme tint is applied in onAttachedToWindow, or whenever
 * setUseMaterialThemeColors is called with true. The tint list maps four enabled and checked
 * combinations to colors blended over the surface color; it is built on first use and reused after
 * that.
 */
package material;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.widget.CompoundButtonCompat;

import com.google.android.material.R;
import com.google.android.material.color.MaterialColors;
import com.google.android.material.internal.ThemeEnforcement;
import com.google.android.material.resources.MaterialResources;
import com.google.android.material.theme.overlay.MaterialThemeOverlay;

public class MaterialThemeCheckBox extends AppCompatCheckBox {
    /**
     * The order matches the colors array in getMaterialThemeColorsTintList. A negative attribute
     * means that state must be absent, so the rows are enabled-checked, enabled-unchecked,
     * disabled-checked and disabled-unchecked.
     */
    private static final int[][] checkedStates = {{android.R.attr.state_enabled, android.R.attr.state_checked}, {android.R.attr.state_enabled, -android.R.attr.state_checked}, {-android.R.attr.state_enabled, android.R.attr.state_checked}, {-android.R.attr.state_enabled, -android.R.attr.state_checked}};
    private static final int defStyleRes = R.style.Widget_MaterialComponents_CompoundButton_CheckBox;

    private boolean useMaterialThemeColors;
    private ColorStateList tintList;

    public MaterialThemeCheckBox(Context context, AttributeSet attrs) {
        // Uses the theme's checkboxStyle attribute as the default style.
        this(context, attrs, R.attr.checkboxStyle);
    }

    private ColorStateList getMaterialThemeColorsTintList() {
        if (tintList != null) return tintList;
        int colorControlActivated = MaterialColors.getColor(this, R.attr.colorControlActivated);
        int colorOnSurface = MaterialColors.getColor(this, R.attr.colorOnSurface);
        int colorSurface = MaterialColors.getColor(this, R.attr.colorSurface);

        int[] colors = new int[checkedStates.length];
        // layer blends the second color over the surface at the given alpha. Checked and enabled
        // gets the full activated color, unchecked and enabled gets on-surface at 54%, and both
        // disabled rows get on-surface at 38%.
        colors[0] = MaterialColors.layer(colorSurface, colorControlActivated, 1f);
        colors[1] = MaterialColors.layer(colorSurface, colorOnSurface, 0.54F);
        colors[2] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38F);
        colors[3] = MaterialColors.layer(colorSurface, colorOnSurface, 0.38F);
        tintList = new ColorStateList(checkedStates, colors);
        return tintList;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor only stores the flag read from XML, so the tint is first applied here,
        // and only when no button tint is set.
        if (useMaterialThemeColors && CompoundButtonCompat.getButtonTintList(this) == null) {
            setUseMaterialThemeColors(true);
        }
    }

    public void setUseMaterialThemeColors(boolean useMaterialThemeColors) {
        this.useMaterialThemeColors = useMaterialThemeColors;
        if (useMaterialThemeColors) {
            CompoundButtonCompat.setButtonTintList(this, getMaterialThemeColorsTintList());
        } else {
            // Clearing removes any button tint, including one set from XML.
            CompoundButtonCompat.setButtonTintList(this, null);
        }
    }

    public MaterialThemeCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        // After wrapping, getContext returns the overlaid context, which is the one used to read
        // the attributes.
        super(MaterialThemeOverlay.wrap(context, attrs, defStyleAttr, defStyleRes), attrs, defStyleAttr);
        Context themedContext = getContext();

        TypedArray a = ThemeEnforcement.obtainStyledAttributes(themedContext, attrs, R.styleable.MaterialCheckBox, defStyleAttr, defStyleRes);

        if (a.hasValue(R.styleable.MaterialCheckBox_buttonTint)) {
            // Applied with the same setButtonTintList call that setUseMaterialThemeColors uses for its tint
            // list.
            CompoundButtonCompat.setButtonTintList(this, MaterialResources.getColorStateList(themedContext, a, R.styleable.MaterialCheckBox_buttonTint));
        }

        useMaterialThemeColors = a.getBoolean(R.styleable.MaterialCheckBox_useMaterialThemeColors, false);
        a.recycle();
    }
}
