/*
 * Keeps one SQLite row per edition guid and lets download code move each row through its states
 * and percent. Every public method opens the database on demand through the helper, prints and
 * swallows any exception, and is synchronized on the instance, so calls from download threads and
 * the interface run one at a time. Writes report nothing back: a failed or missing row shows only
 * through the getters, which return null or an empty map instead of throwing.
 */
package com.sollario.readersdkv3.sql;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.sollario.readersdkv3.core.IndexedHashMap;
import com.sollario.readersdkv3.sql.models.PS_EditionModel;

/**
 * SQLite store of the editions kept on the device, with their download state and progress.
 */
public class PS_EditionDataSource
{
	protected static final String DATABASE_NAME = "ps_editions.db";
	/**
	 * Raising this number makes onUpgrade drop the table, so every stored edition and its progress
	 * is lost on the next open.
	 */
	protected static final int DATABASE_VERSION = 1;

	protected static final String TABLE_EDITIONS = "editions";
	protected static final String COLUMN_ID = "_id";
	protected static final String COLUMN_GUID = "guid";
	protected static final String COLUMN_PUB_GUID = "pub_guid";
	protected static final String COLUMN_PUB_NAME = "pub_name";
	protected static final String COLUMN_NAME = "name";
	protected static final String COLUMN_DATE = "date";
	protected static final String COLUMN_LAST_MODIFIED = "last_modified";
	protected static final String COLUMN_PAGE_COUNT = "page_count";
	protected static final String COLUMN_DOWNLOAD_STATE = "download_state";
	protected static final String COLUMN_DOWNLOAD_PROGRESS = "download_progress";

	/**
	 * Lists every column but _id, which the model has no field for; cursorToEdition finds columns
	 * by name, so the order here does not matter.
	 */
	protected static final String[] ALL_COLUMNS = { COLUMN_GUID, COLUMN_PUB_GUID, COLUMN_PUB_NAME, COLUMN_NAME, COLUMN_DATE, COLUMN_LAST_MODIFIED, COLUMN_PAGE_COUNT, COLUMN_DOWNLOAD_STATE, COLUMN_DOWNLOAD_PROGRESS };

	protected EditionsOpenHelper mHelper;

	public PS_EditionDataSource(Context context)
	{
		// The helper keeps the context it is given; the application context is preferred so the
		// store does not hold a shorter-lived one such as an activity, and the passed context is
		// the fallback when there is none.
		mHelper = new EditionsOpenHelper(context.getApplicationContext() != null ? context.getApplicationContext() : context);
	}

	/**
	 * Stores an edition as queued with no progress. An edition already stored under the same guid
	 * is replaced.
	 */
	public void createEdition(String guid, String pubGuid, int pageCount, String name, String date, String pubName)
	{
		createEdition(guid, pubGuid, pageCount, name, date, pubName, null);
	}

	public synchronized void createEdition(String guid, String pubGuid, int pageCount, String name, String date, String pubName, String lastModified)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put(COLUMN_GUID, guid);
			values.put(COLUMN_PUB_GUID, pubGuid);
			values.put(COLUMN_PUB_NAME, pubName);
			values.put(COLUMN_NAME, name);
			values.put(COLUMN_DATE, date);
			values.put(COLUMN_LAST_MODIFIED, lastModified);
			values.put(COLUMN_PAGE_COUNT, pageCount);
			values.put(COLUMN_DOWNLOAD_STATE, PS_EditionModel.STATE_QUEUED);
			values.put(COLUMN_DOWNLOAD_PROGRESS, 0);

			// Deleting first is what makes the replace work: guid is UNIQUE, so a plain insert of
			// a known guid would fail and leave the old row. The replacement starts again as
			// queued at 0 and gets a new _id, which moves it to the end of getEditions' order.
			SQLiteDatabase db = mHelper.getWritableDatabase();
			db.delete(TABLE_EDITIONS, COLUMN_GUID + " = ?", new String[] { guid });
			db.insert(TABLE_EDITIONS, null, values);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public synchronized void setDownloadProgress(String guid, int progress)
	{
		try
		{
			ContentValues values = new ContentValues();
			// Clamped to the 0 to 100 range of downloadProgress, e.g. 130 is stored as 100 and -5
			// as 0; a guid with no row updates nothing.
			values.put(COLUMN_DOWNLOAD_PROGRESS, Math.max(0, Math.min(100, progress)));
			mHelper.getWritableDatabase().update(TABLE_EDITIONS, values, COLUMN_GUID + " = ?", new String[] { guid });
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public synchronized void setDownloadState(String guid, int state)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put(COLUMN_DOWNLOAD_STATE, state);
			mHelper.getWritableDatabase().update(TABLE_EDITIONS, values, COLUMN_GUID + " = ?", new String[] { guid });
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Marks an edition as fully downloaded.
	 */
	public synchronized void notifyDownloadFinished(String guid)
	{
		try
		{
			ContentValues values = new ContentValues();
			values.put(COLUMN_DOWNLOAD_STATE, PS_EditionModel.STATE_DOWNLOADED);
			// State and progress go in one update, so a reader never sees downloaded with an old
			// percent.
			values.put(COLUMN_DOWNLOAD_PROGRESS, 100);
			mHelper.getWritableDatabase().update(TABLE_EDITIONS, values, COLUMN_GUID + " = ?", new String[] { guid });
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public synchronized void deleteEdition(String guid)
	{
		try
		{
			mHelper.getWritableDatabase().delete(TABLE_EDITIONS, COLUMN_GUID + " = ?", new String[] { guid });
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Returns the stored edition, or null when there is none under this guid.
	 */
	public synchronized PS_EditionModel getEdition(String guid)
	{
		PS_EditionModel result = null;
		Cursor cursor = null;
		try
		{
			// No row can have a null guid, as the column is NOT NULL, so a null guid skips the
			// query and gives null.
			if (guid != null)
			{
				cursor = mHelper.getReadableDatabase().query(TABLE_EDITIONS, ALL_COLUMNS, COLUMN_GUID + " = ?", new String[] { guid }, null, null, null);
				// guid is UNIQUE, so at most one row matches and only the first is read.
				if (cursor.moveToFirst())
				{
					result = cursorToEdition(cursor);
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	/**
	 * All stored editions, keyed by guid, in the order they were stored.
	 */
	public IndexedHashMap<String, PS_EditionModel> getEditions()
	{
		return getEditions(false);
	}

	/**
	 * Stored editions keyed by guid, in the order they were stored; only the fully downloaded ones
	 * when downloadedOnly is true.
	 */
	public synchronized IndexedHashMap<String, PS_EditionModel> getEditions(boolean downloadedOnly)
	{
		IndexedHashMap<String, PS_EditionModel> result = new IndexedHashMap<String, PS_EditionModel>();
		Cursor cursor = null;
		try
		{
			String selection = null;
			String[] selectionArgs = null;
			if (downloadedOnly)
			{
				selection = COLUMN_DOWNLOAD_STATE + " = ?";
				// The state is passed as text; the column's INTEGER affinity makes SQLite compare
				// it as the number 4.
				selectionArgs = new String[] { Integer.toString(PS_EditionModel.STATE_DOWNLOADED) };
			}

			// Ordering by _id gives the order rows were stored, since AUTOINCREMENT never reuses
			// an id, even after deletes.
			cursor = mHelper.getReadableDatabase().query(TABLE_EDITIONS, ALL_COLUMNS, selection, selectionArgs, null, null, COLUMN_ID + " ASC");
			while (cursor.moveToNext())
			{
				PS_EditionModel model = cursorToEdition(cursor);
				// guid is UNIQUE, so no two rows share a key here.
				result.put(model.guid, model);
			}
		}
		catch (Exception ex)
		{
			// A failure partway returns the editions read so far, not an empty map.
			ex.printStackTrace();
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return result;
	}

	public synchronized void close()
	{
		try
		{
			mHelper.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Expects a cursor positioned on a row that holds every name in ALL_COLUMNS; a missing one
	 * gives index -1 and the read throws.
	 */
	protected PS_EditionModel cursorToEdition(Cursor cursor)
	{
		PS_EditionModel model = new PS_EditionModel();
		model.guid = cursor.getString(cursor.getColumnIndex(COLUMN_GUID));
		model.pubGuid = cursor.getString(cursor.getColumnIndex(COLUMN_PUB_GUID));
		model.pubName = cursor.getString(cursor.getColumnIndex(COLUMN_PUB_NAME));
		model.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
		model.date = cursor.getString(cursor.getColumnIndex(COLUMN_DATE));
		model.lastModified = cursor.getString(cursor.getColumnIndex(COLUMN_LAST_MODIFIED));
		model.pageCount = cursor.getInt(cursor.getColumnIndex(COLUMN_PAGE_COUNT));
		model.download_state = cursor.getInt(cursor.getColumnIndex(COLUMN_DOWNLOAD_STATE));
		model.downloadProgress = cursor.getInt(cursor.getColumnIndex(COLUMN_DOWNLOAD_PROGRESS));
		return model;
	}

	protected static class EditionsOpenHelper extends SQLiteOpenHelper
	{
		public EditionsOpenHelper(Context context)
		{
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db)
		{
			db.execSQL("CREATE TABLE " + TABLE_EDITIONS + " ("
					+ COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ COLUMN_GUID + " TEXT NOT NULL UNIQUE, "
					+ COLUMN_PUB_GUID + " TEXT, "
					+ COLUMN_PUB_NAME + " TEXT, "
					+ COLUMN_NAME + " TEXT, "
					+ COLUMN_DATE + " TEXT, "
					+ COLUMN_LAST_MODIFIED + " TEXT, "
					+ COLUMN_PAGE_COUNT + " INTEGER NOT NULL DEFAULT 0, "
					+ COLUMN_DOWNLOAD_STATE + " INTEGER NOT NULL DEFAULT 0, "
					+ COLUMN_DOWNLOAD_PROGRESS + " INTEGER NOT NULL DEFAULT 0)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
		{
			// Upgrading keeps no data: the table is dropped and rebuilt empty.
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_EDITIONS);
			onCreate(db);
		}
	}
}
