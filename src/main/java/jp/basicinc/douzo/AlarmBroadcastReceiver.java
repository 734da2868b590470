/*
 * Turns an alarm broadcast into a status-bar notification: the "body" extra becomes the ticker and
 * content text, and tapping it opens Douzo with the "key" extra as both action and MIME type. The
 * "cid" extra is the notification id, so a later alarm with the same id replaces the earlier
 * notification.
 */
package jp.basicinc.douzo;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import jp.mbga.a12016162.R;

public class AlarmBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		String msg = intent.getStringExtra("body");
		String key = intent.getStringExtra("key");
		// A missing cid falls back to 0, so all such alarms share one notification slot.
		int cid = intent.getIntExtra("cid", 0);

		NotificationManager nm =(NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent i = new Intent(context.getApplicationContext(), Douzo.class);
		i.setAction( key );
		i.setType( key );
		// Request code and flags are both 0, but action and type carry the key, so each distinct
		// key yields its own PendingIntent.
		PendingIntent pi = PendingIntent.getActivity(context, 0, i, 0);
		Bitmap icon = BitmapFactory.decodeResource( context.getResources(), R.drawable.icon);
		
		NotificationCompat.Builder nc = new NotificationCompat.Builder( context.getApplicationContext());
		nc.setContentIntent(pi);
		nc.setTicker(msg);
		nc.setContentTitle(context.getString(R.string.app_name));
		nc.setContentText(msg);
		nc.setSmallIcon(R.drawable.n_icon);
		nc.setLargeIcon( icon );
		nc.setWhen(System.currentTimeMillis());
		nc.setDefaults(NotificationCompat.DEFAULT_VIBRATE
				| NotificationCompat.DEFAULT_SOUND
				| NotificationCompat.DEFAULT_LIGHTS);
		nc.setAutoCancel(true);
		nm.notify(cid, nc.build());
	}
}
