/*
 * Thin static wrappers that pass a tag, a message and an optional throwable straight to the
 * matching android.util.Log level, verbose through error. They do no level check or filtering of
 * their own.
 */
package com.ralnevan.android.utils;

import android.util.Log;

/**
 * The SDK's logging, written to android.util.Log.
 */
public final class RalnevanLog {

	/**
	 * The class has only static methods, and the private constructor keeps it from being
	 * instantiated.
	 */
	private RalnevanLog() {
	}

	public static void verbose(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void verbose(String tag, String msg, Throwable t) {
		Log.v(tag, msg, t);
	}

	public static void debug(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void debug(String tag, String msg, Throwable t) {
		Log.d(tag, msg, t);
	}

	public static void info(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void info(String tag, String msg, Throwable t) {
		Log.i(tag, msg, t);
	}

	public static void warn(String tag, String msg) {
		Log.w(tag, msg);
	}

	public static void warn(String tag, String msg, Throwable t) {
		Log.w(tag, msg, t);
	}

	public static void error(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void error(String tag, String msg, Throwable t) {
		Log.e(tag, msg, t);
	}
}
