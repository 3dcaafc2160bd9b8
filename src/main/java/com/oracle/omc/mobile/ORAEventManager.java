/*
 * Wraps one module's event database, keeps the number of stored events under a configured cap, and
 * tells observers about each insert. Every entry point except reset is synchronized, so trimming,
 * inserting, reading and removing on one manager never interleave. The cap comes from
 * MAX_PERSISTED_EVENTS, and a config observer refreshes it whenever that setting changes.
 */
package com.oracle.omc.mobile;

import android.content.Context;

import java.util.Observable;
import java.util.Observer;

final class ORAEventManager extends Observable
{
    private final ORAEventDatabaseAccessor mDatabase;
    private final String mModuleId;
    private int mMaxPersistedEvents;

    ORAEventManager(final Context context, final ORABaseConfig config, final String moduleId) {
        mModuleId = moduleId;
        mDatabase = new ORAEventDatabaseAccessor(context, mModuleId);
        mMaxPersistedEvents = ORABaseConfigSettings.MAX_PERSISTED_EVENTS.getIntValue(mModuleId);
        config.addObserver(new Observer() {
            public void update(final Observable config, final Object arg) {
                // Only MAX_PERSISTED_EVENTS changes are acted on; other settings leave the cached
                // cap as it is.
                if (arg == ORABaseConfigSettings.MAX_PERSISTED_EVENTS) {
                    ORAEventManager.this.mMaxPersistedEvents = ORABaseConfigSettings.MAX_PERSISTED_EVENTS.getIntValue(mModuleId);
                }
            }
        });
    }

    synchronized int getEventCount() {
        return mDatabase.getEventsCount();
    }

    synchronized ORAEventBatch getEvents(final int eventsCount) {
        return mDatabase.getEvents(eventsCount);
    }

    synchronized void removeEventBatch(final ORAEventBatch batchToRemove) {
        if (null == batchToRemove || 0 == batchToRemove.size()) {
            return;
        }
        // Removes as many of the oldest matching rows as the batch holds, not the batch's own ids.
        mDatabase.removeEvents(batchToRemove.size());
    }

    synchronized void insertEvent(final ORAEventMap event) {
        if (getEventCount() >= mMaxPersistedEvents) {
            // Makes room so the store holds at most the cap after this insert: with a cap of 1000
            // and 1000 stored, one oldest row is removed, leaving 999 and then 1000 after the
            // insert.
            final int numberToRemove = getEventCount() - mMaxPersistedEvents + 1;
            trimEventStoreBy(numberToRemove);
        }
        mDatabase.insertEvent(event);
        // Observers hear of the event only after its row is written, and they receive the event
        // map itself.
        notifyEventInsert(event);
    }

    /**
     * Removes the given number of rows. Failures are logged so that an insert
     * still goes ahead.
     */
    synchronized void trimEventStoreBy(final int size) {
        try {
            mDatabase.removeEvents(size);
        } catch (final RuntimeException ex) {
            ORALog.e("RuntimeException while trimming event store to: ", ex, ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId));
        }
    }

    void reset() {
        mDatabase.reset();
    }

    synchronized ORAEventBatch getEvent() {
        return getEvents(1);
    }

    synchronized void removeEvent() {
        removeEvents(1);
    }

    synchronized void removeEvents(final int numEvents) {
        if (0 == numEvents) {
            return;
        }
        mDatabase.removeEvents(numEvents);
    }

    private void notifyEventInsert(final ORAEventMap event) {
        // notifyObservers does nothing unless setChanged is called first.
        setChanged();
        notifyObservers(event);
        clearChanged();
    }
}
