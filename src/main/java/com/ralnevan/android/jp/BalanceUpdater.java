package com.ralnevan.android.jp;

import com.ralnevan.android.Error;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.net.JsonResponseHandler;
import com.ralnevan.android.utils.ApiClientFactory;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.android.utils.RalnevanLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches the user's coin balance from the platform and keeps it. A failed update is logged and
 * leaves the last balance.
 */
public final class BalanceUpdater {

	private static final String LOG_TAG = "BalanceUpdater";
	private static BalanceUpdater instance;

	private volatile int balance;

	private BalanceUpdater() {
	}

	public static synchronized BalanceUpdater getInstance() {
		if (instance == null) {
			instance = new BalanceUpdater();
		}
		return instance;
	}

	/** The balance of the last successful update, 0 before one. */
	public int getBalance() {
		return balance;
	}

	public void update() {
		try {
			ApiClientFactory.create(true).sendRequest("balance.get", new JSONObject(), new JsonResponseHandler(this) {
				@Override
				public void onSuccess(JSONObject response) {
					try {
						balance = response.getInt("balance");
						RalnevanLog.debug(LOG_TAG, "Balance: " + balance);
					} catch (JSONException e) {
						report(new Error(ErrorCode.BAD_REQUEST, e));
					}
				}

				@Override
				public void onFailure(Throwable throwable, String errorResponse) {
					report(new Error(ErrorCode.NETWORK_UNAVAILABLE, throwable));
				}

				@Override
				public void onError(Error error, JSONObject body) {
					report(error);
				}
			});
		} catch (SDKException e) {
			report(new Error(ErrorCode.RALNEVAN_NOT_INITIALIZED, e));
		}
	}

	private static void report(Error error) {
		RalnevanLog.warn(LOG_TAG, "Could not update the balance: " + error);
	}
}
