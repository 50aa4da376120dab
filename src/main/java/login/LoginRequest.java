/*
 * Value holder for the page's login request, built from its JSON through BundleParser.
 */
package login;

import android.os.Bundle;

import util.BundleParser;

/**
 * The page's login request: the login form's URL and the user's id.
 */
public final class LoginRequest {
    public final String url;
    public final String userId;

    public LoginRequest(String url, String userId) {
        this.url = url;
        this.userId = userId;
    }

    /**
     * Reads {"url": ..., "userid": ...}; null when the text is no JSON object.
     */
    public static LoginRequest valueOf(String json) {
        Bundle bundle = BundleParser.valueOf(json);
        // A missing key leaves its field null instead of failing: {"url":"x"} gives a userId of
        // null.
        return bundle == null ? null : new LoginRequest(bundle.getString("url"), bundle.getString("userid"));
    }
}
