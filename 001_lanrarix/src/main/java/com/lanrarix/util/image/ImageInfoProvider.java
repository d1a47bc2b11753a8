package com.lanrarix.util.image;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the dimensions of an image.
 */
public interface ImageInfoProvider {

	/**
	 * Sets the image data to inspect.
	 */
	void setInput(InputStream in);

	/**
	 * Reads the input.
	 *
	 * @return true when the image format was recognised
	 */
	boolean check() throws IOException;

	/**
	 * @return the width in pixels, after a successful check
	 */
	int getWidth();

	/**
	 * @return the height in pixels, after a successful check
	 */
	int getHeight();
}
