/*
 * Queues text bodies in SQLite tables, one row each, and hands out the oldest first. createTable
 * makes a table and makes it current. addRequest writes to any named table, while
 * getPendingRequest and deleteRequest use only the current table, so both find nothing until
 * createTable has run. The read flag lets one caller at a time hold a pending request, on any
 * thread.
 */
package com.ralnevan.android.http.store;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.ralnevan.android.utils.RalnevanLog;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Keeps request bodies that could not be sent, in SQLite, until they are sent and deleted.
 * getPendingRequest and deleteRequest work on the table last passed to createTable.
 * 
 * The read lock is a flag, not a thread-owned lock: it is taken on one thread and released from
 * the thread that receives the response.
 */
public final class RequestStore {

	private static final String LOG_TAG = "RequestStore";
	private static final String DATABASE_NAME = "ralnevan_requests.db";
	/**
	 * The helper's onUpgrade only logs, so raising this number leaves existing tables as they are.
	 */
	private static final int DATABASE_VERSION = 1;

	private final SQLiteOpenHelper helper;
	private final AtomicBoolean readLock = new AtomicBoolean(false);
	/**
	 * volatile so that a table set by createTable on one thread is seen by reads on others; it
	 * stays null until a createTable call succeeds.
	 */
	private volatile String table;

	public RequestStore(Context context) {
		helper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				// Tables are made by createTable, one per kind of request.
				RalnevanLog.debug(LOG_TAG, "Created " + DATABASE_NAME);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				RalnevanLog.debug(LOG_TAG, "Upgrading " + DATABASE_NAME + " from " + oldVersion + " to " + newVersion);
			}
		};
	}

	/**
	 * Table names cannot be SQL parameters, so only plain identifiers are accepted.
	 */
	public void createTable(String table) {
		// checkName runs before the SQL is built, so a bad name throws IllegalArgumentException
		// and leaves the current table unchanged.
		helper.getWritableDatabase().execSQL("CREATE TABLE IF NOT EXISTS " + checkName(table)
				+ " (id INTEGER PRIMARY KEY AUTOINCREMENT, content TEXT NOT NULL)");
		this.table = table;
	}

	public void addRequest(String table, String content) {
		ContentValues values = new ContentValues();
		values.put("content", content);
		// The row id comes from AUTOINCREMENT, so ids grow in insertion order, and that order is
		// what getPendingRequest follows.
		helper.getWritableDatabase().insert(checkName(table), null, values);
	}

	/**
	 * @return the oldest stored request, or null when there is none
	 */
	public StoredRequest getPendingRequest() {
		if (table == null) {
			return null;
		}
		// Sorting by id ascending and limiting to 1 row yields the oldest row left; an empty table
		// yields null.
		Cursor cursor = helper.getReadableDatabase().query(table, new String[] { "id", "content" }, null, null,
				null, null, "id ASC", "1");
		try {
			return cursor.moveToFirst() ? new StoredRequest(cursor.getLong(0), cursor.getString(1)) : null;
		} finally {
			cursor.close();
		}
	}

	public void deleteRequest(long id) {
		if (table != null) {
			// An id that no longer exists deletes nothing and raises no error.
			helper.getWritableDatabase().delete(table, "id = ?", new String[] { Long.toString(id) });
		}
	}

	/**
	 * @return true when the lock was free and is now held, false while it is held
	 */
	public boolean acquireReadLock() {
		// compareAndSet takes the flag in one atomic step: of two callers racing for it, one gets
		// true and the other false.
		return readLock.compareAndSet(false, true);
	}

	public void releaseReadLock() {
		// Clears the flag no matter who calls it, whether or not that caller took it.
		readLock.set(false);
	}

	private static String checkName(String table) {
		// Example: "pending_1" passes, while "1table", "a-b" and "x; DROP" throw.
		if (table == null || !table.matches("[A-Za-z_][A-Za-z0-9_]*")) {
			throw new IllegalArgumentException("Invalid table name: " + table);
		}
		return table;
	}
}
