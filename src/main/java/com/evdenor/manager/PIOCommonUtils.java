package com.evdenor.manager;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.evdenor.manager.iam.EvdeNorMessageViewType;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stateless static helpers for query strings, action URL checks, date handling, debug dumps and
 * retry backoff.
 */
public final class PIOCommonUtils {

    /**
     * Added to every PendingIntent's flags: from Android 12 on, one must say whether it is mutable.
     */
    static final int PENDING_INTENT_IMMUTABLE = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;

    /**
     * Converts an InputSteam to its String equivalent
     *
     * @param inputStream Instance of {@link InputStream}
     * @return a {@link String} conversion of input stream
     * @throws IOException
     */
    public static String convertInputStreamToString(InputStream inputStream) throws IOException {
        // Lines are rejoined with "\n", so "\r\n" endings become "\n" and any non-empty result
        // ends with a newline. The reader uses the platform default charset.
        BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = br.readLine()) != null) {
            sb.append(line + "\n");
        }
        // The caller's stream is closed here once reading reaches the end.
        inputStream.close();
        return sb.toString();
    }

    /**
     * Converts a {@link Map} to a url query string
     *
     * @param map             Extra data to insert to query parameters
     * @param includeNullVals flag to indicate whether to include null or empty key value pairs from map
     * @return url query String  or null
     */
    public static String mapToUrlQueryString(Map<String, ? extends Object> map, boolean includeNullVals) {
        // A null map gives null, while an empty map gives an empty string.
        if (map == null) return null;
        StringBuilder sb = new StringBuilder();

        String extra = null;
        for (Map.Entry<String, ? extends Object> entry : map.entrySet()) {
            Object val = entry.getValue();
            if (!includeNullVals) {
                // When null values are excluded, values whose toString() is empty are dropped too,
                // so neither the key nor its "&" appears.
                if (val == null || TextUtils.isEmpty(val.toString())) continue;
            }

            // The separator goes only between pairs, so the result never starts or ends with "&".
            if (sb.length() > 0) sb.append("&");

            try {
                String key = entry.getKey();
                //This check is added to avoid null getting assigned to Strings in URL Query.
                if (val == null || TextUtils.isEmpty(val.toString())) {
                    val = "";
                }
                // URLEncoder turns spaces into '+', so {"a b": 1} becomes "a+b=1".
                extra = String.format("%s=%s", URLEncoder.encode(key, "UTF-8")
                        , URLEncoder.encode(val.toString(), "UTF-8"));
                sb.append(extra);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        PIOLogger.v("PIOCU mTUQS  extra: " + sb.toString());
        return sb.toString();
    }

    /**
     * Inverse of mapToUrlQueryString with typed values. "n=3&on=TRUE&s=x" becomes {n=3 (Long),
     * on=true (Boolean), s="x"}. URLDecoder turns '+' back into a space.
     */
    public static Map<String, Object> urlQueryStringToMap(String urlQueryString) {
        Map<String, Object> map = new HashMap<>();
        String pairs[] = urlQueryString.split("&");
        for (String pair : pairs) {
            int idx = pair.indexOf("=");
            if (idx < 0) continue;
            try {
                String key = URLDecoder.decode(pair.substring(0, idx), "UTF-8");
                String value = null;
                // A pair like "k=" stores k with a null value, because both type checks below
                // reject null.
                if (!pair.endsWith("="))
                    value = URLDecoder.decode(pair.substring(idx + 1), "UTF-8");

                // The numeric check runs before the boolean check. Only the exact words true and
                // false, ignoring case, become Boolean.
                if (isStringNumeric(value)) {
                    Number num = getNumberFromString(value);
                    // The numeric check accepts a lone minus sign, which fails to parse, so "-" is
                    // stored as a String.
                    if (num != null) {
                        map.put(key, num);
                    } else {
                        map.put(key, value);
                    }

                } else if (isStringBoolean(value)) {
                    map.put(key, Boolean.parseBoolean(value));
                } else {
                    map.put(key, value);
                }

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        return map;
    }

    private static boolean isRTL() {
        return isRTL(Locale.getDefault());
    }

    /**
     * Direction is judged from the first character of the locale's display name in the default
     * locale.
     */
    private static boolean isRTL(Locale locale) {
        final int directionality = Character.getDirectionality(locale.getDisplayName().charAt(0));
        return directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT ||
                directionality == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC;
    }

    /**
     * Accepts an optional leading minus, then digits with at most one default-locale decimal
     * separator. "-12.5" passes in a '.' locale, but "1.2.3", "1,000" and "1e5" do not.
     */
    private static boolean isStringNumeric(String str) {
        DecimalFormatSymbols decimalFormatSymbols = DecimalFormatSymbols.getInstance();
        char minusSign = decimalFormatSymbols.getMinusSign();
        //For RTL phones getMinusSign is returning '-' but the actual minus sign typed by user is '؜-'
        if (isRTL() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1) minusSign = '-';

        if (TextUtils.isEmpty(str) || (!Character.isDigit(str.charAt(0)) &&
                !(str.charAt(0) == minusSign))) return false;
        boolean isDecimalSeparatorFound = false;
        char localeDecimalSeparator = decimalFormatSymbols.getDecimalSeparator();
        // Index 0 is already checked, so a leading decimal separator is rejected.
        for (char c : str.substring(1).toCharArray()) {
            if (!Character.isDigit(c)) {
                if (c == localeDecimalSeparator && !isDecimalSeparatorFound) {
                    isDecimalSeparatorFound = true;
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    private static Number getNumberFromString(String str) {
        try {
            // Uses the default locale, the same locale that supplied the separator in
            // isStringNumeric, so accepted strings parse consistently. Whole numbers come back as
            // Long and others as Double.
            NumberFormat numberFormat = NumberFormat.getInstance(Locale.getDefault());
            return numberFormat.parse(str);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    private static boolean isStringBoolean(String str) {
        return !TextUtils.isEmpty(str) && ("true".equalsIgnoreCase(str) || "false".equalsIgnoreCase(str));
    }

    /**
     * Extracts the app id from device token scheme
     *
     * @param originalUrl original scheme
     * @return appId
     */
    static String getSchemeAppId(String originalUrl) {
        // "pio-ABC123" gives "ABC123". The prefix match is case-sensitive, and "pio-" alone gives
        // null.
        if (TextUtils.isEmpty(originalUrl)) return null;
        if (!originalUrl.startsWith("pio-")) return null;
        if (originalUrl.length() <= "pio-".length()) return null;
        String appId = originalUrl.substring(originalUrl.indexOf("pio-")
                + "pio-".length());
        PIOLogger.v("PIOCU schemeAppId: " + appId);
        return appId;
    }

    /**
     * Checks whether in scheme starts with pio and its app id is present and valid
     *
     * @param context  application context
     * @param scheme input scheme
     * @return true if scheme is valid, false otherwise
     */
    public static boolean isSchemeValid(Context context, String scheme) {
        // Any exception raised while validating, including during configuration loading, counts as
        // an invalid scheme.
        try {
            String appId = getSchemeAppId(scheme);
            return !TextUtils.isEmpty(appId) && isAppIdValid(context, appId);

        } catch (Exception e) {
            PIOLogger.v("PIOCU Invalid scheme: " + scheme);
            PIOLogger.v("PIOCU " + e.getMessage());
            return false;
        }
    }

    /**
     * Checks whether given app id is same as the app id present in the binary's config file
     *
     * @param context application context
     * @param appId   input app id
     * @return true if app id is valid, false otherwise
     */
    private static boolean isAppIdValid(Context context, String appId) {
        EvdeNorManager piom = EvdeNorManager.getInstance(context);
        String apiKey = piom.getAPIKey();
        PIOLogger.v("CU apiKey: " + apiKey);

        //so we should go ahead and configure the sdk if apiKey is null
        if (TextUtils.isEmpty(apiKey)) {
            PIOConfigurationManager configurationManager = PIOConfigurationManager.INSTANCE;
            String configFileName;
            String accountTemplateIdentifier = configurationManager.getAccountName();
            // With an account name set, the file read is "<account>_" followed by the default
            // name.
            if (!TextUtils.isEmpty(accountTemplateIdentifier))
                configFileName = accountTemplateIdentifier + "_" + EvdeNorConstants.DEFAULT_CONFIG_FILE_NAME;
            else
                configFileName = EvdeNorConstants.DEFAULT_CONFIG_FILE_NAME;

            // init must run before configure, and the key is read again afterwards because
            // configure is what fills it.
            configurationManager.init(context);
            configurationManager.configure(configFileName, null);
            apiKey = piom.getAPIKey();
        }

        String appIdFrmCfg = null;
        if (!TextUtils.isEmpty(apiKey)) {
            appIdFrmCfg = apiKey;
            // A key with an underscore is reduced to its first part. If the key has more than one
            // underscore that part is null, and validation fails.
            if (apiKey.contains("_"))
                appIdFrmCfg = getAppIdFromApiKey(apiKey);
            PIOLogger.v("CU appId: " + appIdFrmCfg);
        } else {
            return false;
        }

        // The app IDs must match exactly, including case.
        return (!TextUtils.isEmpty(appId) && !TextUtils.isEmpty(appIdFrmCfg)) && appIdFrmCfg.equals(appId);

    }

    /**
     * Validates if the uri contains an action and uri is not null and also valid
     *
     * @param applicationContext application context
     * @param undecodedUri       passed in uri
     * @return true if uri's scheme, authority and uri are valid, false otherwise
     */
    public static boolean isValidActionUrl(Context applicationContext, Uri undecodedUri) {
        PIOLogger.v("CU iVAU: " + undecodedUri);

        if (undecodedUri == null) return false;

        String scheme = undecodedUri.getScheme();
        PIOLogger.v("CU scheme: " + scheme);
        boolean isSchemeValid = isSchemeValid(applicationContext, scheme);
        if (isSchemeValid) {
            PIOLogger.v("CU iSV");
            String uri = undecodedUri.toString();
            String authority = undecodedUri.getAuthority();
            PIOLogger.v("CU uri_auth: " + authority);
            // Only the authority "show_iam" is accepted, matched exactly.
            if (TextUtils.isEmpty(authority) || !authority.equals("show_iam")) return false;

            return !TextUtils.isEmpty(uri);
        }

        return false;
    }

    /**
     * "ABC_x" gives "ABC". "A_B_C", "ABC" and "ABC_" give null, because split drops the trailing
     * empty part. "_x" gives "".
     */
    public static String getAppIdFromApiKey(String apiKey) {
        String[] apiKeyParts = apiKey.split("_");
        if (apiKeyParts.length == 2) {
            return apiKeyParts[0];
        }
        return null;
    }

    /**
     * Converts an implicit service intent to an explicit one targeting the Google Play services
     * or Amazon device messaging package.
     *
     * @param context              context
     * @param implicitInputIntent the intent that needs to be explicit
     * @return null if no matching service is found
     */
    public static Intent createExplicitFromImplicitIntent(Context context,
                                                   Intent implicitInputIntent) {

        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> resolveInfos = pm.queryIntentServices(implicitInputIntent, 0);
        if (resolveInfos == null || resolveInfos.size() < 1) {
            return null;
        }

        Intent explicitIntent = null;
        // Only the first service from the Google Play services or Amazon device messaging package
        // is used. Other packages are skipped, so the result is null if neither is present.
        for (ResolveInfo info : resolveInfos) {

            String packageName = info.serviceInfo.packageName;
            if (packageName == null) continue;

            if (packageName.equals("com.google.android.gms") || packageName.equals("com.amazon.device.messaging")) {
                String className = info.serviceInfo.name;
                ComponentName cName = new ComponentName(packageName, className);
                // The copy keeps the implicit intent's action, data and extras. Only the component
                // is added.
                explicitIntent = new Intent(implicitInputIntent);
                explicitIntent.setComponent(cName);
                return explicitIntent;
            }
        }

        return explicitIntent;
    }

    /**
     * Converts the dp value to pixel value using display metrics
     *
     * @param context application Context
     * @param dp      dp values to be converted
     * @return pixels value
     */
    public static int dpToPx(Context context, int dp) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Adding 0.5 before truncating rounds to the nearest pixel. 3dp at density 1.5 gives 4.5 +
        // 0.5, which is 5. 10dp at 2.625 gives 26.75, which truncates to 26.
        int px = (int) (dp * displayMetrics.density + 0.5);
        return px;
    }

    /**
     * Matches the enum's toString() ignoring case. Any other text gives null.
     */
    public static EvdeNorMessageViewType getIAMViewType(String viewTypeOriginalStr) {
        if (viewTypeOriginalStr.equalsIgnoreCase(EvdeNorMessageViewType.ALERT.toString())) {
            return EvdeNorMessageViewType.ALERT;

        } else if (viewTypeOriginalStr.equalsIgnoreCase(EvdeNorMessageViewType.FULLSCREEN.toString())) {
            return EvdeNorMessageViewType.FULLSCREEN;

        } else if (viewTypeOriginalStr.equalsIgnoreCase(EvdeNorMessageViewType.BANNER.toString())) {
            return EvdeNorMessageViewType.BANNER;
        }

        return null;
    }

    public static Date getDate(String dtStr, String formatStr) throws ParseException {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat(formatStr, Locale.getDefault());
        //Do not set timezone, it will calculate time from utc automatically
        // adjusting gmt offset of the formatter
        Date dt = formatter.parse(dtStr);
        PIOLogger.v("PIOCU gD dt: " + dt.getTime());

        return dt;
    }

    static String getCurrentDateAsISO8601Str() {
       // Formatted in the device's default time zone, not UTC.
       return getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
    }

    static String getCurrentDateStr(String formatStr) {
        String dt = getDateAsString(new Date(), formatStr);
        PIOLogger.v("PIOCU gCDS dt: " + dt);
        return dt;
    }

    static String getDateAsUTCString(Date dtTodate, String formatStr) {
        return getDateAsString(dtTodate, formatStr, TimeZone.getTimeZone("UTC"));
    }

    static String getDateAsString(Date dtTodate, String formatStr) {
        return getDateAsString(dtTodate, formatStr, TimeZone.getDefault());
    }

    private static String getDateAsString(Date dtToDate, String formatStr, TimeZone timeZone) {
        // A new formatter is made per call because SimpleDateFormat is not thread-safe.
        SimpleDateFormat formatter = new SimpleDateFormat(formatStr, Locale.getDefault());
        formatter.setTimeZone(timeZone);
        String dt = formatter.format(dtToDate);
        PIOLogger.v("PIOCU gDAS dt: " + dt);
        return dt;
    }

    /**
     * Compares two dates
     *
     * @param dateStr1 first date
     * @param dateStr2 second date
     * @return an integer result of the comparison
     */
    public static Integer compareTimestamp(String dateStr1, String dateStr2) {
        try {
            Date dt1 = getDate(dateStr1, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            Date dt2 = getDate(dateStr2, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            return dt1.compareTo(dt2);

        } catch (ParseException e) {
            e.printStackTrace();
        }

        return null;
    }

    static Integer compareTimestamp(Date dt1, Date dt2) {
        return dt1.compareTo(dt2);
    }

    /**
     * Dumps the contents of the intent for preliminary debugging purposes
     *
     * @param intent intent which needs to be dumped
     */
    static void dumpIntent(Intent intent) {
        if (intent == null) return;
        PIOLogger.v("PIOCU dI dumping intent...");
        PIOLogger.v("PIOCU dI Action: " + intent.getAction());
        PIOLogger.v("PIOCU dI Data: " + intent.getDataString());
        PIOLogger.v("PIOCU dI Type: " + intent.getType());
        PIOLogger.v("PIOCU dI Package: " + intent.getPackage());
        PIOLogger.v("PIOCU dI Scheme: " + intent.getScheme());
        PIOLogger.v("PIOCU dI --- ---");

        Set<String> categories = intent.getCategories();
        if (categories != null) {
            Iterator<String> iterator = categories.iterator();
            PIOLogger.v("PIOCU dI dumping categories...");
            while (iterator.hasNext()) {
                PIOLogger.v("PIOCU dI [ " + iterator.next() + " ]");
            }
            PIOLogger.v("PIOCU dI --- ---");
        }

        Bundle extras = intent.getExtras();
        if (extras != null) {
            Set<String> keys = extras.keySet();
            Iterator<String> iterator = keys.iterator();
            PIOLogger.v("PIOCU dI dumping extras...");
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Each extra value is logged through its toString().
                PIOLogger.v("PIOCU dI [" + key + " = " + extras.get(key) + "]");
            }
        }
    }

    /**
     * Dumps the contents of the map, for preliminary debugging purpose
     *
     * @param map Input HashMap which needs to be dumped
     */
    static <K, V> void dumpMap(Map<K, V> map) {
        if (map == null) return;
        PIOLogger.v("PIOCU dM dumping map...");
        for (Map.Entry<K, V> entry : map.entrySet()) {
            PIOLogger.v("PIOCU dM " + entry.getKey() + " : " + entry.getValue());
        }
    }

    /**
     * Dumps the contents of the array, for preliminary debugging purpose
     *
     * @param strArray Input array which needs to be dumped
     */
    static void dumpArray(Object[] strArray) {
        if (strArray == null) return;
        PIOLogger.v("PIOCU dA dumping array...");
        for (int i = 0; i < strArray.length; i++) {
            PIOLogger.v("PIOCU dA " + strArray[i]);
        }

    }

    /**
     * Checks whether permission is already granted or not
     *
     * @param applicationContext instance of app context
     * @param permission         permission name to check
     * @return true if permission is granted, false otherwise
     */
    static boolean hasPermission(Context applicationContext, String permission) {
        // PERMISSION_GRANTED = 0, PERMISSION_DENIED = -1
        return ContextCompat.checkSelfPermission(applicationContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    static boolean hasPermission(Context applicationContext, PIOPermission permission) {
        return hasPermission(applicationContext, permission.getName());
    }

    /**
     * Checks whether given permission name is declared in AndroidManifest file or not.
     * If permission is not declared then even if to request it, result will be always denied
     *
     * @param applicationContext pass a not-null context instance
     * @param permissionNameStr  name of permission to check
     * @return true if declared, false otherwise
     */
    static boolean isPermissionDeclaredInManifest(Context applicationContext, String permissionNameStr) {
        if (applicationContext == null) {
            PIOLogger.d("PIOCU iPD context is null");
            return false;
        }

        PackageManager pkgMgr = applicationContext.getPackageManager();
        try {
            PackageInfo packageInfo = pkgMgr.getPackageInfo(applicationContext.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (packageInfo != null) {
                String[] permissions = packageInfo.requestedPermissions;
                PIOCommonUtils.dumpArray(permissions);
                if (permissions != null && permissions.length > 0) {
                    for (String p : permissions) {
                        if (p.equalsIgnoreCase(permissionNameStr)) {
                            return true;
                        }
                    }
                } else {
                    return false;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            PIOLogger.e("PIOCU iPD Error listing permissions for package: " + applicationContext.getPackageName());
            PIOLogger.e("PIOCU iPD " + e.getMessage());
        }
        return false;
    }

    /*
    * Checks for FCM SDK
    * */
    static boolean hasFCM() {
        boolean hasFCM = false;
        try {
            // Resolving the class literal throws NoClassDefFoundError when Firebase is absent at
            // runtime. That error is caught below as a Throwable.
            Class<?> fcmClazz = FirebaseMessaging.class;
            hasFCM = fcmClazz != null;

        } catch (Throwable e) {
            hasFCM = false;
            PIOLogger.v("PIOCU hF FCM library not found: " + e.getMessage());
        }

        return hasFCM;
    }

    /*
    * Checks for GCM SDK
    * */
    static boolean hasGCM() {
        boolean hasGcm = false;
        try {
            // Looked up by name so the check needs no compile-time dependency on GCM.
            Class<?> gcmClazz = Class.forName("com.google.android.gms.gcm.GoogleCloudMessaging");
            hasGcm = true;

        } catch (Throwable e) {
            hasGcm = false;
            PIOLogger.v("PIOCU hG GCM library not found: " + e.getMessage());
        }

        return hasGcm;
    }

    // Logs the string through PIOLogger.d() in chunks of at most 1000 characters
    static void printToLog(String trace) {
        int maxLogSize = 1000;
        // 2500 characters are logged as 1000, 1000 and 500. An empty string logs nothing.
        for (int start = 0; start < trace.length(); start += maxLogSize) {
            int end = Math.min(trace.length(), start + maxLogSize);
            PIOLogger.d(trace.substring(start, end));
        }
    }

    public static String optString(JSONObject json, String name) {
        return optString(json, name, null);
    }

    /**
     * Returns the fallback when json is null, or when the key is missing or holds JSON null. Other
     * values come back as strings, so 5 gives "5".
     */
    static String optString(JSONObject json, String name, String fallback) {

        String stringToReturn = fallback;
        if (json == null) return stringToReturn;

        if (!json.isNull(name)) {
            stringToReturn = json.optString(name, null);
        }

        return stringToReturn;
    }

    /**
     * Returns the time interval between given two dates
     *
     * @param start    starting date
     * @param end      end date
     * @param timeUnit the time unit to return in
     * @return time unit interval
     */
    static long getDateInterval(Date start, Date end, TimeUnit timeUnit) {
        // Returns -1 if either date is null. An end before start gives a negative result.
        if (start == null || end == null) return -1;
        long interval = end.getTime() - start.getTime();
        // Conversion truncates, so 1999 ms in SECONDS is 1.
        return timeUnit.convert(interval, TimeUnit.MILLISECONDS);
    }

    /**
     * Exponential backoff with jitter. The base is 100 * 2^index, moved up or down by up to the
     * base itself, and the result is never below 100.
     */
    static long getWaitTime(int index) {
        int SEED_BACKOFF = 100;

        // SEED_BACKOFF * 2^(index) +/- (random)
        long waitTime = ((long) Math.pow(2, index)) * SEED_BACKOFF;
        double randomValue = Math.random();
        // Deviation is less than the base, so subtracting it always leaves at least 1 before the
        // floor of 100.
        int deviation = ((int) Math.floor(randomValue * waitTime));
        // The same random value decides the deviation and, through the parity of its first decimal
        // digit, the sign. With index 3 and a random value of 0.37, the base is 800, the deviation
        // 296 and the digit 3 is odd, giving 1096. A value of 0.25 gives 800 - 200 = 600.
        int parity = ((int) Math.floor(randomValue * 10)) & 1;

        waitTime = (parity == 0 ? waitTime - deviation : waitTime + deviation);
        if (waitTime < 0) waitTime = Long.MAX_VALUE;

        waitTime = Math.min((Math.max(waitTime, SEED_BACKOFF)), Long.MAX_VALUE);
        return waitTime;
    }

    static String toCSV(@NonNull List<String> eventTags) {
        return toString(eventTags, ',');
    }

    static String toCSV(@NonNull String[] eventTags) {
        return toCSV(Arrays.asList(eventTags));
    }

    /**
     * The delimiter goes only between items. A null list gives "", and null items appear as
     * "null".
     */
    static String toString(List<String> eventTags, char delimiter) {
        StringBuilder b = new StringBuilder();
        if (eventTags != null) {
            for (int i = 0; i < eventTags.size(); i++) {
                b.append(eventTags.get(i));
                if (i != eventTags.size()-1)
                    b.append(delimiter);
            }
        }

        return b.toString();
    }

    static String[] csvToArray(String csv) {
        if (!TextUtils.isEmpty(csv)) {
            // "a,b" gives ["a","b"], and "a,," gives ["a"] because trailing empties are dropped.
            // Spaces are kept.
            return csv.split(",");
        }

        return null;
    }

    /**
     * Searches only URIs that pass isValidActionUrl. Keys stay encoded and are compared ignoring
     * case, values are decoded, and the last matching key wins.
     */
    static String findKVPairInUri(@NonNull Uri uri, String toFindkey, Context context) {
        String reqdValue = null;
        if(uri != null && isValidActionUrl(context, uri)) {
            String query = uri.getEncodedQuery();
            if (query == null) return null;
            String[] pairs = query.split("&");
            try {
                for (String pair : pairs) {
                    int idx = pair.indexOf("=");
                    if (idx < 0) continue;
                    String key = pair.substring(0, idx);
                    String value = Uri.decode(pair.substring(idx + 1));
                    if(!TextUtils.isEmpty(key) && toFindkey.equalsIgnoreCase(key))
                        reqdValue = value;
                }
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        return reqdValue;
    }

    static void dumpMessage(RemoteMessage remoteMessage) {
        PIOLogger.v("PIOCU dMsg -- New Message --");
        PIOLogger.v("PIOCU dMsg ID: " + remoteMessage.getMessageId());
        PIOLogger.v("PIOCU dMsg Type: " + remoteMessage.getMessageType());
        PIOLogger.v("PIOCU dMsg From: " + remoteMessage.getFrom());
        PIOLogger.v("PIOCU dMsg To: " + remoteMessage.getTo());
        PIOLogger.v("PIOCU dMsg Collapse Key: " + remoteMessage.getCollapseKey());
        PIOLogger.v("PIOCU dMsg Sent time: " + remoteMessage.getSentTime());
        PIOLogger.v("PIOCU dMsg Priority: " + remoteMessage.getPriority());
        dumpMap(remoteMessage.getData());
        PIOLogger.v("PIOCU dMsg --- ---");
    }

    static HashMap<String, String> jsonToMap(@NonNull String jsonStr) throws JSONException {
        JSONObject jObj = new JSONObject(jsonStr);
        return jsonToMap(jObj);
    }

    static HashMap<String, String> jsonToMap(@NonNull JSONObject jObj) {
        HashMap<String, String> extras = new HashMap<>();

        Iterator<String> keys = jObj.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            // JSON null values become null entries, and nested objects or arrays are stored as
            // their JSON text.
            String val = optString(jObj, key);
            extras.put(key, val);
        }

        return extras;
    }
}
