/*
 * Logs in by sending a form-encoded POST from the web view itself, so the response loads in that
 * web view and its cookies land in WebView's cookie store.
 */
package login;

import android.net.Uri;

import com.ha.webkit.HaWebView;

import java.nio.charset.StandardCharsets;

/**
 * Signs in inside a web view by posting the login form.
 */
public final class LoginManager {
    /**
     * True from loginInWebView until the web view's next page settles (HaWebViewClient.resetPageState).
     */
    public static boolean loginning;

    public static boolean isLoginning() {
        return loginning;
    }

    public void loginInWebView(LoginRequest request, HaWebView webView, String credential) {
        // Uri.encode percent-escapes both values, so "a&b" becomes "a%26b" and an & or = stays
        // part of the value.
        String body = "userid=" + Uri.encode(request.userId) + "&password=" + Uri.encode(credential);
        // Set before posting, so the flag is already true when the page starts to load.
        loginning = true;
        webView.postUrl(request.url, body.getBytes(StandardCharsets.UTF_8));
    }
}
