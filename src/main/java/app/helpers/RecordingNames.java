/*
 * Derives display metadata for a recording file from its name and its database record, and builds
 * a title from that metadata. buildRecordingInfo splits the base file name on underscores into a
 * source tag, a date string and a callee, which is used only when the record has none. For phone
 * recordings it resolves the number through the contact cache. buildTitle joins contact text,
 * source tag, date and extension in an order set by a preference, and can replace regex matches
 * with underscores.
 */
package app.helpers;

import android.content.Context;
import android.text.TextUtils;

import app.devices.StringIds;
import playback.CallRecordingPlayer;
import com.evrevia.acr.database.CallRecord;
import com.evrevia.acr.database.PrefStore;
import com.evrevia.acr.service.CallInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public abstract class RecordingNames {
    public static class RecordingInfo {
        private RecordingInfo() {
        }

        /**
         * For a phone record the contact part is name, then the number in parentheses when it
         * differs from the name, then an arrow for the call direction. For example, "Office (555
         * 0100) ↙ (phone) " followed by the date and extension.
         */
        public String buildTitle(PrefStore prefs, String pattern) {
            // A null or empty display name becomes an empty string, so later comparisons with
            // phoneNumber need no null checks.
            String name = TextUtils.isEmpty(displayName) ? "" : displayName.trim();
            StringBuilder contactTitle = new StringBuilder();

            if (!source.equals("mic")) {
                switch (source) {
                    case "phone":
                        if (!TextUtils.isEmpty(name)) {
                            contactTitle.append(name);
                        }

                        // The number is added only when it differs from the name. An unresolved
                        // contact, whose name is the formatted number itself, therefore shows the
                        // number just once.
                        if (!TextUtils.isEmpty(phoneNumber) && !name.equals(phoneNumber)) {
                            if (contactTitle.length() != 0)
                                contactTitle.append(" ");

                            contactTitle.append("(").append(phoneNumber).append(")");
                        }

                        if (direction == CallInfo.CallDirection.Incoming) {
                            if (contactTitle.length() != 0) contactTitle.append(" ");
                            // Incoming calls get a down-left arrow and outgoing calls an up-right
                            // arrow; any other direction, including null, gets none.
                            contactTitle.append("\u2199");
                        }

                        if (direction == CallInfo.CallDirection.Outgoing) {
                            if (contactTitle.length() != 0) contactTitle.append(" ");
                            contactTitle.append("\u2197");
                        }
                        break;

                    default:
                        if (!TextUtils.isEmpty(name)) {
                            contactTitle.append(name);
                        }
                        break;
                }
            } else {
                if (!TextUtils.isEmpty(name)) {
                    contactTitle.append(name);
                }
            }

            String contactStr = contactTitle.toString();
            String dateStr = getDateFormat().format(date);
            StringBuilder builder = new StringBuilder();
            // With the preference off, the title is contact, a space, the source in parentheses,
            // then date and extension; with it on, the date leads and the contact follows. For
            // example, contact "Office" and source "mic" give "Office (mic) " followed by the date
            // and extension.
            boolean startsWithDate = prefs.getBoolean("backedRecordStartsWithDate", false);

            builder.append(startsWithDate ? dateStr : contactStr);

            if (builder.length() != 0)
                builder.append(" ");

            builder.append("(").append(source).append(") ").append(startsWithDate ? contactStr : dateStr).append(extension);
            // pattern is a regular expression; each match anywhere in the full title becomes an
            // underscore. An empty or null pattern leaves the title unchanged.
            return TextUtils.isEmpty(pattern) ? builder.toString() : builder.toString().replaceAll(pattern, "_");
        }

        public Date date;
        public CallInfo.CallDirection direction;
        public String contactLabel;
        public String phoneNumber;
        public String displayName;
        public String fileName;
        public String extension;
        public String source;

        private static abstract class DateFormatHolder {
            /**
             * Locale.ROOT keeps digits and separators the same across devices.
             */
            static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss", Locale.ROOT);
        }

        private static SimpleDateFormat getDateFormat() {
            return DateFormatHolder.format;
        }
    }

    /**
     * Expects a base name like source_date_callee. The callee may itself contain underscores and
     * is rejoined from the third token on. A date that is missing or fails to parse falls back to
     * the epoch, so buildTitle always has a date to format.
     */
    public static RecordingInfo buildRecordingInfo(Context context, String path, CallRecord record) {
        RecordingInfo info = new RecordingInfo();
        info.extension = FileNames.getExtension(path, true);
        info.fileName = FileNames.getBaseName(path);

        List parts = new ArrayList();

        for (StringTokenizer st = new StringTokenizer(info.fileName, "_"); st.hasMoreTokens(); )
            parts.add(st.nextToken());

        info.source = (parts.size() > 0) ? (String) parts.get(0) : "";
        String dateStr = (parts.size() > 1) ? (String) parts.get(1) : "";
        Date date;

        try {
            date = CallRecordingPlayer.parseDate(dateStr);
        } catch (Exception e) {
            date = null;
        }

        info.date = (date != null) ? date : new Date(0L);

        String name;
        String contactLabel;
        String phoneNum = "";

        // The microphone tag and the two meeting tags use a localized label as both contact label
        // and name, with an empty phone number.
        if (info.source.equals("mic")) {
            contactLabel = context.getString(StringIds.microphone);
            name = contactLabel;
        } else if (info.source.equals("zoom")) {
            contactLabel = context.getString(StringIds.zoom);
            name = contactLabel;
        } else if (info.source.equals("gmeet")) {
            contactLabel = context.getString(StringIds.googleMeet);
            name = contactLabel;
        } else {
            String callee = record.getCallee();
            // The record's callee takes priority; the file name supplies one only when the record
            // has none.
            if ((callee.isEmpty()) && (parts.size() > 2)) {
                callee = TextUtils.join("_", parts.subList(2, parts.size()));
            }

            contactLabel = callee;
            // An empty callee shows as the localized unknown-contact string.
            name = contactLabel.isEmpty() ? ContactInfo.getUnknownContactName(context) : contactLabel;

            // Only phone recordings consult the contact cache; the number shown is the
            // locale-formatted one from ContactInfo.
            if (info.source.equals("phone") && !TextUtils.isEmpty(contactLabel)) {
                ContactInfo contact = ContactInfo.getContact(context, contactLabel);

                phoneNum = contact.number;
                if (contact.displayName != null)
                    name = contact.displayName;
            }
        }

        info.contactLabel = contactLabel;
        info.displayName = name;
        info.phoneNumber = phoneNum;

        // direction stays null for other sources, so buildTitle adds no arrow for them.
        if (info.source.equals("phone"))
            info.direction = record.getDirection();

        return info;
    }
}
