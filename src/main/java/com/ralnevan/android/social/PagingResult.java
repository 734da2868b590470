/*
 * Immutable paging parsed from a list answer. Example: start 10, count 10 and total 25 mean
 * entries 10 to 19 were returned and five more follow.
 */
package com.ralnevan.android.social;

/**
 * Which page of a list was answered: its first index, its entry count and the list's total size.
 */
public class PagingResult {

	private final int start;
	private final int count;
	private final int total;

	public PagingResult(int start, int count, int total) {
		this.start = start;
		this.count = count;
		this.total = total;
	}

	public int getStart() {
		return start;
	}

	public int getCount() {
		return count;
	}

	public int getTotal() {
		return total;
	}
}
