/*
 * Turns a template identifier into a directory under the store root and finds the files kept
 * inside it: the working copy "<name>.wrk", the original "<name>.orig", a serialized analysis, a
 * PNG thumbnail and an empty marker file. The constructor works out the directory once and rejects
 * ids that would land outside the root. The private accessors build each File on first use and
 * cache it in a field. Callers use one instance per operation and call cleanup in a finally block,
 * which drops every reference; the finalizer logs a warning when that was skipped.
 */
package com.lanrarix.template.store.file;

import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Path;

/**
 * Convenience class, manipulates template file access (delete, store, retrieval).
 *
 */
public class SimpleTemplateFiles {

    /** The logger. */
    private static final Logger log = LogManager.getLogger(SimpleTemplateFiles.class);

    /**
     * The marker file used to indicate that a directory must be treated as a lanrarix template
     * directory.
     */
    public static final String TEMPLATE_DIR_MARKER_FILE = ".templateMarker";

    /**
     * Fixed names are enough because every template has its own directory.
     */
    private static final String ANALYSIS_FILENAME = "analysis";
    
    private static final String THUMBNAIL_FILENAME = "thumbnail.png";

    // counter: used to generate unique identifiers
    private static long counter;

    /** Directory that holds template information. */
    protected File templateRoot;

    /**
     * Cleared by cleanup, so methods that need the name cannot be used after it.
     */
    private TemplateIdentifier templateId;
    /**
     * Each of these is null until its accessor first runs, and becomes null again after cleanup.
     */
    private File templateMarkerFile;    
    private File origTemplateFile;
    private File workingTemplateFile;
    private File analysisFile;
    private File thumbnailFile;

    /**
     * Construct.
     * @param rootDir root directory of the template store
     * @param theTemplateId id of the template we are interested in.
     */
    public SimpleTemplateFiles(File rootDir, TemplateIdentifier theTemplateId) {
        if (log.isTraceEnabled()) {
            log.trace("Root Dir: " + rootDir);
            log.trace("Template Name: " + theTemplateId.getName());
            log.trace("Template Context: " + theTemplateId.getContext());
        }

        this.templateId = theTemplateId;

        // Rejected here, before templateIdToFile reads the name to build the path.
        if (templateId == null || templateId.getName() == null) {
            throw new IllegalArgumentException("bad templateId or templateId.name");
        }

        // Work out directory name
        templateRoot = templateIdToFile(rootDir, templateId);
    }

    /**
     * The marker's presence is what isTemplateDirectory and createTemplateRoot test for.
     */
    private File templateMarkerFile() {
        if (templateMarkerFile == null) {
            templateMarkerFile = new File(templateRoot, TEMPLATE_DIR_MARKER_FILE);
        }
        return templateMarkerFile;
    }

    private File workingTemplateFile() {
        if (workingTemplateFile == null) {
            // For a template named "inv" this gives "inv.wrk" inside templateRoot.
            workingTemplateFile = new File(templateRoot, templateId.getName() + ".wrk");
        }
        return workingTemplateFile;
    }

    private File origTemplateFile() {
        if (origTemplateFile == null) {
            // For "inv" this gives "inv.orig"; the suffix is shared with FileTemplateStore.
            origTemplateFile = new File(templateRoot, templateId.getName() +
                                                      FileTemplateStore.ORIG_TEMPLATE_SUFFIX);
        }
        return origTemplateFile;
    }

    private File analysisFile() {
        if (analysisFile == null) {
            analysisFile = new File(templateRoot, ANALYSIS_FILENAME);
        }
        return analysisFile;
    }
    
    private File thumbnailFile() {
        if (thumbnailFile == null) {
            thumbnailFile = new File(templateRoot, THUMBNAIL_FILENAME);
        }
        return thumbnailFile;
    }

    /**
     * Returns the directory for the given template id
     * @param rootDir template root
     * @param templateId the template ID to find
     * @return a file (not necessarily instantiated on disk)
     */
    protected static File templateIdToFile(File rootDir, TemplateIdentifier templateId) {

        File theDir;

        // With no context, the template directory sits directly under the root.
        if (templateId.getContext() == null) {

            theDir = new File(rootDir, templateId.getName());

        } else {

            String contextPath = templateId.getContext().getPath();

            // Slashes are added only where missing, so context "a/b" and "/a/b/" with name "inv"
            // both give "/a/b/inv", which File resolves beneath rootDir.
            boolean startsWithSlash = contextPath.startsWith("/");
            boolean endsWithSlash = contextPath.endsWith("/");

            // The extra 5 leaves room for the added slashes; it only sizes the buffer.
            StringBuffer sb = new StringBuffer(contextPath.length() +
                                               templateId.getName().length() + 5);

            if (!startsWithSlash) {
                sb.append("/");
            }

            sb.append(contextPath);

            if (!endsWithSlash) {
                sb.append("/");
            }

            sb.append(templateId.getName());

            theDir = new File(rootDir, sb.toString());
        }

        // A name or context containing ".." that normalizes above the root, or onto the root
        // itself, fails here. For example, name ".." with no context resolves to the root's
        // parent.
        if (!isBelow(rootDir, theDir)) {
            throw new IllegalArgumentException("template location outside store: " + templateId);
        }

        return theDir;
    }

    /**
     * Both paths are made absolute and normalized by text alone, without resolving symlinks. The
     * target must be strictly below the base, so the base itself returns false.
     */
    private static boolean isBelow(File baseDir, File file) {
        Path base = baseDir.toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        return target.startsWith(base) && !target.equals(base);
    }

    /**
     * Tests for the directory, not the working file, so a partly written template still counts as
     * existing.
     */
    public boolean exists() {
        return templateRoot.exists();
    }

    public File getAnalysisFile() {
        return analysisFile();
    }

    public boolean analysisExists() {
        return analysisFile().exists();
    }

    public boolean workingFileExists() {
        return workingTemplateFile().exists();
    }

    public File getWorkingFile() {
        return workingTemplateFile();
    }
    
    public File getThumbnailFile() {
        return thumbnailFile();
    }

    public boolean thumbnailFileExists() {
        return thumbnailFile().exists();
    }

    public InputStream getWorkingFileInputStream() throws IOException {
        return new FileInputStream(workingTemplateFile());
    }

    public boolean origFileExists() {
        return origTemplateFile().exists();
    }

    public File getOrigFile() {
        return origTemplateFile();
    }

    public InputStream getOrigFileInputStream() throws IOException {
        return new FileInputStream(origTemplateFile());
    }

    public OutputStream getWorkingFileOutputStream() throws IOException {
        return new FileOutputStream(workingTemplateFile());
    }

    public OutputStream getOrigFileOutputStream() throws IOException {
        return new FileOutputStream(origTemplateFile());
    }

    public OutputStream getAnalysisFileOutputStream() throws IOException {
        return new FileOutputStream(analysisFile());
    }

    public InputStream getAnalysisFileInputStream() throws IOException {
        return new FileInputStream(analysisFile());
    }

    /**
     * The directory is first renamed to a unique sibling and then deleted. Once the rename
     * succeeds, the template's own path is free even if the recursive delete later stops partway.
     */
    public void clearFiles() throws IOException {

        // creative delete: rename the old directory then delete it.
        // this should minimize concurrent access problems.
        int safety = 0;
        File renamedRoot;
        do {
            StringBuffer sb = new StringBuffer();
            // The new name is the directory name plus the current millis, the static counter and a
            // random number, each separated by ".", so a collision needs all three to match.
            sb.append(templateRoot.getName()).append(String.valueOf(System.currentTimeMillis())).append(".").append(String.valueOf(counter++)).append(".").append(String.valueOf((long)(Math.random() * 1.240235345345345E15)));
            String newName = sb.toString();
            renamedRoot = new File(templateRoot.getParent(), newName);
        } while (safety++ < 10 && renamedRoot.exists());

        // After ten tries that all hit an existing name, the method gives up before touching
        // anything.
        if (renamedRoot.exists()) {
            throw new IOException("can't create a safe delete point");
        }

        // If the rename fails, for example because another process holds the directory, nothing
        // has been deleted yet.
        if (!templateRoot.renameTo(renamedRoot)) {
            String msg = "Unable to clear away old template [ " +
                         templateRoot.toString() + "]. In use?";
            log.error(msg);
            throw new IOException(msg);
        }
        // A partial delete only logs a warning; leftovers stay under the renamed path, not the
        // template's path.
        boolean allDeleted = FileUtilities.deleteRecursively(renamedRoot);

        if (!allDeleted) {
            log.warn("Could not delete entire template:" + renamedRoot.getPath());
        }
    }

    /**
     * Idempotent: once the marker exists, the call returns at once. Because the marker is written
     * last, a directory counts as a template only after its creation succeeded.
     */
    public void createTemplateRoot() throws IOException {
        //
        // Nothing to do if the template root has already been created.
        //
        if (templateMarkerFile().exists()) {
            return;
        }
        
        // The return value is ignored; the existence check below also covers a directory that
        // already existed.
        templateRoot.mkdirs();

        if (!templateRoot.exists()) {
            throw new IOException("Unable to create template in " +
                                  templateRoot.getPath());
        }

        // add template marker file
        FileOutputStream templateMarkerStream = new FileOutputStream(templateMarkerFile());

        // The marker stays empty, since only its presence matters.
        templateMarkerStream.close();
    }

    /**
     * Sizes and times are read from disk at call time. The accessors never return null, so the -1
     * branches are not reached. A missing file reports length and time as 0, as for a template
     * stored without a separate .orig.
     */
    public TemplateDetails getTemplateDetails(TemplateAnalysis analysis) {

        File origTemplateFile = origTemplateFile();
        File workingTemplateFile = workingTemplateFile();

        long origFileSize = origTemplateFile != null ? origTemplateFile.length() : -1;
        long origFileLastModified = origTemplateFile != null ? origTemplateFile.lastModified() : -1;

        long wrkFileSize = workingTemplateFile != null ? workingTemplateFile.length() : -1;
        long wrkFileLastModified = workingTemplateFile != null ? workingTemplateFile.lastModified() : -1;

        // The thumbnail File is passed whether or not a thumbnail exists on disk.
        TemplateDetails details = new TemplateDetails(templateId,
                origFileSize, origFileLastModified,
                wrkFileSize, wrkFileLastModified,
                analysis,
                thumbnailFile());

        return details;
    }

    /**
     * Only drops the in-memory references; nothing on disk changes.
     */
    public void cleanup() {
        // free some stuff
        templateRoot = null;
        templateId = null;
        origTemplateFile = null;
        workingTemplateFile = null;
        analysisFile = null;
        thumbnailFile = null;
        templateMarkerFile = null;

    }

    /** {@inheritDoc} */
    @Override
    protected void finalize() 
        throws Throwable {
        // The marker field is not part of this check.
        if (templateRoot != null
                || templateId != null
                || origTemplateFile != null
                || workingTemplateFile != null
                || analysisFile != null
                || thumbnailFile != null)  {

            log.warn("Cleanup in finalizer");
            cleanup();
        }
      super.finalize();
    }

    /**
     * @param file Directory to check
     * @return true if the dir is a template directory.
     * @throws IOException if there is a file IO problem.
     */
    public static boolean isTemplateDirectory(File file) throws IOException {
        // A directory without a readable marker is not a template, so the store's listing recurses
        // into it as a context instead.
        return file.isDirectory() &&
               new File(file, TEMPLATE_DIR_MARKER_FILE).canRead();
    }

}
