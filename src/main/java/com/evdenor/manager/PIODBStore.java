/*
 * Wraps one SQLite database holding four tables: events, batches, inbox messages, and form links
 * keyed by inbox message id. Callers get the shared instance from getInstance, then use generic
 * insert-or-replace, delete, get and count methods that take table and column names as strings, so
 * the same code serves every table. Each write opens the writable database, runs one statement
 * inside a transaction, marks it successful only if nothing threw, and ends it in endTransaction
 * from a finally block. Reads copy each cursor row into a ContentValues and close the cursor in
 * cleanupCursor. Schema version 2 adds the inbox and form-link tables, either in onCreate or in
 * onUpgrade from version 1.
 */
package com.evdenor.manager;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Single SQLite helper over "EvdeNorManager.db". Every data method is synchronized on this
 * instance, so reads and writes run one at a time. Errors are logged and returned as false or as
 * an empty result, and nothing is thrown to the caller.
 */
class PIODBStore extends SQLiteOpenHelper {

    /**
     * Removes inbox rows whose expiry_datetime is earlier than SQLite's datetime('now'), which is
     * UTC. A NULL or unparsable expiry_datetime makes the comparison NULL, so that row is kept.
     * The statement has the shape that delete(String, String) compiles and runs.
     */
    static final String QUERY_DELETE_EXPIRED_INBOX = "DELETE FROM InboxMessage WHERE datetime('now') > datetime(expiry_datetime)";
    static final String QUERY_DELETE_EXPIRED_FORM_LINK = "DELETE FROM FormLink WHERE datetime('now') > datetime(expiry_datetime)";

    // 2 - Added inbox DB functionality
    private static final int DATABASE_VERSION = 2;
    /**
     * Created lazily by getInstance, whose synchronized modifier keeps two threads from each
     * building a helper.
     */
    private static PIODBStore DB_INSTANCE;

    //region Table creation queries
    private final String createEventsTableQuery = "CREATE TABLE IF NOT EXISTS 'events' (" +
            "eventID TEXT PRIMARY KEY," +
            " eventName TEXT," +
            " extra BLOB," +
            " sessionID TEXT," +
            " timestamp INTEGER DEFAULT CURRENT_TIMESTAMP)";

    /**
     * batchID is an INTEGER PRIMARY KEY, so SQLite uses it as the rowid and assigns it when an
     * insert leaves it out.
     */
    private final String createBatchTableQuery = "CREATE TABLE  IF NOT EXISTS 'batches' (" +
            "batchID INTEGER PRIMARY KEY ," +
            " retryCount INTEGER, " +
            "sendTimestamp INTEGER DEFAULT CURRENT_TIMESTAMP," +
            " startEventID TEXT," +
            " endEventID TEXT)";

    /**
     * Every column is TEXT. Because id is the primary key, insertOrReplace with an existing id
     * replaces the whole row.
     */
    private final String createInboxTableQuery = "CREATE TABLE IF NOT EXISTS InboxMessage (id TEXT PRIMARY KEY NOT NULL, subject TEXT, message TEXT, icon_url TEXT, message_center_name TEXT, deeplink_url TEXT, richmessage_html TEXT, richmessage_url TEXT, sent_ts TEXT, expiry_ts TEXT, user_id TEXT, device_id TEXT, expiry_datetime TEXT, fetch_datetime TEXT)";

    private final String createFormLinkTableQuery = "CREATE TABLE IF NOT EXISTS FormLink (messageID TEXT PRIMARY KEY REFERENCES InboxMessage (id), form_link TEXT, expiry_datetime TEXT)";

    /**
     * The string ends in " AND ", so a caller must append one more condition before passing it to
     * get(String). Messages with a NULL or empty expiry_ts always pass this filter; others pass
     * only while now is before expiry_ts.
     */
    static final String BASE_QUERY_SELECT_INBOX = "SELECT * FROM InboxMessage" +
            " WHERE ((expiry_ts IS NULL OR expiry_ts = '') OR datetime('now') < datetime(expiry_ts)) AND ";

    //endregion

    private PIODBStore(Context context) {
        // SQLiteOpenHelper does not open the file here. onCreate or onUpgrade runs on the first
        // getWritableDatabase or getReadableDatabase call.
        super(context, "EvdeNorManager.db", null, DATABASE_VERSION);
    }

    /**
     * Only the context given on the first call is used. Contexts passed on later calls are
     * ignored.
     */
    static synchronized PIODBStore getInstance(Context context) {
        if (DB_INSTANCE == null) {
            DB_INSTANCE = new PIODBStore(context);
        }
        return DB_INSTANCE;
    }

    /**
     * Called only when the database file does not exist yet. IF NOT EXISTS in each statement means
     * re-running them leaves existing tables alone.
     */
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createEventsTableQuery);
        db.execSQL(createBatchTableQuery);
        db.execSQL(createInboxTableQuery);
        db.execSQL(createFormLinkTableQuery);
    }

    //region Common DB functions

    // Insert or replace a row in the given table
    synchronized boolean insertOrReplace(String tableName, ContentValues contentValues) {
        // Starts at -1 so that an exception before the insert makes the method return false.
        long result = -1L;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            // CONFLICT_REPLACE deletes any row that clashes on a unique key and inserts the new
            // one. The call returns the new row id, or -1 on error.
            result = db.insertWithOnConflict(tableName, null, contentValues,  SQLiteDatabase.CONFLICT_REPLACE);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            PIOLogger.v("Unable to insert data in " + tableName + ", error:  " + e.getMessage());
        } finally {
            // Runs even after an exception. Without setTransactionSuccessful the transaction is
            // rolled back, so a failed write leaves no change.
            endTransaction(db, tableName);
        }
        return (result > -1);
    }


    // Delete operation with given id
    synchronized boolean delete(String tableName, String idColumnName, int id) {
        int result = -1;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            PIOLogger.v("PIODBS del1 id: " + id);
            db.beginTransaction();
            // The integer id is concatenated straight into the WHERE clause. The call returns the
            // number of rows removed.
            result = db.delete(tableName, idColumnName+"="+id, null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            PIOLogger.v("Unable to delete data from " + tableName + ", error:  " + e.getMessage());
        } finally {
            endTransaction(db, tableName);
        }
        PIOLogger.v("PIODBS del1 result: " + result);
        // False both when nothing matched and when the delete failed.
        return (result > 0);
    }

    // Delete operation with given list of ids
    synchronized boolean delete(String tableName, String idColumnName, String[] ids) {
        // A null or empty id array returns false without opening the database.
        if (ids != null && ids.length > 0) {
            StringBuilder idsCSV = new StringBuilder();
            for (int i = 0; i < ids.length; i++) {
                // Each id is quoted as a SQL string literal, so {"a", "b'c"} becomes 'a','b''c'. A
                // null element turns into the literal 'null'.
                idsCSV.append(DatabaseUtils.sqlEscapeString(String.valueOf(ids[i])));
                if (i < ids.length - 1) {
                    idsCSV.append(",");
                }
            }
            PIOLogger.v("PIODBS del2 ids: " + idsCSV);
            int result = -1;
            SQLiteDatabase db = null;
            try {
                db = this.getWritableDatabase();
                db.beginTransaction();
                // One statement removes every listed id. The result counts all rows removed, not
                // one row per id.
                result = db.delete(tableName, idColumnName + " IN (" + idsCSV.toString() + ")", null);
                db.setTransactionSuccessful();
            } catch (Exception e) {
                PIOLogger.v("Unable to delete data from " + tableName + ", error:  " + e.getMessage());
            } finally {
                endTransaction(db, tableName);
            }
            PIOLogger.v("PIODBS del2 result: " + result);
            return (result > 0);
        } else {
            return false;
        }
    }

    // Delete all entries in the table
    synchronized boolean delete(String tableName) {
        PIOLogger.v("PIODBS del3: " + tableName);
        int result = -1;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            // Here "Where 1" is used to delete all row and returns a value according to it.
            // if only "null" used it will return not the deleted row number.
            result = db.delete(tableName, "1", null);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            PIOLogger.v("Unable to delete data from " + tableName + ", error:  " + e.getMessage());
        } finally {
            endTransaction(db, tableName);
        }
        PIOLogger.v("PIODBS del3 result: " + result);
        // An empty table yields 0 deleted rows and therefore false, even though nothing failed.
        return (result > 0);
    }

    // Delete operation based on the custom query passed.
    synchronized boolean delete(@NonNull String tableName, @NonNull String sqlQuery) {
        int result = -1;
        SQLiteDatabase db = null;
        try {
            db = this.getWritableDatabase();
            db.beginTransaction();
            // The whole SQL text comes from the caller. tableName is used only in the log message
            // written by endTransaction.
            SQLiteStatement sqliteStatement = db.compileStatement(sqlQuery);
            // Returns the number of rows the statement changed. The value is 0 when nothing
            // expired or matched.
            result = sqliteStatement.executeUpdateDelete();
            db.setTransactionSuccessful();
        } catch (Exception e) {
            PIOLogger.v("PIODBS del4 error: " + e.getMessage());
        } finally {
            endTransaction(db, tableName);
        }
        PIOLogger.v("PIODBS del4 result: " + result);
        return (result > 0);
    }

    // Fetch up to count rows from the given table
    synchronized List<ContentValues> get(String tableName, int count) {
        List<ContentValues> result = new ArrayList<>();
        SQLiteDatabase db;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            // The count becomes SQL LIMIT text, so 0 returns no rows and a negative value returns
            // all rows. With no ORDER BY, the database chooses which rows come back.
            cursor = db.query(tableName, null, null, null, null, null, null, String.valueOf(count));
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ContentValues contentValues = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                    result.add(contentValues);
                }
            }
        } catch (Exception e) {
            PIOLogger.v("Error reading values from db table " + tableName + ":" + e.getMessage());
        } finally {
            cleanupCursor(cursor);
        }
        return result;
    }

    // Fetch based on the query passed
    synchronized List<ContentValues> get(String query) {
        List<ContentValues> result = new ArrayList<>();
        SQLiteDatabase db;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            // Runs the query text as given with no bound arguments. Each result row becomes its
            // own ContentValues.
            cursor = db.rawQuery(query, null);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    ContentValues contentValues = new ContentValues();
                    DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                    result.add(contentValues);
                }
            }
        } catch (Exception e) {
            PIOLogger.v("Error reading values from db: " + e.getMessage());
        } finally {
            cleanupCursor(cursor);
        }
        return result;
    }

    // Fetch based on Where column
    synchronized ContentValues get(String tableName, String whereColumn, String whereArg) {
        ContentValues result = new ContentValues();
        SQLiteDatabase db;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();
            // whereArg is quoted with sqlEscapeString, so it is compared as a text literal. A null
            // argument becomes the string 'null'.
            cursor = db.query(tableName, null, whereColumn + "= " + DatabaseUtils.sqlEscapeString(String.valueOf(whereArg)), null, null, null, null);
            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                // Every matching row is written into the same ContentValues, so with several
                // matches the last row's values remain. An empty ContentValues means no match or
                // an error.
                while (cursor.moveToNext()) {
                    DatabaseUtils.cursorRowToContentValues(cursor, result);
                }
            }
        } catch (Exception e) {
            PIOLogger.v("Error reading values from db table " + tableName + ":" + e.getMessage());
        } finally {
            cleanupCursor(cursor);
        }
        return result;
    }

    // Fetch rows whose id lies within the given range
    synchronized List<ContentValues> get(String tableName, String idColumnName, String[] range) {
        List<ContentValues> result = new ArrayList<>();
        // Both bounds must be present and non-null; otherwise the method returns an empty list
        // without a query.
        if (range != null && range.length > 1 && range[0] != null && range[1] != null) {
            PIOLogger.v("PIODB get range[0]: " + range[0] + ", range[1]: " + range[1]);
            SQLiteDatabase db;
            Cursor cursor = null;
            try {
                db = this.getReadableDatabase();
                // The bounds are inserted unquoted and are inclusive: {"3","7"} becomes "batchID
                // >= 3 AND batchID <= 7" and returns ids 3 through 7.
                cursor = db.query(tableName, null, idColumnName + " >= " + range[0] + " AND " + idColumnName + " <= " + range[1], null, null, null, null);
                if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {

                    while (cursor.moveToNext()) {
                        ContentValues contentValues = new ContentValues();
                        DatabaseUtils.cursorRowToContentValues(cursor, contentValues);
                        result.add(contentValues);
                    }
                }
            } catch (Exception e) {
                PIOLogger.v("Error reading values from db table " + tableName + ":" + e.getMessage());
            } finally {
                cleanupCursor(cursor);
            }
        }
        return result;
    }

    // Check if record is available in the given table
    synchronized boolean isRecordAvailable(String tableName) {
        long result = -1;

        SQLiteDatabase db;
        try {
            db = this.getReadableDatabase();
            // Counts rows without a transaction. If the count fails, result stays -1 and the
            // method returns false.
            result = DatabaseUtils.queryNumEntries(db, tableName);
        } catch (Exception e) {
            PIOLogger.v("Error reading records from table " + tableName + ": " + e.getMessage());
        }
        return (result > 0);
    }

    // close transaction if opened
    private void endTransaction(SQLiteDatabase db, String tableName) {
        // db is null when getWritableDatabase threw, and then no transaction was begun.
        if (db == null) return;
        try {
            // Commits if setTransactionSuccessful was called and otherwise rolls back. Any
            // Throwable is logged so that cleanup cannot hide the method's result.
            db.endTransaction();
        } catch (Throwable t) {
            PIOLogger.v("Error closing transaction for " + tableName + ": " + t.getMessage());
        }
    }

    // close cursor if opened
    private void cleanupCursor(Cursor c) {
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable t) {
            PIOLogger.v("Error closing cursor: " + t.getMessage());
        }
    }

    // dump table contents to log
    synchronized void dumpTableToLog(String tableName) {
        SQLiteDatabase db;
        Cursor cursor = null;
        try {
            db = this.getReadableDatabase();

            // Reads the whole table and logs each column of each row as text. An empty table logs
            // nothing.
            cursor = db.rawQuery("SELECT * FROM " + tableName, null);

            if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
                PIOLogger.v("Dumping table " + tableName + "...");
                PIOLogger.v("##############################");
                while (cursor.moveToNext()) {
                    PIOLogger.v("----------------------");
                    for (int i=0; i<cursor.getColumnCount(); i++) {
                        PIOLogger.v(cursor.getColumnName(i) + " : " + cursor.getString(i));
                    }
                }
                PIOLogger.v("##############################");
            }
        } catch (Exception e) {
            PIOLogger.v("Error reading db table " + tableName + ": " + e.getMessage());
        } finally {
            cleanupCursor(cursor);
        }
    }

    //endregion

    //region onUpgrade
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        PIOLogger.v("PIODBS oU Upgrading db from " + oldVersion + " to " + newVersion);
        // Only an upgrade from version 1 has a step. It adds the two tables introduced in version
        // 2 and leaves events and batches unchanged.
        switch (oldVersion){
            case 1:
                db.execSQL(createInboxTableQuery);
                db.execSQL(createFormLinkTableQuery);
                break;
            default:
                break;
        }
    }
    //endregion

}
