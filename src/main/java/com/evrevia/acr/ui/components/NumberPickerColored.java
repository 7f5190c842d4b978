/*
 * A NumberPicker whose selection divider is recolored each time the picker is attached to a
 * window. It does this by writing a ColorDrawable into the framework's private mSelectionDivider
 * field through reflection. If no such field is found nothing changes, and errors while setting
 * the field are printed and then ignored.
 */
package com.evrevia.acr.ui.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import androidx.core.content.ContextCompat;

import app.devices.ColorIds;

import java.lang.reflect.Field;

public class NumberPickerColored extends NumberPicker {
    public NumberPickerColored(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    private void setDividerColor(NumberPicker picker, int color) {
        // The lookup uses NumberPicker.class rather than getClass(), because getDeclaredFields
        // only lists fields declared on that exact class and the field belongs to the framework
        // class.
        Field[] fields = NumberPicker.class.getDeclaredFields();
        for (Field pf : fields) {
            if (pf.getName().equals("mSelectionDivider")) {
                pf.setAccessible(true);
                try {
                    pf.set(picker, new ColorDrawable(color));
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Resources.NotFoundException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
                // The loop stops at the first field with a matching name.
                break;
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The color is resolved again on every attach, so it follows the context's current
        // resources.
        setDividerColor(this, ContextCompat.getColor(getContext(),
                ColorIds.pickerDivider));
    }
}
