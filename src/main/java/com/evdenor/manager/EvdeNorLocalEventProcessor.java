package com.evdenor.manager;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.app.JobIntentService;

import com.evdenor.manager.iam.EvdeNorEventAction;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Keeps the in-app event actions, each with its event type, time window and action URI; the
 * windows of one event type don't overlap. When a tracked event matches an action whose window is
 * open, the action is handed to EvdeNorUrlHandlerService, which shows its message, and removed.
 * Actions come from the in-app feed and from pushes.
 */
class EvdeNorLocalEventProcessor implements PIOEventManager.PIOEventListener,
        EvdeNorPushHandler.PushMessageListener {

    // Stored keys: prefix + event type + "@" + start time + one of the suffixes.
    private static final String KEY_PREFIX = "evdenor_event_action_";

    private static EvdeNorLocalEventProcessor INSTANCE;

    private final Context mContext;
    private final EvdeNorPersistenceManager mPersistenceManager;

    private EvdeNorLocalEventProcessor(Context context) {
        mContext = context;
        mPersistenceManager = new EvdeNorPersistenceManager(context);
    }

    static synchronized EvdeNorLocalEventProcessor getInstance(Context context) {
        if (INSTANCE == null) {
            INSTANCE = new EvdeNorLocalEventProcessor(context.getApplicationContext());
        }
        return INSTANCE;
    }

    /**
     * @return the action, or null when a stored action of the same event type overlaps its
     * window (the new action is then dropped)
     */
    EvdeNorEventAction checkEventOverlap(EvdeNorEventAction eventAction) {
        Date start = parseDate(eventAction.getStartTS());
        Date expiry = parseDate(eventAction.getExpiryTS());
        for (EvdeNorEventAction stored : getEventActions(eventAction.getEventType())) {
            Date storedStart = parseDate(stored.getStartTS());
            Date storedExpiry = parseDate(stored.getExpiryTS());
            if (storedStart != null && storedExpiry != null && start != null && expiry != null
                    && start.before(storedExpiry) && storedStart.before(expiry)) {
                PIOLogger.v("EvdeNorLEP cEO overlapping action dropped: " + eventAction.getEventType());
                return null;
            }
        }
        return eventAction;
    }

    void storeEventData(EvdeNorEventAction eventAction) {
        String key = getKey(eventAction);
        mPersistenceManager.putString(key + EvdeNorConstants.START_TS_SUFFIX, eventAction.getStartTS());
        mPersistenceManager.putString(key + EvdeNorConstants.EXPIRY_TS_SUFFIX, eventAction.getExpiryTS());
        mPersistenceManager.putString(key + EvdeNorConstants.ACTION_URI_SUFFIX, eventAction.getActionUri());
        PIOLogger.v("EvdeNorLEP sED stored action for " + eventAction.getEventType());
    }

    void removeAllExpiredEvents() {
        Date now = new Date();
        for (String key : getStoredKeys()) {
            Date expiry = parseDate(mPersistenceManager.getString(key + EvdeNorConstants.EXPIRY_TS_SUFFIX));
            if (expiry == null || !expiry.after(now)) {
                removeEvent(key);
            }
        }
    }

    void removeAllEvents() {
        mPersistenceManager.removeAllWithPrefix(KEY_PREFIX);
    }

    /**
     * Shows the message of the stored action for this event whose window is open, once.
     */
    @Override
    public void onEventTracked(PIOEvent event) {
        if (event == null || TextUtils.isEmpty(event.getEventName())) {
            return;
        }
        Date now = new Date();
        for (EvdeNorEventAction eventAction : getEventActions(event.getEventName())) {
            Date start = parseDate(eventAction.getStartTS());
            Date expiry = parseDate(eventAction.getExpiryTS());
            if (start != null && expiry != null && !now.before(start) && now.before(expiry)) {
                removeEvent(getKey(eventAction));
                Intent intent = new Intent(mContext, EvdeNorUrlHandlerService.class);
                intent.putExtra(EvdeNorConstants.PUSH_KEY_URI, eventAction.getActionUri());
                intent.putExtra(EvdeNorConstants.PUSH_KEY_EVENT_TYPE, eventAction.getEventType());
                JobIntentService.enqueueWork(mContext, EvdeNorUrlHandlerService.class,
                        EvdeNorConstants.PIO_URLHANDLER_SERVICE_JOB_ID, intent);
                return;
            }
        }
        PIOLogger.v("EvdeNorLEP oET no action in its window: " + event.getEventName());
    }

    /**
     * Stores the event action of a push when its action URI is valid and it overlaps no stored
     * action.
     */
    @Override
    public void onPushMessageReceived(Context context, EvdeNorEventAction eventAction) {
        String actionUri = eventAction.getActionUri();
        if (!TextUtils.isEmpty(eventAction.getEventType()) && !TextUtils.isEmpty(actionUri)
                && PIOCommonUtils.isValidActionUrl(mContext, Uri.parse(actionUri))
                && checkEventOverlap(eventAction) != null) {
            storeEventData(eventAction);
        }
    }

    private static String getKey(EvdeNorEventAction eventAction) {
        return KEY_PREFIX + eventAction.getEventType() + "@" + eventAction.getStartTS();
    }

    private List<EvdeNorEventAction> getEventActions(String eventType) {
        List<EvdeNorEventAction> eventActions = new ArrayList<>();
        for (String key : getStoredKeys()) {
            if (key.substring(KEY_PREFIX.length(), key.lastIndexOf('@')).equals(eventType)) {
                EvdeNorEventAction eventAction = new EvdeNorEventAction();
                eventAction.setEventType(eventType);
                eventAction.setStartTS(mPersistenceManager.getString(key + EvdeNorConstants.START_TS_SUFFIX));
                eventAction.setExpiryTS(mPersistenceManager.getString(key + EvdeNorConstants.EXPIRY_TS_SUFFIX));
                eventAction.setActionUri(mPersistenceManager.getString(key + EvdeNorConstants.ACTION_URI_SUFFIX));
                eventActions.add(eventAction);
            }
        }
        return eventActions;
    }

    // The stored keys of all actions, without their suffixes.
    private List<String> getStoredKeys() {
        List<String> keys = new ArrayList<>();
        for (String key : mPersistenceManager.getAll().keySet()) {
            if (key.startsWith(KEY_PREFIX) && key.endsWith(EvdeNorConstants.ACTION_URI_SUFFIX)) {
                keys.add(key.substring(0, key.length() - EvdeNorConstants.ACTION_URI_SUFFIX.length()));
            }
        }
        return keys;
    }

    private void removeEvent(String key) {
        mPersistenceManager.remove(key + EvdeNorConstants.START_TS_SUFFIX);
        mPersistenceManager.remove(key + EvdeNorConstants.EXPIRY_TS_SUFFIX);
        mPersistenceManager.remove(key + EvdeNorConstants.ACTION_URI_SUFFIX);
    }

    /**
     * Timestamps come with or without milliseconds; null when absent or unreadable.
     */
    private static Date parseDate(String timestamp) {
        if (TextUtils.isEmpty(timestamp)) {
            return null;
        }
        try {
            return PIOCommonUtils.getDate(timestamp, EvdeNorConstants.ISO8601_DATE_MILLIS_FORMAT);
        } catch (ParseException e) {
            try {
                return PIOCommonUtils.getDate(timestamp, EvdeNorConstants.ISO8601_DATE_FORMAT);
            } catch (ParseException e2) {
                PIOLogger.v("EvdeNorLEP pD unreadable timestamp: " + timestamp);
                return null;
            }
        }
    }
}
