/*
 * URL helpers for the SDK's web views. parseQuery turns a URL's query into a Bundle of decoded
 * strings. The two isLoadable methods lowercase the URL's scheme and test it against a narrow page
 * set (http, https) or a wider resource set.
 */
package com.ralnevan.android.utils;

import android.net.Uri;
import android.os.Bundle;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * URL helpers for the SDK's web views.
 */
public final class UrlUtils {

	private static final Set<String> LOADABLE_URL_SCHEMES = new HashSet<String>(Arrays.asList("http", "https"));
	private static final Set<String> LOADABLE_RESOURCE_SCHEMES = new HashSet<String>(Arrays.asList("http", "https",
			"file", "data", "about", "javascript"));

	private UrlUtils() {
	}

	/**
	 * Reads the query of any URL, e.g. "ngcore:///out?url=...", into a Bundle of strings. Names and
	 * values are decoded, '+' as a space; a name without '=' gets "". The fragment is ignored.
	 */
	public static Bundle parseQuery(String url) {
		Bundle bundle = new Bundle();
		// A null URL, or one with no '?', gives an empty Bundle rather than null.
		if (url == null || url.indexOf('?') < 0) {
			return bundle;
		}
		// Only the first '?' splits, so later ones stay in the query, e.g. "a?x=1?2" gives
		// x="1?2".
		String query = url.substring(url.indexOf('?') + 1);
		int fragment = query.indexOf('#');
		if (fragment >= 0) {
			query = query.substring(0, fragment);
		}
		for (String pair : query.split("&")) {
			// Empty pairs, such as those from "&&" or a trailing '&', are skipped.
			if (pair.length() == 0) {
				continue;
			}
			// Only the first '=' splits, so "a=b=c" gives a="b=c". A repeated name keeps its last
			// value because putString replaces the earlier one.
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			bundle.putString(decode(name), decode(value));
		}
		return bundle;
	}

	/** Whether a web view may load this page: http and https only. */
	public static boolean isLoadableUrl(String url) {
		return LOADABLE_URL_SCHEMES.contains(scheme(url));
	}

	/** Whether a web view may load this resource: http, https, file, data, about or javascript. */
	public static boolean isLoadableResource(String url) {
		return LOADABLE_RESOURCE_SCHEMES.contains(scheme(url));
	}

	private static String scheme(String url) {
		if (url == null || url.length() == 0) {
			return null;
		}
		String scheme = Uri.parse(url).getScheme();
		// Lowercasing with a fixed locale lets "HTTPS" match the sets. A null scheme is in neither
		// set, so a URL without a scheme is never loadable.
		return scheme == null ? null : scheme.toLowerCase(Locale.US);
	}

	private static String decode(String s) {
		// '+' must become a space before Uri.decode, which decodes %XX but leaves '+' alone. An
		// encoded plus, "%2B", still decodes to '+'.
		return Uri.decode(s.replace('+', ' '));
	}
}
