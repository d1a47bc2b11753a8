package com.lanrarix.web.service.rest.render;

import com.lanrarix.util.pdf.PDFUtilities;

/**
 * The web service's PDF utilities, handed to the engine's PDFUtilitiesFactory by
 * WebServerContext.setContext. No member of PDFUtilities is called by the code.
 */
public class RenderPdfUtilities implements PDFUtilities {
}
