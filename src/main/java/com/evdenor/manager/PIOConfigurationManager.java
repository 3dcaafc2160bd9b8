package com.evdenor.manager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The singleton responsible for fetching/storing/updating configuration specific to API Key + Account Token pair.
 */
enum PIOConfigurationManager implements PIOContextProviderListener,
        PIORequestCompletionListener,
        PIOEventManager.PIOEventListener {

    INSTANCE;

    private Context mContext;

    /**
     * Key / Values persistence manager
     */
    private EvdeNorPersistenceManager mPersistenceManager;

    /**
     * The host app name. Used for tracking open/conversion events
     */
    private String mAppName;

    /**
     * The mapping of config listeners to its associated key i.e. {accountToken}{apiKey}
     */
    private HashMap<String, PIOConfigurationListener> mConfigurationListenerMap;

    public static String getLibVersion() {
        return "6.44";
    }

    // < Public >

    /**
     * Uses the filename {@link EvdeNorConstants#DEFAULT_CONFIG_FILE_NAME} to find the assets to configure the SDK.
     *
     * @param applicationContext the context
     */
    void init(Context applicationContext) {
        // mContext doubles as the initialised flag. Later calls are ignored, even with a different
        // context.
        if (mContext == null) {
            mContext = applicationContext;
            mPersistenceManager = new EvdeNorPersistenceManager(mContext);
            mConfigurationListenerMap = new HashMap<>();

            // Register for config fetch responses
            PIOConfigurationRequestManager callbackManager = PIOConfigurationRequestManager.getInstance();
            callbackManager.init(applicationContext);
            // Config fetch responses for every account arrive through onSuccess and onFailure
            // below.
            callbackManager.registerCompletionListener(this);

            // Auto-configuration from the default asset file runs only when not already
            // configured. It passes no listener, so failures are only logged.
            if (!isConfigured()) {
                // Auto configure using default config file
                configure(EvdeNorConstants.DEFAULT_CONFIG_FILE_NAME, null);

                // Registration is scheduled only if all four values checked by isConfigured() are
                // present after auto-configuration.
                if (isConfigured()) {
                    PIORegistrationManager.INSTANCE.scheduleRegistration(false);
                }
            }

            ApplicationInfo applicationInfo = mContext.getApplicationInfo();
            PackageManager packageManager = mContext.getPackageManager();
            // The label is read after configuration, so getAppName() returns null until init() has
            // finished.
            mAppName = packageManager.getApplicationLabel(applicationInfo).toString();

            PIOEventManager.INSTANCE.registerEventListener(this);
        }
    }

    // </ Public >

    // < PIOContextProviderListener >

    @Override
    public Map<String, String> provideContext(PIOContextType contextType) {
        // Context types other than register and conversion provide nothing.
        switch (contextType) {
            case REGISTER:
                return getRegistrationContext();

            case CONVERSION:
                return getConversionContext();

            default:
                return null;
        }
    }

    // < PIOContextProviderListener >

    // < PIORequestCompletionListener >

    @Override
    public void onSuccess(PIOInternalResponse response) {
        PIOLogger.v("PIOConfM oS response: " + response);
        String configJsonStr = response.getResponse();
        if (!TextUtils.isEmpty(configJsonStr)) {
            // NOTE: Do not store the provided config if it's same as persisted config
            // Only store if
            //      1. There are changes
            //      2. There is no persisted config yet
            try {
                PIOConfiguration newConfig = new PIOConfiguration(configJsonStr);
                PIOConfiguration storedConfig = getStoredConfig();
                // getStoredConfig() may return null. Rewriting happens only when the fetched
                // config differs from the stored one or nothing usable is stored.
                if (!newConfig.equals(storedConfig)) {
                    overwriteConfig(newConfig);

                }

                // Update fetch time to current
                String key = newConfig.getAccountToken() + newConfig.getApiKey();
                String currentDtStr = PIOCommonUtils.getCurrentDateAsISO8601Str();
                setLastFetchTSForAccount(key, currentDtStr);
            } catch (Exception e) {
                PIOLogger.v("PIOConfM oS " + e.getMessage());
            }
        } else {
            PIOLogger.v("PIOConfM oS Empty config-json received");
        }
    }

    @Override
    public void onFailure(PIOInternalResponse response) {
        PIOLogger.v("PIOConfM oF response: " + response);
        // Reset last fetch time
        String key = response.getExtra();
        // The request's extra carries the accountToken + apiKey key. Clearing its timestamp makes
        // isTimeForFetch return true on the next trigger.
        if (!TextUtils.isEmpty(key)) {
            setLastFetchTSForAccount(key, null);
        }
    }

    // </ PIORequestCompletionListener >

    // < PIOEventListener >

    @Override
    public void onEventTracked(PIOEvent event) {
        PIOLogger.v("PIOConfM oET " + event);
        if (event != null) {
            // NOTE: Lifecycle events imply app is launched.. and hence fetch config if time for fetch
            // allows
            String eventName = event.getEventName();

            // Only these three app-open events trigger a fetch, and each case falls through to the
            // same call.
            switch (eventName) {
                // Explicit app open
                case "$ExplicitAppOpen":
                    // Push+ App Open
                case "$PushAppOpen":
                    // Deep link App Open
                case "$DeepLinkAppOpen":
                    fetchConfig();
                    break;
            }
        }
    }

    // < PIOEventListener >

    // < Protected >

    /**
     * @return the app/api key used to register the app
     */
    String getApiKey() {
        return mPersistenceManager.getString("apiKey");
    }

    /**
     * @return the account token used to register the app
     */
    String getAccountToken() {
        return mPersistenceManager.getString("accountToken");
    }

    /**
     * @return the GCM/project sender id
     */
    String getProjectId() {
        return mPersistenceManager.getString("project_id");
    }

    /**
     * Set the project/sender id of the application
     *
     * @param senderId
     */
    void setProjectId(String senderId) {
        mPersistenceManager.putString("project_id", senderId);
    }

    /**
     * Returns the api host (without the scheme and path)
     */
    String getApiHost() {
        return mPersistenceManager.getString("apiHost");
    }

    /**
     * Set the api host (without the scheme and path)
     */
    void setApiHost(String apiHost) {
        mPersistenceManager.putString("apiHost", apiHost);
    }

    /**
     * Returns the notification service that can be used by the SDK
     */
    public String getNotificationService() {
        return mPersistenceManager.getString("notification_service");
    }

    /**
     * Set the notification service
     *
     * @param notificationService the notification service
     */
    void setNotificationService(String notificationService) {
        mPersistenceManager.putString("notification_service", notificationService);
    }

    /**
     * Overwrites the present account token with the provided one
     *
     * @param accountToken
     */
    void overwriteAccountToken(String accountToken) {
        mPersistenceManager.putString("accountToken", accountToken);
    }

    /**
     * Overwrites the present api key with the provided one
     *
     * @param apiKey
     */
    void overwriteApiKey(String apiKey) {
        mPersistenceManager.putString("apiKey", apiKey);
    }


    /**
     * Load the required configuration properties from supplied configuration filename.
     *
     * @param configFileName the file configuration containing appsettings
     * @param listener       a configuration listener
     */
    void configure(String configFileName, PIOConfigurationListener listener) {
        if (mContext == null) {
            // NOTE: This should never happen. This condition is handled anyways
            PIOLogger.v("PIOConfM c Context is null.. call init() first");
            // This is reported to the listener rather than thrown.
            notifyConfigFailed(PIOConfigurationFailureReason.CONTEXT_NULL, listener);
            return;
        }

        if (!TextUtils.isEmpty(configFileName)) {
            String jsonStr = getConfigFileAsStr(configFileName);

            if (!TextUtils.isEmpty(jsonStr)) {
                try {
                    PIOConfiguration config = new PIOConfiguration(jsonStr);
                    configure(config, listener);
                } catch (Exception e) {
                    PIOLogger.v("PIOConfM c " + e.getMessage());
                    notifyConfigFailed(e.getMessage(), listener);
                }
            } else {
                PIOLogger.v("PIOConfM c unable to read config file");
                notifyConfigFailed(PIOConfigurationFailureReason.FILE_UNREADABLE, listener);
            }
        } else {
            PIOLogger.v("PIOConfM c configuration failed... configFileName is required");
            notifyConfigFailed(PIOConfigurationFailureReason.MISSING_CONFIG_FILENAME, listener);
        }
    }

    /**
     * Configures the Push IO SDK with the required configuration properties provided.<br/>
     * If there are any changes present, the provided config will be stored.<br/>
     * <b>Input:</b> PIOConfiguration</br>
     *
     * @param pioConfiguration the instance of PIOConfiguration such that <br/>
     *                         <b>Required PIOConfiguration properties:</b><br/>
     *                         1. apiKey<br/>
     *                         2. accountToken<br/>
     */
    void configure(@NonNull PIOConfiguration pioConfiguration, PIOConfigurationListener listener) {
        final String newApiKey = pioConfiguration.getApiKey();
        final String newAccountToken = pioConfiguration.getAccountToken();
        if (TextUtils.isEmpty(newAccountToken)) {
            // Abort configuration
            PIOLogger.v("PIOConfM c Unable to configure the SDK, " +
                    "kindly provide the correct Account Token value.");
            notifyConfigFailed(PIOConfigurationFailureReason.INVALID_ACCOUNT_TOKEN, listener);
        } else if (TextUtils.isEmpty(newApiKey)) {
            // Abort configuration
            PIOLogger.v("PIOConfM c Unable to configure the SDK, kindly provide the correct API Key value.");
            notifyConfigFailed(PIOConfigurationFailureReason.INVALID_APIKEY, listener);
        } else {
            // The same accountToken + apiKey string keys both the listener map and the persisted
            // last-fetch timestamp. For example, token "T1" and key "K1" give "T1K1".
            final String nextConfigKey = newAccountToken + newApiKey;

            // The listener is registered before any branch so that the later notify call,
            // including the asynchronous one after unregistering, can find it. A newer listener
            // for the same key replaces the older one.
            addConfigListenerForAccount(nextConfigKey, listener);

            // This checks only that the key exists. If the stored string fails to parse,
            // storedConfig is null and neither branch below runs.
            if (isStoredConfigAvailable()) {
                final PIOConfiguration storedConfig = getStoredConfig();
                if (storedConfig != null) {
                    final String storedApiKey = storedConfig.getApiKey();
                    final String storedAccountToken = storedConfig.getAccountToken();

                    // The comparison ignores case, so keys that differ only in case count as the
                    // same account and skip unregistering.
                    if (newApiKey.equalsIgnoreCase(storedApiKey) && newAccountToken.equalsIgnoreCase(storedAccountToken)) {
                        // Config successful.. no need to unregister
                        // Notify success
                        notifyConfigListenerForAccount(nextConfigKey, isConfigured());

                        // Check time for fetch
                        if (isTimeForFetch(storedAccountToken + storedApiKey)) {
                            PIOConfigurationRequestManager callbackManager = PIOConfigurationRequestManager.getInstance();
                            callbackManager.fetchConfig(storedAccountToken, storedApiKey);
                        }
                    } else {
                        // Unregister the previous account's tokens without wiping the registration identifiers
                        PIORegistrationManager.INSTANCE.unregisterApp(true, new PIOCompletionListener() {
                            @Override
                            public void onSuccess(String responseData) {
                                PIOLogger.v("PIOConfM c Unregistered " + storedApiKey + " successfully");

                                PIOEngagementManager.getInstance(mContext).resetEngagementContext();
                                // Unregistered.. Continue with configuration
                                PIORegistrationManager.INSTANCE.resetLastRegistrationTime();
                                overwriteConfig(pioConfiguration);

                                // Notify success/failure and check for time for config fetch
                                notifyConfigListenerForAccount(newAccountToken + newApiKey, isConfigured());

                                // Check time for fetch
                                if (isTimeForFetch(newAccountToken + newApiKey)) {
                                    PIOConfigurationRequestManager callbackManager = PIOConfigurationRequestManager.getInstance();
                                    callbackManager.fetchConfig(newAccountToken, newApiKey);
                                }
                            }

                            @Override
                            public void onFailure(String responseData) {
                                PIOLogger.v("PIOConfM c Unregister failed for " + storedApiKey + ": " + responseData);
                                PIOLogger.v("PIOConfM c Account switch aborted");

                                // On a failed unregister nothing is overwritten and the new key's
                                // listener gets a failure.
                                notifyConfigListenerForAccount(newAccountToken + newApiKey, false);
                            }
                        });
                    }
                }
            } else {
                // If there's no persisted config.. directly overwrite the config. Unregistration not required
                overwriteConfig(pioConfiguration);
                notifyConfigListenerForAccount(newAccountToken + newApiKey, isConfigured());

                // Check time for fetch
                if (isTimeForFetch(newAccountToken + newApiKey)) {
                    PIOConfigurationRequestManager callbackManager = PIOConfigurationRequestManager.getInstance();
                    callbackManager.fetchConfig(newAccountToken, newApiKey);
                }
            }
        }
    }

    /**
     * Possibly overwrites the old config with the new one and stores it.<br/>
     * NOTE: Do not store if sender id is missing.
     *
     * @param config the new config which needs to be stored
     */
    private void overwriteConfig(@NonNull PIOConfiguration config) {
        PIOLogger.v("PIOConfM oC overwriting with " + config.getApiKey());

        // Sender Id has to be overwritten always
        String senderId = config.getGoogleProjectId();
        // Without a sender id nothing at all is written, so previously persisted values, and
        // isConfigured(), stay as they were.
        if (TextUtils.isEmpty(senderId)) {
            // Abort configuration
            PIOLogger.e("Unable to configure the SDK, kindly provide the correct Sender Id / Google Project Number.");
            return;
        }

        if (!TextUtils.isEmpty(config.getConversionUrl())) {
            setConversionUrl(config.getConversionUrl());
        }

        if (!TextUtils.isEmpty(config.getRIAppId())) {
            setRIAppId(config.getRIAppId());
        }

        if (!TextUtils.isEmpty(config.getAccountName())) {
            setAccountName(config.getAccountName());
        }

        // A missing apiHost falls back to the default host, so legacy URLs can always be built
        // after an overwrite.
        if (TextUtils.isEmpty(config.getApiHost())) {
            setApiHost("api.evdenor.com");
        } else {
            setApiHost(config.getApiHost());
        }

        // This is written even when empty or null, so a config without a global routing URL
        // switches requests back to the legacy URLs.
        setGlobalRoutingUrl(config.getGlobalRoutingUrl());

        overwriteApiKey(config.getApiKey());
        overwriteAccountToken(config.getAccountToken());
        setProjectId(config.getGoogleProjectId());

        // The individual keys are written before the full JSON, and the JSON is what later
        // equality and account checks compare against.
        storeConfig(config);
    }

    /**
     * @param nextKey
     *
     * @return true if current time is too far from the last known fetch time for the provided api key + account
     */
    private boolean isTimeForFetch(@NonNull String nextKey) {
        // This is null when the timestamp was never set, was cleared on failure, or does not
        // parse.
        Date lastFetchDT = getLastFetchTSForAccount(nextKey);
        Date currentDT = new Date();
        PIOLogger.v("PIOConfM iTFF lastFetchDT: " + lastFetchDT + " | currentDT: " + currentDT);

        if (lastFetchDT != null) {
            long intervalInHours = PIOCommonUtils.getDateInterval(lastFetchDT, currentDT, TimeUnit.HOURS);
            // Fetches are spaced at least 24 hours apart per account. An interval of 23 skips the
            // fetch and 24 allows it. A null last fetch time always allows it.
            if (intervalInHours < EvdeNorConstants.ORCL_RSYS_FC_MAX_API_QUERY_INTERVAL_HOURS) {
                // Skipping config fetch as its too early
                PIOLogger.v("PIOConfM iTFF Skipping config fetch");
                return false;
            }
        }

        return true;
    }

    /**
     * Notify that the configuration failed
     *
     * @param reason   the reason of failure
     * @param listener the listener which will be notified
     */
    private void notifyConfigFailed(PIOConfigurationFailureReason reason, PIOConfigurationListener listener) {
        notifyConfigFailed(reason.getDescription(), listener);
    }

    /**
     * Notify that the configuration failed
     *
     * @param reason   the reason of failure
     * @param listener the listener which will be notified
     */
    private void notifyConfigFailed(String reason, PIOConfigurationListener listener) {
        if (listener != null) {
            // With no listener, a failure is dropped after logging.
            listener.onSDKConfigured(new Exception(reason));
        }
    }

    /**
     * Notify the listener registered against accountToken+apiKey pair
     *
     * @param keyForListener the configuration listener map key
     * @param isConfigured
     */
    synchronized private void notifyConfigListenerForAccount(String keyForListener, boolean isConfigured) {
        Exception exception = null;

        if (!isConfigured) {
            exception = new Exception("SDK configuration failed");
        }

        // Entries are never removed, so a listener can be notified again on a later configure with
        // the same key.
        if (mConfigurationListenerMap != null && mConfigurationListenerMap.containsKey(keyForListener)) {
            PIOConfigurationListener configurationListener = mConfigurationListenerMap.get(keyForListener);

            if (configurationListener != null) {
                configurationListener.onSDKConfigured(exception);
            }
        }
    }

    /**
     * Signup the listener for the given key
     *
     * @param queueKey the configuration listener map key
     * @param listener the listener
     */
    void addConfigListenerForAccount(String queueKey,
                                     PIOConfigurationListener listener) {
        PIOLogger.v("PIOConfM Adding config listener for " + queueKey);
        // A null listener or empty key never removes an existing entry.
        if (mConfigurationListenerMap != null && listener != null && !TextUtils.isEmpty(queueKey)) {
            mConfigurationListenerMap.put(queueKey, listener);
        }
    }


    /**
     * @param isUsingLocation {@code true} if using location to be part of the app device registration
     */
    void setUseLocationForRegistration(boolean isUsingLocation) {
        mPersistenceManager.putBoolean("useLocation", isUsingLocation);
    }

    /**
     * @return {@code true} if location set to be part of the app device registration
     */
    boolean isUsingLocationForRegistration() {
        // Location is used for registration unless explicitly turned off.
        return mPersistenceManager.getBoolean("useLocation", true);
    }

    /**
     * @return the host app account name. Mainly used for tracking open conversions
     */
    String getAccountName() {
        return mPersistenceManager.getString("account");
    }

    /**
     * Persist the host app account name
     *
     * @param accountName the host app account name.
     */
    void setAccountName(String accountName) {
        mPersistenceManager.putString("account", accountName);
    }

    /**
     * @return the app's conversion url from config
     */
    public String getConversionUrl() {
        return mPersistenceManager.getString("conversionUrl");
    }

    /**
     * Set the app's conversion url
     *
     * @param conversionUrl
     */
    public void setConversionUrl(String conversionUrl) {
        mPersistenceManager.putString("conversionUrl", conversionUrl);
    }

    /**
     * @return the accounts RI App ID
     */
    public String getRIAppId() {
        return mPersistenceManager.getString("riAppId");
    }

    /**
     * Sets the RI App Id for the account.
     *
     * @param riAppId the account's RI App ID
     */
    public void setRIAppId(String riAppId) {
        mPersistenceManager.putString("riAppId", riAppId);
    }

    /**
     * Persist the global routing base URL
     *
     * @param globalRoutingUrl
     */
    void setGlobalRoutingUrl(String globalRoutingUrl) {
        mPersistenceManager.putString("globalRoutingUrl", globalRoutingUrl);
    }

    /**
     * @return the global routing base URL. Empty or null if global routing is not enabled
     */
    String getGlobalRoutingUrl() {
        return mPersistenceManager.getString("globalRoutingUrl");
    }

    /**
     * Set the last fetched timestamp for the api key + account identity
     *
     * @param key        accountToken + apiKey pair
     * @param fetchTSStr the timestamp string to persist
     */
    void setLastFetchTSForAccount(@NonNull String key, String fetchTSStr) {
        mPersistenceManager.putString(key, fetchTSStr);
    }

    /**
     * @param key the accountToken + apiKey pair
     *
     * @return the last fetched date
     */
    Date getLastFetchTSForAccount(@NonNull String key) {
        // Fetch timestamps share the persistence store with other settings, keyed only by
        // accountToken + apiKey.
        String lastFetchTSStr = mPersistenceManager.getString(key);
        PIOLogger.v("PIOConfM gLFTS lastFetchTS: " + lastFetchTSStr);
        if (TextUtils.isEmpty(lastFetchTSStr)) {
            return null;
        }

        Date lastFetchDt = null;
        try {
            // An unparseable timestamp yields null, which lets the next fetch go ahead.
            lastFetchDt = PIOCommonUtils.getDate(lastFetchTSStr, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
        } catch (ParseException e) {
            PIOLogger.v("PIOConfM gLFTS " + e.getMessage());
        }

        return lastFetchDt;
    }

    // < Protected >

    // < Private >

    /**
     * Provides the context for registration
     *
     * @return the context for registration
     */
    private Map<String, String> getRegistrationContext() {
        Map<String, String> regContext = new HashMap<>();

        // The library version is sent as "libv" with each registration.
        regContext.put("libv", getLibVersion());

        return regContext;
    }

    /**
     * Provides the context for conversions
     *
     * @return the context for conversions
     */
    private Map<String, String> getConversionContext() {
        Map<String, String> conversionContext = new HashMap<>();

        // Add the open name
        conversionContext.put("app_name", getAppName());

        // Add the necessary properties for RI conversion
        conversionContext.put("evdenor_api_key", getApiKey());
        // The values may be null when the API key or RI app id was never persisted.
        conversionContext.put("ri_app_id", getRIAppId());

        return conversionContext;
    }

    /**
     * @return The application name used for open tracking
     */
    public String getAppName() {
        return mAppName;
    }

    String getLegacyURLForRequestType(EvdeNorHttpRequestType requestType) {
        if (requestType == null) {
            return null;
        }

        PIOLogger.v("PIOConfM gUFRT requestType: " + requestType);

        String urlPath = "";
        StringBuilder urlBuilder = new StringBuilder();
        urlBuilder.append("https://");

        // Append the api-host
        String apiHost = getApiHost();
        if (TextUtils.isEmpty(apiHost)) {
            PIOLogger.v("PIOConfM gUFRT apiHost not set");
            return null;
        } else {
            urlBuilder.append(String.format("%s/", apiHost));
        }

        // The account token is required for message center and batch requests
        String accountToken = getAccountToken();
        if (!TextUtils.isEmpty(accountToken)) {
            urlBuilder.append("v2/");
            urlBuilder.append(accountToken);
            urlBuilder.append("/");
        } else if (requestType == EvdeNorHttpRequestType.TYPE_MESSAGE_CENTER
                || requestType == EvdeNorHttpRequestType.TYPE_BATCH) {
            // No account token.. abort
            return null;
        }

        switch (requestType) {
            case TYPE_REGISTER: {
                urlPath = "r/";
                break;
            }

            case TYPE_UNREGISTER: {
                urlPath = "d/";
                break;
            }

            case TYPE_ENGAGEMENT:
            case TYPE_CONVERSION: {
                urlPath = "e/";
                break;
            }

            case TYPE_MESSAGE_CENTER: {
                urlPath = "i/";
                break;
            }

            case TYPE_BATCH: {
                urlPath = "events/";
                break;
            }

            case TYPE_INAPP_MSG: {
                urlPath = "iam/";
                break;
            }

            case TYPE_EMAIL_CONVERSION: {
                String conversionUrl = getConversionUrl();
                PIOLogger.v("PIOConfM gUFRT conversion url: " + conversionUrl);
                if (TextUtils.isEmpty(conversionUrl)) {
                    urlPath = "e/";
                } else {
                    // A configured conversion URL is returned as is, without the host, token or
                    // API key.
                    return conversionUrl;
                }
                break;
            }

            case TYPE_CRASH_REPORT: {
                urlPath = "ce/";
                break;
            }

            case TYPE_GEOFENCE_BEACON: {
                urlPath = "events/";
                break;
            }

            case TYPE_MSG_CENTER_BADGE: {
                urlPath = "ub/";
                break;
            }

            case TYPE_CONFIG: {
                urlPath = "fc/";
                break;
            }
        }

        urlBuilder.append(urlPath);

        if (!TextUtils.isEmpty(getApiKey())) {
            urlBuilder.append(getApiKey());
        } else {
            // NOTE: API key is essential for any app to identify itself. Abort URL creation in case of missing parameter
            return null;
        }

        PIOLogger.v("PIOConfM gUFRT url: " + urlBuilder.toString());
        return urlBuilder.toString();
    }

    String getGRURLForRequestType(EvdeNorHttpRequestType requestType) {
        if (requestType == null) {
            return null;
        }

        PIOLogger.v("PIOConfM gGRUFRT requestType: " + requestType);

        StringBuilder urlBuilder = new StringBuilder();

        String globalRoutingUrl = getGlobalRoutingUrl();
        if (TextUtils.isEmpty(globalRoutingUrl)) {
            PIOLogger.v("PIOConfM gGRUFRT globalRoutingUrl not set");
            return null;
        } else {
            // Make sure the path is appended next
            urlBuilder.append(String.format("%s/", globalRoutingUrl));
        }

        // Use account token and API key for global routing
        urlBuilder.append(String.format("%s/%s/", getAccountToken(), getApiKey()));

        switch (requestType) {
            case TYPE_REGISTER: {
                urlBuilder.append("reg");
                break;
            }

            case TYPE_UNREGISTER: {
                urlBuilder.append("del");
                break;
            }

            case TYPE_ENGAGEMENT: {
                urlBuilder.append("open");
                break;
            }

            case TYPE_CONVERSION: {
                urlBuilder.append("conv");
                break;
            }

            case TYPE_MESSAGE_CENTER: {
                urlBuilder.append("ibox");
                break;
            }

            case TYPE_BATCH: {
                urlBuilder.append("rei");
                break;
            }

            case TYPE_INAPP_MSG: {
                urlBuilder.append("inapp");
                break;
            }

            case TYPE_EMAIL_CONVERSION: {
                String conversionUrl = getConversionUrl();
                PIOLogger.v("PIOConfM gUFRT conversion url: " + conversionUrl);
                if (TextUtils.isEmpty(conversionUrl)) {
                    urlBuilder.append("conv");
                } else {
                    return conversionUrl;
                }
                break;
            }

            case TYPE_CRASH_REPORT: {
                urlBuilder.append("clog");
                break;
            }

            case TYPE_GEOFENCE_BEACON: {
                urlBuilder.append("geo");
                break;
            }

            case TYPE_MSG_CENTER_BADGE: {
                urlBuilder.append("bcnt");
                break;
            }

            case TYPE_MC_RICH_CONTENT: {
                urlBuilder.append("rcont");
                break;
            }
            // Config requests never reach here through getURLForRequestType, and an unmatched type
            // leaves the URL ending in "/".
            default: {
                // Config type can be ignored here
            }
        }

        PIOLogger.v("PIOConfM gGRUFRT url: " + urlBuilder.toString());
        return urlBuilder.toString();
    }

    /**
     * Message center badge count URL - {requestUrl}?di={deviceId}
     *
     * @param requestType
     * @return
     */
    public String composeMsgCenterBadgingUrl(Context context, EvdeNorHttpRequestType requestType) {

        // A null request type yields a null URL here, so the equals() call below is never reached
        // with null.
        String requestUrl = getURLForRequestType(requestType);

        if (TextUtils.isEmpty(requestUrl)) {
            return null;
        }

        StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append(requestUrl);

        // The device id query is added only for the badge type. Any other type returns the bare
        // request URL.
        if (requestType.equals(EvdeNorHttpRequestType.TYPE_MSG_CENTER_BADGE)) {

            PIODeviceProfiler.INSTANCE.init(context);

            String deviceIdParam = "di=" + PIODeviceProfiler.INSTANCE.getUUID();

            urlBuilder.append("?");
            urlBuilder.append(deviceIdParam);
        }

        PIOLogger.v("PIOConfM cIAMCU url: " + urlBuilder.toString());
        return urlBuilder.toString();
    }

    /**
     * In-app message fetch URL - {requestUrl}?deviceId=ABC&modifiedSince=
     *
     * @param requestType
     * @return
     */
    public String composeIAMFetchUrl(Context context, EvdeNorHttpRequestType requestType) {

        String requestUrl = getURLForRequestType(requestType);

        if (TextUtils.isEmpty(requestUrl)) {
            return null;
        }

        StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append(requestUrl);

        if (requestType.equals(EvdeNorHttpRequestType.TYPE_INAPP_MSG)) {

            PIODeviceProfiler.INSTANCE.init(context);

            String deviceIdParam = "deviceId=" + PIODeviceProfiler.INSTANCE.getUUID();

            urlBuilder.append("?");
            urlBuilder.append(deviceIdParam);

            Date modifiedSince = PIOInAppMessageManager.getInstance(context).getModifiedSince();

            if (modifiedSince != null) {

                String modifiedSinceStr = PIOCommonUtils.getDateAsUTCString(modifiedSince, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");

                try {
                    // The ISO-8601 offset can contain '+', which a query string would decode as a
                    // space, so the timestamp is URL-encoded. If encoding fails, the parameter is
                    // left out.
                    modifiedSinceStr = URLEncoder.encode(modifiedSinceStr, "UTF-8");
                    urlBuilder.append("&modifiedSince").append("=").append(modifiedSinceStr);
                } catch (UnsupportedEncodingException exc) {
                    PIOLogger.d("PIOConfM cIAMCU " + exc.getMessage());
                }
            }
        }

        PIOLogger.v("PIOConfM cIAMCU url: " + urlBuilder.toString());
        return urlBuilder.toString();
    }

    /**
     * Message center URL - {requestUrl}?ver=2&deviceId=ABC&userID=...&verifiedUserId=...&modifiedSince=...&inbox=
     *
     * @param requestType
     * @return
     */
    public String composeMessageCenterUrl(Context context, EvdeNorHttpRequestType requestType) {

        String requestUrl = getURLForRequestType(requestType);

        if (TextUtils.isEmpty(requestUrl)) {
            return null;
        }

        StringBuilder urlBuilder = new StringBuilder();

        urlBuilder.append(requestUrl);

        // Both managers are initialised with the context before their values are read.
        if (requestType.equals(EvdeNorHttpRequestType.TYPE_MESSAGE_CENTER)) {
            PIOUserManager.INSTANCE.init(context);
            PIODeviceProfiler.INSTANCE.init(context);

            urlBuilder.append("?");
            urlBuilder.append("ver=2");
            urlBuilder.append("&");
            urlBuilder.append("deviceId=" + PIODeviceProfiler.INSTANCE.getUUID());

            String userId = PIOUserManager.INSTANCE.getRegisteredUserId();
            // userID is always sent, empty when no user is registered. If encoding fails, the raw
            // id is appended.
            if (TextUtils.isEmpty(userId)) {
                userId = "";
            } else {
                try {
                    userId = URLEncoder.encode(userId, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    PIOLogger.d("PIOConfM cMCU encoding error for " + userId);
                    PIOLogger.d("PIOConfM cMCU error:  " + e.getMessage());
                }
            }

            urlBuilder.append("&userID=" + userId);

            String verifiedUserId = PIOUserManager.INSTANCE.getVerifiedUserId();

            // verifiedUserId is sent only when one is set.
            if (!TextUtils.isEmpty(verifiedUserId)) {
                try {
                    verifiedUserId = URLEncoder.encode(verifiedUserId, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }

                urlBuilder.append("&verifiedUserId=" + verifiedUserId);
            }

            Date modifiedSince = PIOMessageCenterManager.getInstance(context).getLastRetrievalTS();
            if (modifiedSince != null) {
                String modifiedSinceStr = PIOCommonUtils.getDateAsUTCString(modifiedSince, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");

                try {
                    modifiedSinceStr = URLEncoder.encode(modifiedSinceStr, "UTF-8");
                    urlBuilder.append("&modifiedSince").append("=").append(modifiedSinceStr);
                } catch (UnsupportedEncodingException exc) {
                    PIOLogger.d("PIOConfM cMCU " + exc.getMessage());
                }
            }

            // The inbox parameter is always last and always sent with an empty value.
            urlBuilder.append("&inbox=");
        }

        PIOLogger.v("PIOConfM cMCU url: " + urlBuilder.toString());

        return urlBuilder.toString();
    }

    String getURLForRequestType(EvdeNorHttpRequestType requestType) {
        // Global routing is on whenever a non-empty routing URL is persisted.
        boolean isGlobalRoutingEnabled = !TextUtils.isEmpty(getGlobalRoutingUrl());
        if (isGlobalRoutingEnabled) {
            // Config fetches always use the legacy URL, even when global routing is enabled.
            if (requestType == EvdeNorHttpRequestType.TYPE_CONFIG) {
                return getLegacyURLForRequestType(EvdeNorHttpRequestType.TYPE_CONFIG);
            } else {
                return getGRURLForRequestType(requestType);
            }
        } else {
            return getLegacyURLForRequestType(requestType);
        }
    }

    // Batch processing configuration
    public int batchSyncInterval() {
        return EvdeNorConstants.kDefaultSendBatchScheduleInterval;
    }

    public int batchSyncIntervalAfterSuccessResponse() {
        return EvdeNorConstants.kDefaultSendBatchScheduledIntervalAfterSyncSuccess;
    }

    public int numberOfEventsPerBatch() {
        return EvdeNorConstants.kDefaultNumberOfEventsPerBatch;
    }

    public int numberOfEventsPerBatchForFlush() {
        return EvdeNorConstants.kDefaultNumberOfEventsPerBatchForFlush;
    }

    public int maxBatchSyncTryCount() {
        return EvdeNorConstants.kDefaultMaxBatchSyncRetry;
    }

    /**
     * @return the app's configuration file contents in JSON string
     */
    private String getConfigFileAsStr(String configFileName) {
        BufferedReader bufferedReader = null;
        StringBuilder jsonStrBuilder = new StringBuilder();
        // The file is read from the app's assets, not from storage.
        try {
            InputStream configInputStream = mContext.getAssets().open(configFileName);
            bufferedReader = new BufferedReader(new InputStreamReader(configInputStream,
                    "UTF-8"));

            String line;
            while ((line = bufferedReader.readLine()) != null) {
                // readLine() strips line endings, so one newline is re-added per line.
                jsonStrBuilder.append(line).append("\n");
            }

        } catch (Exception e) {
            PIOLogger.v("PIOConfM rCF " + e.getMessage());
            if (e instanceof FileNotFoundException) {
                PIOLogger.v(String.format("Local %s not found. Ensure that you have downloaded the %s from " +
                                "Responsys -> Mobile App Console, and included it in the assets directory.",
                        configFileName, configFileName));
                PIOLogger.v("You can also use `EvdeNorManager.configure( )` to configure the SDK");
            }
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    PIOLogger.v("PIOConfM rCF " + e.getMessage());
                }
            }
        }

        // On any read failure this is empty or partial. Callers treat empty as an unreadable file,
        // and partial text fails JSON parsing.
        return jsonStrBuilder.toString();
    }


    /**
     * @return {@code true} if API key, account token, project id and notification service are available
     */
    boolean isConfigured() {
        if (mPersistenceManager == null) {
            return false;
        }

        // configure() never writes notification_service, so this stays false until
        // setNotificationService() has been called, even after a successful overwrite.
        return !TextUtils.isEmpty(getApiKey()) && !TextUtils.isEmpty(getAccountToken()) &&
                !TextUtils.isEmpty(getProjectId()) && !TextUtils.isEmpty(getNotificationService());
    }

    /**
     * Check time for fetch and do config fetch if necessary
     */
    private void fetchConfig() {
        PIOConfiguration currentConfig = getStoredConfig();
        PIOLogger.v("PIOConfM fC " + currentConfig);
        // With no stored or parseable config, nothing is fetched.
        if (currentConfig != null) {
            String currentApiKey = currentConfig.getApiKey();
            String currentAccountToken = currentConfig.getAccountToken();

            if (isTimeForFetch(currentAccountToken + currentApiKey)) {
                PIOConfigurationRequestManager callbackManager = PIOConfigurationRequestManager.getInstance();
                callbackManager.fetchConfig(currentAccountToken, currentApiKey);
            }
        }
    }

    // </ Private >

    /**
     * Store the configuration as is
     *
     * @param config
     */
    void storeConfig(PIOConfiguration config) {
        mPersistenceManager.putString("config_active", config.asJsonStr());
    }

    /**
     * @return the store config. Returns null if not set.
     */
    PIOConfiguration getStoredConfig() {
        // A new instance is parsed on each call. A parse failure returns null rather than
        // throwing.
        PIOConfiguration pioConfiguration = null;
        String pioConfigStr = mPersistenceManager.getString("config_active");
        if (!TextUtils.isEmpty(pioConfigStr)) {
            try {
                pioConfiguration = new PIOConfiguration(pioConfigStr);
            } catch (Exception e) {
                PIOLogger.v("PIOConfM gSC " + e.getMessage());
            }
        }
        return pioConfiguration;
    }

    /**
     * @return {@code true} if active config is store
     */
    boolean isStoredConfigAvailable() {
        // This reports presence only, not whether the stored JSON parses.
        return mPersistenceManager.containsKey("config_active");
    }
}
