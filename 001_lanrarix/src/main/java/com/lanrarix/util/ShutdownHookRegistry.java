package com.lanrarix.util;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class ShutdownHookRegistry {

  private final static Logger log = LogManager.getLogger(ShutdownHookRegistry.class);

  private final static Set HOOK_THREADS = new HashSet();

  /**
   * Registering twice with the runtime throws IllegalArgumentException, and the set is only
   * updated after the runtime call succeeds.
   */
  public synchronized static void addShutdownHook(Thread t) {
    // stop tracking the hook if it is already tracked
    HOOK_THREADS.remove(t);
    // register the hook with the runtime
    Runtime.getRuntime().addShutdownHook(t);
    // track the hook
    HOOK_THREADS.add(t);
  } // end addShutdownHook

  public synchronized static void shutdown() {
    Iterator hooks = HOOK_THREADS.iterator();
    while (hooks.hasNext()) {
      Thread t = (Thread)hooks.next();
      try {
        // Deregistering first stops the runtime from running this hook again at JVM exit. It
        // throws IllegalStateException once shutdown is already under way, so that is only logged.
        Runtime.getRuntime().removeShutdownHook(t);
      } catch (RuntimeException re) {
        log.warn("Unable to remove shutdown hook", re);
      }
      try {
        // run() executes the hook on the calling thread. Hooks run in HashSet order, not
        // registration order.
        t.run();
      } catch (Throwable throwable) {
        log.error(throwable);
      }
    }
  } // end shutdown
} // end ShutdownHookRegistry
