/*
 * Calls AlarmBroadcastReceiver.onReceive directly and checks the notification it posts. The cid
 * extra becomes the notification id, the body becomes both the text and the ticker, and the app
 * name is the title. Tapping starts Douzo with the key as both action and type.
 */
package jp.basicinc.douzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import jp.mbga.a12016162.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AlarmBroadcastReceiverTest {

	@Test
	public void alarmPostsNotificationThatOpensTheGame() {
		Application app = RuntimeEnvironment.getApplication();
		// No alarm is scheduled: only the intent extras body, key and cid feed the receiver.
		new AlarmBroadcastReceiver().onReceive(app,
				new Intent().putExtra("body", "Come back!").putExtra("key", "daily").putExtra("cid", 7));

		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(7);
		assertEquals(app.getString(R.string.app_name), String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)));
		assertEquals("Come back!", String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)));
		assertEquals("Come back!", String.valueOf(n.tickerText));
		assertEquals(R.drawable.n_icon, n.getSmallIcon().getResId());
		// Auto-cancel removes the notification once it is tapped.
		assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);

		// The content intent starts an activity rather than sending a broadcast or starting a
		// service.
		assertTrue(shadowOf(n.contentIntent).isActivityIntent());
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(Douzo.class.getName(), open.getComponent().getClassName());
		assertEquals("daily", open.getAction());
		assertEquals("daily", open.getType());
	}
}
