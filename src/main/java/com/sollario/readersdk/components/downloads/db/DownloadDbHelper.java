/*
 * Keeps a single SQLite table that is created the first time the database is opened and dropped
 * and recreated, with all rows lost, whenever DATABASE_VERSION rises. savedDownloadEntry writes a
 * row by download id, replacing any earlier one, and deleteDownloadEntry removes it. Both open the
 * writable database when called and only print failures, so callers never see an exception.
 */
package com.sollario.readersdk.components.downloads.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Records the downloads handed to the system DownloadManager in table "entry", one row per
 * download id, so they can be found again after the app restarts.
 */
public class DownloadDbHelper extends SQLiteOpenHelper {

    public static final String DATABASE_NAME = "readerDownloads.db";
    /**
     * Raising this runs onUpgrade, which drops every stored row.
     */
    public static final int DATABASE_VERSION = 1;

    public static final String TABLE_ENTRY = "entry";
    /**
     * As INTEGER PRIMARY KEY this column is SQLite's rowid, and it holds the DownloadManager id
     * itself.
     */
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_FILENAME = "fileName";
    public static final String COLUMN_DESCRIPTION = "description";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_DOWNLOADTYPE = "downloadtype";

    protected static final String SQL_CREATE_ENTRY = "CREATE TABLE " + TABLE_ENTRY + " ("
            + COLUMN_ID + " INTEGER PRIMARY KEY, "
            + COLUMN_URI + " TEXT, "
            + COLUMN_FILENAME + " TEXT, "
            + COLUMN_DESCRIPTION + " TEXT, "
            + COLUMN_STATUS + " INTEGER, "
            + COLUMN_DOWNLOADTYPE + " TEXT)";

    public DownloadDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file does not exist yet.
        db.execSQL(SQL_CREATE_ENTRY);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // The rows only mirror the system DownloadManager, so they are rebuilt rather than migrated.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_ENTRY);
        onCreate(db);
    }

    /**
     * Inserts the row for this download id, or replaces it when the id is already recorded, so a
     * later status overwrites the earlier one.
     */
    public void savedDownloadEntry(long id, String uri, String fileName, String description, int status, String downloadType) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(COLUMN_ID, id);
            values.put(COLUMN_URI, uri);
            values.put(COLUMN_FILENAME, fileName);
            values.put(COLUMN_DESCRIPTION, description);
            values.put(COLUMN_STATUS, status);
            values.put(COLUMN_DOWNLOADTYPE, downloadType);
            // On a duplicate id the old row is deleted and the new one inserted, so every column
            // takes the new values, null ones included.
            db.insertWithOnConflict(TABLE_ENTRY, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void deleteDownloadEntry(long id) {
        try {
            SQLiteDatabase db = getWritableDatabase();
            // The id is bound as an argument; deleting an id that has no row does nothing.
            db.delete(TABLE_ENTRY, COLUMN_ID + " = ?", new String[]{Long.toString(id)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
