/*
 * Queues analytics events in a local database and groups them into batches for upload. trackEvent
 * drops empty and app-open events and stores the rest through storeEvent, which stamps an event
 * with context from the registered providers when the event has no extra of its own; it then calls
 * every registered listener. getCurrentBatch returns the batch already saved in the batches table,
 * or builds a new one from up to numberOfEventsPerBatch stored events; deleteBatch removes a sent
 * batch together with its events. init must run first, because it supplies the context,
 * persistence manager and batch manager that the storage, ID and flush methods use.
 */
package com.evdenor.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single-instance enum, so all callers share the same listener list, context map and provider
 * list.
 */
enum PIOEventManager {
    INSTANCE;

    interface PIOEventListener {
        void onEventTracked(PIOEvent piEvent);
    }

    /**
     * Set only by init, and every PIODBStore call passes it, so the database methods need init to
     * have run.
     */
    private Context mContext;
    /**
     * Plain list filled by registerEventListener without duplicates; trackEvent calls the
     * listeners in insertion order.
     */
    private List<PIOEventListener> mEventListeners;
    private PIOBatchRequestManager mBatchRequestManager;
    /**
     * Scratch map rebuilt by populateEventData before each stored event; a later provider
     * overwrites keys from an earlier one.
     */
    private Map<String /* key */, String /* value */> mEventContexts;
    /**
     * Wrapped as a synchronized list; populateEventData iterates over a copy taken under the
     * list's lock rather than over the live list.
     */
    private List<PIOContextProviderListener> mContextProviders;
    /**
     * Holds the last issued event ID and batch ID on disk between runs; created in init.
     */
    private EvdeNorPersistenceManager mPersistenceManager;


    PIOEventManager() {
        PIOLogger.v("PIOEM");
        mContextProviders = Collections.synchronizedList(new ArrayList<PIOContextProviderListener>());
        //init event context map
        mEventContexts = new HashMap<>();
        mEventListeners = new ArrayList<>();
    }

    /**
     * Initializes PIOEventManager with Android application context for future references.
     * Initializes PIOBatchRequestManager to control operations related to batching.
     * Registers system default context-providers e.g. location.
     *
     * @param context Android application context.
     */
    public void init(Context context) {

        PIOLogger.v("PIOEM init");

        mContext = context;

        // initializes default implementation
        mBatchRequestManager = PIOBatchRequestManager.getInstance();
        mBatchRequestManager.init(mContext);

        //initialize persistence manager
        mPersistenceManager = new EvdeNorPersistenceManager(context);

        // register system context providers
        registerContextProviders(context);

    }

    //register listener for event tracking
    void registerEventListener(PIOEventListener piEventListener) {
        PIOLogger.v("PIOEM rEL");

        if (mEventListeners != null) {
            // Listeners are compared with contains, so registering the same instance twice is
            // ignored.
            if (!mEventListeners.contains(piEventListener)) {
                PIOLogger.d("PIOEM rEL " + piEventListener.getClass().getSimpleName());
                mEventListeners.add(piEventListener);
            }
        }
    }

    void registerContextProviders(Context context) {
        if(context != null) {
            // The location manager is initialized with the context and then added as a provider; a
            // second call adds it again, and its duplicate entry only rewrites the same keys in
            // populateEventData.
            PIOLocationManager.INSTANCE.init(context);
            mContextProviders.add(PIOLocationManager.INSTANCE);
        } else {
            // With a null context no provider is added and the provider list stays as it was.
            PIOLogger.w("PIOEM rCP Context missing.. call init" );
        }
    }

    void populateEventData() {
        PIOLogger.v("PIOEM pED");

        if (mEventContexts != null) {
            // Clearing first drops keys left from the previous event, so only what the providers
            // return now is attached.
            mEventContexts.clear();
        }

        PIOLogger.v("PIOEM pED dumping event data..");
        // The copy lets the loop run without holding the list's lock while providers are called.
        for (PIOContextProviderListener contextListener : new ArrayList<>(mContextProviders)) {

            Map<String, String> eventContext = contextListener
                    .provideContext(PIOContextType.EVENT);

            // A provider returning null is skipped; for a key returned by several providers, the
            // last one in the list wins.
            if (eventContext != null) {
                for (Map.Entry<String, String> value : eventContext.entrySet()) {
                    mEventContexts.put(value.getKey(), value.getValue());
                    PIOLogger.v("PIOEM pED [" + value.getKey() + ", " + value.getValue() + " ]");
                }
            }
        }
    }

    /**
     * Stores event in the events table.
     *
     * @param event event to be stored.
     * @return <code>true</code> if the event was stored, else <code>false</code>
     */
    private boolean storeEvent(PIOEvent event) {

        // Refreshes the shared context map even though it is used only when the event carries no
        // extra.
        populateEventData();

        String extras = null;
        // Example: an event with a null extra and context {k=v} stores the query string built from
        // the map; an event with its own extra keeps it unchanged; with no extra and an empty map,
        // extra stays null.
        if (event.getExtra() == null && mEventContexts != null && !mEventContexts.isEmpty()) {
            extras = PIOCommonUtils.mapToUrlQueryString(mEventContexts, false);
        } else {
            extras = event.getExtra();
        }

        PIOLogger.v("PIOEM sE extras: " + extras);

        ContentValues contentValues = new ContentValues();
        // These column names must match the ones read back in contentValuesToEvents.
        contentValues.put("eventID", event.getEventID());
        contentValues.put("eventName", event.getEventName());
        contentValues.put("sessionID", event.getSessionID());
        contentValues.put("timestamp", event.getTimestamp());
        contentValues.put("extra", extras);
        boolean result = false;
        try {
            // A SQLiteException is logged and reported as false rather than thrown.
            result = PIODBStore.getInstance(mContext).insertOrReplace("events", contentValues);
        } catch (SQLiteException e) {
            PIOLogger.d("PIOEM sE error: " + e.getMessage());
        }
        PIOLogger.v("PIOEM sE result: " + result);

        return result;
    }

    /**
     * Stores the event for upload and notifies the registered listeners.
     *
     * @param event event to be tracked
     */
    void trackEvent(PIOEvent event) {

        // A null event is dropped without notifying any listener.
        if(event == null) {
            PIOLogger.v("PIOEM tE event null");
            return;
        }

        String eventName = event.getEventName();
        PIOLogger.v("PIOEM tE " + eventName);
        // empty and internal app-open events are not stored for the upload
        if (!TextUtils.isEmpty(eventName)
                && !eventName.equalsIgnoreCase("$ExplicitAppOpen")
                && !eventName.equalsIgnoreCase("$PushAppOpen")
                && !eventName.equalsIgnoreCase("$DeepLinkAppOpen")) {
            // The name check ignores case, so "$pushappopen" is skipped too; the result of
            // storeEvent is not used.
            storeEvent(event);
        }

        //invoking call back
        if (mEventListeners != null) {
            PIOLogger.v("PIOEM tE CallbackList not null");
            // Listeners run synchronously on the caller's thread for every non-null event,
            // including app-open events that were not stored and events whose storage failed.
            for (PIOEventListener listener : mEventListeners) {
                PIOLogger.v("PIOEM tE Callback: " + listener.getClass().getSimpleName());
                listener.onEventTracked(event);
            }
        }
    }

    /**
     * To send events to cloud.
     * <p>
     * Messages will be flushed without considering the current
     * specified buffer size.
     *
     * @return always <code>true</code>
     */
    public boolean flushEvents() {
        // Returns true whatever sendBatch does; mBatchRequestManager is set only by init.
        mBatchRequestManager.sendBatch();
        return true;
    }

    public boolean isBatchAvailableForSync() {
        boolean result = false;
        try {
            // False covers both an empty table and a SQLiteException.
            result = PIODBStore.getInstance(mContext).isRecordAvailable("batches");
        } catch (SQLiteException e) {
            PIOLogger.d("PIOEM iBAFS error: " + e.getMessage());
        }
        return result;
    }

    public boolean isEventAvailableForSync() {
        boolean result = false;
        try {
            // As with batches, a database error reads the same as having no events.
            result = PIODBStore.getInstance(mContext).isRecordAvailable("events");
        } catch (SQLiteException e) {
            PIOLogger.d("PIOEM iEAFS error: " + e.getMessage());
        }
        return result;
    }

    public PIOBatch getCurrentBatch() {
        PIOBatch pioBatch = new PIOBatch();

        List<ContentValues> batches = null;
        try {
            // Only the first batches row is read, and a saved batch takes priority over building a
            // new one.
            batches = PIODBStore.getInstance(mContext).get("batches", 1);
        } catch (SQLiteException | IllegalStateException e) {
            PIOLogger.d("PIOEM gCB error: " + e.getMessage());
        }
        if (batches != null && !batches.isEmpty()) {
            ContentValues cv = batches.get(0);
            // The columns read here mirror the ones batchToContentValues writes.
            pioBatch.setBatchID(cv.getAsInteger("batchID"));
            String startEventID = cv.getAsString("startEventID");
            pioBatch.setStartEventID(startEventID);
            String endEventID = cv.getAsString("endEventID");
            pioBatch.setEndEventID(endEventID);
            pioBatch.setRetryCount(cv.getAsInteger("retryCount"));
            pioBatch.setSendTimestamp(cv.getAsInteger("sendTimestamp"));

            List<ContentValues> eventsCV = null;
            try {
                // Events are looked up by the batch's start and end event IDs; if this query
                // fails, eventsCV stays null and the batch gets a null event list.
                eventsCV = PIODBStore.getInstance(mContext).get("events", "eventID", new String[]{startEventID, endEventID});
            } catch (SQLiteException e) {
                PIOLogger.d("PIOEM gCB error: " + e.getMessage());
            }
            List<PIOEvent> events = contentValuesToEvents(eventsCV);
            pioBatch.setEvents(events);
            //storing batch
            storeBatch(pioBatch);

        } else {
            // A new batch is null when no events are stored, so callers must handle a null return.
            pioBatch = createBatch();
        }
        return pioBatch;
    }

    private PIOBatch createBatch() {

        // Caps how many event rows are read into the new batch.
        int numberOfEventsPerBatch = PIOConfigurationManager.INSTANCE.numberOfEventsPerBatch();

        List<ContentValues> eventsList = null;
        try {
            eventsList = PIODBStore.getInstance(mContext).get("events", numberOfEventsPerBatch);
        } catch (SQLiteException e) {
            PIOLogger.d("PIOEM cB error: " + e.getMessage());
        }

        PIOBatch newBatch = null;

        if (eventsList != null && !eventsList.isEmpty()) {
            // A batch ID is used up only when there are events, so a call with nothing stored
            // leaves the stored counter untouched.
            int newBatchID = generateBatchID();
            newBatch = new PIOBatch();
            newBatch.setBatchID(newBatchID);
            // The new batch is neither stored nor given start or end event IDs here.
            newBatch.setEvents(contentValuesToEvents(eventsList));
        }
        return newBatch;
    }


    public boolean storeBatch(PIOBatch pioBatch) {
        boolean isBatchStored = false;

        // A null batch is not stored and gives false.
        if (pioBatch != null) {
            ContentValues contentValues = batchToContentValues(pioBatch);
            try {
                isBatchStored = PIODBStore.getInstance(mContext).insertOrReplace("batches", contentValues);
            } catch (SQLiteException e) {
                PIOLogger.d("PIOEM sB error: " + e.getMessage());
                isBatchStored = false;
            }
        }
        return isBatchStored;
    }

    public boolean deleteBatch(PIOBatch batch) {
        boolean isBatchDeleted = false;
        List<PIOEvent> eventsList = null;
        if (batch != null) {
            eventsList = batch.getEvents();
            // A null or empty event list falls back to a query by the batch's start and end event
            // IDs.
            if (eventsList == null || eventsList.isEmpty()) {
                // fetching events to delete if events list is empty
                eventsList = getBatchEvents(batch);
            }
            PIOLogger.v("PIOEM dB events: " + eventsList);
            // deleting all respective events of this batch from event table
            boolean eventListDeleted = deleteEvents(eventsList);

            // The batch row is removed only after its events were deleted, so a batch whose events
            // are missing or could not be deleted stays in the table.
            if (eventListDeleted && !eventsList.isEmpty()) {
                try {
                    isBatchDeleted = PIODBStore.getInstance(mContext).delete("batches", "batchID", batch.getBatchID());
                } catch (SQLiteException e) {
                    PIOLogger.d("PIOEM dB error: " + e.getMessage());
                }
                if (!isBatchDeleted) {
                    PIOLogger.v("PIOEM dB Unable to delete batch");
                }
            }

        }
        return isBatchDeleted;

    }

    private boolean deleteEvents(List<PIOEvent> eventsList) {
        boolean isEventsdeleted = false;
        if (eventsList != null && !eventsList.isEmpty()) {
            try {
                // All event IDs of the batch go into a single delete call.
                isEventsdeleted = PIODBStore.getInstance(mContext).delete("events", "eventID", eventIDListToArray(eventsList));
            } catch (SQLiteException e) {
                PIOLogger.d("PIOEM dE error: " + e.getMessage());
            }
        }
        return isEventsdeleted;
    }

    public boolean updateBatch(PIOBatch batch) {
        boolean isBatchUpdated = false;
        if (batch != null) {
            try {
                // Same write as storeBatch; false for a null batch or a SQLiteException.
                isBatchUpdated = PIODBStore.getInstance(mContext).
                        insertOrReplace("batches", batchToContentValues(batch));
            } catch (SQLiteException e) {
                PIOLogger.d("PIOEM uB error: " + e.getMessage());
            }
        }
        return isBatchUpdated;
    }

    private String[] eventIDListToArray(List<PIOEvent> events) {

        String[] eventsArray = null;
        // Keeps list order; a null list gives null and an empty list an empty array.
        if (events != null) {
            eventsArray = new String[events.size()];

            for (int i = 0; i < events.size(); i++) {
                eventsArray[i] = events.get(i).getEventID();
            }
        }
        return eventsArray;
    }

    List<PIOEvent> getBatchEvents(PIOBatch batch) {
        List<PIOEvent> eventsList = null;
        if (batch != null) {
            List<ContentValues> contentValues = null;
            try {
                // Same lookup getCurrentBatch uses; a failed query returns null rather than an
                // empty list.
                contentValues = PIODBStore.getInstance(mContext).get("events", "eventID", new String[]{batch.getStartEventID(), batch.getEndEventID()});
            } catch (SQLiteException e) {
                PIOLogger.d("PIOEM gBE error: " + e.getMessage());
            }
            if (contentValues != null) {
                eventsList = contentValuesToEvents(contentValues);
            }
        }
        return eventsList;
    }


    /**
     * Method used for generating batch ID.
     *
     * @return int batchID.
     */
    int generateBatchID() {

        // Example: a stored 41 gives 42, which is saved before returning so the next call gives
        // 43; zero or a negative value restarts at kDefaultFirstBatchID.
        int lastBatchId = mPersistenceManager.getInt("PIOBatchIDStorageKey");
        int currentBatchId = EvdeNorConstants.kDefaultFirstBatchID;

        if (lastBatchId > 0) {
            currentBatchId = lastBatchId + 1;
        }
        //sync updated batch id to disk
        storeCurrentBatchID(currentBatchId);

        return currentBatchId;
    }

    /**
     * Method used for generating event ID.
     *
     * @return String eventID.
     */
    String generateEventID() {

        // Event IDs are kept as strings on disk but counted as ints.
        String lastEventID = mPersistenceManager.getString("PIOEventIDStorageKey");
        int newEventID = 0;


        if (!TextUtils.isEmpty(lastEventID)) {
            // A stored value that is not a decimal int makes parseInt throw NumberFormatException.
            int lastEventIdIntegerValue = Integer.parseInt(lastEventID);
            // Example: "41" becomes "42"; zero, a negative value or an empty string starts over at
            // kDefaultFirstEventID.
            if (lastEventIdIntegerValue > 0) {
                newEventID = lastEventIdIntegerValue + 1;
            } else {
                newEventID = EvdeNorConstants.kDefaultFirstEventID;
            }
        } else {
            newEventID = EvdeNorConstants.kDefaultFirstEventID;
        }

        String newEventIdToString = String.valueOf(newEventID);

        //sync updated event id to disk
        storeCurrentEventID(newEventIdToString);
        return newEventIdToString;
    }

    private void storeCurrentEventID(String eventID) {

        mPersistenceManager.putString("PIOEventIDStorageKey", eventID);
    }

    private void storeCurrentBatchID(int currentBatchID) {
        mPersistenceManager.putInt("PIOBatchIDStorageKey", currentBatchID);
    }

    private List<PIOEvent> contentValuesToEvents(List<ContentValues> eventsList) {
        List<PIOEvent> events = null;
        // Reads the same column names storeEvent writes; null input gives null and an empty list
        // gives an empty list.
        if (eventsList != null) {
            events = new ArrayList<>();
            for (ContentValues cv : eventsList) {
                PIOEvent event = new PIOEvent();
                event.setEventID(cv.getAsString("eventID"));
                event.setEventName(cv.getAsString("eventName"));
                event.setExtra(cv.getAsString("extra"));
                event.setSessionID(cv.getAsString("sessionID"));
                event.setTimestamp(cv.getAsString("timestamp"));
                events.add(event);
            }
        }
        return events;

    }

    private ContentValues batchToContentValues(PIOBatch batch) {
        // Null in gives null out; the keys match the ones getCurrentBatch reads back.
        if (batch == null) return null;
        ContentValues contentValues = new ContentValues();
        contentValues.put("batchID", batch.getBatchID());
        contentValues.put("startEventID", batch.getStartEventID());
        contentValues.put("endEventID", batch.getEndEventID());
        contentValues.put("retryCount", batch.getRetryCount());
        contentValues.put("sendTimestamp", batch.getSendTimestamp());
        return contentValues;
    }

}
