/*
 * Keeps a process-wide map from a sent email's AWS message id to the account environment id that
 * sent it, along with the time the entry was made. record adds entries and first purges those
 * older than the cleanup window, at most once per window. remove hands an entry back and drops it
 * from the map. Every read and write of the map is done while holding a lock on the map itself.
 */
package com.lanrarix.web.service.common.destination;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A registry of email messages sent by generation services.
 * <p/>
 * This is used for tracking purposes
 */
public class AWSMessageSentRegistry
{
   private static final Logger log =
       LogManager.getLogger(AWSMessageSentRegistry.class);

   /**
    * NB: used to track what messages has been send per AWS message id
    * <ol/>
    * <li>AWS id</li>
    * <li>Age of entry</li>
    * <li>Account Envronment Id</li>
    * </ol>
    * <p/>
    * This is to allow on register email transmission failures (in relevant) to
    * record against the account env.
    */
   private static final Map<String, EmailEntry> EMAIL_REGISTRY =
       new HashMap<String, EmailEntry>();

   // Every 6 days
   private static long CLEANUP_TIME_IN_MILLIS = (1000 * 60 * 60 * 6) * 24;
   /**
    * Starts at class-load time, so the first purge can only happen once a full window (518,400,000
    * ms, six days) has passed since loading. cleanup moves it forward after each purge.
    */
   private static long lastCleanup = System.currentTimeMillis();

   public static void record(final String messageId,
                             final Long accountEnvId)
   {
      long now = System.currentTimeMillis();

      // NB: cleanup needs to happen periodically..
      if (lastCleanup < (now - CLEANUP_TIME_IN_MILLIS))
      {
         // The purge threshold is now minus the window. With the 6000 ms window used by runTests
         // and now = 10,000, entries created before 4,000 are dropped. The purge runs before the
         // put, so the entry being recorded is never caught by it.
         cleanup(now - CLEANUP_TIME_IN_MILLIS);
      }

      synchronized (EMAIL_REGISTRY)
      {
         // Recording the same id again replaces its entry and resets its age.
         EMAIL_REGISTRY.put(messageId, new EmailEntry(accountEnvId));
      }
   }

   private static void cleanup(final long purgeOlderThan)
   {
      long sizeBefore;
      long sizeAfter;

      synchronized (EMAIL_REGISTRY)
      {
         sizeBefore = EMAIL_REGISTRY.size();

         // Entries are deleted through the key-set iterator, which lets the HashMap shrink during
         // the walk without a ConcurrentModificationException.
         Iterator<String> it = EMAIL_REGISTRY.keySet().iterator();
         while (it.hasNext())
         {
            String key = it.next();
            // age is a creation timestamp in milliseconds, so a smaller value is older. An entry
            // created exactly at the threshold is kept.
            if (EMAIL_REGISTRY.get(key).age < purgeOlderThan)
            {
               it.remove();
            }
         }

         sizeAfter = EMAIL_REGISTRY.size();
         // The next purge is timed from this moment, not from the threshold passed in.
         lastCleanup = System.currentTimeMillis();
      }

      log.debug(
          "AWS email registry clean up email old IDs:" + sizeBefore + " => " +
          sizeAfter);
   }

   /**
    * Returns null when the id was never recorded or has already been purged.
    */
   public static EmailEntry remove(final String messageId)
   {
      EmailEntry entry;

      synchronized (EMAIL_REGISTRY)
      {
         entry = EMAIL_REGISTRY.remove(messageId);
      }

      return entry;
   }

   public static int size()
   {
      synchronized (EMAIL_REGISTRY)
      {
         return EMAIL_REGISTRY.size();
      }
   }

   public Map<String, EmailEntry> getAll()
   {
      synchronized (EMAIL_REGISTRY)
      {
         // Returns a copy made under the lock, so the caller can iterate it while other threads
         // change the registry.
         return new HashMap<String, EmailEntry>(EMAIL_REGISTRY);
      }
   }

   public static class EmailEntry
   {
      private final Long accountEnvId;
      /**
       * Holds System.currentTimeMillis at construction, a point in time rather than a duration.
       */
      private final long age;

      public EmailEntry(final Long accountEnvId)
      {
         this.accountEnvId = accountEnvId;
         this.age = System.currentTimeMillis();
      }

      public Long getAccountEnvId()
      {
         return accountEnvId;
      }

      public long getAge()
      {
         return age;
      }
   }

   // ==========================================================================================================
   // ci only


   public static void main(String[] args)
   {
      runTests();
   }

   private static void runTests()
   {
      // Shrinks the window to six seconds so a purge can be exercised within one run. This static
      // keeps the new value for the rest of the process.
      CLEANUP_TIME_IN_MILLIS = 6000L;
      record("abc", 101L);
      System.out.println(EMAIL_REGISTRY.size());
      sleep(1);
      record("def", 202L);
      System.out.println(EMAIL_REGISTRY.size());
      sleep(1);
      record("ghi", 303L);
      System.out.println(EMAIL_REGISTRY.size());
      sleep(1);
      if (EMAIL_REGISTRY.size() != 3)
      {
         throw new RuntimeException("fail");
      }

      // About seven seconds have now passed since loading, so recording jkl triggers a purge that
      // drops abc. That is why the size must no longer be 4 and why remove("abc") returns null.
      sleep(4);
      record("jkl", 404L);
      System.out.println(EMAIL_REGISTRY.size());
      if (EMAIL_REGISTRY.size() == 4)
      {
         throw new RuntimeException("fail");
      }

      if (remove("abc") != null)
      {
         throw new RuntimeException("fail");
      }
      if (!new Long(303L).equals(remove("ghi").getAccountEnvId()))
      {
         throw new RuntimeException("fail");
      }

      // Seven more seconds make the next record purge every older entry still present, so removing
      // dummy then leaves the map empty.
      sleep(7);

      record("dummy", 1233L);
      remove("dummy");

      if (EMAIL_REGISTRY.size() != 0)
      {
         throw new RuntimeException("fail");
      }
      System.out.println("ALL TESTS Passed");
   }

   private static void sleep(int secs)
   {
      try
      {
         Thread.sleep(1000L * secs);
      }
      catch (InterruptedException e)
      {
         e.printStackTrace();
      }
   }
}
