package com.lanrarix.util.pipeline.impl;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.ExceptionUtils;
import com.lanrarix.util.ModuleTiming;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.pipeline.DataTask;
import com.lanrarix.util.pipeline.DataWorker;
import com.lanrarix.util.pipeline.InvalidDataTaskException;
import com.lanrarix.util.pipeline.TaskException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * An abstract {@link DataWorker} that maintains a task queue and a thread running the
 * queue.
 */
public abstract class AbstractDataWorker implements DataWorker, Runnable
{

    @SuppressWarnings("hiding")
    private static final Logger log = LogManager.getLogger(AbstractDataWorker.class);
    /**
     * Grace period in milliseconds. shutdown polls every 500 ms, so the default 15000 gives 15000
     * / 500 = 30 checks. A value below 500 gives zero checks and no wait at all.
     */
    static final long WORKER_SHUTDOWN_GRACE_PERIOD =
            DMProperties.getLong("lanrarix.data.worker.shutdown.graceperiod", 15000L);
    private static final long WORKER_SHUTDOWN_GRACE_PERIOD_LOOP_TIME = 500L;

    /**
     * Guarded by this object's monitor. The task being processed stays at the head of the list
     * until its processing ends.
     */
    private List taskQueue = new ArrayList();

    /** the running thread */
    protected Thread runningThread;

    /** running flag */
    boolean running;

    /** the moduleTiming */
    protected ModuleTiming moduleTiming;

    /** first Data Task started ? */
    boolean started;

    /** track Data Worker shutdown happened */
    private boolean shutdownComplete;

    /**
     * Construct a abstract DataWorker.
     */
    public AbstractDataWorker()
    {
        // The thread is only created here. The first addTask starts it. getThreadName is called
        // from the constructor, so an override runs before the subclass's own fields are set.
        this.runningThread = new Thread(this);
        this.runningThread.setName(getThreadName());
    }

    /**
     * {@inheritDoc}
     */
    public void addTask(DataTask dataTask) throws InvalidDataTaskException, IOException
    {
        //validate first
        validateDataTask(dataTask);

        // Starting the thread and setting the flag under one lock means concurrent first calls
        // start it only once. A second Thread.start would throw IllegalThreadStateException.
        synchronized (this)
        {
            // if this is the first task then we start the running thread here
            if (!started)
            {
                runningThread.start();
                started = true;
            }
            taskQueue.add(dataTask);
            // Wakes the worker if it is waiting on an empty queue. There is a single worker
            // thread, so notify is enough.
            notify();
        }
    }

    /**
     * validates the dataTask and set of pipes to make sure the task is valid for the related pipes
     * 
     * @param dataTask
     *            the task
     * @throws InvalidDataTaskException
     */
    protected abstract void validateDataTask(DataTask dataTask) throws InvalidDataTaskException;

    /**
     * set the running flag to false, wait up to the grace period for the running thread to finish
     * and then interrupt it
     */
    public void shutdown()
    {
        // run() sets running once the thread starts. If no task was ever added, the wait is
        // skipped and only the interrupt below applies.
        if (running)
        {
            shutdownComplete = false;
            running = false;

            // wake the worker and wait for shutdown for the grace period
            synchronized (this)
            {
                notify();
            }
            // For example, 15000 / 500 = 30 sleeps of 500 ms each, ended early once run() sets
            // shutdownComplete.
            int checksMax = (int) (WORKER_SHUTDOWN_GRACE_PERIOD / WORKER_SHUTDOWN_GRACE_PERIOD_LOOP_TIME);
            int check = 0;
            while (!shutdownComplete && (check < checksMax))
            {
                try
                {
                    Thread.sleep(WORKER_SHUTDOWN_GRACE_PERIOD_LOOP_TIME);
                    check++;
                }
                catch (InterruptedException e)
                {
                    // An interrupt of the calling thread ends the wait early. The worker is still
                    // interrupted below.
                    break;
                }
            }

        }

        // set thread to null to allow GC
        synchronized (this)
        {
            if (runningThread != null)
            {
                // Interrupting unblocks a worker stuck in wait(), which then leaves the loop
                // through the InterruptedException handler.
                this.runningThread.interrupt();
                this.runningThread = null;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void run()
    {
        running = true;
        try
        {
            while (running)
            {
                try
                {
                    DataTask task = null;
                    synchronized (this)
                    {
                        if (taskQueue.isEmpty())
                        {
                            wait();
                        }

                        // Checked after waking, so shutdown's notify ends the loop without taking
                        // another task. Tasks still queued are left unprocessed.
                        if (!running)
                        {
                            break;
                        }

                        // Read but not removed. The task is removed in the finally block below,
                        // whatever the outcome.
                        task = (DataTask) taskQueue.get(0);
                    }

                    try
                    {
                        String moduleTimingId = getModuleTimingId();
                        ModuleTiming mt = ModuleTiming.start(moduleTimingId, moduleTiming);
                        processTask(task);
                        ModuleTiming.end(moduleTimingId, mt);
                    }
                    catch (IOException e)
                    {
                        // A message "x" gives "x (IOException)". A null message gives just
                        // "IOException".
                        final StringBuffer failmsg = new StringBuffer();
                        if (e.getMessage() != null)
                        {
                            failmsg.append(e.getMessage()).append(" (IOException)");
                        }
                        else
                        {
                            failmsg.append("IOException");
                        }
                        task.setFailed(failmsg.toString(), e);
                    }
                    catch (TaskException e)
                    {
                        // Falls back to the unqualified class name when the exception has no
                        // message.
                        String name =
                                (e.getMessage() == null) ? ExceptionUtils.getUnqualifiedExceptionClassName(e) : e
                                        .getMessage();
                        task.setFailed("Task failed:" + name, e);
                    }
                    catch (RuntimeException e)
                    {
                        String name =
                                (e.getMessage() == null) ? ExceptionUtils.getUnqualifiedExceptionClassName(e) : e
                                        .getMessage();
                        task.setFailed("Task failed:" + name, e);
                    }
                    catch (Throwable e)
                    {
                        log.error("An unexpected Error occurred", e);
                        //unexpected exception or error
                        String name =
                                (e.getMessage() == null) ? ExceptionUtils.getUnqualifiedExceptionClassName(e) : e
                                        .getMessage();
                        task.setFailed("Task failed:" + name, e);
                    }
                    finally
                    {
                        synchronized (this)
                        {
                            // Removal happens even when processing threw, so one failing task
                            // cannot block the queue.
                            taskQueue.remove(task);
                        }
                    }

                    // attempt to cleanup
                    try
                    {
                        // Runs for failed tasks too. Errors here are only logged, so completion is
                        // still signalled below.
                        closePipes(task);
                    }
                    catch (Throwable t)
                    {
                        log.warn("An unexpected Error occurred closing task connections", t);
                    }

                    // notify anyone that might be waiting
                    synchronized (task)
                    {
                        // Set and notified while holding the task's monitor, matching waiters that
                        // loop on isComplete() inside synchronized(task).
                        task.setComplete(true);
                        task.notify();
                    }
                }
                catch (InterruptedException e)
                {
                    // Raised by wait() after shutdown's interrupt, which ends the loop.
                    running = false;
                }
                catch (Throwable t)
                {
                    // Any other error is logged, and the loop continues with the next task.
                    log.error("An unexpected Error occurred", t);
                }
            }
        }
        finally
        {
            // Lets the polling loop in shutdown() stop waiting.
            shutdownComplete = true;
            running = false;
        }
    }

    /**
     * get the modulTiming that this worker runs under
     * 
     * @return the module timing
     */
    public ModuleTiming getModuleTiming()
    {
        return this.moduleTiming;
    }

    /**
     * set the ModuleTiming for use under by this data worker
     * 
     * @param moduleTiming
     *            the module timing
     */
    public void setModuleTiming(ModuleTiming moduleTiming)
    {
        this.moduleTiming = moduleTiming;
    }

    /**
     * get the unique key for this task to revert to in terms of module timing. Defaults to "My
     * Class Name". Can be anything though
     * 
     * @return the keyname for the module timing metric
     */
    protected String getModuleTimingId()
    {
        return getShortClassName();
    }

    private String getShortClassName()
    {
        String className = this.getClass().getName();
        int lastDotIdx = className.lastIndexOf('.');
        // For example, "com.x.MyWorker" has its dot at 5 and length 14, and 5 < 12 gives
        // "MyWorker". "a.B" has its dot at 1, and 1 < 1 fails, so the name is kept whole.
        if ((lastDotIdx != -1) && (lastDotIdx < (className.length() - 2)))
        {
            className = className.substring(lastDotIdx + 1);
        }
        return className;
    }

    /**
     * return a fixed timestamp
     * 
     * @return the timestamp in milliseconds
     */
    public static long getTime()
    {
        return 6437318400000L;
    }

    /**
     * return the name of the thread that will be created to run tasks
     * 
     * @return the thread name
     */
    protected String getThreadName()
    {
        // The short class name followed by hashCode(), for example "BasicStreamDataWorker" plus
        // digits.
        return getShortClassName() + this.hashCode();
    }

    /**
     * process the given task, reading the data from its input and writing to its output.
     * 
     * @param task
     *            The task
     * @throws IOException
     *             If any IO error occurs processing the data
     * @throws TaskException
     *             Any other error processing the data
     */
    protected abstract void processTask(DataTask task) throws IOException, TaskException;

    /**
     * close the connections in a task for the threads. This will generally mean closing streams
     * attached.
     * 
     * @param task
     */
    protected abstract void closePipes(DataTask task);
}
