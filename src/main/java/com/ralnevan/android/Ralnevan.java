/*
 * initialize rebuilds every singleton in dependency order under the class lock. The lifecycle hub
 * comes first, then SdkSettings and ConfigManager from the development config, so that SdkCore,
 * made later, can read the analytics URL. initialized becomes true only after every create has
 * run, and only then is the heartbeat registered and started. The config is read once per
 * initialize and kept for getDevelopmentConfig.
 */
package com.ralnevan.android;

import android.app.Activity;

import com.ralnevan.android.analytics.HeartbeatController;
import com.ralnevan.android.jp.JpLoginController;
import com.ralnevan.android.utils.RalnevanLog;

import java.io.IOException;
import java.io.InputStream;
import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Entry point of the SDK: the game calls initialize() once from its main activity.
 */
public final class Ralnevan {

	/**
	 * Passed through to ConfigManager; nothing here acts on it.
	 */
	public enum ServerMode {
		SANDBOX, PRODUCTION, RESERVED4, RESERVED5, RESERVED6
	}

	/** The development config, shipped as an asset: the server's address and the other settings. */
	static final String DEVELOPMENT_CONFIG_ASSET = "ralnevan_development_config.json";
	private static final String SDK_VERSION = "1.0.0";

	private static boolean initialized = false;
	private static JSONObject developmentConfig = null;

	private Ralnevan() {
	}

	/**
	 * Sets the SDK up for the game: makes its singletons from the settings, then registers and
	 * starts the session heartbeat, which starts again whenever an activity of the app resumes.
	 */
	public static synchronized void initialize(Activity mainActivity, String appKey, String appSecret, ServerMode mode) {
		RalnevanLog.info("Ralnevan", "initialize() SDK " + SDK_VERSION + " in " + mode);
		// Reset first, so initialized stays false if any create below throws.
		initialized = false;
		developmentConfig = readDevelopmentConfig(mainActivity);
		// With no config an empty JSONObject is used, so each optString below returns "".
		JSONObject config = developmentConfig != null ? developmentConfig : new JSONObject();

		ActivityLifecycleHub hub = ActivityLifecycleHub.create(mainActivity);
		SdkSettings.create(config.optString("region", ""));
		ConfigManager.create(config.optString("server_url"), config.optString("analytics_url"), mode);
		SessionManager.create(appKey, appSecret);
		DeviceInfo.create(hub.getContext());
		// Must follow ConfigManager.create, because SdkCore's constructor reads the analytics URL
		// and builds no heartbeat reporter when that read fails.
		SdkCore.create(hub.getContext());
		DialogManager.create();
		JpLoginController.create();
		UiManager.create(mainActivity.getApplication());
		GoogleInAppBillingV3Controller.create(hub.getContext());
		BillingController.create(hub.getContext());
		RalnevanRuntime.create();
		initialized = true;

		HeartbeatController.register(mainActivity);
		HeartbeatController.getInstance().start();
		// Added to the new hub; listeners from an earlier initialize stay with the old hub, which
		// create has unregistered.
		hub.addListener(new ActivityLifecycleHub.ActivityLifecycleAdapter() {
			@Override
			public void onActivityResumed(Activity activity) {
				HeartbeatController.getInstance().start();
			}
		});
	}

	public static synchronized boolean isInitialized() {
		return initialized;
	}

	public static String getSdkVersion() {
		return SDK_VERSION;
	}

	/**
	 * @return the development config read at initialize(), or null when the app ships none.
	 */
	public static synchronized JSONObject getDevelopmentConfig() {
		return developmentConfig;
	}

	private static JSONObject readDevelopmentConfig(Activity activity) {
		InputStream in = null;
		try {
			in = activity.getAssets().open(DEVELOPMENT_CONFIG_ASSET);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return new JSONObject(out.toString("UTF-8"));
		} catch (IOException e) {
			RalnevanLog.info("Ralnevan", "There is no development config.");
			return null;
		} catch (JSONException e) {
			RalnevanLog.error("Ralnevan", "The development config is not valid JSON.", e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					RalnevanLog.debug("Ralnevan", "Could not close the development config.", e);
				}
			}
		}
	}
}
