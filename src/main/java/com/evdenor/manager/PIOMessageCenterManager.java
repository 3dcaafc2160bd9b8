/*
 * Keeps a local inbox of message-center messages in SQLite tables and serves it to callers.
 * App-open events reach onEventTracked, which calls fetchMessages: it purges expired rows, checks
 * the stored "modifiedSince" and "next_req_time" values to decide whether a network fetch is due,
 * and then asks the request manager to fetch. Results come back through onSuccess and onFailure. A
 * body that parses as a JSON object is saved as InboxMessage and FormLink rows, and any other body
 * is handed as rich content to the listener stored under the response's extra value.
 * fetchMessagesForMessageCenter only reads the stored rows, filtered by expiry, by user or device,
 * and by center name.
 */
package com.evdenor.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import com.evdenor.manager.exception.PIOMCMessageException;
import com.evdenor.manager.exception.PIOMCRichContentException;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton that is the request manager's completion listener and an event listener, so network
 * results and tracked events both arrive here.
 */
class PIOMessageCenterManager implements PIORequestCompletionListener, PIOEventManager.PIOEventListener {

    private static final String LOG_TAG = "PIOMCM";

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";

    /**
     * Created by the first getInstance call and reused after that, so the Context passed to later
     * calls is ignored.
     */
    private static PIOMessageCenterManager INSTANCE;

    private Context mContext;

    private PIOMessageCenterRequestManager messageCenterRequestManager;

    private EvdeNorPersistenceManager mPersistenceManager;

    /**
     * Starts at zero. Only retryFetchMessages reads it and increments it.
     */
    private AtomicInteger mRetryCount;

    /**
     * Maps a message id to the listener waiting for that message's rich content.
     * notifyRichContentListener removes each entry as it calls it.
     */
    private HashMap<String, PIOMCRichContentListener> mPIOMCRichContentListenerMap;

    /**
     * The request manager must have this object registered before any request is sent, or its
     * results have no receiver. Registering with the event manager is what lets app-open events
     * start fetches.
     */
    private PIOMessageCenterManager(Context context) {
        mContext = context;
        mPersistenceManager = new EvdeNorPersistenceManager(mContext);
        mRetryCount = new AtomicInteger();
        mRetryCount.set(0);
        messageCenterRequestManager = new PIOMessageCenterRequestManager();
        messageCenterRequestManager.init(context);
        messageCenterRequestManager.registerCompletionListener(this);

        mPIOMCRichContentListenerMap = new HashMap<>();

        PIOEventManager.INSTANCE.registerEventListener(this);
    }

    public static PIOMessageCenterManager getInstance(Context context) {
        if (INSTANCE == null)
            INSTANCE = new PIOMessageCenterManager(context);
        return INSTANCE;
    }

    /**
     * Reads only the local database and makes no network call. The listener is called before this
     * method returns, with either the stored messages or an error.
     */
    void fetchMessagesForMessageCenter(String messageCenterName, PIOMCMessageListener messageListener) throws PIOMCMessageException {
        if (messageListener == null) {
            throw new PIOMCMessageException("Callback for Message Center is missing");
        }

        // A missing flag is written as enabled. Writing true does not reset anything, so stored
        // data survives this default.
        if (mPersistenceManager != null && !mPersistenceManager.containsKey("messageCenterEnabled")) {
            // Set the default value if the key is missing
            setMessageCenterEnabled(true);
        }

        // Get the latest user & device id
        PIOUserManager.INSTANCE.init(mContext);
        PIODeviceProfiler.INSTANCE.init(mContext);

        String userId = PIOUserManager.INSTANCE.getRegisteredUserId();
        String deviceId = PIODeviceProfiler.INSTANCE.getUUID();


        // Create sql statement for retrieving messages from database
        StringBuilder sqlQueryBuilder = new StringBuilder();

        // Rows with no expiry_ts, or an empty one, always pass this clause. Rows with a value pass
        // only while SQLite's datetime of it is later than now. Because of the closing ") AND ",
        // the user or device filter that follows is combined with the whole expiry test.
        sqlQueryBuilder
                .append("SELECT * FROM ")
                .append("InboxMessage")
                .append(" WHERE ")
                .append("((")
                .append("expiry_ts").append(" IS NULL OR ").append("expiry_ts").append(" = '')");

        sqlQueryBuilder.append(" OR ")
                .append("datetime('now') < datetime(")
                .append("expiry_ts")
                .append(")) AND ");


        // With a registered user, rows match on user_id alone and the device is ignored. Without
        // one, only rows that have no user and match this device are returned. StringBuilder
        // appends a null value as the text null.
        if (!TextUtils.isEmpty(userId)) {
            sqlQueryBuilder.append("user_id").append(" = '").append(escapeSqlValue(userId)).append("' AND ");
        } else {
            sqlQueryBuilder.append("(").append("user_id").append(" IS NULL OR ")
                    .append("user_id").append(" = '') AND ");

            sqlQueryBuilder.append("device_id").append(" = '").append(escapeSqlValue(deviceId)).append("' AND ");

        }
        // The defaulted name is used in the query and is also the name reported back to the
        // listener.
        if (TextUtils.isEmpty(messageCenterName)) {
            messageCenterName = "Primary";
        }
        // The last condition has no trailing AND, which leaves the WHERE clause complete.
        sqlQueryBuilder.append("message_center_name").append(" = '").append(escapeSqlValue(messageCenterName)).append("'");


        // A null list is reported as a failure. An empty list is still a success, with no
        // messages.
        List<ContentValues> contentValues = PIODBStore.getInstance(mContext).get(sqlQueryBuilder.toString());
        if (null != contentValues) {
            List<PIOMCMessage> messages = contentValuesToInboxMessage(contentValues);
            //Send success callback
            messageListener.onSuccess(messageCenterName, messages);
        } else {
            messageListener.onFailure(messageCenterName, PIOMCMessageError.ERROR_INVALID_RESPONSE_STATUS);
        }

    }

    // Doubles single quotes so the value can be embedded in a quoted SQL string literal
    private static String escapeSqlValue(String value) {
        // For example, O'Neil becomes O''Neil. A null value stays null.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * The listener is stored under the message id, which travels with the request as its extra
     * data and is used to find the listener again. The entry stays in the map until the response
     * comes, and a later call with the same id replaces it. When no form link row exists or its
     * link is empty, nothing is requested and the listener is not called.
     */
    void fetchRichContentForMessage(String messageId, PIOMCRichContentListener contentListener) throws PIOMCRichContentException {
        if (contentListener == null) {
            throw new PIOMCRichContentException("Callback for Rich Content is missing");
        }

        mPIOMCRichContentListenerMap.put(messageId, contentListener);

        // Looks up the FormLink row whose messageID column equals the given id. saveMessages
        // writes one such row for each saved message.
        ContentValues contentValues = PIODBStore.getInstance(mContext).get("FormLink", "messageID", messageId);

        if (contentValues != null) {
            String formLink = contentValues.getAsString("form_link");
            PIOLogger.v(LOG_TAG + " fRCFM formlink: " + formLink);

            if (!TextUtils.isEmpty(formLink)) {
                messageCenterRequestManager.fetchRichContentForMessage(messageId, formLink);
            }
        }
    }

    /**
     * Expired rows are purged before the timing check, so they are removed even when the fetch is
     * skipped. The fixed center name asks for every center in one response, and saveMessages
     * stores each message under its own message_center_name.
     */
    void fetchMessages() {
        PIOLogger.v(LOG_TAG + " fM fetching messages ");

        if (!isMessageCenterEnabled()) {
            PIOLogger.d(LOG_TAG + " fM Message Center feature is disabled");
            return;
        }

        // Remove expired messages from DB
        removeExpiredMessages();

        if (!isTimeForFetch()) {
            PIOLogger.d(LOG_TAG + " fM Skipping fetch...");
            return;
        }

        messageCenterRequestManager.fetchMessagesForMessageCenter("ORCL_RI_ALL");
    }

    /**
     * A fetch is due when the last retrieval is more than the maximum interval in hours old. In
     * that case the stored next-request time is cleared so that it no longer holds fetches back.
     * Otherwise a fetch is due when no next-request time is stored or that time has already
     * passed.
     */
    private boolean isTimeForFetch() {

        Date nextRequestDT = null;

        Date modifiedSince = getLastRetrievalTS();
        Date currentDT = new Date();

        PIOLogger.v(LOG_TAG + " iTFF modifiedSince: " + modifiedSince + " | currentDT: " + currentDT);
        PIOLogger.v(LOG_TAG + " iTFF nextRequestTS: " + getNextRequestTS() + " | currentDT: " + currentDT);
        if(PIOCommonUtils.getDateInterval(modifiedSince, currentDT, TimeUnit.HOURS) > EvdeNorConstants.ORCL_RSYS_MC_MAX_API_QUERY_INTERVAL_HOURS){
            setNextRequestTS(null);
            return true;
        }
        nextRequestDT = getNextRequestTS();
        // A negative comparison means the next-request time lies before now, so the wait is over.
        if (nextRequestDT == null || PIOCommonUtils.compareTimestamp(nextRequestDT, currentDT) < 0) {
            return true;
        }

        return false;
    }

    /**
     * Returns the last successful inbox retrieval time. A missing, empty or unparseable value
     * gives null.
     */
    Date getLastRetrievalTS(){
        String modifiedSince = mPersistenceManager.getString("modifiedSince");
        PIOLogger.v(LOG_TAG + " gLRTS modifiedSince: " + modifiedSince);
        if (!TextUtils.isEmpty(modifiedSince)) {
            try {
                return PIOCommonUtils.getDate(modifiedSince, DATE_FORMAT);
            } catch (ParseException e) {
                PIOLogger.d(LOG_TAG + " gLRTS " + e.getMessage());
            }
        }
        return null;
    }

    private void setLastRetrievalTS(String value){
        mPersistenceManager.putString("modifiedSince", value);
    }

    /**
     * Returns the time before which no inbox fetch is made. A missing, empty or unparseable value
     * gives null, which isTimeForFetch treats as due.
     */
    private Date getNextRequestTS() {
        String nextRequestTS = mPersistenceManager.getString("next_req_time");
        PIOLogger.v(LOG_TAG + " gNRTS nextRequestTS: " + nextRequestTS);
        if (!TextUtils.isEmpty(nextRequestTS)) {
            try {
                return PIOCommonUtils.getDate(nextRequestTS, DATE_FORMAT);
            } catch (ParseException e) {
                PIOLogger.d(LOG_TAG + " gNRTS " + e.getMessage());
            }
        }
        return null;
    }

    private void setNextRequestTS(String value) {
        PIOLogger.v(LOG_TAG + " sNRTS nextRequestTS: " + value);

        mPersistenceManager.putString("next_req_time", value);
    }

    boolean isMessageCenterEnabled() {
        return mPersistenceManager.getBoolean( "messageCenterEnabled");
    }

    /**
     * Only a successful write of false clears stored data. Enabling keeps whatever is already
     * stored.
     */
    void setMessageCenterEnabled(boolean msgCenterEnabled) {
        boolean result = mPersistenceManager.putBoolean( "messageCenterEnabled", msgCenterEnabled);
        if(result && !msgCenterEnabled)
            resetMessageCenter();
    }

    /**
     * The fetch timing keys are cleared along with the rows, so the next timing check finds no
     * next-request time stored.
     */
    void resetMessageCenter() {
        // Removes all messages from internal DB
        PIOLogger.d(LOG_TAG + " rMC Clearing db related to messages");

        resetMessageCenterFetchContext();

        PIODBStore.getInstance(mContext).delete("InboxMessage");
        PIODBStore.getInstance(mContext).delete("FormLink");
    }

    void resetMessageCenterFetchContext() {
        setNextRequestTS(null);
        setLastRetrievalTS(null);
    }

    /**
     * Remove the expired messages before fetching for new messages
     */

    private void removeExpiredMessages() {
        // Purges by expiry_datetime, the local storage limit set when a row is saved, not by the
        // server's expiry_ts. Rows past expiry_ts are hidden at read time instead.
        PIODBStore.getInstance(mContext).delete("InboxMessage", "DELETE FROM " + "InboxMessage" + " WHERE datetime('now') > datetime(" + "expiry_datetime" + ")");
        PIODBStore.getInstance(mContext).delete("FormLink", "DELETE FROM " + "FormLink" + " WHERE datetime('now') > datetime(" + "expiry_datetime" + ")");
    }

    /**
     * Collects the ids in list order and deletes the matching inbox and form-link rows. A null or
     * empty list deletes nothing.
     */
    private void removeReadMessages(List<PIOMCMessage> messages) {
        if (messages != null && !messages.isEmpty()) {
            String[] messageIds = new String[messages.size()];
            for (int i = 0; i < messageIds.length; i++) {
                messageIds[i] = messages.get(i).getId();
            }

            PIODBStore.getInstance(mContext).delete("InboxMessage", "id", messageIds);
            PIODBStore.getInstance(mContext).delete("FormLink", "messageID", messageIds);
        }
    }

    /**
     * Helper method for converting a list of ContentValues into objects of {@link PIOMCMessage} class
     *
     * @param contentValues List of content values
     * @return list of {@link PIOMCMessage} objects
     */
    private List<PIOMCMessage> contentValuesToInboxMessage(List<ContentValues> contentValues) {
        List<PIOMCMessage> messages = new ArrayList<>();
        for (ContentValues cv : contentValues) {
            PIOMCMessage message = new PIOMCMessage();
            message.setId(cv.getAsString("id"));
            message.setDeeplinkUrl(cv.getAsString("deeplink_url"));
            message.setIconUrl(cv.getAsString("icon_url"));
            message.setMessage(cv.getAsString("message"));
            message.setSubject(cv.getAsString("subject"));
            message.setMessageCenterName(cv.getAsString("message_center_name"));
            message.setRichMessageUrl(cv.getAsString("richmessage_url"));
            // Both dates are parsed inside one try. If expiry_ts fails to parse, sent_ts is left
            // unset as well, but the message is still added with its other fields.
            try {
                String expiry = cv.getAsString("expiry_ts");
                if (!TextUtils.isEmpty(expiry)) {
                    Date expiryDate = PIOCommonUtils.getDate(expiry, DATE_FORMAT);
                    message.setExpiryTimestamp(expiryDate);
                }
                String sent = cv.getAsString("sent_ts");
                if (!TextUtils.isEmpty(sent)) {
                    Date sentDate = PIOCommonUtils.getDate(sent, DATE_FORMAT);
                    message.setSentTimestamp(sentDate);
                }

            } catch (ParseException e) {
                e.printStackTrace();
            }

            messages.add(message);
        }
        return messages;
    }

    // Callbacks & Responses

    @Override
    public void onSuccess(PIOInternalResponse response) {
        PIOLogger.v(LOG_TAG + " oS response: " + response);

        // The JSON object is parsed only as a test. Inbox responses are JSON objects, and any
        // other body, such as HTML, counts as rich content for the message id carried in the
        // response's extra value.
        try {
            new JSONObject(response.getResponse());
            PIOLogger.v(LOG_TAG + " oS Message Inbox messages received successfully");
            // One timestamp serves as the new last-retrieval time and as the base for every saved
            // row's expiry_datetime.
            String fetchDT = PIOCommonUtils.getCurrentDateStr(DATE_FORMAT);
            setLastRetrievalTS(fetchDT);
            saveMessages(response.getResponse(), fetchDT, response.getExtra());
        } catch (JSONException ex) {
            // Not a json. It is a response for rich content
            notifyRichContentListener(true, response.getExtra(), response.getResponse(), null);
        }
    }

    /**
     * Every failure, including a failed inbox fetch, is routed to the rich-content listener stored
     * under the response's extra value. If no listener is stored under that value, nothing is
     * called.
     */
    @Override
    public void onFailure(PIOInternalResponse response) {
        PIOLogger.e(LOG_TAG + " oF Error while getting messages");
        String errorResp = parseErrorMessageFromResponse(response.getResponse());
        PIOLogger.e(LOG_TAG + " oF Reason: " + errorResp);
        // This changes the description on the shared enum constant, so later users of that
        // constant see the latest error text. A body that is not JSON gives a null description.
        PIOMCMessageError.ERROR_INVALID_RESPONSE_STATUS.setErrorDescription(errorResp);
        notifyRichContentListener(false, response.getExtra(), null, PIOMCMessageError.ERROR_INVALID_RESPONSE_STATUS);

    }

    /**
     * The response is saved only when the API key echoed back with the request equals the
     * currently configured key, ignoring case. Otherwise it is dropped. Rows are written with
     * insertOrReplace, so a message that is fetched again replaces its earlier row.
     */
    private void saveMessages(String response, String fetchDT, String requestAPIKey) {
        PIOLogger.v(LOG_TAG + " sM request apiKey: " + requestAPIKey);

        final String localAPIKey = PIOConfigurationManager.INSTANCE.getApiKey();
        PIOLogger.v(LOG_TAG + " sM local apiKey: " + localAPIKey);

        if ((!TextUtils.isEmpty(requestAPIKey))
                && (!TextUtils.isEmpty(localAPIKey))
                && requestAPIKey.equalsIgnoreCase(localAPIKey)) {

            PIOLogger.v(LOG_TAG + " sM Parse json");

            if (!TextUtils.isEmpty(response)) {
                printToLog(response);

                try {
                    JSONObject parent = new JSONObject(response);

                    String nextRequestTS = PIOCommonUtils.optString(parent, "next_req_time");

                    if(!TextUtils.isEmpty(nextRequestTS)) {
                        // A trailing Z is rewritten into the offset form that DATE_FORMAT parses.
                        // For example, a value ending ":00Z" becomes one ending ":00+00:00".
                        nextRequestTS = nextRequestTS.replaceAll("Z$", "+00:00");
                    }
                    // The value is stored even when it is empty, so a response without
                    // next_req_time replaces the earlier one.
                    setNextRequestTS(nextRequestTS);

                    JSONArray messages = parent.optJSONArray("messages");
                    if (messages != null) {
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject message = messages.optJSONObject(i);

                            String iCon = PIOCommonUtils.optString(message, "icon_url");
                            String rmurl = PIOCommonUtils.optString(message, "richmessage_url");
                            String sbjt = PIOCommonUtils.optString(message, "subject");
                            String dpl = PIOCommonUtils.optString(message, "deeplink_url");
                            String rmhtml = PIOCommonUtils.optString(message, "richmessage_html");
                            String id = PIOCommonUtils.optString(message, "id");
                            String msg = PIOCommonUtils.optString(message, "message");
                            String mcnm = PIOCommonUtils.optString(message, "message_center_name");
                            String did = PIOCommonUtils.optString(message, "device_id");
                            String uid = PIOCommonUtils.optString(message, "user_id");

                            String formLink = PIOCommonUtils.optString(message, "form_link");
                            String sentTS = PIOCommonUtils.optString(message, "sent_ts");
                            if(!TextUtils.isEmpty(sentTS)) {
                                sentTS = sentTS.replaceAll("Z$", "+00:00");
                            }
                            String expire = PIOCommonUtils.optString(message, "expiry_ts");
                            if(!TextUtils.isEmpty(expire)) {
                                expire = expire.replaceAll("Z$", "+00:00");
                            }

                            ContentValues contentValues = new ContentValues();
                            contentValues.put("icon_url", iCon);
                            contentValues.put("richmessage_url", rmurl);
                            contentValues.put("subject", sbjt);
                            contentValues.put("expiry_ts", expire);
                            contentValues.put("deeplink_url", dpl);
                            contentValues.put("richmessage_html", rmhtml);
                            contentValues.put("id", id);
                            contentValues.put("sent_ts", sentTS);
                            contentValues.put("message", msg);
                            contentValues.put("message_center_name", mcnm);
                            contentValues.put("device_id", did);
                            contentValues.put("user_id", uid);
                            // Local storage expiry is the fetch time plus the maximum storage
                            // days. removeExpiredMessages purges by this value.
                            contentValues.put("expiry_datetime", computeExpiryDate(fetchDT, EvdeNorConstants.ORCL_RSYS_MC_MAX_STORAGE_INTERVAL_DAYS));
                            contentValues.put("fetch_datetime", fetchDT);
                            PIODBStore.getInstance(mContext).insertOrReplace("InboxMessage", contentValues);

                            contentValues = new ContentValues();
                            contentValues.put("messageID", id);
                            contentValues.put("form_link", formLink);
                            // Form-link rows are kept for 30 days from the fetch, whatever the
                            // inbox storage limit is.
                            contentValues.put("expiry_datetime", computeExpiryDate(fetchDT, 30));
                            PIODBStore.getInstance(mContext).insertOrReplace("FormLink", contentValues);

                        }
                    }
                } catch (JSONException | SQLiteException e) {
                    // A JSON or SQLite error ends the loop and is only logged. Rows written before
                    // the error are not undone here.
                    PIOLogger.v(LOG_TAG + " sM " + e.getMessage());
                }
            }
        } else {
            PIOLogger.v(LOG_TAG + " sM Message received for different apiKey.. ignoring this message");
        }
    }


    /**
     * Returns the expiry date time
     *
     * @param fetchTime  fetch date time as formatted string
     * @param expiryDays number of days until expiry
     * @return expiry date time as formatted string
     */
    private String computeExpiryDate(String fetchTime, int expiryDays) {

        // If the fetch time cannot be parsed, the calendar keeps the current time, so expiry is
        // counted from now. Adding to DAY_OF_MONTH rolls over month ends, so 30 days after the
        // 10th lands in the next month.
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(PIOCommonUtils.getDate(fetchTime, DATE_FORMAT));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        calendar.add(Calendar.DAY_OF_MONTH, expiryDays);
        return PIOCommonUtils.getDateAsString(calendar.getTime(), DATE_FORMAT);
    }

    /**
     * Runs while the count is at most 5. Each run starts a thread that increments the count and
     * logs the wait time getWaitTime gives for the new count.
     */
    private void retryFetchMessages() {
        if (mRetryCount.get() <= 5) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    long waitTime = PIOCommonUtils.getWaitTime(mRetryCount.incrementAndGet());

                    PIOLogger.v(LOG_TAG + " rFM waiting " + waitTime + "...");
                }
            }).start();

        }
    }

    /**
     * Returns the "status" field of a JSON error body. An empty body or one that is not JSON gives
     * null.
     */
    private String parseErrorMessageFromResponse(String response) {
        String status = null;
        if (!TextUtils.isEmpty(response)) {
            printToLog(response);
            try {
                JSONObject parent = new JSONObject(response);

                status = PIOCommonUtils.optString(parent, "status");

            } catch (Exception ex) {
                return null;
            }
        }

        return status;
    }

    /**
     * The map entry is removed as it is read, so each listener is called once. A missing id, or an
     * empty map, calls nothing.
     */
    private void notifyRichContentListener(boolean success, String messageId, String richOrErrorContent, PIOMCMessageError pioMessageError) {
        if (mPIOMCRichContentListenerMap != null && mPIOMCRichContentListenerMap.size() > 0) {
            PIOMCRichContentListener richContentListener = mPIOMCRichContentListenerMap.remove(messageId);
            // The listener is dropped as it is notified, so it hears its response once.
            if (richContentListener != null) {
                if (success) {
                    richContentListener.onSuccess(messageId, richOrErrorContent);
                } else {
                    richContentListener.onFailure(messageId, pioMessageError);
                }
            }
        }
    }

    /**
     * Logs the body in slices of 1000 characters. For example, 2500 characters are logged as 0 to
     * 1000, 1000 to 2000 and 2000 to 2500.
     */
    private void printToLog(String response) {
        if (!TextUtils.isEmpty(response)) {
            int maxLogSize = 1000;
            for (int i = 0; i * maxLogSize < response.length(); i++) {
                int start = i * maxLogSize;
                int end = (i + 1) * maxLogSize;
                end = end > response.length() ? response.length() : end;
                PIOLogger.v(response.substring(start, end));
            }
        }
    }

    @Override
    public void onEventTracked(PIOEvent event) {
        PIOLogger.v(LOG_TAG + " oET " + event);

        // Events are ignored until the configuration manager reports it is configured.
        if (!PIOConfigurationManager.INSTANCE.isConfigured() || event == null) {
            return;
        }

        switch (event.getEventName()) {
            // Fetch new messages on app open
            case "$ExplicitAppOpen":
            case "$PushAppOpen":
            case "$DeepLinkAppOpen":
                fetchMessages();
                break;
            default:
                break;
        }
    }
}
