/*
 * Base callback for ApiClient with no-op defaults; ApiClient posts exactly one of its three
 * methods for each request.
 */
package com.ralnevan.android.net;

import com.ralnevan.android.Error;

import org.json.JSONObject;

/**
 * Receives the answer to an ApiClient call on the main thread. Every method does nothing here, so
 * a subclass overrides only what it needs.
 */
public class JsonResponseHandler {

	/** The caller's callback that this handler answers. */
	protected final Object callback;

	/**
	 * The callback is only stored here for subclasses: PlatformValueUpdater passes itself, and
	 * SocialCall passes the caller's listener.
	 */
	public JsonResponseHandler(Object callback) {
		this.callback = callback;
	}

	/** Called with the call's "result" object. */
	public void onSuccess(JSONObject response) {
	}

	/** Called when the server could not be reached or its answer could not be read. */
	public void onFailure(Throwable throwable, String errorResponse) {
	}

	/** Called when the server answered with an error; body is its whole answer. */
	public void onError(Error error, JSONObject body) {
	}
}
