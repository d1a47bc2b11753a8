package com.lanrarix.util.mime.zip;

import java.io.File;
import java.io.IOException;

/**
 * Recognises a file type from one named entry of a zip package.
 */
public interface ZipEntryProcessor {

	/**
	 * @return the name of the entry this processor inspects
	 */
	String getEntryName();

	/**
	 * @return the mime type recognised on a match
	 */
	String getMimeType();

	/**
	 * @return true when matching needs the entry's contents, not just its name
	 */
	boolean inspectsEntryContents();

	/**
	 * @param entryName the entry name
	 * @param entryContents the entry extracted to a file
	 * @return true when the entry identifies this processor's type
	 */
	boolean matches(String entryName, File entryContents) throws IOException;
}
