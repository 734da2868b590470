/*
 * Launching Douzo against a running server must initialize the SDK and register the game as the
 * main activity. It must also take the server URL from the development config and select SANDBOX
 * mode. Finally it must start a heartbeat whose first beat reaches bulk_record_stats.
 */
package jp.basicinc.douzo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralnevan.android.ActivityLifecycleHub;
import com.ralnevan.android.ConfigManager;
import com.ralnevan.android.Ralnevan;
import com.ralnevan.android.analytics.HeartbeatController;
import com.ralnevan.server.PlatformServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DouzoTest {

	@Test
	public void launchInitializesTheSdkAndStartsTheHeartbeat() throws Exception {
		// The server starts before the game, so the first beat after launch has somewhere to go.
		PlatformServer server = GameTestSupport.startServer("{}");
		try {
			Douzo game = GameTestSupport.startGame();

			assertTrue(Ralnevan.isInitialized());
			assertSame(game, ActivityLifecycleHub.getInstance().getMainActivity());
			assertEquals(Ralnevan.getDevelopmentConfig().getString("server_url"), ConfigManager.getInstance().getServerUrl());
			assertEquals(Ralnevan.ServerMode.SANDBOX, ConfigManager.getInstance().getServerMode());

			// The heartbeat is registered and running: its first beat reaches the analytics server.
			assertTrue(HeartbeatController.getInstance() != null);
			GameTestSupport.await(() -> !server.getBodies("/pipes/r.2/bulk_record_stats").isEmpty());
		} finally {
			server.stop();
		}
	}
}
