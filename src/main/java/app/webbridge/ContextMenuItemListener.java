/*
 * Click handler for one image URL's menu: each item id sends the URL to the web view, to the
 * system, to the download path or to the clipboard.
 */
package app.webbridge;

import android.content.Context;
import android.view.MenuItem;

import com.ha.webkit.HaWebView;

import util.AppHelper;

/**
 * The image menu's items: 1 opens the image here, 2 in a new window, 3 saves it and 4 copies its
 * URL.
 */
public final class ContextMenuItemListener implements MenuItem.OnMenuItemClickListener {
    public final HaWebView webView;
    public final String url;
    public final Context context;

    public ContextMenuItemListener(HaWebView webView, String url, Context context) {
        this.webView = webView;
        this.url = url;
        this.context = context;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // The ids must match those the menu was built with; an unknown id returns false, so the
        // click stays unhandled.
        switch (item.getItemId()) {
            case 1:
                webView.loadUrl(url);
                break;
            case 2:
                AppHelper.open(context, url);
                break;
            case 3:
                // Saving reuses the download path with the web view's own user agent, and with no
                // content disposition, MIME type or length.
                new HaDownloadListener(webView).onDownloadStart(url, webView.getSettings().getUserAgentString(), null, null, 0);
                break;
            case 4:
                AppHelper.copyText(context, url);
                break;
            default:
                return false;
        }
        return true;
    }
}
