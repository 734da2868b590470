/*
 * Holds the app key pair, fixed at creation, and a user id that can change, guarded by the
 * instance lock. The static default has a null key and secret, so getInstance is never null but
 * getAppKey().getKey() is null before initialize. create replaces the instance, dropping any user
 * id set earlier.
 */
package com.ralnevan.android;

/**
 * The game's app key and secret given to initialize, and the platform user once it is known.
 */
public final class SessionManager {

	public static final class AppKey {
		private final String key;
		private final String secret;

		AppKey(String key, String secret) {
			this.key = key;
			this.secret = secret;
		}

		public String getKey() {
			return key;
		}

		public String getSecret() {
			return secret;
		}
	}

	private static SessionManager instance = new SessionManager(null, null);

	private final AppKey appKey;
	private String userId;

	private SessionManager(String key, String secret) {
		this.appKey = new AppKey(key, secret);
	}

	static synchronized void create(String key, String secret) {
		instance = new SessionManager(key, secret);
	}

	public static synchronized SessionManager getInstance() {
		return instance;
	}

	public AppKey getAppKey() {
		return appKey;
	}

	/** @return the user the platform reported, or null while it is not known. */
	public synchronized String getUserId() {
		return userId;
	}

	public synchronized void setUserId(String userId) {
		this.userId = userId;
	}
}
