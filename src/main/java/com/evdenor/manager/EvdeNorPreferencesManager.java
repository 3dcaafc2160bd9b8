/*
 * Declares preferences in memory with key, label and type, then writes them to the persistence
 * manager when a declared key is given a value. Each preference is stored as separate entries:
 * PREFS_ plus key holds the value, PREFSLABEL_ the label, PREFSTYPE_ the type name, and
 * PREFSNUMTYPE_ records Long or Double for numbers. declarePreference must come before
 * setPreference, which returns false for undeclared keys. getPreference rebuilds one preference
 * from its entries, while getPreferences scans every stored entry and groups them by the key left
 * after stripping the prefix.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evdenor.manager.exception.ValidationException;
import com.evdenor.manager.preferences.EvdeNorPreference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class EvdeNorPreferencesManager {
	private static final String EMPTY = "";

	/**
	 * This string contains a regular expression that validates the preference key. Only a to z (case insensitive), 0 to
	 * 9 numbers, and underscore characters are allowed. Length needs to be greater than 0, less than or equal to 25.
	 */
	private static final String PREFERENCE_KEY_VALIDATOR = "^([a-zA-Z0-9_]{1,25})$";

	private static final String TAG = "evdenor";


	private static final String PREFIX_PREFS = "PREFS_";
	private static final String PREFIX_PREFS_LABEL = "PREFSLABEL_";
	private static final String PREFIX_PREFS_TYPE = "PREFSTYPE_";

	private static final String PREFIX_PREFS_NUMBER_TYPE = "PREFSNUMTYPE_";

	private EvdeNorPersistenceManager mEvdeNorPersistenceManager;	

	/**
	 * Declarations kept only in this instance; the constructor does not reload them from storage,
	 * so a new instance must declare a key again before setPreference can write it.
	 */
	private Map<String,EvdeNorPreference> mPreferenceTempHolder = new HashMap<String,EvdeNorPreference>();

	public EvdeNorPreferencesManager(Context context) {
		mEvdeNorPersistenceManager = new EvdeNorPersistenceManager(context);	
	}

	/* Storing string, numbers, and booleans to preferences
	 * Only strings, numbers, and boolean supported
	 * @returns 
	 * 			true : if success
	 * 			false: if something goes wrong
	 */
	protected boolean setPreference(String key, Object value) throws ValidationException {
		Log.d(TAG, "PPM key: "+ key +", value: "+ value);

		// An undeclared key returns false without validation and without throwing.
		if(mPreferenceTempHolder.containsKey(key)) {
			Log.d(TAG, "PPM mPreferenceTempHolder.containsKey");
			if(!isValidKey(key)) {
				throw new ValidationException("Invalid Key");
			}
			Log.d(TAG, "PPM isValidKey");

			EvdeNorPreference prefsObj = mPreferenceTempHolder.get(key);
			EvdeNorPreference.Type prefsType = prefsObj.getType();
			boolean isValuePersisted=false, isLabelPersisted=false, isTypePersisted=false;

			//Check the type of value
			if(!isValueOfTypeDeclared(prefsType, value)){
				throw new ValidationException("value type different from the type declared.");
			}

			// Type, value and label are written as separate entries; a failed write only makes the
			// combined result false and does not undo entries already written.
			isTypePersisted = mEvdeNorPersistenceManager.putString(PREFIX_PREFS_TYPE + key, 
					prefsType.toString());

			//Store key and value
			if(prefsType==EvdeNorPreference.Type.STRING) {		
				isValuePersisted = mEvdeNorPersistenceManager.putString(PREFIX_PREFS + key, 
						(String)value);				
			} else if(prefsType==EvdeNorPreference.Type.NUMBER) {
				boolean isValueTypePersisted = false;
				if(value instanceof Double) {				
					isValuePersisted = mEvdeNorPersistenceManager.putDouble(PREFIX_PREFS + key,
							(Double)value);
					isValueTypePersisted =  mEvdeNorPersistenceManager.putString(
							PREFIX_PREFS_NUMBER_TYPE +  key, 
							Double.class.getSimpleName());

				} else {
					// Only a Long can reach here, because the type check admitted just Long or
					// Double; for example 3L is stored with putLong and PREFSNUMTYPE_ set to
					// "Long", while an Integer 3 was already rejected.
					isValuePersisted = mEvdeNorPersistenceManager.putLong(PREFIX_PREFS + key,
							(Long) value);
					isValueTypePersisted = mEvdeNorPersistenceManager.putString(PREFIX_PREFS_NUMBER_TYPE + 
							key, Long.class.getSimpleName());
				}
				// A number counts as persisted only if both the value and its Long or Double
				// marker were written.
				isValuePersisted = isValuePersisted && isValueTypePersisted;

			} else if(prefsType==EvdeNorPreference.Type.BOOLEAN) {
				isValuePersisted = mEvdeNorPersistenceManager.putBoolean(PREFIX_PREFS + key,
						(Boolean) value);				
			}

			isLabelPersisted = mEvdeNorPersistenceManager.putString(PREFIX_PREFS_LABEL + key,
					prefsObj.getLabel());
			Log.d(TAG, "PPM isValuePersisted: "+ isValuePersisted +","+ "isLabelPersisted: "+ isLabelPersisted +"," +
					"isTypePersisted: "+ isTypePersisted);
			return (isValuePersisted&&isLabelPersisted&&isTypePersisted);
		}

		return false;
	}

	protected EvdeNorPreference getPreference(String key) {
		// Value, label and type entries must all exist or null is returned; the number-type entry
		// is not checked here, so a NUMBER whose marker is missing or unrecognised comes back with
		// no value set.
		if(!mEvdeNorPersistenceManager.containsKey(PREFIX_PREFS + key) || 
				!mEvdeNorPersistenceManager.containsKey(PREFIX_PREFS_LABEL + key) ||
				!mEvdeNorPersistenceManager.containsKey(PREFIX_PREFS_TYPE + key)) {
			return null;
		}

		// valueOf throws IllegalArgumentException if the stored type string is not one of the enum
		// constant names.
		EvdeNorPreference.Type type = EvdeNorPreference.Type.valueOf((mEvdeNorPersistenceManager.getString(PREFIX_PREFS_TYPE + 
				key)));

		EvdeNorPreference prefs = new EvdeNorPreference();
		prefs.setKey(key);
		prefs.setType(type);

		if(type==EvdeNorPreference.Type.STRING) {
			prefs.setValue(mEvdeNorPersistenceManager.getString(PREFIX_PREFS + key));
		} else if(type==EvdeNorPreference.Type.NUMBER) {
			String numType = mEvdeNorPersistenceManager.getString(PREFIX_PREFS_NUMBER_TYPE + key);
			if(Long.class.getSimpleName().equalsIgnoreCase(numType)) {
				prefs.setValue(mEvdeNorPersistenceManager.getLong(PREFIX_PREFS + key));
			} else if(Double.class.getSimpleName().equalsIgnoreCase(numType)) {
				prefs.setValue(mEvdeNorPersistenceManager.getDouble(PREFIX_PREFS + key));
			}			
		} else if(type==EvdeNorPreference.Type.BOOLEAN) {
			prefs.setValue(mEvdeNorPersistenceManager.getBoolean(PREFIX_PREFS + key));
		}
		prefs.setLabel(mEvdeNorPersistenceManager.getString(PREFIX_PREFS_LABEL + key));

		return prefs;
	}

	protected List<EvdeNorPreference> getPreferences() {

		Log.d(TAG, "Get All EvdeNor Preferences");
		Map<String,EvdeNorPreference> prefKeyMap = new HashMap<String,EvdeNorPreference>();
		Map<String,?> persistedEntries = mEvdeNorPersistenceManager.getAll();

		Log.d(TAG, "mEvdeNorPersistenceManagerMap: "+ persistedEntries.size());
		for (Map.Entry<String, ?> entry : persistedEntries.entrySet()) {
			String key = entry.getKey();
			Log.d(TAG, "key: "+ key);

			// The four prefixes do not overlap (PREFSNUMTYPE_ does not start with PREFS_), so
			// number-type markers are skipped and numbers keep whatever object the store returns.
			if(key.startsWith(PREFIX_PREFS)||key.startsWith(PREFIX_PREFS_LABEL)||
					key.startsWith(PREFIX_PREFS_TYPE)) {

				EvdeNorPreference pref = null;
				Object valueObj = entry.getValue();
				key = removePrefix(key);				

				if(prefKeyMap.containsKey(key)) {
					pref = prefKeyMap.get(key);
				} else {
					pref = new EvdeNorPreference();
					pref.setKey(key);
				}

				// The full stored key is compared against each prefix plus the stripped key to
				// pick the field; for example PREFSLABEL_volume strips to volume, equals
				// PREFSLABEL_ plus volume, and so sets the label.
				if(entry.getKey().equals(PREFIX_PREFS + key))
					pref.setValue(valueObj);
				else if(entry.getKey().equals(PREFIX_PREFS_LABEL + key))
					pref.setLabel(String.valueOf(valueObj));
				else if(entry.getKey().equals(PREFIX_PREFS_TYPE + key))
					pref.setType(EvdeNorPreference.Type.valueOf(String.valueOf(valueObj)));	

				Log.d(TAG, "key: "+ key +", pref: "+ pref.getValue());
				prefKeyMap.put(key, pref);				
			}
		}		
		// Order follows the HashMap and is unspecified; a key with only some of its entries stored
		// is returned with the other fields unset.
		return new ArrayList<EvdeNorPreference>(prefKeyMap.values());
	}

	/**
	 * Removes all four stored entries and the declaration, so setPreference on this key returns
	 * false until it is declared again.
	 */
	protected void removePreference(String key) {
		removePref(key);

		//Remove only temp preferences
		if(mPreferenceTempHolder.containsKey(key)) {
			mPreferenceTempHolder.remove(key);
		}
	}

	private void removePref(String key) {

		if(mEvdeNorPersistenceManager.containsKey(PREFIX_PREFS + key)) {
			mEvdeNorPersistenceManager.remove(PREFIX_PREFS + key);
		}

		if(mEvdeNorPersistenceManager.containsKey(PREFIX_PREFS_NUMBER_TYPE + key)) {
			mEvdeNorPersistenceManager.remove(PREFIX_PREFS_NUMBER_TYPE + key);
		}

		if(mEvdeNorPersistenceManager.containsKey(PREFIX_PREFS_LABEL + key)) {
			mEvdeNorPersistenceManager.remove(PREFIX_PREFS_LABEL + key);
		}

		if(mEvdeNorPersistenceManager.containsKey(PREFIX_PREFS_TYPE + key)) {
			mEvdeNorPersistenceManager.remove(PREFIX_PREFS_TYPE + key);
		}
	}


	protected void clearPreferences() {		
		// Only keys with at least one PREFS_, PREFSLABEL_ or PREFSTYPE_ entry are found this way;
		// removePref then also drops their number-type marker.
		List<EvdeNorPreference> prefs = getPreferences();
		for(EvdeNorPreference pref: prefs) {
			removePref(pref.getKey());
		}
		// Declarations made but never set are discarded too.
		mPreferenceTempHolder.clear();
	}

	protected void declarePreference(String key, String label, EvdeNorPreference.Type type) throws ValidationException {
		if(!isValidKey(key)) {
			throw new ValidationException("Invalid Key");
		}

		if(!isValidLabel(label)) {
			throw new ValidationException("Invalid Label");
		}
		if(type==null) {
			throw new ValidationException("Invalid Type");
		}

		// Warning: may overwrite, what if overwritten by accident ? 
		EvdeNorPreference prefs = new EvdeNorPreference();
		prefs.setKey(key);
		prefs.setLabel(label);
		prefs.setType(type);		
		// Only memory changes here; nothing is written to storage until setPreference succeeds.
		mPreferenceTempHolder.put(key, prefs);		
	}

	private String removePrefix(String key) {
		if(key.startsWith(PREFIX_PREFS_LABEL))
			return key.replaceFirst(PREFIX_PREFS_LABEL, "").trim();
		else if(key.startsWith(PREFIX_PREFS))
			return key.replaceFirst(PREFIX_PREFS, "").trim();
		else if(key.startsWith(PREFIX_PREFS_TYPE))
			return key.replaceFirst(PREFIX_PREFS_TYPE, "").trim();
		else
			return key;
	}

	private boolean isValidKey(String key) {
		// The emptiness check also catches null before it reaches the matcher. For example
		// "user_age" passes, while "user-age" and any 26-character key fail.
		if(!TextUtils.isEmpty(key)) {
			Pattern pattern = Pattern.compile(PREFERENCE_KEY_VALIDATOR);
			Matcher matcher = pattern.matcher(key);
			return matcher.matches();
		}
		return false;
	}

	/*Check if object type is same as the type declared*/
	private boolean isValueOfTypeDeclared(EvdeNorPreference.Type prefsType, Object value){

		// Null never matches a declared type, so setPreference throws for it.
		if(null==value)
			return false;

		if(prefsType==EvdeNorPreference.Type.BOOLEAN) {
			return (value instanceof Boolean);
		} else if(prefsType==EvdeNorPreference.Type.NUMBER) {
			// Other numeric classes such as Integer or Float are rejected, so callers must box
			// numbers as Long or Double.
			return ((value instanceof Long||(value instanceof Double))); 
		} else if(prefsType==EvdeNorPreference.Type.STRING) {
			return (value instanceof String);
		} else {	
			return false;
		}
	}

	private boolean isValidLabel(String label) {
		// The label must be non-null, non-empty and at most 1024 characters: 1024 passes, 1025
		// fails.
		if(!TextUtils.isEmpty(label)&&label.length()<=1024) {
			return true;
		}
		return false;
	}
}
