package com.evdenor.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Internal Class responsible to fetch and resolve WebUrl.
 */
public class PIORsysHyperlinkHandler implements PIOCompletionListener {

    // Singleton Instance of PIORsysHyperlinkHandler
    private static PIORsysHyperlinkHandler INSTANCE = null;

    private List<PIORsysIAMHyperlinkListener> mHyperlinkListeners;

    // Local variable to store the response from PIORsysLinkRequestManager
    private String mDeeplinkUrl;

    // Local variable to store the response from PIORsysLinkRequestManager
    private String mWeblinkUrl;

    // Weblink Url, on which the request is made
    private String mRequestUrl;

    // Error reason, if any
    private String mErrorReason;

    // Persistence Manager
    private EvdeNorPersistenceManager mPersistenceManager;

    private Context mContext;

    private PIORsysHyperlinkHandler(Context context) {
        mContext = context;
        // Initialize PIOPersistenceManager to make use of the persistence across sessions
        mPersistenceManager = new EvdeNorPersistenceManager(context);

        if (mHyperlinkListeners == null) {
            mHyperlinkListeners = new ArrayList<>();
        }
    }

    /**
     * Function to get an instance of {@link PIORsysHyperlinkHandler}
     *
     * @return instance of {@link PIORsysHyperlinkHandler}
     */
    public static PIORsysHyperlinkHandler getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PIORsysHyperlinkHandler(context);
        }
        return INSTANCE;
    }

    public void fetchDeeplinkUrlForWebUrl(String webUriString) {
        if (TextUtils.isEmpty(webUriString)) {
            PIOLogger.e("PIORHH fDFWU Url is empty");
            return;
        }
        mRequestUrl = webUriString;
        mDeeplinkUrl = null;
        mWeblinkUrl = null;
        mErrorReason = null;

        if (isCustomUri(webUriString)) {
            PIOLogger.d("PIORHH fDUFW custom uri: " + webUriString);
            if (getExecuteRsysWebUrl()) {
                mDeeplinkUrl = webUriString;
                notifyListeners(true);
            } else {
                openUrl(webUriString);
            }

        } else {
            PIOLogger.d("PIORHH fDUFW non-custom uri: " + webUriString);
            fetchDeeplinkForUrl(webUriString);
        }

    }

    private void fetchDeeplinkForUrl(String webUriString) {
        if (isPubWebUrl(webUriString)) {
            // Proceed with executing the request
            PIOLogger.d("PIORHH fDFWU Resolving pub-web url: " + webUriString);
            PIORsysLinkRequestManager.getInstance(mContext).registerCompletionListener(this);
            PIORsysLinkRequestManager.getInstance(mContext).fetchMobilelinkForWebUrl(webUriString);

        } else {
            PIOLogger.d("PIORHH fDFWU " + webUriString + " is not a Responsys pub-web Url");
            if (getExecuteRsysWebUrl()) {
                notifyListeners(false);
            } else {
                openUrl(webUriString);
            }
        }
    }

    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // If API Level is 21 add FLAG_ACTIVITY_RETAIN_IN_RECENTS
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            intent.addFlags(Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS);
        }

        try {
            mContext.startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            // No Activity found to handle this Intent, urlString may be incorrect
            PIOLogger.e("Incorrect Custom URI link: " + url);
            PIOLogger.d("PIORHH oU No application found to handle " + url);
            PIOLogger.d("PIORHH oU " + ex.getMessage());
        }
    }

    /**
     * Checks if the {@code webUrl} is a Responsys pub web Url or not.
     *
     * @param webUrl Web Url which points to Responsys pub web
     * @return TRUE if the path of {@code webUrl} is {@code /pub/pacc} or {@code /pub/pcc},
     * FALSE otherwise
     */
    private boolean isPubWebUrl(String webUrl) {
        Uri uri = Uri.parse(webUrl);
        PIOLogger.d("PIORHH iPWU url: " + webUrl);

        if (uri == null) {
            return false;
        }

        String path = uri.getPath();
        PIOLogger.d("PIORHH iPWU url path: " + path);

        return !TextUtils.isEmpty(path) &&
                ("/pub/pacc".equalsIgnoreCase(path) || "/pub/pcc".equalsIgnoreCase(path));
    }

    private boolean isCustomUri(String webUri) {

        Uri uri = Uri.parse(webUri);
        if (uri == null) {
            return false;
        }

        String scheme = uri.getScheme();
        PIOLogger.d("PIORHH iCU uri: " + uri + ", scheme: " + scheme);
        return !TextUtils.isEmpty(scheme) && !"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme);
    }

    // Function to return the boolean value of already stored executeRsysWebUrl key
    public boolean getExecuteRsysWebUrl() {
        return mPersistenceManager.getBoolean("executeRsysWebUrl");
    }


    // Function to set the value to executeRsysWebUrl key
    void setExecuteRsysWebUrl(boolean executeRsysWebUrl) {
        mPersistenceManager.putBoolean("executeRsysWebUrl",
                executeRsysWebUrl);
    }

    private void notifyListeners(boolean success) {
        PIOLogger.v("PIORHH nL success: " + success);
        if (mHyperlinkListeners == null) {
            PIOLogger.e("PIORHH nL call init first");
            return;
        }

        PIOLogger.v("PIORHH nL listener count: " + mHyperlinkListeners.size());
        for (PIORsysIAMHyperlinkListener l : mHyperlinkListeners) {
            PIOLogger.v("PIORHH nL listener: " + l);
            if (success) {
                l.onSuccess(mRequestUrl, mDeeplinkUrl, mWeblinkUrl);
            } else {
                l.onFailure(mRequestUrl, mErrorReason);
            }
        }
    }

    @Override
    public void onSuccess(String response) {
        PIORsysLinkRequestManager.getInstance(mContext).unregisterCompletionListener(this);
        if (TextUtils.isEmpty(response)) {
            PIOLogger.d("PIORHH oS empty response received");
            mErrorReason = "Empty Response Payload";
            if (getExecuteRsysWebUrl()) {
                notifyListeners(false);
            }
            return;
        }

        try {
            JSONObject parent = new JSONObject(response);
            mDeeplinkUrl = PIOCommonUtils.optString(parent, "mobileDeepLinkUrl");
            mWeblinkUrl = PIOCommonUtils.optString(parent, "webLinkUrl");
            PIOLogger.v("PIORHH oS Deeplink: " + mDeeplinkUrl + ", Weblink: " + mWeblinkUrl);

            // Notify listeners if requested; otherwise open deeplink if not empty, else weblink
            if (getExecuteRsysWebUrl()) {
                notifyListeners(true);
            } else if (!TextUtils.isEmpty(mDeeplinkUrl)) {
                openUrl(mDeeplinkUrl);
            } else if (!TextUtils.isEmpty(mWeblinkUrl)) {
                openUrl(mWeblinkUrl);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            mErrorReason = e.getMessage();
            if (getExecuteRsysWebUrl()) {
                notifyListeners(false);
            }
        }
    }

    @Override
    public void onFailure(String reason) {
        PIOLogger.d("PIORHH oF reason: " + reason);
        PIORsysLinkRequestManager.getInstance(mContext).unregisterCompletionListener(this);
        mErrorReason = reason;
        if (getExecuteRsysWebUrl()) {
            notifyListeners(false);
        }
    }

    public void registerIAMHyperlinkListener(PIORsysIAMHyperlinkListener hyperlinkListener) {
        if (mHyperlinkListeners != null) {
            if (!mHyperlinkListeners.contains(hyperlinkListener)) {
                mHyperlinkListeners.add(hyperlinkListener);
            } else {
                PIOLogger.v("PIORHH rIAMHL " + hyperlinkListener + " is already registered");
            }
        } else {
            PIOLogger.e("PIORHH rIAMHL call init first");
        }
    }
}
