/*
 * Keeps one process-wide AdManager in a public static field, built lazily from the FREContext's
 * activity. LtvConversionHelper reads and creates this same field.
 */
package jp.peldeVan.android.ane.ads;

import com.adobe.fre.FREContext;

import jp.peldeVan.android.AdManager;

public final class AdManagerHolder {
	// Application's adManager instance
	public static AdManager adManager;

	private static void clearAdManager() {
		AdManagerHolder.adManager = null;
	}

	/**
	 * Ensure an AdManager instance. When the instance is null, create it.
	 */
	private static void ensureAdManager(FREContext context) {
		// Once set, the instance is reused, and the activities of later contexts are ignored.
		if (AdManagerHolder.adManager == null) {
			AdManagerHolder.adManager = new AdManager(context.getActivity());
		}
	}

}
