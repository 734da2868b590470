/*
 * Lazy singleton updater that calls the platform method "badge.get" and keeps the integer found
 * under "count" in its answer.
 */
package com.ralnevan.android.jp;

/**
 * Fetches the user's notification badge count from the platform and keeps it.
 */
public final class BadgeUpdater extends PlatformValueUpdater {

	private static BadgeUpdater instance;

	private BadgeUpdater() {
		super("badge.get", "count");
	}

	public static synchronized BadgeUpdater getInstance() {
		if (instance == null) {
			instance = new BadgeUpdater();
		}
		return instance;
	}
}
