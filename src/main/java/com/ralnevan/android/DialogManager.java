/*
 * A stateless singleton that builds one-button alerts. It picks its host activity from
 * ActivityLifecycleHub at call time and posts the dialog building to that activity's UI thread, so
 * showAlert may be called from any thread. getInstance throws SDKException before
 * Ralnevan.initialize.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.ralnevan.android.lang.SDKException;

/**
 * Shows the SDK's alerts on the current activity.
 */
public final class DialogManager {

	public interface DialogCallback {
		void onConfirm();
	}

	private static DialogManager instance = null;

	private DialogManager() {
	}

	static synchronized void create() {
		instance = new DialogManager();
	}

	public static synchronized DialogManager getInstance() throws SDKException {
		if (instance == null) {
			throw new SDKException("Ralnevan system is not initialized. Please call Ralnevan.initialize() first.");
		}
		return instance;
	}

	/**
	 * Shows an alert with one button on the current activity (the main activity when none is
	 * current); the button calls callback.onConfirm() when a callback is given.
	 */
	public void showAlert(final String title, final String message, final String button, final DialogCallback callback) {
		ActivityLifecycleHub hub = ActivityLifecycleHub.getInstance();
		// Falls back to the main activity when the hub cleared its current activity on destroy;
		// the hub must already exist, because its getInstance returns null before initialize.
		final Activity activity = hub.getCurrentActivity() != null ? hub.getCurrentActivity() : hub.getMainActivity();
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setMessage(message)
						.setCancelable(false)
						.setPositiveButton(button, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (callback != null) {
									callback.onConfirm();
								}
							}
						})
						.show();
			}
		});
	}
}
