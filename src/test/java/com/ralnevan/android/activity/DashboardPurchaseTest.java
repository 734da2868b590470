/*
 * Robolectric tests of the dashboard's purchase flows. Each test starts the game and a stub
 * platform server, launches the dashboard and plays purchase commands into its web view client. It
 * then follows the billing activity, the store's answer and the page the web view ends on. The
 * store stubs hold static flags, so the After method resets them for the next test. awaitPage
 * waits for the expected result page together with a balance request to the server.
 */
package com.ralnevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.ralnevan.android.ConfigManager;
import com.ralnevan.android.GoogleInAppBillingV3Controller;
import com.ralnevan.android.kr.KRTStoreController;
import com.ralnevan.server.PlatformServer;

import jp.basicinc.douzo.Douzo;
import jp.basicinc.douzo.GameTestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

@RunWith(RobolectricTestRunner.class)
public class DashboardPurchaseTest {
	/**
	 * The in-app purchase command. Its order id o1 is the id the billing activity must carry, and
	 * the forged purchase later names a different one.
	 */
	private static final String IAB = "ngcore:///iab_purchase?order_id=o1&product_id=p1&type=inapp&unit_price=100";
	private PlatformServer server;
	private RalnevanDashboardActivity dashboard;
	private WebView webView;
	private String base;

	@Before
	public void openDashboard() throws Exception {
		Douzo game = GameTestSupport.startGame();
		server = GameTestSupport.startServer("{\"balance\":500}");
		// Every expected page is this server URL plus a path.
		base = ConfigManager.getInstance().getServerUrl();
		// The receiver does nothing, because these tests check pages rather than the dashboard's
		// result broadcast.
		RalnevanDashboardActivity.launch("r1", null, new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		});
		// The dashboard is built from the intent the game just started, as the system would start
		// it.
		dashboard = Robolectric.buildActivity(RalnevanDashboardActivity.class, shadowOf(game).getNextStartedActivity())
				.setup().get();
		// The web view is added at runtime inside the holder, so it is found as the holder's first
		// child rather than by an id of its own.
		int holder = dashboard.getResources().getIdentifier("ralnevan_dashboard_webview_holder", "id", dashboard.getPackageName());
		webView = (WebView) ((ViewGroup) dashboard.findViewById(holder)).getChildAt(0);
	}

	@After
	public void resetStores() {
		InAppBillingService.setPaid(false);
		InAppBillingService.setBillingSupported(true);
		KRTStoreController.setPaid(false);
		if (server != null) {
			server.stop();
		}
	}

	private void play(String command) {
		// A true return means the client handled the command itself instead of letting the web
		// view load it.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, command));
	}

	/** The page asks for the purchase; the billing v3 activity it starts launches the buy intent (or fails to). */
	private GoogleInAppBillingV3Activity startPurchase(boolean launchFails) {
		play(IAB);
		Intent started = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(GoogleInAppBillingV3Activity.class.getName(), started.getComponent().getClassName());
		assertEquals("o1", started.getStringExtra("mbgaOrderId"));
		// With launchFails the shadow throws when the activity launches its buy intent sender. The
		// first test of the error page relies on this.
		ActivityController<GoogleInAppBillingV3Activity> c = Robolectric.buildActivity(GoogleInAppBillingV3Activity.class, started);
		shadowOf(c.get()).setThrowIntentSenderException(launchFails);
		return c.setup().get();
	}

	/** The store's screen, opened by the launched buy intent, answers; its result goes back to the activity. */
	private void storeAnswers(GoogleInAppBillingV3Activity v3) {
		IntentSenderRequest request = shadowOf(v3).getLastIntentSenderRequest();
		// The launched request must use the sender of the BUY_INTENT extra, which shows the
		// activity launched the pending intent it was given.
		PendingIntent buyIntent = v3.getIntent().getParcelableExtra("BUY_INTENT");
		assertEquals(buyIntent.getIntentSender(), request.intentSender);
		// The store's screen is built from the pending intent's saved intent. Its result code and
		// data are passed back under the activity's own request code.
		Activity store = Robolectric.buildActivity(PurchaseActivity.class, shadowOf(buyIntent).getSavedIntent()).setup().get();
		shadowOf(v3).callOnActivityResult(request.requestCode, shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
		// Once it has the result, the billing activity must finish.
		assertTrue(v3.isFinishing());
	}

	private void awaitPage(String path) throws Exception {
		// The wait ends only when the result page is the last load and the server has seen a
		// balance.get call, so every purchase test also checks that the balance is refreshed.
		GameTestSupport.await(() -> (base + path).equals(shadowOf(webView).getLastLoadedUrl())
				&& server.getApiMethods().contains("balance.get"));
	}

	@Test
	public void paidPurchaseEndsOnTheSuccessPage() throws Exception {
		InAppBillingService.setPaid(true);
		storeAnswers(startPurchase(false));
		// With the paid flag set, the store answers with a purchase and the flow ends on the
		// success path.
		awaitPage(GoogleInAppBillingV3Controller.getSuccessPath());
	}

	@Test
	public void unpaidPurchaseEndsOnTheCancelPage() throws Exception {
		// Without the paid flag, the store answers with no purchase and the flow ends on the
		// cancel path.
		storeAnswers(startPurchase(false));
		awaitPage(GoogleInAppBillingV3Controller.getCancelPath());
	}

	@Test
	public void failedLaunchOrAPurchaseOfAnotherOrderEndsOnTheErrorPage() throws Exception {
		// First case: launching the buy intent throws.
		startPurchase(true);
		awaitPage(GoogleInAppBillingV3Controller.getErrorPath());

		// The web view is moved off the error page first, so the next awaitPage can pass only on a
		// new load of the error page.
		webView.loadUrl(base + "/_coin");
		GoogleInAppBillingV3Activity v3 = startPurchase(false);
		// The forged result reports a successful purchase, but its developerPayload is o2 while
		// the purchase was started for o1, so the activity must reject it.
		Intent forged = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA",
				"{\"productId\":\"p1\",\"developerPayload\":\"o2\",\"purchaseState\":0}");
		// The forged result goes straight to onActivityResult with request code 0 and RESULT_OK,
		// skipping the store's screen.
		shadowOf(v3).callOnActivityResult(0, Activity.RESULT_OK, forged);
		awaitPage(GoogleInAppBillingV3Controller.getErrorPath());
	}

	@Test
	public void withoutBillingV3TheBillingControllerEndsOnIabDone() throws Exception {
		// With billing v3 unsupported, no billing activity starts and the controller loads
		// /_coin_iab_done instead.
		InAppBillingService.setBillingSupported(false);
		play(IAB);
		assertNull(shadowOf(dashboard).getNextStartedActivity());
		awaitPage("/_coin_iab_done");
	}

	@Test
	public void tStorePaidEndsOnCoinDoneAndUnpaidDismisses() throws Exception {
		// The same T Store command is played twice on one dashboard, first paid and then unpaid.
		String tStore = "ngcore:///kr_tstore_purchase?app_id=a&product_id=p&t_id=t&price=100&bp_ip=127.0.0.1&bp_port=9000";
		KRTStoreController.setPaid(true);
		play(tStore);
		awaitPage("/_coin_done?type=1&status=0");
		// A paid T Store purchase loads the done page and leaves the dashboard open.
		assertFalse(dashboard.isFinishing());

		KRTStoreController.setPaid(false);
		play(tStore);
		// An unpaid one closes the dashboard; await polls until it is finishing.
		GameTestSupport.await(dashboard::isFinishing);
	}
}
