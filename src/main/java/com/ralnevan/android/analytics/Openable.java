/*
 * Tells whether an implementation can still accept and send work.
 */
package com.ralnevan.android.analytics;

public interface Openable {
	@SuppressWarnings("javadoc")
	boolean isOpen();
}
