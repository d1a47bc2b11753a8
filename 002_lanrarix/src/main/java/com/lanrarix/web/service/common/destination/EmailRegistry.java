/*
 * Keeps a process-wide map from an id string to a Long value with its registration time. All
 * callers share it through static methods, and access is guarded by synchronizing on the map. Old
 * entries are removed lazily: only register checks whether a full expiry period has passed since
 * the last cleanup, and only then sweeps out entries older than the expiry. remove hands back and
 * drops an entry, so each id is consumed once.
 */
package com.lanrarix.web.service.common.destination;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Registry of email message IDs mapped to a stored value. Entries older than the expiry are evicted when new entries
 * are registered.
 */
public class EmailRegistry {
  private static final Logger LOG = LogManager.getLogger(EmailRegistry.class);

  private static final Map<String, Entry> entries = new HashMap<>(); // id => jobId
  private static long expiryMillis = 518400000L; // six days
  private static long lastCleanupTime = System.currentTimeMillis();

  public static void register(String id, Long jobId) {
    long now = System.currentTimeMillis();
    // Cleanup runs at most once per expiry period, so an entry can outlive the expiry by up to
    // another period. With six days, an entry registered on day 1 survives a sweep on day 6
    // (threshold day 0) and goes at the first sweep after day 12.
    if (lastCleanupTime < now - expiryMillis) {
      long threshold = now - expiryMillis;
      evictOlderThan(threshold);
    }
    synchronized (entries) {
      // Registering an existing id replaces its entry and resets its timestamp.
      entries.put(id, new Entry(jobId));
    }
  }

  private static void evictOlderThan(long threshold) {
    long before;
    long after;
    synchronized (entries) {
      before = entries.size();
      Iterator<String> it = entries.keySet().iterator();
      while (it.hasNext()) {
        String key = it.next();
        Entry entry = entries.get(key);
        if (entry.timestamp < threshold) {
          it.remove();
        }
      }
      after = entries.size();
      // lastCleanupTime is reset inside the lock, so the next sweep waits a full period from now.
      lastCleanupTime = System.currentTimeMillis();
    }
    LOG.debug("AWS email registry clean up email old IDs:" + before + " => "
        + after);
  }

  /**
   * Returns null when the id is absent, already removed or evicted.
   */
  public static Entry remove(String id) {
    synchronized (entries) {
      return entries.remove(id);
    }
  }

  public static int size() {
    synchronized (entries) {
      return entries.size();
    }
  }

  // snapshot of the current entries, mutatable - but will not alter the actual registry
  public Map<String, Entry> copyEntries() {
    synchronized (entries) {
      return new HashMap<>(entries);
    }
  }

  public static class Entry {
    private final Long value;
    private final long timestamp;

    public Entry(Long value) {
      this.value = value;
      // The timestamp is fixed at construction and is what eviction compares against the
      // threshold.
      this.timestamp = System.currentTimeMillis();
    }

    public Long getValue() {
      return value;
    }

    public long getTimestamp() {
      return timestamp;
    }
  }

  public static void main(String[] args) {
    runSelfTest();
  }

  /**
   * With a six-second expiry, the first sweep fires on the register about seven seconds in and
   * removes the earliest entry. The second sweep, seven seconds later, clears the remaining older
   * entries, so removing dummy leaves the map empty.
   */
  private static void runSelfTest(){
    EmailRegistry.expiryMillis = 6000;
    EmailRegistry.register("abc", 101L);
    System.out.println(EmailRegistry.size());
    sleepSeconds(1);
    EmailRegistry.register("def", 202L);
    System.out.println(EmailRegistry.size());
    sleepSeconds(1);
    EmailRegistry.register("ghi", 303L);
    System.out.println(EmailRegistry.size());
    sleepSeconds(1);
    if(EmailRegistry.size() != 3)throw new RuntimeException("fail");
    sleepSeconds(4);
    EmailRegistry.register("jkl", 404L); // should evict old

    System.out.println(EmailRegistry.size());
    if(EmailRegistry.size() == 4)throw new RuntimeException("fail");

    if(EmailRegistry.remove("abc") != null)throw new RuntimeException("fail");
    if(!new Long(303).equals(EmailRegistry.remove("ghi").getValue()))throw new RuntimeException("fail");
    sleepSeconds(7);

    EmailRegistry.register("dummy", 1233L); // should cause eviction of the last few

    EmailRegistry.remove("dummy");
    if(EmailRegistry.size()!=0)throw new RuntimeException("fail");

    System.out.println("ALL TESTS Passed");
  }

  private static void sleepSeconds(int i) {
    try {
      Thread.sleep(1000L * i);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

}
