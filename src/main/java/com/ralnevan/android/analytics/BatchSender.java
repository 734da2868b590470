package com.ralnevan.android.analytics;

import com.ralnevan.android.http.ResponseHandler;
import com.ralnevan.android.http.store.RequestStore;
import com.ralnevan.android.http.store.StoredRequest;
import com.ralnevan.android.utils.RalnevanLog;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is used to send analytics events to the Pipes server in a "batch-wise" manner.
 * 
 * Events (1 to n) are bundled in an HTTP request. The request body containing the bundled events is
 * CRLF[Carriage Return Line Feed] delimited.
 * 
 * The batching forwards a new request if either:
 * 
 * * the timer expires; its delay starts at 1 second, doubles each time it is rescheduled up to 60 seconds and is
 * reset after a successful request
 * * the buffer reaches 32 KB
 * 
 * If the sending fails, the request is stored in a persistence queue.
 * 
 * Before an event is buffered, the requests of the persistence queue are resent one by one. If sending of a queue
 * element fails, an error is logged, no further requests are sent. Requests from the persistence queue are only
 * removed, after they are successfully sent.
 * 
 * If there are multiple events in the bundle and sending them fails only one error is logged.
 */
public final class BatchSender implements Transport {

	private static final String LOG_TAG = "BatchSender";
	/**
	 * 0x8000 is 32768. It is compared with the buffer's character count, including the CRLF added
	 * after each event.
	 */
	private static final int MAX_BATCH_BYTE_SIZE = 0x00008000; // 32 KB
	/**
	 * Delays run 1, 2, 4, 8, 16 and 32 seconds, then stay at 60 seconds.
	 */
	private static final int MAX_BACKOFF_MILLIS = 60 * 1000;

	StringBuilder buffer = new StringBuilder();
	/**
	 * Set only by the size-triggered send in send(). While it is true, a timer flush leaves the
	 * buffer alone and schedules another timer.
	 */
	AtomicBoolean sending = new AtomicBoolean(false);

	private RequestStore store;
	Sender sender;
	private ResponseHandler listener;

	Timer timer = null;
	/**
	 * 0 means the next call to nextBackoff() returns 1000.
	 */
	long backoffMillis = 0;

	private BatchSender(Sender sender, RequestStore store, ResponseHandler listener) {
		this.sender = sender;
		this.store = store;
		this.listener = listener;
		// The first flush is scheduled 1 second after construction. If the sender is already
		// closed, no timer is created.
		rescheduleTimer(nextBackoff());
	}

	public BatchSender(Sender sender, RequestStore store) {
		this(sender, store, null);
	}

	final synchronized void cancelTimer() {
		if (timer != null) {
			RalnevanLog.debug(LOG_TAG, "ensureTimerCanceled: Timer canceled.");
			timer.cancel();
			timer = null;
		}
	}

	/**
	 * Each call that creates a timer also advances the backoff. Repeated events during failures
	 * therefore wait longer, up to 60 seconds.
	 */
	final synchronized void ensureTimerScheduled() {
		if (timer == null) {
			RalnevanLog.debug(LOG_TAG, "ensureTimerIsScheduled: no timer scheduled - reschedule.");
			rescheduleTimer(nextBackoff());
		} else {
			RalnevanLog.debug(LOG_TAG, "ensureTimerIsScheduled:  timer scheduled - nop.");
		}
	}

	/**
	 * Cancels any existing timer first, so at most one flush task is pending. When the sender is
	 * closed, timer stays null.
	 */
	private void rescheduleTimer(long interval) {
		cancelTimer();
		if (sender.isOpen()) {
			RalnevanLog.debug(LOG_TAG, "#### Rescheduling with a delay of[" + (interval / 1000) + "] seconds.");
			timer = new Timer();
			// @formatter:off
			final class FlushTask extends TimerTask {
				private BatchSender batchSender = null;

				FlushTask(final BatchSender batchSender) {
					this.batchSender = batchSender;
				}

				@Override
				public final void run() {
					// Holding the BatchSender lock keeps send() from appending while the buffer is
					// checked and drained.
					synchronized (batchSender) {
						// The timer is one-shot. The next one comes from the send's completion
						// handler or from ensureTimerScheduled(). With an empty buffer, nothing is
						// rescheduled until the next send().
						batchSender.cancelTimer();
						if (batchSender.buffer.length() > 0) {
							if (!batchSender.sending.get()) {
								final String payload = drainBuffer();
								// storeOnError is true, so a failed flush is queued in the store.
								batchSender.sendRequests(payload, true, new ResponseHandler() {});
							} else {
								RalnevanLog.debug(LOG_TAG,
										"#### Can't send events, because we are sending. Try again later.");
								batchSender.ensureTimerScheduled();
							}
						}
					}
				}
			}
			timer.schedule(new FlushTask(this), interval );
			// @formatter:on
		} else {
			RalnevanLog.debug(LOG_TAG, "_rescheduleTimer: Sender is closing. Don't reschedule anymore.");
		}
	}

	private long nextBackoff() {
		if (backoffMillis == 0) {
			backoffMillis = 1000;
		} else {
			backoffMillis *= 2;
			if (backoffMillis > MAX_BACKOFF_MILLIS) {
				backoffMillis = MAX_BACKOFF_MILLIS;
			}
		}
		return backoffMillis;
	}

	@Override
	public final boolean isOpen() {
		return sender.isOpen();
	}

	@Override
	public final synchronized void send(String payload, ResponseHandler requestCompletion) throws Exception {
		// Queued requests go out before the new event is buffered. Their results arrive
		// asynchronously and do not delay buffering.
		retryFailedRequests(null);
		// Every event is terminated by CRLF, so the body holds one event per line.
		buffer.append(payload).append("\r\n");

		// If a size-triggered send is already running, the event stays buffered. The timer sends
		// it later.
		if (buffer.length() >= MAX_BATCH_BYTE_SIZE && !sending.get()) {
			RalnevanLog.debug(LOG_TAG, "Sending batch because we reach max size.");
			// Set before sending so that a timer flush running at the same time defers.
			sending.set(true);
			sendRequests(drainBuffer(), true, new ResponseHandler() {
				@Override
				public void onSuccess(String response) {
					sending.set(false);
				}

				@Override
				public void onFailure(final Throwable t, String response) {
					sending.set(false);
				}

				@Override
				public void onFinish() {
					sending.set(false);
				}
			});
		} else {
			// event added to buffer, reschedule
			ensureTimerScheduled();
		}
	}

	/**
	 * A response counts as success only if it parses as JSON with "success": true. Anything else
	 * is a failure and keeps the backoff growing. An exception thrown synchronously by sender.send
	 * is a failure too: the payload is stored (when storeOnError) and requestCompletion told.
	 */
	final void sendRequests(final String payload, final boolean storeOnError, final ResponseHandler requestCompletion) {
		try {
			RalnevanLog.verbose(LOG_TAG, "sendRequests:" + payload);
			sender.send(payload, new ResponseHandler() {
				@Override
				public void onStart() {
					RalnevanLog.debug(LOG_TAG, "Start sendRequests...");
				}

				@Override
				public void onSuccess(String response) {
					RalnevanLog.debug(LOG_TAG, response);
					if (BatchSender.this.listener != null) {
						BatchSender.this.listener.onSuccess(response);
					}
					boolean success = false;
					Throwable error = new Throwable();
					try {
						if (response != null) {
							JSONObject jsonResponse = new JSONObject(response);
							success = jsonResponse.optBoolean("success", false);
						}
					} catch (final JSONException e) {
						RalnevanLog.warn(LOG_TAG, "JSON result cannot be parsed", e);
						error = e;
					}
					if (success) {
						requestCompletion.onSuccess(response);
						synchronized (BatchSender.this) {
							// Resetting to 0 makes nextBackoff() return 1000, so the next flush is
							// 1 second out.
							backoffMillis = 0;
							rescheduleTimer(nextBackoff());
						}
					} else {
						RalnevanLog.error(LOG_TAG, "Analytics server did not signal successful reporting. Request:" + payload + " Response: " + response);
						if (storeOnError) {
							BatchSender.this.store.addRequest("analytics", payload);
						}
						synchronized (BatchSender.this) {
							rescheduleTimer(nextBackoff());
						}
						requestCompletion.onFailure(error, response);
					}
				}

				// @formatter:off
				@Override
				public void onFailure(final Throwable t, String response) {
					RalnevanLog.verbose(LOG_TAG, "Could not send event. Error response content: " + payload.substring(0, Math.min(payload.length(), 128)), t);
					// Retries pass false. A failed retry is not stored again, because its row is
					// never deleted.
					if (storeOnError) {
						BatchSender.this.store.addRequest("analytics", payload);
					}
					synchronized (BatchSender.this) {
						rescheduleTimer(nextBackoff());
					}
					requestCompletion.onFailure(t, response);
					if (BatchSender.this.listener != null) {
						BatchSender.this.listener.onFailure(t, response);
					}
				}
				
				@Override
				public void onError(Throwable t, String response) {
					// Errors take the same path as failures, including storing and backoff.
					onFailure(t, response);
				}
				
				@Override
				public void onFinish() {
					RalnevanLog.debug(LOG_TAG, "OnFinish");
					requestCompletion.onFinish();
					if (BatchSender.this.listener != null) {
						BatchSender.this.listener.onFinish();
					}
				}

				// @formatter:on
			});
		} catch (Exception e) {
			RalnevanLog.warn(LOG_TAG, "Exception occurred when sending request", e);
			if (storeOnError) {
				store.addRequest("analytics", payload);
			}
			requestCompletion.onFailure(e, null);
		}
	}

	/**
	 * Sends stored requests one at a time, holding the read lock while each is in flight. A
	 * success deletes the row and recurses for the next one. The first failure ends the chain. If
	 * the lock is held by a chain already running, this returns at once. onFinish is called only
	 * when the queue is empty.
	 */
	public final void retryFailedRequests(ResponseHandler requestCompletion) {
		if (!store.acquireReadLock()) {
			RalnevanLog.debug(LOG_TAG, "retryFailedRequests failed to aquire read lock");
			return;
		}
		try {
			// @formatter:off
			final StoredRequest pending = store.getPendingRequest();
			if (pending == null) {
				store.releaseReadLock();
				try {
					if (this.listener != null) {
						this.listener.onFinish();
					}
					if (requestCompletion != null) {
						requestCompletion.onFinish();
					}
				} catch (Throwable e) {
					// protected against bogus test code
					RalnevanLog.warn(LOG_TAG, "exception in test response handler onFinish ignored! ", e);
				}
			} else {
				// launch a send - call this recursively when the request succeeds
				sendRequests(pending.getContent(), false, new ResponseHandler() {
					// Called when successfully sent the request
					@Override
					public void onSuccess(String response) {
						RalnevanLog.debug(LOG_TAG, "Successfully sent previously failed request [" + response + "]");
						try {
							// Remove it from the DB
							store.deleteRequest(pending.getId());
						} catch (Exception e) {
							RalnevanLog.warn(LOG_TAG, "Error deleting request from DB", e);
						} finally {
							store.releaseReadLock();
						}
						// Reschedule ourself to send the next item from the DB
						retryFailedRequests(requestCompletion);
					}

					// Called when failed to send the request
					@Override
					public void onFailure(final Throwable t, String response) {
						RalnevanLog.error(LOG_TAG, "Failed to send previously failed request [" + t.getMessage()
								+ "] - Content: [" + response + "]");
						store.releaseReadLock();
					}

					@Override
					public void onFinish() {
					}

				});
			}
			// @formatter:on
		} catch (final Throwable t) {
			// Releases the lock taken above when a synchronous throw occurs, then rethrows it
			// unchecked.
			store.releaseReadLock();
			throw new RuntimeException(t);
		}
	}

	/**
	 * Snapshot and clear happen under one lock, so later events go into the next batch.
	 */
	private synchronized String drainBuffer() {
		final String payload = buffer.toString();
		buffer.setLength(0);
		return payload;
	}

	
}
