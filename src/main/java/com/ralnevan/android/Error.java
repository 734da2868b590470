/*
 * An immutable pair of a code and a description, handed to callbacks.
 */
package com.ralnevan.android;

/**
 * An error reported to SDK callbacks: a code (see utils.ErrorCode, or the server's code) and a
 * description.
 */
public class Error {
	private final int code;
	private final String description;

	public Error(int code, Throwable cause) {
		// With a cause, the description is its message, or the cause's toString when the message
		// is null; a null cause gives a null description.
		this(code, cause == null ? null : String.valueOf(cause.getMessage() != null ? cause.getMessage() : cause));
	}

	public Error(int code, String description) {
		this.code = code;
		this.description = description;
	}

	public int getCode() {
		return code;
	}

	public String getDescription() {
		return description;
	}

	@Override
	public String toString() {
		return "Error(" + code + ": " + description + ")";
	}
}
