/*
 * Reads one value from JSON text or from an already parsed JSONObject, and returns a fallback
 * instead of throwing. The string overloads parse the text and then delegate to the JSONObject
 * overloads, so both paths share the same key checks and error handling. Any JSONException,
 * whether from unparsable text or a missing or mistyped key, is logged and turned into the default
 * or null.
 */
package com.garsadex.ssl.service.netmonitor;

import android.text.TextUtils;

import com.garsadex.bugreport.logger.Log;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json 解析工具类
 */
public class JsonUtils {
    private static final String TAG = "JsonUtils";

    /**
     * A null key returns the default right away. An empty key passes through and gets the default
     * from the JSONObject overload.
     */
    public static String getString(String strJson, String key, String defaultValue) {
        if (TextUtils.isEmpty(strJson) || null == key) {
            return defaultValue;
        }

        try {
            JSONObject jsonObject = new JSONObject(strJson);
            return getString(jsonObject, key, defaultValue);
        } catch (JSONException e) {
            Log.error(TAG, "Error,", e);
        }

        return defaultValue;
    }

    public static String getString(JSONObject json, String key, String defaultValue) {
        if (null == json || TextUtils.isEmpty(key)) {
            return defaultValue;
        }

        try {
            return json.getString(key);
        } catch (JSONException e) {
            Log.error(TAG, "Error,", e);
        }

        return defaultValue;
    }

    public static JSONObject getJSONObject(String strJson, String key) {
        if (TextUtils.isEmpty(strJson) || null == key) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(strJson);
            return getJSONObject(jsonObject, key);
        } catch (JSONException e) {
            Log.error(TAG, "Error,", e);
        }

        return null;
    }

    /**
     * Returns null, not an empty object, when the key is missing or its value is not an object, so
     * callers must null-check the result.
     */
    public static JSONObject getJSONObject(JSONObject jsonObject, String key) {
        if (null == jsonObject || TextUtils.isEmpty(key)) {
            return null;
        }

        try {
            return jsonObject.getJSONObject(key);
        } catch (JSONException e) {
            Log.error(TAG, "Error,", e);
        }

        return null;
    }
}
