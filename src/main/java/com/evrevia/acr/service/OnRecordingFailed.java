/*
 * Handles the two notification actions. Both cancel the notification whose id arrives in the
 * "notification_id" extra. The contact-us action also sends an email whose text is two localized
 * strings followed by the recording file name.
 */
package com.evrevia.acr.service;

import app.devices.StringIds;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationManagerCompat;

import app.helpers.AppUtils;

public class OnRecordingFailed extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, final Intent intent) {
        Runnable cancelNotification = new Runnable() {
            @Override
            public void run() {
                // -1 marks a missing id, and then nothing is cancelled.
                int id = intent.getIntExtra("notification_id", -1);
                if (id != -1) {
                    NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
                    notificationManager.cancel(id);
                }
            }
        };

        if ("com.evrevia.acr.contact_us".equals(intent.getAction())) {
            cancelNotification.run();

            String fileName = intent.getStringExtra("recording_file_name");
            // Blank lines separate the header, the note and the file name; a missing file-name
            // extra appears as the text "null".
            String text = context.getString(StringIds.contactUsHeader) + "\n\n" +
                    context.getString(StringIds.contactUsFileNote) + "\n\n" + fileName;
            AppUtils.sendEmail(context, text);
        }

        if ("com.evrevia.acr.okay".equals(intent.getAction())) {
            cancelNotification.run();
        }
    }

}
