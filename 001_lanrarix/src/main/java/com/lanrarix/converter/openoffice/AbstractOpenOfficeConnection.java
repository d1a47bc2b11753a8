package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionServiceFailureException;
import com.lanrarix.util.BootstrapUtilities;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.sun.star.frame.XComponentLoader;

import java.util.Map;

/**
 * Every public operation is run by a HangMonitor thread so a stuck office call can time out. Once
 * a call times out, the connection is marked dead and all later calls return at once without
 * contacting office.
 */
public abstract class AbstractOpenOfficeConnection implements
        OpenOfficeConnection {

    private static final Logger          log          = LogManager
            .getLogger (AbstractOpenOfficeConnection.class);

    /** Task delegator, used to detect and handle office hangs */
    private final HangMonitor            monitor;

    /**
     * A flag to indicate that the connection to office has been lost (and can
     * no longer be used) due to a timeout
     */
    private boolean                      dead;

    /**
     * Called on the monitor thread, not on the caller's thread.
     */
    protected abstract XComponentLoader getComponentLoader ();

    /** construct me */
    public AbstractOpenOfficeConnection () {
        // Each connection starts its own daemon monitor thread, which stops only through shutdown.
        monitor = new HangMonitor (this);
    }

    /** @see OpenOfficeConnection#loadDocument */
    public final OODocumentHandle loadDocument (String url)
            throws ConversionServiceFailureException {
        if (dead) {
            // A dead connection gives null rather than an exception, so callers must allow for a
            // null handle.
            return null; // quick-fail
        } else {
            return monitor.loadDocument (url);
        }
    }

    private final OODocumentHandle loadDocumentInternal (String url)
            throws ConversionServiceFailureException {

        // get start time if debugging is enabled
        long start = 0;
        // The start time is taken only when tracing is on. Otherwise the elapsed value is never
        // logged.
        if (log.isTraceEnabled ()) {
            start = System.currentTimeMillis ();
        }

        try {
            // Office being unavailable keeps the default abortable flag. A bad document or
            // location is passed false, as not abortable.
            return new OODocumentHandle (
                    OOUtilities.loadDoc (getComponentLoader (),
                            url));
        } catch (ServiceUnavailableException e) {
            throw new ConversionServiceFailureException (
                    "Unable to load document:" + url, e);
        } catch (BadDocumentException e) {
            // flag as not-abortable
            throw new ConversionServiceFailureException (
                    "Unable to load document:" + url, e, false);
        } catch (BadDocumentLocationException e) {
            // flag as not-abortable
            throw new ConversionServiceFailureException (
                    "Unable to load document:" + url, e, false);
        } finally {
            // if debug then report
            if (log.isTraceEnabled ()) {
                log.trace ("loadDocument took "
                        + (System.currentTimeMillis () - start));
            }
        }
    }

    /** @see OpenOfficeConnection#getPageCount */
    public final int getPageCount (OODocumentHandle docHandle)
            throws ConversionServiceFailureException {
        if (dead) {
            // A dead connection reports 0 pages instead of failing.
            return 0; // quick-fail
        }

        return monitor.getPageCount (docHandle);
    }

    private final Integer getPageCountInternal (OODocumentHandle docHandle)
            throws ConversionServiceFailureException {
        // get start time if debugging is enabled
        long start = 0;
        if (log.isTraceEnabled ()) {
            start = System.currentTimeMillis ();
        }
        try {
            return new Integer (
                    OOUtilities.getPageCount (docHandle.getDocument ()));
        } catch (ServiceUnavailableException e) {
            throw new ConversionServiceFailureException (
                    "Unable to get page count", e);
        } finally {
            // if debug then report
            if (log.isTraceEnabled ()) {
                log.trace ("getPageCount took "
                        + (System.currentTimeMillis () - start));
            }
        }
    }

    /** @see OpenOfficeConnection#saveDocument */
    public final void saveDocument (OODocumentHandle docHandle, String url,
            ConversionFormat format, Map conversionProperties)
            throws ConversionServiceFailureException {
        if (dead) {
            return; // quick-fail
        }
        // for multi-format support, first check for a known-good format
        String outputFilterName = FormatStrings.getFormatString (format);
        // Checked on the caller's thread so an unsupported format fails at once, without a round
        // trip through the monitor.
        if (outputFilterName == null) {
            throw new ConversionServiceFailureException (
                    "format not supported:[" + format.getFormatName ()
                    + "] [" + format.getExtension () + "]", false);
        }

        monitor.saveDocument (docHandle, url, format, conversionProperties);
    }

    private final void saveDocumentInternal (OODocumentHandle docHandle,
            String url, ConversionFormat format, Map conversionProperties)
            throws ConversionServiceFailureException {
        // get start time if debugging is enabled
        long start = 0;
        if (log.isTraceEnabled ()) {
            start = System.currentTimeMillis ();
        }
        try {
            // for multi-format support, first check for a known-good format
            String outputFilterName = FormatStrings
                    .getFormatString (format);
            // Checked again here because this method is reached only from the monitor thread.
            if (outputFilterName == null) {
                throw new ConversionServiceFailureException (
                        "format not supported:[" + format.getFormatName ()
                        + "] [" + format.getExtension () + "]",
                        false);
            }

            OOUtilities.storeDocComponent (docHandle.getDocument (), url,
                    format, conversionProperties);
        } catch (ServiceUnavailableException e) {
            throw new ConversionServiceFailureException (
                    "Unable to save document:" + url, e);
        } catch (BadFormatException e) {
            // flag as NON-abortable, the format is not configured
            throw new ConversionServiceFailureException (
                    "Unable to save document, format not configured:"
                    + format.getFormatName (), e, false);
        } finally {
            // if debug then report
            if (log.isTraceEnabled ()) {
                log.trace ("saveDocument (" + format.getExtension ()
                        + ") took " + (System.currentTimeMillis () - start));
            }
        }
    }

    /** @see OpenOfficeConnection#closeDocument */
    public final void closeDocument (OODocumentHandle docHandle)
            throws ConversionServiceFailureException {
        if (dead) {
            return; // quick-fail
        }
        monitor.closeDocument (docHandle);
    }

    private final void closeDocumentInternal (OODocumentHandle docHandle)
            throws ConversionServiceFailureException {
        // get start time if debugging is enabled
        long start = 0;
        if (log.isTraceEnabled ()) {
            start = System.currentTimeMillis ();
        }
        try {
            // check doc exists (not critical if it does not!)
            if (docHandle != null) {
                OOUtilities.closeDoc (docHandle.getDocument ());
            }
        } catch (ServiceUnavailableException e) {
            throw new ConversionServiceFailureException (
                    "Unable to close document.", e);
        } finally {
            // if debug then report
            if (log.isTraceEnabled ()) {
                log.trace ("closeDocument took "
                        + (System.currentTimeMillis () - start));
            }
        }
    }

    /** @see OpenOfficeConnection#updateTOC */
    public final void updateTOC (OODocumentHandle docHandle)
            throws ConversionServiceFailureException {
        if (dead) {
            return; // quick-fail
        }

        monitor.updateTOC (docHandle);
    }

    private final void updateTOCInternal (OODocumentHandle docHandle)
            throws ConversionServiceFailureException {
        // get start time if debugging is enabled
        long start = 0;
        if (log.isTraceEnabled ()) {
            start = System.currentTimeMillis ();
        }
        try {
            // Unlike close, a null handle here gives a NullPointerException, which the monitor
            // wraps.
            OOUtilities.updateTOC (docHandle.getDocument ());
        } catch (ServiceUnavailableException e) {
            throw new ConversionServiceFailureException (e);
        } finally {
            // if debug then report
            if (log.isTraceEnabled ()) {
                log.trace ("updateTOC took "
                        + (System.currentTimeMillis () - start));
            }
        }
    }

    public final void insertDocumentAtBookmark (OODocumentHandle docHandle,
            String bookmarkName, String documentUrl,
            boolean removeMagicSpace, boolean removeBookmark,
            String markerLineToRemove, boolean runInsertRepairSequence,
            boolean removeLeadingPara, boolean removeTrailingPara)
            throws ConversionServiceFailureException {
        if (dead) {
            return; // quick-fail
        }

        monitor.insertDocumentAtBookmark (docHandle, bookmarkName,
                documentUrl, removeMagicSpace, removeBookmark,
                markerLineToRemove, runInsertRepairSequence,
                removeLeadingPara, removeTrailingPara);
    }

    private final void insertDocInternal (OODocumentHandle docHandle,
            String bookmarkName, String documentUrl,
            boolean removeMagicSpace, boolean deleteBookmark,
            String markerLineToRemove, boolean runInsertRepairSequence,
            boolean removeLeadingPara, boolean removeTrailingPara)
                    throws ConversionServiceFailureException {
        //	get start time if debugging is enabled
        long start = 0;
        if (log.isTraceEnabled ()) {
            start = System.currentTimeMillis ();
        }
        try {
            // The engine version info is passed on so the insert can vary by office engine.
            OOUtilities
            .insertDocumentAtBookmark (docHandle.getDocument (),
                    bookmarkName, documentUrl, removeMagicSpace,
                    deleteBookmark, markerLineToRemove,
                    runInsertRepairSequence, removeLeadingPara,
                    removeTrailingPara, getEngineVersionInfo ());
        } catch (ServiceUnavailableException e) {
            throw new ConversionServiceFailureException (e);
        } finally {
            // if debug then report
            if (log.isTraceEnabled ()) {
                log.trace ("insertDoc took "
                        + (System.currentTimeMillis () - start));
            }
        }
    }

    public void shutdown () {
        // Stops the monitor thread. The office connection itself is not closed here.
        if (monitor != null) {
            monitor.shutdown ();
        }
    }

    /** Delegates work to a connection on a separate thread while monitoring for hangs */
    private static class HangMonitor implements Runnable, OpenOfficeConnection {

        /** The wait before a hung office is considered to be stuck (wall clock) */
        private static final long     OFFICE_OPERATION_TASK_TIMEOUT = DMProperties
                .getLong ("lanrarix.converter.timeout.after",
                        2 * 60 * 1000);

        /** The class to delegate work to */
        private AbstractOpenOfficeConnection delegate;
        /**
         * A flag that is only set to true if the task performed normally - i.e.
         * waits until after the task to set. If the task fails or times out,
         * then this flag is set before task execution and so will be false.
         */
        private boolean               taskComplete;


        /** Whether to keep running */
        private boolean               running                       = true;
        /** The thread this monitor is running on */
        private Thread                runningThread;

        /**
         * Hand-off slots between enqueue and run. One operation is in flight at a time: the wait
         * in enqueue releases the lock, so a second caller waits while busy is set.
         */
        private Operation              operation;
        private Object[]               params;
        private Object                 results;
        private ConversionServiceFailureException exceptionThrown;
        private boolean                busy;

        /**
         * The thread is started in the constructor, so the monitor is ready before the connection
         * is first used.
         */
        public HangMonitor (AbstractOpenOfficeConnection delegate) {
            this.delegate = delegate;
            // create the thread that monitors connection to open office
            runningThread = new Thread (this);
            runningThread.setName ("DMReliabilityService");
            // A daemon thread, so a monitor left running does not keep the JVM alive.
            runningThread.setDaemon (true);
            runningThread.start ();
        }

        public void shutdown () {
            running = false;
            if (runningThread != null) {
                // The interrupt wakes the thread from wait(). The loop then sees running false and
                // exits.
                runningThread.interrupt ();
                runningThread = null;
            }
        }

        public void run () {
            while (running) {
                try {
                    synchronized (this) {
                        // Looping guards against spurious wake-ups and against a notify with no
                        // task set.
                        while (operation == null) {
                            wait ();
                        }

                        // Cleared so a caller never receives a result or exception left over from
                        // an earlier operation.
                        results = null;
                        exceptionThrown = null;

                        taskComplete = false;
                    }

                    try {

                        // The params indexes and types must match the array built by the matching
                        // public method.
                        if (operation == Operation.LOAD) {
                            results = delegate.loadDocumentInternal (
                                    (String) params[0]);
                        } else if (operation == Operation.SAVE) {
                            delegate.saveDocumentInternal (
                                    (OODocumentHandle) params[0],
                                    (String) params[1],
                                    (ConversionFormat) params[2],
                                    (Map) params[3]);
                        } else if (operation == Operation.CLOSE) {
                            delegate.closeDocumentInternal (
                                    (OODocumentHandle) params[0]);
                        } else if (operation == Operation.UPDATE_TOC) {
                            delegate.updateTOCInternal (
                                    (OODocumentHandle) params[0]);
                        } else if (operation == Operation.INSERT_DOC) {
                            // Boolean.TRUE.equals turns a null entry into false instead of
                            // throwing.
                            delegate.insertDocInternal (
                                    (OODocumentHandle) params[0],
                                    (String) params[1],
                                    (String) params[2],
                                    Boolean.TRUE.equals (params[3]),
                                    Boolean.TRUE.equals (params[4]),
                                    (String) params[5],
                                    Boolean.TRUE.equals (params[6]),
                                    Boolean.TRUE.equals (params[7]),
                                    Boolean.TRUE.equals (params[8]));
                        } else if (operation == Operation.GET_PAGE_COUNT) {
                            results = delegate.getPageCountInternal (
                                    (OODocumentHandle) params[0]);
                        }
                        // Reached only if the operation returns normally. A failure or a timeout
                        // leaves this false.
                        taskComplete = true;

                    } catch (ConversionServiceFailureException e) {
                        exceptionThrown = e;
                    } catch (RuntimeException e) {
                        // Wrapped so the caller gets a ConversionServiceFailureException and the
                        // monitor thread keeps running.
                        exceptionThrown =  new ConversionServiceFailureException (
                                "Unexpected RuntimeException", e);
                    }

                    // Cleared before the notify, so the next loop waits for a new task instead of
                    // repeating this one.
                    operation = null;
                    params = null;

                    synchronized (this) {
                        // Wakes the caller blocked in enqueue; callers waiting their turn wait on.
                        notifyAll ();
                    }
                } catch (InterruptedException e) {
                    // carry on regardless - we catch this inside the thread
                    // as it is only used to notify the thread that there
                    // is a task to process.
                }
            }
            log.debug ("Shutting down");
        }

        /**
         * Loads a document on the current office connection by delegating it to
         * the threaded {@link #run} method.
         */
        public OODocumentHandle loadDocument (String url)
                throws ConversionServiceFailureException {
            return (OODocumentHandle) enqueue (Operation.LOAD,
                    new Object[] { url });
        }

        /** Cleanly close a document to ensure resources are released. */
        public void closeDocument (OODocumentHandle dochandle)
                throws ConversionServiceFailureException {
            enqueue (Operation.CLOSE, new Object[] { dochandle });
        }

        /** Saves the specified document into the physical file indicated by the url. */
        public void saveDocument (OODocumentHandle dochandle, String url,
                ConversionFormat format, Map conversionProperties)
                        throws ConversionServiceFailureException {
            enqueue (Operation.SAVE,
                    new Object[] { dochandle, url, format, conversionProperties });
        }

        /** Updates the tables of contents in a document. */
        public void updateTOC (OODocumentHandle dochandle)
                throws ConversionServiceFailureException {
            enqueue (Operation.UPDATE_TOC, new Object[] { dochandle });
        }

        public int getPageCount (OODocumentHandle dochandle)
                throws ConversionServiceFailureException {
            // The result is the Integer made by getPageCountInternal, unboxed here.
            return ((Integer) enqueue (Operation.GET_PAGE_COUNT,
                    new Object[] { dochandle })).intValue ();
        }

        public void insertDocumentAtBookmark (OODocumentHandle dochandle,
                String bookmarkName, String url, boolean removeMagicSpaces,
                boolean removeBookmark, String markerLineToRemove,
                boolean runInsertRepairSequence, boolean removeLeadingPara,
                boolean removeTrailingPara)
                        throws ConversionServiceFailureException {
            // The booleans are boxed to fit the Object array. Their positions must match the
            // INSERT_DOC branch in run.
            enqueue (Operation.INSERT_DOC,
                    new Object[] { dochandle, bookmarkName, url,
                    removeMagicSpaces ? Boolean.TRUE : Boolean.FALSE,
                            removeBookmark ? Boolean.TRUE : Boolean.FALSE,
                                    markerLineToRemove,
                                    runInsertRepairSequence ? Boolean.TRUE : Boolean.FALSE,
                                            removeLeadingPara ? Boolean.TRUE : Boolean.FALSE,
                                                    removeTrailingPara ? Boolean.TRUE : Boolean.FALSE });
        }

        /**
         * Hands the operation to the monitor thread and waits for it to
         * complete. If it does not complete within the timeout, the
         * connection is marked dead.
         *
         * @return the result of the operation, if any
         */
        private synchronized Object enqueue (Operation operation,
                Object params[])
                        throws ConversionServiceFailureException {
            while (busy) {
                try {
                    wait ();
                } catch (InterruptedException e) {
                    throw new ConversionServiceFailureException (
                            "" + operation + " aborted - interrupted", e);
                }
            }
            busy = true;
            // Reset here so an earlier success cannot hide a timeout on this call.
            taskComplete = false;
            this.operation = operation;
            this.params = params;

            boolean debugging = log.isDebugEnabled ();
            long start = debugging ? System.currentTimeMillis () : 0;

            // wake-up thread for task processing
            notifyAll ();
            // wait releases the lock so the monitor thread can take the task. It returns on that
            // thread's notify or after the timeout, 120000 ms (two minutes) by default.
            try {
                // sleep until the task is complete or timed-out
                wait (OFFICE_OPERATION_TASK_TIMEOUT);
            } catch (InterruptedException e) {
                throw new ConversionServiceFailureException (
                        "" + operation + " aborted - interrupted", e);
            } finally {
                // The result is read below under this same lock, so the next caller may go on.
                busy = false;
                notifyAll ();
            }

            long end = debugging ? System.currentTimeMillis () : 0;

            if (debugging) {
                log.debug (operation + " took:" + (end - start));
            }

            // Checked before completion, so a failed operation is reported as its own error rather
            // than as a timeout.
            if (exceptionThrown != null) {
                throw exceptionThrown;
            }

            if (!taskComplete) {
                // After this, every public method quick-fails. The monitor thread may still be
                // blocked inside the office call.
                delegate.dead = true; // fail-fast for future calls
                throw new ConversionServiceFailureException (
                        "request to open office to \"" + operation
                        + "\" " + "took too long and has been aborted"
                        + ".");
            }

            return results;
        }

        /** Return the engine version information of the delegate */
        public BootstrapUtilities.EngineVersion getEngineVersionInfo () {
            return delegate.getEngineVersionInfo ();
        }

        /** Internal class storing the types of operation pending execution */
        private static class Operation {

            /**
             * A fixed set of instances compared with ==. The name is used only in log and error
             * messages.
             */
            public static final Operation LOAD = new Operation ("load");
            public static final Operation SAVE = new Operation ("save");
            public static final Operation CLOSE = new Operation (
                    "close");

            public static final Operation UPDATE_TOC = new Operation (
                    "update TOCs");

            public static final Operation INSERT_DOC = new Operation (
                    "insert DOC");

            public static final Operation GET_PAGE_COUNT = new Operation (
                    "get page count");

            private String                 name;

            /**
             * Private, so only the constants above can exist.
             */
            private Operation (String name) {
                this.name = name;
            }

            public String toString () {
                return name;
            }
        }
    }
}
