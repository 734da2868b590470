/*
 * Holder of the int codes that Error objects carry; it cannot be instantiated. BAD_REQUEST also
 * marks answers the SDK could not parse.
 */
package com.ralnevan.android.utils;

/**
 * Codes of the errors the SDK reports itself; other codes come from the server.
 */
public final class ErrorCode {

	public static final int BAD_REQUEST = 400;
	public static final int RALNEVAN_NOT_INITIALIZED = 1001;
	public static final int NETWORK_UNAVAILABLE = 1002;

	private ErrorCode() {
	}
}
