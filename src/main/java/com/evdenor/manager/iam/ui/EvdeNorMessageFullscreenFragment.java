/*
 * Shows one in-app message full screen in a web view. onAttach reads the HTML "content" and
 * serialized "url" arguments. onCreateView builds a grey web view inset from the edges, with a
 * close button over its top-right corner. onStart loads the URL in preference to the content. The
 * close button, a load error and an in-page item click all call finish(), which only reports to
 * the registered OnFragmentInteractionListener; the host must remove the fragment, so the listener
 * has to be registered before the fragment is attached.
 */
package com.evdenor.manager.iam.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import com.evdenor.manager.PIOCommonUtils;
import com.evdenor.manager.PIOLogger;
import com.evdenor.manager.R;

import java.net.URL;

/**
 * Fragment that is used to display In-App Message in a Fullscreen mode.
 */
public final class EvdeNorMessageFullscreenFragment extends Fragment implements View.OnClickListener, EvdeNorWebView.EvdeNorWebViewEventListener {

    /**
     * Host callback for closing; the tag passed is always this class's simple name, the same tag
     * the host launches it under.
     */
    interface OnFragmentInteractionListener {

        void onFragmentClosed(String tag);
    }

    /**
     * Public constructor to initialise a {@link EvdeNorMessageFullscreenFragment} instance.
     */
    public EvdeNorMessageFullscreenFragment() {

        super();

        PIOLogger.v("PIOMFF init");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttach(Activity activity) {

        PIOLogger.v("PIOMFF onAttach");
        super.onAttach(activity);
        mActivity = activity;
        Bundle extras = getArguments();
        PIOLogger.v("PIOMFF extras: " + extras);

        if (extras != null) {

            mContent = extras.getString("content");
            // Null when the host stored no URL, as happens when the host's URL check rejects the
            // action's URL.
            mUrl = (URL) extras.getSerializable("url");

        } else {

            // Without arguments there is nothing to show, so the host is asked to close. With no
            // listener registered this does nothing, and onStart will then find both fields empty
            // and call finish again.
            finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        PIOLogger.v("PIOMFF onCreateView");
        RelativeLayout parentLayout = new RelativeLayout(mActivity);
        RelativeLayout.LayoutParams genericLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        parentLayout.setLayoutParams(genericLayoutParams);

        mWebView = new EvdeNorWebView(mActivity);
        RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        // Insets of 12 dp left and right and 20 dp top and bottom leave the host window's
        // background visible around the web view.
        webViewLayoutParams.setMargins(PIOCommonUtils.dpToPx(mActivity, 12), PIOCommonUtils.dpToPx(mActivity, 20), PIOCommonUtils.dpToPx(mActivity, 12), PIOCommonUtils.dpToPx(mActivity, 20));
        mWebView.setLayoutParams(webViewLayoutParams);
        mWebView.setBackgroundColor(Color.rgb(238, 238, 238));
        mWebView.registerEvdeNorWebViewEventListener(this);

        mCloseButton = new ImageButton(mActivity);
        mCloseButton.setBackgroundResource(R.drawable.evdenor_ic_close);
        RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(PIOCommonUtils.dpToPx(mActivity, 30), PIOCommonUtils.dpToPx(mActivity, 30));
        closeButtonLayoutParams.setMargins(0, PIOCommonUtils.dpToPx(mActivity, 10), PIOCommonUtils.dpToPx(mActivity, 6), 0);
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        mCloseButton.setLayoutParams(closeButtonLayoutParams);
        mCloseButton.setOnClickListener(this);

        parentLayout.addView(mWebView);
        // Added after the web view so the close button is drawn on top of it.
        parentLayout.addView(mCloseButton);

        return parentLayout;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onStart() {

        super.onStart();

        PIOLogger.v("PIOMFF oS content: " + mContent);

        /** Load the content into WebView. */
        if (mUrl != null) {

            // onStart runs each time the fragment is started again, so the message is reloaded,
            // for example after the user returns to the app.
            mWebView.loadUrl(mUrl.toString());

        } else if (!TextUtils.isEmpty(mContent)) {

            mWebView.loadDataWithBaseURL(null, mContent, "text/html", "utf-8", null);

        } else {

            // With neither a URL nor content to show, the host is asked to close.
            finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {

        PIOLogger.v("PIOMFF oD");
        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {

        if (v.equals(mCloseButton)){

            finish();
        }
    }

    /**
     * Holds the listener strongly until it is unregistered; it must be set before the fragment is
     * attached, or closes requested from onAttach and onStart are lost.
     */
    protected void registerOnFragmentInteractionListener(OnFragmentInteractionListener fragmentInteractionListener) {

        PIOLogger.v("PIOMFF rOFIL");
        mFragmentInteractionListener = fragmentInteractionListener;
    }

    protected void unregisterOnFragmentInteractionListener() {

        mFragmentInteractionListener = null;
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {

        PIOLogger.d("PIOMFF onReceivedError " + errorCode + ", " + description + ", " + failingUrl);
        // Any load error closes the whole message rather than leaving a partial page.
        finish();
    }

    @Override
    public void onPageLoadStarted(String url, Bitmap favicon) {

        PIOLogger.d("PIOMFF onPageLoadStarted " + url);
    }

    @Override
    public void onPageLoadFinished(String url) {

        PIOLogger.d("MFF onPageLoadFinished " + url);
    }

    @Override
    public void onPageLoadProgressChanged(int newProgress) {

        PIOLogger.d("PIOMFF onPageLoadProgressChanged " + newProgress);
    }

    @Override
    public void onItemClick(String uri) {

        PIOLogger.d("PIOMFF onItemClick " + uri);
        // Any item click inside the page closes the message; the URI is only logged here.
        finish();
    }

    /**
     * Does not remove the fragment itself; without a registered listener it only logs.
     */
    private void finish() {

        PIOLogger.v("PIOMFF finish");

        if (mFragmentInteractionListener != null) {

            mFragmentInteractionListener.onFragmentClosed(EvdeNorMessageFullscreenFragment.class.getSimpleName());
        }
    }

    private OnFragmentInteractionListener mFragmentInteractionListener;
    private Activity mActivity;
    private EvdeNorWebView mWebView;
    private ImageButton mCloseButton;
    private String mContent;
    private URL mUrl;
}
