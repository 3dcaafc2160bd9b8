/*
 * Keeps app-declared preferences, each a key with a label and a STRING, NUMBER or BOOLEAN type,
 * and persists their values through EvdeNorPersistenceManager under prefixed keys. init must run
 * first, since it creates both the in-memory declaration map and the persistence manager. A key
 * must be declared in the running process before setPreference will store it. Declarations live
 * only in memory, while values, labels, types and number subtypes are written to storage. Reads
 * rebuild preferences from storage alone, and provideContext turns every stored preference into
 * one JSON string for the registration context.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import com.evdenor.manager.exception.ValidationException;
import com.evdenor.manager.preferences.EvdeNorPreference;
import com.evdenor.manager.preferences.EvdeNorPreference.Type;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single-constant enum acting as the one shared instance, so all callers see the same declarations
 * and persistence manager.
 */
enum PIOPreferenceManager implements PIOContextProviderListener {
    INSTANCE;

    // Constants for Prefix Keys
    private static final String PREFIX_PREFS = "PREFS_";
    /**
     * A stored preference uses up to four entries, e.g. key age gives PREFS_age for the value,
     * PREFSLABEL_age, PREFSTYPE_age and, for numbers, PREFSNUMTYPE_age; the character after PREFS
     * differs in each prefix, so no prefix is a startsWith match for another.
     */
    private static final String PREFIX_PREFS_LABEL = "PREFSLABEL_";
    private static final String PREFIX_PREFS_TYPE = "PREFSTYPE_";
    private static final String PREFIX_PREFS_NUMBER_TYPE = "PREFSNUMTYPE_";

    /**
     * Accepts 1 to 25 ASCII letters, digits or underscores: user_age passes, while user-age or any
     * 26-character key fails.
     */
    private static final String PREFERENCE_KEY_VALIDATOR = "^([a-zA-Z0-9_]{1,25})$";
    private static final String EMPTY = "";
    private Context mContext;
    private EvdeNorPersistenceManager mEvdeNorPersistenceManager;
    /**
     * Declarations from declarePreference, keyed by preference key; held only in memory, so they
     * must be made again in each new process before setPreference accepts those keys.
     */
    private Map<String, EvdeNorPreference> mPreferenceTempHolder;

    /**
     * Must be called before any other method; calling it again replaces the context and
     * persistence manager and drops all declarations.
     */
    public void init(Context context) {
        this.mContext = context;
        mPreferenceTempHolder = new HashMap<>();
        mEvdeNorPersistenceManager = new EvdeNorPersistenceManager(context);
    }

    /**
     * Answers only REGISTER requests; every other context type yields null.
     */
    @Override
    public Map<String, String> provideContext(PIOContextType contextType) {
        switch (contextType) {
            case REGISTER:
                return getRegistrationContext();

            default:
                return null;
        }
    }

    /**
     * Get Registration Context
     *
     * @return Context Data
     */
    private Map<String, String> getRegistrationContext() {
        // Null here signals that init has not run.
        if (mContext == null) {
            PIOLogger.w("PIOPrefM gRC Context missing.. call init");
            return null;
        }
        Map<String, String> regContext = new HashMap<>();
        JSONObject jsonObj = new JSONObject();
        // Reads from storage only, so keys that were declared but never given a value are left
        // out.
        List<EvdeNorPreference> prefs = getPreferences();
        if (prefs != null) {
            for (EvdeNorPreference pref : prefs) {
                String key = pref.getKey();
                Object value = pref.getValue();
                // Fill JSON Object
                try {
                    // JSONObject.put rejects values such as a non-finite double; such a failure
                    // skips only that key and the rest are still added.
                    jsonObj.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        // With no stored preferences the map is returned empty rather than holding an empty npref
        // entry; with age=30 and name "Ann" stored, npref holds a JSON object with both pairs.
        if(jsonObj.length()>0){
            regContext.put("npref", jsonObj.toString());
        }

        return regContext;
    }

    /**
     * Declare Preference that the app will use
     *
     * @param key   Key String
     * @param label Label String
     * @param type  Preference Type
     * @throws ValidationException Throws Invalid Params Exception
     */
    protected void declarePreference(String key, String label, EvdeNorPreference.Type type) throws ValidationException {
        // Checks run in the order key, label, type, so the first failing one names the exception.
        if (!isValidKey(key)) {
            throw new ValidationException("Invalid Key");
        }
        if (!isValidLabel(label)) {
            throw new ValidationException("Invalid Label");
        }
        if (type == null) {
            throw new ValidationException("Invalid Type");
        }

        // Create Preference
        EvdeNorPreference tempPreference = new EvdeNorPreference();
        // Redeclaring a key replaces its earlier label and type in the map; nothing reaches
        // storage until setPreference.
        tempPreference.setKey(key);
        tempPreference.setLabel(label);
        tempPreference.setType(type);

        // Add the temp Preference obj to memory map - not persisted
        mPreferenceTempHolder.put(key, tempPreference);
    }

    /**
     * Set Preference for the given key
     *
     * @param key   Key String
     * @param value Value Object
     * @return Success / Failure as true/false
     * @throws ValidationException Throws Invalid Params Exception if any
     */
    protected boolean setPreference(String key, Object value) throws ValidationException {
        PIOLogger.v("PIOPrefM key: " + key + ", value: " + value);
        // An undeclared key returns false without throwing, even if an earlier process stored a
        // value for it.
        if (mPreferenceTempHolder.containsKey(key)) {
            PIOLogger.v("PIOPrefM mPreferenceTempHolder.containsKey");
                if (isValidKey(key)) {
                    PIOLogger.v("PIOPrefM isValidKey");
                    EvdeNorPreference declaredPreference = mPreferenceTempHolder.get(key);
                    Type declaredPrefType = declaredPreference.getType();
                    // Null or a mismatched class is rejected here, e.g. Integer 5 for a BOOLEAN
                    // preference, which guarantees each cast below matches the value's class.
                    if (!isValueOfTypeDeclared(declaredPrefType, value)) {
                        throw new ValidationException("value type different from the type declared.");
                    }

                    // The success of each write is tracked separately, so the result is true only
                    // when the type, value, subtype (for numbers) and label writes all succeed.
                    boolean isTypePersisted = mEvdeNorPersistenceManager.putString(PREFIX_PREFS_TYPE + key, declaredPrefType.toString());
                    boolean isValuePersisted = false;
                    if (declaredPrefType == Type.STRING) {
                        isValuePersisted = mEvdeNorPersistenceManager.putString(PREFIX_PREFS + key, (String) value);
                    } else if (declaredPrefType == Type.NUMBER) {
                        boolean isValueTypePersisted = false;
                        // The subtype name, Double, Integer or Long, is stored beside the value so
                        // reads can pick the matching typed getter.
                        if (value instanceof Double) {
                            isValuePersisted = mEvdeNorPersistenceManager.putDouble(PREFIX_PREFS + key, (double) value);
                            isValueTypePersisted = mEvdeNorPersistenceManager.putString(PREFIX_PREFS_NUMBER_TYPE + key, Double.class.getSimpleName());
                        } else if (value instanceof Integer) {
                            isValuePersisted = mEvdeNorPersistenceManager.putInt(PREFIX_PREFS + key, (int) value);
                            isValueTypePersisted = mEvdeNorPersistenceManager.putString(PREFIX_PREFS_NUMBER_TYPE + key, Integer.class.getSimpleName());
                        } else {
                            // Only a Long reaches this branch, since the type check admits just
                            // Long, Double and Integer.
                            isValuePersisted = mEvdeNorPersistenceManager.putLong(PREFIX_PREFS + key, (long) value);
                            isValueTypePersisted = mEvdeNorPersistenceManager.putString(PREFIX_PREFS_NUMBER_TYPE + key, Long.class.getSimpleName());
                        }
                        // A number counts as persisted only if both its value and its subtype
                        // entry were written.
                        isValuePersisted = isValuePersisted && isValueTypePersisted;


                    } else if (declaredPrefType == Type.BOOLEAN) {
                        isValuePersisted = mEvdeNorPersistenceManager.putBoolean(PREFIX_PREFS + key, (Boolean) value);
                    }
                    // The label comes from the current declaration, so a changed label in a new
                    // declaration overwrites the stored one on the next set.
                    boolean isLabelPersisted = mEvdeNorPersistenceManager.putString(PREFIX_PREFS_LABEL + key, declaredPreference.getLabel());
                    PIOLogger.v("PIOPrefM isValuePersisted: " + isValuePersisted + ",isLabelPersisted: " + isLabelPersisted + ",isTypePersisted: " + isTypePersisted);
                    return (isValuePersisted && isLabelPersisted && isTypePersisted);
                } else {
                    throw new ValidationException("Invalid Key");
                }
        }
        return false;
    }

    /**
     * Get Preference for the given Key
     *
     * @param key Key String
     * @return Push IO Preference
     */
    protected EvdeNorPreference getPreference(String key) {
        PIOLogger.v("PIOPrefM gP key: " + key);
        // The value, label and type entries must all exist, otherwise null; the number subtype
        // entry is not required here.
        if (!mEvdeNorPersistenceManager.containsKey(PREFIX_PREFS + key) ||
                !mEvdeNorPersistenceManager.containsKey(PREFIX_PREFS_LABEL + key) ||
                !mEvdeNorPersistenceManager.containsKey(PREFIX_PREFS_TYPE + key)) {
            return null;
        }
        // Restores the type from the string written by setPreference.
        Type type = Type.valueOf(mEvdeNorPersistenceManager.getString(PREFIX_PREFS_TYPE + key));
        EvdeNorPreference preference = new EvdeNorPreference();
        preference.setKey(key);
        preference.setType(type);
        if (type == Type.STRING) {
            preference.setValue(mEvdeNorPersistenceManager.getString(PREFIX_PREFS + key));
        } else if (type == Type.NUMBER) {
            //Check number type i.e. Integer /Double or Large number
            String numberType = mEvdeNorPersistenceManager.getString(PREFIX_PREFS_NUMBER_TYPE + key);
            // Subtype names are compared ignoring case; a NUMBER entry with a missing or unknown
            // subtype never has setValue called.
            if (Long.class.getSimpleName().equalsIgnoreCase(numberType)) {
                preference.setValue(mEvdeNorPersistenceManager.getLong(PREFIX_PREFS + key));
            } else if (Double.class.getSimpleName().equalsIgnoreCase(numberType)) {
                preference.setValue(mEvdeNorPersistenceManager.getDouble(PREFIX_PREFS + key));
            } else if (Integer.class.getSimpleName().equalsIgnoreCase(numberType)) {
                preference.setValue(mEvdeNorPersistenceManager.getInt(PREFIX_PREFS + key));
            }
        } else if (type == Type.BOOLEAN) {
            preference.setValue(mEvdeNorPersistenceManager.getBoolean(PREFIX_PREFS + key));
        }

        preference.setLabel(mEvdeNorPersistenceManager.getString(PREFIX_PREFS_LABEL + key));
        return preference;
    }

    /**
     * Retrieve All Preferences
     *
     * @return List of Preferences Key, Value pairs
     */
    protected List<EvdeNorPreference> getPreferences() {
        PIOLogger.v("PIOPrefM gP Get All EvdeNor Preferences");
        Map<String, EvdeNorPreference> allPreferences = new HashMap<>();
        // Walks every stored entry and merges the up to three prefixed entries per key into one
        // preference; PREFSNUMTYPE_ and any unprefixed entries match none of the checks and are
        // skipped.
        Map<String, ?> persistedEntries = mEvdeNorPersistenceManager.getAll();
        PIOLogger.v("PIOPrefM Size: " + persistedEntries.size());
        Set<? extends Entry<String, ?>> allEntrySet = persistedEntries.entrySet();

        for (Entry<String, ?> entry : allEntrySet) {
            String key = entry.getKey();
            PIOLogger.v("PIOPrefM gP key: " + key);
            if (key.startsWith(PREFIX_PREFS) ||
                    key.startsWith(PREFIX_PREFS_LABEL) ||
                    key.startsWith(PREFIX_PREFS_TYPE)) {

                // Get value of this key
                Object valueObj = entry.getValue();
                //Remove prefix from Key
                key = removePrefix(key);
                // key is now bare, e.g. PREFSLABEL_age has become age, so entries for one
                // preference meet under the same map key.
                EvdeNorPreference preference = null;
                if (allPreferences.containsKey(key)) {
                    preference = allPreferences.get(key);
                } else {
                    preference = new EvdeNorPreference();
                    preference.setKey(key);
                }
                // Rebuilds each full prefixed key and compares it with the stored one to decide
                // which field this entry fills.
                if (entry.getKey().equals(PREFIX_PREFS + key)) {
                    preference.setValue(valueObj);
                } else if (entry.getKey().equals(PREFIX_PREFS_LABEL + key)) {
                    preference.setLabel(String.valueOf(valueObj));
                } else if (entry.getKey().equals(PREFIX_PREFS_TYPE + key)) {
                    preference.setType(Type.valueOf(String.valueOf(valueObj)));
                }
                //Reload Long and Double values according to the stored number type
                if (preference.getType() == Type.NUMBER) {
                    // Runs after every entry once the type is known, so whatever order the map
                    // yields, a Long or Double value ends up read through its typed getter;
                    // Integer values keep the raw stored object.
                    String numberType = mEvdeNorPersistenceManager.getString(PREFIX_PREFS_NUMBER_TYPE + preference.getKey());
                    if (Long.class.getSimpleName().equalsIgnoreCase(numberType)) {
                        preference.setValue(mEvdeNorPersistenceManager.getLong(PREFIX_PREFS + preference.getKey()));
                    } else if (Double.class.getSimpleName().equalsIgnoreCase(numberType)) {
                        preference.setValue(mEvdeNorPersistenceManager.getDouble(PREFIX_PREFS + preference.getKey()));
                    }
                }
                PIOLogger.v("PIOPrefM gP key: " + key + ", pref: " + preference.getValue());
                allPreferences.put(key, preference);
            }
        }

        // List order follows HashMap iteration, not declaration or storage order.
        return new ArrayList<>(allPreferences.values());
    }

    /**
     * Remove Preference for Key
     *
     * @param key Key String
     */
    protected void removePreference(String key) {
        // Clears both storage and the declaration, so the key must be declared again before it can
        // be set.
        removePref(key);
        mPreferenceTempHolder.remove(key);
    }

    private void removePref(String key) {
        // Each of the four entries is removed only if present, so a partly stored preference is
        // still cleared.
        if (mEvdeNorPersistenceManager.containsKey(PREFIX_PREFS + key)) {
            mEvdeNorPersistenceManager.remove(PREFIX_PREFS + key);
        }
        if (mEvdeNorPersistenceManager.containsKey(PREFIX_PREFS_NUMBER_TYPE + key)) {
            mEvdeNorPersistenceManager.remove(PREFIX_PREFS_NUMBER_TYPE + key);
        }
        if (mEvdeNorPersistenceManager.containsKey(PREFIX_PREFS_LABEL + key)) {
            mEvdeNorPersistenceManager.remove(PREFIX_PREFS_LABEL + key);
        }

        if (mEvdeNorPersistenceManager.containsKey(PREFIX_PREFS_TYPE + key)) {
            mEvdeNorPersistenceManager.remove(PREFIX_PREFS_TYPE + key);
        }
    }

    /**
     * Clear all Preferences
     */
    protected void clearPreferences() {
        // Only keys that getPreferences finds in storage are removed; all declarations are dropped
        // regardless.
        List<EvdeNorPreference> prefs = getPreferences();
        for (EvdeNorPreference pref : prefs) {
            removePref(pref.getKey());
        }
        mPreferenceTempHolder.clear();
    }

    private String removePrefix(String key) {
        // At most one branch applies since the prefixes never share a startsWith match; replaceAll
        // treats the prefix as a regex, which here holds only letters and underscores, e.g.
        // PREFSTYPE_age gives age.
        if (key.startsWith(PREFIX_PREFS_LABEL)) {
            return key.replaceAll(PREFIX_PREFS_LABEL, EMPTY).trim();
        } else if (key.startsWith(PREFIX_PREFS)) {
            return key.replaceAll(PREFIX_PREFS, EMPTY).trim();
        } else if (key.startsWith(PREFIX_PREFS_TYPE)) {
            return key.replaceAll(PREFIX_PREFS_TYPE, EMPTY).trim();
        }
        return key;
    }

    private boolean isValidKey(String key) {
        // Null and empty keys fail before the pattern is compiled.
        if (!TextUtils.isEmpty(key)) {
            Pattern pattern = Pattern.compile(PREFERENCE_KEY_VALIDATOR);
            Matcher matcher = pattern.matcher(key);
            return matcher.matches();
        }
        return false;
    }

    private boolean isValueOfTypeDeclared(Type type, Object value) {
        // Null never matches any declared type.
        if (value == null) {
            return false;
        }

        if (type == Type.BOOLEAN) {
            return value instanceof Boolean;
        } else if (type == Type.NUMBER) {
            // Other Number classes such as Short or Float are rejected.
            return value instanceof Long || value instanceof Double || value instanceof Integer;
        } else if (type == Type.STRING) {
            return value instanceof String;
        }
        return false;
    }

    private boolean isValidLabel(String label) {
        // Labels must be 1 to 1024 characters; null and empty fail.
        return !TextUtils.isEmpty(label)
                && label.length() <= 1024;
    }
}
