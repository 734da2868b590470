/*
 * Maps the SDK's fixed Japanese texts to English. Callers pass the Japanese text itself as the
 * lookup key, and localize returns it unchanged on a Japanese default locale, or returns its
 * English when the table has an entry.
 */
package com.ralnevan.android.utils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The SDK's user-facing texts are written in Japanese; other languages get their English.
 */
public final class StringResources {

	/**
	 * Keys must match the Japanese text character for character. The two connection-check messages
	 * differ in wording, so each needs its own entry.
	 */
	private static final Map<String, String> ENGLISH = new HashMap<String, String>();

	static {
		ENGLISH.put("ネットワークエラー", "Network Error");
		ENGLISH.put("サーバー接続エラー", "Server Connection Error");
		ENGLISH.put("インターネット接続を確認してください。有効な場合、時間をおいてからお試し下さい。",
				"Please check your Internet connection. If it is working, please try again later.");
		ENGLISH.put("インターネット接続を確認してください。インターネット接続が有効な場合、時間をおいてからお試しください。",
				"Please check your Internet connection. If your Internet connection is working, please try again later.");
		ENGLISH.put("端末に該当アプリが設置されていません。", "The app is not installed on this device.");
	}

	private StringResources() {
	}

	/**
	 * @return the text as given for a Japanese locale or a text without translation, else its English
	 */
	public static String localize(String japanese) {
		// The locale is read on every call, so a change of default locale applies from the next
		// text.
		if ("ja".equals(Locale.getDefault().getLanguage())) {
			return japanese;
		}
		String english = ENGLISH.get(japanese);
		return english != null ? english : japanese;
	}
}
