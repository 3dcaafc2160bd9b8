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
 * Keeps the in-app event actions, one per event type, each with its time window and action URI.
 * When a tracked event matches an action whose window is open, the action is handed to
 * EvdeNorUrlHandlerService, which shows its message. Actions come from the in-app feed and from
 * pushes.
 */
class EvdeNorLocalEventProcessor implements PIOEventManager.PIOEventListener,
        EvdeNorPushHandler.PushMessageListener {

    // Stored keys: prefix + event type + one of the suffixes.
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
        EvdeNorEventAction stored = getEventAction(eventAction.getEventType());
        if (stored != null) {
            Date storedStart = parseDate(stored.getStartTS());
            Date storedExpiry = parseDate(stored.getExpiryTS());
            Date start = parseDate(eventAction.getStartTS());
            Date expiry = parseDate(eventAction.getExpiryTS());
            if (storedStart != null && storedExpiry != null && start != null && expiry != null
                    && start.before(storedExpiry) && storedStart.before(expiry)) {
                PIOLogger.v("EvdeNorLEP cEO overlapping action dropped: " + eventAction.getEventType());
                return null;
            }
        }
        return eventAction;
    }

    void storeEventData(EvdeNorEventAction eventAction) {
        String key = KEY_PREFIX + eventAction.getEventType();
        mPersistenceManager.putString(key + EvdeNorConstants.START_TS_SUFFIX, eventAction.getStartTS());
        mPersistenceManager.putString(key + EvdeNorConstants.EXPIRY_TS_SUFFIX, eventAction.getExpiryTS());
        mPersistenceManager.putString(key + EvdeNorConstants.ACTION_URI_SUFFIX, eventAction.getActionUri());
        PIOLogger.v("EvdeNorLEP sED stored action for " + eventAction.getEventType());
    }

    void removeAllExpiredEvents() {
        Date now = new Date();
        for (String eventType : getStoredEventTypes()) {
            Date expiry = parseDate(getEventAction(eventType).getExpiryTS());
            if (expiry == null || !expiry.after(now)) {
                removeEvent(eventType);
            }
        }
    }

    void removeAllEvents() {
        mPersistenceManager.removeAllWithPrefix(KEY_PREFIX);
    }

    /**
     * Shows the message of the stored action for this event, while its window is open.
     */
    @Override
    public void onEventTracked(PIOEvent event) {
        if (event == null || TextUtils.isEmpty(event.getEventName())) {
            return;
        }
        EvdeNorEventAction eventAction = getEventAction(event.getEventName());
        if (eventAction == null) {
            return;
        }
        Date now = new Date();
        Date start = parseDate(eventAction.getStartTS());
        Date expiry = parseDate(eventAction.getExpiryTS());
        if (start == null || expiry == null || now.before(start) || !now.before(expiry)) {
            PIOLogger.v("EvdeNorLEP oET action outside its window: " + event.getEventName());
            return;
        }
        Intent intent = new Intent(mContext, EvdeNorUrlHandlerService.class);
        intent.putExtra(EvdeNorConstants.PUSH_KEY_URI, eventAction.getActionUri());
        intent.putExtra(EvdeNorConstants.PUSH_KEY_EVENT_TYPE, eventAction.getEventType());
        JobIntentService.enqueueWork(mContext, EvdeNorUrlHandlerService.class,
                EvdeNorConstants.PIO_URLHANDLER_SERVICE_JOB_ID, intent);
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

    private EvdeNorEventAction getEventAction(String eventType) {
        String key = KEY_PREFIX + eventType;
        String actionUri = mPersistenceManager.getString(key + EvdeNorConstants.ACTION_URI_SUFFIX);
        if (actionUri == null) {
            return null;
        }
        EvdeNorEventAction eventAction = new EvdeNorEventAction();
        eventAction.setEventType(eventType);
        eventAction.setStartTS(mPersistenceManager.getString(key + EvdeNorConstants.START_TS_SUFFIX));
        eventAction.setExpiryTS(mPersistenceManager.getString(key + EvdeNorConstants.EXPIRY_TS_SUFFIX));
        eventAction.setActionUri(actionUri);
        return eventAction;
    }

    private List<String> getStoredEventTypes() {
        List<String> eventTypes = new ArrayList<>();
        for (String key : mPersistenceManager.getAll().keySet()) {
            if (key.startsWith(KEY_PREFIX) && key.endsWith(EvdeNorConstants.ACTION_URI_SUFFIX)) {
                eventTypes.add(key.substring(KEY_PREFIX.length(), key.length() - EvdeNorConstants.ACTION_URI_SUFFIX.length()));
            }
        }
        return eventTypes;
    }

    private void removeEvent(String eventType) {
        String key = KEY_PREFIX + eventType;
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
