package com.lanrarix.util.pipeline;

/**
 * Exception thrown when a {@link DataTask} submitted to a {@link DataWorker} does not match
 * the requirements of the {@link DataWorker} instance
 * 
 */
public class InvalidDataTaskException extends Exception
{

    /**
     * Construct a InvalidDataTaskException.
     */
    public InvalidDataTaskException()
    {
        // AbstractDataWorker.addTask validates before queueing, so a rejected task never starts
        // the worker thread. ChannelDataPipeline.process reacts to this exception by shutting down
        // and removing every worker of the pipeline.
        super();
    }

    /**
     * Construct a InvalidDataTaskException with a message.
     * 
     * @param message
     *            The message for this exception
     */
    public InvalidDataTaskException(String message)
    {
        super(message);
    }

    /**
     * Construct a InvalidDataTaskException with a throwable cause.
     * 
     * @param cause
     *            The cause for this exception
     */
    public InvalidDataTaskException(Throwable cause)
    {
        super(cause);
    }

    /**
     * Construct a InvalidDataTaskException with a message and throwable cause.
     * 
     * @param message
     *            The message for this exception
     * @param cause
     *            The cause for this exception
     */
    public InvalidDataTaskException(String message, Throwable cause)
    {
        super(message, cause);
    }

}
