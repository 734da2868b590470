/*
 * Robolectric tests of the dashboard activity. open starts the game, writes the dashboard mode
 * into the development config and launches the dashboard for response id r1 with an optional URL.
 * It then builds the activity from the intent the game started. The tests drive the header and
 * footer buttons, back handling, page commands, load errors, the keyboard-aware layout and the
 * file chooser. They read outcomes from the shared receiver and from the web view's shadow. mode
 * is a field so a test can change it before calling open.
 */
package com.ralnevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import com.ralnevan.android.ConfigManager;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.jp.widget.NotificationBadge;
import com.ralnevan.android.jp.widget.RalnevanWebView;
import com.ralnevan.android.notification.NotificationCenter;
import com.ralnevan.android.ui.ResizeAwareLayout;
import com.ralnevan.android.utils.StringResources;
import com.ralnevan.server.PlatformServer;

import java.util.ArrayList;
import java.util.List;

import jp.basicinc.douzo.Douzo;
import jp.basicinc.douzo.GameTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RalnevanDashboardActivityTest {
	/**
	 * Every result the dashboard broadcasts, in arrival order. One list serves all launches in a
	 * test.
	 */
	private final List<Intent> results = new ArrayList<Intent>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			results.add(intent);
		}
	};
	private String base;
	/**
	 * This is the default mode. A test that needs another mode assigns it before open, since open
	 * writes it into the config.
	 */
	private String mode = "navigation";

	/** The game starts, then asks for the dashboard at base + path (no url when path is null). */
	private ActivityController<RalnevanDashboardActivity> open(String path) throws Exception {
		Douzo game = GameTestSupport.startGame();
		// Written after the game starts and before the activity is built, so the new dashboard
		// sees this test's mode.
		Ralnevan.getDevelopmentConfig().put("dashboard_mode", mode);
		base = ConfigManager.getInstance().getServerUrl();
		// With a null path no URL is passed, and the tests then expect base + /_dashboard to load.
		RalnevanDashboardActivity.launch("r1", path == null ? null : base + path, receiver);
		return Robolectric.buildActivity(RalnevanDashboardActivity.class, shadowOf(game).getNextStartedActivity()).setup();
	}

	/**
	 * Looks a view up by its id resource name in the activity's package. An unknown name gives id
	 * 0.
	 */
	private static View view(Activity a, String name) {
		return a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
	}

	private static WebView webView(Activity a) {
		return (WebView) ((ViewGroup) view(a, "ralnevan_dashboard_webview_holder")).getChildAt(0);
	}

	private static String lastUrl(WebView w) {
		// Idles the main looper so that loads posted to it have run before the last URL is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(w).getLastLoadedUrl();
	}

	@Test
	public void launchLoadsTheUrlAndTheNavigationButtonsTheirPages() throws Exception {
		// The launch URL is loaded as given, in the SDK's own RalnevanWebView.
		RalnevanDashboardActivity d = open("/_news").get();
		WebView w = webView(d);
		assertTrue(w instanceof RalnevanWebView);
		assertEquals(base + "/_news", lastUrl(w));

		// In navigation mode, the footer's more button and the header logo load their pages, and
		// back-to-game finishes the dashboard.
		view(d, "ralnevan_footer_more").performClick();
		assertEquals(base + "/_gnavi_menu", lastUrl(w));
		view(d, "ralnevan_header_logo").performClick();
		assertEquals(base + "/_dashboard", lastUrl(w));
		view(d, "ralnevan_header_back_to_game").performClick();
		assertTrue(d.isFinishing());
	}

	@Test
	public void simpleFooterModeHasBackReloadAndBackToGame() throws Exception {
		mode = "simple_footer";
		RalnevanDashboardActivity d = open(null).get();
		WebView w = webView(d);
		// With no URL the dashboard opens /_dashboard. In this mode the back-to-game icon must
		// show an image.
		assertEquals(base + "/_dashboard", lastUrl(w));
		assertNotNull(((ImageView) view(d, "ralnevan_footer_back_to_game_icon")).getDrawable());

		// Two history entries give the web view a page to go back to before the back button is
		// clicked.
		shadowOf(w).pushEntryToHistory(base + "/_dashboard");
		shadowOf(w).pushEntryToHistory(base + "/_my0");
		view(d, "ralnevan_footer_back").performClick();
		assertEquals(1, shadowOf(w).getGoBackInvocations());
		view(d, "ralnevan_footer_reload").performClick();
		assertEquals(1, shadowOf(w).getReloadInvocations());
		view(d, "ralnevan_footer_back_to_game").performClick();
		assertTrue(d.isFinishing());
	}

	@Test
	public void backWalksHistoryThenDismissesAndClosingRefreshesBadgeAndBalance() throws Exception {
		ActivityController<RalnevanDashboardActivity> c = open(null);
		// This server answers the badge and balance requests that the end of the test waits for.
		PlatformServer server = GameTestSupport.startServer("{\"badge\":3,\"balance\":500}");
		try {
			RalnevanDashboardActivity d = c.get();
			// 0 is the state while the dashboard is open; after the dismiss the test expects 1.
			assertEquals(0, NotificationCenter.getDashboardState());
			WebView w = webView(d);
			// The first page and then the notification page are pushed into history, so the first
			// back has a page to return to.
			shadowOf(w).pushEntryToHistory(lastUrl(w));
			view(d, "ralnevan_footer_notification").performClick();
			shadowOf(w).pushEntryToHistory(lastUrl(w));
			assertEquals(base + "/_notify_l", lastUrl(w));
			// The first back goes back once in the web view and leaves the dashboard open.
			d.onBackPressed();
			assertEquals(1, shadowOf(w).getGoBackInvocations());
			assertFalse(d.isFinishing());

			// After that goBack the history is at its first entry, so this back dismisses the
			// dashboard. The result is broadcast asynchronously, hence the await.
			d.onBackPressed();
			GameTestSupport.await(() -> !results.isEmpty());
			Intent result = results.get(0);
			// The result carries launch's response id, DISMISS as its type and has_completed
			// false. The default of true in the read makes a missing extra fail the check.
			assertEquals("r1", result.getStringExtra("response_id"));
			assertEquals(RalnevanDashboardActivity.ResultType.DISMISS, result.getSerializableExtra("result_type"));
			assertFalse(result.getBooleanExtra("has_completed", true));
			assertEquals(1, NotificationCenter.getDashboardState());
			assertTrue(d.isFinishing());

			// The badge and balance requests are awaited only after pause and stop, the end of the
			// dashboard's lifecycle.
			c.pause().stop();
			GameTestSupport.await(() -> server.getApiMethods().contains("badge.get")
					&& server.getApiMethods().contains("balance.get"));
		} finally {
			server.stop();
		}
	}

	@Test
	public void pageCommandsBadgesForeignHostsAndLoadErrors() throws Exception {
		RalnevanDashboardActivity d = open(null).get();
		WebView w = webView(d);
		d.onWindowFocusChanged(true);
		// The counts travel in the fragment: num=3 sets the main badge to 3, and num_game=1 shows
		// the game badge.
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w,
				"ngcore:///notification_num_update#num=3&num_game=1"));
		// Badges are added at runtime as the first child of their holders. The count is the text
		// of the badge's second child, a Button.
		NotificationBadge badge = (NotificationBadge) ((ViewGroup) view(d, "ralnevan_footer_notification_badge_holder")).getChildAt(0);
		assertEquals(View.VISIBLE, badge.getVisibility());
		assertEquals("3", ((Button) badge.getChildAt(1)).getText().toString());
		View gameBadge = ((ViewGroup) view(d, "ralnevan_footer_game_notification_badge_holder")).getChildAt(0);
		assertEquals(View.VISIBLE, gameBadge.getVisibility());
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "ngcore:///notification_num_update#num=x"));
		assertEquals("3", ((Button) badge.getChildAt(1)).getText().toString()); // a count that is no number is ignored

		// A URL on a foreign host is not loaded directly. The client consumes it and loads the
		// base host's /_sdk_out with the whole URL percent-encoded as url, so ':', '/', '?' and
		// '=' become %3A, %2F, %3F and %3D.
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "http://example.test/x?a=1"));
		assertEquals("http://" + ConfigManager.getInstance().getBaseHost() + "/_sdk_out?url=http%3A%2F%2Fexample.test%2Fx%3Fa%3D1",
				lastUrl(w));
		// A URL under base is left to the web view, which loads it itself.
		assertFalse(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, base + "/_my0"));

		// -2 is WebViewClient.ERROR_HOST_LOOKUP. The failed page is replaced by error data, which
		// must hold the expected error text and keep the failed URL as its history URL.
		shadowOf(w).getWebViewClient().onReceivedError(w, -2, "host lookup", base + "/_my0");
		assertTrue(shadowOf(w).getLastLoadDataWithBaseURL().data.contains("네트워크 에러"));
		assertEquals(base + "/_my0", shadowOf(w).getLastLoadDataWithBaseURL().historyUrl);
	}

	@Test
	public void keyboardHidesTheFooterAndTheFileChooserAnswersThePage() throws Exception {
		RalnevanDashboardActivity d = open(null).get();
		View footer = view(d, "ralnevan_dashboard_footer");
		// The root layout is a ResizeAwareLayout. Laying it out again at half height, 800 to 400,
		// is what it sees when the keyboard comes up, and the full height again brings the footer
		// back.
		ResizeAwareLayout layout = (ResizeAwareLayout) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		layout.layout(0, 0, 480, 800);
		layout.layout(0, 0, 480, 400); // the keyboard is up
		assertEquals(View.GONE, footer.getVisibility());
		layout.layout(0, 0, 480, 800);
		assertEquals(View.VISIBLE, footer.getVisibility());
		// setFooterVisible hides the footer directly, apart from any layout change.
		d.setFooterVisible(false);
		assertEquals(View.GONE, footer.getVisibility());

		// Both slots start non-null, so a null written later by the cancelled pick can be seen.
		Uri[] chosen = { Uri.EMPTY, Uri.EMPTY };
		RalnevanDashboardActivity.FileChooserWebChromeClient chooser =
				(RalnevanDashboardActivity.FileChooserWebChromeClient) shadowOf(webView(d)).getWebChromeClient();
		// The chooser starts an image GET_CONTENT picker for result. The test then feeds that same
		// request its result.
		chooser.openFileChooser(uri -> chosen[0] = uri);
		ShadowActivity.IntentForResult request = shadowOf(d).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
		assertEquals("image/*", request.intent.getType());
		// RESULT_OK with data hands the chosen URI to the callback given to openFileChooser.
		shadowOf(d).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://images/7")));
		assertEquals(Uri.parse("content://images/7"), chosen[0]);

		chooser.openFileChooser(uri -> chosen[1] = uri);
		// A cancelled pick with no data intent must still call the callback, with null.
		shadowOf(d).receiveResult(shadowOf(d).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertEquals(null, chosen[1]);
	}

	@Test
	public void otherPageCommandsReachTheirHandlers() throws Exception {
		RalnevanDashboardActivity d = open(null).get();
		WebView w = webView(d);
		WebViewClient client = shadowOf(w).getWebViewClient();
		// The command is still consumed even when it carries nothing.
		assertTrue(client.shouldOverrideUrlLoading(w, "ngcore:///webview_api")); // no fragment: nothing to do
		// The one-time command check answers the page by loading a javascript: URL that calls
		// recv_can_execute_onetime_command with 1.
		client.shouldOverrideUrlLoading(w, "ngcore:///webview_api#command=can_execute_onetime_command");
		assertEquals("javascript: recv_can_execute_onetime_command(1)", shadowOf(w).getLastLoadedUrl());
		// out with a URL that has no scheme shows the app-not-installed toast. The expected text
		// goes through localize, so the test passes in any default locale.
		client.shouldOverrideUrlLoading(w, "ngcore:///out?url=no-scheme");
		assertEquals(StringResources.localize("端末に該当アプリが設置されていません。"), ShadowToast.getTextOfLatestToast());
		// can_launch checks a market: URL. With no app for it, the page's can_launch is called
		// with 0.
		client.shouldOverrideUrlLoading(w, "ngcore:///can_launch?url=" + Uri.encode("market://details?id=x"));
		assertEquals("javascript:can_launch(0);", shadowOf(w).getLastLoadedUrl());
		// open_with_new_view takes its url from the fragment, decodes it, and for a base URL loads
		// it in this web view.
		client.shouldOverrideUrlLoading(w, "ngcore:///open_with_new_view#url=" + Uri.encode(base + "/_my0"));
		assertEquals(base + "/_my0", lastUrl(w));
		// The mail link is started wrapped: the started intent carries the ACTION_SENDTO intent as
		// its OriginalIntent extra.
		client.shouldOverrideUrlLoading(w, "mailto:support@example.test");
		Intent mail = shadowOf(d).getNextStartedActivity().getParcelableExtra("OriginalIntent");
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());

		// A session callback asking for login finishes the dashboard.
		client.shouldOverrideUrlLoading(w, "ngcore:///session_callback?please_login=1");
		assertTrue(d.isFinishing());
		// A second dashboard is opened in the same test, and minimail_sent finishes it too.
		RalnevanDashboardActivity mailed = open(null).get();
		shadowOf(webView(mailed)).getWebViewClient().shouldOverrideUrlLoading(webView(mailed), "ngcore:///minimail_sent");
		assertTrue(mailed.isFinishing());
		GameTestSupport.await(() -> results.size() >= 2); // the receiver is registered by each launch
		// The login finish reports has_completed false and the minimail finish reports true. Each
		// read uses the opposite default, so a missing extra fails the check.
		assertFalse(results.get(0).getBooleanExtra("has_completed", true));
		assertTrue(results.get(results.size() - 1).getBooleanExtra("has_completed", false));
	}
}
