package com.ralnevan.android.analytics;

import com.ralnevan.android.http.ResponseHandler;

/**
 * Sends the given String payload asynchronously.
 */
public interface Sender extends Openable {

	/**
	 * Results arrive through requestCompletion. BatchSender takes an exception thrown here as a failure.
	 */
	void send(final String content, final ResponseHandler requestCompletion) throws Exception;
}
