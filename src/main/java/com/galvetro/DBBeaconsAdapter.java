/*
 * Wraps one SQLite database that holds a single beacons table. open must be called before any
 * query or write, because db is only set there, and close releases the helper's connection. Rows
 * are written with an explicit _id and are either inserted or updated in place. disableAllBeacons
 * clears the enabled flag on every row at once.
 */
package com.galvetro;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local table of the beacons of the app description; _id is the beacon id.
 */
public class DBBeaconsAdapter {
	private static final String DATABASE_NAME = "beacons.db";
	private static final int DATABASE_VERSION = 1;
	private static final String TABLE = "beacons";

	private final SQLiteOpenHelper dbHelper;
	private SQLiteDatabase db;

	public DBBeaconsAdapter(Context c) {
		dbHelper = new SQLiteOpenHelper(c, DATABASE_NAME, null, DATABASE_VERSION) {

			@Override
			public void onCreate(SQLiteDatabase db) {
				// Runs only when the database file is first created; booleans are stored in
				// INTEGER columns as 1 or 0, and distance is kept as text.
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY, enabled INTEGER, uuid TEXT, major INTEGER, minor INTEGER, longitude REAL, latitude REAL, message TEXT, redirect_url TEXT, distance TEXT, timeout INTEGER)");
			}

			// Nothing is migrated here, so an existing file keeps the table it was created with.
			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	public DBBeaconsAdapter open() {
		db = dbHelper.getWritableDatabase();
		return this;
	}

	public void close() {
		dbHelper.close();
	}

	public void disableAllBeacons() {
		ContentValues values = new ContentValues();
		// ContentValues writes false as 0, and the null where clause makes the update touch every
		// row.
		values.put("enabled", false);
		db.update(TABLE, values, null, null);
	}

	public Cursor getAllBeacons() {
		// Ordered by _id, so beacons stored as 2 then 1 come back as 1 then 2.
		return db.query(TABLE, null, null, null, null, null, "_id");
	}

	public long addBeacon(int id, boolean enabled, String uuid, int major,
			int minor, double longitude, double latitude, String message,
			String redirectUrl, String distance, int timeout) {
		ContentValues values = values(enabled, uuid, major, minor, longitude,
				latitude, message, redirectUrl, distance, timeout);
		values.put("_id", id);
		// insert returns the new row id, or -1 when the row is not added, for example when that
		// _id already exists.
		return db.insert(TABLE, null, values);
	}

	public int updateBeacon(int id, boolean enabled, String uuid, int major,
			int minor, double longitude, double latitude, String message,
			String redirectUrl, String distance, int timeout) {
		// Returns the number of rows changed; 0 means no beacon with that id is stored yet.
		return db.update(TABLE, values(enabled, uuid, major, minor, longitude,
				latitude, message, redirectUrl, distance, timeout), "_id = ?",
				new String[] { String.valueOf(id) });
	}

	/**
	 * Shared by insert and update so both write the same columns; _id is left to the caller.
	 */
	private static ContentValues values(boolean enabled, String uuid, int major,
			int minor, double longitude, double latitude, String message,
			String redirectUrl, String distance, int timeout) {
		ContentValues values = new ContentValues();
		values.put("enabled", enabled);
		values.put("uuid", uuid);
		values.put("major", major);
		values.put("minor", minor);
		values.put("longitude", longitude);
		values.put("latitude", latitude);
		values.put("message", message);
		values.put("redirect_url", redirectUrl);
		values.put("distance", distance);
		values.put("timeout", timeout);
		return values;
	}
}
