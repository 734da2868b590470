package com.ralnevan.android.jp;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.net.JsonResponseHandler;
import com.ralnevan.android.utils.ApiClientFactory;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.RalnevanLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user's notification badge count from the platform and keeps it. A failed update
 * is logged and leaves the last count.
 */
public final class BadgeUpdater {

	private static final String LOG_TAG = "BadgeUpdater";
	private static BadgeUpdater instance;

	private volatile int count;

	private BadgeUpdater() {
	}

	public static synchronized BadgeUpdater getInstance() {
		if (instance == null) {
			instance = new BadgeUpdater();
		}
		return instance;
	}

	/** The count of the last successful update, 0 before one. */
	public int getCount() {
		return count;
	}

	public void update() {
		try {
			ApiClientFactory.create(true).sendRequest("badge.get", new JSONObject(), new JsonResponseHandler(this) {
				@Override
				public void onSuccess(JSONObject response) {
					try {
						count = response.getInt("count");
						RalnevanLog.debug(LOG_TAG, "Badge count: " + count);
					} catch (JSONException e) {
						report(new Error(ErrorCode.BAD_REQUEST, e));
					}
				}

				@Override
				public void onFailure(Throwable throwable, String errorResponse) {
					report(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
				}

				@Override
				public void onError(Error error, JSONObject body) {
					report(error);
				}
			});
		} catch (SDKException e) {
			report(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	private static void report(Error error) {
		RalnevanLog.warn(LOG_TAG, "Could not update the badge count: " + error);
	}
}
