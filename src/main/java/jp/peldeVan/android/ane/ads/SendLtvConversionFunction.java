/*
 * Reads a conversion id and an optional option string from the script's arguments and passes them,
 * with the context, to LtvConversionHelper. A missing id or a mistyped argument is only logged.
 * The script always gets null back.
 */
package jp.peldeVan.android.ane.ads;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.adobe.fre.FRETypeMismatchException;

/**
 * sendLtvConversion(conversionId:int, optionData:String = null): sends an LTV conversion through
 * LtvConversionHelper. Returns nothing.
 */
public class SendLtvConversionFunction implements FREFunction {
	private static final String TAG = "SendLtvConversion";

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		if (args == null || args.length < 1 || args[0] == null) {
			Log.w(TAG, "sendLtvConversion needs a conversion id");
			return null;
		}
		try {
			int conversionId = args[0].getAsInt();
			String optionData = null;
			// A second argument that is absent or null leaves optionData null.
			if (args.length > 1 && args[1] != null) {
				optionData = args[1].getAsString();
			}
			LtvConversionHelper.sendConversion(context, conversionId, optionData);
		} catch (FRETypeMismatchException e) {
			Log.w(TAG, "sendLtvConversion got an argument of the wrong type", e);
		}
		return null;
	}
}
