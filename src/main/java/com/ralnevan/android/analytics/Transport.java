package com.ralnevan.android.analytics;

/**
 * Combines Sender and Openable
 *
 */
public interface Transport extends Sender {
}
