package com.lanrarix.util.pipeline.impl;

import com.lanrarix.util.pipeline.DataTask;
import com.lanrarix.util.pipeline.StreamDataTask;
import com.lanrarix.util.pipeline.TaskException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * A BasicZipStreamDataWorker - utility base to provide a class to filter and process Zip entries
 */
public class BasicZipStreamDataWorker extends BasicStreamDataWorker
{


    /**
     * {@inheritDoc}
     */
    protected void processTask(DataTask task) throws IOException, TaskException
    {
        StreamDataTask streamDataTask = ((StreamDataTask) task);
        InputStream in = streamDataTask.getInputStream();
        final ZipInputStream zipIn = new NonHangingZipInputStream(in);
        final ZipOutputStream zipOut = new ZipOutputStream(streamDataTask.getOutputStream());

        ZipEntry entry;
        while ((entry = zipIn.getNextEntry()) != null)
        {
            processEntry(entry, zipIn, zipOut);
            zipIn.closeEntry();
        }
        // Closing the ZipInputStream also closes the task's input stream beneath it.
        zipIn.close();
        // finish writes the zip's closing records without closing the task's output stream.
        // closePipes closes that stream only if it is piped.
        zipOut.finish();
        // dont close, let other streams finish
    }


    /**
     * Processes a single zip entry. By default the entry is copied unchanged.
     * 
     * @param entry
     * @param zipIn
     * @param zipOut
     */
    protected void processEntry(ZipEntry entry, ZipInputStream zipIn, ZipOutputStream zipOut) throws IOException,
            TaskException
    {
        duplicateEntry(entry, zipIn, zipOut);
    }


    protected void duplicateEntry(ZipEntry entry, ZipInputStream zipIn, ZipOutputStream zipOut) throws IOException
    {
        // Only the name is copied. Time, comment and extra fields are dropped, and the data is
        // recompressed with ZipOutputStream's defaults.
        zipOut.putNextEntry(new ZipEntry(entry.getName()));
        int len;
        // Reads return -1 at the end of the current entry, not the end of the whole zip.
        while ((len = zipIn.read(buffer)) != -1)
        {
            zipOut.write(buffer, 0, len);
        }
        zipOut.closeEntry();
    }
}
