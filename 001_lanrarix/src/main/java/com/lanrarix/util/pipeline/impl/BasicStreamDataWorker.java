/*
 * Copies each StreamDataTask's input stream to its output stream, byte for byte, on the single
 * worker thread that AbstractDataWorker runs. That thread calls validateDataTask from addTask,
 * then processTask and closePipes for each queued task in turn. Module timing starts only after
 * the first read returns data, so time spent waiting for the first bytes is not counted. After the
 * copy, closePipes closes only piped streams and leaves any other stream open for its owner.
 */
package com.lanrarix.util.pipeline.impl;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.ModuleTiming;
import com.lanrarix.util.pipeline.DataTask;
import com.lanrarix.util.pipeline.InvalidDataTaskException;
import com.lanrarix.util.pipeline.StreamDataTask;
import com.lanrarix.util.pipeline.TaskException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

/**
 * A basic stream data worker that just copies input bytes to the output
 */
public class BasicStreamDataWorker extends AbstractDataWorker
{

    /**
     * Read once when the class loads. It sizes the per-instance buffer, which every task of this
     * worker and of subclasses such as the zip worker reuses; this works because one thread runs
     * the tasks one at a time.
     */
    private static final int BUFFER_SIZE = DMProperties.getInt("lanrarix.stream.buffer.size");
    /**
     * transfer buffer
     */
    protected final byte[] buffer = new byte[BUFFER_SIZE];

    @Override
    protected void validateDataTask(DataTask dataTask) throws InvalidDataTaskException
    {
        if (!(dataTask instanceof StreamDataTask))
        {
            throw new InvalidDataTaskException("The data task INPUT channel must be a StreamDataTask");
        }
    }

    @Override
    protected void processTask(DataTask task) throws IOException, TaskException
    {
        StreamDataTask streamDataTask = ((StreamDataTask) task);
        InputStream in = streamDataTask.getInputStream();
        OutputStream out = streamDataTask.getOutputStream();

        String moduleTimingId = getModuleTimingId();
        // If the first read already returns -1, mt is still null when it is passed to
        // ModuleTiming.end.
        ModuleTiming mt = null;

        int len;
        boolean firstRead = true;
        // Stops only at end of stream, so a read that returns 0 bytes keeps the loop going, unlike
        // the channel worker's > 0 test.
        while ((len = in.read(buffer)) != -1)
        {
            if (firstRead)
            {
                mt = ModuleTiming.start(moduleTimingId, moduleTiming);
                firstRead = false;
            }
            out.write(buffer, 0, len);
        }
        
        ModuleTiming.end(moduleTimingId,mt);
    }

    @Override
    protected void closePipes(DataTask task)
    {
        StreamDataTask streamDataTask = ((StreamDataTask) task);
        // Closing a PipedOutputStream marks end of stream for the reader of the connected
        // PipedInputStream, so the next stage's read loop can finish.
        closeIfPipe(streamDataTask.getOutputStream());
        closeIfPipe(streamDataTask.getInputStream());
    }

    /** closes the stream if it is a piped stream */
    private static void closeIfPipe(InputStream in)
    {
        if (in != null && (in instanceof PipedInputStream))
        {
            try
            {
                in.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    /** closes the stream if it is a piped stream */
    private static void closeIfPipe(OutputStream out)
    {
        if (out != null && (out instanceof PipedOutputStream))
        {
            try
            {
                out.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }


    }

}
