/*
 * Object exposed to the page's JavaScript. Each @JavascriptInterface method is called on WebView's
 * bridge thread and only posts a runnable to the main thread, where the UI work happens. It also
 * holds the state those runnables share: the context, the web view, the progress dialogs and a
 * LoginManager that is made on demand. showAlert is the one method that does work on the calling
 * thread, queueing its message in DialogManager before it posts.
 */
package com.ha.webkit;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import app.webbridge.ClearStatusBarColorRunnable;
import app.webbridge.CopyTextRunnable;
import app.webbridge.DismissAllRunnable;
import app.webbridge.DismissDialogsRunnable;
import app.webbridge.LoginRunnable;
import app.webbridge.RegisterFcmRunnable;
import app.webbridge.RunAppRunnable;
import app.webbridge.SetResultRunnable;
import app.webbridge.SetStatusBarColorRunnable;
import app.webbridge.ShowAlertRunnable;
import app.webbridge.ShowDialogRunnable;
import app.webbridge.ShowProgressRunnable;
import app.webbridge.ShowWaitRunnable;
import app.webbridge.UnregisterFcmRunnable;

import dialog.DialogManager;

import java.util.ArrayList;

import login.LoginManager;
import login.LoginRequest;

/**
 * The page's android object: each method runs its runnable of app.webbridge on the main thread.
 */
public class HaJavaScript {
    public final Context context;
    public final HaWebView webView;
    /**
     * The progress dialogs shown; null until the first.
     */
    public ArrayList<Dialog> dialogs;
    public LoginManager loginManager;
    /**
     * A handler on the main looper, because the bridge methods run off it and views may only be
     * touched on the main thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    public HaJavaScript(Context context, HaWebView webView) {
        this.context = context;
        this.webView = webView;
    }

    /**
     * Made on first use and reused after that, so all login calls share one instance.
     */
    public LoginManager getLoginManager() {
        if (loginManager == null) {
            loginManager = new LoginManager();
        }
        return loginManager;
    }

    @JavascriptInterface
    public void copyText(String text) {
        handler.post(new CopyTextRunnable(this, text));
    }

    @JavascriptInterface
    public void runApp(String appId) {
        handler.post(new RunAppRunnable(this, appId));
    }

    @JavascriptInterface
    public void showDialog(String message) {
        handler.post(new ShowDialogRunnable(this, message));
    }

    @JavascriptInterface
    public void showProgress(String message) {
        handler.post(new ShowProgressRunnable(this, message));
    }

    @JavascriptInterface
    public void showWait(String message) {
        handler.post(new ShowWaitRunnable(this, message));
    }

    @JavascriptInterface
    public void hideProgress() {
        handler.post(new DismissDialogsRunnable(this));
    }

    @JavascriptInterface
    public void showAlert(String message) {
        // Queued here on the bridge thread before the post, so the message is already waiting when
        // ShowAlertRunnable runs; DialogManager's lock covers this use across threads.
        DialogManager.add(message);
        handler.post(new ShowAlertRunnable(this));
    }

    @JavascriptInterface
    public void dismissAll() {
        handler.post(new DismissAllRunnable());
    }

    @JavascriptInterface
    public void setStatusBarColor(String color) {
        handler.post(new SetStatusBarColorRunnable(this, color));
    }

    @JavascriptInterface
    public void clearStatusBarColor() {
        handler.post(new ClearStatusBarColorRunnable(this));
    }

    @JavascriptInterface
    public void setResult(int resultCode) {
        handler.post(new SetResultRunnable(this, resultCode));
    }

    /**
     * request is the page's login request as JSON; credential is the user's password.
     */
    @JavascriptInterface
    public void login(String request, String credential) {
        // The request text is parsed here on the bridge thread; LoginRequest.valueOf gives null
        // for text that is no JSON object, and the runnable then receives that null.
        handler.post(new LoginRunnable(this, LoginRequest.valueOf(request), credential));
    }

    @JavascriptInterface
    public void registerFCM() {
        handler.post(new RegisterFcmRunnable(this));
    }

    @JavascriptInterface
    public void unregisterFCM() {
        handler.post(new UnregisterFcmRunnable(this));
    }
}
