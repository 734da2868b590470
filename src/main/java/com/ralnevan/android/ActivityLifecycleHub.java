/*
 * Registers itself with the Application for activity callbacks and keeps, under its own lock, the
 * current activity, the last paused one and a resumed flag. It then passes resume, pause and
 * destroy on to listeners held in a copy-on-write list. create() replaces the one static instance,
 * unregistering the old hub first so a second initialize does not leave two hubs receiving
 * callbacks. Listeners are called outside the lock, so a listener may call back into the hub or
 * add and remove listeners while an event is delivered.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Follows the app's activities for the SDK: which one is current, whether one is resumed, which
 * one paused last, and hands resume, pause and destroy on to its listeners. Made by
 * Ralnevan.initialize with the game's main activity.
 */
public final class ActivityLifecycleHub implements Application.ActivityLifecycleCallbacks {

	/**
	 * Each method is called only after the hub's own fields already reflect the event, so a
	 * listener reading getCurrentActivity or isResumed sees the new state.
	 */
	public interface ActivityLifecycleListener {
		void onActivityResumed(Activity activity);

		void onActivityPaused(Activity activity);

		void onActivityDestroyed(Activity activity);
	}

	/**
	 * A listener that ignores every event; subclasses override the ones they need.
	 */
	public static class ActivityLifecycleAdapter implements ActivityLifecycleListener {
		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}

	/**
	 * Guarded by the class lock through create, getInstance and hasInstance; null until the first
	 * create.
	 */
	private static ActivityLifecycleHub instance = null;

	private final Activity mainActivity;
	private final Application application;
	/**
	 * Iteration in the callbacks works on a snapshot, so listeners added or removed during
	 * delivery do not disturb it; addIfAbsent keeps one listener from being registered twice.
	 */
	private final CopyOnWriteArrayList<ActivityLifecycleListener> listeners = new CopyOnWriteArrayList<ActivityLifecycleListener>();
	private Activity currentActivity;
	private Activity lastPausedActivity;
	private boolean resumed;

	private ActivityLifecycleHub(Activity mainActivity) {
		this.mainActivity = mainActivity;
		// The main activity counts as current until another activity resumes, so
		// getCurrentActivity is not null right after initialize.
		this.currentActivity = mainActivity;
		this.application = mainActivity.getApplication();
		application.registerActivityLifecycleCallbacks(this);
	}

	static synchronized ActivityLifecycleHub create(Activity mainActivity) {
		if (instance != null) {
			instance.application.unregisterActivityLifecycleCallbacks(instance);
		}
		instance = new ActivityLifecycleHub(mainActivity);
		return instance;
	}

	public static synchronized ActivityLifecycleHub getInstance() {
		return instance;
	}

	public static synchronized boolean hasInstance() {
		return instance != null;
	}

	public synchronized Activity getCurrentActivity() {
		return currentActivity;
	}

	public synchronized void setCurrentActivity(Activity activity) {
		currentActivity = activity;
	}

	public Activity getMainActivity() {
		return mainActivity;
	}

	public Context getContext() {
		return application;
	}

	public synchronized boolean isResumed() {
		return resumed;
	}

	public synchronized Activity getLastPausedActivity() {
		return lastPausedActivity;
	}

	public void addListener(ActivityLifecycleListener listener) {
		listeners.addIfAbsent(listener);
	}

	public void removeListener(ActivityLifecycleListener listener) {
		listeners.remove(listener);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		synchronized (this) {
			currentActivity = activity;
			resumed = true;
		}
		// Looping outside the synchronized block means a slow listener does not hold the hub's
		// lock while it runs.
		for (ActivityLifecycleListener listener : listeners) {
			listener.onActivityResumed(activity);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
		synchronized (this) {
			lastPausedActivity = activity;
			resumed = false;
		}
		for (ActivityLifecycleListener listener : listeners) {
			listener.onActivityPaused(activity);
		}
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		synchronized (this) {
			// Cleared only when the destroyed activity is the one held, so destroying a background
			// activity keeps the current one; after the current one is destroyed,
			// getCurrentActivity returns null until the next resume.
			if (currentActivity == activity) {
				currentActivity = null;
			}
			if (lastPausedActivity == activity) {
				lastPausedActivity = null;
			}
		}
		for (ActivityLifecycleListener listener : listeners) {
			listener.onActivityDestroyed(activity);
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
}
