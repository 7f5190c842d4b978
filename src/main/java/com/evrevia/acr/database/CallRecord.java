/*
 * Stores one row of RECORD_PROPERTIES: an id, a file path and a JSON object text of string
 * properties. The text is parsed lazily into propertiesMap on first property access and cached.
 * Each put or remove writes the whole map back into data at once, and setData drops the cache so
 * the next read parses the new text. Typed getters such as getDuration and getDirection read these
 * string properties and fall back to a default when one is absent or can't be parsed.
 */
package com.evrevia.acr.database;

import com.evrevia.acr.service.CallInfo;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entity mapped to table "RECORD_PROPERTIES".
 */
public class CallRecord {

    /**
     * Null until the row is inserted or read; the DAO treats a null id as "no key yet" and lets
     * the database assign one.
     */
    private Long id;
    /** Not-null value. */
    private String path;
    private String data;
    /**
     * Cache of data as key to String; null means not parsed yet, which differs from an empty map.
     */
    private Map propertiesMap;

    /**
     * Package-private, so instances are made inside this package, as the DAO's readEntity does.
     */
    CallRecord() {
    }

    private Map getPropertiesMap() {
        if (propertiesMap == null) {
            propertiesMap = new HashMap();
            if (data != null) {
                JSONObject obj;
                try {
                    // If data is not valid JSON, the exception leaves the map empty. The next put
                    // or remove then overwrites data with only the new contents, and the old text
                    // is lost.
                    obj = new JSONObject(data);

                    Iterator<String> it = obj.keys();
                    while (it.hasNext()) {
                        String name = it.next();
                        // Example: {"duration":5000} holds a number, so duration is dropped here
                        // and getDuration returns 0; the next write drops it from data as well.
                        Object valueObj = obj.get(name);
                        // Only string values are kept
                        if (valueObj instanceof String) {
                            String value = (String) valueObj;
                            propertiesMap.put(name, value);
                        }
                    }
                } catch (JSONException ignored) {
                }
            }
        }
        return propertiesMap;
    }

    /**
     * Reads the data first when no property was read yet. Rewrites the whole JSON on every
     * change.
     */
    private void serializeProperties() {
        JSONObject obj = new JSONObject();
        // This call also fills propertiesMap when it was null, which the direct field read below
        // relies on. Keys must be Strings or the cast throws.
        for (String key : (Set<String>) getPropertiesMap().keySet()) {
            try {
                obj.put(key, propertiesMap.get(key));
            } catch (JSONException ignored) {
            }
        }
        data = obj.toString();
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isStarred() {
        final String starred = getProperty("starred");
        // Only the exact string "true" counts; "TRUE" or "1" read as false.
        return starred != null && starred.equals("true");
    }

    public String getComment() {
        final String comment = getProperty("comment");
        return comment == null ? "" : comment;
    }

    public String getAddress() {
        final String address = getProperty("addr");
        return address == null ? "" : address;
    }

    public String getCallee() {
        final String callee = getProperty("callee");
        return callee == null ? "" : callee;
    }

    public CallInfo.CallDirection getDirection() {
        final String directionStr = getProperty("direction");
        if (directionStr == null) return CallInfo.CallDirection.Unknown;
        try {
            // valueOf matches the constant name exactly, case included; any other text maps to
            // Unknown instead of throwing.
            return CallInfo.CallDirection.valueOf(directionStr);
        } catch (IllegalArgumentException e) {
            return CallInfo.CallDirection.Unknown;
        }
    }

    public String getTlm() {
        return getProperty("tlm");
    }

    public int getDuration() {
        final String durationStr = getProperty("duration");
        if (durationStr == null) return 0;
        try {
            // Text that is not a number or is out of int range, such as "12s", gives 0, as if the
            // property were missing.
            return Integer.valueOf(durationStr);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void setStarred(boolean value) {
        if (value) {
            putProperty("starred", "true");
        } else {
            // Unstarring removes the key instead of storing "false", so data only holds flags that
            // are set.
            removeProperty("starred");
        }
    }

    public void setComment(String value) {
        // value must be non-null. An empty string deletes the property, and getComment then
        // returns "" again.
        if (!value.isEmpty()) {
            putProperty("comment", value);
        } else {
            removeProperty("comment");
        }
    }

    public void setCallee(String value) {
        if (!value.isEmpty()) {
            putProperty("callee", value);
        } else {
            removeProperty("callee");
        }
    }

    public void setDuration(int millis) {
        // Always stored, so a zero duration is kept as "0" rather than removed.
        putProperty("duration", Integer.toString(millis));
    }

    /** Not-null value. */
    public String getData() {
        return data;
    }

    /** Not-null value; ensure this value is available before it is saved to the database. */
    public void setData(String data) {
        this.data = data;
        this.propertiesMap = null; // Invalidate deserialized object
    }

    /**
     * The given map itself becomes the cache, not a copy, so later puts and removes through this
     * record change the caller's map too; data is rewritten at once.
     */
    public void setPropertiesMap(Map map) {
        this.propertiesMap = map;
        this.serializeProperties();
    }

    /**
     * Rebuilds data from the map before returning it. For a record whose data was never set this
     * yields "{}", which fills the NOT NULL DATA column.
     */
    public String saveAndGetData() {
        this.serializeProperties();
        return data;
    }

    public String getProperty(String key) {
        return (String) getPropertiesMap().get(key);
    }

    public void putProperty(String key, String val) {
        getPropertiesMap().put(key, val);
        this.serializeProperties();
    }

    public void removeProperty(String key) {
        getPropertiesMap().remove(key);
        this.serializeProperties();
    }

}
