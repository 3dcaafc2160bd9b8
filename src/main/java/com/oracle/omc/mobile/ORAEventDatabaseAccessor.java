/*
 * Persists analytics events for one module as JSON rows in a SQLite table and returns them oldest
 * first. insertEvent stores an event map as text. getEvents reads up to a limit of rows back into
 * maps, and removeEvents deletes that many of the oldest matching rows, so callers read a batch
 * and then remove the same count. Reads, counts and deletes see rows whose ModuleId matches this
 * instance or whose privacy is public, while reset clears the whole table. All methods share one
 * writable database handle opened in the constructor.
 */
package com.oracle.omc.mobile;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages the SQLite database and events persistence.
 */
class ORAEventDatabaseAccessor extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "ora.db";
    private static final String EVENTS_TABLE_NAME = "events";
    private static final String EVENT_ID = "EventId";
    private static final String EVENTS_MODULE_ID = "ModuleId";
    private static final String EVENT_BODY = "EventBody";
    private static final String EVENT_CREATED_TIME = "createdTime";
    private static final String EVENTS_PRIVACY = "privacy";
    private static final int DATABASE_VERSION = 2;
    private final String mModuleId;

    /**
     * The created-time column defaults to the current timestamp, so inserts never set it and
     * SQLite stamps each row; that column is the sort key for every read and delete.
     */
    private static final String PARAM_TABLE_CREATE_TEMPLATE = "CREATE TABLE IF NOT EXISTS %s (" +
            "%s INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
            "ModuleId TEXT, " +
            "Privacy TEXT, " +
            "%s BLOB, " +
            "%s DATETIME DEFAULT CURRENT_TIMESTAMP" +
            ");";

    private static final String PARAM_TABLE_CREATE = String.format(PARAM_TABLE_CREATE_TEMPLATE, EVENTS_TABLE_NAME, EVENT_ID, EVENT_BODY, EVENT_CREATED_TIME);

    private final SQLiteDatabase mDatabase;

    ORAEventDatabaseAccessor(final Context context, String moduleId) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        mModuleId = moduleId;
        // Opening the writable database here runs onCreate on first use, so the table exists
        // before any other method runs.
        mDatabase = getWritableDatabase();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        db.execSQL(PARAM_TABLE_CREATE);
    }

    @Override
    public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
    }

    void insertEvent(final ORAEventMap event) {
        final ContentValues paramData = new ContentValues();
        mDatabase.beginTransaction();
        try {
            // Rows written here are always marked private, so they are visible only to accessors
            // created with the same module id.
            paramData.put(EVENTS_MODULE_ID, mModuleId);
            paramData.put(EVENTS_PRIVACY, "private");
            paramData.put(EVENT_BODY, ORAUtils.mapToJson(event.getEventMap(), ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId)).toString());
            final long dbResponse = mDatabase.insert(EVENTS_TABLE_NAME, null, paramData);
            // insert returns -1 on failure; throwing skips setTransactionSuccessful, so
            // endTransaction rolls the insert back and the exception reaches the caller.
            if (-1 == dbResponse) {
                throw new IllegalStateException("Unable to insert parameter into database.");
            }
            mDatabase.setTransactionSuccessful();
        } finally {
            mDatabase.endTransaction();
        }
    }

    ORAEventBatch getEvents(final long eventsCount) {
        final ORAEventBatch events = new ORAEventBatch(mModuleId);
        Cursor cursor = null;
        try {
            // Selects this module's rows or public ones, ordered by created time ascending and
            // capped at eventsCount; with a limit of 10 and 25 matching rows, the 10 oldest come
            // back.
            cursor = mDatabase.query(EVENTS_TABLE_NAME, null, EVENTS_MODULE_ID + " = ? OR " + EVENTS_PRIVACY + " = 'public'", new String[] { String.valueOf(mModuleId) }, null, null, EVENT_CREATED_TIME, String.valueOf(eventsCount));
            while (cursor.moveToNext()) {
                final long currentEventId = cursor.getLong(cursor.getColumnIndex(EVENT_ID));
                ORAEventMap event = new ORAEventMap();
                final String eventBody = cursor.getString(cursor.getColumnIndex(EVENT_BODY));
                try {
                    final JSONObject eventJson = new JSONObject(eventBody);
                    Iterator<String> iterator = eventJson.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        // Each JSON value is cast to String, matching bodies written from a string
                        // map.
                        String value = (String) eventJson.get(key);
                        event.put(key, value);
                    }
                } catch (final JSONException ex) {
                    // A body that fails to parse is logged, leaving the map empty or only partly
                    // filled.
                    ORALog.d("JSONException: Unable to parse json ", ex, ORABaseConfigSettings.DEBUG.getBoolValue(mModuleId));
                }

                // Rows that yield no keys are left out of the batch but stay in the table.
                if (0 != event.getEventMap().size()) {
                    events.addEvent(currentEventId, event);
                }
            }
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        return events;
    }

    void removeEvents(final long eventsCount) {
        // Deletes the eventsCount oldest rows under the same module-or-public filter and
        // created-time ordering that getEvents uses, so it selects rows by position, not by id.
        String deleteTemplate = "DELETE FROM %s WHERE %s IN (SELECT %s FROM %s WHERE ModuleId = ? OR privacy = '%s' ORDER BY %s LIMIT %s);";
        String delete = String.format(deleteTemplate, EVENTS_TABLE_NAME, EVENT_ID, EVENT_ID, EVENTS_TABLE_NAME, "public", EVENT_CREATED_TIME, eventsCount);
        mDatabase.execSQL(delete, new Object[] { String.valueOf(mModuleId) });
    }

    void reset() {
        // A where clause of "1" matches every row, so this clears the events of all modules, not
        // just this one.
        mDatabase.delete(EVENTS_TABLE_NAME, "1", null);
    }

    int getEventsCount() {
        // Counts with the same module-or-public filter as reads and deletes, narrowed to int.
        return (int) DatabaseUtils.queryNumEntries(mDatabase, EVENTS_TABLE_NAME, EVENTS_MODULE_ID + " = ? OR " + EVENTS_PRIVACY + " = 'public'", new String[] { String.valueOf(mModuleId) });
    }
}
