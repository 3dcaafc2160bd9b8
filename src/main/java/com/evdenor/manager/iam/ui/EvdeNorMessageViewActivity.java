/*
 * Host activity for in-app messages, drawn over a translucent grey window. onCreate builds a
 * layout holding a FrameLayout with the id android.R.id.widget_frame and stores the launching
 * intent in a PIOMessageViewModel. onStart picks the path. An intent with a data URI is forwarded
 * to EvdeNorUrlHandlerService and the activity finishes. Otherwise the "action" parcel supplies
 * content, URL and view type: FULLSCREEN adds EvdeNorMessageFullscreenFragment to the frame, ALERT
 * shows a centered PopupWindow, and anything else finishes. Close buttons, load errors, in-page
 * clicks and the fragment's callback all end in finish(), and onDestroy dismisses the popup.
 */
package com.evdenor.manager.iam.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.evdenor.manager.EvdeNorConstants;
import com.evdenor.manager.PIOCommonUtils;
import com.evdenor.manager.PIOLogger;
import com.evdenor.manager.EvdeNorUrlHandlerService;
import com.evdenor.manager.R;
import com.evdenor.manager.iam.EvdeNorMessageAction;
import com.evdenor.manager.iam.EvdeNorMessageViewType;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Activity that is used to provide a container for {@link EvdeNorMessageFullscreenFragment}
 * for Fullscreen mode and {@link PopupWindow} for Alert mode.
 */
public final class EvdeNorMessageViewActivity extends FragmentActivity implements EvdeNorMessageFullscreenFragment.OnFragmentInteractionListener, EvdeNorWebView.EvdeNorWebViewEventListener {

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        PIOLogger.v("PIOMVA oC");
        super.onCreate(savedInstanceState);

        // An alpha of 204 out of 255 makes the grey background about 80 percent opaque.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.argb(204,170,170,170)));

        mParentLayout = new RelativeLayout(this);
        FrameLayout fl = new FrameLayout(this);
        // launchFragment adds the fullscreen fragment into this frame by this id.
        fl.setId(android.R.id.widget_frame);
        RelativeLayout.LayoutParams genericLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        fl.setLayoutParams(genericLayoutParams);
        mParentLayout.addView(fl);
        // Read by the posted popup runnable, which skips showing once the activity is gone or
        // finishing.
        mActivityWeakReference = new WeakReference<Activity>(this);

        setContentView(mParentLayout);

        // Fetch the ViewModel
        mViewModel = ViewModelProviders.of(this).get(PIOMessageViewModel.class);

        // Get the Intent that started this activity
        Intent intent = getIntent();

        // Save the Intent
        mViewModel.setSavedIntent(intent);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onStart() {

        super.onStart();

        // onStart runs again each time the activity returns to the foreground, so this whole
        // choice, including building a new popup or fragment, repeats from the saved intent.
        Uri dataUri = mViewModel.getSavedIntent().getData();
        PIOLogger.d("PIOMVA oS dataUri: " + dataUri);

        if (dataUri != null) {

            // The forwarded intent carries only the data URI. Extras of the launching intent are
            // not copied, so the service's engagement-key branch does not see them.
            Intent i = new Intent(this, EvdeNorUrlHandlerService.class);
            i.setData(dataUri);
            JobIntentService.enqueueWork(this, EvdeNorUrlHandlerService.class, EvdeNorConstants.PIO_URLHANDLER_SERVICE_JOB_ID, i);
            finish();
            return;
        }

        Bundle extras = mViewModel.getSavedIntent().getExtras();
        PIOLogger.d("PIOMVA oS extras: " + extras);

        if (extras != null) {

            try {

                // A missing or wrongly typed extra yields null here; a parcel that cannot be
                // unmarshalled throws, and the outer catch finishes.
                EvdeNorMessageAction messageAction = extras.getParcelable("action");

                if (messageAction == null) {

                    PIOLogger.v("PIOMVA oS invalid parcel");
                    finish();
                    return;
                }

                final String content = messageAction.getContent();
                final URL url = messageAction.getUrl();
                final EvdeNorMessageViewType viewType = messageAction.getViewType();
                PIOLogger.d("PIOMVA oS content: " + content + ", url: " + url + ", viewType: " + viewType);

                // Checked once; a url that fails the check is not loaded
                final URL validUrl = isValidUrl(url) ? url : null;

                // Needs either a URL that passes isValidUrl or non-empty content. A "file" URL
                // with empty content closes the activity, while the same URL with content shows
                // the content instead.
                if (validUrl == null && (content == null || TextUtils.isEmpty(content))) {

                    PIOLogger.v("PIOMVA oS invalid content/url");
                    finish();
                    return;
                }

                if (viewType != null) {

                    switch (viewType) {

                        case FULLSCREEN:

                            Bundle args = new Bundle();
                            args.putString("content", content);
                            // validUrl may be null here, in which case the fragment falls back to
                            // the content.
                            args.putSerializable("url", validUrl);
                            EvdeNorMessageFullscreenFragment messageFullscreenFragment = new EvdeNorMessageFullscreenFragment();
                            messageFullscreenFragment.setArguments(args);
                            // Registered before the fragment is added, so a close requested from
                            // its onAttach or onStart reaches onFragmentClosed.
                            messageFullscreenFragment.registerOnFragmentInteractionListener(this);
                            launchFragment(messageFullscreenFragment, EvdeNorMessageFullscreenFragment.class.getSimpleName());
                            break;

                        case ALERT:

                            // At a display density of 2.0 the web view is 600 by 500 pixels; the
                            // popup adds a further 6 dp of width and 10 dp of height through
                            // dpToPx.
                            int [] scaledValues = getScaledDimensions(IAB_MEDIUM_DIALOG_WIDTH, IAB_MEDIUM_DIALOG_HEIGHT);
                            // A start after the user comes back replaces the popup shown before
                            if (mPopupWindow != null) mPopupWindow.dismiss();
                            // getPopupWindowView also assigns a new mWebView, which the posted
                            // runnable below loads into, so it must run before that runnable.
                            mPopupWindow = new PopupWindow(getPopupWindowView(), scaledValues[0] + PIOCommonUtils.dpToPx(this, 6), scaledValues[1] + PIOCommonUtils.dpToPx(this, 10));

                            // Showing is posted to the parent layout so it runs once the layout is
                            // attached, since showAtLocation needs the anchor's window token.
                            mParentLayout.post(new Runnable() {

                                @Override
                                public void run() {

                                    try {

                                        if (mActivityWeakReference == null || mActivityWeakReference.get() == null || mActivityWeakReference.get().isFinishing()) {

                                            return;
                                        }

                                        mPopupWindow.showAtLocation(mParentLayout, Gravity.CENTER, 0, 0);

                                        /** Load the content into WebView. */
                                        if (validUrl != null) {

                                            // A valid URL takes precedence over content, as in the
                                            // fullscreen fragment.
                                            mWebView.loadUrl(validUrl.toString());

                                        } else if (!TextUtils.isEmpty(content)) {

                                            mWebView.loadDataWithBaseURL(null, content, "text/html", "utf-8", null);

                                        } else {

                                            finish();
                                        }

                                    } catch (Throwable t) {

                                        PIOLogger.v("PIOMVA oSt " + t.getMessage());
                                    }
                                }
                            });

                            break;

                        case BANNER:
                        default:

                            // Banner messages are not shown by this activity; it just closes.
                            finish();
                            break;
                    }

                } else {

                    /** View type not found. */
                    PIOLogger.w("PIOMVA oS view type not found, closing window...");
                    finish();
                }

            } catch (Throwable t) {

                // Any failure while reading the action or setting up the view closes the activity.
                PIOLogger.v("PIOMVA oS " + t.getMessage());
                finish();
            }

        } else {

            // With no data URI and no extras there is nothing to show.
            finish();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onBackPressed() {

        // do nothing to disable back button.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDestroy() {

        if (mPopupWindow != null) {

            // Dismissed before the window goes away so the popup and its web view are not leaked.
            mPopupWindow.dismiss();
        }

        super.onDestroy();
    }

    @Override
    public void onFragmentClosed(String tag) {

        PIOLogger.v("PIOMVA oFC Fragment closed: " + tag);
        // Removes the fullscreen fragment by the same class-name tag that launchFragment used,
        // then closes the activity.
        removeFragment(EvdeNorMessageFullscreenFragment.class.getSimpleName());
        finish();
    }

    /**
     * Builds the popup content: a web view of the scaled 300 by 250 dp size pinned bottom-left,
     * and a 30 dp close button pinned top-right. Tapping the button finishes the activity, whose
     * onDestroy then dismisses the popup. Because the popup is larger than the web view, the
     * button sits partly outside the web view's top-right corner.
     */
    public View getPopupWindowView() {

        PIOLogger.v("PIOMVA getPopupWindowView");
        RelativeLayout parentLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams genericLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        parentLayout.setLayoutParams(genericLayoutParams);

        mWebView = new EvdeNorWebView(this);
        int [] scaledValues = getScaledDimensions(IAB_MEDIUM_DIALOG_WIDTH, IAB_MEDIUM_DIALOG_HEIGHT);
        RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(scaledValues[0], scaledValues[1]);
        webViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
        webViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        mWebView.setLayoutParams(webViewLayoutParams);
        mWebView.registerEvdeNorWebViewEventListener(this);

        ImageButton closeButton = new ImageButton(this);
        closeButton.setBackgroundResource(R.drawable.evdenor_ic_close);
        RelativeLayout.LayoutParams closeButtonLayoutParams = new RelativeLayout.LayoutParams(PIOCommonUtils.dpToPx(this, 30), PIOCommonUtils.dpToPx(this, 30));
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        closeButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
        closeButton.setLayoutParams(closeButtonLayoutParams);
        closeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                finish();
            }
        });

        parentLayout.addView(mWebView);
        parentLayout.addView(closeButton);
        return parentLayout;
    }

    @Override
    public void onReceivedError(int errorCode, String description, String failingUrl) {

        PIOLogger.e("PIOMVA oRE " + errorCode + ", " + description + ", " + failingUrl);
        // Any load error closes the alert.
        finish();
    }

    @Override
    public void onPageLoadStarted(String url, Bitmap favicon) {

        PIOLogger.v("PIOMVA onPageLoadStarted " + url);
    }

    @Override
    public void onPageLoadFinished(String url) {

        PIOLogger.v("PIOMVA onPageLoadFinished " + url);
    }

    @Override
    public void onPageLoadProgressChanged(int newProgress) {

        PIOLogger.v("PIOMVA onPageLoadProgressChanged " + newProgress);
    }

    @Override
    public void onItemClick(String uri) {

        PIOLogger.v("PIOMVA onItemClick " + uri);
        // Any in-page item click closes the message; the URI is only logged.
        finish();
    }

    /**
     * Replaces any fragment already held under the same tag, then adds the new one to the
     * widget_frame container.
     */
    private void launchFragment(Fragment fragment, String tag) {

        removeFragment(tag);
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.add(android.R.id.widget_frame, fragment, tag);
        ft.commit();
        ft.show(fragment);
    }

    /**
     * Does nothing when no fragment holds the tag, leaving the transaction uncommitted.
     */
    private void removeFragment(String fragmentTag) {

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment fragment = fm.findFragmentByTag(fragmentTag);

        if (fragment != null) {

            ft.remove(fragment);
            ft.commit();
        }
    }

    private boolean isValidUrl(URL url) {

        if (url == null) {

            return false;
        }

        String scheme = url.getProtocol();

        if (TextUtils.isEmpty(scheme) || (!scheme.equalsIgnoreCase("http") && !scheme.equalsIgnoreCase("https"))) {

            return false;
        }

        String host = url.getHost();

        // Only "localhost" is compared ignoring case; the device address list is matched as exact
        // strings.
        if (TextUtils.isEmpty(host) || (host.equalsIgnoreCase("localhost")) || getDeviceIPAddresses().contains(host)) {

            return false;
        }

        String query = url.getQuery();

        if (!TextUtils.isEmpty(query)) {

            if (query.contains("<")) {

                return false;
            }
        }

        return true;
    }

    /**
     * Collects the textual form of every address on every network interface. Any exception,
     * including the one from a null enumeration when no interfaces are found, stops collection and
     * returns what was gathered so far, possibly an empty list.
     */
    @NonNull
    private List<String> getDeviceIPAddresses() {

        List<String> addresses = new ArrayList<String>();

        try {

            for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {

                NetworkInterface intf = en.nextElement();

                for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {

                    InetAddress inetAddress = enumIpAddr.nextElement();
                    addresses.add(inetAddress.getHostAddress());
                }
            }

        } catch (Exception ex) {

            PIOLogger.v("PIOMVA gDIPA error: " + ex.getMessage());
        }

        return addresses;
    }

    /**
     * Converts dp to pixels by the display density, rounding up. At density 2.75, 300 by 250 dp
     * becomes 825 by 688 pixels, since 687.5 rounds up.
     */
    private int [] getScaledDimensions(int originalDialogWidth, int originalDialogHeight) {

        float logicalDensity = getResources().getDisplayMetrics().density;
        int newWidth = (int) Math.ceil(originalDialogWidth * logicalDensity);
        int newHeight = (int) Math.ceil(originalDialogHeight * logicalDensity);
        PIOLogger.v("PIOMVA gSD newWidth: " + newWidth + ", newHeight: " + newHeight);
        return new int[] { newWidth, newHeight };
    }

    /**
     * Base alert size in dp, before scaling by getScaledDimensions.
     */
    private static final int IAB_MEDIUM_DIALOG_WIDTH = 300;
    private static final int IAB_MEDIUM_DIALOG_HEIGHT = 250;

    /**
     * Created only on the ALERT path and dismissed in onDestroy.
     */
    private PopupWindow mPopupWindow;
    private RelativeLayout mParentLayout;
    /**
     * The alert's web view, replaced by each getPopupWindowView call; the fullscreen fragment
     * keeps its own.
     */
    private EvdeNorWebView mWebView;
    private WeakReference<Activity> mActivityWeakReference;
    private PIOMessageViewModel mViewModel;
}
