/*
 * Callback for the close of a window that HaWebChromeClient did not open itself.
 */
package app.webbridge;

import android.webkit.WebView;

/**
 * Told when the first window closes, instead of finishing the Activity.
 */
public interface WebClosedListener {
    void onWebClosed(WebView webView);
}
