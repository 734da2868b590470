// Stand-in for a conversion-tracking ad SDK's LTV (lifetime value) manager
// (jp.peldeVan.android.LtvManager): nothing leaves the device; each conversion sent is kept in a list
// a test can read. Option data given with a conversion is set as a parameter of the manager and goes
// with every conversion sent after it until clearParam().
package jp.peldeVan.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LtvManager {
	static final String PARAM_OPTION_DATA = "option_data";

	private final Map<String, String> params = new LinkedHashMap<String, String>();
	private final List<Conversion> sentConversions = new ArrayList<Conversion>();

	public LtvManager(AdManager adManager) {
		if (adManager == null) {
			throw new IllegalArgumentException("adManager is null");
		}
	}

	/**
	 * Sends the conversion with the parameters set so far.
	 */
	public synchronized void sendLtvConversion(int conversionId) {
		sentConversions.add(new Conversion(conversionId, params.get(PARAM_OPTION_DATA)));
	}

	/**
	 * Sets the option data as a parameter (null drops it), then sends the conversion.
	 */
	public synchronized void sendLtvConversion(int conversionId, String optionData) {
		if (optionData == null) {
			params.remove(PARAM_OPTION_DATA);
		} else {
			params.put(PARAM_OPTION_DATA, optionData);
		}
		sendLtvConversion(conversionId);
	}

	/**
	 * Drops the parameters set, so the next conversion goes without them.
	 */
	public synchronized void clearParam() {
		params.clear();
	}

	/**
	 * The conversions sent so far, oldest first.
	 */
	public synchronized List<Conversion> getSentConversions() {
		return Collections.unmodifiableList(new ArrayList<Conversion>(sentConversions));
	}

	/**
	 * One conversion as sent.
	 */
	public static final class Conversion {
		private final int conversionId;
		private final String optionData;

		Conversion(int conversionId, String optionData) {
			this.conversionId = conversionId;
			this.optionData = optionData;
		}

		public int getConversionId() {
			return conversionId;
		}

		/**
		 * The option data that went with it, or null.
		 */
		public String getOptionData() {
			return optionData;
		}

		@Override
		public String toString() {
			return "Conversion{" + conversionId + ", " + optionData + "}";
		}
	}
}
