package com.oracle.omc.mobile;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds events keyed by id, so extraction and the payload follow id order.
 */
final class ORAEventBatch 
{
    ORAEventBatch()
    {

    }

    ORAEventBatch(String moduleId)
    {
        mModuleId = moduleId;
    }

    /**
     * Keep events sorted by event id.
     */
    private final SortedMap<Long, ORAEventMap> mEvents = new TreeMap<Long, ORAEventMap>();

    private String mModuleId;

    void addEvent(long eventId, ORAEventMap event)
    {
        mEvents.put(eventId, event);
    }

    ORAEventBatch extractBatch(int size)
    {
        int numToExtract = Math.min(size, mEvents.size());
        ORAEventBatch newBatch = new ORAEventBatch(mModuleId);

        if (0 < numToExtract)
        {
            // Iterates over a copy of the keys so that removing from mEvents inside the loop
            // cannot throw ConcurrentModificationException.
            SortedSet<Long> eventIds = new TreeSet<Long>(mEvents.keySet());
            // Selects by id range starting at the lowest id. Example: with ids 5, 6 and 9 and size
            // 3, the batch takes 5 and 6 and leaves 9.
            long lastEventId = eventIds.first() + size;
            for (long eventId : eventIds.headSet(lastEventId))
            {
                newBatch.addEvent(eventId, mEvents.get(eventId));
                mEvents.remove(eventId);
            }
        }

        return newBatch;
    }

    int size()
    {
        return mEvents.size();
    }

    /**
     * The payload shape is {"static": {...}, "events": [...]}. Parameters shared by every event
     * appear once under "static" and are stripped from each event. After a conversion error,
     * whatever was added before the error is still returned.
     */
    byte[] getPayload()
    {
        ORAEventMap staticParams = getStaticParams();
        List<ORAEventMap> nonStaticEvents = getTrimmedEvents(staticParams);
        JSONObject jsonPayload = new JSONObject();
        boolean debugModeEnabled = ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId);

        try
        {
            JSONObject jsonStatics = new JSONObject();
            for (Map.Entry<String, String> staticEntry : staticParams.getEventMap().entrySet())
            {
                jsonStatics.put(staticEntry.getKey(), staticEntry.getValue());
            }

            jsonPayload.put("static", jsonStatics);

            JSONArray jsonEvents = new JSONArray();
            for (ORAEventMap event : nonStaticEvents)
            {
                jsonEvents.put(ORAUtils.mapToJson(event.getEventMap(), debugModeEnabled));
            }

            jsonPayload.put("events", jsonEvents);

            ORALog.d("json payload: \n" + jsonPayload.toString(3), debugModeEnabled);
        }
        catch (JSONException e)
        {
            ORALog.e("Unable to convert events to JSON", e, debugModeEnabled);
        }
        catch (RuntimeException e)
        {
            ORALog.e("RuntimeException: Unable to convert events to JSON", e, debugModeEnabled);
        }

        // Encoded as explicit UTF-8 so the bytes never depend on the platform default charset.
        return jsonPayload.toString().getBytes(Charset.forName("UTF-8"));
    }

    /**
     * Returns a clone of the events, without the static variables provided, so they can be removed from the events
     * 
     * @param paramsToRemove
     *            The common/static parameters to be removed from the events.
     * @return A clone of the events with the common/static parameters removed from each event.
     */
    List<ORAEventMap> getTrimmedEvents(ORAEventMap paramsToRemove)
    {
        List<ORAEventMap> newEventsList = new ArrayList<ORAEventMap>();

        for (Map.Entry<Long, ORAEventMap> event : mEvents.entrySet())
        {
            // Clones each event so that stripping static keys leaves the stored events intact.
            ORAEventMap trimmedEvent = event.getValue().cloneEventMap();

            // Removes by key only, since a static key has the same value in every event.
            for (Map.Entry<String, String> param : paramsToRemove.getEventMap().entrySet())
            {
                String paramName = param.getKey();
                trimmedEvent.remove(paramName);
            }
            newEventsList.add(trimmedEvent);
        }

        return newEventsList;
    }

    /**
     * Calculate static parameters, that apply to every event
     * 
     * @return Map of parameters, with values that don't vary across events
     */
    ORAEventMap getStaticParams()
    {
        // Store the various values for each key
        Map<String, Set<String>> keysToValues = new HashMap<String, Set<String>>();

        // Store the count of the number of times the key is found across all events
        Map<String, Integer> keyCount = new HashMap<String, Integer>();

        ORAEventMap staticParams = new ORAEventMap();

        for (Map.Entry<Long, ORAEventMap> event : mEvents.entrySet())
        {
            ORAEventMap params = event.getValue();

            for (Map.Entry<String, String> param : params.getEventMap().entrySet())
            {
                String paramName = param.getKey();
                String paramValue = param.getValue();

                // if we already have this key, add this value to the set of values
                if (keysToValues.containsKey(paramName))
                {
                    keysToValues.get(paramName).add(paramValue);
                    keyCount.put(paramName, keyCount.get(paramName) + 1);
                }
                else
                {
                    HashSet<String> paramsSet = new HashSet<String>();
                    paramsSet.add(paramValue);
                    keysToValues.put(paramName, paramsSet);
                    keyCount.put(paramName, 1);
                }
            }
        }

        setStaticParams(keysToValues, keyCount, staticParams);

        return staticParams;
    }

    /**
     * n is a position in id order, not an event id. The values are copied on every call, and an
     * out-of-range n throws IndexOutOfBoundsException.
     */
    ORAEventMap get(int n)
    {
        return new LinkedList<ORAEventMap>(mEvents.values()).get(n);
    }

    /**
     * Sets param/value pairs that are not changing across events
     * 
     * @param keysToValues
     *            Contains all parameters for all events in this batch
     * @param keyCount
     *            Stores the number of times we have seen given keys across all events
     * @param staticParams
     *            Empty parameter map input, will be populated if there are static parameters
     */
    private void setStaticParams(Map<String, Set<String>> keysToValues, Map<String, Integer> keyCount, ORAEventMap staticParams)
    {

        for (Map.Entry<String, Set<String>> keyToValues : keysToValues.entrySet())
        {
            Set<String> paramValues = keysToValues.get(keyToValues.getKey());
            String paramName = keyToValues.getKey();
            // If all values of a param are the same across all events (and there is at least 1 value)
            // then add this param/value pair to the static params of the event
            if ((1 == paramValues.size()) && (keyCount.get(paramName)) == mEvents.size())
            {
                // The set holds exactly one value here.
                String paramValue = (String) paramValues.toArray()[0];
                staticParams.put(paramName, paramValue);
            }
        }
    }
}
