/*
 * Shared helpers for the game tests. One launches Douzo through Robolectric. Another starts a
 * PlatformServer on the port of server_url in the development config asset, with the given JSON as
 * its data. await idles the main looper until background answers posted there make a condition
 * true.
 */
package jp.basicinc.douzo;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.ralnevan.server.PlatformServer;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** What the tests share: the game started as its launcher starts it, and the platform stand-in. */
public final class GameTestSupport {
	private GameTestSupport() {
	}

	/** Launches Douzo, which initializes the SDK. */
	public static Douzo startGame() {
		// setup runs the activity through create, start and resume.
		return Robolectric.buildActivity(Douzo.class).setup().get();
	}

	/** Starts the platform stand-in on the port of the settings' server address, with the given data; the game may start later. */
	public static PlatformServer startServer(String dataJson) throws Exception {
		int port;
		// The port comes from the app's assets, not from the SDK, so the server can start before
		// the game is launched.
		try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("ralnevan_development_config.json")) {
			port = Uri.parse(new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("server_url")).getPort();
		}
		// Each call writes a new temp file, so servers never share data.
		Path data = Files.createTempFile("platform-data", ".json");
		Files.write(data, dataJson.getBytes(StandardCharsets.UTF_8));
		PlatformServer server = new PlatformServer(port, data);
		server.start();
		return server;
	}

	/** Runs the main looper until the condition holds (background work answers on it); fails after 10 s. */
	public static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling delivers answers that background threads posted to the main looper, and the
			// sleep gives those threads time between rounds.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			// Checked after the condition, so a condition that holds at the deadline still passes.
			if (System.currentTimeMillis() > deadline) {
				fail("timed out waiting");
			}
			Thread.sleep(20);
		}
	}
}
