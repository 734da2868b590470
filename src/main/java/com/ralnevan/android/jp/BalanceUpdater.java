/*
 * Lazy singleton updater that calls the platform method "balance.get" and keeps the integer found
 * under "balance" in its answer.
 */
package com.ralnevan.android.jp;

/**
 * Fetches the user's coin balance from the platform and keeps it.
 */
public final class BalanceUpdater extends PlatformValueUpdater {

	private static BalanceUpdater instance;

	private BalanceUpdater() {
		super("balance.get", "balance");
	}

	public static synchronized BalanceUpdater getInstance() {
		if (instance == null) {
			instance = new BalanceUpdater();
		}
		return instance;
	}
}
