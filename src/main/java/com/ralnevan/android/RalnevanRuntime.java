/*
 * A stateless singleton that bundles three actions over other singletons: a readiness check
 * against Ralnevan and ActivityLifecycleHub, a balance refresh through BalanceUpdater, and
 * bringing the main activity to the front. getInstance throws SDKException before initialize.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.content.Intent;

import com.ralnevan.android.jp.BalanceUpdater;
import com.ralnevan.android.lang.SDKException;

/**
 * The SDK's run-time state towards the game: whether it is ready, the balance after a purchase,
 * and the way back to the game.
 */
public final class RalnevanRuntime {
	private static RalnevanRuntime instance = null;

	private RalnevanRuntime() {
	}

	static synchronized void create() {
		instance = new RalnevanRuntime();
	}

	public static synchronized RalnevanRuntime getInstance() throws SDKException {
		if (instance == null) {
			throw new SDKException("Ralnevan system is not initialized. Please call Ralnevan.initialize() first.");
		}
		return instance;
	}

	/**
	 * @throws SDKException when the SDK is not initialized or the game's main activity is gone.
	 */
	public void checkReady() throws SDKException {
		ActivityLifecycleHub hub = ActivityLifecycleHub.getInstance();
		// hub is tested for null before getMainActivity is used, so checkReady throws SDKException
		// before initialize instead of a NullPointerException.
		if (!Ralnevan.isInitialized() || hub == null || hub.getMainActivity().isFinishing()) {
			throw new SDKException("Ralnevan system is not ready.");
		}
	}

	/** Fetches the coin balance again, e.g. after a purchase. */
	public void refresh() {
		BalanceUpdater.getInstance().update();
	}

	/** Brings the game's main activity back to the front. */
	public void returnToGame() {
		Activity mainActivity = ActivityLifecycleHub.getInstance().getMainActivity();
		Intent intent = new Intent(mainActivity, mainActivity.getClass());
		// REORDER_TO_FRONT moves the existing main activity up instead of creating a second
		// instance.
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT | Intent.FLAG_ACTIVITY_NEW_TASK);
		mainActivity.startActivity(intent);
	}
}
