/*
 * Static wrappers over android.util.Log that fix the tag, so every debug and error line can be
 * filtered under one name.
 */
package util;

import android.util.Log;

/**
 * Writes the library's debug and error lines to the Android log under one tag.
 */
public final class DebugLog {
    public static final String TAG = "HaWebView";

    public static void d() {
        d("");
    }

    public static void d(String message) {
        Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }
}
