package com.lanrarix.document;

/**
 * The result returned after document conversion.
 */
public class DocumentConversionResult {

	// the length of the output file
	private final long length;
	
		// the number of output pages
	private final int pages;
	
	/**
	 * Constructor
	 * @param length the length of the output file
	 * @param pages the number of output pages
	 */
	public DocumentConversionResult(long length, int pages) {
		// When DocumentConverter converts to several outputs, these hold totals across all of the
		// output files.
		this.length = length;
		this.pages = pages;
	}
	
	/** @return the length of the output file */
	public long getLength() {
		return length;
	}
	
	/** @return the number of pages in the output file */
	public int getPageCount() {
		return pages;
	}
}
