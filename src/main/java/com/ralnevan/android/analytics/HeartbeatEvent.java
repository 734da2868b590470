/*
 * Captures device, app, user and market details when constructed and turns them into the flat JSON
 * record for a session heartbeat. toJson adds the fixed fields first. It then adds each captured
 * string only when it is non-null and non-empty, so absent values are left out of the record
 * rather than sent empty.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.ActivityLifecycleHub;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.SdkCore;
import com.ralnevan.android.SessionManager;
import com.ralnevan.android.TrackingReceiver;
import com.ralnevan.android.utils.TargetUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class HeartbeatEvent {

	private String timestamp;

	private String serviceRegion;
	private String hardwareType;
	private String hardwareRevision;
	private String skuName;
	private String installReferrer;
	private String sdkVersion;

	private String deviceId;
	private String androidIdKey;

	private String bundleId;
	private String userId;

	private String marketName;
	private String sdkType;
	
	public HeartbeatEvent()
	{
		// Holds the device id as returned by JwtUtils.sign rather than the raw value.
		deviceId = EventBase.getSignedDuid();
		// a_id carries this literal key name, not an id value.
		androidIdKey = "android_id";
		
		bundleId = SdkCore.getInstance().getBundleId();
		sdkType = TargetUtils.getTargetWithOs();
		sdkVersion = Ralnevan.getSdkVersion();
		
		// The referrer is read from the activity current at construction;
		// ActivityLifecycleHub.getInstance() must be non-null here or construction throws.
		installReferrer = TrackingReceiver.getInstallReferrer(ActivityLifecycleHub.getInstance().getCurrentActivity());
		
		skuName = SdkCore.getInstance().getSku();
		
		hardwareRevision = SdkCore.getHardwareRevision();
		hardwareType = android.os.Build.MODEL;
		
		// Only Japan and Korea get a region code; elsewhere serviceRegion stays null and srvc is
		// omitted.
		if (SdkCore.isJapan()) {
			serviceRegion = "JP";
		}
		else if (SdkCore.isKorea()) {
			serviceRegion = "KR";
		}

		userId = SessionManager.getInstance().getUserId();
		marketName = SdkCore.getInstance().getMarket().toShortString();
	}
	
	public final JSONObject toJson() {
		final JSONObject event = new JSONObject();
		try {
			event.put("arel", Integer.toString(SdkCore.getInstance().getAppRelease()));
			// evts is set to the current time here and is replaced below when timestamp is
			// non-empty.
			event.put("evts",
					Long.toString(System.currentTimeMillis()));
			event.put("evcl", "PLUS");
			event.put("evid", "SHB");

			event.put("osrev", "Android " + android.os.Build.VERSION.RELEASE);
			event.put("srcty", "PC");
			event.put("pltfmsku", "ANDROID");

			if (deviceId != null && deviceId.length() != 0) {
				event.put("device_id", deviceId);
			}

			if (androidIdKey != null && androidIdKey.length() != 0) {
				event.put("a_id", androidIdKey);
			}
			
			if (bundleId != null && bundleId.length() != 0) {
				event.put("bundle_identifier", bundleId);
			}
			
			if (sdkType != null && sdkType.length() != 0) {
				event.put("sdk_type", sdkType);
			}
			
			if (sdkVersion != null && sdkVersion.length() != 0) {
				event.put("sdk_version", sdkVersion);
			}
			
			if (installReferrer != null && installReferrer.length() != 0) {
				event.put("install_referrer", installReferrer);
			}
			
			if (skuName != null && skuName.length() != 0) {
				event.put("asku", skuName);
			}
			
			if (timestamp != null && timestamp.length() != 0) {
				event.put("evts", timestamp);
			}
			
			if (hardwareRevision != null && hardwareRevision.length() != 0) {
				event.put("hwrev", hardwareRevision);
			}
			
			if (hardwareType != null && hardwareType.length() != 0) {
				event.put("hwty", hardwareType);
			}
			
			if (serviceRegion != null && serviceRegion.length() != 0) {
				event.put("srvc", serviceRegion);
			}
			
			if (userId != null && userId.length() != 0) {
				event.put("uid", userId);
			}
			
			if (marketName != null && marketName.length() != 0) {
				event.put("market", marketName);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return event;
	}
}
