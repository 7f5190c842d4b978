/*
 * Resolves phone numbers to contact details through the platform contacts provider and keeps the
 * results in a process-wide map keyed by the number string as passed in. getContact reads through
 * that cache synchronously. loadContactAsync reuses entries younger than one hour; otherwise it
 * looks the number up on a background executor and stores the result before calling back. Every
 * cache access in this class locks on the shared map itself. Lookups do not throw: when no row
 * matches or the query fails, the result holds the formatted number with no id or photo.
 */
package app.helpers;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

import app.devices.StringIds;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class ContactInfo implements Serializable {
    public interface ContactCallback {
        void onContactLoaded(ContactInfo contact);
    }

    protected ContactInfo(String displayName, String photoThumbUri, String id, String number) {
        this.displayName = displayName;
        this.photoThumbUri = photoThumbUri;
        this.id = id;
        this.number = number;
        timestamp = System.currentTimeMillis();
    }

    public final String displayName;
    public final String photoThumbUri;
    public final String id;
    public final String number;
    /**
     * Creation time in milliseconds, which loadContactAsync uses to age cache entries.
     */
    public final long timestamp;

    private static abstract class ContactCache {
        /**
         * Shared by all callers, with number strings as keys and ContactInfo values. In this class
         * it is accessed only while synchronized on itself.
         */
        final static Map entries = new HashMap<>();
    }

    static Map getCache() {
        return getCacheMap();
    }

    public static void clearCache() {
        synchronized (getCacheMap()) {
            getCache().clear();
        }
    }

    /**
     * Unlike loadContactAsync, this returns a cached entry whatever its age. The lock is not held
     * during the provider query, so concurrent misses on one number each run a query and the last
     * put is kept.
     */
    public static ContactInfo getContact(Context context, String num) {
        synchronized (getCacheMap()) {
            ContactInfo result = (ContactInfo) getCacheMap().get(num);
            if (result != null) {
                return result;
            }
        }

        ContactInfo result = lookupContact(context, num, false);
        synchronized (getCacheMap()) {
            getCacheMap().put(num, result);
        }

        return result;
    }

    public static void loadContactAsync(Context context, String num, ContactCallback callback) {
        synchronized (getCacheMap()) {
            ContactInfo result = (ContactInfo) getCacheMap().get(num);
            // 3600000 ms is one hour; a missing entry or an older one triggers a fresh lookup.
            if (result != null && ((System.currentTimeMillis() - result.timestamp) < 3600000L)) {
                callback.onContactLoaded(result);
                return;
            }
        }

        AsyncTask<Void, Void, ContactInfo> task = new AsyncTask<Void, Void, ContactInfo>() {
            protected ContactInfo loadInBackground(Void... args) {
                return lookupContact(context, num, false);
            }

            // Runs on the main thread after doInBackground, so the fresh result replaces any stale
            // cache entry before the callback sees it.
            protected void publishContact(ContactInfo result) {
                super.onPostExecute(result);

                synchronized (getCache()) {
                    getCache().put(num, result);
                }

                callback.onContactLoaded(result);
            }

            @Override
            protected ContactInfo doInBackground(Void[] params) {
                return loadInBackground(params);
            }

            @Override
            protected void onPostExecute(ContactInfo result) {
                publishContact(result);
            }
        };
        task.executeOnExecutor(AppExecutors.background);
    }

    private static Map getCacheMap() {
        return ContactCache.entries;
    }

    /**
     * Searches for display names that contain the number as a substring. It starts with the first
     * row's name and replaces it whenever a row's number equals the input exactly, so the last
     * exact match wins. Returns null for empty input, for no rows, or on any exception.
     */
    public static String findContactName(Context context, String number) {
        if (TextUtils.isEmpty(number)) return null;

        String name = null;

        try {
            StringBuilder selectionBuilder = new StringBuilder();
            selectionBuilder.append("display_name like");
            // The escaped literal carries the % wildcards, so the number is quoted inside the LIKE
            // pattern.
            DatabaseUtils.appendEscapedSQLString(selectionBuilder, "%" + number + "%");

            String selection = selectionBuilder.toString();
            String[] projection = new String[] {ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
            Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection, null, null);

            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    name = cursor.getString(0);

                    do {
                        String phoneNumber = cursor.getString(1);

                        if (number.equals(phoneNumber)) {
                            name = cursor.getString(0);
                        }
                    } while (cursor.moveToNext());
                }

                cursor.close();
            }
        } catch (Exception e) {
        }

        return name;
    }

    public static String getUnknownContactName(Context context) {
        return context.getString(StringIds.unknownContact);
    }

    /**
     * Uses the id-only projection; a null id means no provider row matched or the query failed.
     */
    public static boolean isUnknownContact(Context context, String num) {
        ContactInfo contact = lookupContact(context, num, true);
        return (contact.id == null);
    }

    /**
     * With partial set, only the contact id is read and the display name stays the formatted
     * number. Otherwise name, thumbnail URI and id come from the first matching row. In both cases
     * the number field keeps the locale formatting.
     */
    private static ContactInfo lookupContact(Context context, String num, boolean partial) {
        String formattedNumber = null;

        if (!TextUtils.isEmpty(num)) {
            // Formats for the default locale's country. If formatting yields an empty result, the
            // raw input is kept, so a null input stays null.
            formattedNumber = PhoneNumberUtils.formatNumber(num, Locale.getDefault().getCountry());
        }

        if (TextUtils.isEmpty(formattedNumber))
            formattedNumber = num;

        ContactInfo result = new ContactInfo(formattedNumber, null, null, formattedNumber);
        ContentResolver cr = context.getContentResolver();
        // The lookup path encodes the unformatted number, not the display form.
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(num));

        try {
            String[] projection;

            if (partial)
                projection = new String[] {ContactsContract.PhoneLookup._ID};
            else
                projection = new String[] {ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI, ContactsContract.PhoneLookup._ID};

            Cursor cur = cr.query(uri, projection, null, null, null);

            if ((cur != null) && cur.moveToFirst()) {
                if (partial) {
                    int idIndex = cur.getColumnIndex(ContactsContract.PhoneLookup._ID);
                    String id = cur.getString(idIndex);

                    result = new ContactInfo(formattedNumber, null, id, formattedNumber);
                } else {
                    int nameIndex = cur.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME);
                    int uriIndex = cur.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_THUMBNAIL_URI);
                    int idIndex = cur.getColumnIndex(ContactsContract.PhoneLookup._ID);

                    String name = cur.getString(nameIndex);
                    String photoUri = cur.getString(uriIndex);
                    String id = cur.getString(idIndex);

                    result = new ContactInfo(name, photoUri, id, formattedNumber);
                }
            }

            if (cur != null) {
                cur.close();
            }
        } catch (Exception e) {
        }

        return result;
    }

    /**
     * Parses an id of the form prefix-value, splitting at the first hyphen; with no hyphen the
     * prefix is empty and the value is the whole id. For example, "phone-5550100" gives prefix
     * "phone", value "5550100" and a resolved contact, while any other prefix leaves contact null.
     * Equality and hashing use only the raw string.
     */
    public static class ContactId implements Serializable {
        protected ContactId(Context context, String id) {
            raw = id;

            int index = id.indexOf("-");

            if (index != -1) {
                prefix = id.substring(0, index);
                value = id.substring(index + 1, id.length());
            } else {
                prefix = "";
                value = id;
            }

            contact = prefix.equals("phone") ? getContact(context, value) : null;
        }

        @Override
        public boolean equals(Object o) {
            if (o == this)
                return true;

            if (o instanceof ContactId) {
                return ((ContactId) o).raw.equals(raw);
            }

            return false;
        }

        @Override
        public int hashCode() {
            return raw.hashCode();
        }

        public final String raw;
        public final String prefix;
        public final String value;
        public final ContactInfo contact;
    }
}
