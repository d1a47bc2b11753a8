package com.lanrarix.util.mime.zip;

/**
 * A {@link ZipEntryProcessor} that can match on a single line of the entry.
 */
public interface ZipEntryLineByLineProcessor extends ZipEntryProcessor {

	/**
	 * @return true when the line identifies this processor's type
	 */
	boolean matches(String line);
}
