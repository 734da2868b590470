package com.ralnevan.android.analytics;

import com.ralnevan.android.http.ResponseHandler;

/**
 * Sends the given String payload asynchronously.
 */
public interface Sender extends Openable {

	/**
	 * Results arrive through requestCompletion. BatchSender only logs an exception thrown here.
	 */
	void send(final String content, final ResponseHandler requestCompletion) throws Exception;
}
