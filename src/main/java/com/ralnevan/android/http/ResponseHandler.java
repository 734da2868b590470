package com.ralnevan.android.http;

/**
 * Receives the outcome of a request sent by RestClient. Every method does nothing here, so a
 * subclass overrides only what it needs.
 */
public class ResponseHandler {

	/** Called on the sending thread before the request goes out. */
	public void onStart() {
	}

	/** Called with the response body when the server answers with a 2xx status. */
	public void onSuccess(String response) {
	}

	/** Called when the request fails: with the body for a non-2xx status, with null for an I/O error. */
	public void onFailure(Throwable t, String response) {
	}

	/** Called by senders that tell errors apart from failures. */
	public void onError(Throwable t, String response) {
	}

	/** Called last, after onSuccess or onFailure. */
	public void onFinish() {
	}
}
