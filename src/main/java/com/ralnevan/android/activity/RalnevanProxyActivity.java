/*
 * Works as a trampoline for launching intents and for receiving intents from other apps. The
 * static helpers wrap a target intent in an "OriginalIntent" extra and start this activity
 * single-top. dispatch then launches the wrapped intent, or, when there is none, treats the intent
 * as external: it boots the main app or relays certain URL paths as a local broadcast. The
 * appLaunched and skipFinishOnResume flags work with onResume and onPause so the activity stays
 * alive only while a launched activity is in front and finishes itself otherwise. A result
 * callback passes from the helper to the instance through a static field.
 */
package com.ralnevan.android.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.ralnevan.android.ActivityLifecycleHub;
import com.ralnevan.android.utils.RalnevanLog;
import com.ralnevan.android.utils.StringResources;

import java.util.ArrayList;
import java.util.List;

public class RalnevanProxyActivity extends Activity {

	public static final String EXTRA_URL_COMMAND = "url_command";
	public static final String URL_COMMAND_SSO_RESPONSE = "/sso_response";
	public static final String URL_BACK_FROM_AFF_APP_LAUNCH = "/from_aff_app_launch";
	public static final String KEY_FROM_NOTIFICATION = "FromNotification";

	/**
	 * This static slot is filled by startActivityForResultViaProxy before the activity exists.
	 * dispatch moves it into resultCallback and clears it, so each callback is used by one launch.
	 * startActivityViaProxy empties it.
	 */
	private static ResultCallback pendingCallback;
	private ResultCallback resultCallback;

	public static String getBroadcastAction() {
		// The action is built from the dashboard activity's name, not this class's, so receivers
		// must register for that exact string.
		return RalnevanDashboardActivity.class.getCanonicalName() + ".Command";
	}

	/**
	 * appLaunched is true once this instance has started or refused a wrapped intent. While it is
	 * true, an external intent does not boot the main app again.
	 */
	private boolean appLaunched = false;
	private boolean skipFinishOnResume = false;
	public static final int REQUEST_CODE_FILE_UPLOADING = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		RalnevanLog.debug("RalnevanProxyActivity", "onCreate()");
		super.onCreate(savedInstanceState);
		dispatch(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		RalnevanLog.debug("RalnevanProxyActivity", "onNewIntent()");
		dispatch(intent);
	}

	@Override
	public void onResume() {
		RalnevanLog.debug("RalnevanProxyActivity", "onResume()");
		super.onResume();
		// dispatch sets this flag just before launching, so the resume that follows onCreate does
		// not finish the proxy while the launched activity is still coming up. onPause clears the
		// flag, so the resume after the user comes back does finish it.
		if (skipFinishOnResume) {
			RalnevanLog.debug("RalnevanProxyActivity", "I'm waiting you for come back...");
		}
		else
		{
			RalnevanLog.debug("RalnevanProxyActivity", "I'm going down.");

			// Resetting this lets an external intent delivered later boot the main app again.
			appLaunched = false;

			// Clean up and kill the Activity.
			if (isFinishing()) {
				RalnevanLog.debug("RalnevanProxyActivity", "This activity is finishing now.");
			} else {
				// default behavior.
				RalnevanLog.debug("RalnevanProxyActivity", "This activity is not finishing now, We will kill this here.");
				finish();
			} 
		}
	}
	
	@Override
	public void onPause() 
	{
	    RalnevanLog.debug("RalnevanProxyActivity", "onPause()");
        super.onPause();
        
        if (skipFinishOnResume)
        {
            // Start an Intent, so this Activity will be on pause. But it doesn't mean that the Activity has finished.
            // We should reset the flag as soon as possible.
            skipFinishOnResume = false;
            RalnevanLog.debug("RalnevanProxyActivity", "setting mWillSkipFinishOnNextResume false");
        }
	}

	protected void dispatch(Intent proxyIntent) {
		// See if we received a wrapped Intent from Ralnevan system.  If so, launch it.
		final Intent origIntent = proxyIntent.getParcelableExtra("OriginalIntent");
		if (origIntent != null) {
			// Clearing the URI grant flags stops the wrapped intent from passing this app's read
			// and write URI permissions to whatever handles it.
			origIntent.setFlags(origIntent.getFlags()
					& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
			RalnevanLog.debug("RalnevanProxyActivity", "Starting Activity:" + origIntent);
			final PackageManager pm = getPackageManager();
			// If any matching activity belongs to this app's own package, the target counts as
			// internal.
			final List<ResolveInfo> resolveInfoList = pm.queryIntentActivities(origIntent, 0);

			// See if the external Intent would be caught by our own activities.
			// If so, don't re-launch the Activity to prevent looping 
			boolean avoidLooping = false;

			if (resolveInfoList != null) {
				final List<ActivityInfo> activityInfoList = new ArrayList<ActivityInfo>();
				for (ResolveInfo info : resolveInfoList) {
					if (info.activityInfo != null) {
						activityInfoList.add(info.activityInfo);
					}
				}

				final String internalPackageName = getPackageName();

				for (PackageItemInfo info : activityInfoList) {
					if (info.packageName.equals(internalPackageName)) {
						// the app should have the Activity to handle the intent, so don't re-launch.
						RalnevanLog.warn("RalnevanProxyActivity", "Cannot launch internal Activity:"
								+ info.packageName + "/" + info.name);
						avoidLooping = true;
						break;
					}
				}
			}

			// Nothing is launched, and skipFinishOnResume is false, so the next onResume finishes
			// the proxy.
			if (avoidLooping) {
				appLaunched = true;
				skipFinishOnResume = false;
				return;
			}

			appLaunched = true;
			skipFinishOnResume = true;

			// A request code of 0 means a plain launch in a new task. Any other value, for example
			// 5, goes through startActivityForResult, and onActivityResult later receives 5. The
			// for-result branch does not add FLAG_ACTIVITY_NEW_TASK.
			final int requestCodeForResult = proxyIntent.getIntExtra("RequestCodeForResult", 0);
			try {
				if (requestCodeForResult == 0) {
					origIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(origIntent);
				} else {
					// The callback is taken from the static slot, and onBeforeLaunch runs before
					// the other activity is started.
					resultCallback = pendingCallback;
					pendingCallback = null;
					if (resultCallback != null) {
						resultCallback.onBeforeLaunch();
					}
					startActivityForResult(origIntent, requestCodeForResult);
				}
			} catch (ActivityNotFoundException e) {
				RalnevanLog.debug("RalnevanProxyActivity", "No available activity for" + origIntent);
				Toast.makeText(this, StringResources.localize("端末に該当アプリが設置されていません。"),	Toast.LENGTH_SHORT).show();
				// With nothing to come back from, clearing the flag lets onResume finish the proxy
				// right away.
				skipFinishOnResume = false;
			}
		} else {
			// Activity was created by an external App. So, bring this App to foreground.
			RalnevanLog.debug("RalnevanProxyActivity", "received a intent: from external app" + proxyIntent);
			final String proxyData = proxyIntent.getDataString();
			final String proxyPath = proxyData == null ? null : Uri.parse(proxyData).getPath();

			// If comes from notification, cancel the notification.
			if (proxyIntent.hasExtra(KEY_FROM_NOTIFICATION)) {
				int notificationId = proxyIntent.getIntExtra(KEY_FROM_NOTIFICATION, 0);
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancel(notificationId);
			}

			// The main app is booted unless this instance already launched something or the path
			// marks a return from an affiliate app launch. On the other branch, paths other than
			// the two commands are ignored.
			if (!appLaunched && !URL_BACK_FROM_AFF_APP_LAUNCH.equals(proxyPath))
			{
				final PackageManager pm = getPackageManager();
				final Intent launchIntent = pm.getLaunchIntentForPackage(getPackageName());
				if (proxyIntent.getData() != null) {
					if (proxyIntent.getType() != null) {
						launchIntent.setDataAndType(proxyIntent.getData(), proxyIntent.getType());
					} else {
						launchIntent.setData(proxyIntent.getData());
					}
				}

				// All extras, including FromNotification, are copied so the main app sees the same
				// data.
				launchIntent.putExtras(proxyIntent);

				RalnevanLog.info("RalnevanProxyActivity", "booting main app: " + launchIntent);
				startActivity(launchIntent);
			}
			else
			{
				// The full data string, not only the path, is broadcast under EXTRA_URL_COMMAND,
				// so receivers can read query parameters.
				if (URL_COMMAND_SSO_RESPONSE.equals(proxyPath)
						|| URL_BACK_FROM_AFF_APP_LAUNCH.equals(proxyPath)
                   )
				{
					final LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getApplicationContext());
					manager.sendBroadcast(new Intent(getBroadcastAction()).putExtra(EXTRA_URL_COMMAND, proxyData));
				}
	        }
			// External intents never keep the proxy alive, so the next onResume finishes it.
			skipFinishOnResume = false;
		}
	}

    public static void out(String url, Context context) {
        final Uri uri = Uri.parse(url);
        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // The URL opens through the proxy, so it gets the same loop check and URI-flag stripping
        // as any wrapped intent.
        startActivityViaProxy(context, intent);
    }

	public static void startActivityViaProxy(Context context, Intent origIntent) {
		RalnevanLog.debug("RalnevanProxyActivity", "startActivity()");

		pendingCallback = null;

		// A null context falls back to the hub's context.
		if (context == null) {
			context = ActivityLifecycleHub.getInstance().getContext();
		}

		final Intent proxyIntent = new Intent();
		proxyIntent.putExtra("OriginalIntent", origIntent);
		proxyIntent.setClassName(context.getPackageName(), RalnevanProxyActivity.class.getName());
		// SINGLE_TOP sends a second request to an existing top instance through onNewIntent
		// instead of stacking another proxy.
		proxyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(proxyIntent);
	}

	public static void startActivityForResultViaProxy(Context context,	Intent origIntent, int requestCodeForResult, ResultCallback callback) {
		RalnevanLog.debug("RalnevanProxyActivity", "startActivityForResult()");

		// The callback must be stored before the proxy starts, because dispatch reads it when the
		// intent arrives.
		pendingCallback = callback;

		if (context == null) {
			context = ActivityLifecycleHub.getInstance().getContext();
		}

		final Intent proxyIntent = new Intent();
		proxyIntent.putExtra("OriginalIntent", origIntent);
		proxyIntent.putExtra("RequestCodeForResult", requestCodeForResult);
		proxyIntent.setClassName(context.getPackageName(), RalnevanProxyActivity.class.getName());
		proxyIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(proxyIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The callback stays set after delivery until the next for-result dispatch replaces it,
		// possibly with null.
		if (resultCallback != null) {
			resultCallback.onResult(requestCode, resultCode, data);
		}
	}

	/**
	 * onBeforeLaunch runs just before startActivityForResult, and onResult receives that
	 * activity's result unchanged.
	 */
	public interface ResultCallback {
		void onBeforeLaunch();

		void onResult(int requestCode, int resultCode, Intent data);
	}

}
