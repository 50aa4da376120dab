/*
 * Robolectric tests for HaWebView and its HaWebViewClient as hosted by WebActivity. open builds
 * the activity from pairs of intent extras and keeps the controller for lifecycle steps. Most
 * tests then call client callbacks directly, as the engine would, and check the shadow WebView's
 * last loaded url, the progress view and the refresh layout. They cover the start url built from
 * the extras, progress and main-frame errors, a url reserved until the current load ends, and
 * finish keywords. Also covered are handing other schemes to other apps, form resubmission, pull
 * to refresh and its over-scroll rule, the image context menu, downloads, pausing during a load
 * and the static url helpers.
 */
package com.ha.webkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import app.webbridge.HaWebViewClient;

import com.android.internal.view.menu.ContextMenuBuilder;

import example.WebActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONTokener;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class HaWebViewTest {
    static final String PAGE = "https://m.portal.example/a";

    ActivityController<WebActivity> controller;

    /**
     * Arguments alternate key and value, so open("url", PAGE, "id", "7") puts two extras; the
     * count must be even.
     */
    WebActivity open(String... extras) {
        Intent intent = new Intent();
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        // Kept in a field so that a test can later pause, resume and destroy this same activity.
        controller = Robolectric.buildActivity(WebActivity.class, intent).setup();
        return controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String lastLoaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    @Test
    public void opensThePageOfTheExtras() {
        WebActivity activity = open("url", PAGE, "id", "7");
        // Extras other than url become query parameters, so id 7 turns PAGE into PAGE?id=7. The
        // load is still in progress right after setup.
        assertEquals(PAGE + "?id=7", lastLoaded(activity.webView));
        assertTrue(activity.webView.isLoading());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(activity.webView).getJavascriptInterface("android") instanceof HaJavaScript);
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.getSettings().getMixedContentMode());

        // Without a url extra nothing is loaded at all.
        assertNull(lastLoaded(open("id", "7").webView));
    }

    @Test
    public void pageStartShowsProgressAndFinishHidesIt() {
        WebActivity activity = open("url", PAGE);
        HaWebViewClient client = activity.webView.webViewClient;
        // Both start in the opposite state so the asserts show that the callbacks changed them.
        activity.progress.setVisibility(View.GONE);
        activity.refreshLayout.setRefreshing(true);
        client.onPageStarted(activity.webView, PAGE, null);
        assertEquals(View.VISIBLE, activity.progress.getVisibility());
        // A finish hides progress, stops the refresh spinner and clears the loading flag.
        client.onPageFinished(activity.webView, PAGE);
        assertEquals(View.GONE, activity.progress.getVisibility());
        assertFalse(activity.refreshLayout.refreshing);
        assertFalse(activity.webView.isLoading());
    }

    @Test
    public void onlyAMainFrameErrorEndsTheLoad() {
        WebActivity activity = open("url", PAGE);
        HaWebViewClient client = activity.webView.webViewClient;
        activity.webView.loadUrlReserve(PAGE + "/next");
        client.onPageStarted(activity.webView, PAGE, null);
        // An error on a sub-resource such as an image is ignored: progress stays up and the
        // reserved url is not loaded yet.
        client.onReceivedHttpError(activity.webView, request(PAGE + "/logo.png", false), null);
        assertEquals(View.VISIBLE, activity.progress.getVisibility());
        assertEquals(PAGE, lastLoaded(activity.webView));
        // An HTTP error on the main frame ends the load like a finish does: progress hides and the
        // reserved url loads.
        client.onReceivedHttpError(activity.webView, request(PAGE, true), null);
        assertEquals(View.GONE, activity.progress.getVisibility());
        assertEquals(PAGE + "/next", lastLoaded(activity.webView));
    }

    /**
     * A minimal request in which only the url and the main-frame flag vary; everything else
     * describes a plain GET without redirect or gesture.
     */
    static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    @Test
    public void reservedUrlLoadsOnceThePageSettles() {
        WebActivity activity = open("url", PAGE);
        // While the first page loads, a reservation only records the url.
        activity.webView.loadUrlReserve(PAGE + "/next");
        assertEquals(PAGE, lastLoaded(activity.webView));
        activity.webView.webViewClient.onPageFinished(activity.webView, PAGE);
        // The finish of the current load releases it.
        assertEquals(PAGE + "/next", lastLoaded(activity.webView));
        activity.webView.loadUrl(PAGE + "/other");
        // A reservation is used once. After another load finishes, the last url stays that load's
        // and does not return to the old reservation.
        activity.webView.webViewClient.onPageFinished(activity.webView, PAGE + "/other");
        assertEquals(PAGE + "/other", lastLoaded(activity.webView));

        // With nothing loading, a reservation loads at once.
        activity.webView.loadUrlReserve(PAGE + "/now");
        assertEquals(PAGE + "/now", lastLoaded(activity.webView));
    }

    @Test
    public void finishKeywordEndsTheActivityWithOk() {
        WebActivity activity = open("url", PAGE + "/done");
        // The finished url matches /done, so the activity ends with RESULT_OK and its own intent
        // as the result data.
        activity.webView.setFinishKeywords(new ArrayList<>(Arrays.asList("/close", "/done")));
        activity.webView.webViewClient.onPageFinished(activity.webView, PAGE + "/done");
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(activity.getIntent(), shadowOf(activity).getResultIntent());
    }

    @Test
    public void otherSchemesAndStoreLinksGoToOtherApps() {
        WebActivity activity = open("url", PAGE);
        HaWebViewClient client = activity.webView.webViewClient;
        // A non-web scheme is handed to another app and the WebView keeps its page, as the true
        // return shows.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "tel:0212345678"));
        assertEquals("tel:0212345678", shadowOf(activity).getNextStartedActivity().getDataString());

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, "market://details?id=com.example.app"));
        // A store link gets close=true appended. It is started in another app and also kept as the
        // reserved url.
        assertEquals("market://details?id=com.example.app&close=true", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("market://details?id=com.example.app&close=true", client.reserveUrl);

        String store = "https://play.google.com/store/apps/details?id=com.example.app";
        // A store page over https also opens another app, yet the method returns false, so the
        // WebView loads it as well.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, store));
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());
        // An ordinary page starts nothing and stays in the WebView.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, PAGE + "/b"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void formResubmissionAsksTheUser() {
        WebActivity activity = open("url", PAGE);
        ArrayList<Integer> sent = new ArrayList<>();
        // The handler records each message's what. 0 is the message passed as dontResend below and
        // 1 the one passed as resend.
        Handler handler = new Handler(Looper.getMainLooper(), msg -> sent.add(msg.what));
        for (int button : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE}) {
            activity.webView.webViewClient.onFormResubmission(activity.webView, Message.obtain(handler, 0), Message.obtain(handler, 1));
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            // The two buttons carry fixed labels, one for going on and one for cancelling.
            assertEquals(button == DialogInterface.BUTTON_POSITIVE ? "계속" : "취소", dialog.getButton(button).getText());
            dialog.getButton(button).performClick();
            idle();
        }
        // The positive click sent resend (1) first, then the negative click sent dontResend (0).
        assertEquals(Arrays.asList(1, 0), sent);
    }

    MotionEvent touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        // A single-pointer event at x 100; only the action and y vary.
        return MotionEvent.obtain(now, now, action, 100, y, 0);
    }

    /**
     * Down at y 50, then a move to y 400: a downward drag of 350 pixels, which this layout treats
     * as a pull.
     */
    void pull(WebActivity activity) {
        activity.refreshLayout.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50));
        activity.refreshLayout.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 400));
    }

    @Test
    public void pullAtTheTopReloads() {
        WebActivity activity = open("url", PAGE);
        pull(activity);
        // The pull reloads once and leaves the spinner running.
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
        assertTrue(activity.refreshLayout.refreshing);

        activity.refreshLayout.setRefreshing(false);
        // With swipe refresh switched off, the same gesture reloads nothing, and the count stays
        // at 1.
        activity.webView.setSwipeRefreshEnable(false);
        pull(activity);
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void overScrollRulesEnableThePull() {
        WebActivity activity = open("url", PAGE);
        // Scrolled down, a touch does not allow over-scroll, so on release the refresh layout is
        // disabled and a pull does nothing.
        activity.webView.scrollTo(0, 300);
        activity.webView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50));
        assertFalse(activity.webView.overScrollAllowed);
        activity.webView.onTouchEvent(touch(MotionEvent.ACTION_UP, 50));
        assertFalse(activity.refreshLayout.isEnabled());
        pull(activity);
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());

        activity.webView.scrollTo(0, 0);
        activity.webView.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 50));
        assertTrue(activity.webView.overScrollAllowed);
        // At the top, over-scroll is allowed, and a vertical clamp reported before release enables
        // the refresh layout again.
        activity.webView.onOverScrolled(0, 0, false, true);
        activity.webView.onTouchEvent(touch(MotionEvent.ACTION_UP, 50));
        assertTrue(activity.refreshLayout.isEnabled());
    }

    @Test
    public void imageMenuItems() {
        WebActivity activity = open("url", PAGE);
        String image = "https://m.portal.example/img/cat.png";
        // The hit test reports a long press on an image.
        shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, image));
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.webView.createContextMenu(menu);
        // An image gets four items. Ids 1 to 4 open it in the WebView, open it in another app,
        // download it with the file name as title, and copy its url.
        assertEquals(4, menu.size());

        menu.performIdentifierAction(1, 0);
        assertEquals(image, lastLoaded(activity.webView));
        menu.performIdentifierAction(2, 0);
        assertEquals(image, shadowOf(activity).getNextStartedActivity().getDataString());
        menu.performIdentifierAction(3, 0);
        assertEquals("cat.png", download(activity).getTitle());
        menu.performIdentifierAction(4, 0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(image, clipboard.getPrimaryClip().getItemAt(0).getText());

        shadowOf(activity.webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, PAGE));
        ContextMenuBuilder linkMenu = new ContextMenuBuilder(activity);
        activity.webView.createContextMenu(linkMenu);
        // A link hit gives no items at all.
        assertEquals(0, linkMenu.size());
    }

    static ShadowDownloadManager.ShadowRequest download(Activity activity) {
        // The first request queued with the system DownloadManager.
        return shadowOf(shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE)).getRequest(0));
    }

    @Test
    public void downloadReachesTheDownloadManager() {
        WebActivity activity = open("url", PAGE);
        // The title comes from the Content-Disposition file name, and the page's user agent goes
        // along as a request header.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(PAGE + "/get?id=3", "agent",
                "attachment; filename=\"report.pdf\"", "application/pdf", 100);
        assertEquals("report.pdf", download(activity).getTitle());
        assertTrue(download(activity).getRequestHeaders().contains(android.util.Pair.create("User-Agent", "agent")));
        // The filename* form is handled too: its charset and empty language prefix are stripped,
        // leaving report.pdf.
        assertEquals("report.pdf", activity.webView.getFileName("https://docs.googleusercontent.com/x",
                "attachment; filename*=UTF-8''report.pdf", null));
    }

    @Test
    public void pauseIsSkippedWhileLoading() {
        WebActivity activity = open("url", PAGE);
        // Pausing while the first page still loads skips WebView.onPause. After that page
        // finishes, pause reaches the WebView, and destroying the activity destroys it.
        controller.pause();
        assertFalse(shadowOf(activity.webView).wasOnPauseCalled());
        controller.resume();
        activity.webView.webViewClient.onPageFinished(activity.webView, PAGE);
        controller.pause();
        assertTrue(shadowOf(activity.webView).wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(shadowOf(activity.webView).wasDestroyCalled());
    }

    @Test
    public void normalizeUrl() {
        // Dot segments resolve, and the trailing slash and empty fragment go, so /b/../c/./d/#
        // becomes /c/d.
        assertEquals("https://m.portal.example/c/d", HaWebView.normalizeUrl("https://m.portal.example/b/../c/./d/#"));
        // Trailing slashes are dropped all the way back to the host.
        assertEquals("https://m.portal.example", HaWebView.normalizeUrl("https://m.portal.example//"));
        assertEquals("", HaWebView.normalizeUrl(""));
    }

    @Test
    public void toUrlAppendsTheQueryOrReplaces() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("url", PAGE + "?x=1#top");
        extras.putString("id", "7");
        // The fragment is dropped and the extras join the existing query, so ?x=1#top with id 7
        // gives ?x=1&id=7.
        assertEquals(PAGE + "?x=1&id=7", HaWebView.toUrl(extras));
        extras.putString("url", PAGE + "/it's\"");
        extras.putString("id", "홍 길동 100%&");
        String url = HaWebView.toUrl(extras);
        // Values are encoded, so spaces, a percent sign and an ampersand survive a round trip
        // through Uri parsing.
        assertEquals("홍 길동 100%&", Uri.parse(url).getQueryParameter("id"));
        // target replace turns the result into a javascript: url that calls location.replace
        // instead of a plain load.
        extras.putString("target", "replace");
        // The engine percent-decodes a javascript: url before it runs it.
        String script = Uri.decode(HaWebView.toUrl(extras).substring("javascript:".length()));
        assertTrue(script, script.startsWith("location.replace(") && script.endsWith(");"));
        // Strips location.replace( (17 characters) and the trailing ); and reads the rest as JSON.
        // It must be the same url as a quoted string, so quotes and apostrophes in the url cannot
        // end the script early.
        assertEquals(url, new JSONTokener(script.substring(17, script.length() - 2)).nextValue());
        extras.putString("url", "tel:0212345678");
        // A non-http scheme comes back unchanged, with no extras added and no replace script.
        assertEquals("tel:0212345678", HaWebView.toUrl(extras));
    }

    @Test
    public void firstUrlCannotGoBack() {
        WebActivity activity = open("url", PAGE);
        // With no history, going back is impossible.
        assertFalse(HaWebView.canGoBack(activity.webView));
        shadowOf(activity.webView).pushEntryToHistory(PAGE);
        // A single entry at the start url counts as the first url, so back is still refused.
        assertTrue(activity.webView.isFirstUrl());
        assertFalse(HaWebView.canGoBack(activity.webView));
        activity.webView.loadUrl(PAGE + "/b/");
        shadowOf(activity.webView).pushEntryToHistory(PAGE + "/b/");
        assertFalse(activity.webView.isFirstUrl());
        // A second, different entry allows going back.
        assertTrue(HaWebView.canGoBack(activity.webView));
        activity.webView.loadUrl(PAGE + "/b?close=true");
        // Loading a url that carries close=true forbids going back, even with history.
        assertFalse(HaWebView.canGoBack(activity.webView));
    }

    @Test
    public void networkErrorCodes() {
        assertTrue(HaWebViewClient.isNetworkErrorCode(WebViewClient.ERROR_TIMEOUT));
        // A timeout counts as a network error; too many requests does not.
        assertFalse(HaWebViewClient.isNetworkErrorCode(WebViewClient.ERROR_TOO_MANY_REQUESTS));
    }
}
