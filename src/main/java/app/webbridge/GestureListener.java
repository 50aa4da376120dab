/*
 * Gesture callback that sets the web view's overScrollAllowed flag from its scroll position on
 * each touch-down.
 */
package app.webbridge;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.ha.webkit.HaWebView;

/**
 * A touch that starts with the page at its top allows the over-scroll that reaches the refresh;
 * one that starts lower does not. It consumes no event, so the web view still scrolls.
 */
public final class GestureListener extends GestureDetector.SimpleOnGestureListener {
    public final HaWebView webView;

    public GestureListener(HaWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A getScrollY() of 0 or less means the page is at its top: 0 allows the pull, 120 blocks
        // it.
        webView.overScrollAllowed = webView.getScrollY() <= 0;
        return false;
    }
}
