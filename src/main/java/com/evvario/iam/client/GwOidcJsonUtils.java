package com.evvario.iam.client;

class GwOidcJsonUtils {

    public static String getString(GwOidcJsonObject jsonObject, String key) {
        try {
            if (!jsonObject.has(key)) {
                return null;
            }
            return jsonObject.getString(key);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getInt(GwOidcJsonObject jsonObject, String key) {
        try {
            if (!jsonObject.has(key)) {
                return 0;
            }
            return jsonObject.getInt(key);
        } catch (Exception e) {
            return 0;
        }
    }

    public static long getLong(GwOidcJsonObject jsonObject, String key) {
        try {
            if (!jsonObject.has(key)) {
                return 0;
            }
            return jsonObject.getLong(key);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean getBoolean(GwOidcJsonObject jsonObject, String key) {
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
