/*
 * Pairs a key with a value, both fixed at construction, and is Serializable along with any object
 * holding it.
 */
package com.belrito.android.xsilibrary.core;

import java.io.Serializable;

public final class KeyValue implements Serializable {

	private String key;
	private String value;

	public KeyValue(final String key, final String value) {
		this.key = key;
		this.value = value;
	}

	public final String getValue() {
		return value;
	}

	public final String getKey() {
		return key;
    }
}
