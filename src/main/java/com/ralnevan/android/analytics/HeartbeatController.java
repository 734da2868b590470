/*
 * Sends a session heartbeat event every 30 seconds while an activity is in the foreground, and
 * stops itself once none is. register builds the single static instance and, on API 14 and later,
 * hooks an activity counter into the Application. getInstance only returns that instance and logs
 * a message while it is still null. start posts the first beat. Each beat checks both
 * ActivityLifecycleHub and the counter, then either reports through the SdkCore heartbeat reporter
 * and reposts itself, or stops.
 */
package com.ralnevan.android.analytics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import com.ralnevan.android.ActivityLifecycleHub;
import com.ralnevan.android.ConfigManager;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.SdkCore;
import com.ralnevan.android.lang.SDKException;
import com.ralnevan.android.utils.RalnevanLog;

public final class HeartbeatController {
	private static HeartbeatController instance = null;
	
	private ActivityCounter lifecycleCallbacks = null;
	
	private Heartbeat heartbeat = null;
	
	private HeartbeatController() {
		heartbeat = new Heartbeat();
		// Application.ActivityLifecycleCallbacks exists only from API 14, so on older devices the
		// counter stays null and only ActivityLifecycleHub decides whether a beat is sent.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			lifecycleCallbacks = new ActivityCounter();
		}
	}
	
	public static void register(Activity activity) {
		if (instance == null) {
			RalnevanLog.info("HeartbeatController", "Initializing..");
			instance = new HeartbeatController();
		}
		else {
			RalnevanLog.verbose("HeartbeatController", "Instance already exists.");
		}
		
		if (instance.lifecycleCallbacks != null && activity != null) {
			// Unregistering first means a repeated register call cannot add the same callbacks
			// twice, which would count each resume and pause twice.
			activity.getApplication().unregisterActivityLifecycleCallbacks(instance.lifecycleCallbacks);
			activity.getApplication().registerActivityLifecycleCallbacks(instance.lifecycleCallbacks);
		}
	}
	
	public static HeartbeatController getInstance() {
		
		if (instance == null) {
			boolean supported = false;
			
			Ralnevan.ServerMode serverMode = null;
			try {
				serverMode = ConfigManager.getInstance().getServerMode();
			} catch (SDKException e) {
				e.printStackTrace();
			}
			
			if (serverMode == null || (serverMode == Ralnevan.ServerMode.SANDBOX || serverMode == Ralnevan.ServerMode.PRODUCTION)) {
				supported = true;
			}
			
			if (supported) {
				RalnevanLog.error("HeartbeatController", "Platform is not initialized.");
			}
			else {
				RalnevanLog.verbose("HeartbeatController", "The server doesn't support session heartbeat.");
			}
		}
		
		return instance;
	}
	
	@Override
	protected void finalize()
	{
		heartbeat.stop();
	}
	
	public void start() {
		heartbeat.start();
	}

	public void stop() {
		heartbeat.stop();
	}
	
	private final class Heartbeat {
		private final int STOPPED = 0;
		private final int RUNNING = 1;
		
		private int state = STOPPED;
		private Handler handler;
		private Runnable beatTask;
		
		private Heartbeat() {
			// Handler() binds to the Looper of the creating thread, so beats run on that thread
			// and construction needs a thread that has a Looper.
			handler = new Handler();
			beatTask = new HeartbeatTask();
		}
		
		private final class HeartbeatTask implements Runnable {
			@Override
			public void run() {
				boolean guidedPlatformResumed = false;
				ActivityLifecycleHub hub = ActivityLifecycleHub.getInstance();
				if (hub != null) {
					// The hub counts as resumed when it says so, or when the current activity
					// differs from the one last paused.
					guidedPlatformResumed = hub.isResumed() || (hub.getCurrentActivity() != hub.getLastPausedActivity());
				}
				else {
					guidedPlatformResumed = false;
				}
				
				boolean nonGuidedPlatformResumed = lifecycleCallbacks != null && lifecycleCallbacks.resumedCount > 0;
				
				if (guidedPlatformResumed || nonGuidedPlatformResumed) {
					try {
						RalnevanLog.verbose("HeartbeatController", "Sending SHB..");
						HeartbeatEvent event = new HeartbeatEvent();
						SessionHeartbeatReporter reporter = SdkCore.getInstance().getSessionHeartbeatReporter();
						if (reporter != null) {
							reporter.report(event);
						}
					} catch (Exception e) {
						RalnevanLog.debug("HeartbeatController", "Error when sending the session heartbeat event", e);
					}
					// Reposting the same Runnable after 30000 ms keeps the beat going; stop
					// removes this pending post.
					handler.postDelayed(beatTask, 30000);
				}
				else
				{
					// With no resumed activity, stop sets the state back to STOPPED, so a later
					// start posts a fresh beat.
					stop();
				}
			}	
		}
		
		private synchronized void start() {
			// The state check stops a second start from posting another beat task, which would
			// double the rate.
			if (state != RUNNING) {
				RalnevanLog.info("HeartbeatController", "Starting heartbeat");
				state = RUNNING;
				handler.post(beatTask);
			}
			else {
				RalnevanLog.verbose("HeartbeatController", "Heartbeat already active");
			}
		}
		
		private synchronized void stop() {
			if (state == RUNNING) {
				RalnevanLog.info("HeartbeatController", "Stopping heartbeat");
				handler.removeCallbacks(beatTask);
				state = STOPPED;
			}
			else {
				RalnevanLog.verbose("HeartbeatController", "Heartbeat already sopped");
			}
		}
	}
	
	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private final class ActivityCounter implements Application.ActivityLifecycleCallbacks {
		/**
		 * Resumes minus pauses since registration; a value above zero means some activity is in
		 * the foreground.
		 */
		private int resumedCount = 0;

		public void onActivityResumed(Activity activity) {
			resumedCount++;
		}

		public void onActivityPaused(Activity activity) {
			resumedCount--;
		}
		
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
		public void onActivityDestroyed(Activity activity) {}
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
		public void onActivityStarted(Activity activity) {}
		public void onActivityStopped(Activity activity) {}
	}
}
