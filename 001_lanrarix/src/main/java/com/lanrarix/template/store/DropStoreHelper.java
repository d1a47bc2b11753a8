package com.lanrarix.template.store;

import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.TemplateValidationResult;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.MD5Utilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.ZipValiationUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Support for loading templates into a <code>TemplateStore</code> from the local file system directly.
 * Zip and jar archives can also be processed.
 */
public class DropStoreHelper {

    /** The log... */
    private static final Logger log = LogManager.getLogger(DropStoreHelper.class);

    /** Whether to check timestamps when deciding to skip re-imports */
    private static final boolean PROPERTY_COMPARE_WITH_TIMESTAMPS = DMProperties.getBoolean("lanrarix.store.dropstore.compareWithTimestamps",
            true);

    /** Whether to continue when hitting an error. */
    private static final boolean PROPERTY_CONTINUE_ON_ERROR = DMProperties
            .getBoolean("lanrarix.store.dropstore.error.continue", true);

    /**
     * Comma-separated extensions without dots, matched case-insensitively.
     */
    private static final String DEFAULT_RECOGNISED_EXTENSIONS = "dot,doc,odt,odf,docx,rtf";

    private static final String PROP_NAME_EXTENSIONS = "lanrarix.store.dropstore.template.extensions";

    static final String PROP_ZIP_SLIP_CHECK_ENABLED = "lanrarix.zipSlipValidation.enabled";

    static final String PROP_ZIP_SLIP_CHECK_ABS_PATH_ALLOWED = "lanrarix.zipSlipValidation.absolutePathAllowed";


    private static final Set TEMPLATE_EXTENSIONS = new HashSet();

    static {
        // Read once at class load. An empty value leaves the set empty, so no file is ever
        // recognised as a template.
        String extensions = DMProperties.getString(PROP_NAME_EXTENSIONS, DEFAULT_RECOGNISED_EXTENSIONS);
        if (StringUtilities.isEmpty(extensions)) {
            log.error("No Template Extensions configured for the Drop Store Helper.  It will not load templates");
        } else {
            String[] extensionArray = extensions.split(",");
            for (int i = 0; extensionArray != null && i < extensionArray.length; i++) {
                // Extensions are lower-cased to match the lower-cased comparison in
                // isTemplateFileName. They are not trimmed, so a space after a comma becomes part
                // of the extension.
                TEMPLATE_EXTENSIONS.add(extensionArray[i].toLowerCase());
            }
        }
    }

    /**
     * The archive path check is on by default, and absolute entry paths are refused unless
     * enabled. Both are read once per instance.
     */
    private final boolean zipSlipCheckEnabled =
            DMProperties.getBoolean(PROP_ZIP_SLIP_CHECK_ENABLED, true);
    private final boolean zipSlipAbsPathAllowed =
            DMProperties.getBoolean(PROP_ZIP_SLIP_CHECK_ABS_PATH_ALLOWED, false);
    /** The template store to process templates into */
    private final TemplateStore store;

    /**
     * Construct the helper to load templates into the given store
     *
     * @param store
     *                 the store to process templates into
     */
    public DropStoreHelper(TemplateStore store) {
        this.store = store;
    }

    /**
     * Process the given directory recursively, registering any new or modified templates found in it, its
     * subdirectories and any zip and jar files.
     *
     * @param dropDirectory
     *                 Directory to process templates from
     * @throws IOException
     *                  if there is an error reading templates
     * @throws ConversionException
     *                 if an error occurs during template conversion
     * @throws ConverterPoolException
     *                 if an error occurs during template conversion
     * @throws TemplateStoreException
     *                 if an error processes storing template
     * @throws NoConvertersRunningException
     *                 if no converters are running
     * @see #processJarOrZipFile(File)
     */
    public void process(File dropDirectory) throws IOException, ConversionException, ConverterPoolException, TemplateStoreException, NoConvertersRunningException {
        // Recursive, into the store root.
        this.process(dropDirectory, true);
    }

    /**
     * Process the given directory, registering any new or modified templates within the given <code>storeContext</code> of
     * the <code>TemplateStore</code>. Any archives (zip/jar files) found under the <code>dropDirectory</code> will also be
     * processed.
     *
     * @param dropDirectory
     *                 Directory to process templates from
     * @param storeContext
     *                 Context within the <code>TemplateStore</code> to process templates into
     * @throws IOException
     *                  if there is an error reading templates
     * @throws NoConvertersRunningException
     *                 if an error converting templates
     * @throws com.lanrarix.template.TemplateStoreException
     *                 if an error storing templates
     *                 if an error storing zip files
     * @see #processJarOrZipFile(File)
     */
    public void process(File dropDirectory, TemplateContext storeContext) throws TemplateStoreException, IOException, NoConvertersRunningException {
        // Always recursive.
        this.processDirectory(dropDirectory, storeContext, true, PROPERTY_CONTINUE_ON_ERROR);
    }

    /**
     * Process the given directory and (if <code>isRecursive</code> is specified), registering any new or modified templates
     * within the given <code>storeContext</code> of the <code>TemplateStore</code>. Any archives (zip/jar files) under the
     * <code>dropDirectory</code> and subdirectories will also be processed.
     *
     * @param dropDirectory
     *                 Directory to process templates from
     * @param storeContext
     *                 Context within the <code>TemplateStore</code> to process templates into
     * @throws IOException
     *                  if there is an error reading templates
     * @throws NoConvertersRunningException
     *                 if an error converting templates
     * @throws com.lanrarix.template.TemplateStoreException
     *                 if an error storing templates
     *                 if an error storing zip files
     * @see #processJarOrZipFile(File)
     */
    public void process(File dropDirectory, TemplateContext storeContext, boolean isRecursive) throws TemplateStoreException, IOException, NoConvertersRunningException {
        this.processDirectory(dropDirectory, storeContext, isRecursive, PROPERTY_CONTINUE_ON_ERROR);
    }

    /**
     * Process the given directory, registering any new or modified templates in the drop root directory (subdirectories
     * and ZIP or JAR files are only processed when recursive)
     *
     * @param dropDirectory
     *                 Directory to process templates from
     * @param isRecursive
     *                 Descend any subdirectories also looking for templates
     * @throws IOException
     *                  if there is an error reading templates
     * @throws TemplateStoreException
     *                 if an error processes storing template
     * @throws NoConvertersRunningException
     *                 if no converters are running
     * @see #processJarOrZipFile(File)
     */
    public void process(File dropDirectory, boolean isRecursive) throws TemplateStoreException, IOException, NoConvertersRunningException {
        // A null context means the store root. Subdirectories are stored under contexts named
        // after them.
        this.processDirectory(dropDirectory, null, isRecursive, PROPERTY_CONTINUE_ON_ERROR);
    }

    /**
     * Process the given directory, registering any new or modified templates in the drop root directory (subdirectories
     * and ZIP or JAR files are only processed when recursive)
     *
     * @param dropDirectory
     *                 Directory to process templates from
     * @param storeContext
     *                 Context within the <code>TemplateStore</code> to process templates into
     * @param isRecursive
     *                 Descend any subdirectories also looking for templates
     * @param continueOnError
     *                 Continue processing other files if individual file errors occur
     * @throws IOException
     *                  if there is an error reading templates
     * @throws TemplateStoreException
     *                 if an error processes storing template
     * @throws NoConvertersRunningException
     *                 if no converters are running
     * @see #processJarOrZipFile(File, TemplateContext, boolean)
     */
    public void processDirectory(File dropDirectory, TemplateContext storeContext, boolean isRecursive, boolean continueOnError) throws TemplateStoreException, IOException, NoConvertersRunningException {
        // The directory must exist, be a directory and be readable. Otherwise nothing is processed
        // and a TemplateStoreException is thrown.
        if (dropDirectory == null || !dropDirectory.exists()) {
            throw new TemplateStoreException("Template source directory does not exist: " + (dropDirectory == null ? "<null>" : dropDirectory.getCanonicalPath()));
        }
        if (!dropDirectory.isDirectory()) {
            throw new TemplateStoreException("Given source is not a directory:" + dropDirectory.getCanonicalPath());
        }
        if (!dropDirectory.canRead()) {
            throw new TemplateStoreException("Cannot read given source directory:" + dropDirectory.getCanonicalPath());
        }
        File currentFile = null;
        // Cached so the per-file trace checks don't query the logger each time.
        boolean isTraceEnabled = log.isTraceEnabled();
        if (isTraceEnabled) {
            log.trace("Drop directory: " + dropDirectory.getCanonicalPath());
        }
        File[] files = dropDirectory.listFiles(new FileFilter() {
            public boolean accept(File pathname) {
                // Directories and archives pass the filter only when recursive. Other files pass
                // only with a recognised template extension.
                if (pathname.isDirectory() || DropStoreHelper.isJarOrZipFile(pathname)) {
                    return isRecursive;
                }
                return isTemplateFileName(pathname.getName());
            }
        });
        // listFiles returns null on an I/O error, and that is treated as an empty directory.
        if (files == null) {
            return;
        }
        if (isTraceEnabled) {
            log.trace("Number of files: " + files.length);
        }
        for (int i = 0; i < files.length; i++) {
            try {
                // The file is assigned inside the try so the handlers below delete and report the
                // entry that failed.
                currentFile = files[i];
                if (currentFile.isDirectory()) {
                    if (isRecursive) {
                        TemplateContext newContext = null;
                        if (storeContext == null) {
                            newContext = new TemplateContext(currentFile.getName());
                        } else {
                            // Nested directories extend the context with the platform separator,
                            // so "a" holding directory "b" becomes "a" + separator + "b".
                            newContext = new TemplateContext(storeContext + File.separator + currentFile.getName());
                        }
                        processDirectory(currentFile, newContext, isRecursive, continueOnError);
                    }
                } else if (isJarOrZipFile(currentFile)) {
                    if (isRecursive) {
                        this.processJarOrZipFile(currentFile, storeContext, continueOnError);
                    }
                } else if (isTemplate(currentFile)) {
                    if (isNewOrModified(currentFile, currentFile.getName(), storeContext)) {
                        log.info("Processing: " + currentFile);
                        this.store(currentFile.getName(), currentFile, storeContext);
                        log.info("Registered: " + currentFile);
                    } else {
                        if (isTraceEnabled) {
                            log.trace("Ignoring: " + currentFile + " -->  Not new or modified.");
                        }
                    }
                } else {
                    if (isTraceEnabled) {
                        log.trace("Ignoring: " + currentFile + " -->  Not a template.");
                    }
                }
            } catch (IOException e) {
                handleException(currentFile, storeContext, e);
                // IOException and TemplateStoreException are rethrown as they are. The converter
                // exceptions below are wrapped because this method does not declare them.
                if (!continueOnError) {
                    throw e;
                }
            } catch (ConversionException e) {
                handleException(currentFile, storeContext, e);
                if (!continueOnError) {
                    throw new TemplateStoreException("Unable to process template", e);
                }
            } catch (ConverterPoolException e) {
                handleException(currentFile, storeContext, e);
                if (!continueOnError) {
                    throw new TemplateStoreException("Unable to process template", e);
                }
            } catch (TemplateStoreException e) {
                handleException(currentFile, storeContext, e);
                if (!continueOnError) {
                    throw e;
                }
            }
        }
    }

    /**
     * Process the given jar/zip file
     *
     * @param file
     *                 File to process
     * @throws IOException
     *                  if there is an error reading templates
     * @throws ConversionException
     *                 if there is an error converting the template
     * @throws ConverterPoolException
     *                 if there is an error accessing the required converter
     * @throws TemplateStoreException
     *                 if an error processes storing template
     * @throws NoConvertersRunningException
     *                 if no converters are running
     */
    public void processJarOrZipFile(File file) throws NoConvertersRunningException, IOException, ConversionException, ConverterPoolException, TemplateStoreException {
        this.processJarOrZipFile(file, null, PROPERTY_CONTINUE_ON_ERROR);
    }

    /**
     * Process the given jar/zip file
     *
     * @param file
     *                 File to process
     * @param storeContext
     *                 Context within the <code>TemplateStore</code> to process templates into
     * @param continueOnError
     *                 Continue processing other files in the zip if individual file errors occur
     * @throws IOException
     *                  if there is an error reading templates
     * @throws ConversionException
     *                 if there is an error converting the template
     * @throws ConverterPoolException
     *                 if there is an error accessing the required converter
     * @throws TemplateStoreException
     *                 if an error processes storing template
     * @throws NoConvertersRunningException
     *                 if no converters are running
     */
    public void processJarOrZipFile(File file, TemplateContext storeContext, boolean continueOnError) throws NoConvertersRunningException, IOException, ConversionException, ConverterPoolException, TemplateStoreException {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(file, ZipFile.OPEN_READ);
            Enumeration entries = zipFile.entries();
            // An empty archive returns before any temp directory is created.
            if (entries == null || !entries.hasMoreElements()) {
                return;
            }

            File tempDir = null;
            try {
                tempDir = FileUtilities.createTempDir("zip_", file.getName());
                while (entries.hasMoreElements()) {
                    String entryTemplateName = null;
                    TemplateContext entryContext = storeContext;
                    try {
                        ZipEntry entry = (ZipEntry) entries.nextElement();
                        // The path check runs on every entry before the template-name filter. A
                        // rejected entry raises an IOException that the per-entry handler below
                        // catches, so with continueOnError it is skipped and the remaining entries
                        // are still processed.
                        if (this.zipSlipCheckEnabled) {
                            String validationFail = ZipValiationUtilities.validateSafePath(entry, this.zipSlipAbsPathAllowed);
                            if (validationFail != null) {
                                throw new IOException("archive " + validationFail);
                            }
                        }
                        // Directory entries and non-template entries are skipped without
                        // extraction.
                        if (isTemplateFileName(entry.getName())) {
                            int cutoffIndex = getLastPathSeparatorIndex(entry.getName());

                            String documentFileName;
                            File pathFile;
                            TemplateContext newContext;

                            // An entry inside folders is split into folder and name. For example,
                            // "letters/en/a.docx" gives middlePath "letters/en" and name "a.docx".
                            // The folders are recreated under the temp directory and appended to
                            // the context.
                            if (cutoffIndex >= 0) {
                                String middlePath = entry.getName().substring(0, cutoffIndex);
                                documentFileName = entry.getName().substring(cutoffIndex + 1);
                                pathFile = new File(tempDir.getPath() + File.separator + middlePath);
                                // The folder path is recreated under the temp directory so the
                                // extracted copy sits at the same relative path as in the archive.
                                pathFile.mkdirs();
                                if (storeContext == null) {
                                    newContext = new TemplateContext(middlePath);
                                } else {
                                    newContext = new TemplateContext(storeContext + File.separator + middlePath);
                                }
                            } else {
                                documentFileName = entry.getName();
                                pathFile = tempDir;
                                newContext = storeContext;
                            }

                            entryTemplateName = documentFileName;
                            entryContext = newContext;
                            File tempFile = FileUtilities.createTempFile(documentFileName, "", pathFile);
                            FileUtilities.storeToFile(zipFile.getInputStream(entry), tempFile);
                            // ZipEntry.getTime returns -1 when the entry has no time.
                            // Otherwise the extracted copy takes the entry's time, so the
                            // timestamp comparison sees the archive's time rather than the
                            // extraction time.
                            if (entry.getTime() > -1) {
                                tempFile.setLastModified(entry.getTime());
                            }
                            if (isNewOrModified(tempFile, documentFileName, newContext)) {
                                // The entry's own file name is stored, not the temp file's name,
                                // so the archive name decides the template identifier.
                                this.store(documentFileName, tempFile, newContext);
                            }
                            tempFile.delete();
                        }
                    } catch (ConversionException e) {
                        handleException(entryTemplateName, entryContext, e);
                        if (!continueOnError) {
                            throw e;
                        }
                    } catch (ConverterPoolException e) {
                        handleException(entryTemplateName, entryContext, e);
                        if (!continueOnError) {
                            throw e;
                        }
                    } catch (TemplateStoreException e) {
                        handleException(entryTemplateName, entryContext, e);
                        if (!continueOnError) {
                            throw e;
                        }
                    } catch (IOException e) {
                        handleException(entryTemplateName, entryContext, e);
                        if (!continueOnError) {
                            throw e;
                        }
                    }
                }
            } finally {
                // The temp directory is always removed, including when an entry error is rethrown.
                FileUtilities.deleteRecursively(tempDir);
            }
        } catch (IOException ioe) {
            handleException(file, storeContext, ioe);
            if (!continueOnError) {
                throw ioe;
            }
        } finally {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ioe) {
                    log.warn("Error closing file", ioe);
                }
            }
        }
    }

    /**
     * Archive entry names may use either separator, so the later of '/' and '\' wins. For example,
     * "a/b\c.doc" gives 3, and a name with neither gives -1.
     */
    private static int getLastPathSeparatorIndex(String path) {
        int slashIndex = path.lastIndexOf('/');
        int backslashIndex = path.lastIndexOf('\\');

        if (slashIndex == -1) {
            return backslashIndex;
        } else if (backslashIndex == -1) {
            return slashIndex;
        } else {
            return Math.max(slashIndex, backslashIndex);
        }
    }

    /**
     * Process the contents of a give resource, described by <code>URL</code> by registering all templates and sub-templates
     * in the resource
     *
     * @param url
     *                 to process templates from
     * @throws ConversionException
     *                 if an error occurs during template conversion
     * @throws TemplateStoreException
     *                 if an error processes storing template
     * @throws IOException
     *                 if there is an error reading templates
     * @throws NoConvertersRunningException
     *                 if no converters are running
     */
    public void processResource(URL url) throws IOException, TemplateStoreException, NoConvertersRunningException, ConversionException {
        this.processResource(url, null, PROPERTY_CONTINUE_ON_ERROR);
    }

    /**
     * Process the contents of a give resource, described by <code>URL</code> by registering all templates and sub-templates
     * in the resource
     *
     * @param url
     *                 to process templates from
     * @param baseContext
     *                 Context within the store to place the templates under
     * @param continueOnError
     *                 Continue processing individual template errors
     * @throws ConversionException
     *                 if an error occurs during template conversion
     * @throws TemplateStoreException
     *                 if an error processes storing template
     * @throws IOException
     *                 if there is an error reading templates
     * @throws NoConvertersRunningException
     *                 if there are no converters running
     */
    public void processResource(URL url, TemplateContext baseContext, boolean continueOnError) throws IOException, TemplateStoreException, NoConvertersRunningException, ConversionException {
        if (url == null) {
            throw new IOException("Cannot open url: null");
        }
        URLConnection conn = url.openConnection();
        // A file: URL is handled as a directory, processed recursively, or as a zip/jar. Any other
        // file, including a single template file, is ignored. Connection types other than file and
        // jar do nothing.
        if ("file".equals(url.getProtocol())) {
            File file;
            try {
                file = new File(url.toURI());
            } catch (URISyntaxException e) {
                file = new File(url.getFile());
            } catch (IllegalArgumentException e) {
                file = new File(url.getFile());
            }
            if (file.isDirectory()) {
                this.processDirectory(file, baseContext, true, continueOnError);
            } else {
                if (isJarOrZipFile(file)) {
                    try {
                        this.processJarOrZipFile(file, baseContext, continueOnError);
                    } catch (ConversionException e) {
                        // Converter failures from the archive are reported as a
                        // TemplateStoreException naming the archive.
                        throw new TemplateStoreException("Error processing jar file:" + file.getName(), e);
                    } catch (ConverterPoolException e) {
                        throw new TemplateStoreException("Error processing jar file:" + file.getName(), e);
                    }
                }
            }
        } else if (conn instanceof JarURLConnection) {
            JarURLConnection jconn = (JarURLConnection) conn;
            Enumeration entries = jconn.getJarFile().entries();
            String baseEntryName = jconn.getEntryName();
            if (baseEntryName == null) {
                baseEntryName = "";
            }
            while (entries.hasMoreElements()) {
                JarEntry entry = (JarEntry) entries.nextElement();
                // This check sits outside any try block, so a rejected entry aborts the whole
                // resource whatever continueOnError is set to.
                if (this.zipSlipCheckEnabled) {
                    String validationFail = ZipValiationUtilities.validateSafePath(entry, this.zipSlipAbsPathAllowed);
                    if (validationFail != null) {
                        throw new IOException("archive " + validationFail);
                    }
                }
                // Only entries under the URL's entry path are processed. getEntryName is the path
                // after "!/" in a jar: URL.
                if (entry.getName().startsWith(baseEntryName)) {
                    if (isTemplateFileName(entry.getName())) {
                        TemplateContext relativeContext = getRelativeContext(baseEntryName, entry.getName(), baseContext);
                        if (log.isDebugEnabled()) {
                            log.debug("Processing:" + entry.getName() + " size:" + entry.getSize());
                        }

                        int idx = getLastPathSeparatorIndex(entry.getName());
                        String templateName = entry.getName();
                        if (idx != -1) {
                            templateName = templateName.substring(idx + 1);
                        }

                        TemplateIdentifier templateId = new TemplateIdentifier(templateName, relativeContext);

                        InputStream templateStream = jconn.getJarFile().getInputStream(entry);

                        try {
                            StoreHelper.storeTemplate(templateId, templateStream, Long.valueOf(entry.getTime()), true, false, store);
                        } catch (TemplateAlreadyExistsException e) {
                            this.handleException(templateName, relativeContext, e);
                            if (!continueOnError) {
                                throw e;
                            }
                        } catch (IOException e) {
                            this.handleException(templateName, relativeContext, e);
                            if (!continueOnError) {
                                throw e;
                            }
                        } catch (TemplateStoreException e) {
                            this.handleException(templateName, relativeContext, e);
                            if (!continueOnError) {
                                throw e;
                            }
                        } catch (ConversionException e) {
                            this.handleException(templateName, relativeContext, e);
                            if (!continueOnError) {
                                throw e;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Validate the given template.
     *
     * @param templateStream
     *                 Template to validate
     * @return A validation result
     * @throws TemplateStoreException
     *                  if the template cannot be validated
     */
    public static TemplateValidationResult validateTemplate(InputStream templateStream) throws TemplateStoreException {
        return StoreHelper.validateTemplate(templateStream);
    }

    // --------------------------------------------------------------------
    // ------------------------- PRIVATE HELPER FUNCTIONS -----------------
    // --------------------------------------------------------------------

    /**
     * Build the context for a jar entry from the directories between the base entry and the entry itself,
     * placed under the base context.
     */
    private static TemplateContext getRelativeContext(String baseEntryName, String entryName, TemplateContext baseContext) {
        // Builds a context from the directories between the base entry and the entry. For example,
        // base "templates" and entry "templates/letters/a.docx" cut to "templates/letters", then
        // to "/letters". The leading '/' is then stripped, giving "letters". An entry equal to the
        // base keeps baseContext.
        if (entryName.startsWith(baseEntryName) && entryName.length() != baseEntryName.length()) {
            StringBuffer contextName = new StringBuffer();
            if (baseContext != null) {
                contextName.append(baseContext.getPath());
            }
            int idx = getLastPathSeparatorIndex(entryName);
            if (idx != -1) {
                entryName = entryName.substring(0, idx);
            }
            if (entryName.length() >= baseEntryName.length()) {
                entryName = entryName.substring(baseEntryName.length());
            }
            contextName.append(entryName);
            // An empty result means no base context and no directories, so the store root is used.
            if (contextName.length() == 0) {
                return null;
            }
            while (contextName.length() > 0 && contextName.charAt(0) == '/') {
                contextName.deleteCharAt(0);
            }
            return new TemplateContext(contextName.toString());
        }
        return baseContext;
    }

    /**
     * A null name gives no identifier, so the error is only logged and nothing is deleted.
     */
    private void handleException(String templateName, TemplateContext storeContext, Exception exception) {
        TemplateIdentifier templateId = null;
        if (templateName != null) {
            templateId = new TemplateIdentifier(templateName, storeContext);
        }
        handleException(templateId, exception);
    }

    /**
     * A null file gives no identifier, so the error is only logged and nothing is deleted.
     */
    private void handleException(File templateFile, TemplateContext storeContext, Exception exception) {
        TemplateIdentifier templateId = null;
        if (templateFile != null) {
            templateId = new TemplateIdentifier(templateFile.getName(), storeContext);
        }
        handleException(templateId, exception);
    }

    /**
     * Logs the failure and then deletes any template already stored under this identifier, so a
     * file that fails to import leaves no older version behind. A failure to delete is only
     * logged, so the caller's original exception is the one that propagates.
     */
    private void handleException(TemplateIdentifier templateId, Exception exception) {
        log.error("An error encountered during processing", exception);

        if (templateId != null) {
            try {
                store.deleteTemplate(templateId);
            } catch (TemplateStoreException tse) {
                log.error("Error deleting template", tse);
            }
        }
    }

    private boolean isTemplate(File file) {
        if (file == null) {
            log.warn("Attempting to process a null file.");
            return false;
        }
        // Directories are excluded even if their name ends in a template extension.
        return file.isFile() && isTemplateFileName(file.getName());
    }

    private static boolean isJarOrZipFile(File file) {
        if (file == null) {
            log.warn("Attempting to process a null file.");
            return false;
        }
        String lowerFileName = file.getName().toLowerCase();
        // Matches .jar and .zip in any case, and only for regular files.
        return file.isFile() && (lowerFileName.endsWith(".jar") || lowerFileName.endsWith(".zip"));
    }

    private boolean isTemplateFileName(String fileName) {
        // Names beginning with '~' are never treated as templates, whatever their extension.
        if (fileName == null || fileName.startsWith("~")) {
            return false;
        }
        String xtn = FileUtilities.getFilenameExtension(fileName).toLowerCase();
        return TEMPLATE_EXTENSIONS.contains(xtn);
    }

    /**
     * A stored time of -1 means nothing is stored under this identifier yet, so it counts as new.
     * With timestamp comparison on, any difference from the recorded original last-modified time
     * counts as modified, including an older file. Otherwise the MD5 of the file is compared with
     * the stored original MD5, and a missing analysis counts as modified.
     */
    private boolean isNewOrModified(File theFile, String templateName, TemplateContext storeContext) throws IOException, TemplateStoreException {
        TemplateIdentifier templateId = new TemplateIdentifier(templateName, storeContext);
        long templateStoredTime = store.getTemplateStoredTime(templateId);
        if (templateStoredTime == -1) {
            return true;
        }

        if (PROPERTY_COMPARE_WITH_TIMESTAMPS) {
            Template t = store.getTemplate(templateId);
            try {
                long originalLastModified = t.getDetails().getOriginalLastModified();
                return theFile.lastModified() != originalLastModified;
            } finally {
                // The fetched template is cleaned up even when reading its details throws.
                t.cleanup();
            }
        }

        TemplateAnalysis analysis = this.store.getTemplateAnalysis(templateId);
        if (analysis == null) {
            return true;
        }
        String md5Hash = getMD5Hash(theFile);
        String storeHash = analysis.getOriginalMD5();
        return !md5Hash.equals(storeHash);
    }

    private String getMD5Hash(File theFile) throws IOException {
        // The stream is closed whether or not hashing succeeds.
        MessageDigest digest = MD5Utilities.getMD5Digest();
        FileInputStream inputStream = new FileInputStream(theFile);
        try {
            return MD5Utilities.digest(digest, inputStream);
        } finally {
            FileUtilities.close(inputStream);
        }
    }

    private void store(String templateName, File theFile, TemplateContext storeContext) throws IOException, ConversionException, ConverterPoolException, TemplateStoreException, NoConvertersRunningException {
        TemplateIdentifier templateId = new TemplateIdentifier(templateName, storeContext);
        // An existing template with the same identifier is replaced.
        boolean overwrite = true;
        StoreHelper.storeTemplate(templateId, theFile, overwrite, false, store);
    }

}
