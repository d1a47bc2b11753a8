package com.lanrarix.util.thirdparty;

import com.lanrarix.util.image.ImageInfoProvider;

import java.io.RandomAccessFile;

/**
 * The imageinfo library's ImageInfo as an {@link ImageInfoProvider}.
 */
public class ImageInfo extends org.devlib.schmidt.imageinfo.ImageInfo implements ImageInfoProvider {

	public ImageInfo() {
		super();
	}

	/**
	 * Reads the image from a random access file.
	 */
	public void setInput(RandomAccessFile in) {
		super.setInput(in);
	}
}
