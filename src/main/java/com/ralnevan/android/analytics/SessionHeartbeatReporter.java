/*
 * Queues heartbeat events onto one background thread, which hands each one as a JSON string to a
 * BatchSender backed by the pipes sender and a request store. The constructor creates the
 * analytics table that BatchSender writes failed payloads to.
 */
package com.ralnevan.android.analytics;

import android.content.Context;

import com.ralnevan.android.http.ResponseHandler;
import com.ralnevan.android.http.store.RequestStore;
import com.ralnevan.android.utils.RalnevanLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class SessionHeartbeatReporter {
	private ExecutorService executor = null;
	private RequestStore store = null;
	BatchSender sender = null;

	public SessionHeartbeatReporter(Context context, String url) {
		executor = Executors.newFixedThreadPool(1);
		store = new RequestStore(context);
		store.createTable("analytics");
		sender = new BatchSender(new NGPipesSender(url), store);
	}

	public void report(final HeartbeatEvent event) throws HeartbeatException {
		// The event is converted to JSON on the caller's thread; only string conversion and
		// sending run on the executor, one at a time and in submission order.
		final JSONObject obj = event.toJson();
		executor.submit(new Runnable() {
			@Override
			public void run() {
				String payload = "";
				try {
					payload = obj.toString();
				} catch (Exception e) {
					RalnevanLog.warn("SessionHeartbeatReporter",
							"Exception sending event:", e);
				}

				try {
					if (sender != null) {
						sender.send(payload, new ResponseHandler() {
						});
					}
				} catch (final Exception e) {
					RalnevanLog.warn("SessionHeartbeatReporter",
							"Exception sending event:", e);
				}
			}
		});
	}

	public final class HeartbeatException extends Exception {
	}
}
