/*
 * Operations a converter needs from an office instance: load a document by URL into a handle,
 * update its table of contents, insert other files at bookmarks, count its pages, save it in a
 * target format with extra parameters, and close it. Each document operation may throw
 * ConversionServiceFailureException, while shutdown and getEngineVersionInfo declare no checked
 * exception.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionServiceFailureException;
import com.lanrarix.util.BootstrapUtilities;

import java.util.Map;

public interface OpenOfficeConnection {

    public OODocumentHandle loadDocument(String loadUrl) throws ConversionServiceFailureException;

    /**
     * params carries extra save settings as a raw Map, passed alongside the target format.
     */
    public void saveDocument(OODocumentHandle document, String saveUrl, ConversionFormat targetFormat, Map params) throws ConversionServiceFailureException;

    public void closeDocument(OODocumentHandle document) throws ConversionServiceFailureException;

    public void updateTOC(OODocumentHandle document) throws ConversionServiceFailureException;

    /**
     * Replaces the specified bookmark with the contents of the fileToInsert
     */
    public void insertDocumentAtBookmark(OODocumentHandle destinationDocument, String fileToInsert, String bookmark, boolean pageBreakBefore, boolean pageBreakAfter, String matchDestinationStylesSet, boolean insertContents, boolean insertHeadersAndFooters, boolean useDestinationStyles) throws ConversionServiceFailureException;

    /**
     * Returns the number of pages in the document
     */
    public int getPageCount(OODocumentHandle document) throws ConversionServiceFailureException;

    public void shutdown();

    public BootstrapUtilities.EngineVersion getEngineVersionInfo();

}
