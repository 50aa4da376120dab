/*
 * Refresh callback that reloads the page it was built with; RefreshLayout calls it once per
 * qualifying pull.
 */
package app.webbridge;

import com.ha.webkit.HaWebView;

import refresh.RefreshLayout;

/**
 * Reloads the web view when its RefreshLayout is pulled.
 */
public final class RefreshListener implements RefreshLayout.OnRefreshListener {
    public final HaWebView webView;

    public RefreshListener(HaWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onRefresh() {
        webView.reload();
    }
}
