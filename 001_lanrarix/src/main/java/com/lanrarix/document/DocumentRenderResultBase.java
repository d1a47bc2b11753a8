package com.lanrarix.document;

import com.lanrarix.template.store.TemplateIdentifier;

/**
 * Common render results generator class used by DocumentRenderResult and
 * CoordinatedRenderResult.
 * 
 */
public class DocumentRenderResultBase {

    // the length of the output file
    private final long length;

    // the number of output pages
    private final int documentPageCount;

    // whether the document contained errors
    private final boolean errorsDetectedInDocument;

    // the templateId of the template used
    private final TemplateIdentifier templateId;

    // the zip flag, which is true if this render result is a zipped
    // archive of multiple files
    private final boolean isZip;

    /** Fully qualified constructor */
    public DocumentRenderResultBase(final long length,
            final int documentPageCount,
            final boolean errorsDetectedInDocument,
            final TemplateIdentifier templateId, final boolean isZip) {

        // All fields are final with no setters, so a base result is fixed once built. templateId
        // is stored as given and may be null.
        this.length = length;
        this.documentPageCount = documentPageCount;
        this.errorsDetectedInDocument = errorsDetectedInDocument;
        this.templateId = templateId;
        this.isZip = isZip;
    }

    /** @return the length of the output file */
    public long getLength() {
        return length;
    }

    /** @return the number of pages in the output file */
    public int getDocumentPageCount() {
        return documentPageCount;
    }

    /**
     * Tells whether the rendering detected data or insertions errors within the
     * document. This flag is true in this scenario, else it is false.
     */
    public boolean isErrorsDetectedInDocument() {
        return errorsDetectedInDocument;
    }

    /** @return the templateId of the template used */
    public TemplateIdentifier getTemplateId() {
        return templateId;
    }

    /**
     * @return true if the render result is a Zip of several files else false
     */
    public boolean isZip() {
        // This flag is recorded as supplied; nothing in this class checks it against the length or
        // page count.
        return isZip;
    }
}
