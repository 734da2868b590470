package com.ralnevan.android.analytics;

import com.ralnevan.android.SdkCore;
import com.ralnevan.android.SessionManager;
import com.ralnevan.android.utils.JwtUtils;
import com.ralnevan.android.utils.RalnevanLog;

import org.json.JSONException;
import org.json.JSONObject;

public final class EventBase {

	public static String getSignedDuid() {
		return JwtUtils.sign(SdkCore.getInstance().getDeviceId());
	}
	
	public static String getSignedDuidToken() {
		final JSONObject duidJCS = buildDuidClaims();
		RalnevanLog.verbose("EventBase", "getDuidObject = " + duidJCS.toString());
		
		// The claims are signed with the app key's secret using HS256.
		return JwtUtils.sign(duidJCS, SessionManager.getInstance().getAppKey().getSecret(), "HS256");
	}

	/**
	 * Json structure includes:
	 * jti: request id
	 * iat: Date/time the JWT was issued in milliseconds since epoch
	 * iss: the sku
	 * 
	 * @return JSONObject holding the claims.
	 */
	private static JSONObject buildDuidClaims() {
		String jti = SdkCore.getInstance().newRequestId();
		// iat is stored as milliseconds, held in a double, not as seconds.
		double iat = System.currentTimeMillis();
		String iss = SdkCore.getInstance().getSku();
		final JSONObject duidJCS = new JSONObject();
		try {
			duidJCS.put("jti", jti);
			duidJCS.put("iat", iat);
			duidJCS.put("iss", iss);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return duidJCS;
	}
}
