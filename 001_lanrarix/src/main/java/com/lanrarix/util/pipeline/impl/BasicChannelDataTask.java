package com.lanrarix.util.pipeline.impl;

import com.lanrarix.util.pipeline.ChannelDataTask;
import com.lanrarix.util.pipeline.DataManipulator;

import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * A basic ChannelDataTask class
 */
public class BasicChannelDataTask implements ChannelDataTask
{

    private ReadableByteChannel inputChannel;
    private WritableByteChannel outputChannel;
    private String failureMessage;
    private Throwable failureThrowable;
    private boolean complete;
    /**
     * Null until a worker with a manipulator factory assigns one in addTask.
     */
    private DataManipulator manipulator;

    /**
     * Construct a BasicChannelDataTask.
     * 
     * @param inputChannel
     *            the input
     * @param outputChannel
     *            the output
     */
    public BasicChannelDataTask(ReadableByteChannel inputChannel, WritableByteChannel outputChannel)
    {
        this.inputChannel = inputChannel;
        this.outputChannel = outputChannel;
        if (manipulator != null)
        {
            manipulator.setOutputChannel(outputChannel);
        }
    }

    /**
     * {@inheritDoc}
     */
    public ReadableByteChannel getInputChannel()
    {
        return inputChannel;
    }

    /**
     * Sets the input channel for this task. This will not update the output channel of the
     * DataManipulator within this instance, if one is used
     * 
     * @param inputChannel
     *            the input channel
     */
    public void setInputChannel(ReadableByteChannel inputChannel)
    {
        this.inputChannel = inputChannel;
    }

    /**
     * {@inheritDoc}
     */
    public WritableByteChannel getOutputChannel()
    {
        return outputChannel;
    }

    /**
     * Sets the output channel for this task. This will not update the output channel of the
     * DataManipulator within this instance, if one is used
     * 
     * @param outputChannel
     *            the output channel
     */
    public void setOutputChannel(WritableByteChannel outputChannel)
    {
        this.outputChannel = outputChannel;
    }

    /**
     * {@inheritDoc}
     */
    public void setFailed(String message, Throwable t)
    {
        failureMessage = message;
        failureThrowable = t;
    }

    /**
     * {@inheritDoc}
     */
    public String getFailureMessage()
    {
        return failureMessage;
    }

    /**
     * {@inheritDoc}
     */
    public Throwable getFailureThrowable()
    {
        return failureThrowable;
    }

    /**
     * {@inheritDoc}
     */
    public boolean hasFailed()
    {
        // Failed if either the message or the throwable is set. setFailed(null, null) clears the
        // failure.
        return (failureMessage != null || failureThrowable != null);
    }

    /**
     * {@inheritDoc}
     */
    public boolean isComplete()
    {
        return complete;
    }

    /**
     * {@inheritDoc}
     */
    public void setComplete(boolean complete)
    {
        // Written by the worker thread while it holds this task's monitor. Readers wanting to see
        // it should read under the same monitor, as ChannelDataPipeline does.
        this.complete = complete;
    }

    /**
     * {@inheritDoc}
     */
    public DataManipulator getDataManipulator()
    {
        return manipulator;
    }

    /**
     * {@inheritDoc}
     */
    public void setDataManipulator(DataManipulator manipulator)
    {
        // The manipulator's output channel is not set here. BasicChannelDataWorker.addTask points
        // it at the task's output channel before calling this.
        this.manipulator = manipulator;
    }

}
