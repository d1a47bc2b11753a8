package com.lanrarix.document;

import com.lanrarix.template.store.TemplateIdentifier;

/** Used to store details of a coordinated file creation request result */
public class CoordinatedRenderResult extends DocumentRenderResultBase {

    /** Indicates whether a pad to even page was requested */
    private boolean padToEvenPageRequested;

    /** Indicates whether a pad to odd page was requested */
    private boolean padToOddPageRequested;

    /** Indicates whether a new file was requested */
    private boolean newFileRequested;

    /**
     * Name to use for the new file; null whenever this result was built from an uncoordinated one.
     */
    private String newFileName;

    /** Indicates whether this is a save in a subsequent format */
    private boolean isSubsequentFormatSave;

    /**
     * Fully qualified constructor that builds a document render result and all
     * associated properties pertaining to a coordinated save
     */
    public CoordinatedRenderResult(long length, int documentPageCount,
            boolean errorsDetectedInDocument, TemplateIdentifier templateId,
            boolean isZip, boolean padToEvenPageRequested,
            boolean padToOddPageRequested, boolean newFileRequested,
            String newFileName, boolean isSubsequentFormatSave) {
        // The base fields are final, so only the coordination flags and file name below can change
        // after construction.
        super(length, documentPageCount, errorsDetectedInDocument, templateId,
              isZip);

        // Pad-to-even and pad-to-odd are stored independently; nothing here stops both from being
        // true at once.
        this.padToEvenPageRequested = padToEvenPageRequested;
        this.padToOddPageRequested = padToOddPageRequested;
        this.newFileRequested = newFileRequested;
        this.newFileName = newFileName;
        this.isSubsequentFormatSave = isSubsequentFormatSave;
    }

    /**
     * Convenience constructor that builds a CoordinatedRenderResult from an
     * uncoordinated result.
     */
    public CoordinatedRenderResult(DocumentRenderResult uncoordinatedResult) {

        // Copies only the base fields. Every coordination flag starts false and the new file name
        // starts null, so callers set them afterwards through the setters.
        this(uncoordinatedResult.getLength(),
             uncoordinatedResult.getDocumentPageCount(),
             uncoordinatedResult.isErrorsDetectedInDocument(),
             uncoordinatedResult.getTemplateId(), uncoordinatedResult.isZip(),
             false, false, false, null, false);
    }

    public boolean isPadToEvenPageRequested() {
        return padToEvenPageRequested;
    }

    public void setPadToEvenPageRequested(boolean padToEvenPageRequested) {
        this.padToEvenPageRequested = padToEvenPageRequested;
    }

    public boolean isPadToOddPageRequested() {
        return padToOddPageRequested;
    }

    public void setPadToOddPageRequested(boolean padToOddPageRequested) {
        this.padToOddPageRequested = padToOddPageRequested;
    }

    public boolean isNewFileRequested() {
        return newFileRequested;
    }

    public void setNewFileRequested(boolean newFileRequested) {
        this.newFileRequested = newFileRequested;
    }

    public boolean isSubsequentFormatSave() {
        return isSubsequentFormatSave;
    }

    /**
     * The setter drops the "is" prefix but sets the same isSubsequentFormatSave flag read above.
     */
    public void setSubsequentFormatSave(boolean isSubsequentFormatSave) {
        this.isSubsequentFormatSave = isSubsequentFormatSave;
    }

    public String getNewFileName() {
        return newFileName;
    }

    public void setNewFileName(String newFileName) {
        this.newFileName = newFileName;
    }
}
