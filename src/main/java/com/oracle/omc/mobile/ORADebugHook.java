/*
 * Publishes internal debug events through one process-wide java.util.Observable instance. Callers
 * get the instance from getInstance and observers register on it, and debugEvent wraps an event
 * type and payload in an ORADebugEvent. It notifies observers only when the module's DEBUG setting
 * is true.
 */
package com.oracle.omc.mobile;

import java.util.Observable;

public final class ORADebugHook extends Observable
{

    private static volatile ORADebugHook sInstance;

    private ORADebugHook()
    {

    }

    public enum ORADebugEventType
    {
        INITIATE_EVENT_SEND, APPEND_SESSION_INFO, SET_CONFIG_SETTING, SET_SESSION_INFO, SET_RCS_METADATA, REFERRER_CHECK, PROCESS_EVENT, HTTP_POST, RESET, UNKNOWN
    };

    public static class ORADebugEvent
    {
        private final ORADebugEventType mType;

        /**
         * The payload can be any object, including null, so observers must cast it according to
         * the event type.
         */
        private final Object mData;

        public ORADebugEvent(ORADebugEventType type, Object data)
        {
            mType = type;

            mData = data;

        }

        public ORADebugEventType getType()
        {
            return mType;
        }

        public Object getData()
        {
            return mData;
        }
    }

    /**
     * Synchronized so that concurrent first calls create only one instance, and the volatile field
     * makes that instance visible to later callers.
     */
    public static synchronized ORADebugHook getInstance()
    {
        if (null == sInstance)
        {
            sInstance = new ORADebugHook();
        }
        return sInstance;
    }

    public void debugEvent(ORADebugEventType eventType, Object data, String moduleId)
    {
        if (ORABaseConfigSettings.DEBUG.getBoolValue(moduleId))
        {
            // Observable notifies observers only after setChanged, so without this call no
            // observer would receive the event.
            setChanged();
            notifyObservers(new ORADebugEvent(eventType, data));
            clearChanged();
        }
    }
}
