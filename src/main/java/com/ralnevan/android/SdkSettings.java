/*
 * Holds the region string from the development config. The static instance starts with an empty
 * region and create replaces it during initialize, so getInstance is never null.
 */
package com.ralnevan.android;

/**
 * The app's region, the suffix of its "ralnevan-jp-&lt;region&gt;" URL schemes (the manifest's proxy
 * activity takes that scheme), from the settings.
 */
public final class SdkSettings {
	private static SdkSettings instance = new SdkSettings("");

	private final String region;

	private SdkSettings(String region) {
		this.region = region;
	}

	static synchronized void create(String region) {
		instance = new SdkSettings(region);
	}

	public static synchronized SdkSettings getInstance() {
		return instance;
	}

	public String getRegion() {
		return region;
	}
}
