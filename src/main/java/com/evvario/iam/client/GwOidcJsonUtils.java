/*
 * Reads optional fields from a JSONObject and returns null, 0 or false when the key is absent, the
 * value cannot be read as the requested type, or any exception occurs, including a null object.
 * Callers get a default value in place of an exception, so a missing field and a stored 0, false
 * or null look the same.
 */
package com.evvario.iam.client;

import org.json.JSONObject;

class GwOidcJsonUtils {

    public static String getString(JSONObject jsonObject, String key) {
        try {
            if (!jsonObject.has(key)) {
                return null;
            }
            return jsonObject.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getInt(JSONObject jsonObject, String key) {
        try {
            if (!jsonObject.has(key)) {
                return 0;
            }
            // org.json's getInt also converts numeric strings, so a value of "42" returns 42.
            return jsonObject.getInt(key);
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getLong(JSONObject jsonObject, String key) {
        try {
            if (!jsonObject.has(key)) {
                return 0;
            }
            return jsonObject.getLong(key);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean getBoolean(JSONObject jsonObject, String key) {
        try {
            if (!jsonObject.has(key)) {
                return false;
            }
            return jsonObject.getBoolean(key);
        } catch (Exception e) {
            return false;
        }
    }
}
