/*
 * Chains DataWorkers with NIO pipes so one ChannelDataTask's data flows through each worker in the
 * order the workers were added. process builds one BasicChannelDataTask per worker: the first
 * worker reads the task's input, each worker writes to a new pipe's sink, the next worker reads
 * that pipe's source, and the last worker writes the task's output. A non-selectable input or
 * output is bridged by an IOPiper copying to or from an extra pipe. process blocks until the last
 * worker's task is complete and any writer piper has ended. shutdown stops all workers and pipers
 * and empties the worker list.
 */
package com.lanrarix.util.pipeline.impl;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.pipeline.ChannelDataTask;
import com.lanrarix.util.pipeline.DataPipeline;
import com.lanrarix.util.pipeline.DataTask;
import com.lanrarix.util.pipeline.DataWorker;
import com.lanrarix.util.pipeline.InvalidDataTaskException;
import com.lanrarix.util.pipeline.PipelineException;

import java.io.IOException;
import java.nio.channels.Pipe;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.WritableByteChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A standard {@link DataPipeline} which will pipe ChannelDataTasks through a set of DataWorkers.
 * <p>
 * In the case where the input or output channel is not a SelectableChannel, then this implementation
 * will attempt to convert the channel to a SelectableChannel using pipes
 */
public class ChannelDataPipeline implements DataPipeline
{
    @SuppressWarnings("hiding")
    private static final Logger log = LogManager.getLogger(ChannelDataPipeline.class);
    private static final int DEFAULT_BUFFER_SIZE = DMProperties.getInt("lanrarix.stream.buffer.size");

    /**
     * Sizes only the IOPiper copies; the workers use their own buffers.
     */
    private final int bufferSize;
    private List workers = new ArrayList();

    /**
     * Kept as fields so shutdown can stop them; a process call that needs no bridging leaves these
     * fields as they were.
     */
    private IOPiper readerPiper;
    private IOPiper writerPiper;

    /**
     * Constructor
     */
    public ChannelDataPipeline()
    {
        this(DEFAULT_BUFFER_SIZE);
    }

    /**
     * constructor
     * 
     * @param bufferSize
     *            the buffer size for piping data
     */
    public ChannelDataPipeline(int bufferSize)
    {
        super();
        this.bufferSize = bufferSize;
    }

    /**
     * {@inheritDoc}
     */
    public void addDataWorker(DataWorker dataWorker) throws PipelineException, IOException
    {
        if (dataWorker == null)
        {
            throw new PipelineException("null dataworker given");
        }
        workers.add(dataWorker);
    }


    /**
     * {@inheritDoc}
     */
    public void process(DataTask task) throws PipelineException, IOException
    {
        if (task == null)
        {
            throw new PipelineException("null task given");
        }
        try
        {
            // A task that is not a ChannelDataTask fails here with a ClassCastException; only an
            // InvalidDataTaskException from a worker's addTask shuts the pipeline down.
            connectPipes((ChannelDataTask) task);
        }
        catch (InvalidDataTaskException e)
        {
            // Shutdown stops and removes every worker, so this pipeline needs workers added again
            // before another process call.
            shutdown();
            throw new PipelineException("Unable to task the dataworker ", e);
        }
    }

    private void connectPipes(ChannelDataTask task) throws PipelineException, IOException, InvalidDataTaskException
    {

        if (workers.isEmpty())
        {
            throw new PipelineException("There must be at least one worker for this pipeline");
        }

        List createdTasks = new ArrayList();

        ReadableByteChannel inChannel = task.getInputChannel();
        WritableByteChannel outChannel = task.getOutputChannel();

        if (!(inChannel instanceof SelectableChannel))
        {
            // need to use the readerPipe
            Pipe p = getPipe();
            readerPiper = new IOPiper(inChannel, p.sink(), bufferSize);
            inChannel = p.source();
        }

        int workerCount = workers.size();
        Pipe p = null;
        // Runs workerCount - 1 times. With 3 workers it opens 2 pipes: worker 0 reads the input
        // and writes pipe A, worker 1 reads A and writes pipe B, and the last worker then reads B.
        // With 1 worker the loop is skipped.
        for (int i = 0; i < workerCount - 1; i ++)
        {
            p = getPipe();
            outChannel = p.sink();
            
            DataTask newTask = new BasicChannelDataTask(inChannel, outChannel);
            DataWorker dataWorker = (DataWorker) workers.get(i);
            // A worker's first addTask starts its thread, so earlier stages may already be writing
            // before later stages are wired; their pipe writes wait until the next stage reads.
            dataWorker.addTask(newTask);
            createdTasks.add(newTask);
            
            inChannel = p.source();
        }
        
        // Reset because the loop left outChannel on a sink already handed to an earlier worker.
        outChannel = task.getOutputChannel();
        if (!(outChannel instanceof SelectableChannel))
        {
            // need to use the writerPipe
            p = getPipe();
            writerPiper = new IOPiper(p.source(), outChannel, bufferSize);
            outChannel = p.sink();
        }
        
        // Only the final task is awaited; earlier stages end when their input pipe closes.
        DataWorker lastWorker = (DataWorker) workers.get(workers.size()-1);
        DataTask finalTask = new BasicChannelDataTask(inChannel, outChannel);
        lastWorker.addTask(finalTask);
        createdTasks.add(finalTask);
        
        
        // now wait for latest task to finish
        // it blocks for this task until the pipe has completed
        synchronized (finalTask)
        {
            try
            {
                log.debug("WAITING");
                // The loop covers spurious wakeups. The worker sets complete and notifies while
                // holding finalTask's lock, so the signal cannot slip in between this check and
                // wait.
                while (!finalTask.isComplete())
                {
                    finalTask.wait();
                }
                log.debug("FINISHED");
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                throw new PipelineException("Interrupted while waiting for the final task ", e);
            }
        }
        
        try {
            // A writer piper still copies the final pipe to a non-selectable output; wait for it.
            if (writerPiper != null) {
                writerPiper.join();
            }
            Thread.sleep(100);
        } catch (InterruptedException e) {
            // The final task is complete; only keep the interrupt flag for the caller.
            Thread.currentThread().interrupt();
        }
    }

    private Pipe getPipe() throws IOException
    {
        Pipe p = Pipe.open();
        return p;
    }

    /**
     * {@inheritDoc}
     */
    public void shutdown()
    {
        for (Iterator it = workers.iterator(); it.hasNext();)
        {
            DataWorker worker = (DataWorker) it.next();
            if (worker != null)
            {
                try
                {
                    worker.shutdown();
                }
                catch (Exception e)
                {
                    log.error("Error during shutdown", e);
                }
            }
            // Removed even when a worker's shutdown throws, so the list is always empty
            // afterwards; null entries cannot occur because addDataWorker rejects null.
            it.remove();
        }

        IOPiper.shutdown(readerPiper);
        readerPiper = null;

        IOPiper.shutdown(writerPiper);
        // Clearing the field keeps a later process call that needs no writer bridge from joining a
        // piper left over from an earlier run.
        writerPiper = null;

    }

}
