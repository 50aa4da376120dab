/*
 * Download callback used by the web view and by the image menu's save item: it builds one
 * DownloadManager request for the URL and queues it.
 */
package app.webbridge;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;

import com.ha.webkit.HaWebView;

/**
 * Hands a download to the system's DownloadManager, with the page's cookies and user agent, into the
 * public Downloads folder.
 */
public final class HaDownloadListener implements DownloadListener {
    public final HaWebView webView;

    public HaDownloadListener(HaWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // HaWebView.getFileName supplies one name that serves as both the notification title and
        // the saved file's name.
        String fileName = webView.getFileName(url, contentDisposition, mimeType);
        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
        request.setMimeType(mimeType);
        // The page's cookies go along, so a download behind the site's login uses the same
        // session.
        request.addRequestHeader("Cookie", CookieManager.getInstance().getCookie(url));
        request.addRequestHeader("User-Agent", userAgent);
        request.setTitle(fileName);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
        ((DownloadManager) webView.getContext().getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
    }
}
