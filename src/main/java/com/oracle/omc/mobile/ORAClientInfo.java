package com.oracle.omc.mobile;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.WebSettings;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Class to provide the client device information for inclusion in the events.
 * 
 */
final class ORAClientInfo
{
    /* Object to get location if enabled */
    private static volatile ORALocationManager sLocationManager;

    /**
     * Built once on first use and shared by every caller. getClientInfo returns this same
     * instance, so a later call changes the map an earlier caller still holds.
     */
    private static volatile Map<String, String> sDeviceInfo;

    private static volatile String sUserAgent;

    private static String sModuleId;

    private static final String UNKNOWN = "unknown";

    private static final String SDK_VERSION_NAME = "6.40";

    /**
     * Keeps getUserAgent from returning null when initialize never ran or got a null context.
     */
    static
    {
        sUserAgent = UNKNOWN;
    }

    private ORAClientInfo()
    {

    }

    /**
     * With a null context nothing is set, but the current user agent is still logged.
     */
    static void initialize(Context appContext, String moduleId)
    {
        if (null != appContext)
        {
            sModuleId = moduleId;

            initClientInfo(appContext);

            sUserAgent = generateUserAgentString(appContext);
        }
        ORALog.d("UserAgentString: " + sUserAgent, ORABaseConfigSettings.DEBUG.getBoolValue(sModuleId));
    }

    /**
     * Refreshes the values that can change between events (country, orientation, location, device
     * id) on the shared map each call. Synchronized so two callers never modify the HashMap at the
     * same time.
     */
    static synchronized Map<String, String> getClientInfo(Context context)
    {
        initClientInfo(context);

        sDeviceInfo.put("wt.g_co", getCountryCode(context));

        sDeviceInfo.put("wt.i_ornt", getOrientation(context));

        if (ORABaseConfigSettings.SEND_UNIQUE_ID_ENABLED.getBoolValue(sModuleId)) 
        {
            sDeviceInfo.put("wt.d_id", getUniqueId(context));
        } 
        else 
        {
            // Removing the key keeps an earlier id out of later events once the setting is turned
            // off.
            if (sDeviceInfo.containsKey("wt.d_id")) 
            {
                sDeviceInfo.remove("wt.d_id");
            }
        }
        return sDeviceInfo;
    }

    @SuppressLint("HardwareIds")
    private static String getUniqueId(Context context) 
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Generate the user-agent string
     */
    private static String generateUserAgentString(Context context)
    {
        String androidVersion = "Android " + getOsVersion();
        String systemLanguage = getSystemLanguageAndRegion();
        String deviceModel = getDeviceModel();
        String webKitVersion = getWebKitVersion(context);
        // Example: "OracleInfinityClientLibrary/6.40+(App_Android);(Linux; Android 13; en-US; ACME
        // X1) AppleWebKit/537.36 (KHTML, like Gecko) Mobile". The last argument carries its own
        // leading space.
        String uaFormat = "OracleInfinityClientLibrary/%s+(App_Android);(Linux; %s; %s; %s) AppleWebKit/%s (KHTML, like Gecko)%s";
        return String.format(uaFormat, SDK_VERSION_NAME, androidVersion, systemLanguage, deviceModel, webKitVersion, isPhone(context) ? " Mobile" : "");
    }

    private static boolean isPhone(Context context)
    {
        // SMALL and NORMAL screens, and an UNDEFINED size of 0, count as phones. LARGE and XLARGE
        // do not.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Fetch the system language and country.
     * 
     * @return system language, <lang>-<COUNTRY_CODE> or unknown if it cannot be determined.
     */
    @SuppressWarnings("deprecation")
    private static String getSystemLanguageAndRegion()
    {
        try
        {
            String lang = null;
            final Configuration configuration = Resources.getSystem().getConfiguration();
            // The locale list exists only from API 24. Its first entry is the primary locale.
            final Locale systemLanguage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getSystemLocale(configuration) : getSystemLocaleLegacy(configuration);
            // Example: "en-US". An empty country gives "en-", which is not empty and is returned
            // as is.
            lang = systemLanguage.getLanguage() + "-" + systemLanguage.getCountry().toUpperCase();

            if (!TextUtils.isEmpty(lang))
            {
                return lang;
            }
        }
        catch (RuntimeException e)
        {
            ORALog.e("RuntimeException determining system language: ", e, ORABaseConfigSettings.DEBUG.getBoolValue(sModuleId));
        }
        return UNKNOWN;
    }

    @SuppressWarnings("deprecation")
    private static Locale getSystemLocaleLegacy(Configuration config)
    {
        return config.locale;
    }

    @TargetApi(Build.VERSION_CODES.N)
    private static Locale getSystemLocale(Configuration config)
    {
        return config.getLocales().get(0);
    }

    /**
     * Fetch the version of WebKit the WebView is based on.
     * 
     * @return WebKit version, "unknown" if it cannot be found in the default user agent,
     *         or <tt>null</tt> below API level 17.
     */
    private static String getWebKitVersion(Context context)
    {
        // Captures the text between "AppleWebKit/" and " (KHTML", e.g. "537.36".
        final String REGEX = "AppleWebKit\\/(.*)\\ \\(KHTML";
        Pattern pattern = Pattern.compile(REGEX);

        // WebSettings.getDefaultUserAgent exists only from API 17.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
        {
            Matcher matcher = pattern.matcher(WebSettings.getDefaultUserAgent(context));

            if (matcher.find() && matcher.groupCount() > 0)
            {
                return matcher.group(1);
            }
        }
        else
        {
            // String.format prints a null argument as "null", so the user agent then reads
            // "AppleWebKit/null".
            return null;
        }
        return UNKNOWN;
    }

    /**
     * Static device fields are computed only once. Geo fields are re-evaluated on every call, so a
     * change to REPORT_LOCATION_ENABLED applies to the next event.
     */
    private static void initClientInfo(Context context)
    {
        if (null == sDeviceInfo)
        {
            sDeviceInfo = new HashMap<String, String>();
            sDeviceInfo.put("wt.co", ORAConstants.TRUE);
            sDeviceInfo.put("wt.dm", getDeviceModel());
            sDeviceInfo.put("wt.os", getOsVersion());
            sDeviceInfo.put("wt.av", getApplicationVersion(context));
            sDeviceInfo.put("wt.a_nm", getApplicationName(context));
            sDeviceInfo.put("wt.a_dc", getSimOperatorName(context));
            sDeviceInfo.put("wt.ul", getLocaleLanguage());
            sDeviceInfo.put("wt.uc", getLocaleCountry());
            sDeviceInfo.put("wt.sr", getScreenResolution(context));
            sDeviceInfo.put("wt.sdk_v", SDK_VERSION_NAME);
        }

        if (ORABaseConfigSettings.REPORT_LOCATION_ENABLED.getBoolValue(sModuleId))
        {
            addGeoData(context);
        }
        else
        {
            removeGeoData();
        }
    }

    /**
     * Fetch the application name.
     * 
     * @param context
     *            The application context
     * @return The application name or "unknown" if it cannot be determined
     */
    static String getApplicationName(Context context)
    {
        String appName = null;

        // Check if the name was set in the library settings
        appName = ORABaseConfigSettings.APP_NAME.getStringValue(sModuleId);

        try
        {
            // If not found in the library settings, then query for the name
            if (TextUtils.isEmpty(appName))
            {
                final ApplicationInfo applicationInfo = context.getApplicationInfo();
                int stringId = applicationInfo.labelRes;

                // A literal label has no resource id; it is left to the package manager below.
                if (0 != stringId)
                {
                    appName = context.getString(stringId);
                }
                if (TextUtils.isEmpty(appName))
                {
                    appName = context.getPackageManager().getApplicationLabel(applicationInfo).toString();
                }
            }
        }
        catch (RuntimeException e)
        {
            // Any lookup failure, including an unresolvable label resource, ends in "unknown".
            ORALog.d("RuntimeException determining application name: ", e, ORABaseConfigSettings.DEBUG.getBoolValue(sModuleId));
        }

        return (TextUtils.isEmpty(appName)) ? UNKNOWN : appName;
    }

    /**
     * Get the user-agent string for this application.
     */
    static String getUserAgent()
    {
        return sUserAgent;
    }

    /**
     * Determine the connection type. One of WiFi, 2G, 3G, 4G or unknown.
     * 
     * @return The connection type
     */
    static String getConnectionType(Context context)
    {
        // Only the active network is reported. Cellular connections are then classified by
        // subtype.
        String connectionTypeFound;
        try
        {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            NetworkInfo activeNetwork = null;
            if (cm != null)
            {
                activeNetwork = cm.getActiveNetworkInfo();
            }
            if (null == activeNetwork)
            {
                ORALog.d("Network is not available. Will return: \"unknown\"", ORABaseConfigSettings.DEBUG.getBoolValue(sModuleId));                
                return UNKNOWN;
            }
            int networkType = activeNetwork.getType();

            if (networkType == ConnectivityManager.TYPE_WIFI)
            {
                connectionTypeFound = "WiFi";
            }
            else if (networkType == ConnectivityManager.TYPE_MOBILE)
            {
                // For mobile networks the type is replaced by the subtype, a
                // TelephonyManager.NETWORK_TYPE_* value.
                networkType = activeNetwork.getSubtype();
                connectionTypeFound = getNetworkType(networkType);
            }
            else
            {
                // Any other connectivity type, such as Ethernet or Bluetooth, reports "unknown".
                ORALog.e("Error determining connection type. unknown network type. Unidentified network connected", ORABaseConfigSettings.DEBUG.getBoolValue(sModuleId));
                connectionTypeFound = UNKNOWN;
            }
        }
        catch (RuntimeException e)
        {
            ORALog.e("RuntimeException determining connection type. unknown network type: ", e, ORABaseConfigSettings.DEBUG.getBoolValue(sModuleId));
            connectionTypeFound = UNKNOWN;
        }
        ORALog.v("Network connection type found: \"" + connectionTypeFound + "\"", ORABaseConfigSettings.DEBUG.getBoolValue(sModuleId));
        return connectionTypeFound;
    }

    /**
     * Expects sDeviceInfo to exist already. It is called only from initClientInfo after the map is
     * built.
     */
    private static void removeGeoData()
    {
        sDeviceInfo.remove("wt.g_lat");

        sDeviceInfo.remove("wt.g_long");

        sDeviceInfo.remove("wt.gc");
    }

    /**
     * The location manager is created once, with the first context and module id, and reused after
     * that.
     */
    private static void addGeoData(Context context)
    {
        if(null == sLocationManager) 
        { 
            sLocationManager = new ORALocationManager(context, sModuleId);
        }

        // A null location sets all three fields to "unknown" rather than dropping them.
        Location lastFoundLocation = sLocationManager.getLocation();
        sDeviceInfo.put("wt.g_lat", getGeoLatitudeValue(lastFoundLocation));
        sDeviceInfo.put("wt.g_long", getGeoLongitudeValue(lastFoundLocation));
        sDeviceInfo.put("wt.gc", getGeoLocationValue(lastFoundLocation));
    }

    /**
     * Convert coordinates to a string value.
     * 
     * @param location
     *            - a location coordinate.
     * @return string of the format "lat,long".
     */
    private static String getGeoLocationValue(Location location)
    {
        // Example: "37.774900,-122.419400".
        return (location == null) ? 
                                    UNKNOWN : 
                                              String.format("%s,%s", getGeoLatitudeValue(location), getGeoLongitudeValue(location));
    }

    /**
     * Convert the latitude in the location variable into a string.
     * 
     * @return The latitude with 6 decimal places, or "unknown"
     */
    private static String getGeoLatitudeValue(Location location)
    {
        return (location == null) ? 
                                    UNKNOWN : 
                                              formatCoordinate(location.getLatitude());
    }

    /**
     * Convert the longitude in the location variable into a string.
     * 
     * @return The longitude with 6 decimal places, or "unknown"
     */
    private static String getGeoLongitudeValue(Location location)
    {
        return (location == null) ? 
                                    UNKNOWN : 
                                              formatCoordinate(location.getLongitude());
    }

    /**
     * Format the coordinate value.
     * 
     * @return The coordinate with 6 decimal places
     */
    private static String formatCoordinate(double coordinate)
    {
        // Locale.US forces a period as the decimal separator. A comma locale would give
        // "37,774900", which would also clash with the comma separator in wt.gc.
        return String.format(Locale.US, "%.6f", coordinate);
    }

    /**
     * Fetch the application version.
     * 
     * @param context
     *            The application context
     * @return The application version or "unknown" if it cannot be determined
     */
    private static String getApplicationVersion(Context context)
    {
        String version = null;
        version = ORABaseConfigSettings.APP_VERSION.getStringValue(sModuleId);

        if (TextUtils.isEmpty(version)) 
        {
            try 
            {
                version = ORAUtils.getPackageVersion(context, sModuleId);
            } 
            catch (RuntimeException e) 
            {
                ORALog.e("RuntimeException determining application version from label resource: ", e, ORABaseConfigSettings.DEBUG.getBoolValue(sModuleId));
            }
        }
        return (TextUtils.isEmpty(version)) ? UNKNOWN : version;
    }

    /**
     * The orientation of the device
     * 
     * @return landscape, portrait or unknown
     */
    private static String getOrientation(Context context)
    {
        // Only the rotation is used, not the screen's width and height.
        final Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        final int rotation = display.getRotation();
        switch (rotation)
        {
        case Surface.ROTATION_0:
        case Surface.ROTATION_180:
            return "portrait";

        case Surface.ROTATION_90:
        case Surface.ROTATION_270:
            return "landscape";
        default:
            return UNKNOWN;
        }

    }

    /**
     * Gets the current device's model.
     * 
     * @return The device's model.
     */
    private static String getDeviceModel()
    {
        String model = null;
        try
        {
            // Example: manufacturer "acme" with model "acme X1" or model "X1" both give "ACME X1".
            String deviceModel = Build.MODEL;
            if (!TextUtils.isEmpty(Build.MODEL))
            {
                model = Build.MODEL;
                deviceModel = Build.MODEL.replaceAll(Build.MANUFACTURER, "").trim();
                model = Build.MANUFACTURER.toUpperCase() + " " + deviceModel;
            }
            else
            {
                // An empty model returns "unknown" without the manufacturer prefix.
                return UNKNOWN;
            }
        }
        catch (RuntimeException e)
        {
            ORALog.e("RuntimeException fetching device model: ", e, ORABaseConfigSettings.DEBUG.getBoolValue(sModuleId));
        }

        return (TextUtils.isEmpty(model)) ? UNKNOWN : model;
    }

    /**
     * Gets the operating system's version.
     * 
     * @return The version number of the Android release running on this device
     */
    private static String getOsVersion()
    {
        String osVersion = null;

        try
        {
            osVersion = Build.VERSION.RELEASE;
        }
        catch (RuntimeException e)
        {
            ORALog.e("RuntimeException fetching OS version: ", e, ORABaseConfigSettings.DEBUG.getBoolValue(sModuleId));
        }

        return (TextUtils.isEmpty(osVersion)) ? UNKNOWN : osVersion;
    }

    /**
     * Gets the name of the carrier that provides service for the SIM in the phone, or the network operator if there is no SIM.
     * 
     * @return The name of the SIM carrier, or the network operator on the phone, or "unknown"
     */
    private static String getSimOperatorName(Context context)
    {
        String operatorName = null;

        try
        {
            // A missing telephony service makes this null. The NullPointerException that follows
            // is caught and yields "unknown".
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            operatorName = telephonyManager.getSimOperatorName();

            // If the telephony operator name is empty (ie - this device does not have a sim), attempt to get
            // the network operator name
            if (TextUtils.isEmpty(operatorName))
            {
                operatorName = telephonyManager.getNetworkOperatorName();
            }
        }
        catch (RuntimeException e)
        {
            ORALog.e("RuntimeException getting SIM operator: ", e, ORABaseConfigSettings.DEBUG.getBoolValue(sModuleId));
        }

        return (TextUtils.isEmpty(operatorName)) ? UNKNOWN : operatorName;
    }

    /**
     * Gets the current device's locale language.
     * 
     * @return The locale's language or "unknown"
     */
    private static String getLocaleLanguage()
    {
        String localeLanguage = null;

        try
        {
            // This is a display name in the default locale, e.g. "English", not a code. It is
            // cached once in the device map.
            localeLanguage = Locale.getDefault().getDisplayLanguage();
        }
        catch (RuntimeException e)
        {
            ORALog.e("RuntimeException determining user locale language: ", e, ORABaseConfigSettings.DEBUG.getBoolValue(sModuleId));
        }

        return (TextUtils.isEmpty(localeLanguage)) ? UNKNOWN : localeLanguage;
    }

    /**
     * Gets the current device's locale country.
     * 
     * @return The locale's country
     */
    private static String getLocaleCountry()
    {
        String localeCountry = null;

        try
        {
            // This is a display name, e.g. "United States", unlike the ISO code sent as wt.g_co.
            localeCountry = Locale.getDefault().getDisplayCountry();
        }
        catch (RuntimeException e)
        {
            ORALog.e("RuntimeException determining user locale country: ", e, ORABaseConfigSettings.DEBUG.getBoolValue(sModuleId));
        }

        return (TextUtils.isEmpty(localeCountry)) ? UNKNOWN : localeCountry;
    }

    /**
     * Gets the current device's screen resolution in pixels.
     * 
     * @return The current device's screen resolution in the format "widthxheight" or "unknown"
     */
    private static String getScreenResolution(Context context)
    {
        int horizPixels = 0;
        int vertPixels = 0;
        String resolution = null;
        DisplayMetrics dm = new DisplayMetrics();

        try
        {
            WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            // Below API 17 dm stays at zero width and height, so the result is "unknown".
            if (manager != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            {
                // Real metrics include system decoration such as the navigation bar, e.g.
                // "1080x2400".
                manager.getDefaultDisplay().getRealMetrics(dm);
            }
            horizPixels = dm.widthPixels;
            vertPixels = dm.heightPixels;
            if ((0 < horizPixels) && (0 < vertPixels))
            {
                resolution = horizPixels + "x" + vertPixels;
            }
        }
        catch (RuntimeException e)
        {
            ORALog.e("RuntimeException determining screen resolution: ", e, ORABaseConfigSettings.DEBUG.getBoolValue(sModuleId));
        }

        return (TextUtils.isEmpty(resolution)) ? UNKNOWN : resolution;
    }

    /**
     * Translate the network type.
     * 
     * @param networkType
     *            Network type
     * @return Returns a general network type to differentiate between 2G, 3G, 4G and fails to differentiate between flavors of the same.
     */
    private static String getNetworkType(int networkType)
    {
        // Subtypes not listed here, such as NETWORK_TYPE_NR, report "unknown".
        switch (networkType)
        {
        // 2G
        case TelephonyManager.NETWORK_TYPE_1xRTT:
        case TelephonyManager.NETWORK_TYPE_CDMA:
        case TelephonyManager.NETWORK_TYPE_EDGE:
        case TelephonyManager.NETWORK_TYPE_IDEN:
        case TelephonyManager.NETWORK_TYPE_GPRS:
            return "2G";

        // 3G
        case TelephonyManager.NETWORK_TYPE_EVDO_0:
        case TelephonyManager.NETWORK_TYPE_EVDO_A:
        case TelephonyManager.NETWORK_TYPE_EVDO_B:
        case TelephonyManager.NETWORK_TYPE_EHRPD:
        case TelephonyManager.NETWORK_TYPE_HSDPA:
        case TelephonyManager.NETWORK_TYPE_HSPA:
        case TelephonyManager.NETWORK_TYPE_HSPAP:
        case TelephonyManager.NETWORK_TYPE_HSUPA:
        case TelephonyManager.NETWORK_TYPE_UMTS:
            return "3G";

        case TelephonyManager.NETWORK_TYPE_LTE:
            return "4G";

        default:
            return UNKNOWN;
        }
    }

    /**
     * Get the Country code for the connected network.
     * 
     * @return country code or "unknown"
     */
    private static String getCountryCode(Context context)
    {
        String country = null;
        try
        {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // This is a lowercase ISO code such as "us". It is empty when the device is not
            // registered on a network, and it is re-read on every getClientInfo call.
            country = telephonyManager.getNetworkCountryIso();
        }
        catch (RuntimeException e)
        {
            ORALog.e("RuntimeException determining country code: ", e, ORABaseConfigSettings.DEBUG.getBoolValue(sModuleId));
        }
        return (TextUtils.isEmpty(country)) ? UNKNOWN : country;
    }
}
