/*
 * Holds identifying details of a client device and the server it uses, all set through plain
 * setters, and classifies the client by matching its type and device name against fixed text.
 */
package com.belrito.android.xsilibrary.core;

import android.text.TextUtils;

public final class ClientInfo {

	private String clientId;
	private String clientType;
	private String deviceName;

	private String serverName;
	private String mode;

	private String model;
	private String platform;
	private String version;

	public final String getClientType() {
		return clientType;
	}

	public final void setClientType(final String clientType) {
		this.clientType = clientType;
	}

	/**
	 * Exact, case-sensitive comparison; a null clientType gives false.
	 */
	public final boolean isSharedCallAppearance() {
		return "Shared Call Appearance".equals(clientType);
	}

	public final String getDeviceName() {
		return deviceName;
	}

	public final void setDeviceName(final String deviceName) {
		this.deviceName = deviceName;
	}

	/**
	 * A non-empty clientName replaces the default prefix, so with a name both this and
	 * isTabletClient run the same test; deviceName must be set first, as a null deviceName throws
	 * NullPointerException.
	 */
	public final boolean isMobileClient(final String clientName) {
		if (!TextUtils.isEmpty(clientName)) {
			return deviceName.startsWith(clientName);
		} else {
			return deviceName.startsWith("Business Communicator - Mobile");
		}
	}

	/**
	 * With no clientName the default tablet prefix is used, so a device name starting with the
	 * mobile prefix gives false here.
	 */
	public final boolean isTabletClient(final String clientName) {
		if (!TextUtils.isEmpty(clientName)) {
			return deviceName.startsWith(clientName);
		} else {
			return deviceName.startsWith("Business Communicator - Tablet");
		}
	}

	public final String getServerName() {
		return serverName;
	}

	public final void setServerName(final String serverName) {
		this.serverName = serverName;
	}

	public final String getMode() {
		return mode;
	}

	public final void setMode(final String mode) {
		this.mode = mode;
	}

	public final String getModel() {
		return model;
	}

	public final void setModel(final String model) {
		this.model = model;
	}

	public final String getPlatform() {
		return platform;
	}

	public final void setPlatform(final String platform) {
		this.platform = platform;
	}

	public final String getVersion() {
		return version;
	}

	public final void setVersion(final String version) {
		this.version = version;
	}

	public final String getClientId() {
		return clientId;
	}

	public final void setClientId(final String clientId) {
		this.clientId = clientId;
	}

}
