package com.lanrarix.template.store;

import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.document.converter.ExtendedConversionInstructionProvider;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.Document;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.TemplateValidationResult;
import com.lanrarix.template.analysis.MessageAndSuggestions;
import com.lanrarix.template.analysis.PreAnalysisInfo;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.template.security.crash.TemplateDefence;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helper functions to assist when templates are being stored or validated.
 * 
 */
public class StoreHelper {

    private static final Logger log = LogManager.getLogger(StoreHelper.class);

    /**
     * Read once when the class loads. The loop below makes MAX_RETRIES + 1 conversion attempts, so
     * a value of 2 allows 3 attempts.
     */
    private static final int MAX_RETRIES = DMProperties
                    .getInt("lanrarix.render.maxRetries");

    /**
     * Stores the template file in the specified store with the specified ID
     * overwriting any existing template with the same ID.
     * 
     * @see StoreHelper#storeTemplate(String, File, boolean, TemplateStore)
     */
    public static TemplateDetails storeTemplate(String templateName, File templateFile, TemplateStore store) throws IOException,
                    ConversionException, TemplateStoreException,
                    NoConvertersRunningException {
        return storeTemplate(templateName, templateFile, true, store);
    }

    /**
     * Stores the template file in the specified store with the specified ID
     * specifying whether overwriting existing IDs is permitted or not.
     * 
     * @param templateName
     *            the id of the template that will be found in the store under
     *            so that it can be later retrieved with this name
     * @param templateFile
     *            the source File to be rendered
     * @param overwrite
     *            true if any existing template with the same ID is to be
     *            replaced; false if the existing template is to be untouched.
     * @param store
     *            the store to place the template in
     * @return the template details
     * @throws IOException
     * @throws ConversionException
     *             if there was a problem converting the source stream to a
     *             template
     * @throws TemplateStoreException
     * @throws NoConvertersRunningException
     */
    public static TemplateDetails storeTemplate(String templateName, File templateFile, boolean overwrite,
                    TemplateStore store) throws IOException,
                    ConversionException, TemplateStoreException,
                    NoConvertersRunningException {
        TemplateIdentifier templateId = new TemplateIdentifier(templateName);
        return storeTemplate(templateId, templateFile, overwrite, true,
                        store);
    }

    /**
     * Stores the template file in the specified store with the specified ID,
     * overwriting any existing template with the same ID.
     * 
     * @param templateId
     *            the id of the template that will be found in the store under
     *            so that it can be later retrieved with this id
     * @param templateFile
     *            the source File to be rendered
     * @param store
     *            the store to place the template in
     * @return the template details
     * @throws IOException
     * @throws ConversionException
     *             if there was a problem converting the source stream to a
     *             template
     * @throws TemplateStoreException
     * @throws NoConvertersRunningException
     */
    public static TemplateDetails storeTemplate(
                    TemplateIdentifier templateId, File templateFile, TemplateStore store)
                    throws IOException, ConversionException,
                    TemplateStoreException, NoConvertersRunningException {
        return storeTemplate(templateId, templateFile, true, true,
                        store);
    }

    /**
     * Stores the supplied template stream in the repository using the
     * supplied template identifier.
     * 
     * @param templateId
     *            key for where to store the template
     * @param origTemplateStream
     *            the template stream being stored
     * @param origTemplateLastModified
     *            the time stamp to record against the template. If this is
     *            null then the current time is used. This timestamp should
     *            relate to the loaded template, not the pre-processed
     *            template.
     * @param overwrite
     *            allow overwriting
     * @param waitForConverter
     *            whether or not to wait for a converter to become available
     * @param store
     *            the store to place the template in
     * @return the template details
     * @throws IOException
     * @throws ConversionException
     * @throws TemplateStoreException
     * @throws NoConvertersRunningException
     */
    public static TemplateDetails storeTemplate(TemplateIdentifier templateId,
                    InputStream origTemplateStream, Long origTemplateLastModified,
                    boolean overwrite, boolean waitForConverter, TemplateStore store)
                    throws IOException, ConversionException, TemplateStoreException, NoConvertersRunningException {
        // A File is needed to call the File-based overload, so the stream is copied to a temp file
        // first. The finally block deletes it whether storing succeeds or fails.
        File tmpFile = FileUtilities.createTempFile("dm_sth", ".tmp");
        try {
            FileUtilities.storeToFile(origTemplateStream, tmpFile);
            if (origTemplateLastModified != null) {
                // The File-based overload stores templateFile.lastModified(), so the original
                // timestamp is copied onto the temp file. When it is null, the temp file keeps its
                // own creation time, which is effectively now.
                tmpFile.setLastModified(origTemplateLastModified);
            }
            return storeTemplate(templateId, tmpFile, overwrite, waitForConverter, store);
        } finally {
            FileUtilities.delete(tmpFile);
        }
    }

    /**
     * Stores the supplied template file in the repository using the supplied
     * template identifier.
     * 
     * @param templateId
     *            key for where to store the template
     * @param templateFile
     *            the template File being stored
     * @param overwrite
     *            allow overwriting
     * @param waitForConverter
     *            whether or not to wait for a converter to become available
     * @param store
     *            the store to place the template in
     * @return the template details
     * @throws IOException
     * @throws ConversionException
     * @throws TemplateStoreException
     * @throws NoConvertersRunningException
     */
    public static TemplateDetails storeTemplate(TemplateIdentifier templateId, File templateFile, boolean overwrite, boolean waitForConverter, TemplateStore store) 
                    throws IOException, ConversionException, TemplateStoreException, NoConvertersRunningException {

        // Rejects a null or unreadable file before any converter is taken from the pool.
        if ((templateFile == null) || !templateFile.canRead()) {
            throw new TemplateStoreException("Unable to read template file:" + (templateFile == null ? "<null>" : templateFile.getPath()));
        }
        
        // early checks to ensure reported errors are better
        TemplateDefence.runEarlyFileChecks(templateFile);

        DocumentFormatConverter converter = null;
        BasicDocument converted = null;
        PopulatedFilesCollection inDocument = null;
        // i runs from 0 to MAX_RETRIES inclusive. A successful convert leaves the loop through the
        // break. A failure on the final attempt is rethrown.
        for (int i = 0; i <= MAX_RETRIES; i++) {
            // Reset on each attempt so that only a converter that just failed through service
            // failure is returned to the pool marked bad.
            boolean converterBad = false;
            converter = null;
            try {
                converter = ConverterPool.getConverter(waitForConverter);

                // Now convert the template to an ODT file
                inDocument = new PopulatedFilesCollection();
                // A new collection is built on every attempt instead of reusing one from a failed
                // attempt.
                inDocument.add(null, templateFile, true, true, null, null, null);

                ConversionInstruction instruction;
                // A store may supply its own instruction. Whatever it supplies, the output format
                // is always forced to ODT below.
                if (store instanceof ExtendedConversionInstructionProvider) {
                    ExtendedConversionInstructionProvider ecip = (ExtendedConversionInstructionProvider) store;
                    instruction = ecip.getConversionInstruction();
                } else {
                    instruction = new ConversionInstruction();
                }
                instruction.setConversionFormats(
                        new ConversionFormat[] { ConversionFormat.FORMAT_ODT });

                try {
                    converted = converter.convert(inDocument, instruction);
                    break;
                } catch (ConversionException e) {
                    // Only service failures are retried. Any other ConversionException means the
                    // template itself could not be converted, so it is thrown at once.
                    if (e.isDueToServiceFailure()) {
                        converterBad = true;
                        // True only on the last attempt, when i == MAX_RETRIES. Earlier attempts
                        // log and go round the loop again.
                        if (i > (MAX_RETRIES - 1)) {
                            throw e;
                        } else {
                            log.info("Retrying convert for store: attempt number " + (i + 1));
                        }
                    } else {
                        throw e;
                    }
                }
            } catch (ConverterPoolException e) {
                // Pool errors reach callers as ConversionException.
                throw new ConversionException("Unable to get a converter", e);
            } finally {
                // Runs on every exit from the try, including the break after success and a
                // rethrow, so the converter always goes back to the pool.
                ConverterPool.returnConverter(converter, converterBad);
            }
        }
        
        Document originalTemplate = null;
        TemplateDetails templateDetails = null;
        File origFile = null;
        try {
            // Records whether the external converter processed the template. The store receives
            // this as pre-analysis info.
            PreAnalysisInfo preAnalysis = new PreAnalysisInfo(converted.getPocessedByExternalConverter());

            // Opens the original template through its canonical path, so the stored source is the
            // unconverted file.
            originalTemplate = new BasicDocument(new File(templateFile
                            .getCanonicalPath()));

            // The store receives both the original template stream and the converted ODT stream.
            // Error handling and plain-text field settings come from the factory's configuration.
            templateDetails = store.storeTemplate(templateId,
                            originalTemplate.getInputStream(),
                            templateFile.lastModified(),
                            converted.getInputStream(), preAnalysis,
                            null, overwrite,
                            TemplateStoreFactory.isTemplateErrorsFatal(),
                            TemplateStoreFactory.getPlainTextFieldPrefix(),
                            TemplateStoreFactory.getPlainTextFieldSuffix(), TemplateStoreFactory.getAllowPaddedFields(),
                            null);
            log.debug(templateId + " stored in the template store");
        } catch (TemplateStoreException e) {
            // Being sneeky here... if we have a TemplateParseException, lets
            // propagate this up as a ConversionException.  Simply because 
            // a template parse exception really has happened *after* conversion
            // (although sometimes deferred to later on in conversion).
            Throwable th = e.getCause();
            // A parse failure that surfaces while storing is reported as a conversion failure.
            // validateTemplate then turns it into a validation message instead of an error.
            if (th instanceof TemplateParseException) {
                throw new ConversionException(e.getMessage(), e);
            } else {
                throw e;
            }
        } catch (RuntimeException e) {
            // Unchecked failures while storing are wrapped so that callers see only the declared
            // exceptions.
            throw new TemplateStoreException("Unable to store template:" + e.getMessage(), e);
        } finally {
            // Converted output is cleaned up on both success and failure.
            BasicDocument.cleanup(converted, true);

            if (originalTemplate != null) {
                originalTemplate.cleanup();
            }

            if (origFile != null) {
                origFile = null;
            }
        }

        return templateDetails;
    }

    /**
     * Checks for a template within the store
     * 
     * @param templateId
     *            The template
     * @param store
     *            The store to look in
     * @return true if it exists
     * @throws IOException
     * @throws TemplateStoreException
     */
    public static boolean templateExists(TemplateIdentifier templateId,
                    TemplateStore store) throws IOException, TemplateStoreException {
        // -1 is the store's stored-time value for an absent template.
        return store.getTemplateStoredTime(templateId) != -1l;
    }

    /**
     * Checks if the template stream is suitable for rendering.
     * 
     * @param templateStream
     *            the stream from which to retrieve the template
     * @return a TemplateValidationResult containing either an array of error
     *         messages as to why the template is not suitable for rendering, or
     *         a message indicating that there are no known template errors
     * @throws TemplateStoreException
     */
    public static TemplateValidationResult validateTemplate(
                    InputStream templateStream) throws TemplateStoreException {
        // A unique temporary id keeps the validation copy from overwriting or clashing with real
        // templates.
        TemplateIdentifier tid = TemplateIdentifier
                        .createUniqueTempTemplateIdentifier();
        
        TemplateStore store = TemplateStoreFactory.getStore(false);
        
        try {
            // waitForConverter is false, so validation does not block. With no converter available
            // it ends in NoConvertersRunningException, which is rethrown below.
            storeTemplate(tid, templateStream, System.currentTimeMillis(),
                            true, false, store);
            // succeeded, so check analysis info from the template
            TemplateAnalysis ta = TemplateStoreFactory.getStore().getTemplateAnalysis(tid);
            // if we have no template errors, we're good
            if (!ta.hasTemplateErrors()) {
                // A null message list means no template errors were found.
                return new TemplateValidationResult(null);
            } else {
                return new TemplateValidationResult(ta.getTemplateErrorMessages());                
            }
        } catch (ConversionException e) {
            // unable to process the template, could be bad exes, or could
            // be bad brackets, output some decent stuff to the user
            final String msg = "Unable to process the template - bad / corrupt stream";
            // The stack trace is logged only when debug is enabled. Otherwise the caller just
            // receives the message.
            if (log.isDebugEnabled()) {
                log.error(msg, e);
            }
            // Every conversion failure is reported as one generic message with no suggestions.
            MessageAndSuggestions[] result = new MessageAndSuggestions[1];
            result[0] = new MessageAndSuggestions(msg, null);
            return new TemplateValidationResult(result);
        } catch (NoConvertersRunningException e) {
            // if we couldn't get a converter to try to convert the template,
            // we can't considier this a template error exactly...so throw
            // this as a template store exception to let this runtime error
            // play out
            throw new TemplateStoreException(e);
        } catch (IOException e) {
            // something failed in the internals of our code - should never
            // happen, but this is close to filesytem, so safe to push this up
            // to higher level code to deal with
            throw new TemplateStoreException(e);
        } finally {
            // it is very import not to perpetuate this template as it may have
            // errors and we don't want to cause further trouble later so delete
            // it if anything went oddly
            store.deleteTemplate(tid);
        }
    }
}
