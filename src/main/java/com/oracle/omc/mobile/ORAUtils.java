package com.oracle.omc.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Static helpers shared by the collector: strings, URLs, JSON and local files.
 */
class ORAUtils {

    private static final String UTF_8 = "UTF-8";

    // Prevents instantiating this utility class
    private ORAUtils() { throw new UnsupportedOperationException(); }

    /**
     * Concatenates the parts in order, with no separator; a null part is written as "null".
     */
    static String join(final String... parts) {
        StringBuilder builder = new StringBuilder();
        for (String part : parts) {
            builder.append(part);
        }
        return builder.toString();
    }

    /**
     * The app's versionName, or null when the package can't be read.
     */
    static String getPackageVersion(final Context context, final String moduleId) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ORALog.e("Package not found reading the app version: ", e, ORABaseConfigSettings.DEBUG.getBoolValue(moduleId));
            return null;
        }
    }

    /**
     * One string member per entry; null values are left out.
     */
    static JSONObject mapToJson(final Map<String, String> map, final boolean debugModeEnabled) {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                if (null != entry.getValue()) {
                    json.put(entry.getKey(), entry.getValue());
                }
            } catch (JSONException e) {
                ORALog.e("JSONException converting the event: ", e, debugModeEnabled);
            }
        }
        return json;
    }

    static Map<String, Object> jsonToMap(final JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, json.get(key));
        }
        return map;
    }

    /**
     * Adds each pair, encoded as Uri.getQuery reads it back, to the URL's query: after '?' or,
     * where the URL already has a query, after '&'; a fragment stays after them.
     */
    static String appendQueryString(final String url, final ORAEventMap params, final String moduleId) {
        int fragmentStart = url.indexOf('#');
        String beforeFragment = fragmentStart < 0 ? url : url.substring(0, fragmentStart);
        StringBuilder builder = new StringBuilder(beforeFragment);
        char separator = beforeFragment.contains("?") ? '&' : '?';
        for (Map.Entry<String, String> entry : params.getEventMap().entrySet()) {
            builder.append(separator).append(Uri.encode(entry.getKey()))
                    .append('=').append(Uri.encode(String.valueOf(entry.getValue())));
            separator = '&';
        }
        return builder.append(fragmentStart < 0 ? "" : url.substring(fragmentStart)).toString();
    }

    /**
     * Adds the visitor id as the URL's fragment, where the URL has none.
     */
    static String appendHashString(final String url, final String visitorId) {
        return url.contains("#") ? url : join(url, "#", visitorId);
    }

    /**
     * Splits a query such as a=b&amp;c=d into its decoded pairs; a null query gives an empty map.
     */
    static Map<String, String> fillMapFromQuery(final String query) {
        Map<String, String> map = new HashMap<String, String>();
        if (null == query) {
            return map;
        }
        for (String pair : query.split("&")) {
            int index = pair.indexOf('=');
            if (index > 0) {
                map.put(Uri.decode(pair.substring(0, index)), Uri.decode(pair.substring(index + 1)));
            }
        }
        return map;
    }

    /**
     * URL-decodes an install referrer, then parses its pairs.
     */
    static Map<String, String> fillMapFromUri(final String referrer, final String moduleId) {
        try {
            return fillMapFromQuery(URLDecoder.decode(referrer, UTF_8));
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            ORALog.e("Exception decoding the referrer: ", e, ORABaseConfigSettings.DEBUG.getBoolValue(moduleId));
            return new HashMap<String, String>();
        }
    }

    static void rmDir(final File dir) {
        File[] files = dir.listFiles();
        if (null != files) {
            for (File file : files) {
                if (file.isDirectory()) {
                    rmDir(file);
                } else {
                    file.delete();
                }
            }
        }
        dir.delete();
    }

    static void deleteSharedPreferences(final Context context, final String... names) {
        for (String name : names) {
            context.getSharedPreferences(name, Context.MODE_PRIVATE).edit().clear().apply();
        }
    }
}
