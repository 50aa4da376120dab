/*
 * Robolectric tests for HaWebChromeClient as installed on WebActivity's HaWebView. They cover
 * child windows from window.open, the page's alert, confirm and prompt dialogs, the file chooser
 * and fullscreen custom views. Each test opens a fresh activity on one page and pushes that page
 * into the shadow history. Callbacks that the engine would make are called directly on
 * webChromeClient. After a dialog click, the main looper is idled so that posted handlers have run
 * before the asserts. Answer plays the engine's receiving side of a JsResult, and
 * EngineFileChooserParams supplies the parseResult the chooser result path depends on.
 */
package app.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;

import example.WebActivity;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HaWebChromeClientTest {
    static final String PAGE = "https://m.portal.example/a";

    /**
     * setup takes the activity through create, start and resume. The history entry gives the
     * shadow WebView a current page, and it is the only entry, so back has nowhere to go.
     */
    static WebActivity open() {
        WebActivity activity = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("url", PAGE)).setup().get();
        shadowOf(activity.webView).pushEntryToHistory(PAGE);
        return activity;
    }

    static void idle() {
        // Runs everything posted to the main looper, so dialog handlers and JsResult callbacks
        // have finished before the next assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The engine's window.open: the new window is handed back through the message.
     */
    static WebView openWindow(WebActivity activity) {
        // The transport travels as the message's obj. onCreateWindow must put its new WebView into
        // it and return true to accept the window.
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(activity.webView.webChromeClient.onCreateWindow(activity.webView, false, true, message));
        return transport.getWebView();
    }

    @Test
    public void windowOpensOverThePageAndBackClosesIt() {
        WebActivity activity = open();
        ViewGroup container = HaWebChromeClient.getWindowContainer(activity.webView);
        WebView window = openWindow(activity);
        // getWebView counts from the newest window: index 0 is the new window and index 1 the
        // original page beneath it.
        assertSame(window, HaWebChromeClient.getWebView(container, 0));
        assertSame(activity.webView, HaWebChromeClient.getWebView(container, 1));

        // The first back press closes the child window, detaching it and making the original page
        // index 0 again, without finishing the activity. Only the next press, with no window and
        // no history left, finishes it.
        activity.onBackPressed();
        assertNull(window.getParent());
        assertSame(activity.webView, HaWebChromeClient.getWebView(container, 0));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void closingTheFirstWindowTellsTheListener() {
        WebActivity activity = open();
        ArrayList<WebView> closed = new ArrayList<>();
        // With a listener set, back on the only window reports that WebView to the listener, and
        // the activity is not finished.
        activity.webView.setOnWebClosedListener(closed::add);
        activity.onBackPressed();
        assertEquals(1, closed.size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void windowAnimationsByName() {
        WebActivity activity = open();
        // Animations are looked up by resource name. A known name gives the new window an
        // Animation, while an unknown name leaves it null instead of failing.
        activity.webView.setWindowOpenAnimation("slide_in_left");
        assertNotNull(openWindow(activity).getAnimation());
        activity.webView.setWindowOpenAnimation("no_such_animation");
        assertNull(openWindow(activity).getAnimation());
    }

    /**
     * The engine's side of a JsResult: the first confirmation; Robolectric records a cancel itself.
     */
    static final class Answer implements JsResult.ResultReceiver {
        Boolean confirmed;
        String text;

        @Override
        public void onJsResultComplete(JsResult result) {
            // Only the first completion is recorded, so a later one cannot overwrite what the page
            // was first told.
            if (confirmed == null) {
                confirmed = result.getResult();
                text = result instanceof JsPromptResult ? ((JsPromptResult) result).getStringResult() : null;
            }
        }
    }

    static void click(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(button).performClick();
        idle();
    }

    @Test
    public void pageDialogsAnswerThePage() {
        WebActivity activity = open();
        WebChromeClient chrome = activity.webView.webChromeClient;
        Answer alert = new Answer();
        // true means the client shows its own dialog. Dismissing that dialog, with no button
        // pressed, still confirms the alert.
        assertTrue(chrome.onJsAlert(activity.webView, PAGE, "hello", new JsResult(alert)));
        assertEquals("hello", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        ShadowAlertDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(alert.confirmed);

        Answer yes = new Answer();
        chrome.onJsConfirm(activity.webView, PAGE, "sure?", new JsResult(yes));
        click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(yes.confirmed);
        JsResult no = new JsResult(new Answer());
        chrome.onJsConfirm(activity.webView, PAGE, "sure?", no);
        click(DialogInterface.BUTTON_NEGATIVE);
        // A negative click cancels, and the cancel is read from the JsResult shadow because Answer
        // only sees confirmations.
        assertTrue(shadowOf(no).wasCancelled());

        Answer typed = new Answer();
        chrome.onJsPrompt(activity.webView, PAGE, "name?", "", new JsPromptResult(typed));
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText("Hong");
        click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Hong", typed.text);
        Answer none = new Answer();
        JsPromptResult cancelled = new JsPromptResult(none);
        chrome.onJsPrompt(activity.webView, PAGE, "name?", "x", cancelled);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(shadowOf(cancelled).wasCancelled());
        // Cancelling a prompt that has a non-empty default gives no confirmation at all, so the
        // default never reaches the page as an answer.
        assertNull(none.confirmed);
    }

    /**
     * The engine's parseResult, which Robolectric's WebView does not have.
     */
    @Implements(WebChromeClient.FileChooserParams.class)
    public static class EngineFileChooserParams {
        @Implementation
        protected static Uri[] parseResult(int resultCode, Intent data) {
            // A result exists only when the chooser returned OK with data, and then it is exactly
            // that one Uri; anything else gives null.
            return resultCode == Activity.RESULT_OK && data != null ? new Uri[] {data.getData()} : null;
        }
    }

    @Test
    @Config(shadows = EngineFileChooserParams.class)
    public void chosenFileReachesThePage() {
        WebActivity activity = open();
        ArrayList<Uri[]> chosen = new ArrayList<>();
        // An image-only open request. Its createIntent is the intent the client is expected to
        // start.
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[] {"image/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        };
        // chosen collects every array handed back to the page's callback.
        activity.webView.webChromeClient.onShowFileChooser(activity.webView, chosen::add, params);
        // The client starts the request's own intent for a result, as the action shows.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri file = Uri.parse("content://media/1");
        // A result delivered through the activity reaches the page's callback with the chosen Uri.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, chosen.size());
        assertEquals(file, chosen.get(0)[0]);
        // A second result for the same request changes nothing: the callback is used only once, so
        // chosen stays at one entry.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(1, chosen.size());
        assertEquals(0, shadowOf(activity.webView).getReloadInvocations());
        // With no chooser waiting, a result given to the WebView reloads the page instead, taking
        // the count from 0 to 1.
        activity.webView.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void fullscreenViewHidesTheBarsAndBackClosesIt() {
        WebActivity activity = open();
        // A second history entry gives back somewhere to go, so the later goBack count shows that
        // the first press was used by the fullscreen view.
        shadowOf(activity.webView).pushEntryToHistory(PAGE + "/b");
        View video = new View(activity);
        boolean[] hidden = new boolean[1];
        // The callback records that the client told the engine the custom view is gone.
        activity.webView.webChromeClient.onShowCustomView(video, () -> hidden[0] = true);
        int flags = activity.getWindow().getDecorView().getSystemUiVisibility();
        // Both the FULLSCREEN and HIDE_NAVIGATION bits must be set on the decor view while the
        // custom view shows; each mask isolates one bit.
        assertEquals(View.SYSTEM_UI_FLAG_FULLSCREEN, flags & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION, flags & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertNotNull(video.getParent());

        // The first back press leaves fullscreen: it runs the engine's callback, detaches the view
        // and clears the FULLSCREEN bit, without navigating. Only the second press goes back a
        // page.
        activity.onBackPressed();
        assertTrue(hidden[0]);
        assertNull(video.getParent());
        assertEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN);
        assertEquals(0, shadowOf(activity.webView).getGoBackInvocations());
        activity.onBackPressed();
        assertEquals(1, shadowOf(activity.webView).getGoBackInvocations());
    }
}
