/*
 * Runs each RestRequest on a worker thread and turns its HTTP outcome into ResponseHandler calls.
 * send wraps execute in a Runnable. execute builds the connection from baseUrl plus the request's
 * path, copies the headers and writes any entity body. It then reads the status and passes the
 * input or error stream to readBody. The handler sees onStart first and onFinish last, whatever
 * happens in between.
 */
package com.ralnevan.android.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.http.HttpEntity;

/**
 * Sends RestRequests to baseUrl + path with HttpURLConnection, off the caller's thread: on the
 * executor when one is set, else on a new thread. The handler gets onStart, then onSuccess(body)
 * for a 2xx status or onFailure otherwise, then onFinish.
 */
public class RestClient {

	/**
	 * Applies to both connecting and reading, so a stalled server ends in onFailure with an
	 * IOException after about 5 seconds in either phase.
	 */
	private static final int TIMEOUT_MILLIS = 5000;
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	private ThreadPoolExecutor executor;
	/**
	 * Empty by default, so unless setBaseUrl is called the request path alone must be a full URL.
	 */
	private String baseUrl = "";

	public void setExecutor(ThreadPoolExecutor executor) {
		this.executor = executor;
	}

	public void setBaseUrl(String baseUrl) {
		this.baseUrl = baseUrl;
	}

	public String getBaseUrl() {
		return baseUrl;
	}

	public void send(final RestRequest request, final ResponseHandler handler) {
		Runnable task = new Runnable() {
			@Override
			public void run() {
				execute(request, handler);
			}
		};
		// Without an executor, each send starts its own thread, so many calls make many threads.
		if (executor != null) {
			executor.execute(task);
		} else {
			new Thread(task, "RestClient").start();
		}
	}

	private void execute(RestRequest request, ResponseHandler handler) {
		handler.onStart();
		HttpURLConnection connection = null;
		try {
			// Plain concatenation: a baseUrl ending in '/' and a path starting with '/' give a
			// double slash.
			connection = (HttpURLConnection) new URL(baseUrl + request.getPath()).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			connection.setRequestMethod(request.getMethod());
			for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			HttpEntity entity = request.getEntity();
			if (entity != null) {
				// A Content-Type added by the caller wins, and the entity's own type is used only
				// when none was added. The check is case-sensitive, so a header added as
				// "content-type" does not count.
				if (!request.getHeaders().containsKey("Content-Type") && entity.getContentType() != null) {
					connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
				}
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				try {
					entity.writeTo(out);
				} finally {
					out.close();
				}
			}
			int status = connection.getResponseCode();
			// Example: 204 counts as success and its body comes from the input stream, while 404
			// goes to onFailure with the error stream's text.
			boolean success = status >= 200 && status < 300;
			// getErrorStream can return null when the server sent no body, and readBody turns that
			// into a null body.
			String body = readBody(success ? connection.getInputStream() : connection.getErrorStream());
			if (success) {
				handler.onSuccess(body);
			} else {
				handler.onFailure(new IOException("HTTP " + status), body);
			}
		} catch (IOException e) {
			// Malformed URLs and timeouts also land here, since both are IOExceptions; the body is
			// null then.
			handler.onFailure(e, null);
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
			// Runs even when something above throws an unchecked exception, so onFinish always
			// follows onStart.
			handler.onFinish();
		}
	}

	/**
	 * Reads the stream to its end in 4096-byte chunks and decodes it as UTF-8, whatever charset
	 * the server declared; the stream is closed in every case.
	 */
	private static String readBody(InputStream in) throws IOException {
		if (in == null) {
			return null;
		}
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte[] chunk = new byte[4096];
			int read;
			while ((read = in.read(chunk)) != -1) {
				bytes.write(chunk, 0, read);
			}
			return new String(bytes.toByteArray(), UTF_8);
		} finally {
			in.close();
		}
	}
}
