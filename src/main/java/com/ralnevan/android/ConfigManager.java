/*
 * Holds the server and analytics base URLs and the server mode, fixed when Ralnevan.initialize
 * calls create; getInstance throws SDKException until then. Both URLs lose one trailing slash, so
 * callers can append paths that start with "/".
 */
package com.ralnevan.android;

import android.net.Uri;

import com.ralnevan.android.lang.SDKException;

/**
 * The server the SDK talks to, from the settings (the development config), and the server mode
 * the game initialized with.
 */
public final class ConfigManager {
	private static ConfigManager instance = null;

	private final String serverUrl;
	private final String analyticsUrl;
	private final Ralnevan.ServerMode serverMode;

	private ConfigManager(String serverUrl, String analyticsUrl, Ralnevan.ServerMode serverMode) {
		this.serverUrl = trimSlash(serverUrl);
		this.analyticsUrl = analyticsUrl == null || analyticsUrl.length() == 0 ? this.serverUrl : trimSlash(analyticsUrl);
		this.serverMode = serverMode;
	}

	static synchronized void create(String serverUrl, String analyticsUrl, Ralnevan.ServerMode serverMode) {
		instance = new ConfigManager(serverUrl, analyticsUrl, serverMode);
	}

	public static synchronized ConfigManager getInstance() throws SDKException {
		if (instance == null) {
			throw new SDKException("Ralnevan system is not initialized. Please call Ralnevan.initialize() first.");
		}
		return instance;
	}

	/** @return the server's base URL without a trailing slash, e.g. "http://127.0.0.1:18480". */
	public String getServerUrl() {
		return serverUrl;
	}

	/** @return the server's host and port, e.g. "127.0.0.1:18480". */
	public String getBaseHost() {
		return Uri.parse(serverUrl).getEncodedAuthority();
	}

	public String getAnalyticsUrl() {
		return analyticsUrl;
	}

	public Ralnevan.ServerMode getServerMode() {
		return serverMode;
	}

	private static String trimSlash(String url) {
		return url != null && url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}
}
