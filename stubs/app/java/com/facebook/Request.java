// Stand-in for the Facebook SDK's Graph API requests (com.facebook): a status update is kept here as
// posted (no network) when the session may publish, and answered with a Response on the main Looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Request {
	static final String PUBLISH_PERMISSION = "publish_actions";

	private static final List<String> postedStatuses = new ArrayList<String>();

	private final Session session;
	private final String message;
	private final Callback callback;

	private Request(Session session, String message, Callback callback) {
		this.session = session;
		this.message = message;
		this.callback = callback;
	}

	public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
		return new Request(session, message, callback);
	}

	/**
	 * Posts the status on the main Looper and answers the callback there. It is kept only when the
	 * session is open and holds publish_actions; otherwise the Response carries an error.
	 */
	public void executeAsync() {
		// Sends nothing over the network and returns nothing, whereas the SDK's executeAsync posts
		// to the Graph API and returns a RequestAsyncTask.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				Response response = execute();
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}

	private Response execute() {
		if (session == null || !session.isOpened()) {
			return Response.failed("Session is not open");
		}
		if (!session.getPermissions().contains(PUBLISH_PERMISSION)) {
			return Response.failed("Posting a status needs the " + PUBLISH_PERMISSION + " permission");
		}
		if (message == null || message.isEmpty()) {
			return Response.failed("The status message is empty");
		}
		synchronized (postedStatuses) {
			postedStatuses.add(message);
		}
		return Response.posted();
	}

	/**
	 * The statuses posted so far, oldest first (for tests).
	 */
	public static List<String> getPostedStatuses() {
		synchronized (postedStatuses) {
			return Collections.unmodifiableList(new ArrayList<String>(postedStatuses));
		}
	}

	public interface Callback {
		void onCompleted(Response response);
	}
}
