// Stand-in for Google Play in-app billing (API version 3, and the older requestPurchase path): no store
// on the device, so this class answers for it. Purchases go unpaid unless a test itself calls
// setPaid(true). A buy intent opens PurchaseActivity, the stand-in for the store's purchase screen.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Answers through static methods that take a Context, whereas Google Play's in-app billing version
 * 3 is an AIDL service that the app binds and then calls on that binding.
 */
public final class InAppBillingService {
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String BUY_INTENT = "BUY_INTENT";
	public static final String INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String EXTRA_SKU = "sku";
	public static final String EXTRA_DEVELOPER_PAYLOAD = "developerPayload";

	static final int API_VERSION = 3;
	static final String ITEM_TYPE_INAPP = "inapp";

	private static volatile boolean paid = false;
	private static volatile boolean billingSupported = true;
	private static final AtomicInteger nextRequestCode = new AtomicInteger(1);

	private InAppBillingService() {
	}

	/**
	 * Whether the user pays when asked (only a test's own call; unpaid by default).
	 */
	public static void setPaid(boolean paid) {
		InAppBillingService.paid = paid;
	}

	static boolean isPaid() {
		return paid;
	}

	/**
	 * Whether the store offers billing on this device (default true).
	 */
	public static void setBillingSupported(boolean supported) {
		billingSupported = supported;
	}

	/**
	 * OK for version 3 in-app items when billing is supported; BILLING_UNAVAILABLE otherwise;
	 * ERROR without a package name.
	 */
	public static int isBillingSupported(int apiVersion, String packageName, String type) {
		if (packageName == null || packageName.isEmpty()) {
			return BILLING_RESPONSE_RESULT_ERROR;
		}
		// Only API version 3 with the "inapp" type counts as supported here; Google Play also
		// answers later versions and the "subs" type for subscriptions.
		if (!billingSupported || apiVersion != API_VERSION || !ITEM_TYPE_INAPP.equals(type)) {
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * A Bundle with RESPONSE_CODE and, when OK, BUY_INTENT: a PendingIntent opening PurchaseActivity
	 * for the item, with extras "sku" and "developerPayload". The package name must be the caller's.
	 */
	public static Bundle getBuyIntent(Context context, int apiVersion, String packageName, String sku,
			String type, String developerPayload) {
		Bundle bundle = new Bundle();
		int supported = isBillingSupported(apiVersion, packageName, type);
		if (supported != BILLING_RESPONSE_RESULT_OK) {
			bundle.putInt(RESPONSE_CODE, supported);
			return bundle;
		}
		if (context == null || !packageName.equals(context.getPackageName()) || sku == null || sku.isEmpty()) {
			bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_ERROR);
			return bundle;
		}
		Intent intent = new Intent(context, PurchaseActivity.class);
		intent.putExtra(EXTRA_SKU, sku);
		intent.putExtra(EXTRA_DEVELOPER_PAYLOAD, developerPayload);
		// A request code of its own per purchase, so that one buy intent's extras never replace another's.
		PendingIntent buyIntent = PendingIntent.getActivity(context, nextRequestCode.getAndIncrement(), intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		bundle.putInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
		bundle.putParcelable(BUY_INTENT, buyIntent);
		return bundle;
	}

	/**
	 * The older purchase path, answered at once: OK when paid, USER_CANCELED when not,
	 * BILLING_UNAVAILABLE when billing is not supported, ERROR for a missing item or context.
	 */
	public static int requestPurchase(Context context, String sku, String developerPayload) {
		if (!billingSupported) {
			return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
		}
		if (context == null || sku == null || sku.isEmpty()) {
			return BILLING_RESPONSE_RESULT_ERROR;
		}
		return paid ? BILLING_RESPONSE_RESULT_OK : BILLING_RESPONSE_RESULT_USER_CANCELED;
	}
}
