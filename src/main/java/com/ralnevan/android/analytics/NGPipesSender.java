/*
 * Posts a batched payload to the pipes bulk endpoint through a RestClient that runs on a single
 * worker thread. The sender counts as open until that executor is shut down. After that, send
 * drops the content without calling requestCompletion.
 */
package com.ralnevan.android.analytics;

import com.ralnevan.android.http.ResponseHandler;
import com.ralnevan.android.http.RestClient;
import com.ralnevan.android.http.RestRequest;
import com.ralnevan.android.utils.RalnevanLog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.entity.StringEntity;

final public class NGPipesSender implements Sender {

	private static final String LOG_TAG = "NGPipesSender";

	private RestClient client;
	private ExecutorService executor;

	NGPipesSender(final String serviceUrl) {
		client = new RestClient();
		executor = Executors.newFixedThreadPool(1);
		// newFixedThreadPool returns a ThreadPoolExecutor, so the cast holds.
		client.setExecutor((ThreadPoolExecutor) executor);
		client.setBaseUrl(serviceUrl);
	}

	@Override
	public final void send(final String content, final ResponseHandler requestCompletion)
			throws Exception {
		synchronized (this) {
			if (executor.isShutdown()) {
				RalnevanLog.info(LOG_TAG, "Closed. Dropping message:" + content);
				return;
			}
		}
		StringEntity entity = new StringEntity(content, "utf-8");
		RestRequest request = new RestRequest();
		request.setMethod("POST");
		request.setEntity(entity);
		request.setPath("/pipes/r.2/bulk_record_stats");
		// Marks the body as a batch of records, matching the CRLF-joined events that BatchSender
		// builds.
		request.addHeader("Content-Type", "application/json+batch");
		request.addHeader("X-Ngpipes-Api", "1.0");
		request.addHeader("If-None-Match", "0");
		RalnevanLog.verbose(LOG_TAG, "Sending : " + client.getBaseUrl() + request.getPath());
		// Results reach requestCompletion asynchronously through the client.
		client.send(request, requestCompletion);
	}

	@Override
	public final synchronized boolean isOpen() {
		return !executor.isShutdown();
	}

}
