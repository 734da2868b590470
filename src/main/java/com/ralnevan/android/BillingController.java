/*
 * Runs a purchase in one synchronous call: it records the order's progress with OrderTracker,
 * calls InAppBillingService.requestPurchase, records purchased or canceled from the response code,
 * then calls the dialog callback's onDismiss. create keeps only the application context, so the
 * controller holds no activity.
 */
package com.ralnevan.android;

import android.content.Context;

import com.android.vending.billing.InAppBillingService;
import com.ralnevan.android.social.common.Service;
import com.ralnevan.android.utils.OrderTracker;
import com.ralnevan.android.utils.RalnevanLog;

/**
 * The purchase path when billing v3 is not available: asks the billing service for the item
 * directly, then tells the dashboard that the purchase dialog is over.
 */
public final class BillingController {
	private static BillingController instance = null;

	private final Context context;

	private BillingController(Context context) {
		this.context = context;
	}

	static synchronized void create(Context context) {
		instance = new BillingController(context.getApplicationContext());
	}

	public static synchronized BillingController getInstance() {
		return instance;
	}

	public void purchaseItem(String orderId, String productId, String unitPrice, Service.OnDialogComplete callback) {
		OrderTracker.track(orderId, "01:purchaseItem");
		int responseCode = InAppBillingService.requestPurchase(context, productId, orderId);
		RalnevanLog.debug("BillingController", "purchase of " + productId + " at " + unitPrice + ": " + responseCode);
		// Any response other than OK is tracked as canceled; the callback learns only that the
		// dialog ended, not the outcome.
		OrderTracker.track(orderId, responseCode == InAppBillingService.BILLING_RESPONSE_RESULT_OK ? "04:purchased" : "04:canceled");
		callback.onDismiss();
	}
}
