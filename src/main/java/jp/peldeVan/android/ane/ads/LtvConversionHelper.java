/*
 * Sends LTV conversions through a lazily built LtvManager that wraps the shared AdManagerHolder
 * instance. sendConversion makes sure both exist, sends with or without option data, and then
 * clears the manager's parameters.
 */
package jp.peldeVan.android.ane.ads;

import com.adobe.fre.FREContext;

import jp.peldeVan.android.AdManager;
import jp.peldeVan.android.LtvManager;

public final class LtvConversionHelper {

	public static LtvManager ltvManager;

	/**
	 * Clears both statics, so the next ensureLtvManager builds a fresh AdManager and a fresh
	 * LtvManager.
	 */
	private static void reset() {
		AdManagerHolder.adManager = null;
		LtvConversionHelper.ltvManager = null;
	}

	static void ensureLtvManager(FREContext context) {

		if (AdManagerHolder.adManager == null) {
			AdManagerHolder.adManager = new AdManager(context.getActivity());
		}

		if (ltvManager == null) {
			ltvManager = new LtvManager(AdManagerHolder.adManager);
		}
	}

	static void sendConversion(FREContext context, int conversionId,
			String optionData) {

		ensureLtvManager(context);

		if (optionData == null) {
			ltvManager.sendLtvConversion(conversionId);
		} else {
			ltvManager.sendLtvConversion(conversionId, optionData);
		}

		// Clears the parameters so they do not carry into the next conversion.
		ltvManager.clearParam();

	}

}
