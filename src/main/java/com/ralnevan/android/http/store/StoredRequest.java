/*
 * Immutable row read by RequestStore.getPendingRequest; its id is what deleteRequest needs to
 * remove the row after the body is sent.
 */
package com.ralnevan.android.http.store;

/**
 * A request body kept by RequestStore, with the row id that deletes it.
 */
public final class StoredRequest {

	private final long id;
	private final String content;

	StoredRequest(long id, String content) {
		this.id = id;
		this.content = content;
	}

	public long getId() {
		return id;
	}

	public String getContent() {
		return content;
	}
}
