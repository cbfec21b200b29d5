package com.belrito.rest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class implements generic type that could hold one of the different
 * values: Integer, String, Raw data, list of the Variants or property map.
 */
public class Variant {
	/** The type that contains no value. */
	public static final int TYPE_NULL = 0;
	/** The type that integer value. */
	public static final int TYPE_INTEGER = 1;
	/** The type that string value. */
	public static final int TYPE_STRING = 2;
	/** The type that raw data value. */
	public static final int TYPE_RAW_DATA = 3;
	/** The type that contains list of the Variants. */
	public static final int TYPE_LIST = 4;
	/** The type that contains property map. */
	public static final int TYPE_PROPERTY_MAP = 5;

	/**
	 * Every setter resets all other value fields, so only the field matching m_type ever holds a
	 * value.
	 */
	private int m_type;
	private long m_intVal;
	private String m_strVal;
	private byte[] m_rawVal;
	private List<Variant> m_listVal;
	private HashMap<String, List<Variant>> m_propMapVal; 

	/**
	 * Creates an Variant with the type TYPE_NULL
	 */
	public Variant() {
		setNull();
	}

	static {
		// Native initialisation runs once, when the class loads. Its result is ignored.
		nativeInit();
	}

	public Variant(long val) {
		setInt(val);
	}

	public Variant(String val) {
		setString(val);
	}

	/**
	 * Arrays, lists and maps are stored by reference, so later changes by the caller show through
	 * this Variant.
	 */
	public Variant(byte[] val) {
		setRawData(val);
	}

	public Variant(List<Variant> val) {
		setList(val);
	}
	
	public Variant(HashMap<String, List<Variant>> val) {
		setPropertyMap(val);
	}

	/**
	 * Exception in get call of the Variant class.
	 */
	public static class TypeException extends Exception {
		private static final long serialVersionUID = 1L;

		/**
		 * Constructs a new {@code TypeException} with the current stack trace
		 * and message which specifies reason of problem.
		 * 
		 * @param message
		 *            Message which specifies reason of problem.
		 */
		public TypeException(String message) {
			super(message);
		}
	}

	/**
	 * Sets Variant with the type TYPE_NULL to contain no value.
	 */
	public void setNull() {
		m_type = TYPE_NULL;
		m_intVal = 0;
		m_strVal = null;
		m_rawVal = null;
		m_listVal = null;
		m_propMapVal = null;
	}

	/**
	 * Sets variant to contain integer value.
	 * 
	 * @param val
	 *            The integer value to set.
	 */
	public void setInt(long val) {
		m_type = TYPE_INTEGER;
		m_intVal = val;
		m_strVal = null;
		m_rawVal = null;
		m_listVal = null;
		m_propMapVal = null;
	}

	/**
	 * Sets variant to contain string value.
	 * 
	 * @param s
	 *            The string to be set.
	 */
	public void setString(String s) {
		m_type = TYPE_STRING;
		m_strVal = s;
		m_rawVal = null;
		m_intVal = 0;
		m_listVal = null;
		m_propMapVal = null;
	}

	/**
	 * Sets variant to contain raw data.
	 * 
	 * @param data
	 *            Raw data to set.
	 */
	public void setRawData(byte[] data) {
		m_type = TYPE_RAW_DATA;
		m_strVal = null;
		m_rawVal = data;
		m_intVal = 0;
		m_listVal = null;
		m_propMapVal = null;
	}

	/**
	 * A list of variants, that will replace the value of Variant to contain
	 * list of same Variants.
	 * 
	 * @param lists
	 *            Values to be set to this Variants list
	 */
	public void setList(List<Variant> lists) {
		m_type = TYPE_LIST;
		m_listVal = lists;
		m_intVal = 0;
		m_strVal = null;
		m_rawVal = null;
		m_propMapVal = null;
	}
	
	public void setPropertyMap(HashMap<String, List<Variant>> val) {
		m_type = TYPE_PROPERTY_MAP;
		m_propMapVal = val;
		m_intVal = 0;
		m_strVal = null;
		m_rawVal = null;
		m_listVal = null;
	}

	/**
	 * The concrete current type of the Variant.
	 * 
	 * @see Variant#TYPE_NULL
	 * @see Variant#TYPE_INTEGER
	 * @see Variant#TYPE_STRING
	 * @see Variant#TYPE_RAW_DATA
	 * @see Variant#TYPE_LIST
	 * @see Variant#TYPE_PROPERTY_MAP
	 * @return The type of the Variant
	 */
	public int getType() {
		return m_type;
	}

	/**
	 * The long integer value.
	 * 
	 * @return The long integer value.
	 * @exception Will
	 *                be thrown if wrong variant type(not TYPE_INTEGER or a
	 *                numeric TYPE_STRING).
	 */
	public long getInt() throws TypeException {
		// A string holding a base-10 number reads as an integer: "42" gives 42. Text such as "12a"
		// falls through and throws TypeException.
		if (m_type == TYPE_STRING)
			try {
				return Long.parseLong(m_strVal, 10);
			} catch (NumberFormatException ns) {
				// Do nothing
			}
		if (m_type != TYPE_INTEGER)
			throw new TypeException("Wrong variant type");
		return m_intVal;
	}

	/**
	 * A string value.
	 * 
	 * @return A string value.
	 * @exception Will
	 *                be thrown if wrong variant type(not TYPE_STRING or
	 *                TYPE_INTEGER).
	 */
	public String getString() throws TypeException {
		if (m_type != TYPE_STRING && m_type != TYPE_INTEGER)
			throw new TypeException("Wrong variant type");
		if (m_type == TYPE_STRING)
			return m_strVal;
		// Integers read as strings in decimal: 7 gives "7".
		return Long.toString(m_intVal);
	}

	/**
	 * The raw data array.
	 * 
	 * @return The raw data array.
	 * @exception Will
	 *                be thrown if wrong variant type(not TYPE_RAW_DATA).
	 */
	public byte[] getRawData() throws TypeException {
		if (m_type != TYPE_RAW_DATA)
			throw new TypeException("Wrong variant type");
		return m_rawVal;
	}

	/**
	 * The list of the Variants.
	 * 
	 * @return A list of variants, this Variant contains.
	 * @exception Will
	 *                be thrown if wrong variant type(not TYPE_LIST).
	 */
	public List<Variant> getList() throws TypeException {
		if (m_type != TYPE_LIST)
			throw new TypeException("Wrong variant type");
		return m_listVal;
	}
	
	/**
	 * Extract Variant holds Property Map
	 * @return The map contained inside Variant
	 * @throws TypeException Will
	 *                be thrown if wrong variant type (not TYPE_PROPERTY_MAP).
	 */
	public HashMap<String, List<Variant>> getPropertyMap() throws TypeException 
	{
		if (m_type != TYPE_PROPERTY_MAP) {
			throw new TypeException("Wrong variant type");
		} else {
			return m_propMapVal;
		}
	}

	/**
	 * Returns the value as string.
	 * 
	 * @return The string value, or null if the variant holds neither a
	 *         string nor an integer.
	 */
	public String asString() {
		String ret = null;
		try {
			ret = getString();
		}
		catch (Exception t) {
			ret = null;
		}
		return ret;
	}

	/**
	 * Get sub value according to the path in hierarchy object.
	 * @param path is path to the sub value.
	 * @return Variant that contains reference to the sub value or null.
	 */
	public Variant getSubValue(String path) {
		// Type -1 accepts a result of any type.
		return getSubValue(path, -1);
	}

	/**
	 * Get sub value with type according to the path in hierarchy object.
	 * @param path is path to the sub value.
	 * @param type is type of the requested result.
	 * @return Variant that contains reference to the sub value of specified type or null.
	 */
	public Variant getSubValue(String path, int type) {
		// The path is split on '/'. A plain "name" picks the first value under that key, "name[2]"
		// picks index 2, and "name*" gathers the rest of the path from every value into a new list
		// Variant. A non-map with a non-empty path gives null.
		try {
			if (path == null || path.isEmpty())
				return type == -1 || type == getType() ? this : null;
			if (getType() == Variant.TYPE_PROPERTY_MAP) {
				int pos = path.indexOf('/', 0);
				String name;
				String path2;
				// getNextItem: collect all items ("name*"); index: path element is valid
				boolean getNextItem = false;
				boolean index = true;
				int endIndex = 0;
				if (pos == -1) {
					name = path;
					path2 = "";
				}
				else {
					name = path.substring(0, pos);
					path2 = path.substring(pos + 1);
				}
				if (name != null && !name.isEmpty()) {
					if (name.charAt(name.length() - 1) == '*') {
						// A '*' segment gives a result only when TYPE_LIST is requested; with -1
						// it returns null.
						if (type != Variant.TYPE_LIST)
							index = false;
						name = name.substring(0, name.length() - 1);
						// The loop runs over every element, and each sub-value is looked up with
						// type -1, so collected items are not filtered by type.
						endIndex = Integer.MAX_VALUE;
						getNextItem = true;
					}
					else if (name.charAt(name.length() - 1) == ']') {
						// A segment ending in ']' with no '[', or with a non-numeric index, gives
						// null. A negative index such as "a[-1]" matches no element and also gives
						// null.
						int pos2 = name.indexOf('[', 0);
						if (pos2 != -1) {
							String idx = name
									.substring(pos2 + 1, name.length() - 1);
							name = name.substring(0, pos2);
							try {
								endIndex = Integer.parseInt(idx);
							} catch (NumberFormatException ne) {
								index = false;
							}
						}
						else {
							index = false;
						}
					}
					// With no suffix, endIndex stays 0, so "a/b" behaves like "a[0]/b[0]".
					if (index) {
						HashMap<String, List<Variant> >map = getPropertyMap();
						List<Variant> list1 = null;
						if (map != null)
							list1 = map.get(name);
						List<Variant> list2 = null;
						if (getNextItem)
							list2 = new ArrayList<Variant>();
						Variant ret = null;
						if (list1 != null && !list1.isEmpty()) {
							for (int i = 0; i < list1.size()
									&& i <= endIndex; i++) {
								Variant var = list1.get(i);
								if (getNextItem || i == endIndex) {
									if (getNextItem) {
										Variant var2 = var.getSubValue(path2,
												-1);
										if (var2 != null)
											list2.add(var2);
									}
									else {
										ret = var.getSubValue(path2, type);
										break;
									}
								}
							}
							// If nothing was collected, the result is null, not an empty list.
							if (getNextItem && !list2.isEmpty()) {
								ret = new Variant(list2);
							}
						}
						return ret;
					}
				}
			}
		} catch (TypeException e) {
			// Do nothing
		}
		return null;
	}

	/**
	 * Values compare only within the same type. Raw data compares by content, and lists and maps
	 * use their own equals, which compares the element Variants in turn.
	 */
	@Override
	public boolean equals(Object arg0) {
		if (this == arg0)
			return true;
		if (!(arg0 instanceof Variant))
			return false;
		Variant var2 = (Variant) arg0;
		if (getType() != var2.getType())
			return false;
		boolean b = true;
		try {
			switch (m_type) {
			case TYPE_NULL:
				b = true;
				break;
			case TYPE_INTEGER:
				b = getInt() == var2.getInt();
				break;
			case TYPE_STRING:
				b = equals(getString(), var2.getString());
				break;
			case TYPE_RAW_DATA:
				b = Arrays.equals(getRawData(), var2.getRawData());
				break;
			case TYPE_LIST:
				b = equals(getList(), var2.getList());
				break;
			case TYPE_PROPERTY_MAP:
				b = equals(getPropertyMap(), var2.getPropertyMap());
				break;
			default:
				b = false;
				break;
			}
		} catch (TypeException e) {
			b = false;
		}
		return b;
	}

	/**
	 * Null-safe comparison: two nulls are equal, one null is not.
	 */
	private static boolean equals(Object o1, Object o2) {
		if (o1 == o2)
			return true;
		if (o1 == null || o2 == null)
			return false;
		return o1.equals(o2);
	}

	@Override
	public int hashCode() {
		// Hashes the same per-type value that equals compares, with raw data hashed by content, so
		// equal Variants get equal hashes.
		int result = 17;
		result = 31 * result + m_type;
		switch (m_type) {
		case TYPE_NULL:
			break;
		case TYPE_INTEGER:
			result = 31 * result + ((Long) m_intVal).hashCode();
			break;
		case TYPE_STRING:
			result = 31 * result
					+ (m_strVal != null ? m_strVal.hashCode() : 0);
			break;
		case TYPE_RAW_DATA:
			result = 31 * result + Arrays.hashCode(m_rawVal);
			break;
		case TYPE_LIST:
			result = 31 * result
					+ (m_listVal != null ? m_listVal.hashCode() : 0);
			break;
		case TYPE_PROPERTY_MAP:
			result = 31 * result
			+ (m_propMapVal != null ? m_propMapVal.hashCode() : 0);
			break;
		}
		return result;
	}

	@Override
	public String toString() {
		// Examples: integer 5 prints "(Integer/5)", and a list of strings "a" and "b" prints
		// "(List/(String/a); (String/b))".
		StringBuilder buf = new StringBuilder();
		buf.append('(');
		switch (m_type) {
		case TYPE_NULL:
			buf.append("Null");
			break;
		case TYPE_INTEGER:
			buf.append("Integer").append('/').append(m_intVal);
			break;
		case TYPE_STRING:
			buf.append("String").append('/').append(m_strVal);
			break;
		case TYPE_RAW_DATA:
			buf.append("RawData").append('/').append(Arrays.toString(m_rawVal));
			break;
		case TYPE_LIST:
			buf.append("List").append('/');
			boolean first = true;
			for (Variant var : m_listVal) {
				if (!first)
					buf.append("; ");
				buf.append(var);
				first = false;
			}
			break;
		case TYPE_PROPERTY_MAP:
			buf.append("PropertyMap").append('/');
			first = true;
			for (Map.Entry<String, List<Variant>> entry : m_propMapVal.entrySet()) {
				// A key holding several values prints one "key=>value" part for each value.
				for (Variant variant: entry.getValue()) {
					if (!first)
						buf.append("; ");
					buf.append(entry.getKey()).append("=>").append(variant);
					first = false;
				}
			}
			break;
		default:
			buf.append("Invalid");
			break;
		}
		buf.append(')');
		return buf.toString();
	}
	
	private static native boolean nativeInit();

}
