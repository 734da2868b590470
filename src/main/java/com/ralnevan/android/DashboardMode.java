/*
 * Reads the mode afresh on each call from the development config, defaulting to "navigation" when
 * there is no config or no dashboard_mode key; any other value makes both checks false.
 */
package com.ralnevan.android;

import org.json.JSONObject;

/**
 * The dashboard's mode, from the setting "dashboard_mode" of the development config: "navigation"
 * (header and footer buttons) or "simple_footer" (back, reload and back-to-game in the footer).
 */
public final class DashboardMode {
	private DashboardMode() {
	}

	public static boolean isNavigationEnabled() {
		return "navigation".equals(mode());
	}

	public static boolean isSimpleFooterEnabled() {
		return "simple_footer".equals(mode());
	}

	private static String mode() {
		JSONObject config = Ralnevan.getDevelopmentConfig();
		return config == null ? "navigation" : config.optString("dashboard_mode", "navigation");
	}
}
