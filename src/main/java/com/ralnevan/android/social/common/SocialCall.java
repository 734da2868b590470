/*
 * Adapter from JsonResponseHandler's three outcomes to two abstract hooks: onResult for the parsed
 * result and fail for every error. send builds a new session ApiClient for each call. The
 * overrides are final, so subclasses cannot bypass this error mapping.
 */
package com.ralnevan.android.social.common;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.net.JsonResponseHandler;
import com.ralnevan.android.utils.ApiClientFactory;
import com.ralnevan.android.utils.ErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One social API call: its result goes to onResult; an unreadable result (BAD_REQUEST), no answer
 * (NETWORK_UNAVAILABLE), the server's error, or a call before Ralnevan.initialize
 * (RALNEVAN_NOT_INITIALIZED) go to fail.
 */
abstract class SocialCall extends JsonResponseHandler {

	SocialCall(Object listener) {
		super(listener);
	}

	abstract void onResult(JSONObject result) throws JSONException;

	abstract void fail(Error error);

	final void send(String method, JSONObject params) {
		try {
			// Passes itself as the handler, so the final overrides below receive the answer on the
			// main thread.
			ApiClientFactory.create(true).sendRequest(method, params, this);
		} catch (SDKException e) {
			fail(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	@Override
	public final void onSuccess(JSONObject response) {
		try {
			onResult(response);
		} catch (JSONException e) {
			fail(new Error(ErrorCode.BAD_REQUEST, e));
		}
	}

	@Override
	public final void onFailure(Throwable throwable, String errorResponse) {
		// The throwable is kept as the cause, but the answer text is dropped.
		fail(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
	}

	@Override
	public final void onError(Error error, JSONObject body) {
		fail(error);
	}
}
