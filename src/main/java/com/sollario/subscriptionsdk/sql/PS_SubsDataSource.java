/*
 * Keeps single store purchases in one SQLite table through a private SQLiteOpenHelper, opening the
 * database on demand in each call. Inserts replace on conflict, reads return rows in id order, and
 * deletes go by edition GUID. Every method catches and prints exceptions, so on failure callers
 * get an empty map or a silent no-op. The UNIQUE edition column is what makes a second purchase of
 * one edition replace the first row.
 */
package com.sollario.subscriptionsdk.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollario.readersdkv3.core.IndexedHashMap;
import com.sollario.subscriptionsdk.models.PS_SubscriptionPurchase;

/**
 * The subscription SDK's own database: single editions bought in a store that the purchases API
 * has not taken yet (they are sent again at the next check).
 */
public class PS_SubsDataSource {

    private static final String DATABASE_NAME = "ps_subscriptions.db";
    /**
     * Raising this runs onUpgrade, which drops the table together with any purchases not yet sent.
     */
    private static final int DATABASE_VERSION = 1;

    public static final String TABLE_SINGLES = "single_purchases";
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_PRODUCT_ID = "product_id";
    public static final String COLUMN_TOKEN = "google_token";
    public static final String COLUMN_EDITION_GUID = "edition_guid";

    private SubsDbHelper mDbHelper;

    public PS_SubsDataSource(Context context) {
        // Holds the application context, so the helper never keeps an Activity alive.
        mDbHelper = new SubsDbHelper(context.getApplicationContext());
    }

    /**
     * The stored single purchases, oldest first, keyed by edition GUID.
     */
    public IndexedHashMap<String, PS_SubscriptionPurchase> getSingles() {
        IndexedHashMap<String, PS_SubscriptionPurchase> singles = new IndexedHashMap<String, PS_SubscriptionPurchase>();
        Cursor cursor = null;
        try {
            // The first call creates the file and runs onCreate to build the table.
            SQLiteDatabase db = mDbHelper.getReadableDatabase();
            // Ordering by the autoincrement id gives insertion order. A replaced row gets a new
            // id, so it moves to the end.
            cursor = db.query(TABLE_SINGLES,
                    new String[]{COLUMN_PRODUCT_ID, COLUMN_TOKEN, COLUMN_EDITION_GUID},
                    null, null, null, null, COLUMN_ID + " ASC");
            while (cursor.moveToNext()) {
                PS_SubscriptionPurchase purchase = new PS_SubscriptionPurchase();
                purchase.product_id = cursor.getString(0);
                purchase.google_token = cursor.getString(1);
                purchase.edition_guid = cursor.getString(2);
                // The UNIQUE column prevents duplicate edition GUIDs, except null, which SQLite
                // allows in many rows.
                singles.put(purchase.edition_guid, purchase);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closed in finally so that a failed read does not leak the cursor; the database
            // itself stays open in the helper.
            if (cursor != null) {
                cursor.close();
            }
        }
        return singles;
    }

    /**
     * Stores a single purchase until the purchases API has it (one per edition).
     */
    public void addSinglePurchase(PS_SubscriptionPurchase purchase) {
        try {
            ContentValues values = new ContentValues();
            values.put(COLUMN_PRODUCT_ID, purchase.product_id);
            values.put(COLUMN_TOKEN, purchase.google_token);
            values.put(COLUMN_EDITION_GUID, purchase.edition_guid);
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // CONFLICT_REPLACE means storing an edition already present deletes the old row and
            // inserts the new token.
            db.insertWithOnConflict(TABLE_SINGLES, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the stored single purchase of an edition (once the purchases API has it).
     */
    public void deleteSinglePurchase(String editionGuid) {
        try {
            SQLiteDatabase db = mDbHelper.getWritableDatabase();
            // Deletes nothing when no row matches; the count that delete returns is not used.
            db.delete(TABLE_SINGLES, COLUMN_EDITION_GUID + " = ?", new String[]{editionGuid});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the open database; a later call reopens it through the helper.
     */
    public void close() {
        try {
            mDbHelper.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class SubsDbHelper extends SQLiteOpenHelper {

        SubsDbHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The UNIQUE constraint on edition_guid is what lets insertWithOnConflict replace a
            // row.
            db.execSQL("CREATE TABLE " + TABLE_SINGLES + " ("
                    + COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                    + COLUMN_PRODUCT_ID + " TEXT, "
                    + COLUMN_TOKEN + " TEXT, "
                    + COLUMN_EDITION_GUID + " TEXT UNIQUE)");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version increase drops the stored purchases rather than migrating them.
            db.execSQL("DROP TABLE IF EXISTS " + TABLE_SINGLES);
            onCreate(db);
        }
    }
}
