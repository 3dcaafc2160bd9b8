/*
 * Reports app launch and active-session engagements and conversion events, and keeps the
 * identifiers that tie them to a push notification or an email link in persistence.
 * trackEngagement picks a request type, fills the shared mEventContexts map through
 * populateEngagementData or populateConversionData, lets buildExtra add ei and m and serialize it,
 * then hands the payload to the engagement request manager. Results return through the
 * PIOInternalResponse overloads of onSuccess and onFailure and reach the legacy listeners plus the
 * one per-request listener whose UUID label matches. Email links go trackEmailConversion, then
 * fetchRIEI, then the String onSuccess, which stores _ei_ and _ri_ and then delivers or opens the
 * returned links. storeEngagementKey must run on a push intent before tracking so that an
 * engagement id is available.
 */
package com.evdenor.manager;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.evdenor.manager.tasks.EvdeNorEngagementListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Singleton that listens to two request managers: the String overloads of onSuccess and onFailure
 * serve link lookups and the PIOInternalResponse overloads serve engagement requests.
 */
class PIOEngagementManager implements PIOCompletionListener,
        PIORequestCompletionListener {


    /**
     * Created lazily by getInstance, so the context from the first call is the one kept for the
     * process.
     */
    private static PIOEngagementManager INSTANCE = null;
    private Context mContext;
    private PIOEngagementRequestManager mEngagementRequestManager;
    private EvdeNorPersistenceManager mPersistenceManager;
    /**
     * Scratch map shared by the populate methods and buildExtra; each tracking call clears it and
     * refills it, so its contents only describe the latest request.
     */
    private HashMap<String, String> mEventContexts = new HashMap<>();
    private List<PIOContextProviderListener> mContextProviders = new ArrayList<>();
    /**
     * Legacy listeners receive every engagement response, whichever request produced it.
     */
    private List<EvdeNorEngagementListener> mEngagementListeners = new ArrayList<>();
    /**
     * Per-request listeners keyed by a random UUID that travels with the request as
     * httpRequestExtraData; an entry is removed when the response carrying that label arrives.
     */
    private HashMap<String,EvdeNorEngagementListener > mEngagementListenersMap = new HashMap<>();

    private PIORsysLinkRequestManager mLinkRequestManager;
    /**
     * Deep link listeners keyed by the _ei_ query value of an email link; an entry is consumed by
     * a successful link lookup with the same _ei_.
     */
    private HashMap<String, PIODeepLinkListener> mDeepLinkListenerMap = new HashMap<>();

    /**
     * The provider list is empty at this point because it is initialized with the field, so
     * providers are registered once per instance; registering with the engagement request manager
     * is what routes responses back here.
     */
    private PIOEngagementManager(Context context) {
        mContext = context;
        mPersistenceManager = new EvdeNorPersistenceManager(context);

        if(mContextProviders.isEmpty()) {
            registerContextProviders();
        }

        mEngagementRequestManager = PIOEngagementRequestManager.getInstance(context);

        mEngagementRequestManager.registerCompletionListener(this);

        mLinkRequestManager = PIORsysLinkRequestManager.getInstance(context);

    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    static PIOEngagementManager getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new PIOEngagementManager(context);
        }

        return INSTANCE;
    }

    @Deprecated
    void registerEvdeNorEngagementListener(EvdeNorEngagementListener listener) {
        // Null is ignored and duplicates are detected with equals, so a listener is notified at
        // most once per response.
        if (listener != null && !mEngagementListeners.contains(listener)) {
            mEngagementListeners.add(listener);
        }
    }

    /**
     * Order matters: in the populate methods later providers' values overwrite earlier ones for
     * the same key, so the device profiler wins over configuration.
     */
    private void registerContextProviders() {
        if(mContext!= null) {
            mContextProviders.add(PIOConfigurationManager.INSTANCE);

            mContextProviders.add(PIODeviceProfiler.INSTANCE);

        }
        else PIOLogger.w("PIOEngM rCP Context missing.. call init");
    }

    /**
     * Builds the engagement context from each provider's ENGAGEMENT map, then attaches the stored
     * notification button and category ids.
     */
    void populateEngagementData() {
        if(mEventContexts != null) {
            mEventContexts.clear();
        }

        PIOLogger.v("PIOEngM pED dumping contexts..");
        for (PIOContextProviderListener contextListener : mContextProviders) {
            Map<String, String> eventContext = contextListener.provideContext(PIOContextType.ENGAGEMENT);
            if (eventContext != null) {
                PIOCommonUtils.dumpMap(eventContext);
                mEventContexts.putAll(eventContext);
            }
        }

        // Notification action button and category ids are added to the event context
        PIOLogger.v("PIOEngM pED " +getNotificationButtonId() + getNotificationCategoryId());
        // The ids are added even when nothing is stored, so the keys are present with null values.
        mEventContexts.put("bi",getNotificationButtonId());
        mEventContexts.put("ci", getNotificationCategoryId());
        // Clearing after reading makes a button or category id go out with only one engagement
        // report.
        setNotificationButtonId(null);
        setNotificationCategoryId(null);
    }

    /**
     * Builds the conversion context from each provider's CONVERSION map, the email identifiers
     * when isEmailConversion is set, and then the caller's properties.
     */
    void populateConversionData(int metric, Map<String, String> properties, boolean isEmailConversion) {
        PIOLogger.v("PIOEngM pCD");
        if(mEventContexts != null) {
            mEventContexts.clear();
        } else {
            mEventContexts = new HashMap<>();
        }

        PIOLogger.v("PIOEngM pCD dumping contexts..");
        for (PIOContextProviderListener contextListener : mContextProviders) {
            Map<String, String> eventContext = contextListener.provideContext(PIOContextType.CONVERSION);
            if (eventContext != null) {
                PIOCommonUtils.dumpMap(eventContext);
                mEventContexts.putAll(eventContext);
            }
        }

        // Null for a metric that metricToString does not know.
        String conversionType = metricToString(metric);

        if (isEmailConversion) {
            // add ri & ei as extra params
            mEventContexts.put("conversion_type", conversionType);
            mEventContexts.put("_ri_", getEmailRI());
            mEventContexts.put("_ei_", getEmailEI());
            mEventContexts.put("_nt_", getNotificationToken());
        }

        // Add custom properties to context
        if(properties!=null) {
            // Custom properties never overwrite existing keys; with properties
            // {"_ri_":"x","color":"red"} on an email conversion the stored _ri_ stays and only
            // color is added.
            for(Map.Entry<String, String> property: properties.entrySet()) {
                if(!mEventContexts.containsKey(property.getKey())) {
                    mEventContexts.put(property.getKey(), property.getValue());
                }
            }
        }

        PIOCommonUtils.dumpMap(mEventContexts);
    }

    /**
     * Launch and active-session metrics are engagements; every other metric is a conversion, and
     * an email conversion when both _ri_ and _ei_ are stored.
     */
    void trackEngagement(int metric, String engagementId, String customEngagement, Map<String, String> properties, EvdeNorEngagementListener listener) {
        EvdeNorHttpRequestType type;

        switch (metric) {
            case EvdeNorManager.EVDENOR_ENGAGEMENT_METRIC_LAUNCH:
            case EvdeNorManager.EVDENOR_ENGAGEMENT_METRIC_ACTIVE_SESSION:
                populateEngagementData();
                type = EvdeNorHttpRequestType.TYPE_ENGAGEMENT;
                break;

            default:
                boolean isEmailConversion = !TextUtils.isEmpty(getEmailRI()) && !TextUtils.isEmpty(getEmailEI());
                if(isEmailConversion) {
                    type = EvdeNorHttpRequestType.TYPE_EMAIL_CONVERSION;
                } else {
                    type = EvdeNorHttpRequestType.TYPE_CONVERSION;
                }

                populateConversionData(metric, properties, isEmailConversion);
                break;
        }

        String extra = buildExtra(metric, engagementId, customEngagement,
                type == EvdeNorHttpRequestType.TYPE_EMAIL_CONVERSION);

        PIOLogger.v("PIOEngM tE extra: " + extra);

        // With no identifiers nothing is sent, and the listener is never registered, so it gets no
        // callback at all.
        if (TextUtils.isEmpty(extra)) {
            return;
        }

        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("payload", extra);

        if(listener!=null) {
            // A fresh UUID per call lets notifyEngagementListeners match the response extra to
            // exactly this listener.
            String extraLabel = UUID.randomUUID().toString();
            mEngagementListenersMap.put(extraLabel, listener);
            requestParams.put("httpRequestExtraData", extraLabel);
        }
        mEngagementRequestManager.sendRequest(requestParams, type);
    }

    /**
     * Picks ei from the argument, else from storage, and returns null only when ei, _ri_ and _ei_
     * are all empty; for non-email requests adds ei and m, merges them into mEventContexts over
     * any provider values, and serializes with the email flag.
     */
    private String buildExtra(int metric, String engagementId, String customEngagement, boolean isEmailConversion) {
        String eiStr = null;
        final HashMap<String,String> extraMap = new HashMap<>();

        if (!TextUtils.isEmpty(engagementId)) {
            eiStr = engagementId; //Values provided from the intent when available take precedence
        } else {
            eiStr = getEngagementId();
        }
        if (TextUtils.isEmpty(eiStr) && TextUtils.isEmpty(getEmailRI()) && TextUtils.isEmpty(getEmailEI())) {
            PIOLogger.i("PIOEngM bE " + (isEmailConversion ? "conversion" : "engagement") + "not reported. '_ei_/_ri_/ei' missing");
            return null;
        }

        if(!isEmailConversion) {
            extraMap.put("ei", eiStr);

            // Metric 7 is reported as metric 6 for engagements
            if (metric == EvdeNorManager.EVDENOR_ENGAGEMENT_METRIC_PURCHASE) {
                metric = EvdeNorManager.EVDENOR_ENGAGEMENT_METRIC_OTHER;
            }
            // So PURCHASE with customEngagement "checkout" sends m=checkout, and without one sends
            // m=other; other metrics always send their own name.
            if (metric == EvdeNorManager.EVDENOR_ENGAGEMENT_METRIC_OTHER) {
                if (!TextUtils.isEmpty(customEngagement)) {
                    extraMap.put("m", customEngagement);
                } else {
                    extraMap.put("m", metricToString(metric));
                }
            } else {
                extraMap.put("m", metricToString(metric));
            }
        }

        if(mEventContexts!=null) {
            mEventContexts.putAll(extraMap);
        }

        return PIOCommonUtils.mapToUrlQueryString(mEventContexts, isEmailConversion);
    }

    /**
     * Returns null for any metric not listed.
     */
    private String metricToString(int metric) {
        String strMetric = null;

        if (metric == EvdeNorManager.EVDENOR_ENGAGEMENT_METRIC_LAUNCH) {
            strMetric = "launch";

        } else if (metric == EvdeNorManager.EVDENOR_ENGAGEMENT_METRIC_ACTIVE_SESSION) {
            strMetric = "active";

        } else if (metric == EvdeNorManager.EVDENOR_ENGAGEMENT_METRIC_INAPP_PURCHASE) {
            strMetric = "iap";

        } else if (metric == EvdeNorManager.EVDENOR_ENGAGEMENT_METRIC_PREMIUM_CONTENT) {
            strMetric = "premium";

        } else if (metric == EvdeNorManager.EVDENOR_ENGAGEMENT_METRIC_SOCIAL) {
            strMetric = "social";

        } else if (metric == EvdeNorManager.EVDENOR_ENGAGEMENT_METRIC_OTHER) {
            strMetric = "other";

        } else if (metric == EvdeNorManager.EVDENOR_ENGAGEMENT_METRIC_PURCHASE) {
            strMetric = "purchase";

        }

        return strMetric;
    }

    String getEngagementId() {
        return mPersistenceManager.getString("evdenor_eid");
    }

    /**
     * Empty ids are ignored and leave the previous value in place.
     */
    private void setEngagementId(String engagementId) {
        if (!TextUtils.isEmpty(engagementId)) {
            mPersistenceManager.putString("evdenor_eid", engagementId);
        }
    }

    String getNotificationButtonId() {
        return mPersistenceManager.getString("bi");
    }

    /**
     * Passing null is how populateEngagementData clears the value after use.
     */
    void setNotificationButtonId(String notificationButtonId) {
        mPersistenceManager.putString("bi", notificationButtonId);
    }


    String getNotificationCategoryId() {
        return mPersistenceManager.getString("ci");
    }

    void setNotificationCategoryId(String notificationCategoryId) {
        mPersistenceManager.putString("ci", notificationCategoryId);
    }
    /**
     * A session counts as an engagement whenever a push engagement id is stored.
     */
    boolean isCurrentSessionAnEngagement() {
        return !TextUtils.isEmpty(mPersistenceManager.getString("evdenor_eid"));
    }


    /**
     * Handles a link lookup result: unregisters first so the listener only covers one lookup, then
     * parses the JSON, stores max-age, stores _ei_ and _ri_ only when both are present, and routes
     * the links; any exception inside is logged and dropped.
     */
    @Override
    public void onSuccess(final String response) {
        PIOLogger.v("PIOEngM RsysLinkReq oS " + response);

        if(mLinkRequestManager!=null) {
            mLinkRequestManager.unregisterCompletionListener(this);
        }

        if(!TextUtils.isEmpty(response)) {
            try {
                JSONObject jsonObject = new JSONObject(response);
                String emailEI = PIOCommonUtils.optString(jsonObject, "_ei_");
                String emailRI = PIOCommonUtils.optString(jsonObject, "_ri_");

                PIOLogger.v("PIOEngM oS ri: " + emailRI + ", ei: " + emailEI + ", nt: "+ getNotificationToken());
                //Storing the engagement max age for the event
                long emailMaxAge = jsonObject.optLong("max-age", -1L);
                // Stored even when absent, so -1 replaces any earlier max-age.
                setEngagementMaxAge(emailMaxAge);
                PIOLogger.v("PIOEngM oS Max-age :" + emailMaxAge);

                if (!TextUtils.isEmpty(emailEI) && !TextUtils.isEmpty(emailRI)) {
                    boolean res1 = setEmailEI(emailEI);
                    boolean res2 = setEmailRI(emailRI);
                    PIOLogger.v("PIOEngM oS res1: " + res1 + ", res2: " + res2);
                    // Reset notification token once the RI/EI is reported
                    setNotificationToken(null);

                    //Storing the timestamp of the device when reported for the engagement event
                    setEngagementTimestamp(PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"));
                    PIOLogger.v("PIOEngM oS TimeStamp : " + getEngagementTimestamp());
                }

                // Hand the links to a registered deep link listener, or open them
                String deeplinkUrl = PIOCommonUtils.optString(jsonObject, "mobileDeepLinkUrl");
                String weblinkUrl = PIOCommonUtils.optString(jsonObject, "webLinkUrl");
                PIOLogger.v("PIOEngM oS Deeplink: " + deeplinkUrl + ", Weblink: " + weblinkUrl);

                // Matching uses the _ei_ from the response, which must equal the _ei_ taken from
                // the request URI for a registered listener to be found.
                if(!TextUtils.isEmpty(emailEI)) {
                    PIODeepLinkListener listener = mDeepLinkListenerMap.remove(emailEI);
                    if (listener != null) {
                        listener.onDeepLinkReceived(deeplinkUrl, weblinkUrl);
                    } else {
                        openUrl(deeplinkUrl, weblinkUrl);
                    }
                } else {
                    openUrl(deeplinkUrl, weblinkUrl);
                }
            } catch (Exception ex) {
                PIOLogger.v("PIOEngM oS error parsing E2A JSON");
                PIOLogger.d("PIOEngM oS " + ex.getMessage());
            }
        }

    }

    /**
     * Only unregisters; a deep link listener waiting on this lookup stays in its map and is not
     * told of the failure.
     */
    @Override
    public void onFailure(String reason) {
        PIOLogger.v("PIOEngM RsysLinkReq oF " + reason);
        // Unregister from the link request completion listener added in fetchRIEI()
        if(mLinkRequestManager!=null) {
            mLinkRequestManager.unregisterCompletionListener(this);
        }
    }

    /**
     * Clears only the engagement id and its timestamp; email identifiers, token and max-age
     * remain.
     */
    void resetEID() {
        mPersistenceManager.remove("evdenor_eid");
        mPersistenceManager.remove("_ets_");
    }

    /**
     * Full reset used before a new push engagement, so values from an older email or push cannot
     * be mixed with it.
     */
    void resetEngagementContext() {
        PIOLogger.v("PIOEngM eEC Clearing values for ei, _ri_, _ei_, nt, max-age, ts");
        mPersistenceManager.remove("evdenor_eid");
        mPersistenceManager.remove("_ets_");
        mPersistenceManager.remove("max-age");

        mPersistenceManager.remove("_ei_");
        mPersistenceManager.remove("_ri_");
        mPersistenceManager.remove("_nt_");
    }

    /**
     * Returns the result of the persistence write.
     */
    protected boolean setEmailRI(String emailRI) {
        return mPersistenceManager.putString("_ri_", emailRI);
    }

    public String getEmailRI() {
        PIOLogger.v("PIOEngM gERI _ri_: " + mPersistenceManager.getString("_ri_"));
        return mPersistenceManager.getString("_ri_");
    }

    protected boolean setEmailEI(String emailEI) {
        return mPersistenceManager.putString("_ei_", emailEI);
    }

    public String getEmailEI() {
        PIOLogger.v("PIOEngM gEEI _ei_: " + mPersistenceManager.getString("_ei_"));
        return mPersistenceManager.getString("_ei_");
    }
    public String getNotificationToken() {
        return mPersistenceManager.getString("_nt_");
    }

    public void setNotificationToken(String notificationToken) {
        mPersistenceManager.putString("_nt_", notificationToken);
    }

    /**
     * Registration must precede the fetch so the result reaches this instance; it is undone in
     * either String callback.
     */
    public void fetchRIEI(String url) {
        mLinkRequestManager.registerCompletionListener(this);
        mLinkRequestManager.fetchMobilelinkForWebUrl(url);
    }

    public long getEngagementMaxAge() {
        // -1 means no max-age has been stored.
        return mPersistenceManager.getLong("max-age", -1L);
    }

    public void setEngagementMaxAge(final long maxAgeValue) {
        mPersistenceManager.putLong("max-age", maxAgeValue);

    }

    public String getEngagementTimestamp() {
        return mPersistenceManager.getString("_ets_");
    }

    public void setEngagementTimestamp(String etsValue) {
        mPersistenceManager.putString("_ets_", etsValue);

    }

    /**
     * Acts only on an intent whose data URI path contains "/pub/acc"; a listener is kept only if
     * the URI has a non-empty _ei_ query value, otherwise the returned links are opened directly.
     */
    void trackEmailConversion(Intent intent, PIODeepLinkListener listener) {
        if(intent!=null) {
            Uri uri = intent.getData();
            PIOLogger.d("PIOEngM tEC uri: "+ uri);
            if(uri!=null) {
                String uriPath = uri.getPath();
                PIOLogger.d("PIOEngM tEC uri path: "+ uriPath);
                if(!TextUtils.isEmpty(uriPath) && uriPath.contains("/pub/acc")) {
                    if(listener != null) {
                        String emailEI = uri.getQueryParameter("_ei_");
                        if (!TextUtils.isEmpty(emailEI)) {
                            mDeepLinkListenerMap.put(emailEI, listener);
                        }
                    }
                    fetchRIEI(uri.toString());
                }
            }
        }
    }

    /**
     * Prefers the deep link over the web link; if a deep link cannot be resolved and a web link
     * exists, retries once with the web link alone.
     */
    private void openUrl(String deeplinkUrl, String weblinkUrl) {
        String strLaunchUrl = null;
        // Prefer the deeplink, fall back to the web url
        if(!TextUtils.isEmpty(deeplinkUrl)) {
            strLaunchUrl = deeplinkUrl;
        }else if(!TextUtils.isEmpty(weblinkUrl)) {
            strLaunchUrl = weblinkUrl;
        }

        try {
            // Deeplinks are restricted to this app's package, and tell the app they launched it
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strLaunchUrl));
            // A deep link is limited to this app's package and tagged as a deep link launch.
            if(!TextUtils.isEmpty(deeplinkUrl)){
                intent.setPackage(mContext.getPackageName());
                intent.putExtra(EvdeNorConstants.PIO_LAUNCH_SOURCE, EvdeNorConstants.LAUNCH_SOURCE_DEEPLINK);
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ACTIVITY_RETAIN_IN_RECENTS exists only from Lollipop, hence the version check.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                intent.addFlags(Intent.FLAG_ACTIVITY_RETAIN_IN_RECENTS);
            }
            mContext.startActivity(intent);
        } catch(ActivityNotFoundException e) {
            PIOLogger.v("Incorrect URI: "+strLaunchUrl);
            PIOLogger.v("PIOEngM oU " + e.getMessage());
            if(!TextUtils.isEmpty(deeplinkUrl) && !TextUtils.isEmpty(weblinkUrl)) {
                PIOLogger.v("PIOEngM oU attempting to open " + weblinkUrl);
                // Passing null as the deep link drops the package restriction and ends the
                // recursion after this one retry.
                openUrl(null, weblinkUrl);
            }
        } catch(Exception e) {
            PIOLogger.v("PIOEngM oU " + e.getMessage());
        }
    }

    /**
     * Acts only when the intent carries an engagement id extra; stores it as both engagement id
     * and notification token, with a device timestamp.
     */
    void storeEngagementKey(Intent intent) {

        if(intent!=null && intent.hasExtra(EvdeNorManager.EVDENOR_ENGAGEMENTID_KEY)) {
            //if there is an eid in a push sent intent then, clear off all the previous engagement related info like ei,ri
            resetEngagementContext();

            String ei = intent.getStringExtra(EvdeNorManager.EVDENOR_ENGAGEMENTID_KEY);

            setEngagementId(ei);
            // Store a notification token for the ei, may be used as an alternate value in no ri, ei case
            setNotificationToken(ei);

            //Storing the timestamp at the device level
            String timeStamp = PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ");
            setEngagementTimestamp(timeStamp);
            PIOLogger.v("PIOEngM sEK Stored ei: " + ei + ", at device time: " + timeStamp);
        }
    }

    /**
     * Called for each OK or ACCEPTED engagement response; legacy listeners always hear of it, the
     * labeled listener only if its label matches.
     */
    @Override
    public void onSuccess(PIOInternalResponse response) {
        PIOLogger.v("PIOEngM oS " + response.getResponseCode());

        if(mEngagementListeners!=null) {
            for (EvdeNorEngagementListener engagementListener : mEngagementListeners) {
                engagementListener.onEngagementSuccess();
            }
        }
        notifyEngagementListeners(true, response.getExtra(), null);
    }

    @Override
    public void onFailure(PIOInternalResponse response) {
        PIOLogger.v("PIOEngM oF " + response.getResponse());

        if(mEngagementListeners!=null) {
            for (EvdeNorEngagementListener engagementListener : mEngagementListeners) {
                engagementListener.onEngagementError(response.getResponse());
            }
        }
        notifyEngagementListeners(false, response.getExtra(), response.getResponse());
    }

    /**
     * Removing the entry guarantees each per-request listener is called once; a response whose
     * label matches no entry reaches none.
     */
    private void notifyEngagementListeners(boolean pIsSuccess, String pLabelString, String pReason) {
        if(mEngagementListenersMap!=null) {
            EvdeNorEngagementListener evdeNorEngagementListener = mEngagementListenersMap.remove(pLabelString);
            if(evdeNorEngagementListener!=null) {
                if (pIsSuccess) {
                    evdeNorEngagementListener.onEngagementSuccess();
                } else {
                    evdeNorEngagementListener.onEngagementError(pReason);
                }
            }
        }
    }
}
