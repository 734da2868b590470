// Stand-in for the Facebook SDK's sign-in (com.facebook): the states a Session goes through.
package com.facebook;

/**
 * Lacks the SDK's CREATED_TOKEN_LOADED state.
 */
public enum SessionState {
	CREATED,
	OPENING,
	OPENED,
	OPENED_TOKEN_UPDATED,
	CLOSED_LOGIN_FAILED,
	CLOSED;

	/**
	 * True for the states in which the session can be used.
	 */
	public boolean isOpened() {
		return this == OPENED || this == OPENED_TOKEN_UPDATED;
	}

	/**
	 * True for the states in which the session has ended: the login failed or was cancelled, or it was closed.
	 */
	public boolean isClosed() {
		return this == CLOSED_LOGIN_FAILED || this == CLOSED;
	}
}
