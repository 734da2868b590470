/*
 * These tests cover analytics batching and the heartbeat. BatchSender is driven with a scripted
 * Sender over a RequestStore table, checking that a batch whose send throws is kept and resent
 * before later buffered lines. A launched Douzo game is then followed end to end: with no server,
 * or a server whose answer lacks success, each beat's batch is appended to the analytics table in
 * the request database. Once the platform answers, the kept rows go out in order and are deleted,
 * and the new beat follows with an HS256 JWT as device_id. A pause, or a resumed SDK screen, stops
 * the beats until the game resumes.
 */
package com.ralnevan.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.ralnevan.android.ConfigManager;
import com.ralnevan.android.DeviceInfo;
import com.ralnevan.android.activity.RalnevanUiActivity;
import com.ralnevan.android.http.ResponseHandler;
import com.ralnevan.android.http.store.RequestStore;
import com.ralnevan.server.PlatformServer;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.basicinc.douzo.Douzo;
import jp.basicinc.douzo.GameTestSupport;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class HeartbeatTest {

	/**
	 * Set only by the end-to-end test. stored() reads the database under this activity's data
	 * path, so it must be set before stored() is called.
	 */
	private Douzo game;
	private PlatformServer server;

	/** The batches kept in RequestStore, oldest first. */
	private List<String> stored() {
		List<String> rows = new ArrayList<>();
		// Opens the request database file directly with flags 0 (read-write, no create). The id
		// ordering returns rows in insertion order.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(game.getDatabasePath("ralnevan_requests.db").getPath(), null, 0);
		try (Cursor c = db.rawQuery("SELECT content FROM analytics ORDER BY id", null)) {
			while (c.moveToNext()) {
				rows.add(c.getString(0));
			}
		} finally {
			db.close();
		}
		return rows;
	}

	/** Like GameTestSupport.await, for the batch timer's longer back-off: fails after 25 s. */
	private static void awaitLong(BooleanSupplier condition) throws InterruptedException {
		// Unlike await, this never idles the main looper. It only polls the condition every 50 ms,
		// so whatever fills the table must already be running.
		for (long end = System.currentTimeMillis() + 25000; !condition.getAsBoolean(); Thread.sleep(50)) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting");
			}
		}
	}

	private static void nextBeat() {
		// Advances the main looper's clock by 30 s, running whatever comes due in that window; the
		// tests rely on this to fire the next beat.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
	}

	private static String douzo(String field) throws Exception {
		// Reads a private static String of Douzo by reflection, which is why get receives null.
		Field f = Douzo.class.getDeclaredField(field);
		f.setAccessible(true);
		return (String) f.get(null);
	}

	private static String b64(byte[] bytes) {
		// JWT parts are URL-safe Base64 without padding, so the computed signature must be encoded
		// the same way to match jwt[2].
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}

	@Test
	public void aBatchWhoseSendThrowsIsKeptAndTheResendIsNotBlocked() throws Exception {
		List<String> sent = new ArrayList<>();
		boolean[] down = { true };
		Sender sender = new Sender() {
			public boolean isOpen() {
				// With isOpen false, nothing flushes on a timer, so every outgoing request in this
				// test comes from a send() call below.
				return false; // no flush timer: only send() sends
			}

			public void send(String content, ResponseHandler handler) throws Exception {
				if (down[0]) {
					throw new IOException("no route");
				}
				sent.add(content);
				handler.onSuccess("{\"success\":true}");
			}
		};
		RequestStore store = new RequestStore(RuntimeEnvironment.getApplication());
		// A fresh table. getPendingRequest returns the oldest kept batch, stored with a trailing
		// CRLF, or null when there is none.
		store.createTable("analytics");
		BatchSender batches = new BatchSender(sender, store);
		// 0x8000 characters are enough to make this single send go out at once instead of staying
		// buffered.
		char[] full = new char[0x8000];
		Arrays.fill(full, 'x');
		String batch = new String(full);

		batches.send(batch, new ResponseHandler() {}); // the size-triggered send throws: the batch is kept
		assertEquals(batch + "\r\n", store.getPendingRequest().getContent());
		// Each send first retries the kept batch. That retry throws, so "a" stays in the buffer
		// and the batch stays stored.
		batches.send("a", new ResponseHandler() {}); // its resend throws too
		down[0] = false;
		batches.send("b", new ResponseHandler() {}); // the store is free: the kept batch goes out
		assertEquals(Arrays.asList(batch + "\r\n"), sent);
		assertEquals(null, store.getPendingRequest());
		batches.send(batch, new ResponseHandler() {}); // and a full buffer is sent again
		// The buffered "a" and "b" lead the next size-triggered send, each line ending in CRLF,
		// followed by the new batch.
		assertEquals("a\r\nb\r\n" + batch + "\r\n", sent.get(1));
	}

	@Test
	public void failedBatchesAreKeptAndResentThenTheSignedBeatArrives() throws Exception {
		ActivityController<Douzo> launched = Robolectric.buildActivity(Douzo.class).setup();
		game = launched.get();
		// No server: the first beat's batch fails and is kept.
		awaitLong(() -> stored().size() == 1);
		String first = stored().get(0);
		// The row holds a single JSON record: it ends with "}" and CRLF and contains no other
		// CRLF.
		assertTrue(first.endsWith("}\r\n") && first.indexOf("\r\n") == first.length() - 2);

		// A server that answers 200 without "success": true; the kept batch stays, the next one is kept too.
		HttpServer noSuccess = HttpServer.create(new InetSocketAddress("127.0.0.1",
				Uri.parse(ConfigManager.getInstance().getAnalyticsUrl()).getPort()), 0);
		noSuccess.createContext("/", exchange -> {
			exchange.getRequestBody().readAllBytes();
			// The length 2 matches the two bytes of "{}", which has no success field, so the batch
			// counts as failed even though the status is 200.
			exchange.sendResponseHeaders(200, 2);
			exchange.getResponseBody().write("{}".getBytes(StandardCharsets.UTF_8));
			exchange.close();
		});
		noSuccess.start();
		try {
			nextBeat();
			awaitLong(() -> stored().size() == 2);
		} finally {
			noSuccess.stop(0);
		}
		List<String> kept = stored();
		// The failed batch is added after the old row, which is left untouched and still first.
		assertEquals(first, kept.get(0));

		// The platform answers: before the next beat is batched, the kept batches go out in order and are deleted.
		server = GameTestSupport.startServer("{}");
		try {
			nextBeat();
			String path = "/pipes/r.2/bulk_record_stats";
			awaitLong(() -> server.getBodies(path).size() == 3);
			// The two kept rows arrive first and in stored order, the beat is third, and the table
			// ends up empty.
			assertEquals(kept, server.getBodies(path).subList(0, 2));
			assertEquals(Arrays.asList(), stored());

			// trim drops the batch's trailing CRLF before parsing.
			JSONObject beat = new JSONObject(server.getBodies(path).get(2).trim());
			assertEquals("SHB", beat.getString("evid"));
			assertEquals("1", beat.getString("arel"));
			assertEquals(game.getPackageName(), beat.getString("bundle_identifier"));
			assertEquals("1.0.0", beat.getString("sdk_version"));
			assertEquals(douzo("APP_KEY"), beat.getString("asku"));
			assertEquals("unknown", beat.getString("market"));

			// A JWT is header.claims.signature; the claims' sub must be the device's duid.
			String[] jwt = beat.getString("device_id").split("\\.");
			assertEquals(3, jwt.length);
			JSONObject header = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[0]), StandardCharsets.UTF_8));
			assertEquals("HS256", header.getString("alg"));
			JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(jwt[1]), StandardCharsets.UTF_8));
			assertEquals(DeviceInfo.getInstance().getDuid(), claims.getString("sub"));
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(douzo("APP_SECRET").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			// The signature is HMAC-SHA256 over "header.claims", keyed with Douzo's APP_SECRET
			// bytes in UTF-8.
			assertEquals(b64(mac.doFinal((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8))), jwt[2]);

			// A pause across a beat stops the heartbeat; the game's resume brings the beats back.
			launched.pause();
			nextBeat();
			launched.resume();
			// No beat is sent while the game is paused, and the beats come back after resume,
			// making the fourth body.
			GameTestSupport.await(() -> server.getBodies(path).size() == 4);

			// An SDK screen's resume stops the heartbeat: no beat follows until the game is back.
			launched.pause();
			ActivityController<RalnevanUiActivity> screen = Robolectric.buildActivity(RalnevanUiActivity.class).setup();
			nextBeat();
			Thread.sleep(4000);
			// Four seconds after the beat window there are still four bodies, so the resumed SDK
			// screen holds the heartbeat off.
			assertEquals(4, server.getBodies(path).size());
			screen.pause();
			launched.resume();
			GameTestSupport.await(() -> server.getBodies(path).size() == 5);
		} finally {
			server.stop();
		}
	}
}
