/*
 * Joins the SdkSettings region and the fixed OS name with a hyphen, e.g. a region of "kr" gives
 * "kr-android".
 */
package com.ralnevan.android.utils;

import com.ralnevan.android.SdkSettings;

/**
 * Names the SDK build reported to analytics: its service target (the region setting) and the OS.
 */
public final class TargetUtils {

	private static final String OS = "android";

	private TargetUtils() {
	}

	public static String getTargetWithOs() {
		return SdkSettings.getInstance().getRegion() + "-" + OS;
	}
}
