/*
 * Keeps an ordered list of PopulatedFile records and manages their lifetime and transfer; each
 * record pairs a bookmark name with an absolute file, flags and shared AtomicBoolean markers.
 * Files are added through the add overloads and read back as an array copy. They are finally
 * deleted by cleanup, which skips records marked neverDelete and then drops the list, so cleanup
 * must be the last call on a collection. Before serialization, setStreamingFiles decides per
 * record whether writeExternal sends the file bytes or only the path; readExternal mirrors that
 * choice, writing streamed bytes to a new temporary file and keeping path-only files from being
 * deleted.
 */
package com.lanrarix.template.population;

import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;

import java.io.Externalizable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;

public class PopulatedFilesCollection implements Serializable {

    /**
     * Chunk size for copying file contents in both directions, read once at class load from a
     * property and 4096 bytes when the property is unset.
     */
    private static final int BUFFER_SIZE = DMProperties.getInt("lanrarix.stream.buffer.size", 4096);
    /**
     * Raw list of PopulatedFile in insertion order; cleanup sets it to null.
     */
    protected ArrayList populatedFiles = new ArrayList();

    public PopulatedFile add(final String bookmarkName, final File file, final boolean neverDelete,
                             final String markerLineToRemove, final AtomicBoolean populationInjectedLeadingParaForMasterStyles,
                             final AtomicBoolean populationInjectedTrailingParaForSinglePageSubTemplate) {
        // Shorthand that marks the new record as not being a template.
        return add(bookmarkName, file, neverDelete, false, markerLineToRemove, populationInjectedLeadingParaForMasterStyles,
                populationInjectedTrailingParaForSinglePageSubTemplate);
    }

    public PopulatedFile add(final String bookmarkName, File file, final boolean neverDelete,
                             final boolean isTemplate, final String markerLineToRemove,
                             final AtomicBoolean populationInjectedLeadingParaForMasterStyles,
                             final AtomicBoolean populationInjectedTrailingParaForSinglePageSubTemplate) {

        // Relative paths are resolved against the current working directory now, so the path later
        // sent by writeExternal and deleted by cleanup stays fixed.
        if (!file.isAbsolute()) {
            // store the file with an absolute path
            file = new File(file.getAbsolutePath());
        }
        final PopulatedFile f = new PopulatedFile(
                bookmarkName,
                file,
                neverDelete,
                markerLineToRemove,
                populationInjectedLeadingParaForMasterStyles,
                populationInjectedTrailingParaForSinglePageSubTemplate);
        // isTemplate is not a constructor argument, so it is set right after construction and
        // before the record joins the list.
        f.setIsTemplate(isTemplate);
        add(f);
        return f;
    }

    public void add(final PopulatedFile f) {
        populatedFiles.add(f);
    }

    public void clear() {
        populatedFiles.clear();
    }

    public int size() {
        return populatedFiles.size();
    }

    /**
     * Returns a new array on each call; changing the array does not alter the collection, though
     * the records themselves are shared.
     */
    public PopulatedFile[] getFiles() {
        final PopulatedFile[] populatedFileArray = new PopulatedFile[populatedFiles.size()];
        populatedFiles.toArray(populatedFileArray);
        return populatedFileArray;
    }

    public String toString() {
        final StringBuffer sb = new StringBuffer();
        sb.append("populatedFiles:");
        if (populatedFiles.size() == 0) {
            sb.append("<none>");
        } else {
            sb.append("[");
            for (final Iterator it = populatedFiles.iterator(); it.hasNext(); ) {
                sb.append(((PopulatedFile) it.next()).toString());
                if (it.hasNext())
                    sb.append(",");
            }
            sb.append("]");
        }
        return sb.toString();
    }

    /**
     * Clean all files
     */
    public void cleanup() {
        // The null check makes a second cleanup a no-op. After cleanup, add, size, clear, getFiles
        // and toString reach the null list and throw NullPointerException.
        if (populatedFiles != null) {
            for (final Iterator it = populatedFiles.iterator(); it.hasNext(); ) {
                ((PopulatedFile) it.next()).cleanup();
            }
            populatedFiles = null;
        }
    }

    /**
     * Clean all files in the given collection.
     */
    public static void cleanup(final PopulatedFilesCollection collection) {
        if (collection != null) {
            collection.cleanup();
        }
    }

    /**
     * Sets the flag whether populated files should be streamed or not.
     *
     * @param streamingFiles File's content is streamed as byte-stream if set <code>true</code>; otherwise, if set
     * <code>false</code> just the filepath is sent (and no content)
     */
    public void setStreamingFiles(final boolean streamingFiles) {
        // Only records present now are updated; records added afterwards keep streamFileContents
        // at false.
        if (populatedFiles != null && !populatedFiles.isEmpty()) {
            for (final Iterator it = populatedFiles.iterator(); it.hasNext(); ) {
                ((PopulatedFile) it.next()).setStreamFileContents(streamingFiles);
            }
        }
    }

    /**
     * Externalizable, so its own readExternal and writeExternal define the wire format. Fields
     * they do not write, such as neverDelete, streamFileContents and the transient ones, start at
     * their defaults in a received copy, except that readExternal sets neverDelete for path-only
     * files.
     */
    public static class PopulatedFile implements Externalizable {

        protected String bookmarkName;
        protected File file;
        protected boolean neverDelete;
        protected boolean streamFileContents;
        protected boolean isTemplate;
        /**
         * Name of the file at creation; on the receiving side it is the only source of the
         * extension, because a streamed copy gets a temporary name.
         */
        protected String origFileName;
        protected String markerLineToRemove;
        /**
         * Flag objects held by reference, so every holder of the same AtomicBoolean sees updates;
         * a deserialized copy holds its own new instances.
         */
        protected AtomicBoolean populationInjectedLeadingParaForMasterStyles;
        protected AtomicBoolean populationInjectedTrailingParaForSingleLineSubTemplate;
        protected TemplateIdentifier basedOnTemplateId;
        /**
         * This flag and the ones below are never written by writeExternal, so they only exist in
         * the local process.
         */
        protected transient boolean isBeingCoordinated;
        protected transient boolean padToEvenPageRequested;     // force the population phase to add the even page
        protected transient boolean padToOddPageRequested;      // force the population phase to add the odd page

        // force the population phase to add the new file
        protected transient boolean newFileRequested;
        protected transient String newFileName;

        /**
         * Public no-argument constructor needed by Externalizable deserialization, which then
         * fills the fields through readExternal.
         */
        public PopulatedFile() {
        }

        public PopulatedFile(final String bookmarkName, final File file,
                             final boolean neverDelete, final String markerLineToRemove,
                             final AtomicBoolean populationInjectedLeadingParaForMasterStyles,
                             final AtomicBoolean populationInjectedTrailingParaForSingleLineSubTemplate) {
            this.bookmarkName = bookmarkName;
            this.file = file;
            // Requires a non-null file; the name is captured here so the original name survives
            // the file being replaced by a temporary copy.
            this.origFileName = file.getName();
            this.neverDelete = neverDelete;
            this.markerLineToRemove = markerLineToRemove;
            this.populationInjectedLeadingParaForMasterStyles = populationInjectedLeadingParaForMasterStyles;
            this.populationInjectedTrailingParaForSingleLineSubTemplate = populationInjectedTrailingParaForSingleLineSubTemplate;
        }

        public String getBookmarkName() {
            return bookmarkName;
        }

        public File getFile() {
            return this.file;
        }

        public boolean isTemplate() {
            return isTemplate;
        }

        public String getOrigFileName() {
            return origFileName;
        }

        public void setIsTemplate(final boolean isTemplate) {
            this.isTemplate = isTemplate;
        }

        public TemplateIdentifier getBasedOnTemplateId() {
            return basedOnTemplateId;
        }

        public void setBasedOnTemplateId(final TemplateIdentifier basedOnTemplateId) {
            this.basedOnTemplateId = basedOnTemplateId;
        }

        public String toString() {
            return bookmarkName + ":" + (file == null ? "<null>" : file.getPath());
        }

        private void cleanup() {
            // neverDelete protects files this collection does not own, such as path-only files
            // received by readExternal.
            if (!neverDelete) {
                FileUtilities.delete(file);
            }
        }

        /**
         * Private, so only the enclosing collection's setStreamingFiles changes it.
         */
        private void setStreamFileContents(final boolean stream) {
            streamFileContents = stream;
        }

        public String getMarkerLineToRemove() {
            return markerLineToRemove;
        }

        public AtomicBoolean getPopulationInjectedLeadingParaForMasterStyles() {
            return populationInjectedLeadingParaForMasterStyles;
        }

        public AtomicBoolean getPopulationInjectedTrailingParaForSingleLineSubTemplate() {
            return populationInjectedTrailingParaForSingleLineSubTemplate;
        }

        public boolean isPadToEvenPageRequested() {
            return padToEvenPageRequested;
        }

        public void setPadToEvenPageRequested(final boolean padToEvenPageRequested) {
            this.padToEvenPageRequested = padToEvenPageRequested;
        }

        public boolean isPadToOddPageRequested() {
            return padToOddPageRequested;
        }

        public void setPadToOddPageRequested(final boolean padToOddPageRequested) {
            this.padToOddPageRequested = padToOddPageRequested;
        }

        public boolean isNewFileRequested() {
            return newFileRequested;
        }

        public void setNewFileRequested(final boolean newFileRequested) {
            this.newFileRequested = newFileRequested;
        }

        public String getNewFileName() {
            return newFileName;
        }

        public void setNewFileName(final String newFileName) {
            this.newFileName = newFileName;
        }

        public boolean isBeingCoordinated() {
            return isBeingCoordinated;
        }

        public void setBeingCoordinated(final boolean isBeingCoordinated) {
            this.isBeingCoordinated = isBeingCoordinated;
        }

        /**
         * Reads fields in exactly the order writeExternal writes them, so any change on one side
         * must be mirrored on the other.
         */
        public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
            bookmarkName = (String) in.readObject();
            isTemplate = in.readBoolean();
            origFileName = (String) in.readObject();
            markerLineToRemove = (String) in.readObject();
            populationInjectedLeadingParaForMasterStyles = (AtomicBoolean) in.readObject();
            populationInjectedTrailingParaForSingleLineSubTemplate = (AtomicBoolean) in.readObject();
            final String templatePath = (String) in.readObject();
            // The template id travels as its full path string and is rebuilt here; null stays
            // null.
            basedOnTemplateId = (templatePath != null) ? TemplateIdentifier.fromPath(templatePath) : null;
            final boolean streamInFileContents = in.readBoolean();
            if (streamInFileContents) {
                // Example: if the extension helper yields docx, the temp suffix becomes ext.docx;
                // with the property false or no extension it is just ext.
                final boolean preserveExtension = DMProperties.getBoolean("lanrarix.converter.remote.file.transfer.preserveExtensions", true);
                final String extension = preserveExtension ? FileUtilities.getFilenameExtension(origFileName) : "";
                final String tempFileNameSuffix = "ext" + ("".equals(extension) ? "" : "." + extension);
                // The new temp file keeps neverDelete at false, so cleanup later deletes this
                // received copy.
                file = FileUtilities.createTempFile("dm_", tempFileNameSuffix);
                final byte[] buffer = new byte[BUFFER_SIZE];
                int len;
                final FileOutputStream out = new FileOutputStream(file);
                try {
                    // Copies until read returns -1, so it depends on the file bytes being the last
                    // data writeExternal writes for this object.
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.flush();
                } finally {
                    FileUtilities.close(out);
                }
            } else {
                final String filename = (String) in.readObject();
                file = new File(filename);
                // the file is only referenced by path and stays owned by the sending side
                neverDelete = true;
            }
        }

        /**
         * The field order here defines the wire format read by readExternal, and the boolean
         * written before the contents tells the reader which branch to take.
         */
        public void writeExternal(final ObjectOutput out) throws IOException {
            out.writeObject(bookmarkName);
            out.writeBoolean(isTemplate);
            out.writeObject(origFileName);
            out.writeObject(markerLineToRemove);
            out.writeObject(populationInjectedLeadingParaForMasterStyles);
            out.writeObject(populationInjectedTrailingParaForSingleLineSubTemplate);
            out.writeObject(basedOnTemplateId == null ? null : basedOnTemplateId.getFullPath());
            out.writeBoolean(streamFileContents);
            if (streamFileContents) {
                final byte[] buffer = new byte[BUFFER_SIZE];
                int len;
                // The file must still exist when the object is written, so cleanup must not run on
                // streaming records before serialization.
                final FileInputStream in = new FileInputStream(file);
                try {
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    out.flush();
                } finally {
                    FileUtilities.close(in);
                }
            } else {
                // not streaming: send only the file path
                out.writeObject(file.getPath());
            }
        }
    }
}
