/*
 * Wraps one named, app-private SharedPreferences file of string values. Each store name used
 * elsewhere, such as ORASession or ORAReferrerStore, is a separate file.
 */
package com.oracle.omc.mobile;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

final class ORASharedPrefsManager {
    private final SharedPreferences mSharedSettings;

    ORASharedPrefsManager(String storeKey, Context context) {
        mSharedSettings = context.getSharedPreferences(storeKey, Context.MODE_PRIVATE);
    }

    /**
     * apply updates memory at once and writes to disk in the background, so contains and get see
     * the value immediately.
     */
    void set(String key, String value) {
        SharedPreferences.Editor settingsEditor = mSharedSettings.edit();
        settingsEditor.putString(key, value);
        settingsEditor.apply();
    }

    boolean contains(String key) {
        return mSharedSettings.contains(key);
    }

    /**
     * A missing key reads as an empty string; use contains or getOrElse to tell the two apart.
     */
    String get(String key) {
        return mSharedSettings.getString(key, "");
    }

    Map<String, String> getAll() {
        //Have to suppress warning here as there is no generic way of getting all the
        //stored settings from SharedPrefs.
        //noinspection unchecked
        return (Map<String, String>) mSharedSettings.getAll();
    }

    void delete() {
        mSharedSettings.edit().clear().apply();
    }

    String getOrElse(String key, String alternate) {
        return mSharedSettings.getString(key, alternate);
    }
}
