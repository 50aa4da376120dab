/*
 * Converts JSON text into an android.os.Bundle. The String overload checks its input, parses it
 * and hands the JSONObject to the other overload. That overload walks the keys, typing each value
 * by its runtime class, and calls itself for every nested object. A parse failure becomes a logged
 * null result instead of an exception.
 */
package util;

import android.os.Bundle;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Reads a JSON object's members into a Bundle; nested objects become Bundles, arrays stay JSON
 * text.
 */
public final class BundleParser {
    /**
     * Null when the text is null, empty or not a JSON object.
     */
    public static Bundle valueOf(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            return valueOf(new JSONObject(json));
        } catch (JSONException e) {
            // A top-level array such as [1] also lands here, because the JSONObject constructor
            // rejects it. The error is only logged, so callers must check for null.
            DebugLog.e(e.toString());
            return null;
        }
    }

    public static Bundle valueOf(JSONObject object) {
        Bundle bundle = new Bundle();
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = object.opt(key);
            if (value instanceof JSONObject) {
                bundle.putBundle(key, valueOf((JSONObject) value));
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else {
                // Every other value is stored as text. A JSONArray keeps its JSON form, so [1,2]
                // is stored as the string "[1,2]". JSONObject.NULL is stored as a null String, so
                // the key is still present in the Bundle.
                bundle.putString(key, value == JSONObject.NULL ? null : value.toString());
            }
        }
        return bundle;
    }
}
