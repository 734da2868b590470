/*
 * Builds, once per initialize, the SessionHeartbeatReporter for ConfigManager's analytics URL, and
 * answers app and device questions by delegating to DeviceInfo, SessionManager, SdkSettings and
 * the package manager. Because the constructor reads ConfigManager, create must run after
 * ConfigManager.create; otherwise the reporter is null.
 */
package com.ralnevan.android;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.ralnevan.android.analytics.SessionHeartbeatReporter;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.RalnevanLog;

import java.util.UUID;

/**
 * What the SDK knows of this app and device, and the one session heartbeat reporter, made at
 * initialize for the analytics address of the settings.
 */
public final class SdkCore {

	/** The store the app was installed from, as the installer package tells. */
	public enum Market {
		GOOGLE_PLAY("google", "com.android.vending"),
		TSTORE("tstore", "com.skt.skaf.A000Z00040"),
		OLLEH("olleh", "com.kt.olleh.storefront"),
		UNKNOWN("unknown", null);

		private final String shortName;
		private final String installer;

		Market(String shortName, String installer) {
			this.shortName = shortName;
			this.installer = installer;
		}

		public String toShortString() {
			return shortName;
		}

		/**
		 * Matches the exact installer package name; a null or unlisted installer gives UNKNOWN,
		 * and UNKNOWN itself is never matched since its installer is null.
		 */
		static Market forInstaller(String installer) {
			for (Market market : values()) {
				if (market.installer != null && market.installer.equals(installer)) {
					return market;
				}
			}
			return UNKNOWN;
		}
	}

	private static SdkCore instance = null;

	private final Context context;
	private final SessionHeartbeatReporter sessionHeartbeatReporter;

	private SdkCore(Context context) {
		this.context = context;
		String analyticsUrl = null;
		try {
			analyticsUrl = ConfigManager.getInstance().getAnalyticsUrl();
		} catch (SDKException e) {
			RalnevanLog.warn("SdkCore", "No analytics address.", e);
		}
		// Null when ConfigManager was not ready, so callers of getSessionHeartbeatReporter must
		// handle null.
		this.sessionHeartbeatReporter = analyticsUrl == null ? null : new SessionHeartbeatReporter(context, analyticsUrl);
	}

	static synchronized void create(Context context) {
		instance = new SdkCore(context.getApplicationContext());
	}

	public static synchronized SdkCore getInstance() {
		return instance;
	}

	public String getDeviceId() {
		return DeviceInfo.getInstance().getDuid();
	}

	/** @return the game's SKU on the platform: its app key. */
	public String getSku() {
		// Before initialize the default SessionManager holds a null key, so this returns null.
		return SessionManager.getInstance().getAppKey().getKey();
	}

	/**
	 * A fresh random UUID on each call, so requests do not share an id.
	 */
	public String newRequestId() {
		return UUID.randomUUID().toString();
	}

	public SessionHeartbeatReporter getSessionHeartbeatReporter() {
		return sessionHeartbeatReporter;
	}

	/** @return the app's versionCode, or 0 when the package manager does not know it. */
	public int getAppRelease() {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			return 0;
		}
	}

	public String getBundleId() {
		return context.getPackageName();
	}

	public Market getMarket() {
		// The package manager gives null for an app not installed through a store, which maps to
		// UNKNOWN.
		return Market.forInstaller(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
	}

	public static String getHardwareRevision() {
		return Build.HARDWARE;
	}

	public static boolean isJapan() {
		// Case-insensitive, so "JP" matches too; the default empty region makes both isJapan and
		// isKorea false.
		return "jp".equalsIgnoreCase(SdkSettings.getInstance().getRegion());
	}

	public static boolean isKorea() {
		return "kr".equalsIgnoreCase(SdkSettings.getInstance().getRegion());
	}
}
