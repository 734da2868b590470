/*
 * Singleton gate for web view navigation. create() must run before getInstance, which throws
 * SDKException otherwise. isAllowedHost compares a link's host with the host of the configured
 * server URL.
 */
package com.ralnevan.android.jp;

import android.net.Uri;

import com.ralnevan.android.ConfigManager;
import com.ralnevan.android.lang.SDKException;

/**
 * Decides which hosts the SDK's web views open inside: the platform's own. Other links go out
 * through the platform's "/_sdk_out".
 */
public final class JpLoginController {
	private static JpLoginController instance = null;

	private JpLoginController() {
	}

	public static synchronized void create() {
		instance = new JpLoginController();
	}

	public static synchronized JpLoginController getInstance() throws SDKException {
		if (instance == null) {
			throw new SDKException("Ralnevan system is not initialized. Please call Ralnevan.initialize() first.");
		}
		return instance;
	}

	/** @return whether host is the platform server's host (or one of its subdomains). */
	public boolean isAllowedHost(String host) throws SDKException {
		// The server URL is read on every call, so the comparison always uses the current
		// configuration.
		String platformHost = Uri.parse(ConfigManager.getInstance().getServerUrl()).getHost();
		if (host == null || platformHost == null) {
			return false;
		}
		host = host.toLowerCase();
		platformHost = platformHost.toLowerCase();
		// Case is ignored, and the leading dot stops lookalike hosts: with a platform host of
		// "example.com", "api.example.com" passes and "badexample.com" fails.
		return host.equals(platformHost) || host.endsWith("." + platformHost);
	}
}
