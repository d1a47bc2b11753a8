package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionServiceFailureException;
import com.lanrarix.util.BootstrapUtilities;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.sun.star.frame.XComponentLoader;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Purpose is to "Prime the pump". This wrapper creates a
 * BootstrapOpenOfficeConnection in a unique pipe directory and delegates all
 * work to it. If the first start-up reports a priming problem (a Disposed
 * Exception during the initial conversion), a second connection is started
 * in the same directory. When shut down, the working directory is cleaned up.
 * <p/>
 *
 */
public class BootstrapOpenOfficeConnectionPrimer implements OpenOfficeConnection {


    //
    // members
    //

    private static final Logger log = LogManager.getLogger(BootstrapOpenOfficeConnectionPrimer.class);

    /**
     * Created once and reused by the retry, so both attempts share one pipe name. It is deleted on
     * shutdown.
     */
    private final File workingDir;

    private OpenOfficeConnection delegate;



    //
    // constructors
    //

    /**
     * Creates an instance of BootstrapOpenOfficeConnectionPrimer
     *
     * @param officeExecFile the executable file of LibreOffice/OpenOffice.
     * must not be <code>null</code>
     * @param logProperties if <code>true</code> will log the properties of the OO connection
     * @throws ConversionException if attempts exceed the retries allowed in
     * attempting to start up OpenOffice. The exception's message will be
     * initiased with documentation on likely problems to investigate.
     */
    public BootstrapOpenOfficeConnectionPrimer(File officeExecFile, boolean logProperties) throws ConversionException,
            IOException {

        // Created before any connection attempt; if this throws, no office is started.
        workingDir = BootstrapOpenOfficeConnection.createUniquePipeDir();

        // Left false on any failure, so the finally block removes the working directory. A failed
        // connection has already shut itself down.
        boolean initialised = false;
        try {
            delegate = new BootstrapOpenOfficeConnection(officeExecFile, workingDir, logProperties);
            initialised = true;
        } catch (BootstrapOpenOfficeConnection.BootstrapPrimerException e) {
            // this indicates the first attempt at loading OO was
            // partially successful
            // we have something to try again
            log.info("Second boot noted");
            // Only one retry is made. A second failure is reported with its underlying cause.
            try {
                delegate = new BootstrapOpenOfficeConnection(officeExecFile, workingDir, logProperties);
                initialised = true;
            } catch (BootstrapOpenOfficeConnection.BootstrapPrimerException e1) {
                // nothing to do. We tried pump priming twice and it will not
                // work.
                log.warn("Failed second bootstrap boot attempt");
                throw new ConversionException(e1.getCause());
            }
        } finally {
            if (!initialised) {
                shutdown();
            }
        }

    }

    @Override
    public OODocumentHandle loadDocument(String url) throws ConversionServiceFailureException {
        return delegate.loadDocument(url);
    }

    @Override
    public void saveDocument(OODocumentHandle dochandle, String url, ConversionFormat format, Map conversionProperties)
            throws ConversionServiceFailureException {
        delegate.saveDocument(dochandle, url, format, conversionProperties);
    }

    @Override
    public void closeDocument(OODocumentHandle dochandle) throws ConversionServiceFailureException {
        delegate.closeDocument(dochandle);
    }

    @Override
    public void updateTOC(OODocumentHandle dochandle) throws ConversionServiceFailureException {
        delegate.updateTOC(dochandle);
    }

    @Override
    public void insertDocumentAtBookmark(OODocumentHandle dochandle, String bookmarkName, String documentUrl,
            boolean removeMagicSpace, boolean removeBookmark, String markerLineToRemove,
            boolean runInsertRepairSequence, boolean removeLeadingPara, boolean removeTrailingPara)
            throws ConversionServiceFailureException {
        delegate.insertDocumentAtBookmark(dochandle, bookmarkName, documentUrl, removeMagicSpace, removeBookmark,
                markerLineToRemove, runInsertRepairSequence, removeLeadingPara, removeTrailingPara);
    }

    @Override
    public int getPageCount(OODocumentHandle dochandle) throws ConversionServiceFailureException {
        return delegate.getPageCount(dochandle);
    }

    @Override
    public void shutdown() {

        // Cleared so a repeated shutdown does not shut the connection down twice. Other methods
        // must not be called after shutdown, since they dereference delegate.
        if (delegate != null) {
            delegate.shutdown();
            delegate = null;
        }

        // Try for up to 2 seconds to remove the working directory, since
        // files may still be held briefly after the office process ends.
        if (workingDir != null) {
            for (int i = 0; i < 20; i++) {
                try {
                    Thread.sleep(100); // just to see if the file cleanup can
                    // work within reason
                    FileUtilities.deleteRecursively(workingDir);
                    if (!workingDir.exists()) {
                        break;
                    }
                } catch (InterruptedException e) {
                    // Interruption abandons cleanup and may leave the directory behind.
                    log.info("tmp file cleanup interrupted: " + workingDir);
                    break;
                }
            }
        }
    }




    @Override
    public BootstrapUtilities.EngineVersion getEngineVersionInfo() {
        return delegate.getEngineVersionInfo();
    }


    /**
     * The cast holds because delegate is only ever assigned a BootstrapOpenOfficeConnection.
     */
    protected XComponentLoader getComponentLoader() {
        return ((BootstrapOpenOfficeConnection)delegate).getComponentLoader();
    }

    
} // end class BootstrapOpenOfficeConnectionPrimer
