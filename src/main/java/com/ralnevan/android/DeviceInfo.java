/*
 * Holds the application context given to create and lazily reads the id from private preferences,
 * generating a random UUID and committing it the first time. The static instance starts with a
 * null context, which is why getDuid returns null until create runs.
 */
package com.ralnevan.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * This device's id for the platform (duid): made once, kept in the app's preferences, so it is the
 * same on every run.
 */
public final class DeviceInfo {
	private static final String PREFERENCES = "ralnevan_device";
	private static final String KEY_DUID = "duid";

	private static DeviceInfo instance = new DeviceInfo(null);

	private final Context context;
	private String duid;

	private DeviceInfo(Context context) {
		this.context = context;
	}

	static synchronized void create(Context context) {
		instance = new DeviceInfo(context.getApplicationContext());
	}

	public static synchronized DeviceInfo getInstance() {
		return instance;
	}

	/** @return the device id, or null before Ralnevan.initialize(). */
	public synchronized String getDuid() {
		if (duid == null && context != null) {
			SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
			duid = preferences.getString(KEY_DUID, null);
			if (duid == null) {
				duid = UUID.randomUUID().toString();
				// commit writes synchronously, so the id is stored before it is returned and every
				// later read finds the same value.
				preferences.edit().putString(KEY_DUID, duid).commit();
			}
		}
		return duid;
	}
}
