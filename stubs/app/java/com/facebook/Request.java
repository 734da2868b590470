// Stand-in for the Facebook SDK's Graph API requests (com.facebook): a status update is kept here as
// posted (no network) when the session may publish, and answered with a Response on the main Looper.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

public class Request {
	static final String PUBLISH_PERMISSION = "publish_actions";

	private static final List<String> postedStatuses = new ArrayList<String>();
	private static final AtomicLong nextPostId = new AtomicLong(1);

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
			return Response.failed(message, "Session is not open");
		}
		if (!session.getPermissions().contains(PUBLISH_PERMISSION)) {
			return Response.failed(message, "Posting a status needs the " + PUBLISH_PERMISSION + " permission");
		}
		if (message == null || message.isEmpty()) {
			return Response.failed(message, "The status message is empty");
		}
		synchronized (postedStatuses) {
			postedStatuses.add(message);
		}
		return Response.posted(message, "post_" + nextPostId.getAndIncrement());
	}

	/**
	 * The statuses posted so far, oldest first (for tests).
	 */
	public static List<String> getPostedStatuses() {
		synchronized (postedStatuses) {
			return Collections.unmodifiableList(new ArrayList<String>(postedStatuses));
		}
	}

	/**
	 * Forgets the statuses posted so far (for tests).
	 */
	public static void clearPostedStatuses() {
		synchronized (postedStatuses) {
			postedStatuses.clear();
		}
	}

	public interface Callback {
		void onCompleted(Response response);
	}
}
