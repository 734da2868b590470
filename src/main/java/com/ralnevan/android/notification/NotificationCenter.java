/*
 * Process-wide dashboard flag that starts at 1 (closed); reads and writes are synchronized on the
 * class, so every thread sees the latest state.
 */
package com.ralnevan.android.notification;

/**
 * Keeps whether the dashboard is open (0) or closed (1), as RalnevanDashboardActivity reports it.
 */
public final class NotificationCenter {
	private static int dashboardState = 1;

	private NotificationCenter() {
	}

	public static synchronized void setDashboardState(int state) {
		dashboardState = state;
	}

	public static synchronized int getDashboardState() {
		return dashboardState;
	}
}
