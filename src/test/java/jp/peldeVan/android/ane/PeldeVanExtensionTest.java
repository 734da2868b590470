/*
 * Runs the extension's sendLtvConversion function the way AIR would, through a context that
 * PeldeVanExtension creates and that is bound to a Robolectric activity. It then checks what
 * LtvConversionHelper's static ltvManager recorded for each call, both with and without option
 * data.
 */
package jp.peldeVan.android.ane;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;

import java.util.List;

import jp.peldeVan.android.LtvManager;
import jp.peldeVan.android.ane.ads.LtvConversionHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PeldeVanExtensionTest {

	@Test
	public void airCallsSendTheLtvConversionWithAndWithoutOptionData() {
		// AIR's part: a context from the extension, run in the game's activity.
		FREContext context = new PeldeVanExtension().createContext("");
		context.setActivity(Robolectric.buildActivity(Activity.class).setup().get());
		FREFunction send = context.getFunctions().get("sendLtvConversion");

		// The first call passes id 12 with option data; the second passes id 12 alone.
		send.call(context, new FREObject[] {FREObject.newObject(12), FREObject.newObject("data")});
		send.call(context, new FREObject[] {FREObject.newObject(12)});

		List<LtvManager.Conversion> sent = LtvConversionHelper.ltvManager.getSentConversions();
		assertEquals(2, sent.size());
		// Conversions are recorded in call order.
		assertEquals(12, sent.get(0).getConversionId());
		assertEquals("data", sent.get(0).getOptionData());
		assertEquals(12, sent.get(1).getConversionId());
		// The option data is a parameter of the manager: the second goes without it only when it was cleared.
		assertNull(sent.get(1).getOptionData());
	}
}
