package com.lanrarix.util.pipeline.impl;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * A ZipInputStream that reads its source to the end once the last entry has been read, and
 * again on close, so a writer feeding it through a pipe is never left blocked on the trailing
 * data (central directory) that ZipInputStream does not read.
 */
public class NonHangingZipInputStream extends ZipInputStream {

	public NonHangingZipInputStream(InputStream in) {
		super(in);
	}

	/**
	 * {@inheritDoc} Drains the remaining source when there are no more entries.
	 */
	public ZipEntry getNextEntry() throws IOException {
		ZipEntry entry = super.getNextEntry();
		if (entry == null) {
			drain();
		}
		return entry;
	}

	/**
	 * Drains the remaining source, then closes.
	 */
	public void close() throws IOException {
		try {
			drain();
		} finally {
			super.close();
		}
	}

	/** Reads the source to its end; read errors are ignored. */
	private void drain() {
		if (in == null) {
			return;
		}
		byte[] buffer = new byte[4096];
		try {
			while (in.read(buffer) != -1) {
				// discard
			}
		} catch (IOException e) {
			// the source is broken or closed, so nothing can block on it
		}
	}
}
