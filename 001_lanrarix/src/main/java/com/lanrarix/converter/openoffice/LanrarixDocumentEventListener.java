/*
 * Lets a converter wait, with a timeout, until the office reports that a document's layout has
 * finished or that the document has been refreshed. The constructor registers this object as a
 * document-event listener and as a refresh listener wherever the document supports those
 * interfaces. The callbacks only set volatile flags, and the await methods poll those flags from
 * the caller's thread. A flag stays set once raised, so reset must be called before starting an
 * operation whose event is awaited, and cleanup unregisters both listeners when done. The static
 * overloads accept null and then do nothing, returning false.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.sun.star.lang.XComponent;
import com.sun.star.uno.UnoRuntime;

public class LanrarixDocumentEventListener
        implements com.sun.star.document.XDocumentEventListener, com.sun.star.util.XRefreshListener {

    private static final Logger log = LogManager.getLogger(LanrarixDocumentEventListener.class);
    
    /**
     * Read once at class load; when true, timeout debug messages carry a Throwable so that the
     * waiting caller's stack is logged.
     */
    private static final boolean SHOW_TIMEOUT_STACK_TRACE = DMProperties.getBoolean("lanrarix.converter.event.listener.timeout.showEventTrace",false); 

    /**
     * Volatile because the office callbacks may run on a different thread from the one polling in
     * awaitLayout and awaitRefresh.
     */
    private volatile boolean layoutDone = false;
    private volatile boolean refreshDone = false;
    private final String id;
    private final long loopDelayMs;
    private final long maxWaitMs;

    private com.sun.star.document.XDocumentEventBroadcaster xdeb;
    private com.sun.star.util.XRefreshable xrbl;

    public LanrarixDocumentEventListener(String id, long loopDelayMs, long maxWaitMs, XComponent doc) {
        this.id = id;
        this.loopDelayMs = loopDelayMs;
        this.maxWaitMs = maxWaitMs;

        xdeb = (com.sun.star.document.XDocumentEventBroadcaster)
                UnoRuntime.queryInterface(com.sun.star.document.XDocumentEventBroadcaster.class, doc);

        // queryInterface yields null when the document lacks the interface; then no layout event
        // can ever set the flag, and awaitLayout runs to its timeout.
        if (xdeb == null) {
            log.warn(id + " Unable to add event listener for document events");
        } else {
            xdeb.addDocumentEventListener(this);
        }

        xrbl = (com.sun.star.util.XRefreshable)
                UnoRuntime.queryInterface(com.sun.star.util.XRefreshable.class, doc);

        if (xrbl == null) {
            log.warn(id + " Unable to add event listener for refresh events");
        } else {
            xrbl.addRefreshListener(this);
        }
    }

    /**
     * Nulls each reference after removing the listener, so a second call does nothing.
     */
    public void cleanup() {
        if (xdeb != null) {
            xdeb.removeDocumentEventListener(this);
            xdeb = null;
        }
        if (xrbl != null) {
            xrbl.removeRefreshListener(this);
            xrbl = null;
        }
    }

    public static void cleanup(LanrarixDocumentEventListener ddel) {
        if (ddel != null) {
            ddel.cleanup();
        }
    }

    public void disposing(com.sun.star.lang.EventObject event) {
    }

    public void documentEventOccured(com.sun.star.document.DocumentEvent evt) {
        // Either of these two events counts as layout done; every other event name is ignored.
        if ("OnLayoutFinished".equals(evt.EventName)
                || "OnPageCountChange".equals(evt.EventName)) {
            layoutDone = true;
        }
    }

    public void refreshed(com.sun.star.lang.EventObject evt) {
        refreshDone = true;
    }

    /**
     * Returns true only on timeout and false as soon as the flag is seen. The flag is checked
     * before each sleep: with loopDelayMs 100 and maxWaitMs 1000 it is checked about ten times.
     * Even with maxWaitMs 0 the body runs once, sleeping for one delay.
     */
    public boolean awaitLayout() {
        long waitStart = System.currentTimeMillis();
        try {
            long endTime = waitStart + maxWaitMs;
            do {
                if (layoutDone) {
                    if (log.isDebugEnabled()) {
                        log.debug(id + " layout wait:" + (System.currentTimeMillis() - waitStart));
                    }
                    return false;
                } else {
                    Thread.sleep(loopDelayMs);
                }
            } while (System.currentTimeMillis() < endTime);

            if (log.isDebugEnabled()) {
                if (SHOW_TIMEOUT_STACK_TRACE) {
                    log.debug(id + " event [" + id + "] Timeout waiting for layout event",new Throwable("Event trace"));
                }else {
                    log.debug(id + " event [" + id + "] Timeout waiting for layout event");
                }
                
            }
            return true;
        } catch (InterruptedException ie) {
            // ignore
        }
        // Reached only through an interrupt during the sleep, which ends the wait with false.
        return false;
    }

    public static boolean awaitLayout(LanrarixDocumentEventListener ddel) {
        if (ddel != null) {
            return ddel.awaitLayout();
        }
        return false;
    }

    /**
     * Same polling and return values as awaitLayout, but on the refresh flag.
     */
    public boolean awaitRefresh() {
        long waitStart = System.currentTimeMillis();
        try {
            long endTime = waitStart + maxWaitMs;
            do {
                if (refreshDone) {
                    if (log.isDebugEnabled()) {
                        log.debug(id + " refresh wait:" + (System.currentTimeMillis() - waitStart));
                    }
                    return false;
                } else {
                    Thread.sleep(loopDelayMs);
                }
            } while (System.currentTimeMillis() < endTime);

            if (log.isDebugEnabled()) {
                if (SHOW_TIMEOUT_STACK_TRACE) {
                    log.debug(id + " event [" + id + "] Timeout waiting for refresh event",new Throwable("Event trace"));
                } else {
                    log.debug(id + " event [" + id + "] Timeout waiting for refresh event");
                }

            }
            return true;
        } catch (InterruptedException ie) {
            // ignore
        }
        return false;
    }

    public static boolean awaitRefresh(LanrarixDocumentEventListener ddel) {
        if (ddel != null) {
            return ddel.awaitRefresh();
        }
        return false;
    }

    public void reset() {
        layoutDone = false;
        refreshDone = false;
    }

    public static void reset(LanrarixDocumentEventListener ddel) {
        if (ddel != null) {
            ddel.reset();
        }
    }

}
