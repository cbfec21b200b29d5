/*
 * Describes one named setting with enabled, required and visible flags plus a default and a
 * current value, all set through plain setters.
 */
package com.belrito.android.xsilibrary.core;

public final class Attribute implements Cloneable {

	private String name;
	private boolean enabled;
	private boolean required;
	private boolean visible;
	private String defaultValue;
	private String currentValue;

	public final String getName() {
		return name;
	}

	public final void setName(final String name) {
		this.name = name;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final void setEnabled(final boolean enabled) {
		this.enabled = enabled;
	}

	public final boolean isRequired() {
		return required;
	}

	public final void setRequired(final boolean required) {
		this.required = required;
	}

	public final boolean isVisible() {
		return visible;
	}

	public final void setVisible(final boolean visible) {
		this.visible = visible;
	}

	public final void setDefaultValue(final String value) {
		this.defaultValue = value;
	}

	public final String getDefaultValue() {
		return defaultValue;
	}

	/**
	 * The current value does not fall back to the default value; each is returned exactly as set,
	 * null included.
	 */
	public final String getCurrentValue() {
		return currentValue;
	}

	public final void setCurrentValue(final String currentValue) {
		this.currentValue = currentValue;
	}

	/**
	 * Object.clone makes a shallow field-by-field copy, and every field here is a boolean or an
	 * immutable String, so the copy shares nothing mutable with the original.
	 */
	@Override
	public final Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
