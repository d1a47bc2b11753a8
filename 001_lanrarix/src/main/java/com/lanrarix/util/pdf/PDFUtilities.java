package com.lanrarix.util.pdf;

/**
 * PDF helpers an application hands to the engine through {@link PDFUtilitiesFactory}. The code
 * calls no member of it.
 */
public interface PDFUtilities {
}
