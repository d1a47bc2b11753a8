package com.lanrarix.template.store;

import com.lanrarix.document.DocumentProcessor;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Watches a specified set of directories for templates and adds them to the
 * store.
 * 
 * <p>
 * If the poll period is less than one second the directories are only
 * scanned once, after converters come online.
 * 
 */
public class TemplateSourceMonitor implements Runnable {
    private static final Logger log = LogManager
            .getLogger(TemplateSourceMonitor.class);

    /**
     * Instance of the monitor. There is only one.
     */
    private static TemplateSourceMonitor instance = null;

    /**
     * Template Store.
     */
    private final TemplateStore store;

    /**
     * Scan period (in seconds).
     */
    private final int pollPeriod;

    /**
     * List of paths to scan.
     */
    private final File[] paths;

    /**
     * Background executor of periodic Template Store updates.
     */
    private final Thread thread;

    /**
     * Is the monitor running.
     */
    private boolean running;

    /**
     * Only need to create singleton.
     * 
     * @param store
     * @param templateSearchPaths
     * @param pollPeriod
     */
    private TemplateSourceMonitor(TemplateStore store,
            File[] templateSearchPaths, int pollPeriod) {
        this.store = store;
        this.pollPeriod = pollPeriod;
        this.paths = templateSearchPaths;
        // A daemon thread does not keep the JVM alive. The thread starts as soon as the monitor is
        // constructed.
        thread = new Thread(this, "DMTemplatesWatcher");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Runs the copying of the templates.
     * 
     * @see java.lang.Runnable#run()
     */
    public void run() {
        // Set under the same lock that shutdownInstance uses to clear it.
        synchronized (this) {
            running = true;
        }
        DropStoreHelper helper = new DropStoreHelper(store);
        try {
            // Waits in 200 ms steps until a converter is online. An interrupt from shutdown ends
            // the wait.
            while (!DocumentProcessor.hasOnlineConverters()) {
                Thread.sleep(200);
            }
            searchForUpdates(helper);
            // A poll period of 0 means one scan only. Negative periods never reach this point
            // because start returns early.
            if (pollPeriod < 1) {
                return;
            }
            while (running) {
                // pollPeriod is in seconds, so 30 gives a 30000 ms sleep.
                Thread.sleep(pollPeriod * 1000);
                searchForUpdates(helper);
            }
        } catch (InterruptedException e) {
            // An interrupt is the normal way shutdownInstance stops the thread, so it is logged
            // only at debug.
            TemplateStoreFactory.log.debug("shutdown");
        } catch (ConverterPoolException e) {
            TemplateStoreFactory.log.error(
                    "Unable to process template directories", e);
        }
    }

    /**
     * Checks for template source updates and copies to the store if required.
     * 
     * @param helper
     * @throws ConverterPoolException
     */
    private synchronized void searchForUpdates(DropStoreHelper helper)
            throws ConverterPoolException {
        // Don't bother to attempt to update templates if there is no converter
        if (!DocumentProcessor.hasOnlineConverters()) {
            // Converters can go offline between polls. Those scans are skipped rather than treated
            // as failures.
            return;
        }

        for (int i = 0; i < paths.length; i++) {
            File path = paths[i];
            // Missing or unreadable directories are skipped silently and checked again on the next
            // poll.
            if (!path.isDirectory() || !path.canRead()) {
                // if the source directory has been removed, or perhaps is
                // unreadable, carry on without too much content.
                continue;
            }
            // A failure in one directory is logged, and the remaining directories are still
            // processed.
            try {
                helper.process(path, true);
            } catch (TemplateStoreException e) {
                TemplateStoreFactory.log.error(
                        "Error processing templates in path: " + path, e);
            } catch (IOException e) {
                TemplateStoreFactory.log.error(
                        "Error processing templates in path: " + path, e);
            } catch (NoConvertersRunningException e) {
                TemplateStoreFactory.log.error(
                        "Error processing templates in path: " + path, e);
            }
        }
    }

    /**
     * Shuts down the instance thread.
     */
    private void shutdownInstance() {
        if (thread != null) {
            synchronized (this) {
                running = false;
                thread.interrupt();
            }
        }
    }

    /**
     * (Re)starts the instance of the template source monitor.
     * 
     * @param store
     *            template store
     * @param templateSearchPaths
     *            paths to search for template files
     * @param pollPeriod
     *            scan period (in seconds); zero means scan once at start.
     */

    public synchronized static void start(TemplateStore store,
            String templateSearchPaths, int pollPeriod) {
        // The previous monitor is stopped before the arguments are checked, so a call with nothing
        // to do still ends the old monitoring.
        if (instance != null) {
            instance.shutdownInstance();
        }

        // A negative period or a blank path list means no monitor is created.
        if ((pollPeriod < 0) || (templateSearchPaths == null)
                || "".equals(templateSearchPaths.trim())) {
            log.debug("TemplateSourceMonitor - return since no work to do");
            return;
        }

        if (store == null) {
            throw new IllegalArgumentException(
                    "Cannot monitor template paths, no store found");
        }

        ArrayList paths = new ArrayList();
        // Paths are separated by semicolons. Empty tokens are skipped, so " a ; b ;" yields "a"
        // and "b".
        StringTokenizer tokenizer = new StringTokenizer(templateSearchPaths,
                ";");
        while (tokenizer.hasMoreTokens()) {
            String path = (String) tokenizer.nextToken();
            if (path != null) {
                paths.add(path.trim());
            }
        }

        // Only possible when the property contains nothing but semicolons, for example ";;".
        if (paths.size() == 0) {
            TemplateStoreFactory.log.warn("Bad template search path ignored: "
                    + "\"" + templateSearchPaths + "\".  You need to correct "
                    + "property \"" + "lanrarix.template.monitor.sourcepath"
                    + "\"");
        } else {
            File[] pathArray = new File[paths.size()];
            for (int i = 0; i < pathArray.length; i++) {
                pathArray[i] = new File(((String) paths.get(i)).trim());
            }
            // Construction starts the watcher thread straight away.
            instance = new TemplateSourceMonitor(store, pathArray, pollPeriod);
        }
    }

    /**
     * Shuts down the instance - use at deregistration.
     */
    public synchronized static void shutdown() {
        if (instance != null) {
            instance.shutdownInstance();
            // Cleared so that a later start has no old instance to shut down.
            instance = null;
        }
    }
}
