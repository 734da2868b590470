/*
 * Holder for callback types shared across services; it cannot be instantiated.
 */
package com.ralnevan.android.social.common;

/**
 * Callbacks shared by the platform's services.
 */
public final class Service {

	private Service() {
	}

	/** Told when a service's dialog has closed. */
	public interface OnDialogComplete {
		void onDismiss();
	}
}
