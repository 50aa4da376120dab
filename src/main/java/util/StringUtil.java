/*
 * Join helpers for arrays and lists, both delegating to TextUtils.join, which puts the separator
 * only between elements, so "," with a and b gives "a,b".
 */
package util;

import android.text.TextUtils;

import java.util.List;

/**
 * Joins the parts with the separator between them.
 */
public final class StringUtil {
    public static String join(String separator, String[] parts) {
        return TextUtils.join(separator, parts);
    }

    public static String join(String separator, List<String> parts) {
        return TextUtils.join(separator, parts);
    }
}
