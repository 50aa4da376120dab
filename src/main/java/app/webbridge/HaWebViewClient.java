/*
 * Drives a WebView's page-load lifecycle: it shows an optional progress view at start, marks
 * HaWebView loading state, and on finish removes child views tagged "error" and flushes cookies.
 * resetPageState is the shared end-of-load step, reached from onPageFinished, main-frame errors,
 * the legacy error callback and both form-resubmission choices; after clearing the loading UI it
 * either loads a reserved URL once or finishes the host Activity when the page URL holds a finish
 * keyword. URL routing hands Play Store links and non-http schemes to AppHelper.open.
 */
package app.webbridge;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ha.webkit.HaWebView;

import listener.ConfirmListener;

import login.LoginManager;

import refresh.RefreshLayout;

import util.AppHelper;
import util.DebugLog;

import java.util.ArrayList;

public class HaWebViewClient extends WebViewClient
    {
        public final Context context;
        /**
         * Both this and swipeLayout are optional; when null, their updates at page start and end
         * are skipped.
         */
        public final View progressView;
        public final RefreshLayout swipeLayout;

        /**
         * Loaded once by the next resetPageState, then cleared; shouldOverrideUrlLoading fills it
         * for market links.
         */
        public String reserveUrl;
        /**
         * Substrings checked against the settled page URL; a match ends the Activity with
         * RESULT_OK, and a null or empty list turns the check off.
         */
        public ArrayList<String> finishKeywords;

        public HaWebViewClient(Context context)
        {
            this(context, null, null);
        }

        public HaWebViewClient(Context context, View progressView)
        {
            this(context, progressView, null);
        }

        public HaWebViewClient(Context context, View progressView, RefreshLayout swipeLayout)
        {
            this.context = context;
            this.progressView = progressView;
            this.swipeLayout = swipeLayout;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            DebugLog.d(url);
            super.onPageStarted(view, url, favicon);

            // about:blank only restores pull-to-refresh and returns early, leaving loading state
            // and the progress view untouched.
            if (url != null && url.equals("about:blank"))
            {
                ((HaWebView)view).restoreSwipeRefresh();

                return;
            }

            // Only HaWebView has loading state, so a plain WebView skips straight to the progress
            // view.
            if (view != null && view instanceof HaWebView)
            {
                HaWebView haWebView = (HaWebView)view;

                haWebView.setLoading(true);
                haWebView.restoreSwipeRefresh();
            }

            if (progressView != null)
            {
                progressView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url)
        {
            DebugLog.d(url);
            super.onPageFinished(view, url);

            // 에러 페이지를 제거한다.
            for (int idx = 0; idx < view.getChildCount(); idx++)
            {
                // The tag is null-checked first so equals is never called on null.
                if ((view.getChildAt(idx).getTag() != null) && view.getChildAt(idx).getTag().equals("error")) {
                    DebugLog.d("errorview removed");

                    // 에러 페이지를 제거한다.
                    view.removeView(view.getChildAt(idx));
                    // Step back one because the next child has shifted into this index; without
                    // it, two adjacent error views would leave one behind.
                    idx--;
                }
            }

            resetPageState(view);

            // flush writes cookies gathered during the load to persistent storage.
            if (CookieManager.getInstance() != null)
            {
                CookieManager.getInstance().flush();
            }
        }

        /**
         * Clears the refresh spinner, the progress view and the HaWebView loading flag, then
         * either loads the reserved URL or runs the finish-keyword check, never both in one call.
         */
        public void resetPageState(WebView view)
        {
            if (swipeLayout != null)
            {
                swipeLayout.setRefreshing(false);
            }

            if (progressView != null)
            {
                progressView.setVisibility(View.GONE);
            }

            if (view != null && view instanceof HaWebView)
            {
                ((HaWebView) view).setLoading(false);
            }

            // A sign-in ends with the page that settles after it.
            LoginManager.loginning = false;

            // A reserved URL takes priority; it is nulled after loadUrl so the next settled page
            // does not load it again.
            if (!TextUtils.isEmpty(reserveUrl))
            {
                view.loadUrl(reserveUrl);

                reserveUrl = null;
            }
            else
            {
                // The keyword check needs a non-empty list, a current URL and an Activity context;
                // if any is missing, the Activity stays open.
                if (finishKeywords != null && finishKeywords.size() > 0 && view != null && view.getUrl() != null && context instanceof Activity)
                {
                    Activity activity = (Activity)context;

                    // The first match wins and breaks the loop; e.g. keywords ["/done", "/end"]
                    // with a page URL containing "/done?id=1" finish on "/done" without testing
                    // "/end".
                    for (String keyword : finishKeywords)
                    {
                        if (view.getUrl().contains(keyword))
                        {
                            // The Activity's own launching Intent goes back as result data.
                            activity.setResult(Activity.RESULT_OK, activity.getIntent());
                            activity.finish();
                            break;
                        }
                    }
                }
            }
        }

        /**
         * Returning true stops the WebView from loading the URL itself; false or the super result
         * lets it load.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            DebugLog.d(url);
            // Read as a Play Store link OR (not starting with http AND not about:blank); e.g. tel:
            // or intent: links match, while ordinary https pages fall through to super.
            if (url.contains("//play.google.com/store") || !url.startsWith("http") && !url.equals("about:blank"))
            {
                if (view != null && view instanceof HaWebView)
                {
                    ((HaWebView)view).setLoading(false);

                    // An HaWebView's Play Store web link is opened through AppHelper and returns
                    // false here, unlike the other handled links.
                    if (url.contains("//play.google.com/store"))
                    {
                        AppHelper.open(context, url);
                        return false;
                    }

                    if (!url.equals(reserveUrl) && url.contains("market://details"))
                    {
                        url += "&close=true";

                        setReserveUrl(url);
                    }
                }

                // Apart from an HaWebView's Play Store link, which returned above, every handled
                // URL is opened here and kept out of the WebView.
                AppHelper.open(context, url);

                return true;
            }

            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            // The request-based overload reuses the string rules, so both callback versions route
            // URLs the same way.
            return shouldOverrideUrlLoading(view, request.getUrl().toString());
        }

        public void setFinishKeywords(ArrayList<String> finishKeywords)
        {
            this.finishKeywords = finishKeywords;
        }

        public void setReserveUrl(String reserveUrl)
        {
            this.reserveUrl = reserveUrl;
        }

        public void setOnErrorListener(ErrorListener errorListener)
        {

        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
        {
            DebugLog.e("");
            // This also fires for subresources; only the main page's error ends the load.
            if (request.isForMainFrame())
            {
                resetPageState(view);
            }
            super.onReceivedHttpError(view, request, errorResponse);

        }

        @SuppressLint("NewApi")
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error)
        {
            DebugLog.e("HaWebviewClient onReceivedError");

            // Like the HTTP case, this callback also fires for subresource failures; only the main
            // page's error ends the load.
            if (request.isForMainFrame())
            {
                resetPageState(view);
            }
            super.onReceivedError(view, request, error);

            if(error != null){
                DebugLog.e("errorCode : " + error.getErrorCode() + ", description : " + error.getDescription());

                if (isNetworkErrorCode(error.getErrorCode())) {
                    DebugLog.d("onError___20200714 : 홍길동 : 페이지 이동시 \"페이지를 표시~\" 메세지가 자주나와 주석 처리");
                }
            }
        }

        /**
         * True for the listed connection, URL, authentication, SSL, file, redirect, timeout and
         * scheme failures, plus ERROR_UNKNOWN; any other code, e.g. ERROR_TOO_MANY_REQUESTS, gives
         * false.
         */
        public static boolean isNetworkErrorCode(int errorCode)
        {
            boolean network_error_occurred = false;

            switch (errorCode)
            {
                case ERROR_AUTHENTICATION:              // 계정관련된 문제, 에러일 떄
                case ERROR_BAD_URL:                     // 잘못된 url
                case ERROR_CONNECT:                     // 서버로 연결 실패
                case ERROR_FAILED_SSL_HANDSHAKE:        // SSL Handshake failed
                case ERROR_FILE:                        // generic file error
                case ERROR_FILE_NOT_FOUND:              // file not found
                case ERROR_HOST_LOOKUP:                 // 서버 또는 프록시 호스트 이름 조회 실패
                case ERROR_IO:                          // 서버에서 읽거나 서버로 쓰기 실패
                case ERROR_PROXY_AUTHENTICATION:        // 프록시에서 사용자 인증 실패
                case ERROR_REDIRECT_LOOP:               // 재전송이 너무 많음
                case ERROR_TIMEOUT:                     // the connection timed out
                case ERROR_UNSUPPORTED_AUTH_SCHEME:     // 지원되지 않는 인증 체계
                case ERROR_UNSUPPORTED_SCHEME:          // 지원하지 않는 URI 체계
                case ERROR_UNKNOWN:
                    network_error_occurred = true;

                    break;
            }

            return network_error_occurred;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
        {
            DebugLog.e(" " + "errorCode : " + errorCode + ", description : " + description);

            // This legacy callback has no main-frame flag, so every report ends the page state,
            // unlike the request-based overload.
            resetPageState(view);
            super.onReceivedError(view, errorCode, description, failingUrl);

            if (isNetworkErrorCode(errorCode))
            {
                DebugLog.d("onError___20200714 : 홍길동 : 페이지 이동시 \"페이지를 표시~\" 메세지가 자주나와 주석 처리");
            }
        }

        @Override
        public void onFormResubmission(WebView view, final Message dontResend, final Message resend)
        {
            // Without an Activity no confirm dialog can be shown, so the form is resent without
            // asking.
            if (context instanceof Activity)
            {
                final WebView wv = view;
                String message = "해당 페이지로 이동하면 기존 작업을 반복할 수 있습니다.\n계속하시겠습니까?";
                String title = "양식 다시 제출 확인";
                String yes = "계속";
                String no = "취소";

                // Both choices reset the loading UI first and then send exactly one of the two
                // messages, which answers the WebView's pending resubmission question.
                ConfirmListener listener = new ConfirmListener()
                {
                    @Override
                    public void onConfirm(DialogInterface dialog)
                    {
                        HaWebViewClient.this.resetPageState(wv);

                        resend.sendToTarget();
                    }

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        HaWebViewClient.this.resetPageState(wv);

                        dontResend.sendToTarget();
                    }
                };

                AppHelper.showConfirm((Activity)context, message, title, yes, no, listener);
            }
            else
            {
                resend.sendToTarget();
            }
        }

        @Override
        public void onReceivedSslError(WebView view, final SslErrorHandler handler, SslError error)
        {
            DebugLog.e("");

            super.onReceivedSslError(view, handler, error);
        }
    }
