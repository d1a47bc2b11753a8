/*
 * Pipeline worker that runs one conversion per task. It borrows a converter from the pool by the
 * instruction's group name, converts the task's files, streams the resulting document to the
 * task's output stream and records it as the task result. Whatever happens, the converter goes
 * back to the pool, flagged broken only when the conversion failed because of a service failure.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionDataTask;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.pipeline.DataTask;
import com.lanrarix.util.pipeline.InvalidDataTaskException;
import com.lanrarix.util.pipeline.TaskException;
import com.lanrarix.util.pipeline.impl.BasicStreamDataWorker;

import java.io.IOException;

public class OpenOfficeConversionWorker extends BasicStreamDataWorker {

    private static final Logger log = LogManager.getLogger(OpenOfficeConversionWorker.class);

    public OpenOfficeConversionWorker() {
        super();
    }

    /**
     * Rejects any task that is not a ConversionDataTask, which is the type processTask casts to.
     */
    protected void validateDataTask(DataTask dataTask) throws InvalidDataTaskException {
        if (!(dataTask instanceof ConversionDataTask)) {
            throw new InvalidDataTaskException("The data task INPUT channel must be a ConversionDataTask");
        }
    }

    /**
     * Asks the converter to do the conversion. If the files are to be preserved instead,
     * a message is sent to the log.
     *
     * @param task the DataTask containing all the important conversion stuph
     * @throws IOException   on IO error
     * @throws TaskException on other error
     */
    protected void processTask(DataTask task) throws IOException, TaskException {
        ConversionDataTask dataTask = (ConversionDataTask) task;

        DocumentFormatConverter converter = null;
        BasicDocument result = null;
        boolean converterBroken = false;
        try {
            ConversionInstruction conversionInstruction = dataTask.getConversionInstruction();

            converter = ConverterPool.getConverter(conversionInstruction.getConverterGroupName());

            // The inner finally deletes the input files even when convert throws, unless the
            // preserve property is true, in which case the files are only listed in the log.
            try {
                result = converter.convert(dataTask.getFilesToConvert(), conversionInstruction);
            } finally {
                if (!DMProperties.getBoolean("lanrarix.populator.file.preserveGenerated", false)) {
                    dataTask.getFilesToConvert().cleanup();
                } else {
                    log.info("The following files have been preserved:" + dataTask.getFilesToConvert().toString());
                }
            }

            // A null result writes nothing to the output stream but is still stored on the task.
            if (result != null) {
                FileUtilities.streamOut(result.getInputStream(), dataTask.getOutputStream(), buffer);
            }
            dataTask.setResult(result);
        } catch (ConversionException e) {
            // Only a service failure marks the converter broken; other conversion errors return it
            // to the pool as usable.
            if (e.isDueToServiceFailure()) {
                converterBroken = true;
            }
            throw new TaskException("Conversion Failed: " + e.getMessage(), e);
        } catch (ConverterPoolException ce) {
            throw new TaskException("Conversion Failed: " + ce.getMessage(), ce);
        } finally {
            // Runs on success and on every exception, including IO errors from streaming, which
            // return the converter as not broken. When the cleanup property is unset or true, the
            // result document is then cleaned up, even after a successful run.
            ConverterPool.returnConverter(converter, converterBroken);
            final String cleanupProp = "lanrarix.converter.cleanup.enabled";
            boolean cleanupEnabled = DMProperties.getBoolean(cleanupProp,true);
            if (cleanupEnabled) {
                BasicDocument.cleanup(result, true);
            }                 
        }
    }

    protected String getModuleTimingId() {
        return "Conversion";
    }

}
