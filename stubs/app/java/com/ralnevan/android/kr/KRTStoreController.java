// Stand-in for the Korean T store's billing (com.ralnevan.android.kr): no store on the device, so this
// class answers a purchase itself, on the main Looper. Unpaid unless a test itself calls setPaid(true):
// then onSuccess(0); otherwise onError with ErrorCode.BAD_REQUEST.
package com.ralnevan.android.kr;

import android.os.Handler;
import android.os.Looper;

import com.ralnevan.android.Error;
import com.ralnevan.android.utils.ErrorCode;

public final class KRTStoreController {
	private static final KRTStoreController instance = new KRTStoreController();
	private static volatile boolean paid = false;

	private KRTStoreController() {
	}

	public static KRTStoreController getInstance() {
		return instance;
	}

	/**
	 * Whether the user pays when asked (only a test's own call; unpaid by default).
	 */
	public static void setPaid(boolean paid) {
		KRTStoreController.paid = paid;
	}

	/**
	 * Asks the store for the item; the listener is answered on the main Looper.
	 * Every id and the billing server's address (bpIp, bpPort 1..65535) are required.
	 */
	public void purchaseItem(String appId, String productId, String tId, String price, String bpIp, int bpPort,
			final OnPurchaseComplete listener) {
		final String problem;
		if (isEmpty(appId) || isEmpty(productId) || isEmpty(tId) || isEmpty(price)) {
			problem = "T store purchase needs app_id, product_id, t_id and price";
		} else if (isEmpty(bpIp) || bpPort <= 0 || bpPort > 65535) {
			problem = "T store purchase needs a billing server address, got " + bpIp + ":" + bpPort;
		} else if (!paid) {
			problem = "T store purchase of " + productId + " not paid";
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
