/*
 * Typed reads fall back to a default (null, zero or false) when a key is absent, and each put or
 * remove returns whether its commit succeeded. File methods take a weak context reference and fail
 * softly: they return false or null once that context is gone or a stream fails.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.Set;

/**
 * Key/value store of the library: every instance reads and writes the same private
 * SharedPreferences file, so a key written by one manager is read by another. Writes commit, so
 * their result tells whether the value was stored. Crash traces are kept as files in one private
 * folder.
 */
class EvdeNorPersistenceManager {

    /**
     * Every instance opens the store by this name, so values written under another name would not
     * be read back.
     */
    private static final String PREFERENCES_FILE_NAME = "evdenor_persistence";
    /**
     * Context.getDir creates this folder when it is missing, so the file methods need no separate
     * setup step.
     */
    private static final String FILES_DIR_NAME = "evdenor_files";

    private final SharedPreferences mPreferences;

    EvdeNorPersistenceManager(Context context) {
        mPreferences = context.getSharedPreferences(PREFERENCES_FILE_NAME, Context.MODE_PRIVATE);
    }

    String getString(String key) {
        return mPreferences.getString(key, null);
    }

    /**
     * A null value removes the key.
     */
    boolean putString(String key, String value) {
        // commit writes synchronously, so a call on the main thread waits for the disk write.
        return mPreferences.edit().putString(key, value).commit();
    }

    int getInt(String key) {
        return getInt(key, 0);
    }

    int getInt(String key, int defaultValue) {
        // If the key holds a value of another type, SharedPreferences throws ClassCastException
        // rather than returning the default.
        return mPreferences.getInt(key, defaultValue);
    }

    boolean putInt(String key, int value) {
        return mPreferences.edit().putInt(key, value).commit();
    }

    long getLong(String key) {
        return getLong(key, 0L);
    }

    long getLong(String key, long defaultValue) {
        return mPreferences.getLong(key, defaultValue);
    }

    boolean putLong(String key, long value) {
        return mPreferences.edit().putLong(key, value).commit();
    }

    boolean getBoolean(String key) {
        return getBoolean(key, false);
    }

    boolean getBoolean(String key, boolean defaultValue) {
        return mPreferences.getBoolean(key, defaultValue);
    }

    boolean putBoolean(String key, boolean value) {
        return mPreferences.edit().putBoolean(key, value).commit();
    }

    /**
     * Doubles are kept as the long holding their bits, so they read back unchanged.
     */
    double getDouble(String key) {
        // The default is the bit pattern of 0.0, so a missing key reads as 0.0; for example, 1.5
        // is stored as the long 0x3FF8000000000000 and decodes back to exactly 1.5.
        return Double.longBitsToDouble(mPreferences.getLong(key, Double.doubleToRawLongBits(0d)));
    }

    boolean putDouble(String key, double value) {
        return putLong(key, Double.doubleToRawLongBits(value));
    }

    Set<String> getStringSet(String key) {
        return mPreferences.getStringSet(key, null);
    }

    boolean putStringSet(String key, Set<String> value) {
        return mPreferences.edit().putStringSet(key, value).commit();
    }

    boolean containsKey(String key) {
        return mPreferences.contains(key);
    }

    boolean remove(String key) {
        return mPreferences.edit().remove(key).commit();
    }

    boolean removeAllWithPrefix(String prefix) {
        // All matching keys are removed through one editor, so a single commit drops them
        // together; an empty prefix matches every key.
        SharedPreferences.Editor editor = mPreferences.edit();
        for (String key : mPreferences.getAll().keySet()) {
            if (key.startsWith(prefix)) {
                editor.remove(key);
            }
        }
        return editor.commit();
    }

    Map<String, ?> getAll() {
        return mPreferences.getAll();
    }

    boolean writeToFile(WeakReference<Context> contextRef, String fileName, String data) {
        File dir = getFilesDir(contextRef);
        if (dir == null) {
            return false;
        }
        // FileOutputStream truncates an existing file, so the data replaces any earlier content
        // under that name.
        try (OutputStream out = new FileOutputStream(new File(dir, fileName))) {
            out.write(data.getBytes(EvdeNorConstants.CHARSET_UTF_8));
            return true;
        } catch (IOException e) {
            PIOLogger.v("PIOPM wTF " + e.getMessage());
            return false;
        }
    }

    String readFromFile(WeakReference<Context> contextRef, String fileName) {
        File dir = getFilesDir(contextRef);
        if (dir == null) {
            return null;
        }
        // A missing file raises FileNotFoundException, which is an IOException, so it yields null
        // just like a failed read.
        try (InputStream in = new FileInputStream(new File(dir, fileName))) {
            return PIOCommonUtils.convertInputStreamToString(in);
        } catch (IOException e) {
            PIOLogger.v("PIOPM rFF " + e.getMessage());
            return null;
        }
    }

    boolean deleteFile(WeakReference<Context> contextRef, String fileName) {
        File dir = getFilesDir(contextRef);
        // False when the context is gone, or when the file could not be deleted, including when it
        // does not exist.
        return dir != null && new File(dir, fileName).delete();
    }

    /**
     * @return the bare names of the files the filter accepts, or null without a context
     */
    String[] findFilesWithExtension(WeakReference<Context> contextRef, FilenameFilter filter) {
        File dir = getFilesDir(contextRef);
        // File.list also returns null when the folder cannot be listed.
        return dir == null ? null : dir.list(filter);
    }

    private File getFilesDir(WeakReference<Context> contextRef) {
        // A null or cleared reference gives no folder, which each caller turns into false or null.
        Context context = contextRef == null ? null : contextRef.get();
        return context == null ? null : context.getDir(FILES_DIR_NAME, Context.MODE_PRIVATE);
    }
}
