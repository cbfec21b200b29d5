package com.belrito.android.common.account;

/**
 * Holds pair of two strings
 * 
 */
public final class StringPair {
	/**
	 * Both values are set only by the constructor, and either may be null.
	 */
	private String first;
	private String second;

	public StringPair(String a, String b) {
		first = a;
		second = b;
	}

	public final String getSecond() {
		return second;
	}

	public final String getFirst() {
		return first;
	}
}
