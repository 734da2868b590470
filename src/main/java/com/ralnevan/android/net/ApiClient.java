/*
 * Wraps RestClient for the platform's JSON API. sendRequest builds the body and headers and sends
 * them. An inner ResponseHandler, running on RestClient's worker thread, parses the answer and
 * posts one JsonResponseHandler call to the main looper. postFailure is the shared path for errors
 * found before sending or while reading the answer. Each request carries the appKey and userId
 * fixed at construction.
 */
package com.ralnevan.android.net;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.Error;
import com.ralnevan.android.http.ResponseHandler;
import com.ralnevan.android.http.RestClient;
import com.ralnevan.android.http.RestRequest;
import com.ralnevan.android.utils.RalnevanLog;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Calls the platform API: POST {serverUrl}/_api with {"method": ..., "params": ...}. A 2xx answer
 * {"result": {...}} goes to onSuccess, an answer {"error": {"code", "message"}} to onError, and
 * anything else to onFailure. Every callback runs on the main thread.
 */
public class ApiClient {

	private static final String LOG_TAG = "ApiClient";

	private final RestClient client = new RestClient();
	/**
	 * Bound to the main looper at construction, so an ApiClient built on any thread still delivers
	 * its callbacks on the main thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final String appKey;
	private final String userId;

	/**
	 * @param userId sent as X-Ralnevan-User-Id when not null
	 */
	public ApiClient(String serverUrl, String appKey, String userId) {
		client.setBaseUrl(serverUrl);
		this.appKey = appKey;
		this.userId = userId;
	}

	public void sendRequest(String method, JSONObject params, final JsonResponseHandler handler) {
		final JSONObject body = new JSONObject();
		try {
			body.put("method", method);
			// A null params object is sent as {}, so the server always receives a params field.
			body.put("params", params != null ? params : new JSONObject());
		} catch (JSONException e) {
			// Posted like every other outcome, so even this early failure reaches the handler on
			// the main thread and never on the caller's stack.
			postFailure(handler, e, null);
			return;
		}
		RestRequest request = new RestRequest();
		request.setMethod("POST");
		request.setPath("/_api");
		request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
		// Because this header is added explicitly, RestClient does not copy the entity's own
		// Content-Type.
		request.addHeader("Content-Type", "application/json");
		request.addHeader("X-Ralnevan-App-Key", appKey);
		if (userId != null) {
			request.addHeader("X-Ralnevan-User-Id", userId);
		}
		RalnevanLog.verbose(LOG_TAG, "Sending " + method + " to " + client.getBaseUrl());
		client.send(request, new ResponseHandler() {
			@Override
			public void onSuccess(String response) {
				final JSONObject result;
				try {
					// A 2xx answer that is not JSON, or has no "result" object, becomes a failure
					// carrying the raw text.
					result = new JSONObject(response).getJSONObject("result");
				} catch (JSONException e) {
					postFailure(handler, e, response);
					return;
				}
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						handler.onSuccess(result);
					}
				});
			}

			@Override
			public void onFailure(Throwable t, String response) {
				// A null response means RestClient had an I/O error, so there is no text to search
				// for an API error.
				if (response != null) {
					try {
						final JSONObject json = new JSONObject(response);
						JSONObject detail = json.getJSONObject("error");
						// Example: {"error":{"code":403,"message":"denied"}} gives Error(403,
						// "denied"). A missing message becomes an empty string, while a missing
						// code makes this a plain failure.
						final Error error = new Error(detail.getInt("code"), detail.optString("message"));
						mainHandler.post(new Runnable() {
							@Override
							public void run() {
								handler.onError(error, json);
							}
						});
						return;
					} catch (JSONException e) {
						RalnevanLog.debug(LOG_TAG, "The answer holds no API error", e);
					}
				}
				// Reached for an I/O error, or for a non-2xx body that holds no API error; the
				// original throwable and text are passed on.
				postFailure(handler, t, response);
			}
		});
	}

	private void postFailure(final JsonResponseHandler handler, final Throwable t, final String response) {
		RalnevanLog.warn(LOG_TAG, "API call failed: " + response, t);
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				handler.onFailure(t, response);
			}
		});
	}
}
