/*
 * Stores the referrer string from the broadcast intent in private preferences and reads it back
 * through a static getter, so the receiver and its readers share only that preferences file.
 */
package com.ralnevan.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps the install referrer that the store broadcasts (com.android.vending.INSTALL_REFERRER) after
 * the app is installed; the session heartbeat sends it.
 */
public class TrackingReceiver extends BroadcastReceiver {
	private static final String PREFERENCES = "ralnevan_tracking";
	private static final String KEY_REFERRER = "install_referrer";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getStringExtra("referrer");
		// An intent without a referrer leaves any earlier value in place; a new referrer
		// overwrites it.
		if (referrer != null) {
			context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(KEY_REFERRER, referrer).commit();
		}
	}

	/** @return the install referrer kept, or null when the store sent none. */
	public static String getInstallReferrer(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(KEY_REFERRER, null);
	}
}
