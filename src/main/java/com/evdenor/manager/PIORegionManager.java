/*
 * Turns geofence and beacon entry or exit reports into server events and passes each outcome back
 * to callers. Each onXxx method first registers the caller's listener and then validates the
 * region. An invalid region gets an invalid-data error straight away. A valid one gets a
 * query-string extra, which is wrapped in a PIOEvent, and the event's JSON goes to a single
 * PIORegionRequestManager. That manager calls back onRegionRequestComplete, which forwards the
 * result to every registered listener. Listeners are one-shot: notifying them empties the list, so
 * one outcome reaches every caller waiting at that moment, whichever region they reported.
 */
package com.evdenor.manager;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * This is a responsible class for the handling of the process of
 * reporting the Geofence and the Beacons related events to the server.
 *
 * The interaction and processing needs to happen in a device wide singleton and hence, this acts as one.
 */
class PIORegionManager implements PIORegionRequestCompletionListener
{
    /**
     * Callers waiting for an outcome; filled by registerCompletionListener and emptied by
     * notifyCompletionListener after each notification.
     */
    private List<PIORegionCompletionListener> mCompletionListeners;
    private PIORegionRequestManager mRegionRequestManager;
    private static PIORegionManager INSTANCE;

    /**
     * Builds the request manager once and subscribes to it. init has to run before
     * registerCompletionListener, because the request manager creates its listener list only in
     * init.
     */
    private PIORegionManager(Context context)
    {
        if (mCompletionListeners == null)
        {
            mCompletionListeners = new ArrayList<>();
        }

        mRegionRequestManager = new PIORegionRequestManager();
        mRegionRequestManager.init(context);
        mRegionRequestManager.registerCompletionListener(this);
    }

    /**
     * Creates the instance on the first call using that call's context; later calls return the
     * same instance and ignore their context.
     */
    public static PIORegionManager getInstance(Context context)
    {
        if(INSTANCE == null)
        {
            INSTANCE = new PIORegionManager(context);
        }
        return INSTANCE;
    }

    void registerCompletionListener(PIORegionCompletionListener completionListener)
    {
        if (mCompletionListeners == null)
        {
            mCompletionListeners = new ArrayList<>();
        }

        // Null and already registered listeners are skipped, so a listener passed twice is still
        // notified only once per outcome.
        if(completionListener != null && !mCompletionListeners.contains(completionListener))
        {
            mCompletionListeners.add(completionListener);
        }
    }

    /**
     * Wraps a ready extra string in an event that carries the current time with milliseconds, the
     * current session id and a fresh event id, and uses the event type's name as the event name.
     * The region id and type travel with the payload so the response can be matched back to them.
     */
    private void createAndSendEventRequest(String regionId, PIORegionEventType eventType, String extra)
    {
        PIOEvent regionEvent = new PIOEvent();

        regionEvent.setTimestamp(PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ss.SSSZZZZZ"));
        regionEvent.setSessionID(PIOSessionManager.INSTANCE.getSessionId());
        regionEvent.setExtra(extra);
        regionEvent.setEventName(eventType.toString());
        regionEvent.setEventID(PIOEventManager.INSTANCE.generateEventID());
        String payloadInfo = regionEvent.getJson();
        PIOLogger.v("PIORM cSER payload: "+payloadInfo);
        mRegionRequestManager.sendRequest(payloadInfo, regionId, eventType);
    }

    /**
     * Method to handle the geofence entry related activity and interaction.
     * @param geoRegion PIOGeoRegion object.
     * @param completionListener callback listener.
     */
    void onGeoRegionEntered(PIOGeoRegion geoRegion, PIORegionCompletionListener completionListener)
    {
        // The listener is registered before validation so that it also receives the invalid-data
        // error below.
        registerCompletionListener(completionListener);
        String errorDesc = validateData(geoRegion, PIORegionEventType.GEOFENCE_ENTRY);
        if(errorDesc != null)
        {
            PIOLogger.v("PIORM oGRE Invalid data: " + errorDesc);
            // ERROR_INVALID_DATA is a shared constant, and each failure overwrites its description
            // with the latest message.
            PIORegionException.ERROR_INVALID_DATA.setErrorDescription("Error Response: " + errorDesc);
            // A null region reports a null id. Because notifying clears the list, this error also
            // reaches any listener still waiting on another region's request.
            notifyCompletionListener(geoRegion == null ? null : geoRegion.getGeofenceId(), PIORegionEventType.GEOFENCE_ENTRY, PIORegionException.ERROR_INVALID_DATA);
            return;
        }
        createAndSendEventRequest(geoRegion.getGeofenceId(), PIORegionEventType.GEOFENCE_ENTRY, formGeoEntryExtra(geoRegion, geoRegion.getExtra()));
    }

    /**
     * Method to handle the geofence exit related activity and interaction.
     * @param geoRegion PIOGeoRegion object.
     * @param completionListener callback listener.
     */
    void onGeoRegionExited(PIOGeoRegion geoRegion, PIORegionCompletionListener completionListener)
    {
        registerCompletionListener(completionListener);

        String errorDesc = validateData(geoRegion, PIORegionEventType.GEOFENCE_EXIT);
        // validateData returns either null or a non-empty message, so this check behaves the same
        // as the null check in onGeoRegionEntered.
        if(!TextUtils.isEmpty(errorDesc))
        {
            PIOLogger.v("PIORM oGRE Invalid data: " + errorDesc);
            PIORegionException.ERROR_INVALID_DATA.setErrorDescription("Error Response: " + errorDesc);
            notifyCompletionListener(geoRegion == null ? null : geoRegion.getGeofenceId(), PIORegionEventType.GEOFENCE_EXIT, PIORegionException.ERROR_INVALID_DATA);
            return;
        }
        createAndSendEventRequest(geoRegion.getGeofenceId(), PIORegionEventType.GEOFENCE_EXIT, formGeoExitExtra(geoRegion, geoRegion.getExtra()));
    }

    /**
     * Method to handle the beacon entry related activity and interaction.
     * @param beaconRegion PIOBeaconRegion object.
     * @param completionListener callback listener.
     */
    void onBeaconRegionEntered(PIOBeaconRegion beaconRegion, PIORegionCompletionListener completionListener)
    {
        registerCompletionListener(completionListener);

        String errorDesc = validateData(beaconRegion, PIORegionEventType.BEACON_ENTRY);
        if(!TextUtils.isEmpty(errorDesc))
        {
            PIOLogger.v("PIORM oBRE Invalid data: " + errorDesc);
            PIORegionException.ERROR_INVALID_DATA.setErrorDescription("Error Response: " + errorDesc);
            notifyCompletionListener(beaconRegion == null ? null : beaconRegion.getBeaconId(), PIORegionEventType.BEACON_ENTRY, PIORegionException.ERROR_INVALID_DATA);
            return;
        }
        createAndSendEventRequest(beaconRegion.getBeaconId(), PIORegionEventType.BEACON_ENTRY, formBeaconEntryExtra(beaconRegion, beaconRegion.getExtra()));
    }

    /**
     * Method to handle the beacon exit related activity and interaction.
     * @param beaconRegion PIOBeaconRegion object.
     * @param completionListener callback listener.
     */
    void onBeaconRegionExited(PIOBeaconRegion beaconRegion, PIORegionCompletionListener completionListener)
    {
        registerCompletionListener(completionListener);

        String errorDesc = validateData(beaconRegion, PIORegionEventType.BEACON_EXIT);
        if(!TextUtils.isEmpty(errorDesc))
        {
            PIOLogger.v("PIORM oBRE Invalid data: " + errorDesc);
            PIORegionException.ERROR_INVALID_DATA.setErrorDescription("Error Response: " + errorDesc);
            notifyCompletionListener(beaconRegion == null ? null : beaconRegion.getBeaconId(), PIORegionEventType.BEACON_EXIT, PIORegionException.ERROR_INVALID_DATA);
            return;
        }
        createAndSendEventRequest(beaconRegion.getBeaconId(), PIORegionEventType.BEACON_EXIT, formBeaconExitExtra(beaconRegion, beaconRegion.getExtra()));
    }

    /**
     * Builds the entry extra from RSYS_GEN_ keys, a timestamp without milliseconds, speed and
     * bearing, followed by the caller's custom entries. putAll runs last, so a custom key equal to
     * a built-in one replaces it: a custom RSYS_GEN_SOURCE of "x" overwrites the region's source.
     * The map is then encoded as a URL query string.
     */
    private String formGeoEntryExtra(PIOGeoRegion geoRegion, Map<String, String> geoExtra)
    {
        Map<String, Object> properties = new HashMap<>();
        String timestamp = PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

        properties.put("RSYS_GEN_TIME", timestamp);
        properties.put("RSYS_GEN_SOURCE", geoRegion.getSource());
        properties.put("RSYS_GEN_ZONE_ID", geoRegion.getZoneId());
        properties.put("RSYS_GEN_ZONE_NAME", geoRegion.getZoneName());
        properties.put("RSYS_GEN_FENCE_ID", geoRegion.getGeofenceId());
        properties.put("RSYS_GEN_FENCE_NAME", geoRegion.getGeofenceName());
        properties.put("RSYS_GEN_DEVICE_SPEED", geoRegion.getDeviceSpeed());
        properties.put("RSYS_GEN_DEVICE_BEARING", geoRegion.getDeviceBearing());
        if(geoExtra != null)
        {
            properties.putAll(geoExtra);
        }
        return PIOCommonUtils.mapToUrlQueryString(properties, false);
    }

    /**
     * Same shape as the entry extra, using RSYS_GEX_ keys; dwell time takes the place of speed and
     * bearing, and custom entries still override built-in keys.
     */
    private String formGeoExitExtra(PIOGeoRegion geoRegion, Map<String, String> geoExtra)
    {
        Map<String, Object> properties = new HashMap<>();
        String timestamp = PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

        properties.put("RSYS_GEX_TIME", timestamp);
        properties.put("RSYS_GEX_SOURCE", geoRegion.getSource());
        properties.put("RSYS_GEX_ZONE_ID", geoRegion.getZoneId());
        properties.put("RSYS_GEX_ZONE_NAME", geoRegion.getZoneName());
        properties.put("RSYS_GEX_FENCE_ID", geoRegion.getGeofenceId());
        properties.put("RSYS_GEX_FENCE_NAME", geoRegion.getGeofenceName());
        properties.put("RSYS_GEX_DWELL_TIME", geoRegion.getDwellTime());

        if(geoExtra != null)
        {
            properties.putAll(geoExtra);
        }
        return PIOCommonUtils.mapToUrlQueryString(properties, false);
    }

    /**
     * Beacon entry extra under RSYS_BEN_ keys. Along with zone and beacon identity it carries the
     * iBeacon UUID, major and minor, both Eddystone ids, the tag and the proximity; custom entries
     * are added last and win on key clashes.
     */
    private String formBeaconEntryExtra(PIOBeaconRegion beaconRegion, Map<String, String> beaconExtra)
    {
        Map<String, Object> properties = new HashMap<>();
        String timestamp = PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

        properties.put("RSYS_BEN_TIME", timestamp);
        properties.put("RSYS_BEN_SOURCE", beaconRegion.getSource());
        properties.put("RSYS_BEN_ZONE_ID", beaconRegion.getZoneId());
        properties.put("RSYS_BEN_ZONE_NAME", beaconRegion.getZoneName());
        properties.put("RSYS_BEN_BEACON_ID", beaconRegion.getBeaconId());
        properties.put("RSYS_BEN_BEACON_NAME", beaconRegion.getBeaconName());
        properties.put("RSYS_BEN_BEACON_TAG", beaconRegion.getBeaconTag());
        properties.put("RSYS_BEN_IBEACON_UUID", beaconRegion.getiBeaconUUID());
        properties.put("RSYS_BEN_IBEACON_MAJOR", beaconRegion.getiBeaconMajor());
        properties.put("RSYS_BEN_IBEACON_MINOR", beaconRegion.getiBeaconMinor());
        properties.put("RSYS_BEN_EDDY_ID1", beaconRegion.getEddyStoneID1());
        properties.put("RSYS_BEN_EDDY_ID2", beaconRegion.getEddyStoneID2());
        properties.put("RSYS_BEN_PROXIMITY", beaconRegion.getBeaconProximity());

        if(beaconExtra != null)
        {
            properties.putAll(beaconExtra);
        }

        return PIOCommonUtils.mapToUrlQueryString(properties, false);
    }

    /**
     * Beacon exit extra under RSYS_BEX_ keys, with the same fields as the entry extra except that
     * dwell time replaces proximity.
     */
    private String formBeaconExitExtra(PIOBeaconRegion beaconRegion, Map<String, String> beaconExtra)
    {
        Map<String, Object> properties = new HashMap<>();
        String timestamp = PIOCommonUtils.getCurrentDateStr("yyyy-MM-dd'T'HH:mm:ssZZZZZ");

        properties.put("RSYS_BEX_TIME", timestamp);
        properties.put("RSYS_BEX_SOURCE", beaconRegion.getSource());
        properties.put("RSYS_BEX_ZONE_ID", beaconRegion.getZoneId());
        properties.put("RSYS_BEX_ZONE_NAME", beaconRegion.getZoneName());
        properties.put("RSYS_BEX_BEACON_ID", beaconRegion.getBeaconId());
        properties.put("RSYS_BEX_BEACON_NAME", beaconRegion.getBeaconName());
        properties.put("RSYS_BEX_BEACON_TAG", beaconRegion.getBeaconTag());
        properties.put("RSYS_BEX_IBEACON_UUID", beaconRegion.getiBeaconUUID());
        properties.put("RSYS_BEX_IBEACON_MAJOR", beaconRegion.getiBeaconMajor());
        properties.put("RSYS_BEX_IBEACON_MINOR", beaconRegion.getiBeaconMinor());
        properties.put("RSYS_BEX_EDDY_ID1", beaconRegion.getEddyStoneID1());
        properties.put("RSYS_BEX_EDDY_ID2", beaconRegion.getEddyStoneID2());
        properties.put("RSYS_BEX_DWELL_TIME", beaconRegion.getDwellTime());
        if(beaconExtra != null)
        {
            properties.putAll(beaconExtra);
        }

        return PIOCommonUtils.mapToUrlQueryString(properties, false);
    }

    /**
     * Validate the data.
     * @return null if the data is valid,else the error description.
     */
    private String validateData(PIORegion region, PIORegionEventType regionEventType)
    {
        // A null region fails before the switch, so the casts below never receive null.
        if(region == null)
        {
            PIOLogger.v("PIORM vD region is null");
            return "Region object should not be empty";
        }
        // The event type decides the cast. Geofence types need a PIOGeoRegion and beacon types a
        // PIOBeaconRegion; otherwise the cast throws ClassCastException. Checks run in a fixed
        // order and the first failure's message is returned: missing id or name, then too many
        // custom entries, then an over-long string.
        switch (regionEventType)
        {
            case GEOFENCE_ENTRY:
            case GEOFENCE_EXIT:
                PIOGeoRegion geoRegion = (PIOGeoRegion) region;
                if (TextUtils.isEmpty(geoRegion.getGeofenceId()) ||
                    TextUtils.isEmpty(geoRegion.getGeofenceName()))
                {
                    return "Mandatory parameters are missing";
                }
                // A custom map with exactly MAX_CUSTOM_PARAMETER_COUNT entries passes; one more
                // entry fails.
                if(geoRegion.getExtra() != null && geoRegion.getExtra().size() > EvdeNorConstants.MAX_CUSTOM_PARAMETER_COUNT)
                {
                    return "Custom Parameters should be less than 5";
                }
                if(!isValidRegion(geoRegion))
                {
                    return "Maximum String length allowed is 256";
                }
                break;
            case BEACON_ENTRY:
            case BEACON_EXIT:
                PIOBeaconRegion beaconRegion = (PIOBeaconRegion) region;
                if (TextUtils.isEmpty(beaconRegion.getBeaconId()) ||
                    TextUtils.isEmpty(beaconRegion.getBeaconName()))
                {
                    return "Mandatory parameters are missing";
                }
                // Same limit as for geofences: the count may equal the constant but not exceed it.
                if(beaconRegion.getExtra() != null && beaconRegion.getExtra().size() > EvdeNorConstants.MAX_CUSTOM_PARAMETER_COUNT)
                {
                    return "Custom Parameters should be less than 5";
                }
                if(!isValidRegion(beaconRegion))
                {
                    return "Maximum String length allowed is 256";
                }
        }
        return null;
    }

    /**
     * Method to validate the length of the string values.
     * @param region
     * @return boolean value.
     */
    private boolean isValidRegion(PIORegion region)
    {
        // Only the values of the custom map are length-checked, not its keys. A region that is
        // neither subtype passes, and only null returns false.
        if(region != null)
        {
            if(region instanceof PIOGeoRegion)
            {
                PIOGeoRegion geoRegion = (PIOGeoRegion) region;
                if (!isValidStringLength(geoRegion.getGeofenceName()) ||
                    !isValidStringLength(geoRegion.getGeofenceId()) ||
                    !isValidStringLength(geoRegion.getZoneName()) ||
                    !isValidStringLength(geoRegion.getZoneId()) ||
                    !isValidStringLength(geoRegion.getSource()))
                {
                    return false;
                }

                if(geoRegion.getExtra() != null)
                {
                    for(Map.Entry<String,String> value:geoRegion.getExtra().entrySet())
                    {
                        if(!isValidStringLength(value.getValue()))
                            return false;
                    }
                }
            }
            else if(region instanceof PIOBeaconRegion)
            {
                PIOBeaconRegion beaconRegion = (PIOBeaconRegion) region;
                if (!isValidStringLength(beaconRegion.getBeaconName()) ||
                    !isValidStringLength(beaconRegion.getBeaconId()) ||
                    !isValidStringLength(beaconRegion.getZoneName()) ||
                    !isValidStringLength(beaconRegion.getZoneId())  ||
                    !isValidStringLength(beaconRegion.getSource()) ||
                    !isValidStringLength(beaconRegion.getBeaconProximity()) ||
                    !isValidStringLength(beaconRegion.getBeaconTag()) ||
                    !isValidStringLength(beaconRegion.getEddyStoneID1()) ||
                    !isValidStringLength(beaconRegion.getEddyStoneID2()) ||
                    !isValidStringLength(beaconRegion.getiBeaconMajor()) ||
                    !isValidStringLength(beaconRegion.getiBeaconMinor()) ||
                    !isValidStringLength(beaconRegion.getiBeaconUUID()))
                {
                    return false;
                }

                if(beaconRegion.getExtra() != null)
                {
                    for(Map.Entry<String,String> value:beaconRegion.getExtra().entrySet())
                    {
                        if(!isValidStringLength(value.getValue()))
                            return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * This method validates the string length.
     * @param strValue String object.
     * @return boolean value.
     */
    private boolean isValidStringLength(String strValue)
    {
        // Null and empty values count as valid. Any other value must be strictly shorter than
        // MAX_STR_LEN, so a value exactly that long fails.
        if(!TextUtils.isEmpty(strValue))
        {
            return (strValue.length() < EvdeNorConstants.MAX_STR_LEN);
        }
        return true;
    }

    /**
     * Calls each waiting listener once and removes it through the iterator, which avoids a
     * ConcurrentModificationException and leaves the list empty. A listener has to register again
     * to hear about a later report.
     */
    private void notifyCompletionListener(String regionId, PIORegionEventType regionEventType, PIORegionException error)
    {
        if(mCompletionListeners != null)
        {
            Iterator<PIORegionCompletionListener> iterator = mCompletionListeners.iterator();
            while(iterator.hasNext())
            {
                PIORegionCompletionListener completionListener = iterator.next();
                completionListener.onRegionReported(regionId, regionEventType, error);
                iterator.remove();
            }
        }
    }

    /**
     * The response is never null here, because onResponse only calls listeners for a non-null
     * response.
     */
    @Override
    public void onRegionRequestComplete(PIOInternalResponse response, String regionId, PIORegionEventType regionEventType, PIORegionException error)
    {
        PIOLogger.v("PIORM oRRC "+response.getResponseCode()+" for regionId: "+regionId+" and regionEventType: "+regionEventType);
        notifyCompletionListener(regionId,regionEventType,error);
    }
}
