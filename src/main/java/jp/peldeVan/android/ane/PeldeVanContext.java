/*
 * Host-side context that builds its name-to-function map once, on the first getFunctions call, as
 * an unmodifiable map holding only sendLtvConversion. dispose drops the map, and a later
 * getFunctions builds a fresh one. Both methods are synchronized, so neither can see a half-built
 * map.
 */
package jp.peldeVan.android.ane;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import jp.peldeVan.android.ane.ads.SendLtvConversionFunction;

/**
 * The extension's context: the functions ActionScript can call, and (from the host) the activity
 * they run in.
 */
public class PeldeVanContext extends FREContext {
	public static final String FUNCTION_SEND_LTV_CONVERSION = "sendLtvConversion";

	private Map<String, FREFunction> functions;

	@Override
	public synchronized Map<String, FREFunction> getFunctions() {
		if (functions == null) {
			Map<String, FREFunction> map = new HashMap<String, FREFunction>();
			map.put(FUNCTION_SEND_LTV_CONVERSION, new SendLtvConversionFunction());
			functions = Collections.unmodifiableMap(map);
		}
		return functions;
	}

	@Override
	public synchronized void dispose() {
		functions = null;
	}
}
