/*
 * Holds one event as a string map whose keys are stored lowercase, so lookups, removals and
 * duplicate checks ignore case. put keeps the first value given for a key and drops later ones,
 * which decides which value wins when standard fields and custom data share a key.
 */
package com.oracle.omc.mobile;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class ORAEventMap
{
    private Map<String, String> mEventMap = new HashMap<String, String>();

    public ORAEventMap() { }

    ORAEventMap(final String dcsuri, final String oraTi, final String oraPi, final String oraSys, final String oraDl, final Map<String, String> customData) {
        // Standard fields are put before customData, so a custom key such as "WT.TI" cannot
        // override them.
        put("wt.ets", String.valueOf(System.currentTimeMillis()));
        put("dcsuri", dcsuri);
        put("wt.ti", oraTi);
        put("wt.pi", oraPi);
        put("wt.sys", oraSys);
        put("wt.dl", oraDl);
        putAll(customData);
    }

    ORAEventMap(final String dcsuri, final String oraTi, final String oraPi, final String oraSys, final String oraDl, final String oraEv, final Map<String, String> customData) {
        this(dcsuri, oraTi, oraPi, oraSys, oraDl, customData);
        // wt.ev is put after customData, so a "wt.ev" entry in customData takes precedence over
        // oraEv.
        put("wt.ev", oraEv);
    }

    Map<String, String> getEventMap() {
        return mEventMap;
    }

    String get(final String key) {
        return TextUtils.isEmpty(key) ? null : mEventMap.get(key.toLowerCase(Locale.ENGLISH));
    }

    void remove(final String key) {
        if (TextUtils.isEmpty(key)) {
            return;
        }
        mEventMap.remove(key.toLowerCase(Locale.ENGLISH));
    }

    int size() {
        return mEventMap.size();
    }

    ORAEventMap cloneEventMap() {
        ORAEventMap eventMap = new ORAEventMap();
        // The entries go into a new HashMap, so later puts or removes on either copy leave the
        // other unchanged.
        eventMap.mEventMap = (Map) ((HashMap)this.mEventMap).clone();
        return eventMap;
    }

    void put(final String key, final String value) {
        if (null == key || containsKey(key.toLowerCase(Locale.ENGLISH))) {
            return;
        }
        mEventMap.put(key.toLowerCase(Locale.ENGLISH), value);
    }

    void putAll(final Map<String, String> map) {
        if (null == map) {
            return;
        }
        for (final Map.Entry<String, String> entry : map.entrySet()) {
            // String.valueOf turns a null value into the text "null".
            put(entry.getKey(), String.valueOf(entry.getValue()));
        }
    }

    boolean containsKey(final Object key) {
        return null != key && mEventMap.containsKey(key.toString().toLowerCase(Locale.ENGLISH));
    }
}
