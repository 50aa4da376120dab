/*
 * String helpers for cutting and joining URLs.
 */
package text;

import android.text.TextUtils;

/**
 * URL pieces as HaWebView.toUrl joins them.
 */
public final class UrlUtils {
    /**
     * The URL before its #fragment.
     */
    public static String prefix(String url) {
        int hash = url.indexOf('#');
        // "a.html#top" gives "a.html"; a URL without '#' comes back unchanged.
        return hash < 0 ? url : url.substring(0, hash);
    }

    public static String concat(String... parts) {
        return TextUtils.join("", parts);
    }
}
