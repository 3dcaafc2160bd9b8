/*
 * Keeps a set of push categories in persistent key/value storage, one entry per category under the
 * key "category." plus its name, and supplies them as context when a register request is built.
 * Register and unregister calls write or remove single keys, the bulk methods loop over them, and
 * reads scan every stored key for that prefix. init must run first, since it creates the
 * persistence manager every other method uses and sets the context that getRegistrationContext
 * checks.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This manager is responsible for handling category based push campaigns
 * This is determined by providing the registered categories as context to the register request
 */
enum PIOCategoryManager implements PIOContextProviderListener {

    INSTANCE;

    private Context mContext;
    private EvdeNorPersistenceManager mPersistenceManager;

    public void init(Context context) {
        mContext = context;
        mPersistenceManager = new EvdeNorPersistenceManager(context);
    }

    @Override
    public Map<String, String> provideContext(PIOContextType contextType) {
        // Only REGISTER context carries categories; every other context type gets null.
        switch (contextType) {
            case REGISTER:
                return getRegistrationContext();
            default:
                break;
        }
        return null;
    }

    private Map<String, String> getRegistrationContext() {
        if (mContext == null) {
            PIOLogger.w("PIOCatM gRC Context missing.. call init");
            return null;
        }

        // Categories are joined with commas into one value under key c, e.g. news and sports give
        // "news,sports"; when none are stored the string stays empty and null is returned instead
        // of an empty map.
        List<String> categories = getRegisteredCategories();
        if (categories != null) {
            Map<String, String> regContext = new HashMap<>();
            StringBuilder categoriesSB = new StringBuilder();
            for (String category : categories) {
                categoriesSB.append(category);
                categoriesSB.append(",");
            }
            // Drops the trailing comma left by the loop; it is skipped for an empty list so
            // deleteCharAt is not called at index -1.
            if (categories.size() > 0)
                categoriesSB.deleteCharAt(categoriesSB.length() - 1);
            String categoriesStr = categoriesSB.toString();
            if (!TextUtils.isEmpty(categoriesStr)) {
                regContext.put("c", categoriesStr);
                return regContext;
            }
        }
        return null;
    }

    public void registerCategory(String category) {
        PIOLogger.v("PIOCatM rC " + category);
        if (category != null) {
            // Registering the same category twice writes the same key, so each category is stored
            // once.
            String key = "category." + category;
            mPersistenceManager.putString(key, category);
        } else {
            PIOLogger.w("PIOCatM rC Category is null.. ignored");
        }
    }

    public void unregisterCategory(String category) {
        PIOLogger.v("PIOCatM uC " + category);
        if (category != null) {
            String key = "category." + category;
            mPersistenceManager.remove(key);
        } else {
            PIOLogger.w("PIOCatM rC Category is null.. ignored");
        }
    }

    /*
    Register the given categories, optionally removing any existing categories first
     */
    public void registerCategories(List<String> categories, boolean clearExisting) {
        if (clearExisting) {
            clearCategories();
        }
        if (categories != null) {
            for (String category : categories) {
                registerCategory(category);
            }
        }
    }

    public void clearCategories() {
        Map<String, ?> lPairs = mPersistenceManager.getAll();
        for (String lKey : lPairs.keySet()) {
            if (lKey.startsWith("category.")) {
                mPersistenceManager.remove(lKey);
            }
        }
    }

    public void unregisterCategories(List<String> categories) {
        if (categories != null) {
            for (String category : categories) {
                unregisterCategory(category);
            }
        }
    }

    public void unregisterAllCategories() {
        // Clears every stored category, then registers nothing since the list is null.
        registerCategories(null, true);
    }

    public List<String> getRegisteredCategories() {
        Map<String, ?> pairs = mPersistenceManager.getAll();
        List<String> lCategories = new ArrayList<>();
        for (String key : pairs.keySet()) {
            if (key.startsWith("category.")) {
                // Strips the prefix, so the key category.news yields news.
                lCategories.add(key.substring("category.".length()));
            }
        }
        return lCategories;
    }
}
