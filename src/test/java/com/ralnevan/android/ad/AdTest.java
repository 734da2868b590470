/*
 * These tests exercise the SDK's ad views and its custom-event reporter under Robolectric. A popup
 * builds its load URL from the frame id and the extra param. It becomes ready only when its web
 * view's client finishes the page, and it follows the activity's pause only while it is shown. It
 * closes when the ngcore dismiss URL is intercepted. A load error becomes a network dialog whose
 * OK writes an error page into the same web view. The icon list follows the activity only while it
 * is attached. Calls records listener callbacks in order, and send waits on the main looper for
 * the reporter's answer.
 */
package com.ralnevan.android.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.android.ConfigManager;
import com.ralnevan.android.DeviceInfo;
import com.ralnevan.android.utils.ErrorCode;
import com.ralnevan.server.PlatformServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.basicinc.douzo.Douzo;
import jp.basicinc.douzo.GameTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdTest {

	/** Records what an ad tells its listener. */
	static final class Calls implements RalnevanAdListener {
		/**
		 * There is one entry per callback, in call order, and failures carry their code. This lets
		 * a test compare the whole sequence with a single assertEquals.
		 */
		final List<String> seen = new ArrayList<>();

		public void onReceiveAd(RalnevanAd ad) { seen.add("receive"); }
		public void onFailedToReceiveAd(RalnevanAd ad, RalnevanAd.ErrorCode code) { seen.add("failed " + code); }
		public void onPresentScreen(RalnevanAd ad) { seen.add("present"); }
		public void onDismissScreen(RalnevanAd ad) { seen.add("dismiss"); }
		public void onLeaveApplication(RalnevanAd ad) { seen.add("leave"); }
	}

	/**
	 * Runs everything queued on the main looper. Dialog show and dismiss, and work posted there,
	 * are only visible to the assertions after this call.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void popupLoadsShowsFollowsTheActivityAndDismisses() throws Exception {
		ActivityController<Douzo> game = Robolectric.buildActivity(Douzo.class).setup();
		RalnevanAdPopupDialog popup = new RalnevanAdPopupDialog(game.get(), RalnevanAd.FrameId.FRAME_1);
		Calls calls = new Calls();
		popup.setAdListener(calls);
		popup.setExtraParam("t42");
		popup.loadAd();

		WebView web = popup.webView;
		String url = shadowOf(web).getLastLoadedUrl();
		// FRAME_1 becomes frame_id=1 and the extra param becomes tracking_id. The icon list below
		// sets no extra param, so its URL has no tracking_id.
		assertEquals(ConfigManager.getInstance().getServerUrl() + "/_xpromo_show_popup?frame_id=1&tracking_id=t42", url);
		assertFalse(popup.isReady());
		// Robolectric loads nothing, so the page finishing is driven by calling the client by
		// hand, and readiness flips only on this call.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertTrue(popup.isReady());

		popup.show();
		idle();
		// Pausing the activity reaches the shown popup's web view.
		game.pause();
		assertTrue("the shown popup's web view pauses with the activity", shadowOf(web).wasOnPauseCalled());

		// The client intercepts the dismiss URL (returns true) and closes the dialog, which only
		// takes effect after idling.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ngcore:///dismiss_window"));
		idle();
		assertFalse(popup.isShowing());
		game.resume();
		// Once the popup is dismissed, resuming the activity no longer reaches its web view.
		assertFalse("the dismissed popup no longer follows the activity", shadowOf(web).wasOnResumeCalled());
		// Receive comes from the page finishing, present from show, and dismiss from the
		// intercepted URL.
		assertEquals(Arrays.asList("receive", "present", "dismiss"), calls.seen);

		try {
			// The one-argument constructor leaves the frame as FrameId.INVALID, which loadAd
			// rejects.
			new RalnevanAdPopupDialog(game.get()).loadAd();
			fail("FrameId.INVALID must throw");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void popupLoadErrorShowsTheNetworkDialogWhoseOkLoadsTheErrorPage() throws Exception {
		// The game launch initializes the SDK, unlike the plain activity in
		// AdBeforeInitializeTest.
		Douzo game = GameTestSupport.startGame();
		RalnevanAdPopupDialog popup = new RalnevanAdPopupDialog(game, RalnevanAd.FrameId.FRAME_3);
		Calls calls = new Calls();
		popup.setAdListener(calls);
		popup.loadAd();
		WebView web = popup.webView;
		String url = shadowOf(web).getLastLoadedUrl();
		WebViewClient client = shadowOf(web).getWebViewClient();
		// The host-lookup error reaches the client before onPageFinished, in the same order as a
		// real failed load.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", url);
		client.onPageFinished(web, url); // a failed load finishes too, but is no ad
		idle();
		assertFalse(popup.isReady());
		// The lookup error maps to NETWORK_ERROR, and the page finishing afterwards adds no
		// receive and leaves the popup not ready.
		assertEquals(Arrays.asList("failed NETWORK_ERROR"), calls.seen);

		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(alert.isShowing());
		// OK does not close the popup. Instead the web view gets error-page data that contains the
		// dismiss URL, so the page itself can close the popup.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(shadowOf(web).getLastLoadData().data.contains("ngcore:///dismiss_window"));
		assertFalse("a raw '#' in loadData's data cuts the page there", shadowOf(web).getLastLoadData().data.contains("#"));
	}

	@Test
	public void iconListLoadsAndFollowsTheActivityWhileAttached() throws Exception {
		ActivityController<Douzo> game = Robolectric.buildActivity(Douzo.class).setup();
		RalnevanAdIconListView icons = new RalnevanAdIconListView(game.get(), RalnevanAd.FrameId.FRAME_2);
		Calls calls = new Calls();
		icons.setAdListener(calls);
		icons.loadAd();
		WebView web = icons.webView;
		String url = shadowOf(web).getLastLoadedUrl();
		assertEquals(ConfigManager.getInstance().getServerUrl() + "/_xpromo_show_iconlist?frame_id=2", url);
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		assertTrue(icons.isReady());
		assertEquals(Arrays.asList("receive"), calls.seen);

		// Attaching the list as the content view is what ties its web view to the activity's
		// pause.
		game.get().setContentView(icons);
		idle();
		game.pause();
		assertTrue(shadowOf(web).wasOnPauseCalled());
		// Swapping the content view detaches the list, so the following resume must not reach its
		// web view.
		game.get().setContentView(new android.view.View(game.get())); // detaches the list
		idle();
		game.resume();
		assertFalse(shadowOf(web).wasOnResumeCalled());
	}

	/** What sendCustomEvent answered. */
	static final class Answer implements RalnevanAdEventReporter.OnSendCustomEventComplete {
		/**
		 * Stays null until the reporter calls back; it then holds "ok" or "error " followed by the
		 * Error code.
		 */
		String result;

		public void onSuccess() { result = "ok"; }
		public void onError(com.ralnevan.android.Error error) { result = "error " + error.getCode(); }
	}

	/**
	 * Sends one event, then idles the main looper until either callback has filled in the result,
	 * failing after GameTestSupport.await's 10 s limit.
	 */
	private static String send(String eventId) throws Exception {
		Answer answer = new Answer();
		RalnevanAdEventReporter.sendCustomEvent(eventId, answer);
		GameTestSupport.await(() -> answer.result != null);
		return answer.result;
	}

	@Test
	public void customEventReachesTheServerAndItsErrorsComeBack() throws Exception {
		GameTestSupport.startGame();
		PlatformServer server = GameTestSupport.startServer("{}");
		try {
			// The event reaches the server as JSON with appId, the device's duid and the eventId.
			// In sandbox mode a toast also names the event.
			assertEquals("ok", send("stage_clear"));
			JSONObject event = new JSONObject(server.getCustomEvents().get(0));
			assertEquals("@app", event.getString("appId"));
			assertEquals(DeviceInfo.getInstance().getDuid(), event.getString("duid"));
			assertEquals("stage_clear", event.getString("eventId"));
			assertEquals("[sandbox only] sendCustomEvent: stage_clear", ShadowToast.getTextOfLatestToast());

			// The stand-in refuses a request over 1 MB with an API error.
			char[] huge = new char[1 << 20];
			Arrays.fill(huge, 'x');
			// 1 << 20 is 1,048,576 'x' characters. The server refuses the request and its 413
			// status comes back through onError as the code.
			assertEquals("error 413", send(new String(huge)));
		} finally {
			server.stop();
		}
		// With the server stopped, the same event fails with NETWORK_UNAVAILABLE instead of an
		// HTTP status.
		assertEquals("error " + ErrorCode.NETWORK_UNAVAILABLE, send("stage_clear"));
		try {
			// An empty id throws at the call itself and never reaches the callback.
			RalnevanAdEventReporter.sendCustomEvent("", new Answer());
			fail("an empty event id must throw");
		} catch (IllegalArgumentException expected) {
		}
	}
}
