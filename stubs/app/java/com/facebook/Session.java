// Stand-in for the Facebook SDK's sign-in (com.facebook): no network and no login screen. Signing in
// opens the session at once, and a permission asked for is granted. Callbacks come on the main Looper,
// as the SDK answers its caller.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Session {
	private static Session activeSession;

	private final List<String> permissions = new ArrayList<String>();
	private SessionState state = SessionState.CREATED;
	private StatusCallback callback;

	private Session() {
	}

	/**
	 * Opens a session and makes it the active one; the callback is then told the state on the main
	 * Looper. An active session that is open already is reused (its permissions kept), as a signed-in
	 * user is not asked again. Without one, signing in needs the login UI: when allowLoginUI is false
	 * nothing is opened and null is returned.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session session;
		synchronized (Session.class) {
			if (activeSession != null && activeSession.isOpened()) {
				session = activeSession;
			} else if (allowLoginUI) {
				// Opened at once with no login screen and no permissions, where the SDK shows the
				// Facebook login and grants what the user accepts.
				session = new Session();
				session.state = SessionState.OPENING;
				activeSession = session;
			} else {
				return null;
			}
		}
		synchronized (session) {
			session.callback = callback;
			session.state = SessionState.OPENED;
		}
		session.notifyState();
		return session;
	}

	public static synchronized Session getActiveSession() {
		return activeSession;
	}

	public synchronized boolean isOpened() {
		return state.isOpened();
	}

	/**
	 * The permissions granted to this session.
	 */
	public synchronized List<String> getPermissions() {
		return Collections.unmodifiableList(new ArrayList<String>(permissions));
	}

	/**
	 * Grants the publish permissions asked for; the session's token is updated (OPENED_TOKEN_UPDATED)
	 * and its status callback told again on the main Looper.
	 *
	 * @throws IllegalStateException when the session is not open
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		synchronized (this) {
			if (!state.isOpened()) {
				throw new IllegalStateException("Session is not open: " + state);
			}
			// Granted at once, without the permission dialog the SDK shows.
			for (String permission : request.permissions) {
				if (!permissions.contains(permission)) {
					permissions.add(permission);
				}
			}
			state = SessionState.OPENED_TOKEN_UPDATED;
		}
		notifyState();
	}

	/**
	 * Hands on the result of a login or permission screen. This stand-in opens none, so there is no
	 * result of its own to take: always false.
	 */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}

	private void notifyState() {
		final StatusCallback target;
		final SessionState current;
		synchronized (this) {
			target = callback;
			current = state;
		}
		if (target == null) {
			return;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				target.call(Session.this, current, null);
			}
		});
	}

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class NewPermissionsRequest {
		final Activity activity;
		final List<String> permissions;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			this.activity = activity;
			this.permissions = new ArrayList<String>(permissions);
		}
	}
}
