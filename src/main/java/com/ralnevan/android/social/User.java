/*
 * Immutable user as parsed by People, where a missing nickname becomes an empty string.
 */
package com.ralnevan.android.social;

/**
 * A platform user.
 */
public class User {

	private final String id;
	private final String nickname;

	public User(String id, String nickname) {
		this.id = id;
		this.nickname = nickname;
	}

	public String getId() {
		return id;
	}

	public String getNickname() {
		return nickname;
	}
}
