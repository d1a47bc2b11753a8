package com.lanrarix.util.image;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Determines whether the supplied value is a PDF. Accepts an
 * {@link ImageInfoProvider} as a delegate to call if the format is not found.
 * It sniffs the beginning of the stream to look for typical PDF header.
 * 
 * @see ImageInfoProvider
 * 
 */
public class PdfAwareImageInfo implements ImageInfoProvider {
	private static final Logger log = LogManager.getLogger(PdfAwareImageInfo.class);

	private ImageInfoProvider delegate;

	private boolean isPdf;

	private int width;

	private int height;

	/**
	 * Creates a new instance, delegating requests for image data to the supplied
	 * delegate.
	 * 
	 * @param delegate
	 */
	public PdfAwareImageInfo(ImageInfoProvider delegate) {
		this.delegate = delegate;
	}

	/**
	 * Sets the input stream to use for calls to {@link #check()}. It sniffs to see
	 * if it looks like a PDF
	 * 
	 * @param in InputStream
	 */
	public void setInput(InputStream in) {
		if (in != null) {
			BufferedInputStream peekable = new BufferedInputStream(in);
			try {
				char[] buffer = new char[1024];
				peekable.mark(buffer.length);
				// The reader is left open on purpose. Closing it would close the wrapped stream,
				// which is handed on below.
				@SuppressWarnings("resource")
				InputStreamReader reader = new InputStreamReader(peekable, "UTF-8");
				int len = reader.read(buffer);
				// Rewinds so that whoever consumes the stream next starts at the first byte.
				peekable.reset();
				if (len > 0) {
					// The search ignores case and looks anywhere in the first 1024 chars, so a
					// "%PDF-" header matches.
					isPdf = looksLikePdf(new String(buffer, 0, len));
				} else {
					isPdf = false;
				}
				// A PDF is never given to the delegate, so the delegate's dimensions do not apply
				// to it.
				if (!isPdf) {
					delegate.setInput(peekable);
				}
			} catch (IOException e) {
				// On failure, isPdf keeps its previous value and the delegate gets no new input.
				log.warn("Unable to restore image stream", e);
			}
		} else {
			isPdf = false;
		}
	}

	/**
	 * If the input stream looks like a PDF it returns true, else it delegate
	 * {@link ImageInfoProvider#check()}.
	 * 
	 * @see ImageInfoProvider#check()
	 * @return true if it is a image file, false otherwise
	 */
	public boolean check() throws IOException {
		return isPdf ? readPdf() : delegate.check();
	}

	/**
	 * Returns the delegate's {@link #getWidth()} method or our internal value
	 * depending on whether the image is a PDF.
	 * 
	 * @see ImageInfoProvider#getWidth()
	 * @return the width
	 */
	public int getWidth() {
		return isPdf ? width : delegate.getWidth();
	}

	/**
	 * Returns the delegate's {@link #getHeight()} method or our internal value
	 * depending on whether the image is a PDF.
	 * 
	 * @see ImageInfoProvider#getHeight()
	 * @return the height
	 */
	public int getHeight() {
		return isPdf ? height : delegate.getHeight();
	}

	/**
	 * Simple check whether the start of the stream contains a PDF marker.
	 * 
	 * @param firstPartOfStream text
	 * 
	 * @return true if looks like the text from the peek into the PDF input stream
	 */
	private boolean looksLikePdf(String firstPartOfStream) {
		boolean value = firstPartOfStream.toLowerCase().indexOf("%pdf") != -1;
		return value;
	}

	/**
	 * Fake up the images dimensions.
	 * 
	 * @return true, since we cannot fail this check
	 * @throws IOException
	 */
	private boolean readPdf() throws IOException {
		// This is a fixed 1 x 1 placeholder; no PDF content is read.
		width = height = Integer.valueOf(1);
		return true;
	}

}
