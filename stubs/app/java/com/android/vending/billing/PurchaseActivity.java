// Stand-in for Google Play's purchase screen (billing API version 3): opened by the buy intent of
// InAppBillingService.getBuyIntent, it answers at once. Paid (a test's own setPaid(true)): RESULT_OK with
// RESPONSE_CODE 0 and INAPP_PURCHASE_DATA, the purchase as a JSON string; unpaid: RESULT_CANCELED with
// RESPONSE_CODE 1 (the user canceled).
package com.android.vending.billing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

public class PurchaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent request = getIntent();
		String sku = request.getStringExtra(InAppBillingService.EXTRA_SKU);
		String developerPayload = request.getStringExtra(InAppBillingService.EXTRA_DEVELOPER_PAYLOAD);

		Intent data = new Intent();
		if (sku == null || sku.isEmpty()) {
			data.putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_ERROR);
			setResult(RESULT_CANCELED, data);
		} else if (InAppBillingService.isPaid()) {
			try {
				JSONObject purchase = new JSONObject();
				purchase.put("orderId", "order-" + UUID.randomUUID());
				purchase.put("productId", sku);
				purchase.put("developerPayload", developerPayload == null ? "" : developerPayload);
				purchase.put("purchaseState", 0);
				data.putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_OK);
				data.putExtra(InAppBillingService.INAPP_PURCHASE_DATA, purchase.toString());
				setResult(RESULT_OK, data);
			} catch (JSONException e) {
				data.putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_ERROR);
				setResult(RESULT_CANCELED, data);
			}
		} else {
			data.putExtra(InAppBillingService.RESPONSE_CODE, InAppBillingService.BILLING_RESPONSE_RESULT_USER_CANCELED);
			setResult(RESULT_CANCELED, data);
		}
		finish();
	}
}
