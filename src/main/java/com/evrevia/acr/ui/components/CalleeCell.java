/*
 * A list row that shows one ContactId with its avatar and name, plus a remove button that reports
 * the bound contact to a listener. create() inflates the layout and finds the child views. bind()
 * then fills them and can be called again when the row is reused for another contact.
 */
package com.evrevia.acr.ui.components;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.helpers.AppUtils;
import app.helpers.ContactInfo;
import app.devices.IdIds;
import app.devices.LayoutIds;

public class CalleeCell extends LinearLayout {
    private ImageView avatar;
    private TextView nameView;

    private ContactInfo.ContactId callee;
    private CalleeClickListener listener;

    public CalleeCell(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static CalleeCell create(Context context) {
        // The row is inflated with no parent. bindViews must run before bind, because bind writes
        // to avatar and nameView.
        CalleeCell cell = (CalleeCell) inflate(context, LayoutIds.calleeCell, null);
        cell.bindViews();
        return cell;
    }

    private void bindViews() {
        avatar = (ImageView) findViewById(IdIds.avatar);
        nameView = (TextView) findViewById(IdIds.name);
        ImageButton deleteButton = (ImageButton) findViewById(IdIds.removeButton);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks that come before bind, or when no listener was given, are dropped.
                if(listener != null && callee != null)
                    listener.onCalleeClick(callee);
            }
        });
    }

    public void bind(ContactInfo.ContactId callee, CalleeClickListener listener) {
        this.callee = callee;
        this.listener = listener;

        // определяем картинку
        String name = callee.value;
        // The raw value is the fallback name, used when there are no contact details or no display
        // name. Without a thumbnail URI the avatar falls back as well.
        String uri = null;
        ContactInfo details = callee.contact;
        if(details != null) {
            if(details.displayName != null)
                name = details.displayName;
            if(details.photoThumbUri != null)
                uri = details.photoThumbUri;
        }

        // A contact thumbnail takes priority. Otherwise a default avatar is chosen from
        // callee.prefix.
        if(uri != null) {
            avatar.setImageURI(Uri.parse(uri));
        } else {
            avatar.setImageDrawable(ContextCompat.getDrawable(getContext(),
                    AppUtils.getDefaultAvatar(callee.prefix)));
        }

        nameView.setText(name);
    }

    public interface CalleeClickListener {
        void onCalleeClick(ContactInfo.ContactId callee);
    }
}
