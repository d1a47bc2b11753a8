package com.lanrarix.util;

import java.io.InputStream;

/**
 * Simple structure to bind name and input stream.
 */
public class NamedInputStream {

    /** The stream */
	private final InputStream in;

	/** The name */
	private final String name;

	/**
	 * Ctor.
	 * 
	 */
	public NamedInputStream(final InputStream in, final String name) {
		super();
		this.in = in;
		this.name = name;
	}
	
	public InputStream getStream() {
		return in;
	}
	
	public String getName() {
		return name;
	}
}
