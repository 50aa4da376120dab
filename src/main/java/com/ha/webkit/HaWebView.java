/*
 * Extends the platform WebView with app-wide setup, back-navigation rules, URL helpers and
 * coordination with a parent RefreshLayout. Both constructors build a GestureListener and then
 * call initSettings, which wires cookies, the gesture detector, downloads, the context menu,
 * engine settings and the JavaScript bridge. The setWebViewClient and setWebChromeClient overrides
 * cache the Ha client objects in fields. Later calls such as onBackPressed, loadUrlReserve and the
 * animation setters delegate through those fields, so the clients must be set first. Touch and
 * over-scroll callbacks share the overScrollAtEdge and touchReleased flags to decide when the
 * parent's pull-to-refresh is enabled.
 */
package com.ha.webkit;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebBackForwardList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import login.LoginManager;

import util.AppHelper;
import util.DebugLog;
import util.StringUtil;

import app.webbridge.ActivityResultHandler;
import app.webbridge.ContextMenuItemListener;
import app.webbridge.GestureListener;
import app.webbridge.HaDownloadListener;
import app.webbridge.HaWebChromeClient;
import app.webbridge.HaWebViewClient;
import app.webbridge.RefreshListener;
import app.webbridge.WebClosedListener;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONObject;

import refresh.RefreshLayout;

import text.UrlUtils;

@SuppressLint("NewApi")
public class HaWebView extends WebView implements View.OnCreateContextMenuListener {
	/**
	 * Holds the reflected static field, or null when the lookup failed; onDestroy clears it only
	 * when it is non-null.
	 */
	public static final Field configCallbackField;
	public GestureDetector gestureDetector;
	/**
	 * Set true by loadUrl for http and about:blank loads and otherwise changed only through
	 * setLoading; read by loadUrlReserve and onPause.
	 */
	public boolean loading;
	public HaWebViewClient webViewClient;
	public HaWebChromeClient webChromeClient;
	public WebClosedListener webClosedListener;
	/**
	 * When false, setParentSwipeRefreshLayoutEnable returns at once, so the parent's enabled state
	 * is left untouched.
	 */
	public boolean swipeRefreshEnabled = true; // SwipeRefresh 사용여부 설정하는 Flag		
	public final GestureListener gestureListener;
	/**
	 * Read by onPause; when false this class never pauses the engine.
	 */
	public boolean onPauseEnabled = true;
	
	public boolean overScrollAllowed = true; // overScroll 가능 여부
	public boolean overScrollAtEdge = false; // 세로로 overScroll 되었을 때 true, ACTION_DOWN 발생시 false로 바꿈
	public boolean touchReleased = true; // 터치가 떨어진 상태일 때 true

	static {
		Field sConfigCallback = null;
		// Any failure, such as the class or field not existing, leaves the field null instead of
		// failing class initialization.
		try {
			Class cls = Class.forName("android.webkit.BrowserFrame");
			sConfigCallback = cls.getDeclaredField("sConfigCallback");
			sConfigCallback.setAccessible(true);
		} catch (Exception e) {
		}
		configCallbackField = sConfigCallback;
	}

	public HaWebView(Context context) {
		super(context);
		// Must exist before initSettings runs, because initSettings hands it to the
		// GestureDetector.
		gestureListener = new GestureListener(this);
		initSettings();
	}

	public HaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		gestureListener = new GestureListener(this);
		initSettings();
	}
	
	/**
	 * Back navigation is allowed only when history exists, a current URL is known, that URL lacks
	 * close=true, and it is not the same page as the first history entry. For a HaWebView the
	 * instance methods replace the static defaults, so overrides take part.
	 */
	public static boolean canGoBack(WebView webview) {
        boolean isfirstUrl = HaWebView.isFirstUrl(webview);
        boolean canGoBack = webview.canGoBack();

        if(webview instanceof HaWebView) {
            isfirstUrl = ((HaWebView)webview).isFirstUrl();
            canGoBack = ((HaWebView)webview).canGoBack();
        }

        return canGoBack && webview.getUrl() != null && !webview.getUrl().contains("close=true") && !isfirstUrl;
    }

	@Override
	public boolean canGoBack() {
		return super.canGoBack();
	}

	@Override
	public boolean canScrollHorizontally(int direction) {
		return super.canScrollHorizontally(direction);
	}

	public String getFirstUrl() {
		return HaWebView.getFirstUrl(this);
	}

	/**
	 * Uses a copied back-forward list and returns the URL at index 0, the oldest entry; returns
	 * null for a null view or empty history.
	 */
	public static String getFirstUrl(WebView w) {
		if (w == null) {
			return null;
		}
		WebBackForwardList webBackForwardList = w.copyBackForwardList();
		if ((webBackForwardList != null) && (webBackForwardList.getSize() > 0)) {
			return webBackForwardList.getItemAtIndex(0).getUrl();
		}
		return null;
	}
	
    /**
     * For most URLs the platform guesses a name from the URL, Content-Disposition and MIME type.
     * For the host named below, the text after the UTF-8'' marker is percent-decoded and used as
     * the name. If decoding fails, the raw Content-Disposition is returned.
     */
    public String getFileName(String url, String contentDisposition, String mimeType) {
        String fileName = contentDisposition;
        if (!url.contains("docs.googleusercontent.com")) {
            fileName = URLUtil.guessFileName(url, contentDisposition, mimeType);
        } else {
            // Content-Disposition의 filename*=UTF-8''... 부분을 디코딩
            try {
                fileName = URLDecoder.decode(contentDisposition.substring(contentDisposition.indexOf("UTF-8''") + 7), "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        return fileName;
    }

	/**
	 * Total content height in pixels, not the visible height.
	 */
	public int getScrollHeight() {
		return computeVerticalScrollRange();
	}

	public int getScrollWidth() {
		return computeHorizontalScrollRange();
	}

	public boolean isFirstUrl() {
		return HaWebView.isFirstUrl(this);
	}

	public static boolean isFirstUrl(WebView view) {
		return HaWebView.isFirstUrl(view, null);
	}

	public static boolean isFirstUrl(WebView view, String firstUrl) {
		if (view == null){
			return false;
		}
		String url = view.getUrl();
		if (TextUtils.isEmpty(url)) {
			return false;
		}
		if (TextUtils.isEmpty(firstUrl)) {
			firstUrl = HaWebView.getFirstUrl(view);
		}
		if (TextUtils.isEmpty(firstUrl)) {
			firstUrl = "";
		}

		url = HaWebView.normalizeUrl(url);
		firstUrl = HaWebView.normalizeUrl(firstUrl);
		DebugLog.d("url : " + url);
		DebugLog.d("firstUrl : " + firstUrl);

		return url.equals(firstUrl);
	}

	public boolean isLoading() {
		return loading;
	}
	
	/**
	 * Returns false without loading when toUrl yields null or empty.
	 */
	public boolean loadUrl(Bundle extras) {
		String url = toUrl(extras);
		if (!TextUtils.isEmpty(url)) {
			loadUrl(url);
			return true;
		}
		return false;
	}

	@Deprecated
	public boolean loadUrlFromIntent(Intent intent) {
		if (intent == null) {
			return false;
		}
		return loadUrl(intent.getExtras());
	}

	/**
	 * Only http(s) and about:blank mark the view as loading; other schemes, such as the
	 * javascript: URLs toUrl can build, go to the engine without touching the flag.
	 */
	@Override
	public void loadUrl(String url) {
		if (!TextUtils.isEmpty(url) && (url.startsWith("http") || url.equals("about:blank"))) {
			setLoading(true);
		}
		super.loadUrl(url);
	}

	/**
	 * While a load is in progress the URL is handed to the client to hold; otherwise it loads at
	 * once. Without a HaWebViewClient it always loads immediately.
	 */
	public void loadUrlReserve(String url) {
		if (isLoading() && (webViewClient != null)) {
			webViewClient.setReserveUrl(url);
		} else {
			loadUrl(url);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The chrome client sees the result first, then ActivityResultHandler gets it together
		// with this view.
		if (webChromeClient != null) {
			webChromeClient.onActivityResult(requestCode, resultCode, data);
		}
		ActivityResultHandler.onActivityResult(requestCode, resultCode, data, this);
	}

	public void onBackPressed() {
		onBackPressed(false);
	}

	/**
	 * With flag true, history is ignored and the window is closed. The view acted on is the first
	 * WebView in the window container, not necessarily this one. Nothing happens unless the
	 * context is an Activity and the static handler did not consume the press.
	 */
	public void onBackPressed(boolean flag) {
		if (((getContext() instanceof Activity)) && (webChromeClient != null)) {
			Activity activity = (Activity) getContext();
			if (!HaWebChromeClient.handleBackPressed(activity)) {
				ViewGroup parent = HaWebChromeClient.getWindowContainer(this);
				WebView webView = HaWebChromeClient.getWebView(parent, 0);
				DebugLog.d("canGoBack : " + HaWebView.canGoBack(webView));
				if (!flag && HaWebView.canGoBack(webView)) {
					webView.goBack();
				} else {
					webChromeClient.onCloseWindow(webView);
				}
			}
		}
		if (webChromeClient == null) {
			try {
				throw new IllegalArgumentException("setWebChromeClient를 통해 HaWebChromeClient가 설정되어야만 onBackPressed가 동작합니다.");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registers a fresh RefreshListener on a RefreshLayout parent on every attach; other
		// parents are left alone.
		if ((getParent() != null) && ((getParent() instanceof RefreshLayout))) {
			((RefreshLayout) getParent()).setOnRefreshListener(new RefreshListener(this));
		}
	}

    /**
     * Only image hits get a menu. All four items share one listener that holds the image URL and
     * tells them apart by item ids 1 to 4: open, open in new window, save image, copy image URL.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        HitTestResult result = getHitTestResult();
        int type = result.getType();
		// 이미지 롱클릭 시에 컨텍스트 메뉴 나타나게 함
        if( type == HitTestResult.IMAGE_TYPE || type == HitTestResult.SRC_IMAGE_ANCHOR_TYPE ) {
			Context context = getContext();
			String url = result.getExtra();
			ContextMenuItemListener listener = new ContextMenuItemListener(this, url, context);
			menu.setHeaderIcon(AppHelper.getAppIconResourceId(context));
			menu.setHeaderTitle( result.getExtra() );
			menu.add(0, 1, 0, "열기").setOnMenuItemClickListener(listener);
			menu.add(0, 2, 0, "새 창으로 열기").setOnMenuItemClickListener(listener);
			menu.add(0, 3, 0, "이미지 저장").setOnMenuItemClickListener(listener);
			menu.add(0, 4, 0, "이미지 URL 복사").setOnMenuItemClickListener(listener);
        }
    }

	/**
	 * Detaches from the parent first, then blanks the page, drops the client references and
	 * caches, and destroys the engine last; the view must not be used afterward.
	 */
	public void onDestroy() {
		if ((getParent() != null) && ((getParent() instanceof ViewGroup))) {
			((ViewGroup) getParent()).removeView(this); // 부모 제거
		}
		loadUrl("about:blank");
		webChromeClient = null;
		webViewClient = null;
		clearHistory();
		destroyDrawingCache();
		setWebViewClient(null);
		setWebChromeClient(null);
		removeAllViews();
		clearCache(true);
		removeAllViewsInLayout();
		setVisibility(View.GONE);
		destroy();

        try {
			// BrowserFrame의 sConfigCallback 정적 참조를 해제합니다.
			if (configCallbackField != null) {
                // Passing null as the instance is how a static field is set through reflection.
                configCallbackField.set(null, null);
            }
        } catch (Exception e) {
           throw new RuntimeException(e);
        }
    }

	@Override
	public final void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
		super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
		// A vertical clamp means the content hit its top or bottom edge. Refresh is enabled here
		// only at the top and only while no finger is down; otherwise onTouchEvent decides on
		// ACTION_UP.
		overScrollAtEdge = overScrollAllowed && clampedY;
		if (overScrollAtEdge && (getScrollY() == 0) && touchReleased) {
			setParentSwipeRefreshLayoutEnable(true);
		}
	}

    @Override
	public void onPause() {
		DebugLog.d();
		if (LoginManager.isLoginning()) {
			return;
		}
		if (onPauseEnabled && !TextUtils.isEmpty(getUrl())) {
			if (isLoading()) {
				return;
			}
			super.onPause();
		}
	}

	@Override
	public void onResume() {
		DebugLog.d("");
		super.onResume();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {

		// ACTION_DOWN clears the edge flag so each gesture starts fresh. ACTION_UP enables the
		// parent's refresh only if this gesture ended over-scrolled at the top, and disables it
		// otherwise, for example after a scroll in mid-page.
		switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchReleased = false;
				overScrollAtEdge = false;
				break;
			case MotionEvent.ACTION_UP:
				touchReleased = true;
				if (overScrollAtEdge && (getScrollY() == 0)) {
					setParentSwipeRefreshLayoutEnable(true);
				} else {
					setParentSwipeRefreshLayoutEnable(false);
				}
		}
		// The gesture detector gets first claim; the WebView's own handling runs only when the
		// detector did not consume the event.
		return gestureDetector.onTouchEvent(ev) || super.onTouchEvent(ev);
	}

	public static void disableSwipeRefresh(HaWebView view) {
		view.setParentSwipeRefreshLayoutEnable(false);
	}

	/**
	 * Re-enables refresh and resets all three over-scroll flags to their initial values.
	 */
	public final void restoreSwipeRefresh() {
		setParentSwipeRefreshLayoutEnable(true);
		overScrollAllowed = true;
		overScrollAtEdge = false;
		touchReleased = true;
	}

	/**
	 * Keywords are passed to the HaWebViewClient; nothing is stored here when no such client is
	 * set.
	 */
	public void setFinishKeywords(ArrayList<String> keywords) {
		if (webViewClient != null) {
			webViewClient.setFinishKeywords(keywords);
		} else {
			try {
				throw new IllegalArgumentException("setWebViewClient를 통해 HaWebViewClient가 설정되어야만 FinishKeywords를 설정할 수 있습니다.");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	public void setLoading(boolean loading) {
		DebugLog.d("" + loading);
		this.loading = loading;
	}

	public void setOnPauseEnabled(boolean onPauseEnabled) {
		this.onPauseEnabled = onPauseEnabled;
		DebugLog.e("" + onPauseEnabled);
	}

	/**
	 * The listener is kept here as well as on the chrome client, so a client set later through
	 * setWebChromeClient still receives it; the two setters may be called in either order.
	 */
	public void setOnWebClosedListener(WebClosedListener webClosedListener) {
		this.webClosedListener = webClosedListener;
		if (webChromeClient != null) {
			webChromeClient.closedListener = webClosedListener;
		}
	}

	/**
	 * The parent is updated before the flag. Turning refresh off disables the parent while the
	 * guard still passes. Turning it on when the flag was false leaves the parent unchanged,
	 * because the guard returns early.
	 */
	public void setSwipeRefreshEnable(boolean enable) {
		setParentSwipeRefreshLayoutEnable(enable);
		swipeRefreshEnabled = enable;
	}

	@Override
	public void setWebChromeClient(WebChromeClient webChromeClient) {
        // Only a HaWebChromeClient is cached for delegation; any client, including others, is
        // still passed to the engine below.
        if ((webChromeClient instanceof HaWebChromeClient)) {
            this.webChromeClient = (HaWebChromeClient)webChromeClient;
            if (webClosedListener != null) {
                this.webChromeClient.closedListener = webClosedListener;
            }
        } else {
            try {
                throw new IllegalArgumentException("HaWebChromeClient 사용을 권장합니다.");
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        super.setWebChromeClient(webChromeClient);
	}

	@Override
	public void setWebViewClient(WebViewClient webViewClient) {
		// Only a HaWebViewClient is cached, for loadUrlReserve and setFinishKeywords; the engine
		// still receives whatever client was given.
		if ((webViewClient instanceof HaWebViewClient)) {
			this.webViewClient = ((HaWebViewClient) webViewClient);
		} else {
			try {
				throw new IllegalArgumentException("HaWebviewClient 사용을 권장합니다.");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
		super.setWebViewClient(webViewClient);
	}

	/**
	 * Has no effect on animations until a HaWebChromeClient has been set.
	 */
	public void setWindowCloseAnimation(String animation) {
		if (webChromeClient != null) {
			webChromeClient.setWindowCloseAnimation(animation);
		} else {
			try {
				throw new IllegalArgumentException("setWebViewChromeClient를 통해 HaWebViewChromeClient가 설정되어야만 closeAnimation을 설정할 수 있습니다.");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	public void setWindowOpenAnimation(String animation) {
		if (webChromeClient != null) {
			webChromeClient.setWindowOpenAnimation(animation);
		} else {
			try {
				throw new IllegalArgumentException("setWebViewChromeClient를 통해 HaWebViewChromeClient가 설정되어야만 openAnimation을 설정할 수 있습니다.");
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Does nothing when the flag is off, when the parent is not a RefreshLayout, or when the
	 * parent already has the requested state, so repeated touch events don't set it again.
	 */
	private void setParentSwipeRefreshLayoutEnable(boolean enable) {
		if (!swipeRefreshEnabled) {
			return;
		}
		if (getParent() == null || !(getParent() instanceof RefreshLayout)) {
			return;
		}
		if (((RefreshLayout) getParent()).isEnabled() == enable) {
			return;
		}

		((RefreshLayout) getParent()).setEnabled(enable);
	}

	/**
	 * Called from both constructors. Accepts first- and third-party cookies, and sends touches to
	 * gestureListener, downloads to HaDownloadListener and long-presses to onCreateContextMenu.
	 */
	public final void initSettings() {
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.setAcceptCookie(true);
		cookieManager.setAcceptThirdPartyCookies(this, true);
		gestureDetector = new GestureDetector(getContext(), gestureListener);
		setDownloadListener(new HaDownloadListener(this));
		setOnCreateContextMenuListener(this);
		if (getContext() instanceof Activity) {
			((Activity) getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}
		getSettings().setDefaultTextEncodingName("UTF-8");
		getSettings().setJavaScriptEnabled(true);
		getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		getSettings().setSupportMultipleWindows(true);
		// Appends a space and the package name to the engine's default user agent; each call of
		// initSettings appends it again.
		getSettings().setUserAgentString(getSettings().getUserAgentString() + " " + getContext().getPackageName());
		getSettings().setGeolocationEnabled(true);
		if ((getContext().getFilesDir() != null) && (getContext().getFilesDir().getPath() != null)) {
			getSettings().setGeolocationDatabasePath(getContext().getFilesDir().getPath());
		}
		getSettings().setUseWideViewPort(true);
		getSettings().setLoadWithOverviewMode(true);
		setLayerType(View.LAYER_TYPE_HARDWARE, null);
		getSettings().setAllowFileAccess(true);
		// Pages are always fetched from the network rather than the HTTP cache.
		getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		getSettings().setDatabaseEnabled(true);
		getSettings().setDomStorageEnabled(true);
		getSettings().setGeolocationEnabled(true);
		getSettings().setSaveFormData(false);
		getSettings().setTextZoom(100);
		getSettings().setSupportZoom(true);
		getSettings().setBuiltInZoomControls(true);
		getSettings().setDisplayZoomControls(false);
		setScrollbarFadingEnabled(true);
        // Secure pages may not load insecure subresources, and file URLs may not read other files
        // or other origins.
        getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		getSettings().setAllowFileAccessFromFileURLs(false);
		getSettings().setAllowUniversalAccessFromFileURLs(false);
		// Page scripts reach a HaJavaScript object under the name android.
		addJavascriptInterface(new HaJavaScript(getContext(), this), "android");
		
	}

	public static String normalizeUrl(String url) {
		if (TextUtils.isEmpty(url)) {
			return url;
		}

		if (url.charAt(url.length()-1) == '#') {
			url = url.substring(0, url.length()-1);
		}

		if (url.charAt(url.length()-1) == '/') {
			url = url.substring(0, url.length()-1);
		}

		if (url.contains("/./")) {
			url = url.replace("/./", "/");
		}
		
		// 처음 나오는 ".."와 그 앞의 경로 하나를 제거
		if (url.contains("/../")) {
			String[] split = url.split("/");
			ArrayList<String> arr = new ArrayList<String>();
			for (String str : split) {
				arr.add(str);
			}
			// Removing at i and then at i-1 drops the '..' and the segment before it; the break
			// limits each pass to one occurrence.
			for (int i=0; i < arr.size(); i++) {
				if (arr.get(i).equals("..")) {
					arr.remove(i);
					i--;
					arr.remove(i);
					break;
				}
			}
			url = StringUtil.join("/", arr);
		}
		
		if (url.charAt(url.length()-1) == '#' || url.charAt(url.length()-1) == '/' || url.contains("/../") || url.contains("/./")) {
			url = HaWebView.normalizeUrl(url);
		}
		return url;
	}
	
	/**
	 * Takes 'url' and 'target' from the extras and turns every other extra into a query parameter
	 * through its toString. Non-http URLs are returned as they are, without the parameters.
	 */
	public static String toUrl(Bundle extras) {
		if (extras == null) {
			return null;
		}
		Uri.Builder builder = new Uri.Builder();
		String url = "";
		String target = "";
		for (String key : extras.keySet()) {
			// Null values are skipped, so a null url behaves like a missing one.
			if (extras.get(key) == null) {
				continue;
			}
			if (key.equals("url")) {
				url = extras.get(key).toString();
			} else if (key.equals("target")) {
				target = extras.get(key).toString();
			} else {
				builder.appendQueryParameter(key, extras.get(key).toString());
			}
		}
		
		if (TextUtils.isEmpty(url)) {
			DebugLog.d("url is empty");
			return null;
		} else if (!url.startsWith("http")) {
			return url;
		}

		// The parameters come back percent-encoded by appendQueryParameter, or empty or null when
		// none were added.
		String query = builder.build().getEncodedQuery();
		if (!TextUtils.isEmpty(query)) {
			String separator = url.contains("?") ? "&" : "?";
			url = UrlUtils.concat(UrlUtils.prefix(url), separator, query);
		}

		// With target=replace the URL is wrapped in a script call, so the current history entry is
		// replaced instead of a new one being pushed; JSONObject.quote makes the URL a valid
		// JavaScript string literal.
		if (target.equals("replace")) {
			DebugLog.d("replace");
			// The engine percent-decodes a javascript: url before it runs it, so '%' is encoded once more.
			return "javascript:location.replace(" + JSONObject.quote(url).replace("%", "%25") + ");";
		}
		return url;
	}
}
