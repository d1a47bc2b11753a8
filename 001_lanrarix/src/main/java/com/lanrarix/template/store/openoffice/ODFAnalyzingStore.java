/*
 * Wraps another TemplateStore, passing every lookup and delete straight through and adding work
 * only when a template is stored. storeTemplate first copies the original stream to a temp file
 * while computing its MD5. It then splits the working ODF zip into separate content, styles,
 * manifest and optional meta files plus a remaining package, and optionally pre-processes them.
 * Next it runs the content, style, meta and manifest analyzers in that order, and hands the files,
 * the combined analysis and the extracted thumbnail to the delegate. The exploded files share one
 * temporary working directory, described by ExplodedFileSet, and their order comes from each
 * entry's position in the explode list, not from zip order.
 */
package com.lanrarix.template.store.openoffice;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.ImageAnalysis;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.openoffice.ODFContentAnalyzer;
import com.lanrarix.template.analysis.openoffice.ODFManifestAnalyzer;
import com.lanrarix.template.analysis.openoffice.ODFMetaAnalyzer;
import com.lanrarix.template.analysis.openoffice.ODFStyleAnalyzer;
import com.lanrarix.template.analysis.openoffice.ODFTemplateAnalysis;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.MD5Utilities;
import com.lanrarix.util.MultiInputStreamBuilder;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.WritableCharArray;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.properties.PropertiesProvider;
import com.lanrarix.util.thirdparty.ImageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A {@link TemplateStore} that analyzes templates and passes information about
 * the template onto a delegate ("downstream") {@link TemplateStore} which
 * performs the actual storage.
 * <p>
 * This store is typically used wrapping a store that saves templates to
 * persistent location, such as the file system, allowing easy retrieval later.
 * <p>
 * When a template is stored by the client it is analyzed, creating listings of
 * common template features. These features are parsed and stored with the
 * template if the template store supports this.
 */

public class
ODFAnalyzingStore
implements TemplateStore {

    private static final Logger log = LogManager
            .getLogger(ODFAnalyzingStore.class);

    /**
     * Read on every storeTemplate call with a default of true, so the pre-processor runs unless
     * this property is set to false.
     */
    private static final String PROPERTY_PREPROCESSING_ENABLED = "lanrarix.analyzer.preprocessor.enabled";

    /*
     * Property controlling whether META files are handled (off by default).
     */
    private static final String PROP_NAME_META_FILE_PROCESSING_ENABLED = "lanrarix.populator.metaFile.processing.enabled";
    /**
     * Read once at class load, it decides both whether meta.xml joins the explode list and whether
     * analyze reads the fourth exploded file, so the two always agree.
     */
    private static final boolean PROP_META_FILE_PROCESSING_ENABLED = DMProperties
            .getBoolean(PROP_NAME_META_FILE_PROCESSING_ENABLED, false);

    /**
     * When true, an entry named exactly "layout-cache" is dropped from the remaining package
     * instead of being copied.
     */
    private static boolean STRIP_LAYOUT_CACHE = DMProperties.getBoolean(
            "lanrarix.analyzer.stripLayoutCache", false);

    /**
     * Entries starting with this prefix are copied through analyzeTemplateImage, which also
     * records their details; the prefix is stripped from the recorded name.
     */
    private static final String PIC_PREFIX = "Pictures/";

    /**
     * Each entry's index argument is the list size at the moment it is added, so indexes run 0, 1,
     * 2, then 3 for meta.xml when enabled, with the thumbnail taking the next index (3 or 4).
     * explodeTemplate sorts extracted files by this index, which is what lets analyze address
     * content, styles, manifest and meta by position.
     */
    private static final List STORE_EXPLODE_LIST = new ArrayList();
    static {
        STORE_EXPLODE_LIST.add(new ExplodedFile("content.xml", true, 
                STORE_EXPLODE_LIST.size()));
        STORE_EXPLODE_LIST.add(new ExplodedFile("styles.xml", true, 
                STORE_EXPLODE_LIST.size()));
        STORE_EXPLODE_LIST.add(new ExplodedFile("META-INF/manifest.xml", true, 
                STORE_EXPLODE_LIST.size()));

        // The META file is only exploded when enabled by property
        if (PROP_META_FILE_PROCESSING_ENABLED) {
            STORE_EXPLODE_LIST.add(new ExplodedFile("meta.xml", true, 
                    STORE_EXPLODE_LIST.size()));
        }
        // Thumbnail extracted but not included in the stream
        // 'isThumbnail' flag means that it is passed on as the thumbnail image.
        STORE_EXPLODE_LIST.add(
                new ExplodedFile("Thumbnails/thumbnail.png", false, true, 
                        STORE_EXPLODE_LIST.size()));
    }

    private static final int BUFFER_SIZE = 8192;

    /**
     * Each thread gets its own 8192-byte copy buffer, reused across writeOut calls, so concurrent
     * stores never write into the same array.
     */
    private static final ThreadLocal THREAD_LOCAL_BUFFER = new ThreadLocal() {
        @Override
        protected Object initialValue() { 
            return new byte[BUFFER_SIZE]; 
        }
    };

    //
    // --------------------------------------------------------------------
    // Object state
    //

    private TemplateStore delegate = null;


    /**
     * Creates a new instance of this ODFAnalyzingStore. This object wraps a
     * delegate store which will actually perform the storage lifecycle
     * operations while this object will also analyze the the state of templates
     * created in the context of the delegate.
     * 
     * @param theDelegate
     */
    public ODFAnalyzingStore(TemplateStore theDelegate) {

        // Every TemplateStore method dereferences delegate, so it must not be null.
        delegate = theDelegate;
    }


    /**
     * {@inheritDoc}
     */
    public TemplateDetails[]
    findByContext(TemplateContext templateContext, boolean includeSubContexts)
        throws IOException, TemplateStoreException {

        return delegate.findByContext(templateContext, includeSubContexts);
    }

    /**
     * {@inheritDoc}
     */
    public InputStream
    getOriginalTemplate(TemplateIdentifier templateId)
        throws IOException, TemplateNotFoundException {

        return delegate.getOriginalTemplate(templateId);
    }


    public void
    deleteAll()
        throws TemplateStoreException {

        delegate.deleteAll();
    }


    public void
    deleteTemplate(TemplateIdentifier templateId)
        throws TemplateStoreException {

        delegate.deleteTemplate(templateId);
    }


    public void
    deleteTemplates(TemplateContext context, boolean includeSubContexts)
        throws TemplateStoreException {

        delegate.deleteTemplates(context, includeSubContexts);
    }


    /**
     * {@inheritDoc}
     * 
     */
    public long
    getTemplateStoredTime(TemplateIdentifier templateId)
        throws TemplateStoreException {

        return delegate.getTemplateStoredTime(templateId);
    }


    /**
     * {@inheritDoc}
     */    
    public Template
    getTemplate(TemplateIdentifier templateId)
        throws IOException, TemplateNotFoundException, TemplateStoreException {

        return delegate.getTemplate(templateId);
    }


    /**
     * {@inheritDoc}
     * <p>
     * Before this method can pass along the supplied streams to the delegate
     * store to create the template in the store, it must:
     * </p>
     * <ul>
     * <li>Compute the MD5 of the original template stream</li>
     * <li>Analyze the workingTemplate stream</li>
     * <li>Split the working template stream into separate content, styles and
     * manifest files plus the remaining package to improve
     * performance downstream</li>
     * </ul>
     */
    public TemplateDetails
    storeTemplate(
        final TemplateIdentifier templateId,
        final InputStream origTemplateSource,
        final Long origTemplateLastModified,
        final InputStream workingTemplateSource,
        final TemplateAnalysis suppliedAnalysis,
        final InputStream thumbnail,
        final boolean overwrite,
        final boolean templateErrorsFatal,
        final String plainTextFieldPrefix,
        final String plainTextFieldSuffix,
        final boolean allowPaddedFields,
        final PropertiesProvider propertyOverrides)
        throws IOException, TemplateAlreadyExistsException,
        TemplateStoreException {

        // The digest is updated as digestInputStream is read, so the MD5 covers exactly the bytes
        // copied into tmpFile below.
        MessageDigest messageDigest = MD5Utilities.getMD5Digest();

        DigestInputStream digestInputStream =
                new DigestInputStream(origTemplateSource, messageDigest);

        // The original stream can be read only once; buffering it in a temp file lets the digest
        // be taken now and a fresh stream be given to the delegate later.
        File tmpFile = FileUtilities.createTempFile("dms", ".tmp");

        ExplodedFileSet explodedSet = null;

        InputStream thumbnailStream = null;

        InputStream fin = null;
        try {
            // Must consume the whole stream before the MD5 is read below, because the digest only
            // reflects bytes already read.
            FileUtilities.storeToFile(digestInputStream, tmpFile);

            // Only the working template is exploded and analyzed; the original is stored
            // unchanged.
            explodedSet = explodeTemplate(workingTemplateSource);

            /*
             * Now run the pre-processor over the templates if properties say
             * to. The whole ODF file does not have to be re-packaged, as the
             * stream set is a list of files instead - one of which can be
             * updated by the pre-processor.
             */
            boolean preProcessTemplates = DMProperties.getBoolean(
                    PROPERTY_PREPROCESSING_ENABLED, true);
            // Pre-processing edits the exploded files in place, before analysis and before the
            // composite stream is built, so both the analysis and the delegate see the processed
            // content.
            if (preProcessTemplates) {
                TemplatePreProcessor preProcessor = new TemplatePreProcessor();
                preProcessor.preProcess(explodedSet);
            }

            // Null when the working package has no Thumbnails/thumbnail.png entry, in which case
            // the delegate receives a null thumbnail stream.
            if (explodedSet.getThumbnail() != null) {
                thumbnailStream = new FileInputStream(explodedSet.getThumbnail());
            }

            // The cast holds because analyze returns the content analyzer's ODFTemplateAnalysis
            // with the other results attached.
            ODFTemplateAnalysis computedAnalysis = (ODFTemplateAnalysis) analyze(
                            explodedSet,
                            templateErrorsFatal,
                            plainTextFieldPrefix,
                            plainTextFieldSuffix,
                            suppliedAnalysis,
                            allowPaddedFields,
                            propertyOverrides);

            // store the MD5 on the analysis
            computedAnalysis.setOriginalMD5(MD5Utilities.getHexString(
                    messageDigest, digestInputStream));

            // Built from files in getFiles order: content, styles, manifest, meta when enabled,
            // then the remaining package last.
            MultiInputStreamBuilder compositeStream = new MultiInputStreamBuilder(
                    explodedSet.getFiles());

            // A fresh stream over the buffered original, closed in the finally block after the
            // delegate returns.
            fin = new FileInputStream(tmpFile);

            TemplateDetails storedTemplate = delegate.
                storeTemplate(
                    templateId,
                    fin,
                    origTemplateLastModified,
                    compositeStream,
                    computedAnalysis,
                    thumbnailStream,
                    overwrite,
                    templateErrorsFatal,
                    plainTextFieldPrefix,
                    plainTextFieldSuffix,
                    allowPaddedFields,
                    propertyOverrides);

            if (log.isDebugEnabled()) {
                log.debug("Stored Name: " + templateId.getName());
                log.debug("Stored Context: " + templateId.getContext());
                log.debug("Stored MD5: " + computedAnalysis.getOriginalMD5());
            }

            return storedTemplate;
        }
        catch (TemplateParseException e) {
            // Parse failures from the analyzers reach callers as TemplateStoreException, one of
            // the checked exceptions this method declares.
            throw new TemplateStoreException(e);
        }
        finally {
            // Runs on success and failure; streams are closed before their files are deleted.
            // Deleting the exploded set also removes the thumbnail and the remaining package,
            // since explodeTemplate creates both inside its working directory.
            FileUtilities.close(fin);
            FileUtilities.delete(tmpFile);
            digestInputStream = null;
            FileUtilities.close(thumbnailStream);
            ExplodedFileSet.delete(explodedSet);
        }
    }


    /**
     * Analyzes the content, styles, manifest and (if enabled) meta files of
     * the exploded template.
     * 
     * @param explodedSet
     * @param errorsAreFatal
     * @param plainTextFieldPrefix 
     * @param plainTextFieldSuffix 
     * @param suppliedAnalysis 
     * @param allowPaddedFields
     * @throws IOException
     * @throws TemplateParseException
     */
    public TemplateAnalysis
    analyze(
        ExplodedFileSet explodedSet,
        boolean errorsAreFatal,
        final String plainTextFieldPrefix,
        final String plainTextFieldSuffix,
        final TemplateAnalysis suppliedAnalysis,
        final boolean allowPaddedFields,
        final PropertiesProvider propertyOverrides)
        throws IOException, TemplateParseException {

        FileInputStream in = null;

        try {
            // Index 0 is content.xml because exploded files are sorted by explode-list index;
            // positions 0 to 2 match content, styles and manifest only when all three entries were
            // present in the package.
            ODFTemplateAnalysis contentAnalysis = null;
            in = new FileInputStream(explodedSet.getFiles()[0]);

            WritableCharArray stylesToPromoteToStylesXml = null;

            ODFContentAnalyzer contentAnalyzer = null;

            try {
                // Content must be analyzed first, because its analyzer collects the styles to
                // promote and the list styles of interest that the style analyzer is given next.
                contentAnalyzer = new ODFContentAnalyzer();

                contentAnalysis =
                        contentAnalyzer.process(in, 
                                errorsAreFatal, plainTextFieldPrefix, 
                                plainTextFieldSuffix, allowPaddedFields, 
                                propertyOverrides);

                stylesToPromoteToStylesXml = contentAnalyzer
                        .getStylesToPromoteToStylesXml();
            }
            finally {
                FileUtilities.close(in);
            }

            TemplateAnalysis styleAnalysis = null;
            in = new FileInputStream(explodedSet.getFiles()[1]);
            
            try {
                /*
                 * If we have some styles to promote to the styles.xml file for
                 * this analysis, then make sure the style analyzer knows this.
                 */
                ODFStyleAnalyzer styleAnalyzer = new ODFStyleAnalyzer();

                styleAnalyzer
                        .setStylesToPromoteToStylesXml(stylesToPromoteToStylesXml);
                styleAnalyzer.setListStylesOfInterest(contentAnalyzer
                        .getListStylesOfInterest());

                // The style result is attached whole as a TemplateAnalysis, unlike the manifest
                // result, of which only the manifest analysis is kept.
                styleAnalysis =
                        styleAnalyzer.process(in, errorsAreFatal, 
                                plainTextFieldPrefix, plainTextFieldSuffix, 
                                allowPaddedFields, propertyOverrides); 
            }
            finally {
                FileUtilities.close(in);
            }

            ODFTemplateAnalysis metaAnalysis = null;
            // Index 3 is meta.xml only when this flag is on; with it off, index 3 is the remaining
            // package, which is why the same flag guards both.
            if (PROP_META_FILE_PROCESSING_ENABLED) {
                in = new FileInputStream(explodedSet.getFiles()[3]);

                try {
                    ODFMetaAnalyzer metaAnalyzer = new ODFMetaAnalyzer();
                    metaAnalysis = metaAnalyzer.process(in, errorsAreFatal, 
                            plainTextFieldPrefix, plainTextFieldSuffix, 
                            allowPaddedFields, propertyOverrides);
                }
                finally {
                    FileUtilities.close(in);
                }
            }

            // The manifest is read from index 2 whatever the meta setting, since meta.xml sorts
            // after it.
            ODFTemplateAnalysis manifestanAnalysis = null;
            in = new FileInputStream(explodedSet.getFiles()[2]);

            try {
                ODFManifestAnalyzer manifestAnalyzer = new ODFManifestAnalyzer();
                manifestanAnalysis =
                        manifestAnalyzer.process(in, errorsAreFatal, 
                                plainTextFieldPrefix, plainTextFieldSuffix, 
                                allowPaddedFields, propertyOverrides);
            }
            finally {
                FileUtilities.close(in);
            }

            // The content analysis becomes the combined result; metaAnalysis stays null when meta
            // processing is off, and template images are null when no Pictures/ entry could be
            // analyzed.
            contentAnalysis.setStyleAnalysis(styleAnalysis);
            contentAnalysis.setManifestAnalysis(manifestanAnalysis
                    .getManifestAnalysis());
            contentAnalysis.setMetaAnalysis(metaAnalysis);
            contentAnalysis.setTemplateImages(explodedSet.getImageAnalysis());

            // Only the external-converter flag is taken from a supplied analysis; nothing else
            // from it is merged.
            if (suppliedAnalysis != null) {
                contentAnalysis.setProcessedWithExternalConverter(suppliedAnalysis
                        .getProcessedWithExternalConverter());
            }
            contentAnalysis.setProcessedAllowingPaddedFields(allowPaddedFields);

            return contentAnalysis;
        }
        finally {
            // Closes the last stream opened; each inner block has already closed its own stream.
            FileUtilities.close(in);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TemplateAnalysis
    getTemplateAnalysis(TemplateIdentifier templateId)
        throws IOException, TemplateNotFoundException, TemplateStoreException {

        return delegate.getTemplateAnalysis(templateId);
    }

    private ExplodedFileSet 
    explodeTemplate(InputStream odfStream) 
        throws IOException {

        // Uses the shared static explode list; the two-argument form accepts any list.
        return explodeTemplate(odfStream, STORE_EXPLODE_LIST);
    }

    private ExplodedFileSet 
    explodeTemplate(final InputStream odfStream, final List explodeList) 
        throws IOException {

        // Created first so the remaining package, the exploded files and the thumbnail all land in
        // one directory that ExplodedFileSet.delete removes in a single call.
        File workingDir = ExplodedFileSet.createExplodedWorkingDir(null);

        ZipOutputStream zipOut = null;
        FileOutputStream currentFOS = null;
        ArrayList imageAnalyses = new ArrayList();
        
        File odf = null;
        try {
            odf = FileUtilities.createTempFile("dm_", "xpl", workingDir);

            List explodedFiles = new ArrayList();

            // zipIn is not closed here, since closing it would also close the caller's odfStream.
            ZipInputStream zipIn = new ZipInputStream(odfStream);
            zipOut = new ZipOutputStream(
                    new FileOutputStream(odf));

            ZipEntry entry;
            
            File thumbnailFile = null;

            // Entries arrive in archive order, which need not match the explode list; the sort
            // after the loop restores explode-list order.
            while ((entry = zipIn.getNextEntry()) != null) {
                // Matching is by the full entry name, so "META-INF/manifest.xml" matches but the
                // same file name in another directory does not.
                ExplodedFile explodedFileWrapper = ExplodedFile.get(
                        explodeList, entry.getName());
                if (explodedFileWrapper != null) {
                    // Directory parts are dropped, so META-INF/manifest.xml is written as
                    // manifest.xml and Thumbnails/thumbnail.png as thumbnail.png, directly under
                    // the working directory.
                    String entryName = 
                        StringUtilities.stripDirectoryFromPath(entry.getName());
                    
                    FileWithIndex explodedFile = new FileWithIndex(
                            new File(workingDir, entryName),
                            explodedFileWrapper.getMatchingExplodeListIndex());
                    
                    FileOutputStream out = new FileOutputStream(explodedFile.file);
                    try {
                        writeOut(zipIn, entry, out);
                    }
                    finally {
                        out.close();
                    }

                    // Files flagged for the stream are kept only as separate files; the rest, the
                    // thumbnail in the current list, are also copied back into the remaining
                    // package from the extracted file.
                    if (explodedFileWrapper.isIncludeInStream()) {
                        explodedFiles.add(explodedFile);
                    } else {
                        zipOut.putNextEntry(new ZipEntry(entry.getName()));
                        FileUtilities.streamOut(explodedFile.file, zipOut);
                        zipOut.closeEntry();
                    }
                    if (explodedFileWrapper.isThumbnail()) {
                        thumbnailFile = explodedFile.file;
                    }
                } else {

                    // Entries that are neither exploded nor dropped go into the remaining package;
                    // images go through analyzeTemplateImage so their details are recorded on the
                    // way.
                    if (STRIP_LAYOUT_CACHE && 
                            "layout-cache".equals(entry.getName())) {
                        log.debug("dropping layout-cache");
                    } else if (entry.getName().startsWith(PIC_PREFIX)) {
                        ImageAnalysis.ImageDetail analysis = null;
                        try {
                            analysis = analyzeTemplateImage(zipIn, entry, zipOut);
                        } catch (CannotDetermineImageInfoException e) {
                            log.info("Cannot determine template image details " +
                                    "(not a problem unless image is for placeholding):" +
                                e.getMessage());
                        }

                        if (analysis != null) {
                            imageAnalyses.add(analysis);
                        }
                    } else {
                        zipOut.putNextEntry(new ZipEntry(entry.getName()));
                        writeOut(zipIn, entry, zipOut);
                        zipOut.closeEntry();
                    }
                }
            } 

            // Closing writes the zip's central directory, so the remaining package is complete
            // before anyone reads it.
            zipOut.close();
            File[] explodedFilesArray = null;
            if (!explodedFiles.isEmpty()) {
                // Sorts ascending by explode-list index; for example, with meta disabled, entries
                // read as styles(1), content(0), manifest(2) become content, styles, manifest.
                Collections.sort(explodedFiles, new Comparator() {
                    public int compare(Object o1, Object o2) {
                        int firstIndex = ((FileWithIndex)o1).index;
                        int secondIndex = ((FileWithIndex)o2).index;
                        if (firstIndex == secondIndex) {
                            return 0;
                        } else if(firstIndex < secondIndex) {
                            return -1;
                        } else {
                            return 1;
                        }
                    }
                });
                explodedFilesArray = new File[explodedFiles.size()];
                for (int i = 0; i < explodedFilesArray.length; i++) {
                    explodedFilesArray[i] = ((FileWithIndex)explodedFiles.get(i)).file;
                }
            }

            // Stays null when no image details were recorded.
            ImageAnalysis imageAnalysis = null;
            if (!imageAnalyses.isEmpty()) {
                ImageAnalysis.ImageDetail[] imageDetailArray = null;
                imageDetailArray = new ImageAnalysis.ImageDetail[imageAnalyses.size()];
                imageAnalyses.toArray(imageDetailArray);

                imageAnalysis = new ImageAnalysis();
                imageAnalysis.setImages(imageDetailArray);
            }

            return new ExplodedFileSet(workingDir, explodedFilesArray, odf, 
                    thumbnailFile, imageAnalysis);
        } catch (IOException e) {
            FileUtilities.close(zipOut);
            FileUtilities.close(currentFOS);
            FileUtilities.deleteRecursively(workingDir);
            FileUtilities.delete(odf);
            throw e;
        }
    }

    /**
     * Copies one Pictures/ entry into the output package and returns its name, size, width, height
     * and bits per pixel; directory entries return null and are not copied.
     */
    private static ImageAnalysis.ImageDetail 
    analyzeTemplateImage(final ZipInputStream zipIn, 
            ZipEntry entry, ZipOutputStream zipOut)
        throws IOException, CannotDetermineImageInfoException {

        ImageAnalysis.ImageDetail image = null;

        if (!entry.isDirectory()) {
            // The entry is spooled to a temp file because ImageInfo reads through a
            // RandomAccessFile, which a zip stream cannot provide.
            File tmpFile = 
                FileUtilities.createTempFile("dmim", "zin");

            // Opened before the copy, which needs the file that createTempFile made; the handle
            // reads the bytes once streamOut has written them.
            RandomAccessFile raFile = 
                new RandomAccessFile(tmpFile, "r");

            try {
                FileUtilities.streamOut(zipIn, tmpFile);

                // use the ImageInfo class to determine the information
                // about the image, reading from the RandomAccessFile
                ImageInfo imageInfo = new ImageInfo();
                imageInfo.setInput(raFile);
                imageInfo.setDetermineImageNumber(true);

                boolean analyzeOk = true;
                // A failed check does not stop the copy; it only causes the exception to be thrown
                // after the entry has been written.
                if (!imageInfo.check()) {
                    analyzeOk = false;
                }

                String name = entry.getName();
                // For example, Pictures/logo.png is recorded as logo.png; callers pass only
                // Pictures/ entries, so here the prefix is always removed.
                if (entry.getName().startsWith(PIC_PREFIX)) {
                    name = entry.getName().substring(PIC_PREFIX.length());
                }

                // The size is the uncompressed byte count of the spooled file; width, height and
                // depth are taken from ImageInfo even when its check failed.
                image = new ImageAnalysis.ImageDetail(name,
                    tmpFile.length(),
                    imageInfo.getWidth(),
                    imageInfo.getHeight(),
                    imageInfo.getBitsPerPixel());

                zipOut.putNextEntry(new ZipEntry(entry.getName()));
                FileUtilities.streamOut(tmpFile, zipOut);
                zipOut.closeEntry();

                // Thrown after the copy, so the caller loses the detail but the package keeps the
                // image.
                if (!analyzeOk) {
                    throw new CannotDetermineImageInfoException("Image:" + 
                            entry.getName());
                }
            }
            finally {
                // The handle is closed before the file is deleted.
                raFile.close();
                FileUtilities.delete(tmpFile);
            }
        }

        return image;
    }
    
    private void
    writeOut(ZipInputStream in, ZipEntry entry, OutputStream dest)
        throws IOException {

        // Reads until the ZipInputStream reports the end of the current entry, not the end of the
        // archive.
        byte[] buffer = (byte[])THREAD_LOCAL_BUFFER.get();
        int len;
        while ((len = in.read(buffer)) != -1) {
            dest.write(buffer, 0, len);
        }
    }

    /**
     * Pairs an extracted file with its explode-list index so that extracted files can be sorted
     * into list order after the zip is read.
     */
    private static class FileWithIndex { 
        private final File file;
        private final int index;

        public FileWithIndex(File file, int index) {
            this.file = file;
            this.index = index;
        }
    }

    /**
     * Describes one package path to extract: whether it is kept as a separate file or also copied
     * back into the remaining package, whether it is the thumbnail, and its explode-list position.
     */
    private static class ExplodedFile {
        private final String path;
        private final boolean includeInStream;
        private final boolean thumbnail;
        private final int matchingExplodeListIndex;
        
        public ExplodedFile(String path, 
                boolean includeInStream,
                int explodeListIdx) {
            this(path, includeInStream, false, explodeListIdx);
        }

        public ExplodedFile(String path, 
                boolean includeInStream,
                boolean isThumbnail,
                int explodeListIdx) {
            this.path = path;
            this.includeInStream = includeInStream;
            this.thumbnail = isThumbnail;
            this.matchingExplodeListIndex = explodeListIdx;
        }

        public boolean isIncludeInStream() {
            return this.includeInStream;
        }

        public boolean isThumbnail() {
            return this.thumbnail;
        }

        public int getMatchingExplodeListIndex() {
            return this.matchingExplodeListIndex;
        }

        /**
         * @see Object#equals(Object)
         */
        public boolean equals(Object other) {
            // Equality and hash use only the path, so two entries for the same path but with
            // different flags compare equal.
            boolean result = (other != null &&
                    other instanceof ExplodedFile);
            if (result){
                if (other == this){
                    result = true;
                } else {
                    result = Equivalence.equivalentObjects(
                            this.path, 
                            ((ExplodedFile) other).path);
                }
            }
            return result;
        }


        /**
         * Hash code based on the path, consistent with {@link #equals(Object)}.
         * 
         * @return int
         */
        public int hashCode() {
            return this.path == null ? 0 : this.path.hashCode();
        }

        /**
         * Returns the exploded file from the list whose path equals the
         * supplied path.
         * 
         * @param explodedFileList 
         * @param path 
         * @return the matching exploded file, or null if none matches
         */
        public static ExplodedFile get(final List explodedFileList, 
                final String path) {

            // Linear scan returning the first exact match; a null list or path gives null, which
            // explodeTemplate treats as an ordinary entry.
            ExplodedFile result = null;
            if ((explodedFileList != null) && (path != null)) {
                Iterator it = explodedFileList.iterator();
                ExplodedFile candidate = null;
                while (it.hasNext()) {
                    candidate = (ExplodedFile)it.next();
                    if (path.equals(candidate.path)) {
                        result = candidate;
                        break;
                    }
                }
            }
            return result;
        } 
    }
 
    /**
     * Holds one temporary working directory containing the exploded files, the remaining package
     * and the thumbnail; deleting the directory removes them all.
     */
    public static class ExplodedFileSet {
        final File rootDir;
        final File[] explodedFiles;
        final File remainingODF;
        final File thumbnail;
        final ImageAnalysis imageAnalysis;

        public ExplodedFileSet(File containingDir, 
                File[] explodedFiles,
                File odf, 
                File thumbnail,
                ImageAnalysis imageAnalysis) {

            this.rootDir = containingDir;
            this.remainingODF = odf;
            this.explodedFiles = explodedFiles;
            this.thumbnail = thumbnail;
            this.imageAnalysis = imageAnalysis;
        }

        public File[] getFiles() {
            // Returns a new array on each call with the remaining package appended last; for
            // example, three exploded files give four entries, with the remaining package at index
            // 3.
            File[] combined = new File[this.explodedFiles.length + 1];
            System.arraycopy(this.explodedFiles, 0, combined, 0, this.explodedFiles.length);
            combined[combined.length - 1] = this.remainingODF;
            return combined;
        }

        public File getThumbnail() {
            return this.thumbnail;
        }

        /**
         * Accepts null so that finally blocks can call it even when exploding failed before a set
         * existed.
         */
        public static void delete(ExplodedFileSet set) {
            if (set != null) {
                set.delete();
            }
        }

        public void delete() {
            FileUtilities.deleteRecursively(rootDir);
        }
        
        public ImageAnalysis getImageAnalysis() {
            return imageAnalysis;
        }

        public static File createExplodedWorkingDir(String infixId)
            throws IOException {
            // The prefix is "dm_" or "dm_<infixId>_" and the suffix is "xpl".
            return FileUtilities.createTempDir("dm_" +
                        (infixId == null ? "" : infixId + "_"), "xpl");
        }

        /**
         * Copies the whole working directory into a new one and returns that directory; the set
         * itself still refers to, and deletes, only its own.
         */
        public File duplicate(String id)
            throws IOException {

            File tmpDir = createExplodedWorkingDir(id);

            FileUtilities.copyDir(this.rootDir, tmpDir);
            return tmpDir;
        }

    }

    /**
     * A checked exception; explodeTemplate catches it, logs it and carries on.
     */
    public static class CannotDetermineImageInfoException extends Exception {

        public CannotDetermineImageInfoException() {
            super();
        }

        public CannotDetermineImageInfoException(String message, Throwable cause) {
            super(message, cause);
        }

        public CannotDetermineImageInfoException(String message) {
            super(message);
        }

        public CannotDetermineImageInfoException(Throwable cause) {
            super(cause);
        }

    }

}
