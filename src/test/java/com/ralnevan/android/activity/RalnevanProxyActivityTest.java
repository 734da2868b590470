/*
 * Robolectric tests of RalnevanProxyActivity. The game hands an intent to the proxy through
 * startActivityViaProxy, startActivityForResultViaProxy or out, and the proxy helper builds the
 * proxy from the intent the game started. The tests check what the proxy starts, when it finishes,
 * and how results reach a callback. They also check how links arriving from outside become a game
 * boot or a local broadcast.
 */
package com.ralnevan.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.ralnevan.android.utils.StringResources;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.basicinc.douzo.Douzo;
import jp.basicinc.douzo.GameTestSupport;
import jp.basicinc.douzo.RankingActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RalnevanProxyActivityTest {

	/** The proxy as the system starts it for the intent the game just sent it. */
	private static ActivityController<RalnevanProxyActivity> proxy(Activity from) {
		// Fails if the game's next started intent is for any activity other than the proxy.
		Intent toProxy = shadowOf(from).getNextStartedActivity();
		assertEquals(RalnevanProxyActivity.class.getName(), toProxy.getComponent().getClassName());
		return Robolectric.buildActivity(RalnevanProxyActivity.class, toProxy).setup();
	}

	/**
	 * Registers an app for this VIEW intent, so the proxy finds a handler for the URL, and returns
	 * the intent.
	 */
	private static Intent browser(Activity game, String url) {
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.example.browser";
		info.activityInfo.name = "Browser";
		shadowOf(game.getPackageManager()).addResolveInfoForIntent(view, info);
		return view;
	}

	@Test
	public void proxyStartsTheWrappedIntentAndFinishesWhenBack() {
		Douzo game = GameTestSupport.startGame();
		Intent view = browser(game, "http://example.com/");
		RalnevanProxyActivity.startActivityViaProxy(game, new Intent(view).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));

		ActivityController<RalnevanProxyActivity> controller = proxy(game);
		Intent started = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(view.getData(), started.getData());
		// The flags must equal NEW_TASK alone, so the read-URI grant flag added to the wrapped
		// intent is not passed on.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
		assertFalse(controller.get().isFinishing()); // waits while the launched app is in front
		// Only a pause followed by a resume, the return from the launched app, makes the proxy
		// finish.
		controller.pause().resume();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void ownActivityIsNotLaunchedAndNoAppShowsToast() {
		Douzo game = GameTestSupport.startGame();
		// An intent for the game's own RankingActivity is not started; the proxy just finishes.
		RalnevanProxyActivity.startActivityViaProxy(game, new Intent(game, RankingActivity.class));
		RalnevanProxyActivity proxy = proxy(game).get();
		assertNull(shadowOf(proxy).getNextStartedActivity());
		assertTrue(proxy.isFinishing());

		// From here on, starting an intent that no activity matches throws, as on a device without
		// the app, so the market URL below has no handler.
		shadowOf(game.getApplication()).checkActivities(true);
		// For the missing app the proxy shows the localized toast and finishes.
		RalnevanProxyActivity.out("market://details?id=none", game);
		proxy = proxy(game).get();
		assertEquals(StringResources.localize("端末に該当アプリが設置されていません。"), ShadowToast.getTextOfLatestToast());
		assertTrue(proxy.isFinishing());
	}

	@Test
	public void resultOfTheWrappedIntentReachesTheCallback() {
		Douzo game = GameTestSupport.startGame();
		final List<String> calls = new ArrayList<String>();
		// Request code 42 must reach both the launched request and the callback.
		RalnevanProxyActivity.startActivityForResultViaProxy(game, new Intent(Intent.ACTION_GET_CONTENT), 42,
				new RalnevanProxyActivity.ResultCallback() {
					public void onBeforeLaunch() {
						calls.add("before");
					}

					public void onResult(int requestCode, int resultCode, Intent data) {
						calls.add(requestCode + " " + resultCode + " " + data.getDataString());
					}
				});

		ShadowActivity proxy = shadowOf(proxy(game).get());
		ShadowActivity.IntentForResult launched = proxy.getNextStartedActivityForResult();
		assertEquals(42, launched.requestCode);
		// By the time the proxy has started the wrapped intent, onBeforeLaunch has run and
		// onResult has not.
		assertEquals(Arrays.asList("before"), calls);
		proxy.receiveResult(launched.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pic/1")));
		assertEquals(Arrays.asList("before", "42 -1 content://pic/1"), calls);
	}

	@Test
	public void outsideUrlBootsTheGameOrIsBroadcast() {
		Douzo game = GameTestSupport.startGame();
		final List<String> commands = new ArrayList<String>();
		LocalBroadcastManager.getInstance(game).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				commands.add(intent.getStringExtra(RalnevanProxyActivity.EXTRA_URL_COMMAND));
			}
		}, new IntentFilter(RalnevanProxyActivity.getBroadcastAction()));

		// Not launched by the proxy: the game is booted with the URL and extras.
		Intent outside = new Intent(Intent.ACTION_VIEW, Uri.parse("ralnevan-jp-jp://host/sso_response?t=1")).putExtra("ref", "mail");
		// This link resolves to the proxy, so the system would start the proxy for it.
		assertEquals(RalnevanProxyActivity.class.getName(), game.getPackageManager().resolveActivity(outside, 0).activityInfo.name);
		// Built straight from the outside intent, as a link from another app would start it.
		RalnevanProxyActivity proxy = Robolectric.buildActivity(RalnevanProxyActivity.class, outside).setup().get();
		Intent boot = shadowOf(proxy).getNextStartedActivity();
		assertEquals(Douzo.class.getName(), boot.getComponent().getClassName());
		// The boot intent keeps the link's data and extras.
		assertEquals(outside.getData(), boot.getData());
		assertEquals("mail", boot.getStringExtra("ref"));

		// The proxy launched a login page and waits: the answer coming back is broadcast, its notification cancelled.
		NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 5 is posted so the test can check that the proxy cancels it.
		notifications.notify(5, new Notification());
		RalnevanProxyActivity.out(browser(game, "http://example.com/login").getDataString(), game);
		ActivityController<RalnevanProxyActivity> waiting = proxy(game);
		// The answer arrives as a new intent to the waiting proxy, naming notification 5 under
		// KEY_FROM_NOTIFICATION.
		waiting.newIntent(new Intent(outside).putExtra(RalnevanProxyActivity.KEY_FROM_NOTIFICATION, 5));
		// A return from an affiliate app is broadcast without a launch.
		Robolectric.buildActivity(RalnevanProxyActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("ralnevan-jp-jp://host/from_aff_app_launch"))).setup();
		// Local broadcasts are delivered through the main looper, so idling it delivers both
		// broadcasts before the checks.
		shadowOf(Looper.getMainLooper()).idle();

		// Only the answer to the waiting proxy and the affiliate return are broadcast, in that
		// order. The first outside link booted the game instead of being broadcast.
		assertEquals(Arrays.asList("ralnevan-jp-jp://host/sso_response?t=1", "ralnevan-jp-jp://host/from_aff_app_launch"), commands);
		assertNull(shadowOf(notifications).getNotification(5));
	}
}
