package com.evdenor.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.RemoteMessage;
import com.evdenor.manager.exception.PIOMCMessageException;
import com.evdenor.manager.exception.PIOMCRichContentException;
import com.evdenor.manager.exception.ValidationException;
import com.evdenor.manager.preferences.EvdeNorPreference;
import com.evdenor.manager.tasks.EvdeNorEngagementListener;
import com.evdenor.manager.tasks.EvdeNorListener;
import com.evdenor.manager.tasks.EvdeNorNotificationServiceDiscoveryListener;

import java.util.List;
import java.util.Map;

/**
 * This class enables access to Responsys functionality.
 */

public class EvdeNorManager {

    /**
     * Launch engagement metric is a tracking tool for when a user launch the application
     */
    public static final int EVDENOR_ENGAGEMENT_METRIC_LAUNCH = 1; // [0b0001] (1)
    /**
     * Session engagement metric is an engagement tracking tool for tracking sessions
     */
    public static final int EVDENOR_ENGAGEMENT_METRIC_ACTIVE_SESSION = 2; // [0b0010] (2)
    /**
     * InApp Purchase engagement metric for tracking inapp purchases.
     */
    public static final int EVDENOR_ENGAGEMENT_METRIC_INAPP_PURCHASE = 3; // [0b0011] (3)
    /**
     * Premium Content engagement metric is an engagement tracking tool for premium content.
     */
    public static final int EVDENOR_ENGAGEMENT_METRIC_PREMIUM_CONTENT = 4; // [0b0100] (4)
    /**
     * Social engagement metric is an engagement tracking tool for social purposes.
     */
    public static final int EVDENOR_ENGAGEMENT_METRIC_SOCIAL = 5; // [0b0101] (5)
    /**
     * Other engagement metric is an engagement tracking tool for when no specific track criteria applies.
     */
    public static final int EVDENOR_ENGAGEMENT_METRIC_OTHER = 6; // [0b0110] (6)
    /**
     * Purchase engagement metric is an engagement tracking tool for purchases within the app.
     */
    public static final int EVDENOR_ENGAGEMENT_METRIC_PURCHASE = 7; // [0b0111] (7)

    /**
     * Engagement Key use for storing engagement data.
     */
    public static String EVDENOR_ENGAGEMENTID_KEY = "ei";
    public static String PUSH_STATUS = "push_status";
    public static int PUSH_UNHANDLED = 1;
    public static int PUSH_HANDLED_IN_APP = 2;
    public static int PUSH_HANDLED_NOTIFICATION = 3;


    private static EvdeNorManager mInstance;

    private Context mAppContext;

    private PIOCrashLogManager mCrashLogManager;

    private PIOMessageCenterManager mMessageCenterManager;

    /******************************************************************************************/
    /*																						  */
    /*		Private Constructor - Can't Instantiate from outside.    						  */
    /*																						  */
    /******************************************************************************************/

    
    private EvdeNorManager(Context context) {
        // The library version is logged before the context is checked, so it appears even for a
        // null context.
        PIOLogger.i("Push IO Manager - " + PIOConfigurationManager.getLibVersion());

        // A null context ends construction early, and getInstance still caches this object.
        // mAppContext, mCrashLogManager and mMessageCenterManager stay null, and no manager is
        // initialised. Later calls through this instance run with those fields unset.
        if (context == null) {
            PIOLogger.e("PIOM Null Context received");
            return;
        }

        try {

            // The application context is taken once and used for every manager below, so no
            // long-lived singleton keeps a reference to an Activity.
            Context appContext =  context.getApplicationContext();
            Application application = null;
            // An Activity gives its Application directly. Any other context has its application
            // context cast to Application, and a failing cast lands in the catch below like any
            // other init error.
            if (context instanceof Activity) {
                application = ((Activity) context).getApplication();
            } else {
                application  = (Application) appContext;
            }

            // Lifecycle callbacks are registered before the managers are initialised. So the
            // lifecycle manager is listening before any manager below is set up.
            if (application != null) {
                PIOAppLifecycleManager.INSTANCE.registerActivityLifecycleCallbacks(application);
            }

            // A missing EVDENOR_MESSAGE permission only logs warnings. Initialisation carries on
            // either way.
            if (!PIOCommonUtils.hasPermission(appContext, appContext.getPackageName() + ".permission.EVDENOR_MESSAGE")) {
                PIOLogger.w("PIOM EVDENOR_MESSAGE permission was not found.");
                PIOLogger.w("PIOM This permission is required to handle push notifications.");
            }

            // mAppContext is set only after the lifecycle and permission steps succeed. An
            // exception before this line leaves it null.
            mAppContext = appContext;

            // The crash log manager is created first among the managers. That way most failures
            // after this line can be reported through mCrashLogManager by the public methods.
            mCrashLogManager = PIOCrashLogManager.getInstance(appContext);
            PIOPreferenceManager.INSTANCE.init(appContext);
            PIORegistrationManager.INSTANCE.init(appContext);
            PIOConfigurationManager.INSTANCE.init(appContext);
            PIOCategoryManager.INSTANCE.init(appContext);
            PIOUserManager.INSTANCE.init(appContext);
            PIODeviceProfiler.INSTANCE.init(appContext);
            PIOEventManager.INSTANCE.init(appContext);
            PIOAppConfigManager.INSTANCE.init(appContext);
            PIONotificationManager.INSTANCE.init(appContext);
            // The message center manager is kept in a field, but resetMessageCenter still looks it
            // up again through getInstance.
            mMessageCenterManager = PIOMessageCenterManager.getInstance(appContext);
            // The return value is discarded. The call is made only to create the in-app message
            // manager during startup.
            PIOInAppMessageManager.getInstance(appContext);

            // CONNECTIVITY_CHANGE is an implicit broadcast, so it is received through a receiver
            // registered at runtime on the application context. Nothing in this class unregisters
            // it.
            PIOConnectivityReceiver connectivityReceiver = new PIOConnectivityReceiver();
            appContext.registerReceiver(connectivityReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));

            // A tapped push's message link (pio-<app id>://show_iam) comes back as an ordered VIEW
            // broadcast inside the app; the library's receiver shows its message.
            String apiKey = getAPIKey();
            if (!TextUtils.isEmpty(apiKey)) {
                IntentFilter messageLinkFilter = new IntentFilter(Intent.ACTION_VIEW);
                messageLinkFilter.addDataScheme(EvdeNorConstants.ACTION_URI_SCHEME_PREFIX
                        + (apiKey.contains("_") ? PIOCommonUtils.getAppIdFromApiKey(apiKey) : apiKey));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    appContext.registerReceiver(new EvdeNorBroadcastReceiver(), messageLinkFilter, Context.RECEIVER_NOT_EXPORTED);
                } else {
                    appContext.registerReceiver(new EvdeNorBroadcastReceiver(), messageLinkFilter);
                }
            }
        } catch (Exception e) {
            // Construction failures are logged at verbose level only and then passed to the crash
            // log manager. The caller still receives a partly initialised instance.
            PIOLogger.v("Unable to instantiate EvdeNor: " + e.getMessage());
            // mCrashLogManager may still be null here, because the failure can happen before it is
            // assigned, so the crash log manager is fetched again from the given context instead
            // of using the field.
            PIOCrashLogManager.getInstance(context.getApplicationContext()).handleException(e, Thread.currentThread());
        }
    }
    
    /**
     * Creates a Push IO instance
     * @param context
     */
    public static synchronized EvdeNorManager getInstance(Context context) {
        // The context of the first call builds the only instance. Contexts passed on later calls
        // are ignored, and so is a null first call, which still caches an instance. The method is
        // synchronized so two threads cannot both see null and build two instances.
        if (mInstance == null) {
            mInstance = new EvdeNorManager(context);
        }
        return mInstance;
    }
    
    /**
     * Retrieves the version number of Push IO library.
     */
    public static String getLibVersion() {
        return 	PIOConfigurationManager.getLibVersion();
    }
    
    /**
     * Set log level
     * @param loggingLevel - set log level
     */
    public static void setLogLevel(int loggingLevel) {
        PIOLogger.setLoggingLevel(loggingLevel);
    }

    /**
     * Enable or disable logging
     * @param isEnabled - set enabled to true or false
     */
    public static void setLoggingEnabled(boolean isEnabled) {
        PIOLogger.setLoggingEnabled(isEnabled);
    }
    
    /******************************************************************************************/
	/*																						  */
	/**										PUBLIC API METHODS        	  					  */
	/*																						  */
	/******************************************************************************************/

    /**
     * @deprecated										Use registerApp() instead. <br>
     * Forces local data update and server registration or update as needed.
     */
    @Deprecated
	public void ensureRegistration() {
		try {
	        registerApp();
        } catch (Exception e) {
           // Like most public methods here, exceptions are reported to the crash log manager
           // instead of thrown. Getters fall back to null, false or -1.
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}

    /**
     * Register to observe the registration status of the device with the Responsys Digital Marketing Cloud.
     *
     * @param	evdeNorListener						The listener to receive the registration response.
     */
        public void registerEvdeNorListener(EvdeNorListener evdeNorListener) {
        try {
            PIORegistrationManager.INSTANCE.registerEvdeNorListener(evdeNorListener);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }
	
	/**
	 * @deprecated
	 * Register to track tap right attribution for the device.
	 * @param engagementListener						The listener to receive engagement responses.
	 */
    @Deprecated
	public void registerEvdeNorEngagementListener(EvdeNorEngagementListener engagementListener) {
	    try {
            // The engagement manager is looked up with mAppContext on every call, as in the other
            // engagement methods.
            PIOEngagementManager.getInstance(mAppContext).registerEvdeNorEngagementListener(engagementListener);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }

    /**
     * Register to observe the registration status of the device with the Push Service.
     *
     * @param	notificationServiceDiscoveryListener						The listener to receive the push service registration response.
     */
    public void registerEvdeNorNotificationServiceDiscoveryListener(EvdeNorNotificationServiceDiscoveryListener notificationServiceDiscoveryListener) {
        try {
            PIORegistrationManager.INSTANCE.registerEvdeNorNotificationServiceDiscoveryListener(notificationServiceDiscoveryListener);
        } catch (Exception e) {
            mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }
	
	/**
	 * @deprecated	Returns Device Profile ID: 		Use getDeviceId instead.   </br>
	 * Returns a unique device id for the particular device
	 */
    @Deprecated
	public String getUUID() {
        try {
            // Delegates to getDeviceId, which reports its own failures and returns null.
            return getDeviceId();
        } catch (Exception e) {
            mCrashLogManager.handleException(e, Thread.currentThread());
            return null;
        }
	}

	/**
	 * Tracks events within the application.
	 *
     * @param eventName								Unique name of the event.
     */
	public void trackEvent(String eventName) {
	    try {
            // Delegates with null extras, so the event carries no extra data.
            trackEvent(eventName, null);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}

    /**
     * Tracks events within the application.
     *
     * @param eventName								Unique name of the event.
     * @param extra                                 Map of extra information to be sent along with the event.
     */
    public void trackEvent(String eventName, Map<String, Object> extra) {
        try {
            PIOEvent event = new PIOEvent();
            // Each event gets a new ID from the event manager and the current session ID before it
            // is queued.
            event.setEventID(PIOEventManager.INSTANCE.generateEventID());
            event.setEventName(eventName);
            event.setSessionID(PIOSessionManager.INSTANCE.getSessionId());
            // The timestamp has millisecond precision and carries the local zone offset.
            event.setTimestamp(PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"));
            // With null extras the event has no extra field. A non-null map is flattened into a
            // URL query string.
            if (extra != null) {
                event.setExtra(PIOCommonUtils.mapToUrlQueryString(extra, false));
            }
            PIOEventManager.INSTANCE.trackEvent(event);
        } catch (Exception e) {
            mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }
	
	/**
	 * Returns external device trackingID
	 * @return {@link String} - for the device trackingID
	 */
	public String getExternalDeviceTrackingID() {
		try {
            return PIOAppConfigManager.INSTANCE.getExternalDeviceTrackingID();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
           return null;
        }
	}
	
	/**
	 * Sets external device trackingID
	 * @param externalDeviceTrackingID - Tracking ID
	 */
	public void setExternalDeviceTrackingID(String externalDeviceTrackingID) {
		try {
            PIOAppConfigManager.INSTANCE.setExternalDeviceTrackingID(externalDeviceTrackingID);
            // The ID is stored before registration is scheduled, so the scheduled registration
            // runs after the new value is in place. The same store-then-register order is used for
            // user ID, advertising ID, preferences and categories.
            registerApp();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}
	
	/**
	 * Register a user with an Responsys Connect user profile.
	 * @param userID	The user account id.
	 */
	public void registerUserId(String userID) {
		try {
            PIOUserManager.INSTANCE.registerUserId(userID);
            registerApp();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}
	
	/**
	 * @deprecated                                      Use trackEngagement instead. </br>
	 * Invokes an engagement handling by tracking event.
	 * @param launchSource								The launch source.
	 */
    @Deprecated
	public void trackEngagement(int launchSource) {
		try {
            // The arguments to the manager's trackEngagement are, in order: launch source,
            // engagement ID, custom text, extras and listener. The overloads here fill in the
            // unused ones with null.
            PIOEngagementManager.getInstance(mAppContext).trackEngagement(launchSource, null, null, null, null);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}

    /**
     * Invokes an engagement handling by tracking event.
     * @param launchSource								The launch source.
     * @param pioEngagementListener                     Listener for engagement response
     */
    public void trackEngagement(int launchSource, EvdeNorEngagementListener pioEngagementListener) {
        try {
            PIOEngagementManager.getInstance(mAppContext).trackEngagement(launchSource, null, null, null, pioEngagementListener);
        } catch (Exception e) {
            mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }
	
	/**
	 * @deprecated                                              Use trackEngagement instead.  </br>
	 * Invokes an engagement handling with launchSource parameter.
	 * @param launchSource								        The launch source.
     * @param eID                                               EngagementID for tracking engagement
	 */
	@Deprecated
	public void trackEngagement(int launchSource, String eID) {
		try {
            PIOEngagementManager.getInstance(mAppContext).trackEngagement(launchSource, eID, null, null, null);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}

    /**
     * Invokes an engagement handling with launchSource parameter.
     * @param launchSource								        The launch source.
     * @param eID                                               EngagementID for tracking engagement
     * @param pioEngagementListener                             Listener for engagement response
     */
    public void trackEngagement(int launchSource, String eID, EvdeNorEngagementListener pioEngagementListener) {
        try {
            PIOEngagementManager.getInstance(mAppContext).trackEngagement(launchSource, eID, null, null, pioEngagementListener);
        } catch (Exception e) {
            mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }

	/**
	 * @deprecated                                              Use trackEngagement instead.  </br>
	 * Invokes an engagement handling with launchSource parameter.
     * @param launchSource								        The launch source.
     * @param eID                                               EngagementID for tracking engagement
	 */
    @Deprecated
	public void trackEngagementSynchronous(int launchSource, String eID) {
		try {
            // Despite the name, this calls the same manager method as trackEngagement(int,
            // String), with a null listener.
            PIOEngagementManager.getInstance(mAppContext).trackEngagement(launchSource,
                                                                             eID,
                                                                             null,
                                                                             null,
                                                                             null);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}
	
	/**
	 * Invokes an engagement handling with launchSource parameter.
     * @param launchSource						The launch source.
     * @param extras						    The extra HashMap for launchSource parameter.
     * @param pioEngagementListener             Listener for engagement response
	 */
	public void trackEngagement(int launchSource, Map<String, String> extras, EvdeNorEngagementListener pioEngagementListener) {
		try {
            PIOEngagementManager.getInstance(mAppContext).trackEngagement(launchSource, null, null, extras, pioEngagementListener);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}
	
	/**
	 * Invokes an engagement handling with launchSource parameter.
	 * @param launchSource						The launch source.
     * @param eID                               EngagementID for tracking engagement
     * @param extras						    The extra HashMap for launchSource parameter.
     * @param pioEngagementListener             Listener for engagement response
     *
	 */
	public void trackEngagement(int launchSource, String eID, Map<String, String> extras, EvdeNorEngagementListener pioEngagementListener) {
		try {
			PIOEngagementManager.getInstance(mAppContext).trackEngagement(launchSource, eID, null, extras, pioEngagementListener);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}
	
	/**
	 * Unregisters a user from an Responsys Connect user profile.
	 */
	public void unregisterUserId() {
		try {
            PIOUserManager.INSTANCE.unregisterUserId();
            registerApp();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}
	
	/**
	 * @deprecated                                      Use trackCustomEngagement instead. </br>
	 * Invokes a custom handling with Custom Event parameter.
	 * @param pushText							        The custom event.
	 */
    @Deprecated
	public void trackCustomEngagement(String pushText) {
		try {
            // Custom engagements are always sent as EVDENOR_ENGAGEMENT_METRIC_OTHER (6), with the
            // text in the custom-text slot.
            PIOEngagementManager.getInstance(mAppContext).trackEngagement(EVDENOR_ENGAGEMENT_METRIC_OTHER, null, pushText, null, null);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}

    /**
     * Invokes a custom handling with Custom Event parameter.
     * @param pushText							        The custom event.
     * @param pioEngagementListener                     Listener for engagement response
     */
    public void trackCustomEngagement(String pushText,  EvdeNorEngagementListener pioEngagementListener) {
        try {
            // Same as the deprecated overload, with the listener passed through.
            PIOEngagementManager.getInstance(mAppContext).trackEngagement(EVDENOR_ENGAGEMENT_METRIC_OTHER, null, pushText, null, pioEngagementListener);
        } catch (Exception e) {
            mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }

    /**
     * <p>
     * Declare a preference with unique name and a type. The declaration is mandatory to allow use of preference. </p>
     *
     * @param name                                      The name of the preference.
     * @param type                                      The type of the preference.
     * @param displayname                               The display name of the preference.
     * @throws ValidationException                      If preference is not valid.
     */
    public void declarePreference(String name, String displayname, EvdeNorPreference.Type type) throws ValidationException {
        try {
            PIOPreferenceManager.INSTANCE.declarePreference(name, displayname, type);
        } catch (Exception e) {
            // Only ValidationException reaches the caller; every other failure is reported and
            // swallowed. The bare "throw e" compiles with only ValidationException declared
            // because of Java 7 precise rethrow, which needs e to be effectively final. Assigning
            // to e in this block would break the throws clause.
            if (e instanceof ValidationException) {
                throw e;
            }
            mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }

    /**
     * Retrieve all the available preferences as list.
     *
     * @return List<EvdeNorPreference>                  The preference object.
     */
    public List<EvdeNorPreference> getPreferences() {
        try {
            return PIOPreferenceManager.INSTANCE.getPreferences();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
            return null;
        }
    }

    /**
     * Gets a preference object for the given name.
     *
     * @param name The name of the preference.
     * @return EvdeNorPreference          The preference object.
     */
    public EvdeNorPreference getPreference(String name) {
        try {
            return PIOPreferenceManager.INSTANCE.getPreference(name);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
           return null;
        }
    }

    /**
     * <p>Sets the value of of the string preference.</p>
     *
     * @param name                                     The name of the preference.
     * @param value                                    The value of the preference.
     * @throws ValidationException                     If preference is not valid.
     *
     * @return boolean                                 (true  - if preference set successfully)
     *                                                 (false - If unable to set preference)
     *                                                 (throw ValidationException - if preference is not valid.)
     */
    public boolean setPreference(String name, String value) throws ValidationException {
        try {
            // Returns false when the value was not saved or when any exception other than
            // ValidationException occurred.
            return setPref(name, value);
        } catch (Exception e) {
            if (e instanceof ValidationException) {
                throw e;
            }
            mCrashLogManager.handleException(e, Thread.currentThread());
            return false;
        }
    }

    /**
     * <p>Sets the value of the long preference with given name.<p/>
     *
     * @param name                                    The name of the preference.
     * @param value                                   The value of the preference.
     * @throws ValidationException                    If preference is not valid.
     *
     * @return boolean                                (true  - if preference set successfully)
     *                                                (false - If unable to set preference)
     *                                                (throw ValidationException - if preference is not valid.)
     */
    public boolean setPreference(String name, long value) throws ValidationException {
        try {
            return setPref(name, value);
        } catch (Exception e) {
            if (e instanceof ValidationException) {
                throw e;
            }
            mCrashLogManager.handleException(e, Thread.currentThread());
            return false;
        }
    }

    /**
     * <p>Sets the value of the double preference with given name.</p>
     *
     * @param name                                    The name of the preference.
     * @param value                                   The value of the preference.
     * @throws ValidationException                    If preference is not valid.
     *
     * @return boolean                                (true  - if preference set successfully)
     *                                                (false - If unable to set preference)
     *                                                (throw ValidationException - if preference is not valid.)
     */
    public boolean setPreference(String name, double value) throws ValidationException {
        try {
            return setPref(name, value);
        } catch (Exception e) {
            if (e instanceof ValidationException) {
                throw e;
            }
            mCrashLogManager.handleException(e, Thread.currentThread());
            return false;
        }
    }

    /**
     * <p>Sets the value of the boolean preference with given name.</p>
     *
     * @param name                                    The name of the preference.
     * @param value                                   The value of the preference.
     * @throws ValidationException                    If preference is not valid.
     *
     * @return boolean                                (true  - if preference set successfully)
     *                                                (false - If unable to set preference)
     *                                                (throw ValidationException - if preference is not valid.)
     */
    public boolean setPreference(String name, boolean value) throws ValidationException {
        try {
            return setPref(name, value);
        } catch (Exception e) {
            if (e instanceof ValidationException) {
                throw e;
            }
            mCrashLogManager.handleException(e, Thread.currentThread());
            return false;
        }
    }

    /**
     * <p>Clears the preference with given name.</p>
     *
     * @param name                                    The name of the preference.
     */
    public void removePreference(String name) {
        try {
            PIOPreferenceManager.INSTANCE.removePreference(name);
            // Unlike setPref, removal always schedules registration, whether or not the name
            // existed.
            registerApp();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }

    /**
     * <p>Clears all previously set preferences.</p>
     */
    public void clearAllPreferences() {
        try {
            PIOPreferenceManager.INSTANCE.clearPreferences();
            // Clearing always schedules registration, even when no preferences were set.
            registerApp();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }

    private boolean setPref(String name, Object value) throws ValidationException {
        // registerApp is scheduled only when the preference manager reports the value as saved. A
        // false result leaves registration untouched and is returned unchanged. A
        // ValidationException skips registration and propagates.
        boolean isPrefSaved = PIOPreferenceManager.INSTANCE.setPreference(name, value);
        if (isPrefSaved) {
            registerApp();
        }
        return isPrefSaved;
    }

	/**
	 * Returns configuration key
	 * @return {@link String} - API key for RI Push classes
	 */
	public String getAPIKey() {
		try {
            return PIOConfigurationManager.INSTANCE.getApiKey();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
           return null;
        }
	}
	
	/**
	 * Returns server trackingID
	 * @return {@link String} - server trackingID for RI Push
	 */
	public String getAccountToken() {
		try {
            return PIOConfigurationManager.INSTANCE.getAccountToken();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
           return null;
        }
	}
	
	/**
	 * Returns advertising ID
	 * @return	{@link String} - advertising ID  for RI Push
	 */
	public String getAdvertisingID() {
		try {
            return PIOAppConfigManager.INSTANCE.getAdvertisingID();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
           return null;
        }
	}
	
	/**
	 * Set advertising ID
	 */
	public void setAdvertisingID(String advertisingID) {
		try {
            PIOAppConfigManager.INSTANCE.setAdvertisingID(advertisingID);
            registerApp();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}
	
	/**
	 * Returns registered user ID
	 * @return {@link String} - User Id  of the registered user.
	 */
	public String getRegisteredUserId() {
		try {
            return PIOUserManager.INSTANCE.getRegisteredUserId();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
           return null;
        }
	}
	
	/**
	 * Returns Verified User ID
	 * @return {@link String} - Verified User ID.
	 */
	public String getVerifiedUserId() {
		try {
            return PIOUserManager.INSTANCE.getVerifiedUserId();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
           return null;
        }
	}
	
	/**
	 * Sets Verified User ID
	 * @param verifiedUserId The User ID registered and validated with the partner.
	 */
	public void setVerifiedUserId(String verifiedUserId) {
		try {
            // Unlike registerUserId, this does not schedule registration.
            PIOUserManager.INSTANCE.setVerifiedUserId(verifiedUserId);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}
	
	/**
	 * Reset engagement ID to a global reset.
	 * @deprecated
	 */
	@Deprecated
	public void resetEID() {
		try {
            PIOEngagementManager.getInstance(mAppContext).resetEID();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}
	
	
	/**
	 * Registers a category name.
	 * @deprecated	
	 */
	@Deprecated
	public void registerCategory(String categoryName) {
		try {
            PIOCategoryManager.INSTANCE.registerCategory(categoryName);
            registerApp();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}
	
	/**
	 * Unregisters a category name.
	 * @deprecated	
	 */
	@Deprecated
	public void unregisterCategory(String categoryName) {
		try {
            PIOCategoryManager.INSTANCE.unregisterCategory(categoryName);
            registerApp();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}
	
	/**
	 * Registers categories from an array of category names.
	 * @deprecated	
	 */
	@Deprecated
	public void registerCategories(List<String> categoryNames, boolean shouldReplace) {
		try {
            PIOCategoryManager.INSTANCE.registerCategories(categoryNames, shouldReplace);
            registerApp();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}
	
	/**
	 * Returns registered categories.
	 * @deprecated	
	 */
	@Deprecated
	public List<String> getRegisteredCategories() {
		try {
            return PIOCategoryManager.INSTANCE.getRegisteredCategories();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
           return null;
        }
	}

	
	/**
	 * Unregisters categories from an array of category names.
	 * @deprecated	
	 */
	@Deprecated
	public void unregisterCategories(List<String> categoryNames) {
		try {
            PIOCategoryManager.INSTANCE.unregisterCategories(categoryNames);
            registerApp();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}

	/**
	 * Unregisters all categories.
	 * @deprecated	
	 */
	@Deprecated
	public void unregisterAllCategories() {
		try {
            PIOCategoryManager.INSTANCE.unregisterAllCategories();
            registerApp();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}


    public void fetchMessagesForMessageCenter(String messageCenterName, PIOMCMessageListener messageListener) throws PIOMCMessageException {
        try {
            mMessageCenterManager.fetchMessagesForMessageCenter(messageCenterName, messageListener);
        } catch (Exception e) {
            if (e instanceof PIOMCMessageException) {
                // PIOMCMessageException is passed to the caller, and all other failures are
                // reported and swallowed.
                throw e;
            }
            mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }
	
	/**
	 * Returns whether the Message Center system is turned on.
	 */
	public boolean isMessageCenterEnabled() {
	    try {
            return mMessageCenterManager.isMessageCenterEnabled();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
            return false;
        }
	}

	/**
     * This is the switch that turns the entire Message Center system on or off.
	 */
	public void setMessageCenterEnabled(boolean isEnabled){
	    try {
            mMessageCenterManager.setMessageCenterEnabled(isEnabled);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}
		
	/**
	 * Removes current device from the Responsys Digital Marketing Cloud.
	 */
	public void unregisterDevice() {
		try {
            unregisterApp();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}

	/**
	 * Manually set the attribution for given intent by storing its engagement key.
	 */
	public void setEngagementId(Intent intent) {
		try {
			PIOEngagementManager.getInstance(mAppContext).storeEngagementKey(intent);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}


	/**
	 * Returns whether the current session is an engagement.
	 */
	public boolean isCurrentSessionAnEngagement() {
		try {
			return PIOEngagementManager.getInstance(mAppContext).isCurrentSessionAnEngagement();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
		// Reached only when the engagement check throws.
		return false;
	}

    /**
     * Overwrite the api key used by EvdeNor.
     * @param apiKey
     */
    public void overwriteApiKey(String apiKey) {
        try {
            // The key is only overwritten. No registration is scheduled here, so it takes effect
            // on the next registerApp.
            PIOConfigurationManager.INSTANCE.overwriteApiKey(apiKey);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }

	}
	
	
	/**
	 * Overwrites the account token used by EvdeNor.
     * @param accountToken
	 */
	public void overwriteAccountToken(String accountToken) {
		try {
            PIOConfigurationManager.INSTANCE.overwriteAccountToken(accountToken);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}

    /**
     * @deprecated
     * Configure method to set Rich Impact API key, account token and other parameters.
     * @param apiKey									Rich Impact customer mapped api-key
     * @param accountToken								Account token for Rich Impact
     * @param googleProjectId                             google project identifier to register
     * @param conversionUrl                             url to track email conversions for given account
     * @param RIAppId                                   app identifier to track email conversions for given account
     * @return boolean 								    for configuration result.
     */
    @Deprecated
	public boolean configure(
            String apiKey,
            String accountToken,
            String googleProjectId,
            String conversionUrl,
            String RIAppId) {
		try {
            PIOConfiguration configuration = new PIOConfiguration();
            configuration.setApiKey(apiKey);
            configuration.setAccountToken(accountToken);
            configuration.setGoogleProjectId(googleProjectId);
            configuration.setConversionUrl(conversionUrl);
            configuration.setRIAppId(RIAppId);

			// No listener is passed. The return value is whatever isConfigured reports as soon as
			// configure returns.
			PIOConfigurationManager.INSTANCE.configure(configuration, null);
			return PIOConfigurationManager.INSTANCE.isConfigured();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
		// Reached only after an exception, so a thrown error reads as not configured.
		return false;
	}

    /**
     * @deprecated
     * Configure method to set Rich Impact API key, account token and other parameters with callback implementation.
     * @param apiKey									Rich Impact customer mapped api-key
     * @param accountToken								Account token for Rich Impact
     * @param googleProjectId                             google project identifier to register
     * @param conversionUrl                             url to track email conversions for given account
     * @param RIAppId                                   app identifier to track email conversions for given account
     * @param accountName                               user friendly name to set
     * @param pioConfigurationListener					respective callback invokes for Rich Impact configuration
     */
    @Deprecated
    public void configure(
            String apiKey,
            String accountToken,
            String googleProjectId,
            String conversionUrl,
            String RIAppId,
            String accountName,
            PIOConfigurationListener pioConfigurationListener) {
		try {
            PIOConfiguration configuration = new PIOConfiguration();
            configuration.setApiKey(apiKey);
            configuration.setAccountToken(accountToken);
            configuration.setGoogleProjectId(googleProjectId);
            configuration.setConversionUrl(conversionUrl);
            configuration.setRIAppId(RIAppId);
            configuration.setAccountName(accountName);

			// This overload returns nothing. The configuration result reaches the caller only
			// through pioConfigurationListener.
			PIOConfigurationManager.INSTANCE.configure(configuration, pioConfigurationListener);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}

    /**
     * Configure method to set Rich Impact API key, account token and other parameters with callback implementation.
     * @param configFileName							name of the config file 's json format
     * @param pioConfigurationListener					respective callback invokes for Rich Impact configuration
     */
    public void configure(
            String configFileName,
            PIOConfigurationListener pioConfigurationListener) {
		try {
            PIOConfigurationManager.INSTANCE.configure(configFileName, pioConfigurationListener);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}

    /**
     * @deprecated						Use configure() and registerApp() instead.</br>
     * This method sets the Rich Impact API key, account token and registers device to Rich Impact
     * Registration will be performed only if configuration is successful.
     * @param apiKey 					Rich Impact customer mapped api-key.
     * @param accountToken 				Account token for Rich Impact.
     * @param googleProjectId             google project identifier.
     * @param conversionUrl             url for tracking conversion URLs
     * @param RIAppId                   app id for the conversion URLs
     */
    @Deprecated
    public void configureAndRegister(
            String apiKey,
            String accountToken,
            String googleProjectId,
            String conversionUrl,
            String RIAppId) {
	    try {
            PIOConfiguration configuration = new PIOConfiguration();
            configuration.setApiKey(apiKey);
            configuration.setAccountToken(accountToken);
            configuration.setGoogleProjectId(googleProjectId);
            configuration.setConversionUrl(conversionUrl);
            configuration.setRIAppId(RIAppId);

            PIOConfigurationManager.INSTANCE.configure(configuration, null);
            // Registration is scheduled only when configuration succeeded. Otherwise the call ends
            // silently.
            if (PIOConfigurationManager.INSTANCE.isConfigured()) {
                registerApp();
            }
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}

    /**
     * @deprecated						Use configure() and registerApp() instead.</br>
     * This method sets the Rich Impact API key, account token and registers device to Rich Impact
     * Registration will be performed only if configuration is successful.
     * @param apiKey 					Rich Impact customer mapped api-key.
     * @param accountToken 				Account token for Rich Impact.
     * @param googleProjectId            google project identifier.
     */
    @Deprecated
    public void configureAndRegister(
            String apiKey,
            String accountToken,
            String googleProjectId) {
	    try {
            PIOConfiguration configuration = new PIOConfiguration();
            configuration.setApiKey(apiKey);
            configuration.setAccountToken(accountToken);
            configuration.setGoogleProjectId(googleProjectId);

            PIOConfigurationManager.INSTANCE.configure(configuration, null);
            // Same rule as the five-argument overload: no registration without a successful
            // configuration.
            if (PIOConfigurationManager.INSTANCE.isConfigured()) {
                registerApp();
            }
        } catch (Exception e) {
            mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}

    /**
     * This method schedules registration of the application, using the stored location setting.
     */
	public void registerApp() {
	    try {
            // The location flag comes from the value last stored by registerApp(boolean).
            PIORegistrationManager.INSTANCE.scheduleRegistration(PIOConfigurationManager.INSTANCE.isUsingLocationForRegistration());
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }

	}

    /**
     * This method stores the location setting and schedules registration of the application.
     *
     * @param useLocationForRegistration Whether we should use location for registration purposes
     */
	public void registerApp(boolean useLocationForRegistration) {
	    try {
            // The setting is stored before scheduling, so later calls to registerApp() with no
            // arguments reuse the same location choice.
            PIOConfigurationManager.INSTANCE.setUseLocationForRegistration(useLocationForRegistration);
            PIORegistrationManager.INSTANCE.scheduleRegistration(useLocationForRegistration);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}

	/**
	 * Unregisters device from RI backend.
	 */
	public void unregisterApp() {
	    try {
            // Unregistration passes the fixed arguments false and null to the registration
            // manager.
            PIORegistrationManager.INSTANCE.unregisterApp(false, null);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}


	/**
	 * Returns a unique device id for the particular device
	 */
	public String getDeviceId() {
		try {
            // The device ID comes from the device profiler's UUID.
            return PIODeviceProfiler.INSTANCE.getUUID();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
           return null;
        }
	}

    /**
     * Sets whether Rsys Web URLs from in-app message hyperlinks are handled by the SDK.
     * When executeRsysWebURL is true, a non-null iamHyperlinkListener is required and gets registered;
     * otherwise the call is ignored.
     */
    public void setExecuteRsysWebUrl(boolean executeRsysWebURL, PIORsysIAMHyperlinkListener iamHyperlinkListener) {
        try {
            // Enabling with a null listener logs an error and returns before the flag is written,
            // so the previous setting is kept. Disabling ignores the listener entirely and does
            // not unregister one set earlier.
            if (executeRsysWebURL) {
                if(iamHyperlinkListener == null) {
                    PIOLogger.e("Callback missing - PIORsysIAMHyperlinkListener");
                    return;
                }
                PIORsysHyperlinkHandler.getInstance(mAppContext).registerIAMHyperlinkListener(iamHyperlinkListener);
            }
            // This step runs for both true and false once the null-listener check has passed.
            PIORsysHyperlinkHandler.getInstance(mAppContext).setExecuteRsysWebUrl(executeRsysWebURL);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }

    public boolean getExecuteRsysWebUrl() {
        try {
            return PIORsysHyperlinkHandler.getInstance(mAppContext).getExecuteRsysWebUrl();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
        // Reached only when reading the flag throws.
        return false;
    }

    /**
     * Use this method to track email conversions on all applicable email communications from
     * Responsys Digital Marketing Cloud.  Raw URLs should be handled by:
     * <p>
     * <p>
     *  *** Activity (or the Application) -> in onCreate() and onNewIntent() </br>
     *      ***   EvdeNorManager.getInstance(this).trackEmailConversion(getIntent())</br>
     * </p>
     *
     */
    public void trackEmailConversion(Intent intent) {
        try {
            trackEmailConversion(intent, null);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}

    /**
     * Use this method to pass in the intent from the activity that was started
     * through a deep link, to track the email conversion.
     * @param intent the intent
     * @param deepLinkListener deep link callback
     */
    public void trackEmailConversion(Intent intent, PIODeepLinkListener deepLinkListener) {
        try {
            PIOEngagementManager.getInstance(mAppContext).trackEmailConversion(intent, deepLinkListener);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}

    /**
     * Getter for ConversionURL
     */
    public String getConversionUrl() {
        try {
            return PIOConfigurationManager.INSTANCE.getConversionUrl();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
        // Reached only when the configuration manager throws.
        return null;
    }

    /**
     * Used to set conversion URL.
     */
    public void setConversionUrl(String conversionUrl) {
        try {
            PIOConfigurationManager.INSTANCE.setConversionUrl(conversionUrl);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}

    /**
     * Getter for RIAppId
     */
    public String getRIAppId() {
        try {
            return PIOConfigurationManager.INSTANCE.getRIAppId();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
           return null;
        }
	}

    /**
     * @param RIAppId                    App ID.
     */
    public void setRIAppId(String RIAppId) {
        try {
            PIOConfigurationManager.INSTANCE.setRIAppId(RIAppId);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}

    /**
     * @param evdeNorSmallIconDrawableId 			Resource id for small icon
     */
    public void setDefaultSmallIcon(int evdeNorSmallIconDrawableId) {
        try {
            PIOAppConfigManager.INSTANCE.setSmallDefaultIcon(evdeNorSmallIconDrawableId);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
	}

    /**
     * @param evdeNorLargeIconDrawableId 			Resource id for large icon
     */
    public void setDefaultLargeIcon(int evdeNorLargeIconDrawableId) {
        try {
            PIOAppConfigManager.INSTANCE.setDefaultLargeIcon(evdeNorLargeIconDrawableId);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }

    /**
     * @return boolean - is broadcast registered
     */
    public boolean getIsBroadcastRegistered() {
        try {
            return PIOAppConfigManager.INSTANCE.getIsBroadcastRegistered();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
        // Reached only when the app config manager throws.
        return false;
    }

    /**
     * Returns false both when the notification manager rejects the category and when an exception
     * occurs.
     */
    public boolean addInteractiveNotificationCategory(PIOInteractiveNotificationCategory category) {
        try {
            return PIONotificationManager.INSTANCE.addInteractiveNotificationCategory(category);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
        return false;
    }

    /**
     * Null means the category was not found or the lookup failed.
     */
    public PIOInteractiveNotificationCategory getInteractiveNotificationCategory(String categoryId) {
        try {
            return PIONotificationManager.INSTANCE.getInteractiveNotificationCategory(categoryId);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
            return null;
        }
    }

    /**
     * False covers both a failed delete and an exception.
     */
    public boolean deleteInteractiveNotificationCategory(String categoryId) {
        try {
            return PIONotificationManager.INSTANCE.deleteInteractiveNotificationCategory(categoryId);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
        // Reached only after an exception.
        return false;
    }

    public void setNotificationsStacked(boolean pushIsNotificationStacked) {
        try {
            PIOAppConfigManager.INSTANCE.setNotificationsStacked(pushIsNotificationStacked);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }

    public boolean getNotificationStacked() {
        try {
            return PIOAppConfigManager.INSTANCE.getNotificationStacked();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
            return false;
        }
    }

    /**
     * Returns the current engagement timestamp
     * @return {@link String} - engagement timestamp.
     */
    public String getEngagementTimestamp() {
        try {
            return PIOEngagementManager.getInstance(mAppContext).getEngagementTimestamp();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
            return null;
        }
    }

    public long getEngagementMaxAge() {
        try {
            // The value is passed through unchanged from the engagement manager.
            return PIOEngagementManager.getInstance(mAppContext).getEngagementMaxAge();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
            // -1 means the max age could not be read.
            return -1;
        }
    }

    public void resetEngagementContext() {
        try {
            PIOEngagementManager.getInstance(mAppContext).resetEngagementContext();
        } catch (Exception e) {
            mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }

    public void fetchRichContentForMessage(String messageId, PIOMCRichContentListener richContentListener)
            throws PIOMCRichContentException {
        try {
           mMessageCenterManager.fetchRichContentForMessage(messageId, richContentListener);
        } catch (Exception e) {
           // Only PIOMCRichContentException is rethrown. Other failures are reported and
           // swallowed.
           if (e instanceof PIOMCRichContentException) {
               throw e;
           }
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }

    public boolean isCrashLoggingEnabled() {
        try {
            // If reading the flag fails, the failure is reported through the same crash log
            // manager.
            return mCrashLogManager.isCrashLoggingEnabled();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
            return false;
        }
    }

    public void setCrashLoggingEnabled(boolean isEnabled) {
        try {
            // A failure while changing the flag is still passed to handleException on this
            // manager.
            mCrashLogManager.setCrashLoggingEnabled(isEnabled);
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }
    
    /**
     * No try/catch here, so exceptions from the in-app manager reach the caller, unlike the
     * wrapped methods above.
     */
    public void setInAppFetchEnabled(boolean isInAppFetchEnabled) {
        PIOInAppMessageManager.getInstance(mAppContext).setInAppMessageFetchEnabled(isInAppFetchEnabled);
    }
    
    /**
     * Called when a user enters the specified geo region.
     *
     * @param region The location object representing the geo fence the user has entered
     * @param completionListener Listener notified when the request completes.
     */
    public void onGeoRegionEntered(PIOGeoRegion region, PIORegionCompletionListener completionListener) {
        // Region callbacks are not wrapped. Exceptions from the region manager propagate to the
        // caller.
        PIORegionManager.getInstance(mAppContext).onGeoRegionEntered(region, completionListener);
    }

    /**
     * Called when a user exits the specified geo region.
     *
     * @param region The location object representing the geo fence the user has exited
     * @param requestListener Listener notified when the request completes.
     */
    public void onGeoRegionExited(PIOGeoRegion region, PIORegionCompletionListener requestListener) {
        PIORegionManager.getInstance(mAppContext).onGeoRegionExited(region, requestListener);
    }

    /**
     * Called when a user enters the specified beacon region.
     *
     * @param beacon The beacon instance that holds beacon details along with beacon trigger type
     * @param requestListener Listener notified when the request completes.
     */
    public void onBeaconRegionEntered(PIOBeaconRegion beacon, PIORegionCompletionListener requestListener) {
        PIORegionManager.getInstance(mAppContext).onBeaconRegionEntered(beacon, requestListener);
    }

    /**
     * Called when a user exits the specified beacon region.
     *
     * @param beacon The beacon instance that holds beacon details along with beacon trigger type
     * @param requestListener Listener notified when the request completes.
     */
    public void onBeaconRegionExited(PIOBeaconRegion beacon, PIORegionCompletionListener requestListener) {
        PIORegionManager.getInstance(mAppContext).onBeaconRegionExited(beacon, requestListener);
    }

    public void setDeviceToken(String token) {
        // TextUtils.isEmpty is true for null as well, so a null token also keeps the stored one.
        if (!TextUtils.isEmpty(token)) {
            //save only if new token is non-empty
            PIODeviceProfiler.INSTANCE.setDeviceToken(token);
        }
    }

    /**
     * Not wrapped, so badge manager exceptions reach the caller.
     */
    public void setBadgeCount(int count, boolean autoCommit, PIOBadgeSyncListener listener) {
        // The badge count is written through the badge manager. autoCommit and the listener are
        // passed on unchanged.
        PIOBadgeManager.getInstance(mAppContext).setBadgeCount(count, autoCommit, true, listener);
    }

    public int getBadgeCount() {
        return PIOBadgeManager.getInstance(mAppContext).getBadgeCount();
    }

    /**
     * Use this method to configure if Message center map should be used for handling app icon badging.
     *
     * @param enabled Set to true to enable Message Center code to manage app icon badging
     */
    public void setMessageCenterBadgingEnabled(boolean enabled) {
        // The badging flag is set through the badge manager instance for the application context.
        PIOBadgeManager badgeManager = PIOBadgeManager.getInstance(mAppContext);
        badgeManager.setBadgingEnabled(enabled);
    }

    /**
     * Reset badge count for the application
     *
     * @param autoCommit Set to true if Push IO code should set app icon badge count directly.
     * @param listener listener to receive callback event for successfully updating badge count on application icon
     */
    public void resetBadgeCount(boolean autoCommit, PIOBadgeSyncListener listener) {
        // A reset is the same call as setBadgeCount with a count of 0.
        PIOBadgeManager.getInstance(mAppContext).setBadgeCount(0, autoCommit, true, listener);
    }

    /**
     * Message center state is reset through a fresh getInstance lookup.
     */
    public void resetMessageCenter() {
        try {
            PIOMessageCenterManager.getInstance(mAppContext).resetMessageCenter();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }

    public void clearInAppMessages() {
        try {
            PIOInAppMessageManager.getInstance(mAppContext).clearAll();
        } catch (Exception e) {
           mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }

    public void clearInteractiveNotificationCategories() {
        try {
            PIONotificationManager.INSTANCE.deleteAllInteractiveNotificationCategories();
        } catch (Exception e) {
            mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }

    /**
     * A failure is reported and treated as not a Responsys push, so the caller falls through to
     * its own handling.
     */
    public boolean isResponsysPush(@NonNull RemoteMessage remoteMessage) {
        try {
            return PIONotificationManager.INSTANCE.isResponsysPush(remoteMessage);
        } catch (Exception e) {
            mCrashLogManager.handleException(e, Thread.currentThread());
        }
        // Reached only after an exception.
        return false;
    }

    /**
     * Failures while handling the message are reported and not rethrown, so the caller cannot tell
     * whether the message was shown.
     */
    public void handleMessage(@NonNull RemoteMessage remoteMessage) {
        try {
            PIONotificationManager.INSTANCE.handleMessage(remoteMessage);
        } catch (Exception e) {
            mCrashLogManager.handleException(e, Thread.currentThread());
        }
    }
}
