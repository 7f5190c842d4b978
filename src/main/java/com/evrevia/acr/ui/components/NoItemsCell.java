/*
 * A placeholder row with no state or binding, inflated from its layout by create().
 */
package com.evrevia.acr.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.devices.LayoutIds;

public class NoItemsCell extends LinearLayout {
    public NoItemsCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static NoItemsCell create(Context context) {
        return (NoItemsCell) inflate(context, LayoutIds.noItemsCell, null);
    }
}
