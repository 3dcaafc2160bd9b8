/*
 * Parses the p_event_action JSON extra of a push into one EvdeNorEventAction and passes that same
 * object to every registered listener, in registration order. A payload that fails to parse
 * reaches no listener. The single enum constant makes the listener list shared across the whole
 * process.
 */
package com.evdenor.manager;

import android.content.Context;
import android.content.Intent;

import com.evdenor.manager.iam.EvdeNorEventAction;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the event action a push carries (p_event_action, the same shape as an entry of the in-app
 * feed) to its listeners.
 */
enum EvdeNorPushHandler {
    INSTANCE;

    /**
     * Receives the event action of a push.
     */
    interface PushMessageListener {
        void onPushMessageReceived(Context context, EvdeNorEventAction eventAction);
    }

    private final List<PushMessageListener> mListeners = new ArrayList<>();

    boolean hasRegisteredListener(PushMessageListener listener) {
        return mListeners.contains(listener);
    }

    /**
     * add does not check for duplicates, so a listener registered twice is called twice per push;
     * hasRegisteredListener lets a caller avoid that.
     */
    void registerPushMessageListener(PushMessageListener listener) {
        mListeners.add(listener);
    }

    void handlePushMessage(Context context, Intent intent) {
        String eventActionStr = intent.getStringExtra(EvdeNorConstants.PUSH_KEY_EVENT_ACTION);
        PIOLogger.v("EvdeNorPH hPM " + eventActionStr);
        try {
            JSONObject eventActionJson = new JSONObject(eventActionStr);
            EvdeNorEventAction eventAction = new EvdeNorEventAction();
            // The fields are copied without checks; a listener such as EvdeNorLocalEventProcessor
            // checks the type and URI itself.
            eventAction.setEventType(PIOCommonUtils.optString(eventActionJson, EvdeNorConstants.JSON_KEY_IAM_EVENT_TYPE));
            eventAction.setStartTS(PIOCommonUtils.optString(eventActionJson, EvdeNorConstants.JSON_KEY_IAM_START_TS));
            eventAction.setExpiryTS(PIOCommonUtils.optString(eventActionJson, EvdeNorConstants.JSON_KEY_IAM_EXPIRY_TS));
            eventAction.setActionUri(PIOCommonUtils.optString(eventActionJson, EvdeNorConstants.JSON_KEY_IAM_ACTION_URI));
            for (PushMessageListener listener : mListeners) {
                listener.onPushMessageReceived(context, eventAction);
            }
        } catch (JSONException e) {
            // Only a parse error is caught here; an exception thrown by a listener reaches the
            // caller and the remaining listeners are skipped.
            PIOLogger.w("EvdeNorPH hPM invalid event action: " + e.getMessage());
        }
    }
}
