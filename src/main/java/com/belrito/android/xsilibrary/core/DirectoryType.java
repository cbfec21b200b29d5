/*
 * Lists the four directory kinds, each with a name, an xsi type string and the element name of its
 * entries; both common kinds share commonPhoneEntry, so the element name alone cannot tell them
 * apart.
 */
package com.belrito.android.xsilibrary.core;

public enum DirectoryType {

	ENTERPRISE("Enterprise", "Enterprise", "directoryDetails"),
	PERSONAL("Personal", "Personal", "entry"),
	GROUP_COMMON("GroupCommon", "GroupCommon", "commonPhoneEntry"),
	ENTERPRISE_COMMON("EnterpriseCommon", "EnterpriseCommon", "commonPhoneEntry");
	
	private final String name;
	private final String xsiType;
	private final String elementName;
	
	private DirectoryType(final String name, final String xsiType, final String elementName) {
		this.name = name;
		this.xsiType = xsiType;
		this.elementName = elementName;
	}
	
	public final String getName() {
		return name;
	}
	
	public final String getXsiType() {
		return xsiType;
	}
	
	public final String getElementName() {
		return elementName;
	}
}
