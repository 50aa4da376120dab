/*
 * Chrome client that turns the page's window.open and window.close into web views stacked in the
 * same container, with optional named animations. It also shows the page's alert, confirm and
 * prompt dialogs natively, starts the system file picker and hands its result back, and lays
 * fullscreen video over the Activity's content. Windows it opens share this same instance, so the
 * windows list spans every level of nesting. The hosting Activity must forward onActivityResult
 * here for uploads to finish, and should call handleBackPressed first so that Back leaves
 * fullscreen before anything else.
 */
package app.webbridge;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.ha.webkit.HaWebView;

import java.util.ArrayList;

import refresh.RefreshLayout;

import util.AppHelper;

/**
 * WebChromeClient of the Activity it serves: windows laid over the page, the page's dialogs, file
 * upload and fullscreen video.
 */
public class HaWebChromeClient extends WebChromeClient {
    /**
     * Request code that marks the file chooser's result: ActivityResultHandler skips it, and
     * onActivityResult here takes only it.
     */
    public static final int FILE_CHOOSER_REQUEST = 7301;

    /**
     * The client whose fullscreen view is showing, if any.
     */
    public static HaWebChromeClient fullscreen;

    public final Activity activity;
    /**
     * Optional; when it is null, closing the first window finishes the Activity.
     */
    public WebClosedListener closedListener;
    /**
     * Names of anim resources that loadAnimation looks up; a null or empty name means no
     * animation.
     */
    public String openAnimation;
    public String closeAnimation;
    /**
     * The windows this client opened over the first one, oldest first.
     */
    public final ArrayList<WebView> windows = new ArrayList<>();
    /**
     * Held from onShowFileChooser until the picker's result arrives; only the latest request is
     * kept.
     */
    public ValueCallback<Uri[]> filePathCallback;
    /**
     * Both are set while a fullscreen view is showing and null otherwise; onHideCustomView treats
     * a null customView as nothing to hide.
     */
    public View customView;
    public CustomViewCallback customViewCallback;

    public HaWebChromeClient(Activity activity) {
        this.activity = activity;
    }

    /**
     * True only when it closed a fullscreen view on that Activity.
     */
    public static boolean handleBackPressed(Activity activity) {
        // Comparing the Activity keeps one screen's Back from closing a fullscreen view that
        // another Activity is showing.
        if (fullscreen != null && fullscreen.activity == activity) {
            fullscreen.onHideCustomView();
            return true;
        }
        return false;
    }

    /**
     * The view group that holds the windows: the web view's parent, or the parent of the
     * RefreshLayout it sits in.
     */
    public static ViewGroup getWindowContainer(WebView webView) {
        ViewParent parent = webView.getParent();
        // Windows go beside the RefreshLayout rather than inside it, so they cover the whole
        // refresh area.
        return (ViewGroup) (parent instanceof RefreshLayout ? parent.getParent() : parent);
    }

    /**
     * The n-th web view of the container counted from the top, 0 being the topmost; null when
     * there are fewer.
     */
    public static WebView getWebView(ViewGroup container, int n) {
        // Walks the children from last to first, since the child added last is drawn on top, and
        // each WebView found uses up one n. Example: a container of [RefreshLayout holding the
        // page, window A, window B] gives n=0 → B, n=1 → A, n=2 → the page and n=3 → null.
        for (int i = container.getChildCount() - 1; i >= 0; i--) {
            View child = container.getChildAt(i);
            if (child instanceof RefreshLayout) {
                RefreshLayout layout = (RefreshLayout) child;
                // Inside a RefreshLayout the search also runs from its last child backwards and
                // stops at the first WebView, passing over the progress indicator; if none is
                // found, child ends on a non-WebView and that slot is skipped.
                for (int j = layout.getChildCount() - 1; j >= 0 && !(child instanceof WebView); j--) {
                    child = layout.getChildAt(j);
                }
            }
            if (child instanceof WebView && n-- == 0) {
                return (WebView) child;
            }
        }
        return null;
    }

    public void setWindowOpenAnimation(String animation) {
        openAnimation = animation;
    }

    public void setWindowCloseAnimation(String animation) {
        closeAnimation = animation;
    }

    /**
     * The app's and then the platform's anim resource of that name; null for no name or an unknown
     * one.
     */
    public Animation loadAnimation(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        Resources resources = activity.getResources();
        // getIdentifier returns 0 when no such resource exists, and 0 triggers the fallback:
        // "fade_in" missing from the app resolves to the platform's fade_in.
        int id = resources.getIdentifier(name, "anim", activity.getPackageName());
        if (id == 0) {
            id = resources.getIdentifier(name, "anim", "android");
        }
        return id == 0 ? null : AnimationUtils.loadAnimation(activity, id);
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        // Each new window gets its own HaWebViewClient but this same chrome client, so its own
        // child windows and close calls come back here.
        HaWebView window = new HaWebView(activity);
        window.setWebViewClient(new HaWebViewClient(activity));
        window.setWebChromeClient(this);
        // Added last, the window sits above the page and above any earlier windows.
        getWindowContainer(view).addView(window, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        windows.add(window);
        Animation animation = loadAnimation(openAnimation);
        if (animation != null) {
            window.startAnimation(animation);
        }
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(window);
        resultMsg.sendToTarget();
        return true;
    }

    /**
     * A window over the first one is taken away and destroyed; the first one tells closedListener,
     * or else finishes the Activity.
     */
    @Override
    public void onCloseWindow(final WebView window) {
        // A window that is not in the list was not opened here, so it is taken as the first
        // window.
        if (!windows.remove(window)) {
            if (closedListener != null) {
                closedListener.onWebClosed(window);
            } else {
                activity.finish();
            }
            return;
        }
        Animation animation = loadAnimation(closeAnimation);
        if (animation == null) {
            ((HaWebView) window).onDestroy();
            return;
        }
        // The container goes on drawing the removed window until its animation ends.
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation a) {
            }

            @Override
            public void onAnimationRepeat(Animation a) {
            }

            @Override
            public void onAnimationEnd(Animation a) {
                ((HaWebView) window).onDestroy();
            }
        });
        // The animation starts before removeView; in that order the container keeps the window as
        // a disappearing child, while the reverse order would make it vanish at once.
        window.startAnimation(animation);
        getWindowContainer(window).removeView(window);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Without an Activity there is nothing to show a dialog on, so WebView's default handling
        // is used.
        if (activity == null) {
            return super.onJsAlert(view, url, message, result);
        }
        // Returning true tells WebView that the app will settle the JsResult, which is handed to
        // the dialog's dismiss listener.
        AppHelper.showDialog(activity, message).setOnDismissListener(new ConfirmResultOnDismissListener(result));
        return true;
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        if (activity == null) {
            return super.onJsConfirm(view, url, message, result);
        }
        // The button listener and the dismiss listener get the same JsResult; the null title
        // leaves the dialog without one.
        AppHelper.showConfirm(activity, message, null, "확인", "취소", new CancelConfirmListener(result))
                .setOnDismissListener(new CancelResultDismissListener(result));
        return true;
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        if (activity == null) {
            return super.onJsPrompt(view, url, message, defaultValue, result);
        }
        // The prompt starts filled with the page's defaultValue, and the button and dismiss
        // listeners share the one JsPromptResult.
        AppHelper.showPrompt(activity, message, defaultValue, new PromptCancelConfirmListener(result))
                .setOnDismissListener(new PromptCancelOnDismissListener(result));
        return true;
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // A new request replaces any earlier callback that is still waiting.
        filePathCallback = callback;
        // The picker's result comes back through the Activity, which must pass it on to
        // onActivityResult here.
        activity.startActivityForResult(params.createIntent(), FILE_CHOOSER_REQUEST);
        return true;
    }

    /**
     * Hands the chosen files to the page's callback once; other request codes are left alone.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_REQUEST && filePathCallback != null) {
            // parseResult yields the picked URIs, or null when the picker was cancelled, so the
            // page hears back either way; clearing the field stops a second result from calling
            // the same callback.
            filePathCallback.onReceiveValue(FileChooserParams.parseResult(resultCode, data));
            filePathCallback = null;
        }
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        customView = view;
        customViewCallback = callback;
        // Set here so that handleBackPressed can reach this client through the Activity.
        fullscreen = this;
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view,
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View decor = activity.getWindow().getDecorView();
        // Hides the navigation and status bars while the video is fullscreen; ImmersiveUiListener
        // is registered for later visibility changes.
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);
        decor.setOnSystemUiVisibilityChangeListener(new ImmersiveUiListener(activity.getWindow()));
    }

    @Override
    public void onHideCustomView() {
        if (customView == null) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        // The listener is removed before the bars are restored, so it is not called for this
        // reset.
        decor.setOnSystemUiVisibilityChangeListener(null);
        decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        ((ViewGroup) customView.getParent()).removeView(customView);
        // Tells WebView the view is gone; the fields are cleared afterwards, so a second call
        // stops at the null check.
        customViewCallback.onCustomViewHidden();
        customView = null;
        customViewCallback = null;
        fullscreen = null;
    }
}
