package com.lanrarix.util.pdf;

/**
 * Holds the provider of the {@link PDFUtilities} set by the application.
 */
public class PDFUtilitiesFactory {

    private static volatile PDFUtilitiesProvider provider;

    public static void setPdfUtilitiesFactoryProvider(PDFUtilitiesProvider pdfUtilitiesProvider) {
        provider = pdfUtilitiesProvider;
    }
}
