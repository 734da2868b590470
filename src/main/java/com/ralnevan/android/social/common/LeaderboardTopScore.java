package com.ralnevan.android.social.common;

/**
 * One user's score on a leaderboard, with its 1-based rank.
 */
public class LeaderboardTopScore {

	private final String userId;
	private final int rank;
	private final String displayValue;

	LeaderboardTopScore(String userId, int rank, String displayValue) {
		this.userId = userId;
		this.rank = rank;
		this.displayValue = displayValue;
	}

	/** The scorer's id, which may carry a prefix: "prefix:id". */
	public String getUserId() {
		return userId;
	}

	public int getRank() {
		return rank;
	}

	/** The score as text for display. */
	public String getDisplayValue() {
		return displayValue;
	}
}
