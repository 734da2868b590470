/*
 * Registers with the Application, adds each RalnevanUiActivity to a list when it is created and
 * removes any activity when it is destroyed; dismissAll finishes every listed screen. create
 * unregisters the previous instance first, so a second initialize does not leave two lists
 * following callbacks. All access to the list is under the instance lock.
 */
package com.ralnevan.android;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.ralnevan.android.activity.RalnevanUiActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the SDK screens (RalnevanUiActivity) that are open, so that they can all be closed at once.
 */
public final class UiManager implements Application.ActivityLifecycleCallbacks {
	private static UiManager instance = null;

	private final Application application;
	private final List<Activity> openScreens = new ArrayList<Activity>();

	private UiManager(Application application) {
		this.application = application;
		application.registerActivityLifecycleCallbacks(this);
	}

	static synchronized void create(Application application) {
		if (instance != null) {
			instance.application.unregisterActivityLifecycleCallbacks(instance);
		}
		instance = new UiManager(application);
	}

	public static synchronized UiManager getInstance() {
		return instance;
	}

	/** Finishes every SDK screen that is open. */
	public synchronized void dismissAll() {
		// Iterates over a copy because finishing a screen can lead to onActivityDestroyed removing
		// it from openScreens.
		for (Activity screen : new ArrayList<Activity>(openScreens)) {
			screen.finish();
		}
	}

	@Override
	public synchronized void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		if (activity instanceof RalnevanUiActivity) {
			openScreens.add(activity);
		}
	}

	@Override
	public synchronized void onActivityDestroyed(Activity activity) {
		// Removing an activity that was never listed does nothing, so no instanceof check is
		// needed here.
		openScreens.remove(activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}
}
