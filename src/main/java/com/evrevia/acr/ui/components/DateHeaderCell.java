/*
 * A header row that shows one date in the device locale's full date style. create() inflates the
 * row and finds its text view, and setDate then fills it.
 */
package com.evrevia.acr.ui.components;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.devices.IdIds;
import app.devices.LayoutIds;

import java.text.DateFormat;
import java.util.Calendar;

public class DateHeaderCell extends FrameLayout {
    private TextView dateView;

    public DateHeaderCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static DateHeaderCell create(Context context) {
        DateHeaderCell cell = (DateHeaderCell) inflate(context, LayoutIds.dateHeaderCell, null);
        cell.bindViews();
        return cell;
    }

    private void bindViews() {
        dateView = (TextView) findViewById(IdIds.date);
    }

    public void setDate(Calendar calendar) {
        // Only the instant is taken from the calendar. DateFormat formats it in the default locale
        // and time zone, so the calendar's own time zone has no effect on the text.
        dateView.setText(DateFormat.getDateInstance(DateFormat.FULL)
                .format(calendar.getTime()));
    }
}
