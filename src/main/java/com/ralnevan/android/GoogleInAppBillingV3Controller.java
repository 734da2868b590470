/*
 * Runs one purchase at a time in two halves. purchaseItem stores the callback, order id and
 * product id, asks InAppBillingService for a buy intent and starts GoogleInAppBillingV3Activity
 * with it. That activity later hands its result to handleActivityResult, which takes and clears
 * the stored callback and chooses onCancel, onError or onSuccess. reportFailure ends the same
 * pending purchase early, and every outcome is recorded with an OrderTracker "04:" step.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.InAppBillingService;
import com.ralnevan.android.activity.GoogleInAppBillingV3Activity;
import com.ralnevan.android.utils.OrderTracker;
import com.ralnevan.android.utils.RalnevanLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Purchases through Google Play billing v3: takes a buy intent from the billing service, has
 * GoogleInAppBillingV3Activity launch it, and turns the activity's result into the callback.
 */
public final class GoogleInAppBillingV3Controller {

	public interface OnPurchaseComplete {
		void onSuccess();

		void onCancel(int resultCode);

		void onError(int resultCode, String message);
	}

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	/**
	 * Local codes handed to onError: the first when no result data came back, the second when the
	 * purchase data does not match the order.
	 */
	private static final int RESULT_BAD_RESPONSE = -1002;
	private static final int RESULT_VERIFICATION_FAILED = -1003;

	private static GoogleInAppBillingV3Controller instance = null;

	private final Context context;
	/**
	 * Only one purchase is held; a second purchaseItem before the first result overwrites these
	 * fields.
	 */
	private OnPurchaseComplete pendingCallback;
	private String pendingOrderId;
	private String pendingProductId;

	private GoogleInAppBillingV3Controller(Context context) {
		this.context = context;
	}

	static synchronized void create(Context context) {
		instance = new GoogleInAppBillingV3Controller(context.getApplicationContext());
	}

	public static synchronized boolean isCreated() {
		return instance != null;
	}

	/** @return whether the billing service on this device supports in-app billing v3. */
	public static synchronized boolean isAvailable() {
		return instance != null && InAppBillingService.isBillingSupported(API_VERSION, instance.context.getPackageName(),
				ITEM_TYPE_INAPP) == InAppBillingService.BILLING_RESPONSE_RESULT_OK;
	}

	public static synchronized GoogleInAppBillingV3Controller getInstance() {
		return instance;
	}

	public static String getSuccessPath() {
		return "/_coin_iab_done";
	}

	public static String getCancelPath() {
		return "/_coin_iab_cancel";
	}

	public static String getErrorPath() {
		return "/_coin_iab_error";
	}

	/**
	 * Starts the purchase of productId for the platform's order orderId; the order id travels as the
	 * developer payload and is checked in the result.
	 */
	public void purchaseItem(String orderId, String productId, String unitPrice, OnPurchaseComplete callback) {
		RalnevanLog.debug("GoogleInAppBillingV3Controller", "purchaseItem " + orderId + " " + productId + " at " + unitPrice);
		// The pending fields are set before the buy intent is requested, so the reportFailure call
		// on the failure branch below finds this callback.
		synchronized (this) {
			pendingCallback = callback;
			pendingOrderId = orderId;
			pendingProductId = productId;
		}
		OrderTracker.track(orderId, "01:purchaseItem");
		Bundle buyIntentBundle = InAppBillingService.getBuyIntent(context, API_VERSION, context.getPackageName(), productId,
				ITEM_TYPE_INAPP, orderId);
		int responseCode = buyIntentBundle.getInt("RESPONSE_CODE");
		PendingIntent buyIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		// A non-OK code and a missing BUY_INTENT both end the purchase through reportFailure,
		// passing the service's code.
		if (responseCode != InAppBillingService.BILLING_RESPONSE_RESULT_OK || buyIntent == null) {
			reportFailure(responseCode, "Unable to get the buy intent.");
			return;
		}
		OrderTracker.track(orderId, "02:getBuyIntent");
		Activity current = ActivityLifecycleHub.getInstance().getCurrentActivity();
		// Starting from the current activity keeps the billing screen in its task; with no current
		// activity the application context is used, and starting an activity from it needs
		// FLAG_ACTIVITY_NEW_TASK.
		Intent intent = new Intent(current != null ? current : context, GoogleInAppBillingV3Activity.class);
		intent.putExtra("BUY_INTENT", buyIntent);
		intent.putExtra("mbgaOrderId", orderId);
		if (current == null) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		(current != null ? current : context).startActivity(intent);
	}

	/** Turns the billing screen's result into onSuccess, onCancel or onError. */
	public void handleActivityResult(int resultCode, Intent data) {
		OnPurchaseComplete callback;
		String orderId;
		String productId;
		// Taking and clearing the callback under the lock means each purchase reaches its callback
		// at most once, even when a result and reportFailure arrive together.
		synchronized (this) {
			callback = pendingCallback;
			orderId = pendingOrderId;
			productId = pendingProductId;
			pendingCallback = null;
		}
		if (callback == null) {
			RalnevanLog.warn("GoogleInAppBillingV3Controller", "No purchase is waiting for a result.");
			return;
		}
		// Null data counts as an error, but data without RESPONSE_CODE counts as OK, leaving the
		// result code and purchase data to decide.
		int responseCode = data == null ? InAppBillingService.BILLING_RESPONSE_RESULT_ERROR
				: data.getIntExtra("RESPONSE_CODE", InAppBillingService.BILLING_RESPONSE_RESULT_OK);
		// Cancel is checked first, so RESULT_OK together with USER_CANCELED still goes to
		// onCancel.
		if (resultCode == Activity.RESULT_CANCELED || responseCode == InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED) {
			OrderTracker.track(orderId, "04:canceled");
			callback.onCancel(resultCode);
		} else if (resultCode != Activity.RESULT_OK || responseCode != InAppBillingService.BILLING_RESPONSE_RESULT_OK) {
			OrderTracker.track(orderId, "04:failed");
			callback.onError(data == null ? RESULT_BAD_RESPONSE : responseCode, "Purchase failed.");
		} else if (!isPurchaseOf(data.getStringExtra("INAPP_PURCHASE_DATA"), orderId, productId)) {
			OrderTracker.track(orderId, "04:failed");
			callback.onError(RESULT_VERIFICATION_FAILED, "The purchase data does not match the order.");
		} else {
			OrderTracker.track(orderId, "04:purchased");
			callback.onSuccess();
		}
	}

	/** Ends the waiting purchase with onError, e.g. when its buy intent could not be launched. */
	public void reportFailure(int code, String message) {
		OnPurchaseComplete callback;
		synchronized (this) {
			callback = pendingCallback;
			pendingCallback = null;
		}
		OrderTracker.track(pendingOrderId, "04:failed");
		if (callback != null) {
			callback.onError(code, message);
		}
	}

	/**
	 * True only when the JSON's developerPayload equals orderId, its productId equals productId
	 * and its purchaseState is 0; a missing purchaseState reads as -1 and fails, and null or
	 * invalid JSON gives false.
	 */
	private static boolean isPurchaseOf(String purchaseData, String orderId, String productId) {
		if (purchaseData == null) {
			return false;
		}
		try {
			JSONObject purchase = new JSONObject(purchaseData);
			return orderId != null && orderId.equals(purchase.optString("developerPayload"))
					&& productId != null && productId.equals(purchase.optString("productId"))
					&& purchase.optInt("purchaseState", -1) == 0;
		} catch (JSONException e) {
			RalnevanLog.warn("GoogleInAppBillingV3Controller", "Purchase data is not JSON.", e);
			return false;
		}
	}
}
