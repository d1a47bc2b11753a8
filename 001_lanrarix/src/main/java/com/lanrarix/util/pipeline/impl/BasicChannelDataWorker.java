package com.lanrarix.util.pipeline.impl;

import com.lanrarix.util.pipeline.ChannelDataTask;
import com.lanrarix.util.pipeline.DataManipulator;
import com.lanrarix.util.pipeline.DataManipulatorFactory;
import com.lanrarix.util.pipeline.DataTask;
import com.lanrarix.util.pipeline.InvalidDataTaskException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channel;
import java.nio.channels.Channels;
import java.nio.channels.Pipe;
import java.nio.channels.SelectableChannel;

/**
 * A basic DataWorker that passes the data of a ChannelDataTask through a DataManipulator.
 * 
 * <p>
 * The DataManipulator manipulates the data as it is read. The channel provided to the
 * manipulator as the outputChannel will be the output channel of the ChannelDataTask specified.
 */
public class BasicChannelDataWorker extends AbstractDataWorker
{

    /**
     * When null, addTask leaves the task's manipulator as it is.
     */
    private DataManipulatorFactory dataManipulatorFactory;

    /**
     * Constructor
     * 
     * @param dataManipulatorFactory
     *            A factory for DataManipulators, used to give each task its manipulator
     */
    public BasicChannelDataWorker(DataManipulatorFactory dataManipulatorFactory)
    {
        super();
        this.dataManipulatorFactory = dataManipulatorFactory;
    }

    /**
     * redirected method, in order to configure the DataManiplator if it is used
     */
    @Override
    public void addTask(DataTask dataTask) throws InvalidDataTaskException, IOException
    {
        if (dataManipulatorFactory != null)
        {
            ChannelDataTask channelDataTask = ((ChannelDataTask) dataTask);
            // A factory that returns one shared instance gets its output channel re-targeted for
            // every task added, so processTask targets it again when the task runs.
            DataManipulator manipulator = dataManipulatorFactory.getDataManipulator();
            manipulator.setOutputChannel(channelDataTask.getOutputChannel());
            channelDataTask.setDataManipulator(manipulator);
        }
        super.addTask(dataTask);
    }

    @Override
    protected void validateDataTask(DataTask dataTask) throws InvalidDataTaskException
    {
        if (!(dataTask instanceof ChannelDataTask))
        {
            throw new InvalidDataTaskException("The data task INPUT channel must be a ChannelDataTask");
        }
        ChannelDataTask channelDataTask = (ChannelDataTask) dataTask;
        // Both ends must be SelectableChannel. ChannelDataPipeline wraps other channels in Pipes,
        // so the tasks it builds pass this check.
        if (!(channelDataTask.getInputChannel() instanceof SelectableChannel))
        {
            throw new InvalidDataTaskException("The data task INPUT channel must be a SelectableChannel");
        }
        if (!(channelDataTask.getOutputChannel() instanceof SelectableChannel))
        {
            throw new InvalidDataTaskException("The data task OUTPUT channel must be a SelectableChannel");
        }
    }

    /**
     * reads the input channel and hands the data to the task's DataManipulator
     */
    @Override
    protected void processTask(DataTask task) throws IOException
    {
        ChannelDataTask channelDataTask = (ChannelDataTask) task;
        // Blocking stream over the channel. The 4096-byte buffer is reused and wrap shares its
        // array, so manipulate must consume the data before returning.
        InputStream in = Channels.newInputStream(channelDataTask.getInputChannel());
        byte[] buffer = new byte[4096];
        int len;
        channelDataTask.getDataManipulator().setOutputChannel(channelDataTask.getOutputChannel());
        // read blocks until data arrives or returns -1 at end of stream, which ends the task.
        while ((len = in.read(buffer)) > 0)
        {
            channelDataTask.getDataManipulator().manipulate(ByteBuffer.wrap(buffer, 0, len));
        }
    }

    @Override
    protected void closePipes(DataTask task)
    {
        ChannelDataTask channelDataTask = (ChannelDataTask) task;
        closeIfPipe(channelDataTask.getInputChannel());
        closeIfPipe(channelDataTask.getOutputChannel());
    }

    private static void closeIfPipe(Channel ch)
    {
        // Only Pipe ends, the kind the pipeline creates, are closed. Closing a sink ends the
        // stream for the worker reading its source.
        if (ch != null && (ch instanceof Pipe.SinkChannel || ch instanceof Pipe.SourceChannel))
        {
            try
            {
                ch.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }


    }
}
