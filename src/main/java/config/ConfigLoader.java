/*
 * Looks up a flag set by name in the newline-separated preset text from PromoConfig, where a line
 * "name::body" holds a JSON object's members without braces. Results are cached per name in a
 * static map, including the empty set built when no line matches. JsonConfigFlags parses its text
 * lazily: the root object, then "p" for the primary values and "v" for the fallback values, each
 * read as an audio-source code under "s" and a 0/1 flag under "f".
 */
package config;

import android.content.Context;
import android.media.MediaRecorder;

import app.devices.PromoConfig;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Caches per-name flag configurations parsed from the preset lines.
 */
public abstract class ConfigLoader {

    private static final HashMap<String, JsonConfigFlags> instances = new HashMap<>();

    /**
     * Synchronized because the cache is a plain HashMap. A cached entry, even an empty one, is
     * returned on every later call, so later changes to the presets are not picked up for that
     * name.
     */
    public static synchronized JsonConfigFlags getConfig(Context context, String name) {
        JsonConfigFlags cfg = instances.get(name);
        if (cfg != null) {
            return cfg;
        }

        // The "::" suffix keeps names apart: looking up "a" matches "a::..." but not "ab::...".
        String cName = name + "::";
        String data = PromoConfig.getInitialPresets(context);
        StringTokenizer st = new StringTokenizer(data, "\n");
        while (st.hasMoreTokens()) {
            String tok = st.nextToken();
            // Only the first matching line is used, because the loop breaks on it.
            if (tok.startsWith(cName)) {
                String json = tok.substring(cName.length());
                // A line such as x::"p":{"s":"m"} yields the text {"p":{"s":"m"}}.
                cfg = new JsonConfigFlags(name, "{" + json + "}");
                break;
            }
        }

        if (cfg == null) {
            cfg = new JsonConfigFlags(name, "{}");
        }
        instances.put(name, cfg);

        return cfg;
    }


    public static class JsonConfigFlags extends ConfigFlags {

        private final String data;
        private JSONObject jObj;
        private JSONObject primaryObj;
        private JSONObject secondaryObj;
        /**
         * When true, unknown flag or source values throw a RuntimeException instead of reading as
         * null.
         */
        private boolean strict;

        /**
         * Text that is not valid JSON becomes an empty object, so every getter then returns null.
         */
        private JSONObject getRoot() {
            if (jObj == null) {
                try {
                    jObj = new JSONObject(data);
                } catch (JSONException e) {
                    jObj = new JSONObject();
                }
            }

            return jObj;
        }

        /**
         * A missing "p", or one that is not an object, is cached as an empty object; getSecondary
         * does the same for "v".
         */
        private JSONObject getPrimary() {
            if (primaryObj == null) {
                primaryObj = getRoot().optJSONObject("p");
                if (primaryObj == null) {
                    primaryObj = new JSONObject();
                }
            }

            return primaryObj;
        }

        private JSONObject getSecondary() {
            if (secondaryObj == null) {
                secondaryObj = getRoot().optJSONObject("v");
                if (secondaryObj == null) {
                    secondaryObj = new JSONObject();
                }
            }

            return secondaryObj;
        }

        private Boolean readBoolean(JSONObject obj, String fName) {
            if (obj == null) {
                return null;
            }

            // A missing key reads as -1 and so as null, as does an explicit -1; any value other
            // than 0 or 1 is null unless strict.
            int val = obj.optInt(fName, -1);
            switch (val) {
                case -1:
                    return null;
                case 0:
                    return Boolean.FALSE;
                case 1:
                    return Boolean.TRUE;
                default: {
                    if (strict) {
                        throw new RuntimeException("Invalid fic value " + val);
                    }
                    return null;
                }
            }
        }

        private Integer readAudioSource(JSONObject obj, String name) {
            if (obj == null) {
                return null;
            }

            // A missing key and an empty string both read as null.
            String val = obj.optString(name, "");
            if (val.isEmpty()) {
                return null;
            }

            // the "s" variants are 256 + the base source
            switch (val) {
                case "m":
                    return MediaRecorder.AudioSource.MIC;
                case "vcl":
                    return MediaRecorder.AudioSource.VOICE_CALL;
                case "vcm":
                    return MediaRecorder.AudioSource.VOICE_COMMUNICATION;
                case "vr":
                    return MediaRecorder.AudioSource.VOICE_RECOGNITION;
                case "vcls":
                    // 260 is 256 plus VOICE_CALL's 4, in line with the note above; 263 and 262
                    // follow from VOICE_COMMUNICATION's 7 and VOICE_RECOGNITION's 6.
                    return 260;
                case "vcms":
                    return 263;
                case "vrs":
                    return 262;
            }

            if (strict) {
                throw new RuntimeException("Invalid audio source value " + val);
            }

            return null;
        }

        @Override
        public Boolean getBoolValue() {
            JSONObject obj = getPrimary();
            return readBoolean(obj, "f");
        }

        @Override
        public Integer getIntValue() {
            JSONObject obj = getPrimary();
            return readAudioSource(obj, "s");
        }

        @Override
        public Boolean getFallbackBool() {
            JSONObject obj = getSecondary();
            return readBoolean(obj, "f");
        }

        @Override
        public Integer getFallbackInt() {
            JSONObject obj = getSecondary();
            return readAudioSource(obj, "s");
        }

        /**
         * Private, so instances come only from getConfig.
         */
        private JsonConfigFlags(String name, String data) {
            super(name);
            this.data = data;
        }

    }

}
