/*
 * Builds the screen in code, a FrameLayout holding the RefreshLayout (with the HaWebView filling
 * it) and a centred ProgressBar, then attaches the bridge clients to the HaWebView and starts
 * loading. From then on the Activity forwards back presses, activity results and pause, resume and
 * destroy to the HaWebView.
 */
package example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.webbridge.HaWebChromeClient;
import app.webbridge.HaWebViewClient;

import com.ha.webkit.HaWebView;

import refresh.RefreshLayout;

/**
 * The Activity an app writes to show a page: a RefreshLayout holding a HaWebView, and a progress
 * view over it.
 */
public class WebActivity extends Activity {
    public HaWebView webView;
    public RefreshLayout refreshLayout;
    public ProgressBar progress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        refreshLayout = new RefreshLayout(this);
        webView = new HaWebView(this);
        refreshLayout.addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(refreshLayout);
        progress = new ProgressBar(this);
        // The bar is added after the RefreshLayout, so the FrameLayout draws it on top of the
        // page.
        root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        // Both views are created and in the tree before the view client gets them, and both
        // clients are set before loading starts.
        webView.setWebViewClient(new HaWebViewClient(this, progress, refreshLayout));
        webView.setWebChromeClient(new HaWebChromeClient(this));
        // The whole extras Bundle is passed on, and it is null when the intent carried no extras.
        webView.loadUrl(getIntent().getExtras());
    }

    @Override
    public void onBackPressed() {
        // super is not called, so the Activity does not finish on its own here.
        webView.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        webView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onPause() {
        super.onPause();
        webView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        webView.onDestroy();
        super.onDestroy();
    }
}
