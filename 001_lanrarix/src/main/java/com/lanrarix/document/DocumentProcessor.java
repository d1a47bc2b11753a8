package com.lanrarix.document;

import com.lanrarix.SystemManager;
import com.lanrarix.document.converter.ConversionDataTask;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.ConverterFactory;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.population.Cleanable;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.template.population.PopulationException;
import com.lanrarix.template.population.PopulationTask;
import com.lanrarix.template.population.PopulatorFactory;
import com.lanrarix.template.population.render.FieldRenderer;
import com.lanrarix.template.population.render.RendererRegistry;
import com.lanrarix.template.store.StoreHelper;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.ExceptionUtils;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.UniqueFileNameGenerator;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.pipeline.DataWorker;
import com.lanrarix.util.pipeline.InvalidDataTaskException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Basic master API for processing a Lanrarix template.  Use this API to control the document
 * generation process given a template and a data source.
 * <p>
 * The basic process works like this: you specify a template as a file, a stream or the
 * identifier of a stored template, where the template is a document that has Lanrarix tags in it.
 * A Lanrarix tag is a region of the document that begins with {@code <<} and ends with {@code >>}
 * with some text between them.  The Lanrarix tag identifies
 * a piece of data from the data provider that will be merged into the final document.
 * <p>
 * The data is supplied by a {@code DataProvider} which is a keyed data source.
 * The data provider is queried for its values based on the Lanrarix tags
 * in the document.
 * <p>
 * The simplest type of call, as exhibited in {@link #example2()} is:
 * <p>
 * <pre>
 *  DataProviderBuilder dpb = new DataProviderBuilder();
 *  dpb.add("name", "James");
 *  dpb.add("state", "CA");
 *  renderDoc(new File("myTemplate.doc"), new File ("myResult.pdf"), dpb.getDataProvider());
 * </pre>
 * <p>
 * This example will take the tags {@code <<name>>} and {@code <<state>>} from the template
 * {@code myTemplate.doc}, and substitute instead the value from the data source.  The result
 * document will be generated as a PDF document in the file {@code myResult.pdf}.
 */
public class DocumentProcessor {

    private static final Logger log = LogManager
            .getLogger(DocumentProcessor.class);

    /**
     * Read once when the class loads, so later changes to the property have no effect until a
     * restart.
     */
    private static final int MAX_RETRIES = DMProperties
            .getInt("lanrarix.render.maxRetries");

    public static final String PROP_NAME_GENERATED_FILES_PRESERVE = "lanrarix.populator.file.preserveGenerated";

    /**
     * This is the simplest call to render a document.
     * <p>
     * All that is necessary to render a document is:
     * <ul>
     *   <li>template identifier for a stored template;</li>
     *   <li>a data provider to supply the key/value pair information;</li>
     *   <li>a conversion instruction to describe the output.</li>
     * </ul>
     * <p>
     * This method uses the default template store and the default population error and
     * text markup settings.
     * 
     * @param templateId a unique identifier for an existing template stored in the default template store.
     * @param dp a key/value data source from which the Lanrarix tags from the template will be
     * substituted.
     * @param instruction a conversion instruction that describes how to convert the data populated
     * template to the required output.
     * @param streamTo the output destination for the output.  This must be open for writing and will be closed by client code.
     * @return a document rendering result information about the document produced.
     * @throws IOException in the case of the output stream not being available for writing.
     * @throws ProcessingException in the case of an error occurring during the document merge that is fatal.
     * @throws TemplateStoreException in the case of the template store returning an error that is fatal.
     */
    public static DocumentRenderResult renderDoc(TemplateIdentifier templateId,
                                                 DataProvider dp,
                                                 ConversionInstruction instruction,
                                                 OutputStream streamTo) throws IOException, ProcessingException,
            TemplateStoreException {
        // Uses the default store, no image supplier, and system defaults for error handling, image
        // scaling and markup. The caller keeps ownership of streamTo.
        return retryingRender(templateId, dp,
                instruction, streamTo, defaultPopulationErrorsFatal(),
                TemplateStoreFactory.getStore(), null, ImageScalingDefault.SYSTEM_SETTINGS,  
                defaultProcessTextMarkup());
    }

    /**
     * This is the general call to render a document.
     * <p>
     * The request supplies the template (as a file, a stream or an identifier), the data provider,
     * the conversion instruction and/or output file, and the output destination.
     * 
     * @param request a request object that describes the rendering process required.
     * @return a document rendering result information about the document produced.
     * @throws IOException in the case of the output stream not being available for writing.
     * @throws ProcessingException in the case of an error occurring during the document merge that is fatal.
     * @throws TemplateStoreException in the case of the template store returning an error that is fatal.
     * @throws NoConvertersRunningException in the case of no converters being available at the time of invocation.
     * @throws ConversionException in the case of a fatal error occurring during the conversion process.
     * @throws NullPointerException if the request object is null.
     */
    public static DocumentRenderResult renderDoc(RenderRequest request)
            throws IOException, ProcessingException, TemplateStoreException,
                   ConversionException, NoConvertersRunningException {
        if (request == null) {
            throw new NullPointerException("Given request is null");
        }
        // ---- resources to clean up
        OutputStream outputStreamToCleanup = null;
        File tmpTemplateFileToCleanup = null;
        TemplateStore templateStore = null;
        TemplateIdentifier tid = null;
        boolean removeTemplateAfterUse = request.getRemoveTemplateAfterUse();

        try {
            // ---- Establish the TemplateStore as it may be generated from file
            templateStore = request.getTemplateStore();
            File templateFile = request.getTemplateFile();
            if (templateFile != null) {
                // ---- The client has provided the template as a file
                tid = storeFileAsTemplate(templateFile, templateStore);
            } else if (request.getTemplateStream() != null) {
                // ---- The client has provided the template as a stream
                // Create a temporary file for storeFileAsTemplate
                tmpTemplateFileToCleanup = FileUtilities.createTempFile("rend", "tmpl");
                // The temporary file has just been written, so its modification time is normally
                // later than any earlier store of a named stream, and the template is stored again
                // on each call.
                FileUtilities.streamOut(request.getTemplateStream().getStream(), tmpTemplateFileToCleanup);
                
                if (StringUtilities.isEmpty(request.getTemplateStream().getName())) {
                    // No name for the template
                    tid = TemplateIdentifier.createUniqueTempTemplateIdentifier();
                    // A generated identifier cannot be reused by a later call, so the stored copy
                    // is always removed in the finally block, whatever the request asked for.
                    removeTemplateAfterUse = true; // template not identifiable - must remove
                } else {
                    // create template from name
                    tid = TemplateIdentifier.fromPath(request.getTemplateStream().getName());
                }
                // Convert the stream to a template
                storeFileAsTemplate(tmpTemplateFileToCleanup, templateStore, tid);
            } else {
                // ---- The client has provided the template as an id
                tid = request.getTemplateIdentifier();
            }

            // Only the identifier path can arrive here with a null tid. The file and stream paths
            // always set one or fail earlier.
            if (tid == null) {
                throw new ProcessingException("No TemplateIdentifier or Template File specified");
            }

            // ---- Establish the output conversion format
            ConversionInstruction ci = request.getConversionInstruction();
            // With no instruction, the output file is required and its extension decides the
            // single format. An unrecognised extension raises ProcessingException from
            // getConversionFormat.
            if (ci == null) {
                if (request.getOutputFile() == null) {
                    throw new ConversionException("The RenderRequest must specify a Conversion Instruction or an Output File");
                }
                // deduce the output type
                ConversionFormat format = getConversionFormat(request.getOutputFile());
                // build instruction
                ci = new ConversionInstruction();
                ci.setOutputFileName(request.getOutputFile().getName());
                ci.setConversionFormats(new ConversionFormat[] { format });
            } else if (request.getOutputFile() != null
                    && (ci.getConversionFormats() == null || ci
                            .getOutputFileName() == null)) {
                // take a copy of the conversion instruction since it wasn't null
                ci = new ConversionInstruction(ci);
                // use file to populate conversion formats if required
                if (ci.getConversionFormats() == null) {
                    // no conversion formats in the conversion instruction - we
                    // have an output file
                    ConversionFormat cf = ConversionFormat
                            .getFormatForFileName(request.getOutputFile()
                                    .getName());
                    // If the extension is not recognised the formats stay null, and executeRender
                    // then rejects the render with a ProcessingException.
                    if (cf != null) {
                        ci.setConversionFormats(new ConversionFormat[] { cf });
                    }
                }
                // use output file to fill out file name if required
                if (ci.getOutputFileName() == null) {
                    ci.setOutputFileName(request.getOutputFile().getName());
                }
            }

            // ---- The destination of the output
            OutputStream streamTo = request.getOutputStream();
            if (streamTo == null) {
                if (request.getOutputFile() == null) {
                    throw new ProcessingException(
                            "No Stream To or Result File specified");
                }
                // create a destination stream
                streamTo = getOutputStream(request.getOutputFile());
                outputStreamToCleanup = streamTo;
            }

            // ---- render it all
            return retryingRender(tid, request.getDataProvider(), ci,
                    streamTo, arePopulationErrorsFatal(request), templateStore,
                    request.getImageSupplier(), request.getImageScalingDefault(),
                    isProcessingTextMarkup(request));

        } finally {
            // ---- clean up resources
            FileUtilities.close(outputStreamToCleanup);
            FileUtilities.delete(tmpTemplateFileToCleanup);
            // The template is removed after a failure as well. tid is null when resolution failed,
            // so nothing is deleted in that case.
            if (templateStore != null && tid != null && removeTemplateAfterUse) {
                templateStore.deleteTemplate(tid);
            }

        }
    }

    /**
     * Retry (if possible) the document render.
     * 
     * @param templateIdentifier the template identifier for the template in the template store.
     * @param dataProvider the provider of data for population.
     * @param instruction the instruction for the conversion process.
     * @param streamTo the output stream. 
     * @param populationErrorsFatal indicates if population issues are fatal.
     * @param templateStore the template store.
     * @return the result information for the document.
     * @throws IOException in the case of an error writing to the output stream.
     * @throws ProcessingException in the case of an error occurring in the processing.
     * @throws TemplateStoreException in the case of an error in the template store.
     */
    private static DocumentRenderResult retryingRender(
            TemplateIdentifier templateIdentifier, DataProvider dataProvider,
            ConversionInstruction instruction, OutputStream streamTo,
            boolean populationErrorsFatal,
            TemplateStore templateStore, ImageSupplier imageSupplier, 
            ImageScalingDefault imageScalingDefault, boolean processStringStyles)
            throws IOException, ProcessingException, TemplateStoreException {

        Template template = null;
        try {

            boolean trying = true;
            int retryCount = 0;
            // Timed from the first attempt, so the logged duration includes any retries.
            long start = System.currentTimeMillis();
            DocumentRenderResult result = null;

            while (trying) {
                trying = false;

                try {
                    // get the template
                    template = getTemplateWithReStore(templateStore,
                            templateIdentifier);

                    // merge the values into the template.
                    // Now perform the conversion
                    result = executeRender(template, dataProvider, instruction,
                            streamTo, populationErrorsFatal, templateStore, imageSupplier, imageScalingDefault, processStringStyles);

                    if (log.isDebugEnabled()) {
                        log.debug("Document rendered in millis:"
                                + (System.currentTimeMillis() - start));
                    }

                } catch (ProcessingException e) {

                    // attempt a retry if the other end of task processing decides it is OK.
                    if (e.canRetry() && retryCount < MAX_RETRIES) {
                        retryCount++;
                        trying = true;
                        log.info("Retrying document: attempt number "
                                + retryCount);

                    } else {
                        // no retries possible - throw the exception to notify calling code
                        throw e;
                    }
                } finally {
                    // Always clean up
                    if (template != null) {
                        // Cleaned after every attempt and then nulled, so the next attempt gets a
                        // fresh template and the outer finally never cleans the same one twice.
                        template.cleanup();
                        template = null;
                    }
                }
            }
            return result;

        } catch (RuntimeException e) {
            // Wrap any runtime exceptions
            throw new ProcessingException(e);
        } finally {
            // Covers a template that is still held when the loop exits. After the inner finally it
            // is normally already null.
            if (template != null) {
                template.cleanup();
            }
            // Runs on success and on failure, but only when the instruction asks for cleanup and
            // the provider implements Cleanable.
            if (instruction.cleanupDataProvider()
                    && dataProvider instanceof Cleanable) {
                ((Cleanable) dataProvider).cleanup();
            }
        }
    }

    /**
     * Get the template stored in the template store, re-storing it first if its analysis is corrupt.
     * 
     * @param templateStore the template store.
     * @param templateIdentifier the reference for the template.
     * @return the template.
     * @throws IOException for IO errors on reading from the template store.
     * @throws TemplateNotFoundException for template reference not being found.
     * @throws TemplateStoreException for any store errors.
     */
    private static Template getTemplateWithReStore(TemplateStore templateStore,
            TemplateIdentifier templateIdentifier) throws IOException,
            TemplateNotFoundException, TemplateStoreException {
        try {

            return templateStore.getTemplate(templateIdentifier);

        } catch (TemplateStoreException tse) {
            // Only a corrupt analysis triggers one re-store and one more fetch. A failure on that
            // second fetch propagates. All other store errors pass straight up.
            if (tse.isAnalysisCorruptError()) {
                // the stored analysis of the template is corrupt
                Throwable cause = ExceptionUtils.getRootCause(tse);
                log.warn("retrieving the template failed (cause="
                        + cause.getClass()
                        + ":"
                        + (cause.getMessage() == null ? "<no message>" : cause
                                .getMessage())
                        + ". Attempting to re-register the template");
                // Rebuilds the stored template from its original content, which also regenerates
                // the analysis.
                reStoreTemplate(templateIdentifier, templateStore);
                return templateStore.getTemplate(templateIdentifier);

            } else {
                // not an analysis problem - pass up instead
                throw tse;
            }
        }
    }

    // Populate the template and convert the result to the requested formats
    private static DocumentRenderResult executeRender(Template template,
            DataProvider dataProvider,
            ConversionInstruction conversionInstruction, OutputStream streamTo,
            boolean populationErrorsFatal, TemplateStore templateStore, 
            ImageSupplier imageSupplier, ImageScalingDefault imageScalingDefault, 
            boolean processStringMarkup)
            throws IOException, TemplateNotFoundException, ProcessingException {

        DataWorker populator = null;
        PopulationTask populatorTask = null;

        ConversionFormat[] formats = conversionInstruction
                .getConversionFormats();
        // Checked before a populator is taken, so a rejected instruction holds no pooled
        // resources.
        if (formats == null || formats.length == 0) {
            throw new ProcessingException(
                    "No output formats have been specified and no output file name with a recognised extension.  Check your conversion instruction or output file name.");
        }

        try {
            populator = PopulatorFactory.getPopulator(template, dataProvider);

            populatorTask = new PopulationTask(template.getInputStream(), null,
                    template, dataProvider, conversionInstruction
                            .getRendererRegistry(), populationErrorsFatal,
                    templateStore, imageSupplier, imageScalingDefault, formats, processStringMarkup);

            // populate
            try {
                populator.addTask(populatorTask);
            } catch (InvalidDataTaskException e) {
                // should be impossible - the Task is correct object
                throw new ProcessingException(e);
            }

            // blocking task completion
            // wait until the task has aborted due to an error, or completed its
            // processing
            try {
                // The loop checks isComplete again after every wake-up, so a wake-up before
                // completion simply waits again.
                synchronized (populatorTask) {
                    while (!populatorTask.isComplete()) {
                        populatorTask.wait();
                    }
                }
            } catch (InterruptedException e) {
                throw new ProcessingException(e);
            }

            // A population failure is thrown without the retry flag, so retryingRender does not
            // repeat it.
            if (populatorTask.hasFailed()) {
                throw new ProcessingException(populatorTask
                        .getFailureMessage(), populatorTask
                        .getFailureThrowable());
            }

            // Adds the number of populated files, not the number of output documents.
            if (populatorTask.getPopulatedFilesCollection() != null) {
                ConverterFactory.addRenderCount(populatorTask
                        .getPopulatedFilesCollection().size());
            }

            // get the conversion result
            DocumentRenderResult renderResult = null;
            // A regular template is converted as one unit, whatever number of populated files it
            // produced.
            if (!template.getAnalysis().isCoordinatorTemplate()) {
                // Regular sequence template
                BasicDocument conversionResult = doConversion(populatorTask
                        .getPopulatedFilesCollection(), streamTo,
                        conversionInstruction);
                streamTo.flush();

                renderResult = new DocumentRenderResult(conversionResult
                        .getLength(), conversionResult.getDocumentPageCount(),
                        populatorTask.isErrorsDetectedInDocument(),
                        template.getId(), conversionInstruction
                                .producesZippedDocument());

            } else {
                // Coordinator template
                int converts = populatorTask.getPopulatedFilesCollection()
                        .size();
                // A single populated file is converted directly. The result is zipped only when the
                // conversion zips it (several formats), and carries an empty coordinated result set.
                if (converts == 1) {
                    // one populated file produced
                    BasicDocument conversionResult = doConversion(
                            populatorTask.getPopulatedFilesCollection(),
                            streamTo, conversionInstruction);
                    streamTo.flush();

                    renderResult = new DocumentRenderResult(conversionResult
                            .getLength(),
                            conversionResult.getDocumentPageCount(),
                            populatorTask.isErrorsDetectedInDocument(),
                            template.getId(), conversionInstruction.producesZippedDocument(),
                            new CoordinatedRenderResults(null));
                } else if (populatorTask.isErrorsDetectedInDocument()) {
                    // errors were detected in the document: convert all
                    // populated files together in a single conversion.

                    PopulatedFilesCollection pfc = new PopulatedFilesCollection();
                    for (PopulatedFilesCollection.PopulatedFile pf : populatorTask
                            .getPopulatedFilesCollection().getFiles()) {
                        pfc.add(pf);
                    }
                    BasicDocument conversionResult = doConversion(pfc, streamTo,
                            conversionInstruction);
                    streamTo.flush();

                    renderResult = new DocumentRenderResult(conversionResult
                            .getLength(),
                            conversionResult.getDocumentPageCount(),
                            populatorTask.isErrorsDetectedInDocument(),
                            template.getId(), conversionInstruction.producesZippedDocument(),
                            new CoordinatedRenderResults(null));

                } else {
                    // multiple populated files requires multiple conversions
                    // and results collated to a zip file

                    // Upgrade the output stream stream to a zip
                    streamTo = new ZipOutputStream(streamTo);

                    // results of each coordinated component are collected here
                    List<CoordinatedRenderResult> coordinatedResults = new ArrayList<CoordinatedRenderResult>();
                    // aggregated numbers are collected
                    long aggregateLength = 0;
                    int aggregatePageCount = 0;
                    // Generator of unique names in the zip file
                    UniqueFileNameGenerator.KnownFormatProvider convInstrKFP = new UniqueFileNameGenerator.KnownFormatProvider() {
                        public boolean isKnownExtension(String extension) {
                            return ConversionFormat.getFormat(extension) != null;
                        }
                    };
                    // One generator serves every group, so equal entry names from different groups
                    // still get distinct names in the combined zip.
                    UniqueFileNameGenerator zipNameUniquer = new UniqueFileNameGenerator(convInstrKFP);

                    // information that determines the coordination of each
                    // group of components. The first file supplies the
                    // coordination data for the first group; each later group
                    // uses the data of the last file of the previous group.
                    CoordinatedSequenceInformation csi = CoordinatedSequenceInformation
                            .fromPopulatedFile(populatorTask
                                    .getPopulatedFilesCollection().getFiles()[0]);

                    // File 0 only seeds the coordination data and is never added to a group here.
                    // For files 0..4 where only file 3 is flagged as being coordinated, the groups
                    // are {1,2} using data from file 0, then {3,4} using data from file 2.
                    int i = 1;
                    while (i < converts) {

                        PopulatedFilesCollection pfc = new PopulatedFilesCollection();
                        // start the group with this file
                        PopulatedFilesCollection.PopulatedFile pf = populatorTask.getPopulatedFilesCollection().getFiles()[i];
                        pfc.add(pf);
                        // move i to the next index
                        i++;
                        // add files up until the next set of coordination data.
                        while (i < converts
                                && !populatorTask
                                        .getPopulatedFilesCollection().getFiles()[i]
                                        .isBeingCoordinated()) {
                            // add file.
                            pf = populatorTask
                                    .getPopulatedFilesCollection().getFiles()[i];
                            pfc.add(pf);
                            // next
                            i++;
                        }

                        if (conversionInstruction.producesZippedDocument()) {

                            // The conversion will produce a zip.
                            // Multiple zips have to be copied into the final
                            // zip - so
                            // a temporary file is used to hold the conversion
                            // result first.
                            File tmpZip = null;
                            FileOutputStream fout = null;
                            ZipInputStream zin = null;
                            // This conversion's output is itself a zip, so it goes to a temporary
                            // file and each of its entries is then copied into the outer zip under
                            // a name that is unique across all groups.
                            try {
                                tmpZip = FileUtilities.createTempFile("dmz",
                                        "zpp");
                                fout = new FileOutputStream(tmpZip);

                                BasicDocument conversionResult = doConversion(
                                        pfc, fout, conversionInstruction);

                                zin = new ZipInputStream(new FileInputStream(
                                        tmpZip));
                                ZipEntry ze = null;
                                byte[] buffer = new byte[8192];
                                boolean firstFormat = true;

                                while ((ze = zin.getNextEntry()) != null) {

                                    String uniqName = zipNameUniquer
                                            .generate(ze
                                                    .getName());
                                    ((ZipOutputStream) streamTo)
                                            .putNextEntry(new ZipEntry(uniqName));

                                    // copy content of zip entry to the result
                                    // zip
                                    FileUtilities.streamOut(zin, streamTo,
                                            buffer);
                                    streamTo.flush();

                                    ((ZipOutputStream) streamTo).closeEntry();

                                    // generate the render result for this
                                    // document
                                    CoordinatedRenderResult coordinatedResult = new CoordinatedRenderResult(
                                            conversionResult.getLength(),
                                            conversionResult
                                                    .getDocumentPageCount(),
                                            populatorTask
                                                    .isErrorsDetectedInDocument(),
                                            pf.getBasedOnTemplateId(), false,
                                            csi.padToEvenPageRequested,
                                            csi.padToOddPageRequested,
                                            csi.newFileRequested,
                                            csi.newFileName, !firstFormat);
                                    coordinatedResults.add(coordinatedResult);

                                    // Every entry of one converted zip gets the same length and
                                    // page count, because both describe the whole conversion. Only
                                    // the first entry adds to the totals, so a PDF plus Word
                                    // request is counted once, not twice; later entries are marked
                                    // by passing !firstFormat.
                                    if (firstFormat) {
                                        aggregateLength += coordinatedResult.getLength();
                                        aggregatePageCount += coordinatedResult.getDocumentPageCount();
                                        firstFormat = false;
                                    }
                                }

                            } finally {
                                FileUtilities.close(fout);
                                FileUtilities.close(zin);
                                FileUtilities.delete(tmpZip);
                            }

                        } else {

                            // get the output name. We have to use this name
                            // since the same mechanism is
                            // used to generate the unique file name for a zip
                            // document.
                            String outName = conversionInstruction
                                    .getOutputFileNameWithFormats();

                            ((ZipOutputStream) streamTo)
                                    .putNextEntry(new ZipEntry(zipNameUniquer
                                            .generate(outName)));
                            // Here the conversion writes straight into the open zip entry, so no
                            // temporary file is needed.
                            BasicDocument conversionResult = doConversion(pfc,
                                    streamTo, conversionInstruction);
                            streamTo.flush();
                            ((ZipOutputStream) streamTo).closeEntry();

                            CoordinatedRenderResult coordinatedResult = new CoordinatedRenderResult(
                                    conversionResult.getLength(),
                                    conversionResult.getDocumentPageCount(),
                                    populatorTask.isErrorsDetectedInDocument(),
                                    pf.getBasedOnTemplateId(),
                                    conversionInstruction
                                            .producesZippedDocument(),
                                    csi.padToEvenPageRequested,
                                    csi.padToOddPageRequested,
                                    csi.newFileRequested, csi.newFileName, false);
                            coordinatedResults.add(coordinatedResult);
                            aggregateLength += coordinatedResult.getLength();
                            aggregatePageCount += coordinatedResult.getDocumentPageCount();
                        }

                        // reset coordination data ready for next loop
                        csi = CoordinatedSequenceInformation
                                .fromPopulatedFile(pf);
                    }
                    ((ZipOutputStream) streamTo).finish();

                    // The top-level result describes the whole zip. Length and page count are sums
                    // over the groups, and the zipped flag is always true.
                    renderResult = new DocumentRenderResult(aggregateLength,
                            aggregatePageCount, populatorTask
                                    .isErrorsDetectedInDocument(), template
                                    .getId(), true, new CoordinatedRenderResults(
                                    coordinatedResults));

                }
            }

            return renderResult;

        } catch (PopulationException e) {
            throw new ProcessingException(e);

        } finally {
            // clean up or preserve the populated files
            if (populatorTask != null
                    && populatorTask.getPopulatedFilesCollection() != null) {

                PopulatedFilesCollection pfc = populatorTask
                        .getPopulatedFilesCollection();

                // The property is read on every render. When true, the populated files are kept
                // and their locations are logged instead of being deleted. This happens on both
                // success and failure.
                boolean preservePop = DMProperties.getBoolean(
                        PROP_NAME_GENERATED_FILES_PRESERVE, false);
                if (preservePop) {
                    log.info("The following files have been preserved:"
                            + pfc.toString());
                } else {
                    pfc.cleanup();
                }
            }
            // return the populator
            PopulatorFactory.returnPopulator(populator);
        }
    }

    // used to simplify dataflow for the multiple zip coordination
    private static class CoordinatedSequenceInformation {
        private boolean padToEvenPageRequested;
        private boolean padToOddPageRequested;
        private boolean newFileRequested;
        private String newFileName;

        private CoordinatedSequenceInformation(boolean padToEvenPageRequested,
                boolean padToOddPageRequested, boolean newFileRequested,
                String newFileName) {
            this.padToEvenPageRequested = padToEvenPageRequested;
            this.padToOddPageRequested = padToOddPageRequested;
            this.newFileRequested = newFileRequested;
            this.newFileName = newFileName;
        }

        public static CoordinatedSequenceInformation fromPopulatedFile(
                PopulatedFilesCollection.PopulatedFile pf) {
            return new CoordinatedSequenceInformation(pf
                    .isPadToEvenPageRequested(), pf.isPadToOddPageRequested(),
                    pf.isNewFileRequested(), pf.getNewFileName());
        }
    }

    // Action the conversion
    private static BasicDocument doConversion(
            PopulatedFilesCollection populatedFiles,
            OutputStream streamTo,
            ConversionInstruction conversionInstruction)
            throws ProcessingException, IOException {

        DataWorker converter = null;
        ConversionDataTask converterTask;

        // The task is built before a converter is taken, so a failure while building it leaves
        // nothing to return.
        converterTask = new ConversionDataTask(null, populatedFiles, streamTo);
        converterTask
                .setConversionInstruction(conversionInstruction);

        try {
            converter = ConverterFactory.getConverter();

            // convert
            try {
                converter.addTask(converterTask);
            } catch (InvalidDataTaskException e1) {
                // should be impossible
                throw new ProcessingException(e1);
            }

            // blocking task completion
            if (converterTask != null) {
                try {
                    synchronized (converterTask) {
                        while (!converterTask.isComplete()) {
                            converterTask.wait();
                        }
                    }
                } catch (InterruptedException e) {
                    throw new ProcessingException(e);
                }
            }

            // what happened in conversion?
            if (converterTask.hasFailed()) {
                // Logged here with its cause even though it is also thrown, so the converter's
                // failure is recorded where it occurred.
                log.error("Converter:" + converterTask.getFailureMessage(),
                        converterTask.getFailureThrowable());
            }

            if (converterTask.hasFailed()) {
                Throwable cause = converterTask.getFailureThrowable();
                ProcessingException ex = new ProcessingException(
                        converterTask.getFailureMessage(), cause);

                // if the fault was due to a conversion service failure, allow
                // the retry.
                if ((cause != null)
                        && (cause.getCause() instanceof ConversionException)
                        && ((ConversionException) cause.getCause())
                                .isDueToServiceFailure()) {
                    ex.setCanRetry(true);
                }
                throw ex;
            }
            return converterTask.getResult();

        } finally {
            // return the converter
            ConverterFactory.returnConverter(converter);
        }
    }

    /**
     * Renders a document using the given input template by populating it from
     * the supplied data provider.
     * The output will be written to result file in the format specified by the
     * file's extension.
     * 
     * @param template
     *            :File The template document.
     * @param outputFile
     *            :File The destination file for the result.
     * @param dp
     *            :DataProvider A means of supplying data for use by the
     *            interpreter.
     * @return DocumentRenderResult Information describing the result document.
     * @throws IOException
     *             :IOException Thrown if problems occur with IO.
     * @throws ProcessingException
     *             :ProcessingException Thrown if problems occur with the
     *             processing required - eg. format not recognised.
     * @throws TemplateStoreException
     *             :TemplateStoreException Thrown if problems occur with the
     *             templates being stored eg. can't be found, corrupted.
     * @throws NoConvertersRunningException
     *             :NoConvertersRunningException Thrown if no converters can be
     *             found to perform the data processing task.
     * @throws ConversionException
     *             :ConversionException Thrown if problems occur during the
     *             conversion process.
     */
    public static DocumentRenderResult renderDoc(File template,
                                                 File outputFile,
                                                 DataProvider dp)
            throws IOException, ProcessingException, TemplateStoreException,
            ConversionException, NoConvertersRunningException {

        // By default the data provider is cleaned after use.
        return renderDoc(template, outputFile, dp, true);
    }

    /**
     * This is the same as {@link #renderDoc(File, File, DataProvider)} with the
     * addition of the <code>cleanupDataProvider</code> parameter, which decides
     * whether the data provider should be cleaned up immediately after use
     * (only if it implements the {@link Cleanable} interface).
     * 
     * @param template
     *            :File The template document.
     * @param outputFile
     *            :File The destination file for the result.
     * @param dp
     *            :DataProvider A means of supplying data for use by the
     *            interpreter.
     * @param cleanupDataProvider
     *            a switch that allows the data provider to be cleaned up after
     *            use by this method.
     * @return DocumentRenderResult Information describing the result document.
     * @throws IOException
     *             :IOException Thrown if problems occur with IO.
     * @throws ProcessingException
     *             :ProcessingException Thrown if problems occur with the
     *             processing required - eg. format not recognised.
     * @throws TemplateStoreException
     *             :TemplateStoreException Thrown if problems occur with the
     *             templates being stored eg. can't be found, corrupted.
     * @throws NoConvertersRunningException
     *             :NoConvertersRunningException Thrown if no converters can be
     *             found to perform the data processing task.
     * @throws ConversionException
     *             :ConversionException Thrown if problems occur during the
     *             conversion process.
     */
    public static DocumentRenderResult renderDoc(File template,
                                                 File outputFile,
                                                 DataProvider dp,
                                                 boolean cleanupDataProvider)
            throws IOException, ProcessingException, TemplateStoreException,
            ConversionException, NoConvertersRunningException {

        // create a destination stream
        OutputStream fout = getOutputStream(outputFile);

        // Set only after the inner render returns, so any exception, checked or unchecked, leaves
        // it false.
        boolean succeeded = false;
        try {
            DocumentRenderResult result = renderDoc(template, fout,
                    getConversionFormat(outputFile), dp, cleanupDataProvider);
            succeeded = true;

            return result;

        } finally {
            // The stream is closed before the delete, so a failed render never leaves a partial
            // output file behind.
            FileUtilities.close(fout);
            if (!succeeded) {
                // Then something went wrong. Delete the file in case it is
                // corrupted.
                FileUtilities.delete(outputFile);
            }
        }
    }

    /**
     * Determine the conversion format from the file name provided.
     * 
     * @param file
     *            file from which the format will be deduced.
     * @return the conversion format for this output.
     * @throws IOException
     *             :IOException Thrown if the file is null.
     * @throws ProcessingException
     *             :ProcessingException Thrown if the output format could not be
     *             deduced.
     */
    static ConversionFormat getConversionFormat(File file) throws IOException,
            ProcessingException {
        if (file == null) {
            // A null file is reported as an IOException here, while a name with no known extension
            // is reported as a ProcessingException.
            throw new IOException("Output file <null> is illegal");
        }
        ConversionFormat format = ConversionFormat.getFormatForFileName(file
                .getName());
        if (format == null) {
            throw new ProcessingException(
                    "Unable to determine output format for file named:" + file.getName());
        }
        return format;
    }

    /**
     * Create the output stream for writing.
     * 
     * @param outputFile
     *            :File The destination file for the result.
     * @return OutputStream an open stream that can be written to before it is
     *         closed by the caller.
     * @throws IOException
     *             :IOException Thrown if problems occur with IO caused by I/O
     *             problems.
     */
    private static OutputStream getOutputStream(File outputFile)
            throws IOException {

        if (outputFile == null) {
            throw new IOException("Output file <null> is illegal");
        }
        // A bare file name has no parent and is written relative to the working directory.
        // Otherwise any missing parent folders are created first.
        if (outputFile.getParentFile() != null) {
            outputFile.getParentFile().mkdirs();
        }

        // An existing file at this path is truncated.
        OutputStream fout = new FileOutputStream(outputFile);
        return fout;
    }

    /**
     * Renders a document using the given input template by populating it from
     * the supplied data provider.
     * The output will be written to result stream as specified.
     * 
     * @param template
     *            :File The template document.
     * @param outputStream
     *            :OutputStream The destination stream for the result.
     * @param format
     *            :ConversionFormat The format to which the populated document
     *            is to be converted.
     * @param dp
     *            :DataProvider A means of supplying data for use by the
     *            interpreter.
     * @return DocumentRenderResult Information describing the result document.
     * @throws IOException
     *             :IOException Thrown if problems occur with IO.
     * @throws ProcessingException
     *             :ProcessingException Thrown if problems occur with the
     *             processing required - eg. format not recognised.
     * @throws TemplateStoreException
     *             :TemplateStoreException Thrown if problems occur with the
     *             templates being stored eg. can't be found, corrupted.
     * @throws NoConvertersRunningException
     *             :NoConvertersRunningException Thrown if no converters can be
     *             found to perform the data processing task.
     * @throws ConversionException
     *             :ConversionException Thrown if problems occur during the
     *             conversion process.
     */
    public static DocumentRenderResult renderDoc(File template,
                                                 OutputStream outputStream,
                                                 ConversionFormat format,
                                                 DataProvider dp)
            throws IOException, ProcessingException, TemplateStoreException,
            ConversionException, NoConvertersRunningException {

        // By default the data provider is cleaned after use.
        return renderDoc(template, outputStream, format, dp, true);
    }

    /**
     * This is the same as
     * {@link #renderDoc(File, OutputStream, ConversionFormat, DataProvider)}
     * with the addition of the <code>cleanupDataProvider</code> parameter,
     * which decides whether the data provider should be cleaned up immediately
     * after use (only if it implements the {@link Cleanable} interface).
     * 
     * @param template
     *            :File The template document.
     * @param outputStream
     *            :OutputStream The destination stream for the result.
     * @param format
     *            :ConversionFormat The format to which the populated document
     *            is to be converted.
     * @param dp
     *            :DataProvider A means of supplying data for use by the
     *            interpreter.
     * @param cleanupDataProvider
     *            a switch that allows the data provider to be cleaned up after
     *            use by this method.
     * @return DocumentRenderResult Information describing the result document.
     * @throws IOException
     *             :IOException Thrown if problems occur with IO.
     * @throws ProcessingException
     *             :ProcessingException Thrown if problems occur with the
     *             processing required - eg. format not recognised.
     * @throws TemplateStoreException
     *             :TemplateStoreException Thrown if problems occur with the
     *             templates being stored eg. can't be found, corrupted.
     * @throws NoConvertersRunningException
     *             :NoConvertersRunningException Thrown if no converters can be
     *             found to perform the data processing task.
     * @throws ConversionException
     *             :ConversionException Thrown if problems occur during the
     *             conversion process.
     */
    public static DocumentRenderResult renderDoc(File template,
                                                 OutputStream outputStream,
                                                 ConversionFormat format,
                                                 DataProvider dp,
                                                 boolean cleanupDataProvider)
            throws IOException, ProcessingException, TemplateStoreException,
            ConversionException, NoConvertersRunningException {

        TemplateStore templateStore = TemplateStoreFactory.getStore();
        try {
            // check info is valid
            if (format == null) {
                throw new ProcessingException("Invalid null conversion format");
            }
            if (outputStream == null) {
                throw new ProcessingException("Invalid null output stream");
            }

            TemplateIdentifier templateId = storeFileAsTemplate(template,
                    templateStore);

            // create an instruction to send the data provider
            ConversionInstruction instruction = new ConversionInstruction();
            instruction.setConversionFormats(new ConversionFormat[] { format });
            // Set the cleanup data provider to align with this call.
            instruction.setCleanupDataProvider(cleanupDataProvider);

            return retryingRender(templateId, dp, instruction, outputStream, 
                    defaultPopulationErrorsFatal(), templateStore, null, 
                    ImageScalingDefault.SYSTEM_SETTINGS, 
                    defaultProcessTextMarkup());

        } catch (RuntimeException e) {
            throw new ProcessingException(e);
        }
    }

    /**
     * Register the given template into the template store using a name coming from the file name.
     * @param template template the file containing the template
     * @param templateStore the store to export template to
     * @return the template identifier generated with the input file.
     * @throws IOException for file system exceptions.
     * @throws TemplateStoreException for store exceptions.
     * @throws ConversionException for exceptions in converters used to perform a store.
     * @throws NoConvertersRunningException if no converters are running. 
     */
    private static TemplateIdentifier storeFileAsTemplate(
                                            final File template, 
                                            TemplateStore templateStore)
            throws IOException, TemplateStoreException, ConversionException,
                   NoConvertersRunningException {

        // convert the file name to an identifier to use.
        TemplateIdentifier templateId = new TemplateIdentifier(template
                .getName());
        return storeFileAsTemplate(template, templateStore, templateId);
    }

    /**
     * Register the given template into the template store using the supplied 
     * identifier, unless the stored copy is already up to date.
     * @param template template the file containing the template
     * @param templateStore the store to export template to
     * @param templateId the identifier under which the template is stored
     * @return the supplied template identifier.
     * @throws IOException for file system exceptions.
     * @throws TemplateStoreException for store exceptions.
     * @throws ConversionException for exceptions in converters used to perform a store.
     * @throws NoConvertersRunningException if no converters are running. 
     */
    private static TemplateIdentifier storeFileAsTemplate(
                                            final File template, 
                                            TemplateStore templateStore,
                                            TemplateIdentifier templateId) 
            throws IOException, TemplateStoreException, ConversionException,
                   NoConvertersRunningException {

        // validate the input file of the template
        if (template == null) {
            throw new IOException("Template <null> is illegal");
        }
        // Rejects directories and unreadable paths before the store is consulted.
        if (!template.canRead() || !template.isFile()) {
            throw new IOException("Template not found:" + template.getPath());
        }

        // get the template
        long templateStored = templateStore.getTemplateStoredTime(templateId);
        // A value of -1 is treated as not yet stored. Otherwise the file is re-stored only when it
        // is newer than the stored copy. With a stored time of 1000 and a file time of 2000 it is
        // re-stored; with equal times it is not.
        if (templateStored == -1 || templateStored < template.lastModified()) {
            // Only store the template if it is not already the latest:
            StoreHelper.storeTemplate(templateId, template, templateStore);
        }
        // Always the identifier that was passed in, whether or not a store took place.
        return templateId;
    }

    /**
     * Are converters online?
     * 
     * @return has a valid Pool been created and 1+ converters been created and
     *         verified.
     * @throws ConverterPoolException
     *             in the case of any errors occurring during the creation of
     *             the converter pool.
     */
    public static boolean hasOnlineConverters() throws ConverterPoolException {
        return hasOnlineConverters(null);
    }

    /**
     * Are converters online?
     * @param groupName the converter group in question (may be null)
     * @return has a valid Pool been created and 1+ converters been created and
     *         verified.
     * @throws ConverterPoolException
     *             in the case of any errors occurring during the creation of
     *             the converter pool.
     */
    public static boolean hasOnlineConverters(String groupName)
            throws ConverterPoolException {
        // A count of -1 before initialisation also gives false.
        return getOnlineConverterCount(groupName) > 0;
    }

    /**
     * How many converters are online?
     * 
     * @return the number of converters currently online, or -1 if the system
     *         is not initialized.
     * @throws ConverterPoolException
     *             in the case of any errors occurring during the creation of
     *             the converter pool.
     */
    public static int getOnlineConverterCount()
            throws ConverterPoolException {
        return getOnlineConverterCount(null);
    }

    /**
     * How many converters are online?
     * @param groupName the converter group in question (may be null)
     * 
     * @return the number of converters currently online, or -1 if the system
     *         is not initialized.
     * @throws ConverterPoolException
     *             in the case of any errors occurring during the creation of
     *             the converter pool.
     */
    public static int getOnlineConverterCount(String groupName)
            throws ConverterPoolException {
        // Returns -1 before initialisation, so hasOnlineConverters reports false instead of
        // touching the pool.
        if (!SystemManager.isInitialized()) {
            return -1;
        }
        return ConverterPool.getOnlineConverterCount(groupName);
    }

    /**
     * Register the given field renderer as the default for the given name.
     * 
     * @param name the name of the renderer for which a default renderer is 
     * registered
     * @param renderer the instance of the renderer which is set as the default for the named
     * renderer.
     */
    public static void setDefaultRenderer(final String name, 
            final FieldRenderer renderer) {
        // This setting is global and affects every later render that has no renderer of its own
        // for this name.
        RendererRegistry.setDefaultRendererByName(name, renderer);
    }

    /**
     * Register the given field renderer as the default for the given class type.
     * 
     * @param forClass the class for which a default renderer is 
     * registered
     * @param renderer the instance of the renderer which is set as the default for the
     * class.
     */
    public static void setDefaultRenderer(final Class<?> forClass, 
            final FieldRenderer renderer) {
        // This setting is global and affects every later render that has no renderer of its own
        // for this class.
        RendererRegistry.setDefaultRendererByClass(forClass, renderer);
    }

    /**
     * Store the template again from its original content in the template store.
     */
    private static void reStoreTemplate(TemplateIdentifier templateId,
            TemplateStore templateStore) throws IOException,
            TemplateNotFoundException, TemplateStoreException {

        log.debug("Analysis is out of date.  Re-storing the template first.");

        InputStream templateStream = null;
        File origTemp = FileUtilities.createTempFile("restore", ".orig");
        try {
            templateStream = templateStore.getOriginalTemplate(templateId);
            FileUtilities.storeToFile(templateStream, origTemp);
            // Closed as soon as the copy ends. The finally block closes it again for the paths
            // where the copy failed.
            FileUtilities.close(templateStream);
            StoreHelper.storeTemplate(templateId, origTemp, templateStore);

        } catch (ConversionException ce) {
            // Converter failures during the re-store are reported as store errors, matching what
            // getTemplateWithReStore declares.
            throw new TemplateStoreException("An error occurred re-storing the template", ce);
        } catch (NoConvertersRunningException ncre) {
            throw new TemplateStoreException("An error occurred re-storing the template", ncre);
        } finally {
            // The temporary copy is always deleted, whether or not the store succeeded.
            FileUtilities.delete(origTemp);
            FileUtilities.close(templateStream);
        }
    }

    /**
     * Resolve whether population errors are fatal.
     * 
     * @param request the request made in the {@code renderDoc} call.
     * @return true if population errors are fatal.
     */
    private static boolean arePopulationErrorsFatal(RenderRequest request) {
        Boolean val = request.getPopulationErrorsFatal();
        // A null value means the request did not choose, so the system property decides, with
        // false as its default.
        if (val == null) {
            return defaultPopulationErrorsFatal();
        }
        return Boolean.TRUE.equals(val);
    }

    /**
     * Resolve default population errors fatal setting.
     * 
     * @return true if population errors are fatal.
     */
    private static boolean defaultPopulationErrorsFatal() {
        return DMProperties.getBoolean("lanrarix.populator.error.fatal", false);
    }

    /**
     * Resolve whether text markup should be processed.
     * 
     * @param request the request made in the {@code renderDoc} call.
     * @return true if markup should be processed.
     */
    private static boolean isProcessingTextMarkup(RenderRequest request) {
        Boolean val = request.getProcessStylesInText();
        // A null value means the request did not choose, so the system property decides, with
        // false as its default.
        if (val == null) {
            return defaultProcessTextMarkup();
        }
        return Boolean.TRUE.equals(val);
    }

    /**
     * Resolve default text markup processing setting.
     * 
     * @return true if text markup should be processed.
     */
    private static boolean defaultProcessTextMarkup() {
        return DMProperties.getBoolean(
                "lanrarix.populator.field.markup.process", false);
    }

    static void example1()
            throws IOException, ConversionException,
            TemplateStoreException, NoConvertersRunningException,
            ProcessingException {

        // The system must be initialised before any store or render call, and it is released in
        // the finally block even if rendering fails.
        SystemManager.initialise();
        try {
            TemplateStore store = TemplateStoreFactory.getStore();
            TemplateIdentifier templateId = StoreHelper.storeTemplate(
                    "FirstTest", new File("c:/docs/testDoc.doc"), store);

            // Create a data source to populate the template
            DataProviderBuilder dpb = new DataProviderBuilder();
            dpb.add("Name", "Person Alpha");
            dpb.add("Addr", "10 The Pond, Froggsville");
            dpb.add("DOB", "16 Mar 2002");
            dpb.add("dateReported", "10/3/07");
            dpb.add("recordNumber", "1638.4");

            // get a document a Pdf and a Word document
            ConversionInstruction conversionInstruction = new ConversionInstruction();
            // Two formats are requested, so the output written to the stream is a zip. That is why
            // the file is named with a .zip extension.
            conversionInstruction
                    .setConversionFormats(new ConversionFormat[] {
                            ConversionFormat.FORMAT_PDF,
                            ConversionFormat.FORMAT_WORD });
            conversionInstruction.setOutputFileName("testResult");

            OutputStream out = null;
            try {
                String outName = "c:/docs/firstTest.zip";
                try {
                    out = new FileOutputStream("c:/docs/firstTest.zip");
                    renderDoc(templateId, dpb.getDataProvider(),
                            conversionInstruction, out);

                } finally {
                    FileUtilities.close(out);
                }

            } finally {
                FileUtilities.close(out);
            }

        } finally {
            SystemManager.release();
        }
    }

    /**
     * An example of rendering a document.
     */
    static void example2() throws IOException, ProcessingException, 
            TemplateStoreException, ConversionException, 
            NoConvertersRunningException {
        // The output extension ".pdf" selects the PDF format, and the output file is deleted if
        // rendering fails.
        SystemManager.initialise();
        try {
            // Create a data source to populate the template
            DataProviderBuilder dpb = new DataProviderBuilder();
            dpb.add("name", "James");
            dpb.add("state", "CA");

            // Draw in the data and write the document out to the file myResult.pdf
            DocumentProcessor.renderDoc(new File("myTemplate.doc"), 
                    new File ("myResult.pdf"), dpb.getDataProvider());

        } finally {
            SystemManager.release();
        }
    }
}
