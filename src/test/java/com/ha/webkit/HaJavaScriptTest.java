/*
 * Robolectric tests for HaJavaScript, the object the page reaches as window.android. Each test
 * starts a WebActivity on one page, takes the interface instance registered under that name and
 * calls its methods as page script would. Effects are checked only after the main looper is idled,
 * since the calls reach the UI through it. The tests cover the clipboard, launching apps, dialogs,
 * the status bar, the activity result, form login and Firebase auto-init.
 */
package com.ha.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Looper;

import com.google.firebase.messaging.FirebaseMessaging;

import example.WebActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HaJavaScriptTest {
    static final String PAGE = "https://m.portal.example/a";

    /**
     * Built per test instance, so every test gets its own activity, already resumed by setup.
     */
    final ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class,
            new Intent().putExtra("url", PAGE)).setup();
    final WebActivity activity = controller.get();
    /**
     * The page's android object, as initSettings installed it.
     */
    final HaJavaScript android = (HaJavaScript) shadowOf(activity.webView).getJavascriptInterface("android");

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void copyText() {
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        android.copyText("first");
        idle();
        // A second copy replaces the clip rather than adding an item, as item 0 shows.
        assertEquals("first", clipboard.getPrimaryClip().getItemAt(0).getText());
        android.copyText("second");
        idle();
        assertEquals("second", clipboard.getPrimaryClip().getItemAt(0).getText());
    }

    @Test
    public void runAppStartsItOrItsStorePage() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.example.other");
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.other";
        info.activityInfo.name = "com.example.other.Main";
        // Registers a launcher activity for the package so that it resolves.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(launcher, info);
        android.runApp("com.example.other");
        idle();
        // An installed app is started through its launcher entry.
        assertEquals("com.example.other", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());

        android.runApp("com.example.missing");
        idle();
        // When nothing resolves, runApp opens the store's details URI for that package instead.
        assertEquals("market://details?id=com.example.missing", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void showDialogNeedsAnActivity() {
        android.showDialog("hello");
        idle();
        assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // Cleared so that getLatestDialog reports only dialogs shown after this point.
        ShadowDialog.reset();
        // The same call on an interface built from the application context shows nothing and does
        // not throw, because a dialog needs an Activity.
        new HaJavaScript(RuntimeEnvironment.getApplication(), activity.webView).showDialog("nobody");
        idle();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void hideProgressClosesProgressAndWait() {
        android.showProgress("loading");
        android.showWait("wait");
        idle();
        // Copied because dialogs belongs to the interface and is emptied when they close.
        ArrayList<Dialog> shown = new ArrayList<>(android.dialogs);
        assertEquals(2, shown.size());
        assertTrue(shown.get(0).isShowing() && shown.get(1).isShowing());
        android.hideProgress();
        idle();
        // hideProgress closes both the progress dialog and the wait dialog and removes them from
        // dialogs.
        assertTrue(android.dialogs.isEmpty());
        assertFalse(shown.get(0).isShowing() || shown.get(1).isShowing());
    }

    @Test
    public void dismissAllClosesTheAlerts() {
        android.showAlert("one");
        android.showAlert("two");
        idle();
        ArrayList<Dialog> alerts = new ArrayList<>(ShadowDialog.getShownDialogs());
        assertEquals(2, alerts.size());
        // dismissAll reaches the alerts shown through showAlert as well.
        android.dismissAll();
        idle();
        assertFalse(alerts.get(0).isShowing() || alerts.get(1).isShowing());
    }

    @Test
    public void statusBarColorIsSetAndCleared() {
        // The theme's colour, read before any change, is what clearing must bring back.
        int theme = activity.getWindow().getStatusBarColor();
        android.setStatusBarColor("#336699");
        idle();
        assertEquals(Color.parseColor("#336699"), activity.getWindow().getStatusBarColor());
        android.clearStatusBarColor();
        idle();
        assertEquals(theme, activity.getWindow().getStatusBarColor());
    }

    @Test
    public void setResultGivesTheIntentBack() {
        android.setResult(Activity.RESULT_OK);
        idle();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result carries the activity's launching intent, the same object, not a new one.
        assertSame(activity.getIntent(), shadowOf(activity).getResultIntent());
    }

    @Test
    public void loginPostsTheFormAndKeepsTheViewRunning() {
        ArrayList<String> posted = new ArrayList<>();
        // Overriding postUrl records the POST without loading anything.
        HaWebView engine = new HaWebView(activity) {
            @Override
            public void postUrl(String url, byte[] postData) {
                posted.add(url + " " + new String(postData));
            }
        };
        activity.webView.webViewClient.onPageFinished(activity.webView, PAGE);
        new HaJavaScript(activity, engine).login("{\"url\":\"" + PAGE + "/login\",\"userid\":\"hong\"}", "p@ss word");
        idle();
        // login takes url and userid from its JSON argument and posts userid and password to that
        // url as a form body. The password is percent-encoded, so @ becomes %40 and a space
        // becomes %20.
        assertEquals(PAGE + "/login userid=hong&password=p%40ss%20word", posted.get(0));

        // After login, pausing the activity does not reach its WebView's onPause. It does only
        // once a page finishes at the login url; finishing the earlier page was not enough.
        controller.pause();
        assertFalse(shadowOf(activity.webView).wasOnPauseCalled());
        controller.resume();
        activity.webView.webViewClient.onPageFinished(activity.webView, PAGE + "/login");
        controller.pause();
        assertTrue(shadowOf(activity.webView).wasOnPauseCalled());
    }

    @Test
    public void registerAndUnregisterFcm() {
        // Switching it off first means the final true cannot simply be the starting state.
        android.unregisterFCM();
        idle();
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        android.registerFCM();
        idle();
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
    }
}
