package com.lanrarix.util.xml;

/**
 * An attribute of an {@link XMLIndexedTag}, with the positions of its key and value. The
 * end indexes are inclusive; the fields are set by {@link XMLIndexedTagParser}.
 */
public class XMLIndexedAttribute {

	String name;
	String value;
	long keyStartIdx;
	long keyEndIdx;
	long valueStartIdx;
	long valueEndIdx;

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	/**
	 * @return the length of the attribute text, from the key's first character to the closing quote
	 */
	public int getLength() {
		return (int) (valueEndIdx - keyStartIdx + 2);
	}

	public long getKeyStartIdx() {
		return keyStartIdx;
	}

	public long getValueStartIdx() {
		return valueStartIdx;
	}

	public long getValueEndIdx() {
		return valueEndIdx;
	}
}
