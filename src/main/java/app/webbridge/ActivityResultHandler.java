/*
 * Static hook an Activity forwards its results to; any RESULT_OK except the file chooser's reloads
 * the page.
 */
package app.webbridge;

import android.app.Activity;
import android.content.Intent;

import com.ha.webkit.HaWebView;

/**
 * A screen that the page's app started and that comes back with RESULT_OK reloads the page.
 */
public final class ActivityResultHandler {
    public static void onActivityResult(int requestCode, int resultCode, Intent data, HaWebView webView) {
        // The file chooser's code is left to HaWebChromeClient.onActivityResult, which hands the
        // picked files back instead.
        if (requestCode != HaWebChromeClient.FILE_CHOOSER_REQUEST && resultCode == Activity.RESULT_OK) {
            webView.reload();
        }
    }
}
