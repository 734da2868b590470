/*
 * These tests cover the cross-promotion list activity. A link tapped in its web view is
 * intercepted, and the link's query, minus is_dev and show_type, is posted to the analytics path.
 * Only a successful answer opens the link in a browser. PlatformServer on port 80 answers that
 * path with the status written as xpromo_analytics_status. A page load error hides the web view
 * and shows a dialog whose OK finishes the activity.
 */
package jp.basicinc.douzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.ralnevan.server.PlatformServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.mbga.a12016162.R;

/** The analytics host sp.mbga.jp is this machine through the tests' hosts file (src/test/hosts). */
@RunWith(RobolectricTestRunner.class)
public class AppliListActivityTest {

	private static final String PAGE = "http://example.test/list";
	/**
	 * The report body keeps x=1&y=2 in their order and drops is_dev and show_type, while the
	 * browser still gets the full link.
	 */
	private static final String LINK = "http://example.test/app?x=1&is_dev=1&show_type=2&y=2";
	private static final String ANALYTICS = "/_sdk_casual_game_xpromo_analytics";

	/**
	 * Stopped after each test, so the next test can start its own server on port 80.
	 */
	private PlatformServer server;
	private AppliListActivity list;
	private WebView web;

	@After
	public void stopServer() {
		if (server != null) {
			server.stop();
		}
	}

	/** Starts the analytics answering with the status, opens the list and taps LINK on its page. */
	private void tapLinkWhenAnalyticsAnswers(int status) throws Exception {
		Path data = Files.createTempFile("platform-data", ".json");
		Files.write(data, ("{\"xpromo_analytics_status\":" + status + "}").getBytes(StandardCharsets.UTF_8));
		server = new PlatformServer(80, data);
		server.start();
		list = Robolectric.buildActivity(AppliListActivity.class, new Intent().putExtra("url", PAGE)).setup().get();
		web = list.findViewById(R.id.webview);
		assertEquals(PAGE, shadowOf(web).getLastLoadedUrl());
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Returning true means the activity handles the tap itself instead of letting the web view
		// navigate to the link.
		assertTrue(client.shouldOverrideUrlLoading(web, LINK));
		// The request shows its own spinner until it is answered.
		Dialog spinner = ShadowDialog.getLatestDialog();
		GameTestSupport.await(() -> !spinner.isShowing());
		// Exactly one report is sent, whatever status the server answers with.
		assertEquals(Collections.singletonList("x=1&y=2"), server.getBodies(ANALYTICS));
	}

	@Test
	public void tappedLinkIsReportedThenOpensInTheBrowser() throws Exception {
		tapLinkWhenAnalyticsAnswers(200);
		Intent browser = shadowOf(list).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(Uri.parse(LINK), browser.getData());
		assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));
		// The flags are exactly NEW_TASK, with nothing else set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, browser.getFlags());
	}

	@Test
	public void failedReportOpensNothingAndLoadErrorShowsDialogWhoseOkFinishes() throws Exception {
		tapLinkWhenAnalyticsAnswers(500);
		// With status 500 no activity starts at all.
		assertNull(shadowOf(list).getNextStartedActivity());

		shadowOf(web).getWebViewClient().onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGE);
		// A load error hides the web view rather than leaving the failed page visible.
		assertEquals(View.INVISIBLE, web.getVisibility());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().startsWith("インターネットに接続できません。"));
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		GameTestSupport.await(list::isFinishing);
	}
}
