package com.lanrarix.util.pdf;

/**
 * Supplies the {@link PDFUtilities} in use.
 */
public interface PDFUtilitiesProvider {

    PDFUtilities get();
}
