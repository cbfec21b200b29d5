/*
 * Pairs a name with an integer index; both are set in the constructor and the class offers no way
 * to change them.
 */
package com.belrito.android.common.callfeatures;

public final class NamedIndex
{
	private String name;
	private int index;


	public NamedIndex(String name, int index)
	{
		this.name = name;
		this.index = index;
	}


	public final String getName()
	{
		return name;
	}

	public final int getIndex()
	{
		return index;
	}
}
