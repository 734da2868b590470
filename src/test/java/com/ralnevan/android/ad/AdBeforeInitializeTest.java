/*
 * Checks that a popup ad which is asked to load before anything has initialized the SDK reports
 * INTERNAL_ERROR through its listener, and that no exception escapes loadAd.
 */
package com.ralnevan.android.ad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Alone in its class: the SDK's statics would otherwise be set up by another test. */
@RunWith(RobolectricTestRunner.class)
public class AdBeforeInitializeTest {

	@Test
	public void popupBeforeInitializeFailsWithInternalError() {
		// This is a plain Activity rather than the game's Douzo activity, so nothing in this test
		// initializes the SDK before loadAd runs.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RalnevanAdPopupDialog popup = new RalnevanAdPopupDialog(activity, RalnevanAd.FrameId.FRAME_1);
		AdTest.Calls calls = new AdTest.Calls();
		popup.setAdListener(calls);
		popup.loadAd();
		// The failure is the listener's only call, so nothing after it reports receive or present.
		assertEquals(Arrays.asList("failed INTERNAL_ERROR"), calls.seen);
	}
}
