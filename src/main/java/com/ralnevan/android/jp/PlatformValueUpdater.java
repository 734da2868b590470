/*
 * Base of the singleton updaters. update sends the API method with empty params through a session
 * ApiClient and stores the int found under key. Every failure path ends in report, which only
 * logs, so value keeps its last good number. The failure paths are a missing or non-int key, no
 * answer, a server error, and an uninitialized SDK.
 */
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
 * Fetches one of the user's numbers from the platform (an API method answering {key: int}) and
 * keeps it. A failed update is logged and leaves the last value.
 */
abstract class PlatformValueUpdater {

	private final String method;
	private final String key;
	/**
	 * volatile because onSuccess writes it on the main thread while getValue may be called from
	 * any thread.
	 */
	private volatile int value;

	PlatformValueUpdater(String method, String key) {
		this.method = method;
		this.key = key;
	}

	/** The value of the last successful update, 0 before one. */
	public int getValue() {
		return value;
	}

	public void update() {
		try {
			// The updater itself is the handler's callback object; the handler's methods run later
			// on the main thread, after sendRequest has returned.
			ApiClientFactory.create(true).sendRequest(method, new JSONObject(), new JsonResponseHandler(this) {
				@Override
				public void onSuccess(JSONObject response) {
					try {
						// getInt also accepts a number sent as a numeric string; anything else
						// throws JSONException, which is reported as BAD_REQUEST.
						value = response.getInt(key);
						RalnevanLog.debug(method, key + ": " + value);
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

	private void report(Error error) {
		RalnevanLog.warn(method, "Could not update the " + key + ": " + error);
	}
}
