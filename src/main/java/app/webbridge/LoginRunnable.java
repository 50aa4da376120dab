/*
 * Deferred sign-in step: when run, it asks the bridge's login manager to sign in inside the
 * bridge's WebView with the captured request and credential string.
 */
package app.webbridge;

import com.ha.webkit.HaJavaScript;

import login.LoginRequest;

import util.DebugLog;

public final class LoginRunnable implements Runnable {
    public final HaJavaScript script;
    public final LoginRequest loginInfo;
    public final String credential;

    public LoginRunnable(HaJavaScript script, LoginRequest loginInfo, String credential) {
        this.script = script;
        this.loginInfo = loginInfo;
        this.credential = credential;
    }

    @Override
    public void run() {
        DebugLog.e("");
        // The login manager and WebView are read from the bridge at run time, not at construction.
        this.script.getLoginManager().loginInWebView(this.loginInfo, this.script.webView, this.credential);
    }
}
