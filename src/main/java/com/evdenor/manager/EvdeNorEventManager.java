/*
 * Keeps one process-wide listener list in the single enum constant and, on each trackEvent, calls
 * every registered listener in registration order with the context and event name. The list is
 * created on first registration, so tracking before any listener registers does nothing.
 */
package com.evdenor.manager;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Event manager that forwards tracked events to the registered listeners.
 */
enum EvdeNorEventManager {

    INSTANCE;

    private static final String TAG = "evdenor";
    private List<EvdeNorEventListener> mCallbackList;

    public void trackEvent(Context c, String event) {
        Log.d(TAG, "EM trackEvent");
        if (mCallbackList != null) {
            Log.d(TAG, "mCallbackList not null");
            for(EvdeNorEventListener callback : mCallbackList) {
                // Listeners should not register or unregister from inside onEventTracked, because
                // the list is changed while it is being iterated.
                callback.onEventTracked(c, event);
            }
        }
    }

	/**
     * Customer listen to event when it happens.
     */
    public void registerEvdeNorEventListener(EvdeNorEventListener callback) {
        Log.d(TAG, "EM registerEvdeNorEventListener");
        if (mCallbackList == null) {
            mCallbackList = new ArrayList<EvdeNorEventListener>();
        }

        // Duplicates are not filtered, so a listener registered twice is called twice per event.
        mCallbackList.add(callback);
    }

    public void unregisterEvdeNorEventListener(EvdeNorEventListener callback) {
        if (mCallbackList != null) {
            // List.remove removes only the first matching entry, so a listener added twice needs
            // two unregister calls.
            mCallbackList.remove(callback);
        }
    }

    /**
     * Customer's callback
     */
    public interface EvdeNorEventListener {
        void onEventTracked(Context c, String event);
    }
}
