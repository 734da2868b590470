/*
 * Mutable paging request; Leaderboard sends start and count only when an option is given.
 */
package com.ralnevan.android.social;

/**
 * Which page of a list to ask for: the 0-based index of its first entry and how many entries.
 */
public class PagingOption {
	public int start;
	public int count;
}
