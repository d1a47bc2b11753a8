package com.lanrarix.util.ris;

/**
 * A stream over part of a logical byte range, linked to the stream holding its data.
 */
public interface LinkedInputStream {

	/**
	 * @return the logical index of the stream's first byte
	 */
	long getLogicalStartIndex();

	/**
	 * @return the stream holding the shared data, or null when this stream holds it
	 */
	LinkedInputStream getAncestor();
}
