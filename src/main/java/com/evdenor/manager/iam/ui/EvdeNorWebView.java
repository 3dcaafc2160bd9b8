package com.evdenor.manager.iam.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evdenor.manager.PIOLogger;
import com.evdenor.manager.PIORsysHyperlinkHandler;

/**
 * WebView used to display HTML content of in-app messages.
 *
 */

@SuppressLint("ViewConstructor")
final class EvdeNorWebView extends WebView {

    private EvdeNorWebViewEventListener mWebViewEventListener;
    private String currentUrl = null;
    private Context mContext;

    @SuppressLint("SetJavaScriptEnabled")
    public EvdeNorWebView(Context context) {
        super(context);

        mContext = context;
        getSettings().setJavaScriptEnabled(true);

        //Disable zoom controls.
        getSettings().setBuiltInZoomControls(false);

        //Enable support for the viewport HTML meta tag and image scalability.
        getSettings().setLoadWithOverviewMode(true);

        getSettings().setSupportZoom(false);

        getSettings().setUseWideViewPort(true);

        // Content is fetched fresh on every load, never from the cache.
        getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);

        getSettings().setDomStorageEnabled(true);

        // File and content URLs cannot be opened from the message HTML.
        getSettings().setAllowFileAccess(false);

        getSettings().setAllowContentAccess(false);

        getSettings().setAllowFileAccessFromFileURLs(false);

        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView shows no selection or
                // context menu.
                return true;
            }
        });

        setHapticFeedbackEnabled(false);
        setLongClickable(false);

        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                if (null != mWebViewEventListener) {
                    mWebViewEventListener.onPageLoadProgressChanged(newProgress);
                }
            }

            @Override
            public void onCloseWindow(WebView window) {
            }
        });

        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                if (null != mWebViewEventListener) {
                    mWebViewEventListener.onPageLoadFinished(url);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                // Recorded here so shouldOverrideUrlLoading can tell the page's own navigation
                // apart from links the user follows.
                currentUrl = url;
                if (null != mWebViewEventListener) {
                    mWebViewEventListener.onPageLoadStarted(url, icon);
                }
            }

            @SuppressWarnings({"deprecation", "no UCE"})
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                if (null != mWebViewEventListener) {
                    mWebViewEventListener.onReceivedError(errorCode, description, failingUrl);
                }
            }

            @TargetApi(Build.VERSION_CODES.N)
            @SuppressWarnings("no UCE")
            @Override
            public void onReceivedError(WebView webView, WebResourceRequest request, WebResourceError webResourceError) {
                CharSequence failureDescription = webResourceError.getDescription();
                Uri failingUri = request.getUrl();

                if (request.isForMainFrame() && null != failingUri && null != failureDescription) {
                    // Forwards to the older overload, which hears only the page's own errors, so
                    // the listener sees a single error form; a subresource's error, or a null URL
                    // or description, gives the listener no callback.
                    onReceivedError(webView, webResourceError.getErrorCode(), failureDescription.toString(), failingUri.toString());
                }
            }

            @SuppressWarnings("no UCE")
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                if (null != mWebViewEventListener) {
                    // The URL is always null for SSL errors; only the primary error code and the
                    // error text are passed on.
                    mWebViewEventListener.onReceivedError(error.getPrimaryError(), error.toString(), null);
                }
            }

            @SuppressWarnings({"deprecation", "no UCE"})
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                PIOLogger.v("PIOWebV sOUL u: " + url);

                PIOLogger.v("PIOWebV sOUL cu: " + currentUrl);

                // Empty or null URLs return false, so the WebView handles them and nothing is
                // reported.
                if (TextUtils.isEmpty(url)) {
                    return false;
                }

                // A URL equal to the page already loading, ignoring case, is left to the WebView,
                // so reloads and redirects of that page are not reported as taps.
                if (!TextUtils.isEmpty(currentUrl) &&
                        currentUrl.equalsIgnoreCase(url)) {
                    return false;
                }

                 // Any other URL is treated as a tap: it goes to the hyperlink handler and the
                 // listener, and returning true keeps the WebView on the current page.
                 PIORsysHyperlinkHandler.getInstance(mContext).fetchDeeplinkUrlForWebUrl(url);
                if (null != mWebViewEventListener) {
                    mWebViewEventListener.onItemClick(url);
                }
                return true;
            }

            @TargetApi(Build.VERSION_CODES.N)
            @SuppressWarnings("no UCE")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();

                //return true to handle the URL here, false to let the WebView load it. Returns false when the request has no URL.
                return (null != uri) && shouldOverrideUrlLoading(view, uri.toString());
            }
        });

    }

    @SuppressWarnings("WeakerAccess")
    public void registerEvdeNorWebViewEventListener(EvdeNorWebViewEventListener listener) {
        // Replaces any earlier listener; passing null stops all callbacks.
        mWebViewEventListener = listener;
    }

    /**
     * Interface definition for callbacks to be invoked regarding the WebView.
     */
    public interface EvdeNorWebViewEventListener {

        /**
         * Callback while webview is loading a page.
         *
         * @param progress The progress of the page load i.e., what percentage of
         *                 the content is loaded.
         */
        void onPageLoadProgressChanged(int progress);

        /**
         * Callback when webview finishes loading a page.
         *
         * @param urlLoaded The URL that was loaded.
         */
        void onPageLoadFinished(String urlLoaded);

        /**
         * Callback fired before the webview starts to load a page.
         *
         * @param pageUrl   The URL of the page being loaded.
         * @param pageIcon  A Bitmap representing the page favicon.
         */
        void onPageLoadStarted(String pageUrl, Bitmap pageIcon);

        /**
         * @param errorType Type of the error.
         * @param message   Error description.
         * @param urlPage   The URL for which the error was reported.
         */
        void onReceivedError(int errorType, String message, String urlPage);

        /**
         * Called with the URL of a tapped link that the WebView did not load itself.
         */
        void onItemClick(String webURL);
    }
}
