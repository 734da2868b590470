/*
 * Checked exception, so callers of SDK entry points must handle an SDK that is not ready; both
 * constructors only pass their arguments to Exception.
 */
package com.ralnevan.android.lang;

/**
 * Thrown when the Ralnevan SDK cannot serve a call, e.g. before Ralnevan.initialize().
 */
public class SDKException extends Exception {
	private static final long serialVersionUID = 1L;

	public SDKException(String message) {
		super(message);
	}

	public SDKException(String message, Throwable cause) {
		super(message, cause);
	}
}
