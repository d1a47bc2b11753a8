/*
 * Populates an ODF template that arrives as a chain of sub-streams and writes the result as a new
 * zip package into a temp file registered with the task's populated-files collection. processTask
 * reads the sub-streams in a fixed order: content, styles, manifest, meta when enabled, and then
 * the original ODF zip. Content and styles are populated into temp files, and the manifest is
 * patched with new picture entries. processODF then rebuilds the zip from the copied entries plus
 * those files. Content must run first, because the styles and meta populators reuse its population
 * variables and list styles. For RTF output, one ImageCounters instance is shared by every stage
 * to total referenced image memory against a configured limit.
 */
package com.lanrarix.template.population.openoffice;

import com.lanrarix.template.analysis.ImageAnalysis;
import com.lanrarix.template.analysis.ImageAnalysis.ImageDetail;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.openoffice.ODFTemplateAnalysis;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.template.population.PopulationException;
import com.lanrarix.template.population.PopulationTask;
import com.lanrarix.template.population.Populator;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.MultiInputStreamReader;
import com.lanrarix.util.WritableCharArray;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.pipeline.DataTask;
import com.lanrarix.util.pipeline.TaskException;
import com.lanrarix.util.pipeline.impl.BasicStreamDataWorker;
import com.lanrarix.util.thirdparty.ImageInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Per-task data lives in locals and is passed explicitly between the stage methods; the only
 * instance state used is the two property values read at construction and the buffer inherited
 * from the base worker.
 */
public class ODFExplodedTemplatePopulator extends BasicStreamDataWorker implements Populator {

    private static final Logger log = LogManager.getLogger(ODFExplodedTemplatePopulator.class);

    /**
     * Total image memory limit in bytes for RTF output, with a default of 10,000,000. A value of
     * zero or below turns the RTF image check off, because processTask only enables the check when
     * this is greater than zero.
     */
    private final long PROP_RTF_IMAGE_SIZE_LIMIT =
            DMProperties.getLong(PROP_NAME_RTF_IMAGE_SIZE_LIMIT, 10000000l);

    /**
     * When true, processTask expects a meta sub-stream between the manifest and the ODF zip, and
     * writes the populated meta.xml into the output. When false, no meta stream is read at all, so
     * the incoming stream layout has to match this setting.
     */
    private final boolean PROP_META_FILE_PROCESSING_ENABLED =
            DMProperties.getBoolean(PROP_NAME_META_FILE_PROCESSING_ENABLED, false);


    private static final String PROP_NAME_RTF_IMAGE_SIZE_LIMIT = "lanrarix.populator.format.rtf.imageTotalSizeLimit";
    private static final String PROP_NAME_META_FILE_PROCESSING_ENABLED = "lanrarix.populator.metaFile.processing.enabled";
    /**
     * Twelve characters including the leading < and the trailing space, so an element such as
     * <draw:imageFoo does not match; countImageReferences compares buffered tag text against this
     * exact prefix.
     */
    private static final String TAG_DRAW_IMAGE_START = "<draw:image ";
    private static final String ATTRIBUTE_IMAGE_REF_START = "xlink:href=\"";

    public ODFExplodedTemplatePopulator() throws IOException {
    }

    /**
     * Intentionally empty: every population stage takes the data provider from the PopulationTask
     * instead.
     */
    public void setDataProvider(DataProvider provider) {
        // do nothing here.
    }

    /**
     * Timing identifier under which this worker's processing time is reported to the base worker.
     */
    protected String getModuleTimingId() {
        return "population";
    }

    /**
     * @see com.lanrarix.util.pipeline.impl.BasicStreamDataWorker#processTask(com.lanrarix.util.pipeline.DataTask)
     */
    protected void processTask(DataTask task) throws IOException, TaskException {

        // Only PopulationTask carries the template, analysis and collections this worker needs, so
        // any other task type is rejected before any stream is touched.
        if (!(task instanceof PopulationTask)) {
            throw new TaskException("Task given is not a PopulationTask");
        }
        PopulationTask populationTask = (PopulationTask) task;
        // The input is a concatenation of sub-streams; each nextStream call moves to the next one
        // and returns false when none remain, which is how every missing stage is detected and
        // reported.
        MultiInputStreamReader in = new MultiInputStreamReader(populationTask.getInputStream());
        if (!in.nextStream()) {
            throw new IOException("Stream is not in exploded format.  Expected content.");
        }
        // These are declared outside the try so the finally block can delete whatever intermediate
        // files exist after a failure; tmpFile is not deleted there, because it is the output
        // registered with the collection.
        ContentPopulationResult processedContent = null;
        ContentPopulationResult processedStyles = null;
        File processedManifest = null;
        ContentPopulationResult processedMeta = null;
        File tmpFile = null;
        long start = System.currentTimeMillis();
        try {
            // prepare for the special RTF size enforcement
            final boolean checkImageSizesForRTF =
                    populationTask.isRtfFormatBeingGenerated()
                            && PROP_RTF_IMAGE_SIZE_LIMIT > 0;

            ImageAnalysis templateImages = populationTask.getTemplate().getAnalysis().getTemplateImages();
            final ImageCounters imageCounters;
            if (checkImageSizesForRTF) {
                imageCounters = new ImageCounters();
                // Seeding details for the template's own images lets processODF copy those
                // Pictures/ entries straight from the zip instead of spooling and measuring them
                // again.
                if (templateImages != null) {
                    // populate initial image details
                    ImageDetail[] details = templateImages.getImages();
                    if (details != null) {
                        for (int i = 0; i < details.length; i++) {
                            imageCounters.setDetails(details[i]);
                        }
                    }
                }
            } else {
                imageCounters = null;
            }

            PopulatedFilesCollection populatedFilesCollection = populationTask.getPopulatedFilesCollection();
            String bookmarkName = populationTask.getBookmarkName();

            // A non-empty collection means an outer population has already registered files, so
            // this run is nested and its output file gets an .odt suffix.
            boolean subPopulator = populatedFilesCollection.size() > 0;

            tmpFile = FileUtilities.createTempFile("dm_", subPopulator ? ".odt" : "pop");

            // workaround to allow us to pass-by-reference so the content populator can pass out the value
            AtomicBoolean populationInjectedLeadingParaForMasterStyles = new AtomicBoolean(false);
            AtomicBoolean populationInjectedTrailingParaForSingleLineStyle = new AtomicBoolean(false);

            PopulatedFilesCollection.PopulatedFile populatedFile = populatedFilesCollection.add(bookmarkName, tmpFile,
                    false, null, populationInjectedLeadingParaForMasterStyles,
                    populationInjectedTrailingParaForSingleLineStyle);
            // Records which template this output came from, alongside the bookmark it will be
            // inserted at.
            populatedFile.setBasedOnTemplateId(populationTask.getTemplate().getId());

            if (log.isDebugEnabled()) {
                log.debug("added template file [" + tmpFile.getName() + "] to insert at bookmark [" + bookmarkName + "]");
            }

            // Content population must come first: styles, manifest and meta all read results from
            // processedContent.
            processedContent = processContent(in, populationTask, checkImageSizesForRTF, imageCounters,
                                              populationInjectedLeadingParaForMasterStyles,
                                              populationInjectedTrailingParaForSingleLineStyle);
            long end = System.currentTimeMillis();
            log.debug("content population took:" + (end - start));
            long stageStart = end;
            if (!in.nextStream()) {
                throw new IOException("Stream is not in exploded format.  Expected styles");
            }
            // Styles population receives the content result's population variables and list
            // styles, so this step cannot be moved ahead of content.
            processedStyles = processStyles(in, populationTask, checkImageSizesForRTF, imageCounters, processedContent);
            end = System.currentTimeMillis();
            log.debug("style population took:" + (end - stageStart));

            stageStart = end;
            if (!in.nextStream()) {
                throw new IOException("Stream is not in exploded format.  Expected manifest");
            }

            // The manifest needs the pictures-to-add from both content and styles, so it can only
            // be built after both have finished.
            processedManifest = processManifest(in, populationTask, processedContent, processedStyles);
            end = System.currentTimeMillis();
            log.debug("manifest population took:" + (end - stageStart));

            if (PROP_META_FILE_PROCESSING_ENABLED) {
                stageStart = end;
                if (!in.nextStream()) {
                    throw new IOException("Stream is not in exploded format.  Expected meta");
                }
                processedMeta = processMeta(in, populationTask, processedContent);
                end = System.currentTimeMillis();
                log.debug("meta population took:" + (end - stageStart));
            }

            stageStart = end;
            if (!in.nextStream()) {
                throw new IOException("Stream is not in exploded format.  Expected main ODF.");
            }

            // The zip is written directly into the registered output file. processODF only
            // finishes the zip stream, so closing fileOut here is what releases the file.
            OutputStream fileOut = null;
            try {
                fileOut = new FileOutputStream(tmpFile);
                processODF(in, fileOut, processedContent, processedStyles, processedManifest, processedMeta, populationTask, checkImageSizesForRTF, imageCounters);
            } finally {
                FileUtilities.close(fileOut);
            }

            // Drains what is left of the ODF sub-stream so that the nextStream check below detects
            // an extra stream rather than leftover bytes.
            while (in.read(buffer) != -1) {
                // keep reading this stream until End of File
            }

            // Only content and styles errors are propagated to the task; the meta result's error
            // state is not consulted.
            if (processedContent.populationInfo.isErrorsDetected() ||
                    processedStyles.populationInfo.isErrorsDetected()) {
                populationTask.setErrorsDetectedInDocument(true);
            }


            end = System.currentTimeMillis();
            log.debug("odf staging took:" + (end - stageStart));
            log.debug("Populated in " + (end - start));

            // Any sub-stream after the ODF zip means the input layout does not match the expected
            // sequence.
            if (in.nextStream()) {
                throw new IOException("Stream is expected to be finished");
            }
        } finally {
            // Intermediate XML and manifest files are removed whether population succeeded or
            // failed; the static cleanup tolerates stages that never ran and left null.
            ContentPopulationResult.cleanup(processedContent);
            ContentPopulationResult.cleanup(processedStyles);
            ContentPopulationResult.cleanup(processedMeta);
            FileUtilities.delete(processedManifest);
        }

        in = null;
    }

    /**
     * Populates content.xml from the current sub-stream into a new temp file, using the full
     * template analysis and a fresh ListStyles, and returns that file together with the population
     * information. The caller owns the returned file. On any failure the file is deleted before
     * the exception propagates, because succeeded is still false when the finally block runs.
     */
    private ContentPopulationResult processContent(InputStream byteIn, PopulationTask task,
                                                   boolean checkImageSizesForRTF,
                                                   ImageCounters imageCounters,
                                                   AtomicBoolean populationInjectedLeadingParaForMasterStyles,
                                                   AtomicBoolean populationInjectedTrailingParaForSingleLineStyle
    ) throws IOException, TaskException {
        FileOutputStream outStream = null;
        boolean succeeded = false;
        File resultFile = FileUtilities.createTempFile("dm_", "pop");
        ODFPopulationInformation populationInfo = null;

        try {
            outStream = new FileOutputStream(resultFile);
            ContentStreamPopulatorObfImpl contentPopulator = new ContentStreamPopulatorObfImpl(byteIn, outStream,
                    task.getTemplate().getAnalysis(), task.getDataProvider(), task.getRendererRegistry(),
                    false, task.getPopulatedFilesCollection(), task.getTemplate().getId(),
                    task.getTemplateMergeCoordinates(), task.populationErrorsFatal(), task.getTemplateStore(), task.getImageSupplier(),
                    task.getImageScalingDefault(), task.getRequestedFormats(), task.isProcessStringMarkup(), null,
                    new ListStyles(), task.getRenderedListIds(), task.getListResetInfo());
            // populate consumes the current sub-stream; the content's variables and list styles
            // from this result feed the later styles and meta stages.
            populationInfo = contentPopulator.populate((PopulationContext) task.getPopulationContext());

            // The stream is closed before scanning so that the reader sees every byte written; the
            // finally block closes it again.
            if (checkImageSizesForRTF) {
                FileUtilities.close(outStream);
                countImageReferences(resultFile, imageCounters);
            }

            // Flags are only ever raised, never cleared, so a false value set at creation survives
            // when the populator did not inject anything.
            if (contentPopulator.injectedLeadingParaForMasterStyles()) {
                populationInjectedLeadingParaForMasterStyles.set(true);
            }
            if (contentPopulator.injectedTrailingParaForSingleLineStyle()) {
                populationInjectedTrailingParaForSingleLineStyle.set(true);
            }

            succeeded = true;
        } finally {
            FileUtilities.close(outStream);
            if (!succeeded) {
                FileUtilities.delete(resultFile);
            }
        }

        return new ContentPopulationResult(resultFile, populationInfo);
    }

    /**
     * Scans populated XML one character at a time, buffering only the text of tags that still
     * match the image start marker, and counts one reference per image element href. For example,
     * a tag such as <draw:image xlink:href="Pictures/a.png"/> counts a.png once, while an href
     * starting with ./ObjectReplacements/ is not counted.
     */
    private static void countImageReferences(File xmlFile, ImageCounters imageCounters) throws IOException {
        // Read buffer size for the file reader, taken from a property with a default of 4096
        // characters.
        int bufferSize = DMProperties.getInt("lanrarix.stream.buffer.size", 4 * 1024);

        BufferedReader br = new BufferedReader(
                new InputStreamReader(
                        new FileInputStream(xmlFile),
                        Charset.forName("UTF-8")
                ),
                bufferSize
        );

        // inTag is true between < and >. isTagCandidate becomes false once the first twelve
        // characters of a tag differ from the image marker, and after that the rest of the tag is
        // not buffered.
        boolean inTag = false;
        boolean isTagCandidate = true;
        try {
            int charRead;
            // Holds the current tag text, with a starting capacity of 1000 characters.
            WritableCharArray tag = new WritableCharArray(1000);
            while ((charRead = br.read()) != -1) {
                char ch = (char) charRead;
                // Every < starts a new candidate; the buffer itself is emptied at the matching >.
                if (ch == '<') {
                    tag.append(ch);
                    inTag = true;
                    isTagCandidate = true;
                } else if (ch == '>') {
                    tag.append(ch);
                    // A non-candidate tag holds only the > here, since its text was cleared, so
                    // the prefix test fails.
                    boolean isImageTag = isTagCandidate &&
                            tag.startsWith(TAG_DRAW_IMAGE_START);
                    if (isImageTag) {
                        // pick up the image name
                        int startIdx = tag.indexOf(ATTRIBUTE_IMAGE_REF_START);
                        if (startIdx == -1) {
                            log.warn("Cannot find image name attribute processing RTF result");
                        } else {
                            // startIdx now points at the first character of the attribute value,
                            // and the search for the closing quote starts from there.
                            startIdx += ATTRIBUTE_IMAGE_REF_START.length();
                            int endIdx = tag.indexOf("\"", startIdx);
                            if (endIdx == -1) {
                                log.warn("Cannot find end of image name attribute processing RTF result");
                            } else {
                                // getString takes a start and a length, so the quotes themselves
                                // are excluded.
                                String imageName = tag.getString(startIdx, endIdx - startIdx);
                                // special case following.
                                if (!imageName.startsWith("./ObjectReplacements/")) {
                                    // trim off the prefix if it exists.
                                    if (imageName.startsWith("Pictures/")) {
                                        imageName = imageName.substring("Pictures/".length());
                                    }
                                    imageCounters.countReference(imageName);
                                }
                            }
                        }
                    }
                    // Resetting after every > means each tag is evaluated on its own.
                    inTag = false;
                    tag.zero();
                } else {
                    if (inTag && isTagCandidate) {
                        tag.append(ch);
                        // The check runs exactly when the buffer reaches twelve characters; for
                        // example, <text:p xml: fails here and the buffer is cleared, so long
                        // ordinary tags cost no further buffering.
                        if (tag.length() == TAG_DRAW_IMAGE_START.length()) {
                            if (!tag.startsWith(TAG_DRAW_IMAGE_START)) {
                                isTagCandidate = false;
                                // save space and time.
                                tag.zero();
                            }
                        }
                    }
                }
            }
        } finally {
            FileUtilities.close(br);
        }
    }

    /**
     * Populates styles.xml like processContent, but with the style analysis and the true flag, and
     * continues from the content run's population variables and list styles. Returned-file
     * ownership and failure cleanup work the same way as in processContent.
     */
    private ContentPopulationResult processStyles(InputStream byteIn, PopulationTask task,
                                                  boolean checkImageSizesForRTF,
                                                  ImageCounters imageCounters,
                                                  ContentPopulationResult contentXMLPopulationResult
    ) throws IOException, TaskException {
        FileOutputStream outStream = null;
        boolean succeeded = false;
        File resultFile = FileUtilities.createTempFile("dm_", "pop");
        ODFPopulationInformation populationInfo = null;

        try {
            outStream = new FileOutputStream(resultFile);

            // Variables set while populating content stay visible to the style populator.
            Map populationVariables = contentXMLPopulationResult.populationInfo.getPopulationVariables();

            ContentStreamPopulatorObfImpl contentPopulator = new ContentStreamPopulatorObfImpl(byteIn, outStream, task.getTemplate().getAnalysis().getStyleAnalysis(),
                    task.getDataProvider(), task.getRendererRegistry(),
                    true, task.getPopulatedFilesCollection(), task.getTemplate().getId(),
                    task.getTemplateMergeCoordinates(), task.populationErrorsFatal(), task.getTemplateStore(), task.getImageSupplier(),
                    task.getImageScalingDefault(), task.getRequestedFormats(), task.isProcessStringMarkup(), populationVariables,
                    contentXMLPopulationResult.populationInfo.getListStyles(), task.getRenderedListIds(), task.getListResetInfo());
            populationInfo = contentPopulator.populate((PopulationContext) task.getPopulationContext());
            // Style images are counted into the same counters as content images, so a picture used
            // in both adds both counts.
            if (checkImageSizesForRTF) {
                FileUtilities.close(outStream);
                countImageReferences(resultFile, imageCounters);
            }
            succeeded = true;
        } finally {
            FileUtilities.close(outStream);
            if (!succeeded) {
                FileUtilities.delete(resultFile);
            }
        }
        return new ContentPopulationResult(resultFile, populationInfo);
    }

    /**
     * Copies the manifest sub-stream to a temp file as UTF-8 and inserts one file-entry for each
     * picture that content or styles will add. The caller owns the returned file and deletes it in
     * processTask's finally block.
     */
    private File processManifest(InputStream byteIn, PopulationTask task,
                                 ContentPopulationResult processedContent,
                                 ContentPopulationResult processedStyles
    ) throws IOException, TaskException {
        FileOutputStream outStream = null;
        boolean succeeded = false;
        File resultFile = FileUtilities.createTempFile("dm_", "pop");

        try {
            outStream = new FileOutputStream(resultFile);

            // Writing goes through this writer so that inserted entries and copied text share one
            // UTF-8 encoding and one buffer.
            OutputStreamWriter outWriter = new OutputStreamWriter(outStream, Charset.forName("UTF-8"));
            StreamTransferer transferer = new StreamTransferer(
                    new InputStreamReader(byteIn, Charset.forName("UTF-8")),
                    outWriter);
            // modify the files
            // perhaps add the missing pictures
            long insertionPoint = ((ODFTemplateAnalysis) task.getTemplate().getAnalysis()).getManifestAnalysis().getPictureInsertionPoint();

            if (insertionPoint != 0) {
                // Copies the manifest up to the offset, so the new entries land exactly there and
                // the remainder follows them.
                transferer.streamTo(insertionPoint);
                Map newContentPics = processedContent.populationInfo.getPicturesToAdd();
                if (newContentPics != null && !newContentPics.isEmpty()) {
                    Iterator it = newContentPics.keySet().iterator();
                    while (it.hasNext()) {
                        String picName = (String) it.next();
                        // Each key is used as the full path, with the fixed media type image/jpeg.
                        outWriter.write(" <manifest:file-entry manifest:media-type=\"image/jpeg\" manifest:full-path=\"" + picName + "\"/>");
                    }
                }
                Map newStylePics = processedStyles.populationInfo.getPicturesToAdd();
                if (newStylePics != null && !newStylePics.isEmpty()) {
                    Iterator it = newStylePics.keySet().iterator();
                    while (it.hasNext()) {
                        String picName = (String) it.next();
                        outWriter.write(" <manifest:file-entry manifest:media-type=\"image/jpeg\" manifest:full-path=\"" + picName + "\"/>");
                    }
                }
            }

            // The flush is needed because the writer buffers characters; closing outStream alone
            // in the finally block would not push them to the file.
            transferer.streamToEnd();
            transferer.flush();

            succeeded = true;
        } finally {
            FileUtilities.close(outStream);
            if (!succeeded) {
                FileUtilities.delete(resultFile);
            }
        }
        return resultFile;
    }

    /**
     * Populates meta.xml with the meta analysis and the content's population variables, passing
     * null list styles. It does no image counting, so images referenced from meta are not part of
     * the RTF size total.
     */
    private ContentPopulationResult processMeta(InputStream byteIn, PopulationTask task,
                                                ContentPopulationResult contentXMLPopulationResult
    ) throws IOException, TaskException {
        FileOutputStream outStream = null;
        boolean succeeded = false;
        File resultFile = FileUtilities.createTempFile("dm_", "pop");
        ODFPopulationInformation populationInfo = null;

        try {
            outStream = new FileOutputStream(resultFile);

            Map populationVariables = contentXMLPopulationResult.populationInfo.getPopulationVariables();

            ContentStreamPopulatorObfImpl contentPopulator = new ContentStreamPopulatorObfImpl(byteIn, outStream, task.getTemplate().getAnalysis().getMetaAnalysis(),
                    task.getDataProvider(), task.getRendererRegistry(),
                    true, task.getPopulatedFilesCollection(), task.getTemplate().getId(),
                    task.getTemplateMergeCoordinates(), task.populationErrorsFatal(), task.getTemplateStore(), task.getImageSupplier(),
                    task.getImageScalingDefault(), task.getRequestedFormats(), task.isProcessStringMarkup(), populationVariables,
                    null, task.getRenderedListIds(), task.getListResetInfo());
            populationInfo = contentPopulator.populate((PopulationContext) task.getPopulationContext());
            succeeded = true;
        } finally {
            FileUtilities.close(outStream);
            if (!succeeded) {
                FileUtilities.delete(resultFile);
            }
        }
        return new ContentPopulationResult(resultFile, populationInfo);
    }

    /**
     * Rebuilds the output zip in this order: copy each input entry except pictures marked for
     * removal, append new pictures, check the RTF image limit, then write the populated
     * content.xml, styles.xml, manifest and optional meta.xml. ZipOutputStream rejects duplicate
     * entry names, so the input zip must not already hold those entries or any picture that is
     * also listed as one to add.
     */
    private void processODF(
            InputStream byteIn, OutputStream outputStream,
            ContentPopulationResult contentPopResult,
            ContentPopulationResult stylesPopResult,
            File processedManifest,
            ContentPopulationResult processedMeta,
            PopulationTask populationTask,
            boolean checkImageSizesForRTF,
            ImageCounters imageCounters
    ) throws IOException, TaskException {
        ZipInputStream zipIn = new ZipInputStream(byteIn);
        ZipOutputStream zipOut = null;
        FileInputStream fileIn = null;
        boolean entriesFound = false;

        try {
            zipOut = new ZipOutputStream(outputStream);
            ZipEntry entry;
            boolean foundPictures = false;

            boolean isPictureEntry = false;
            // stage 1, copying
            while ((entry = zipIn.getNextEntry()) != null) {
                // Stays false for an empty input, which is rejected after the loop.
                entriesFound = true;
                isPictureEntry = entry.getName().startsWith("Pictures/");
                if (!foundPictures && isPictureEntry) {
                    // first critical section...
                    foundPictures = true;
                }

                // A picture is dropped if either the content or the styles population marked it
                // for removal.
                if (contentPopResult.populationInfo.isPictureToRemove(entry.getName()) ||
                        stylesPopResult.populationInfo.isPictureToRemove(entry.getName())) {
                    // skip images being removed
                } else {
                    // copy the entry to the zip output stream and flush it
                    InputStream readEntryFrom = zipIn;
                    File tmpFile = null;
                    InputStream tmpStream = null;
                    try {
                        // Under the RTF check each picture needs a detail. If the template
                        // analysis already supplied one, the entry is copied from the zip as is.
                        // Otherwise the image is spooled to a temp file to be measured, and that
                        // file is copied instead, because the zip entry stream can only be read
                        // once.
                        if (isPictureEntry && checkImageSizesForRTF) {

                            String name = entry.getName();
                            // The prefix is stripped so the name matches the keys produced by
                            // countImageReferences.
                            name = name.substring("Pictures/".length());
                            ImageDetail imageDetail;
                            // get creates an empty counter for unknown names, so this lookup never
                            // returns null.
                            if (imageCounters.get(name).imageDetail != null) {
                                imageDetail = imageCounters.get(name).imageDetail;
                            } else {
                                ImageInfoAndReplacementImage replacement = getImageInfo(name, zipIn);
                                imageDetail = replacement.imageDetail;
                                // use this image out and not the input stream
                                tmpFile = replacement.imageFile;
                                tmpStream = new FileInputStream(tmpFile);
                                readEntryFrom = tmpStream;
                            }

                            imageCounters.setDetails(imageDetail);
                        }

                        // A fresh ZipEntry carries only the name, so the input entry's sizes and
                        // CRC are not reused and the output stream computes its own.
                        zipOut.putNextEntry(new ZipEntry(entry.getName()));
                        int len;
                        while ((len = readEntryFrom.read(buffer)) != -1) {
                            zipOut.write(buffer, 0, len);
                        }
                        zipOut.closeEntry();
                    } finally {
                        // clean up any temporary image copy
                        FileUtilities.close(tmpStream);
                        // The temp copy, if one was made, is closed and removed whether or not the
                        // copy succeeded.
                        FileUtilities.delete(tmpFile);
                    }

                }
            }

            // break of critical section is here
            zipIn.closeEntry();
            zipIn = null; // help GC along
            // An ODF sub-stream that yields no zip entries, such as an empty one, cannot produce a
            // document.
            if (!entriesFound) {
                throw new TaskException(new PopulationException("ODF Stream expected"));
            }

            // add in the pictures
            addPictures(contentPopResult.populationInfo.getPicturesToAdd(), buffer, zipOut, checkImageSizesForRTF, imageCounters);
            addPictures(stylesPopResult.populationInfo.getPicturesToAdd(), buffer, zipOut, checkImageSizesForRTF, imageCounters);

            if (checkImageSizesForRTF) {
                // run validation for errors detected earlier
                imageCounters.validate();
                // For example, one image measured at 2,000,000 bytes and referenced 3 times gives
                // 6,000,000, which passes the default limit of 10,000,000; 6 references would give
                // 12,000,000 and fail.
                long size = imageCounters.computeMemSize();
                if (size > PROP_RTF_IMAGE_SIZE_LIMIT) {
                    throw new IOException(
                            "RTF format is not compatible with large images." +
                                    "  You will need to reduce the size of the images used in " +
                                    "your template or your data if producing RTF format " +
                                    "documents. The total size limit is " +
                                    PROP_RTF_IMAGE_SIZE_LIMIT +
                                    " bytes and this document is " +
                                    size + ".  The property " +
                                    "\"" + PROP_NAME_RTF_IMAGE_SIZE_LIMIT + "\" controls" +
                                    " this limit (-1 disables)."
                    );
                }
            }

            // add the content.xml
            entry = new ZipEntry("content.xml");
            // The populated XML files are written last, from the temp files produced by the
            // earlier stages.
            zipOut.putNextEntry(new ZipEntry(entry.getName()));

            fileIn = new FileInputStream(contentPopResult.processedContentFile);

            int len;
            while ((len = fileIn.read(buffer)) != -1) {
                zipOut.write(buffer, 0, len);
            }
            FileUtilities.close(fileIn);
            zipOut.closeEntry();

            // add in the styles.xml
            entry = new ZipEntry("styles.xml");
            zipOut.putNextEntry(new ZipEntry(entry.getName()));

            fileIn = new FileInputStream(stylesPopResult.processedContentFile);

            while ((len = fileIn.read(buffer)) != -1) {
                zipOut.write(buffer, 0, len);
            }
            FileUtilities.close(fileIn);
            zipOut.closeEntry();

            // add in the manifest.xml
            entry = new ZipEntry("META-INF/manifest.xml");
            zipOut.putNextEntry(new ZipEntry(entry.getName()));

            fileIn = new FileInputStream(processedManifest);

            while ((len = fileIn.read(buffer)) != -1) {
                zipOut.write(buffer, 0, len);
            }
            FileUtilities.close(fileIn);
            zipOut.closeEntry();

            // processedMeta is null whenever the meta stage was skipped, so both conditions guard
            // this entry.
            if (PROP_META_FILE_PROCESSING_ENABLED && processedMeta != null) {
                // add in the meta.xml
                entry = new ZipEntry("meta.xml");
                zipOut.putNextEntry(new ZipEntry(entry.getName()));

                fileIn = new FileInputStream(processedMeta.processedContentFile);

                while ((len = fileIn.read(buffer)) != -1) {
                    zipOut.write(buffer, 0, len);
                }
                FileUtilities.close(fileIn);
                zipOut.closeEntry();
            }

            // all done!
            zipOut.finish();
        } finally {
            zipIn = null;
            zipOut = null;
            FileUtilities.close(fileIn);
        }
    }

    /**
     * Writes each new picture from the map, whose key is the zip path and whose value is the image
     * stream; null streams are skipped. Under the RTF check the bytes are first spooled to a temp
     * file by getImageInfo and measured into imageCounters under the name without Pictures/, then
     * copied from that file. The stream finally read from is closed and any temp file is deleted,
     * even on failure.
     */
    private static void addPictures(Map picturesToAdd, byte[] buffer,
                                    ZipOutputStream zipOut,
                                    boolean collectImageSizes,
                                    ImageCounters imageCounters) throws IOException {
        if (picturesToAdd != null) {
            Iterator it = picturesToAdd.entrySet().iterator();
            while (it.hasNext()) {
                Entry mapEntry = (Entry) it.next();

                String key = (String) mapEntry.getKey();
                InputStream imageStream = (InputStream) mapEntry.getValue();
                if (imageStream != null) {
                    File tmpFile = null;
                    try {
                        // now we know we need an input stream to do image processing 
                        if (collectImageSizes) {
                            String name = key;
                            if (name.startsWith("Pictures/")) {
                                name = name.substring("Pictures/".length());
                            }
                            ImageInfoAndReplacementImage info = getImageInfo(name, imageStream);
                            // Details are keyed by the stripped name, so they join any reference
                            // count already gathered from the XML.
                            imageCounters.setDetails(info.imageDetail);
                            // get the new stream to copy
                            tmpFile = info.imageFile;
                            // The original stream was consumed by the spool, so the copy has to
                            // come from the temp file.
                            imageStream = new FileInputStream(tmpFile);
                        }

                        // now just copy the stream in to the file - either the original or the mocked up tmp one we had to create 
                        zipOut.putNextEntry(new ZipEntry(key));
                        int len;
                        while ((len = imageStream.read(buffer)) != -1) {
                            zipOut.write(buffer, 0, len);
                        }
                        zipOut.closeEntry();
                    } finally {
                        FileUtilities.close(imageStream);
                        FileUtilities.delete(tmpFile);
                    }
                }
            }
        }
    }

    /**
     * Maps an image name without the Pictures/ prefix to its detail and reference count. Counts
     * come from scanning the populated XML, while details come from the template analysis or from
     * measuring images. An entry can therefore hold a count, a detail, both, or neither.
     */
    private static class ImageCounters {
        private final Map imageMap = new HashMap();

        /**
         * Creates missing entries on demand, so callers never receive null and every name they
         * mention becomes a map entry.
         */
        private ImageDetailWithCounter get(String name) {
            ImageDetailWithCounter detailWithCounter = (ImageDetailWithCounter) imageMap.get(name);
            if (detailWithCounter == null) {
                detailWithCounter = new ImageDetailWithCounter();
                imageMap.put(name, detailWithCounter);
            }

            return detailWithCounter;
        }

        /**
         * logs a warning for any image whose details are missing
         */
        private void validate() {
            // ensure nothing is missing
            Iterator it = imageMap.entrySet().iterator();
            // This only warns: entries without details are skipped by computeMemSize rather than
            // failing the RTF check.
            while (it.hasNext()) {
                Entry entry = (Entry) it.next();
                ImageDetailWithCounter detailWithCounter =
                        (ImageDetailWithCounter) entry.getValue();
                if (detailWithCounter == null || detailWithCounter.imageDetail == null) {
                    log.warn("Incomplete image check when processing RTF (image=[" +
                            entry.getKey() + "])"
                    );
                }
            }
        }

        /**
         * records a reference to the named image seen in the populated XML.
         */
        public void countReference(String name) {
            // Called once per href found; a name never given a detail keeps counting, and validate
            // reports it later.
            ImageDetailWithCounter detailWithCounter = get(name);
            detailWithCounter.bumpCount();
        }

        public void setDetails(ImageDetail detail) {
            // The entry is keyed by the detail's own name, which must match the stripped names
            // that countReference uses.
            ImageDetailWithCounter detailWithCounter = get(detail.getName());
            detailWithCounter.setImageDetail(detail);
        }

        /**
         * the mem size of all references
         */
        public long computeMemSize() {
            // return size taken up given number of refs * size of image
            long total = 0;
            Iterator it = imageMap.entrySet().iterator();
            while (it.hasNext()) {
                Entry entry = (Entry) it.next();
                ImageDetailWithCounter detailWithCounter =
                        (ImageDetailWithCounter) entry.getValue();
                if (detailWithCounter.imageDetail != null) {
                    total += detailWithCounter.count * detailWithCounter.imageDetail.memSize();
                }
            }

            return total;
        }

        /**
         * useful for debugging
         */
        public String toString() {
            // Entries are listed first, and then the header with the total and item count is put
            // in front.
            StringBuffer sb = new StringBuffer();
            int count = 0;
            Iterator it = imageMap.entrySet().iterator();
            while (it.hasNext()) {
                Entry entry = (Entry) it.next();
                sb.append("name=[").append(entry.getKey()).append("] ");
                ImageDetailWithCounter detailWithCounter =
                        (ImageDetailWithCounter) entry.getValue();
                sb.append(detailWithCounter.toString());
                count++;
            }

            // prepend the total size
            StringBuffer header = new StringBuffer();
            header.append(getClass().getName()).append('@').append(System.identityHashCode(this)).append(':');

            header.append("totalMemSize=").append(computeMemSize());
            header.append(" items=").append(count);
            header.append(' ').append(sb);

            return header.toString();
        }

    }

    /**
     * Pairs a populated temp file with the population information from the same run. Whoever holds
     * the result must call cleanup to delete the file.
     */
    private static class ContentPopulationResult {

        File processedContentFile;
        ODFPopulationInformation populationInfo;

        public ContentPopulationResult(File processedContent,
                                       ODFPopulationInformation info) {
            this.processedContentFile = processedContent;
            this.populationInfo = info;
        }

        /**
         * Deletes only the file; the population information stays readable.
         */
        public void cleanup() {
            FileUtilities.delete(this.processedContentFile);
        }

        /**
         * Null-tolerant, so processTask can clean up stages that never ran.
         */
        public static void cleanup(ContentPopulationResult result) {
            if (result != null) result.cleanup();
        }
    }

    /**
     * Mutable pair used only inside ImageCounters; count starts at zero and detail starts as null.
     */
    private static class ImageDetailWithCounter {

        private int count;
        private ImageDetail imageDetail;

        public void bumpCount() {
            count++;
        }

        public void setImageDetail(ImageDetail imageDetail) {
            this.imageDetail = imageDetail;
        }

        /**
         * for debugging
         */
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("detail=[").append(imageDetail == null ? "<null>" : imageDetail.toString()).append("] ");
            sb.append("count=").append(count);
            return sb.toString();
        }

    }

    /**
     * Builds a detail whose size is the temp file's length on disk, with width, height and bits
     * per pixel taken from ImageInfo. The temp file is handed on to the caller, who copies it into
     * the zip and then deletes it.
     */
    private static class ImageInfoAndReplacementImage {

        private ImageDetail imageDetail;
        private File imageFile;

        public ImageInfoAndReplacementImage(String name, ImageInfo imageInfo,
                                            File imageFile) {
            this.imageDetail = new ImageDetail(name,
                    imageFile.length(),
                    imageInfo.getWidth(),
                    imageInfo.getHeight(),
                    imageInfo.getBitsPerPixel());
            this.imageFile = imageFile;
        }

    }

    /**
     * Spools the stream to a temp file, because the image has to be read twice: once by ImageInfo
     * to learn its dimensions, and once more to copy it into the zip. On success the file belongs
     * to the returned object. An unrecognised image throws IOException and the file is removed.
     */
    private static ImageInfoAndReplacementImage getImageInfo(String name, InputStream imageStream) throws IOException {
        // get the image info via ImageInfo, copying the image to a disk file first
        FileInputStream fileStream = null;
        File imageFile = null;
        ImageInfoAndReplacementImage result = null;
        try {
            imageFile = FileUtilities.createTempFile("dmp", "img");
            FileUtilities.streamOut(imageStream, imageFile);
            fileStream = new FileInputStream(imageFile);
            ImageInfo imageInfo = new ImageInfo();
            imageInfo.setInput(fileStream);
            // check reads the image header from the file stream; a false result means the format
            // or dimensions could not be read.
            if (!imageInfo.check()) {
                throw new IOException("Cannot determine image info for name:" + name);
            }

            result = new ImageInfoAndReplacementImage(name, imageInfo, imageFile);
            return result;
        } finally {
            FileUtilities.close(fileStream);
            // result is assigned only after every step has succeeded, so a null here marks a
            // failure and the temp file is removed.
            if (result == null) {
                FileUtilities.delete(imageFile);
            }
        }
    }
}
