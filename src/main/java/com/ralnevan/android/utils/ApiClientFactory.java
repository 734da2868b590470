/*
 * Builds a fresh ApiClient on every call from ConfigManager's server URL and SessionManager's app
 * key. Nothing is cached, so each client uses the settings current when it is made.
 */
package com.ralnevan.android.utils;

import com.ralnevan.android.ConfigManager;
import com.ralnevan.android.SessionManager;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.net.ApiClient;

/**
 * Makes ApiClients for the configured platform server, sending the app key and, with a session,
 * the user id once it is known.
 */
public final class ApiClientFactory {

	private ApiClientFactory() {
	}

	/**
	 * @throws SDKException before Ralnevan.initialize
	 */
	public static ApiClient create(boolean withSession) throws SDKException {
		String serverUrl = ConfigManager.getInstance().getServerUrl();
		SessionManager session = SessionManager.getInstance();
		// With withSession false, null is passed, and that client sends no X-Ralnevan-User-Id
		// header.
		return new ApiClient(serverUrl, session.getAppKey().getKey(), withSession ? session.getUserId() : null);
	}
}
