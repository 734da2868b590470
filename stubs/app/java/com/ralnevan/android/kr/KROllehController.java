// Stand-in for the Korean Olleh market's billing (com.ralnevan.android.kr): no store on the device, so
// this class answers a purchase itself, on the main Looper. Unpaid unless a test itself calls
// setPaid(true): then onSuccess(0); otherwise onError with ErrorCode.BAD_REQUEST.
package com.ralnevan.android.kr;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.Error;
import com.ralnevan.android.utils.ErrorCode;

public final class KROllehController {
	private static final KROllehController instance = new KROllehController();
	private static volatile boolean paid = false;

	private KROllehController() {
	}

	public static KROllehController getInstance() {
		return instance;
	}

	/**
	 * Whether the user pays when asked (only a test's own call; unpaid by default).
	 */
	public static void setPaid(boolean paid) {
		KROllehController.paid = paid;
	}

	/**
	 * Asks the store for the item; the listener is answered on the main Looper.
	 * Every argument is required.
	 */
	public void purchaseItem(String userId, String appId, String ollehAppId, String diId,
			final OnPurchaseComplete listener) {
		final String problem;
		if (isEmpty(userId) || isEmpty(appId) || isEmpty(ollehAppId) || isEmpty(diId)) {
			problem = "Olleh purchase needs user_id, app_id, olleh_app_id and di_id";
		} else if (!paid) {
			problem = "Olleh purchase of " + diId + " not paid";
		} else {
			problem = null;
		}
		if (listener == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (problem == null) {
					listener.onSuccess(0);
				} else {
					listener.onError(new Error(ErrorCode.BAD_REQUEST, problem));
				}
			}
		});
	}

	private static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	public interface OnPurchaseComplete {
		void onSuccess(int status);

		void onError(Error error);
	}
}
