/*
 * Launcher activity that initializes Ralnevan on every creation, using the fixed app key and
 * secret. It picks the sandbox or production server from the public static flag, which is read at
 * that moment, so the flag must be set before onCreate runs.
 */
package jp.basicinc.douzo;

import android.app.Activity;
import android.os.Bundle;

import com.ralnevan.android.Ralnevan;

/**
 * The launcher: initializes the platform SDK with the game's settings. The alarm notification opens
 * it again.
 */
public class Douzo extends Activity {
	/** The game runs against the platform's sandbox. */
	public static boolean DENA_IS_SANDBOX_MODE = true;

	private static final String APP_KEY = "a12016162";
	private static final String APP_SECRET = "douzo-sandbox-secret";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Ralnevan.initialize(this, APP_KEY, APP_SECRET,
				DENA_IS_SANDBOX_MODE ? Ralnevan.ServerMode.SANDBOX : Ralnevan.ServerMode.PRODUCTION);
	}
}
