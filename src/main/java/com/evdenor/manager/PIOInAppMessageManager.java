package com.evdenor.manager;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.evdenor.manager.iam.EvdeNorEventAction;

import java.net.URLEncoder;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. It fetches the in-app message list, then fetches the form link content
 * for each message. It stores the result as a local event action. Form link content is matched
 * back to its message by event type.
 */
class PIOInAppMessageManager implements PIORequestCompletionListener,PIOFormLinkCompletionListener,
        PIOEventManager.PIOEventListener {
	private static PIOInAppMessageManager INSTANCE;

	private Context mContext;
    private AtomicInteger mRetryCount;
    private AtomicInteger mFormLinkRetryCount;
	private EvdeNorPersistenceManager mPersistenceManager;
	private PIOInAppMessageRequestManager mInAppMessageRequestManager;
    private PIOFormLinkContentRequestManager mFormLinkContentRequestManager;
    private Handler mThreadHandler;
    // set while an app open is tracked again to show a stored message
    private boolean mTrackingStoredMessage;

	private PIOInAppMessageManager(Context context) {
		mContext = context;
		mPersistenceManager = new EvdeNorPersistenceManager(context);

        mRetryCount = new AtomicInteger();
        mRetryCount.set(0);

        mFormLinkRetryCount = new AtomicInteger();
        mFormLinkRetryCount.set(0);

        mThreadHandler = new Handler(Looper.getMainLooper());

		mInAppMessageRequestManager = new PIOInAppMessageRequestManager();
        mInAppMessageRequestManager.init(context);
        mInAppMessageRequestManager.registerCompletionListener(this);

        mFormLinkContentRequestManager = new PIOFormLinkContentRequestManager();
        mFormLinkContentRequestManager.init(context);
        mFormLinkContentRequestManager.registerCompletionListener(this);

        PIOEventManager.INSTANCE.registerEventListener(this);
        // Registered here, at start-up, so it hears tracked events from the first one on.
        PIOEventManager.INSTANCE.registerEventListener(EvdeNorLocalEventProcessor.getInstance(context));
		
	}

	/**
	 * The first caller's context is kept for the life of the process, and contexts passed on later
	 * calls are ignored.
	 */
	public static PIOInAppMessageManager getInstance(Context context) {
		
		if (INSTANCE == null) {
			INSTANCE = new PIOInAppMessageManager(context);
		}
		return INSTANCE;
	}

    /**
     * Returns null when nothing is stored or the stored text does not parse.
     */
    private Date getNextRequestTime() {
        String nextRequestTime = mPersistenceManager.getString("iam_next_req_time");
        PIOLogger.v("PIOIAM gNRTS nextRequestTime: " + nextRequestTime);

        if (!TextUtils.isEmpty(nextRequestTime)) {
            try {
                // Same pattern as the one used to write modifiedSince. The Z to +00:00 rewrite in
                // parseIAMMessages makes server timestamps fit it.
                return PIOCommonUtils.getDate(nextRequestTime, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            } catch (ParseException e) {
                PIOLogger.d("PIOIAM gNRTS " + e.getMessage());
            }
        }

        return null;
    }
    
    private void setNextRequestTime(String nextRequestTime) {
        mPersistenceManager.putString("iam_next_req_time", nextRequestTime);
    }

    /**
     * Time of the last successful fetch. Null when never fetched, cleared, or unparseable.
     */
    Date getModifiedSince() {
        String modifiedSince = mPersistenceManager.getString("iam_modifiedSince");
        PIOLogger.v("PIOIAMM gMS modifiedSince: " + modifiedSince);

        if (!TextUtils.isEmpty(modifiedSince)) {
            try {
                return PIOCommonUtils.getDate(modifiedSince, "yyyy-MM-dd'T'HH:mm:ssZZZZZ");
            } catch (ParseException e) {
                PIOLogger.d("PIOIAMM gMS " + e.getMessage());
            }
        }

        return null;
    }

    private void setModifiedSince(String modifiedSince) {
        mPersistenceManager.putString("iam_modifiedSince", modifiedSince);
    }

    private boolean getInAppMessageFetchEnabled() {
        // Defaults to true until explicitly disabled.
        return mPersistenceManager.getBoolean("inAppFetchEnabled", true);
    }

    void setInAppMessageFetchEnabled(boolean isIAMFetchEnable) {
        PIOLogger.i("PIOIAMM sIAMFE : IAMFetchEnable flag :" + isIAMFetchEnable);
        mPersistenceManager.putBoolean("inAppFetchEnabled", isIAMFetchEnable);
        // Disabling also wipes stored events and both timestamps. Enabling does not start a fetch;
        // the next app-open event does.
        if (!isIAMFetchEnable) {
            clearAll();
        }
    }

    /**
     * More than 24 hours since the last successful fetch forces a fetch and clears the server's
     * next request time. Otherwise a fetch happens only when no next time is stored or it has
     * passed. For example, a last fetch 25 hours ago fetches even if next_req_time lies hours
     * ahead.
     */
    private boolean isTimeForIAMFetch() {
        Date lastFetchDT = getModifiedSince();
        Date currentDT = new Date();

        PIOLogger.v("PIOIAMM iTFF modifiedSince: " + lastFetchDT + " | currentDT: " + currentDT);
        PIOLogger.v("PIOIAMM iTFF nextRequestTS: " + getNextRequestTime() + " | currentDT: " + currentDT);

        long hoursDifference = PIOCommonUtils.getDateInterval(lastFetchDT, currentDT, TimeUnit.HOURS);
        // Strictly greater, so exactly 24 whole hours does not force a fetch.
        if (hoursDifference > 24L) {
            setNextRequestTime(null);
            return true;
        }


        Date nextRequestTS = getNextRequestTime();
        return (nextRequestTS == null || PIOCommonUtils.compareTimestamp(nextRequestTS, currentDT) < 0);
    }

    private void resetIAMContext() {
        setNextRequestTime(null);
        setModifiedSince(null);
    }

    /**
     * Purge expired events for In-App messages(EAs)
     */
    private void purgeExpiredInAppMessages() {
        PIOLogger.i("PIOIAMM pEIAM Purging any expired messages ::");
        EvdeNorLocalEventProcessor.getInstance(mContext).removeAllExpiredEvents();
    }

    void fetchInAppMessages() {
        if (getInAppMessageFetchEnabled()) {
            // Purge all expired messages before fetching new in-app msgs
            purgeExpiredInAppMessages();

            // Expired events are purged even when the fetch itself is skipped.
            if (isTimeForIAMFetch()) {
                PIOLogger.v("PIOIAMM fIAM fetching messages ");
                mInAppMessageRequestManager.fetchInAppMessages();
            } else {
                PIOLogger.d("PIOIAMM fIAM Skipping fetch...");
            }
        } else {
            PIOLogger.i("PIOIAMM fIAM In App Msgs fetch is disabled");
        }
    }

    /**
     * Callback method once the In-app message request is successful.
     *
     * @param response the response object sent on completion of request.
     */
    @Override
    public void onSuccess(PIOInternalResponse response) {
        // A null response is ignored and leaves both timestamps untouched.
        if (response != null) {
            PIOLogger.d("PIOIAMM oS JsonResponse for IAM Fetch :: " + response.getResponse());
            try {
                // Ensure the response is valid JSON before saving
                new JSONObject(response.getResponse());
                // Set only after the body parses as JSON. A malformed body keeps the old fetch
                // time, so the 24-hour rule keeps counting from the previous success.
                String fetchDT = PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ssZZZZZ");
                setModifiedSince(fetchDT);
                mRetryCount.set(0);
                saveIAMMessages(response.getResponse());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Callback method once the In-app message request encounters failure.
     *
     * @param response the response object sent on completion of request.
     */
    @Override
    public void onFailure(PIOInternalResponse response) {
        PIOLogger.e("PIOIAMM oF Error while getting messages");
        String errorResp = response.getResponse();
        PIOLogger.e("PIOIAMM oF Reason: " + errorResp);
        // Only a 429 schedules a retry. Any other failure waits for the next app-open event.
        if (response.getResponseCode() == EvdeNorConstants.ORCL_RSYS_HTTP_STATUS_TOO_MANY_REQUESTS) {
            retryFetch(null, null);
        }

    }


    private void retryFetch(final String formLinkUrl, final String eventType) {
        // Checked before the increment, so retries run while the count is 0 through 5. That allows
        // at most six delayed attempts in a row; a successful fetch resets the count.
        if (mRetryCount.get() <= 5) {
            // The worker thread only computes the delay. The retry itself is posted to the main
            // looper and runs there.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    long waitTime = PIOCommonUtils.getWaitTime(mRetryCount.incrementAndGet());
                    PIOLogger.v("PIOMCM rFM waiting " + waitTime + "...");

                    mThreadHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing the next request time makes isTimeForIAMFetch pass, unless
                            // this retry would be skipped for the same reason as before.
                            setNextRequestTime(null);
                            // The 429 path passes nulls, so there only the message list is fetched
                            // again.
                            if(!TextUtils.isEmpty(formLinkUrl) && !TextUtils.isEmpty(eventType)){
                                fetchFormLinkForIAM(formLinkUrl,eventType);
                            }
                            fetchInAppMessages();
                        }
                    }, waitTime);
                }
            }).start();
        }
    }

	/**
	 * Saving the In-App messages in the Local store
	 *
	 * @param response
	 */
    private void saveIAMMessages(String response) {
        List<PIOInAppMessage> pioInAppMessageList = new ArrayList<PIOInAppMessage>();
        if (response != null) {
            pioInAppMessageList = parseIAMMessages(response);

            // Extract the form link for all ExpAppOpen IAM
            for(PIOInAppMessage inAppMessage :pioInAppMessageList) {
                if (inAppMessage.getIamEventType().equals("$ExplicitAppOpen"))
                {
                    requestForFormlinkFetch(inAppMessage);
                }
            }

            // Extract the form link for all other IAM
            for(PIOInAppMessage inAppMessage :pioInAppMessageList) {
                if (!inAppMessage.getIamEventType().equals("$ExplicitAppOpen")) {
                    requestForFormlinkFetch(inAppMessage);
                }
            }
        }

    }

	/**
	 * Sending async request for fetching formlink URL for the In-App message
	 *
	 * @param pioInAppMessage
	 */
    private void requestForFormlinkFetch(PIOInAppMessage pioInAppMessage) {
        Uri actionUriWithFormLink = pioInAppMessage.getIamActionUri();
        // Messages whose action URI has no url parameter are dropped here and never stored.
        String formlinkUrl = parseFormLinkUrlFromActionUri(actionUriWithFormLink);
        if (!TextUtils.isEmpty(formlinkUrl)) {
            PIOLogger.d("FormLink :: "+formlinkUrl);
            /**
             * Store the custom event name, start_ts, expiry_ts, action_uri for the In-app message fetch call
             * (Formlink fetch is the async operation)
             */
            storeTempIAM(pioInAppMessage);
            // A later message with the same event type overwrites this pending entry before its
            // content arrives.
            fetchFormLinkForIAM(formlinkUrl,pioInAppMessage.getIamEventType());
        }
    }

    /**
     * Parses the In-App messages from objects time period, expiry time, event name, Action Uri with the formlink
     * @param response
     * @return it returns PIOInAppMessage list
     */
    private List<PIOInAppMessage> parseIAMMessages(String response) {

        PIOLogger.v("PIOIAMM sM parseIAMMessages");
        List<PIOInAppMessage> inAppMessageList = new ArrayList<>();
        JSONObject jsonObject, p_event_action;

        if (!TextUtils.isEmpty(response)) {
            PIOCommonUtils.printToLog(response);
            try {
                jsonObject = new JSONObject(response);
                String nextRequestTS = PIOCommonUtils.optString(jsonObject, "next_req_time");
                if (!TextUtils.isEmpty(nextRequestTS)) {
                    // Date equivalent "+00:00" is "Z", replace accordingly
                    nextRequestTS = nextRequestTS.replaceAll("Z$", "+00:00");
                }


                // Stored even when absent, which clears any earlier next request time so the next
                // check allows a fetch.
                setNextRequestTime(nextRequestTS);
                JSONArray event_actions = jsonObject.optJSONArray("event_actions");
                if (event_actions != null) {
                    for (int i = 0; i < event_actions.length(); i++) {
                        JSONObject message = event_actions.optJSONObject(i);
                        String ei = PIOCommonUtils.optString(message, "ei");
                        p_event_action = message.optJSONObject("p_event_action");
                        String event_type = PIOCommonUtils.optString(p_event_action, "event_type");

                        String start_ts = PIOCommonUtils.optString(p_event_action, "start_ts");
                        if (!TextUtils.isEmpty(start_ts)) {
                            // Date equivalent "+00:00" is "Z", replace accordingly
                            start_ts = start_ts.replaceAll("Z$", "+00:00");
                        }

                        String expiry_ts = PIOCommonUtils.optString(p_event_action, "expiry_ts");
                        if (!TextUtils.isEmpty(expiry_ts)) {
                            // Date equivalent "+00:00" is "Z", replace accordingly
                            expiry_ts = expiry_ts.replaceAll("Z$", "+00:00");
                        }
                        String actionUri = PIOCommonUtils.optString(p_event_action, "action_uri");

                        // On any URI error the original string is kept. A null action_uri stays
                        // null.
                        actionUri = processActionUriScheme(actionUri);

                        PIOInAppMessage inAppMessage = new PIOInAppMessage();
                        inAppMessage.setEngagementID(ei);
                        inAppMessage.setIamStartTS(start_ts);
                        inAppMessage.setIamExpiryTS(expiry_ts);
    	                if(actionUri != null){
                              inAppMessage.setIamActionUri(Uri.parse(actionUri));
                        }
                        inAppMessage.setIamEventType(event_type);
                        inAppMessageList.add(inAppMessage);
                    }
                }
            } catch (JSONException e) {
                PIOLogger.d("PIOMCM sM " + e.getMessage());
            }
        }
        // Empty when the response is empty or not a JSON object.
        return inAppMessageList;
    }

    /**
     * Store the source event name, start_ts, end_ts, action_uri for the In-App Messages
     *
     * @param pioInAppMessage
     */
    private void storeTempIAM(PIOInAppMessage pioInAppMessage){
		// Values carry a prefix because a Set is unordered; onSuccess tells them apart by prefix.
		// Concatenating a null stores the text "null", e.g. a missing expiry becomes "_endtsnull".
		if(pioInAppMessage!=null) {
			String keyEventType = pioInAppMessage.getIamEventType();
			Set<String> keyEventTypeValue = new HashSet<String>();
			keyEventTypeValue.add("_startts"+pioInAppMessage.getIamStartTS());
			keyEventTypeValue.add("_endts"+pioInAppMessage.getIamExpiryTS());
			keyEventTypeValue.add("_actionuri"+pioInAppMessage.getIamActionUri());
            mPersistenceManager.putStringSet(keyEventType, keyEventTypeValue);
		}
	}

    /**
     * Parsing the Formlink URL
     *
     * @param actionUriWithFormlink Action URI with formlink
     * @return formlink URL
     */
    private String parseFormLinkUrlFromActionUri(Uri actionUriWithFormlink){

        // Reads the value of the "url" query key. The message skips the form link fetch when it is
        // empty.
        String formLinkUrl= PIOCommonUtils.findKVPairInUri(actionUriWithFormlink, "url", mContext);
        PIOLogger.d("PIOIAMM pFLUFAU : "+formLinkUrl);
        return formLinkUrl;

	}


    /**
     * Sending async request for fetching formlink URL for the In-App messages
     *
     * @param pioFormLinkUrl Form Link URL to be fetch
     * @param eventType IAM Event Name
     */
    private void fetchFormLinkForIAM(String pioFormLinkUrl,String eventType) {
        PIOLogger.i("PIOIAMM fFLIAM formLinkUrl :" + pioFormLinkUrl);

        if (!TextUtils.isEmpty(pioFormLinkUrl)) {
            // The event type travels with the request so the callback can find the entry stored by
            // storeTempIAM.
            mFormLinkContentRequestManager.fetchContentForFormLinkURL(pioFormLinkUrl, eventType);
        }
    }

    /**
     * Formlink Content fetch success callback method
     *
     * @param response FormlinkContent for IAM
     * @param eventType IAM Event Name
     */
    @Override
    public void onSuccess(PIOInternalResponse response, String eventType) {
        PIOLogger.d("PIOIAMM oS FormlinkResp ::"+ response.getResponse()+"EventType ::"+eventType);

		EvdeNorEventAction eventAction = new EvdeNorEventAction();


        if ( response != null) {
            if (eventType != null) {
                Set<String> eventActionSet = mPersistenceManager.getStringSet(eventType);

                // Without a pending entry nothing is stored or tracked, e.g. a second callback
                // after the entry was removed.
                if (eventActionSet != null && eventActionSet.size() > 0) {
                    List<String> eventActionDetailsList = new ArrayList<String>(eventActionSet);

                    if (eventActionDetailsList != null && eventActionDetailsList.size() > 0) {
                        for (String eventActionDetail : eventActionDetailsList) {

                            PIOLogger.v("PIOIAMM oS eventActionDetail: " + eventActionDetail);

                            if (eventActionDetail.startsWith("_startts")) {
                                eventActionDetail = eventActionDetail.replace("_startts", "");

                                eventAction.setStartTS(eventActionDetail);
                            } else if (eventActionDetail.startsWith("_endts")) {
                                eventActionDetail = eventActionDetail.replace("_endts", "");

                                eventAction.setExpiryTS(eventActionDetail);
                            } else if (eventActionDetail.startsWith("_actionuri")) {
                                eventActionDetail = eventActionDetail.replace("_actionuri", "");

                                // Replace the url param with the html param and add its value
                                eventActionDetail = eventActionDetail.substring(0, eventActionDetail.indexOf("url"));

                                try {
                                    // URL-encoded as UTF-8 so the HTML fits as a query value. If
                                    // encoding fails the URI is left ending at the cut.
                                    String encodedHtmlStr = URLEncoder.encode(response.getResponse(), "UTF-8");
                                    eventActionDetail += "html=" + encodedHtmlStr;
                                } catch (Exception e) {
                                    PIOLogger.v("PIOIAMM oS Exception: " + e.getMessage());
                                }

                                PIOLogger.v("PIOIAMM oS action uri: " + eventActionDetail);

                                eventAction.setActionUri(eventActionDetail);
                            }

                        }


                    }
                    // Removed once consumed so a later message with this event type starts from a
                    // fresh entry.
                    mPersistenceManager.remove(eventType);
                    eventAction.setEventType(eventType);

                    // Validate and store the event, then track it
                    validateAndStoreEvent(eventAction);
                    // Runs whether or not validateAndStoreEvent kept the event.
                    trackInAppMessage(eventAction);
                }
            }
        }

    }

    /**
     * Failure callback method once the in-app message Formlink request encounters failure.
     *
     * @param response FormlinkContent for IAM
     * @param eventType IAM Event Name
     */
    @Override
	public void onFailure(PIOInternalResponse response, String eventType) {
        PIOLogger.d("Error occurred while fetching formlink for eventType :: " + eventType + ": Error reason :: " +
                response.getResponse());

	}


	/**
	 *  Validates the event and stores it unless it is invalid or overlapping
	 *
	 * @param eventAction
	 */
    private void validateAndStoreEvent(EvdeNorEventAction eventAction) {
        PIOLogger.v("PIOIAMM sE");
        EvdeNorLocalEventProcessor localEventProcessor = EvdeNorLocalEventProcessor
                .getInstance(mContext);
        // Store the event in the local store only if its action URI is valid
        // and it does not overlap an existing event
        String actionUri = eventAction.getActionUri();
        if (!TextUtils.isEmpty(actionUri) && PIOCommonUtils
                .isValidActionUrl(mContext, Uri.parse(actionUri))) {
            // A null result means the event overlaps an existing one and is dropped.
            eventAction = localEventProcessor.checkEventOverlap(eventAction);
            if (eventAction != null) {
                localEventProcessor.storeEventData(eventAction);
            }
        }
    }

    /**
     * Tracks an explicit app open for the In-App message if the app is currently open.
     * @param eventAction
     */
    private void trackInAppMessage(EvdeNorEventAction eventAction) {
        PIOAppLifecycleManager.AppStatus appStatus;
        // Only $ExplicitAppOpen while the app is open is re-tracked. That event reaches
        // onEventTracked, which starts no new fetch for it.
        if (eventAction.getEventType().equals("$ExplicitAppOpen")) {
            appStatus = PIOAppLifecycleManager.INSTANCE.getCurrentAppStatus();
            if (appStatus.equals(PIOAppLifecycleManager.AppStatus.OPEN)) {
                PIOLogger.v("PIOIAMM tIAM Tracking IAM: " + eventAction.getEventType()+ ", "+
                        eventAction.getActionUri());
                 mTrackingStoredMessage = true;
                 EvdeNorManager.getInstance(mContext).trackEvent("$ExplicitAppOpen");
                 mTrackingStoredMessage = false;
            }
        }
    }

	/**
	 * Update all <package/> URI scheme to pio-<appid> URI scheme
	 *
	 * @param actionUriStr
	 * @return
	 */
	private String processActionUriScheme(String actionUriStr) {
		// Any parse failure returns the input unchanged.
		String returnUrl = actionUriStr;

		try {
			Uri actionUri = Uri.parse(actionUriStr);
			String scheme = actionUri.getScheme();

			String schemeAppId = PIOCommonUtils.getSchemeAppId(scheme);

			// Only scheme app ids containing an underscore are rewritten to pio-<appId>. Other
			// URIs keep their scheme but are still rebuilt.
			if (!TextUtils.isEmpty(schemeAppId) && schemeAppId.contains("_")) {
				String appId = PIOCommonUtils.getAppIdFromApiKey(schemeAppId);
				if (!TextUtils.isEmpty(appId)) {
					scheme = "pio-" + appId;
				}
			}

			returnUrl = actionUri.buildUpon().scheme(scheme).build()
					.toString();
		} catch (Exception e) {
			PIOLogger.v("PIOIAMM pAUS Invalid uri: " + e.getMessage());
            return actionUriStr;
		}

		return returnUrl;
	}

    /**
     * Receiver callback method, notifying when an event is tracked.
     *
     * @param event evdeNorEvent
     */
    @Override
    public void onEventTracked(PIOEvent event) {
        PIOLogger.v("PIOIAMM oET " + event);
        // Events are ignored until configuration is complete.
        if (PIOConfigurationManager.INSTANCE.isConfigured()) {
            if(event != null) {
                // All three app-open events start a fetch. isTimeForIAMFetch still decides whether
                // a request is sent.
                switch (event.getEventName()) {
                    case "$ExplicitAppOpen":

                        // The app open tracked again to show a stored message starts no fetch
                        if (!mTrackingStoredMessage) fetchInAppMessages();
                        break;
                    case "$PushAppOpen":

                        fetchInAppMessages();
                        break;
                    case "$DeepLinkAppOpen":

                        fetchInAppMessages();


                        break;
                    default:

                        break;

                }
            }

        }
    }
	
	/**
	 * Clear all the IAM messages in the local store.
	 */
    void clearAll() {
        PIOLogger.v("PIOIAMM cA Clearing the IAM messages");
        // Removes every stored event, not only in-app ones created by this class.
        EvdeNorLocalEventProcessor.getInstance(mContext).removeAllEvents();

        // Clear the next request time and modified-since timestamps
        resetIAMContext();
    }
}
