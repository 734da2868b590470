/*
 * Logs every step of an order. When an order id is given and Ralnevan is initialized, it also
 * stores the step in private preferences as that order's latest step, replacing the step stored
 * before.
 */
package com.ralnevan.android.utils;

import android.content.Context;

import com.ralnevan.android.ActivityLifecycleHub;

/**
 * Records the last step each purchase order reached, in the log and in the SharedPreferences
 * "ralnevan_order_tracker" (key: the order id).
 */
public final class OrderTracker {

	private static final String LOG_TAG = "OrderTracker";
	private static final String PREFERENCES_NAME = "ralnevan_order_tracker";

	private OrderTracker() {
	}

	public static void track(String orderId, String step) {
		RalnevanLog.info(LOG_TAG, "Order " + orderId + ": " + step);
		ActivityLifecycleHub hub = ActivityLifecycleHub.getInstance();
		// The step has already been logged at this point, so a missing id or hub loses only the
		// stored copy.
		if (orderId == null || hub == null) {
			RalnevanLog.warn(LOG_TAG, "Step not kept: " + (orderId == null ? "no order id" : "Ralnevan is not initialized"));
			return;
		}
		// apply writes to disk in the background, while later reads in this process see the new
		// step at once.
		hub.getContext().getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
				.putString(orderId, step).apply();
	}
}
