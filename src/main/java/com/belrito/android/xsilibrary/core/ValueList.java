/*
 * Names a list of string values; both start null and are stored and returned by reference through
 * plain accessors.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public final class ValueList {

	private String name;
	private ArrayList<String> values;

	public final String getName() {
		return name;
	}

	public final void setName(final String name) {
		this.name = name;
	}

	public final ArrayList<String> getValues() {
		return values;
	}

	public final void setValues(final ArrayList<String> values) {
		this.values = values;
	}

}
