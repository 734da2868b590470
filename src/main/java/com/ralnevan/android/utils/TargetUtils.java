package com.ralnevan.android.utils;

/**
 * Names the SDK build reported to analytics: its service target and the OS.
 */
public final class TargetUtils {

	private static final String TARGET = "jp";
	private static final String OS = "android";

	private TargetUtils() {
	}

	public static String getTargetWithOs() {
		return TARGET + "-" + OS;
	}
}
