package com.lanrarix.template.store;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Decorates a conventional template store to cache some recently used elements in memory.
 */
public class CachingTemplateStore implements TemplateStore {

  private static final Logger log = LogManager.getLogger(CachingTemplateStore.class);

  /** generate a warning if a template is too big for cache */
  private static final boolean PROPERTY_WARN_TOO_LARGE = //
  DMProperties.getBoolean( //
    "lanrarix.store.cache.warnIfTemplateTooLargeForCache", true);

  /** generate warnings as the cache is flushed to load a template */
  private static final boolean PROPERTY_WARN_CACHE_OVERFILLING = //
  DMProperties.getBoolean( //
    "lanrarix.store.cache.warnIfTemplatesAreFlushingFromCache", true);

  private final TemplateStoreCache cache;
  /**
   * Memoised delegate analyses for ids whose bytes are not cached. An entry is dropped when the
   * template is loaded into the cache, stored or deleted.
   */
  private final Map analysisCache = Collections.synchronizedMap(new HashMap());
  /**
   * Memoised delegate stored times, kept and cleared under the same rules as analysisCache.
   */
  private final Map lastModifiedTimeCache = Collections.synchronizedMap(new HashMap());
  /**
   * Ids already warned about as too large, so each warns only once until it is stored again or
   * deleted.
   */
  private final HashSet largeTemplateWarnings = new HashSet();

  /** delegate for actual storage (pass-through for write operations) */
  private TemplateStore delegateStore;

  private final int maxTemplateSize;

  private final int maxCacheSize;

  /**
   * Creates a new CachingTemplateStore. The supplied store should not be directly used after
   * creating this wrapper instance as the wrapper will act as a decorator that directly delegates
   * many method calls.
   * 
   * @param delegateStore
   *          The delegate model to abstract
   * @param maxTemplateSize
   *          The maximum template size (in bytes) that is allowed to be cached in memory.
   * @param maxCacheSize
   *          The maximum cache size (in bytes).
   */
  public CachingTemplateStore(TemplateStore delegateStore, int maxTemplateSize, int maxCacheSize) {
    if (log.isDebugEnabled()) {
      log.debug("Template store cache enabled");
    }
    this.delegateStore = delegateStore;
    this.maxTemplateSize = maxTemplateSize;
    this.maxCacheSize = maxCacheSize;
    // The inner cache gets the per-template limit because it copies each template's bytes into
    // memory.
    this.cache = new TemplateStoreCache(maxTemplateSize);
  }

  /**
   * get the size of templates resident in memory
   */
  public int getResidentSize() {
    return cache.getResidentSize();
  }

  /**
   * get the number of templates resident in memory
   */
  public int getItemCount() {
    return cache.getItemCount();
  }

  List getCachedTemplateIds() {
    return cache.getTemplateIds();
  }

  /**
   * The local state is emptied before the delegate is called, so later reads go back to the
   * delegate.
   */
  public void deleteAll() throws TemplateStoreException {
    cache.clear();
    analysisCache.clear();
    lastModifiedTimeCache.clear();
    synchronized (largeTemplateWarnings) {
      largeTemplateWarnings.clear();
    }
    delegateStore.deleteAll();
  }

  public void deleteTemplate(TemplateIdentifier templateId) throws TemplateStoreException {
    cache.clear(templateId);
    analysisCache.remove(templateId);
    lastModifiedTimeCache.remove(templateId);
    synchronized (largeTemplateWarnings) {
      largeTemplateWarnings.remove(templateId);
    }
    delegateStore.deleteTemplate(templateId);
  }

  public void deleteTemplates(TemplateContext context, boolean includeSubContexts)
      throws TemplateStoreException {
    // The whole cache is emptied whatever the context, because cached entries are keyed by id and
    // not by context.
    cache.clear();
    analysisCache.clear();
    lastModifiedTimeCache.clear();
    synchronized (largeTemplateWarnings) {
      largeTemplateWarnings.clear();
    }
    delegateStore.deleteTemplates(context, includeSubContexts);
  }

  public TemplateDetails[] findByContext(TemplateContext templateContext, boolean includeSubContexts)
      throws IOException, TemplateStoreException {
    return delegateStore.findByContext(templateContext, includeSubContexts);
  }

  public InputStream getOriginalTemplate(TemplateIdentifier templateId) throws IOException,
      TemplateNotFoundException {
    return delegateStore.getOriginalTemplate(templateId);
  }

  /**
   * The cached template answers first, then the memo; the delegate is asked only when both miss.
   */
  public long getTemplateStoredTime(TemplateIdentifier templateId) throws TemplateStoreException {
    Template t = cache.getTemplate(templateId);
    if (t != null) {
      return t.getDetails().getLastModified();
    }
    Long value = (Long) lastModifiedTimeCache.get(templateId);
    if (value == null) {
      value = new Long(delegateStore.getTemplateStoredTime(templateId));
      lastModifiedTimeCache.put(templateId, value);
    }
    return value.longValue();
  }

  public Template getTemplate(TemplateIdentifier templateId) throws IOException,
      TemplateNotFoundException, TemplateStoreException {

    // Lookup, load, eviction and insert run under one lock, so two threads missing the same id do
    // not both load it and evict for it.
    synchronized (this) { // multiple threads might enter this method at
      // once
      Template cachedTemplate = cache.getTemplate(templateId);
      if (cachedTemplate == null) {

        Template candidateTemplate = delegateStore.getTemplate(templateId);
        if (candidateTemplate == null) {
          // A null from the delegate is passed back, and nothing is cached.
          return null;
        }

        long candidateSize = candidateTemplate.getDetails().getSize();
        // A value of -1 disables this limit. With a limit of 100000, a 150000-byte template is
        // returned uncached.
        if (maxTemplateSize > -1 && candidateSize > maxTemplateSize) {
          if (PROPERTY_WARN_TOO_LARGE && markLargeTemplateWarned(templateId)) {
            log.warn("template:" + templateId + " will not be cached since it " + "is larger than"
                + " the configured max:" + maxTemplateSize + " bytes");
          }
          return candidateTemplate;
        }
        // A value of -1 means the cache is unbounded. A template larger than the whole cache could
        // never fit, even after evicting everything, so it is served uncached.
        if (maxCacheSize != -1 && candidateSize > maxCacheSize) {
          if (PROPERTY_WARN_TOO_LARGE && markLargeTemplateWarned(templateId)) {
            log.warn("template:" + templateId + " (" + candidateSize + " bytes) "
                + "will not be cached since it is larger than the cache itself:" + maxCacheSize
                + " bytes");
          }
          return candidateTemplate;
        }

        // now the template will fit in the cache, it is a matter of
        // waiting
        // for the last LRU templates to be evicted.
        try {
          int purgedCount = 0;
          // Evict least recently used entries until the candidate fits. With a 1000-byte cache
          // holding 800 bytes, a 300-byte candidate forces eviction until at most 700 bytes
          // remain.
          while (maxCacheSize > -1 && candidateSize + cache.getResidentSize() > maxCacheSize) {
            // This stops the loop instead of spinning when there is nothing left to evict.
            if (cache.isEmpty()) {
              candidateTemplate.cleanup();
              throw new IllegalStateException(
                  "Cache is empty but is reporting that" + "the current template can't fit in");
            }
            cache.purgeSingle();
            purgedCount++;
          }
          if (purgedCount > 0 && PROPERTY_WARN_CACHE_OVERFILLING) {
            log.warn("Template [" + templateId + "] caused " + purgedCount
                + " template(s) to be purged from the cache");
          }

          // The cache copies the template's stream into memory, so the candidate's own resources
          // can be released straight after.
          cache.put(templateId, candidateTemplate);
          candidateTemplate.cleanup();
          // The cached template now answers analysis and stored-time queries itself.
          analysisCache.remove(templateId);
          lastModifiedTimeCache.remove(templateId);
          // Reading back through getTemplate also moves the id to the head of the recency list.
          // Otherwise the new entry could be the next one evicted.
          cachedTemplate = cache.getTemplate(templateId);
        } finally {
          // This also runs after the success path, so Template.cleanup must tolerate being called
          // twice.
          if (candidateTemplate != null) {
            candidateTemplate.cleanup();
          }
        }
      }
      return cachedTemplate;
    }
  }

  public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier templateId) throws IOException,
      TemplateNotFoundException, TemplateStoreException {
    TemplateAnalysis analysis = null;
    // A null analysis is not memoised, so the delegate is asked again on each call.
    Template template = cache.getTemplate(templateId);
    if (template != null) {
      return template.getAnalysis();
    } else {
      analysis = (TemplateAnalysis) analysisCache.get(templateId);
      if (analysis == null) {
        analysis = delegateStore.getTemplateAnalysis(templateId);
        if (analysis != null) {
          analysisCache.put(templateId, analysis);
        }
      }
      return analysis;
    }

  }

  public TemplateDetails storeTemplate(TemplateIdentifier templateId,
      InputStream origTemplateSource, Long origTemplateLastModified,
      InputStream workingTemplateSource, TemplateAnalysis analysis, InputStream thumbnail,
      boolean overwrite, boolean templateErrorsFatal, String plainTextFieldPrefix,
      String plainTextFieldSuffix, boolean allowPaddedFields, PropertiesProvider propertyOverrides)
      throws IOException, TemplateAlreadyExistsException, TemplateStoreException {

    // All per-id state is dropped before delegating, so the next read fetches the new content.
    cache.clear(templateId);
    analysisCache.remove(templateId);
    lastModifiedTimeCache.remove(templateId);
    synchronized (largeTemplateWarnings) {
      largeTemplateWarnings.remove(templateId);
    }
    TemplateDetails details = delegateStore.storeTemplate(templateId, origTemplateSource,
        origTemplateLastModified, workingTemplateSource, analysis, thumbnail, overwrite,
        templateErrorsFatal, plainTextFieldPrefix, plainTextFieldSuffix, allowPaddedFields,
        propertyOverrides);
    // A load that overlapped the store may have cached the old bytes, so the entry is dropped
    // again once any such load has finished. The memos are dropped too, since a read during the
    // store may have memoised the old analysis or stored time.
    synchronized (this) {
      cache.clear(templateId);
      analysisCache.remove(templateId);
      lastModifiedTimeCache.remove(templateId);
    }
    return details;
  }

  private boolean markLargeTemplateWarned(TemplateIdentifier templateId) {
    synchronized (largeTemplateWarnings) {
      return largeTemplateWarnings.add(templateId);
    }
  }

  /**
   * Handles the insertion and eviction of templates to and from the cache
   */
  static class TemplateStoreCache {

    /** maps template ids to cached templates */
    private final Map cacheMap = Collections.synchronizedMap(new HashMap());

    /** used to track the most recently used templates */
    private final LinkedList mruList = new LinkedList();

    private final int maxTemplateSize;

    public TemplateStoreCache(int maxTemplateSize) {
      this.maxTemplateSize = maxTemplateSize;
    }

    /**
     * get the ID of all the templates currently in the cache.
     */
    public List getTemplateIds() {
      ArrayList ids = new ArrayList();
      // Iterating a synchronized map requires holding its lock. The caller gets a snapshot list.
      synchronized (cacheMap) {
        Iterator it = cacheMap.keySet().iterator();
        while (it.hasNext()) {
          ids.add((TemplateIdentifier) it.next());
        }
      }
      return ids;
    }

    /**
     * The map and the recency list are emptied under the list's lock, so a concurrent read cannot
     * leave a cached id missing from the list, where purgeSingle could never evict it.
     */
    public void clear(TemplateIdentifier templateId) {
      synchronized (mruList) {
        cacheMap.remove(templateId);
        mruList.remove(templateId);
      }
    }

    public void clear() {
      synchronized (mruList) {
        cacheMap.clear();
        mruList.clear();
      }
    }

    /**
     * The id is not put in the recency list here. getTemplate adds it on the next read.
     */
    public void put(TemplateIdentifier templateId, Template template) throws IOException {
      CachedTemplate cachedTemplate = new CachedTemplate(template, maxTemplateSize);
      cacheMap.put(templateId, cachedTemplate);
      if (log.isDebugEnabled()) {
        log.debug("Cached Template:" + templateId.getName() + " bytes:"
            + cachedTemplate.getTemplateSize() + " Cache size now: " + getResidentSize());
      }
    }

    public boolean isEmpty() {
      return cacheMap.size() == 0;
    }

    /**
     * The total is recomputed from the byte lengths on every call.
     */
    public int getResidentSize() {
      int size = 0;
      synchronized (cacheMap) {
        Iterator it = cacheMap.entrySet().iterator();
        while (it.hasNext()) {
          Map.Entry entry = (Map.Entry) it.next();
          CachedTemplate template = (CachedTemplate) entry.getValue();
          size += template.getTemplateSize();
        }
      }
      return size;
    }

    public int getItemCount() {
      return cacheMap.size();
    }

    /**
     * Evicts the tail of the recency list. Does nothing when the list is empty.
     */
    public void purgeSingle() {
      Object lruTemplate = null;
      synchronized (mruList) {
        if (!mruList.isEmpty()) {
          lruTemplate = mruList.removeLast();
        }
      }
      if (lruTemplate != null) {
        cacheMap.remove(lruTemplate);
      }
    }

    public Template getTemplate(TemplateIdentifier templateId) {
      CachedTemplate template = (CachedTemplate) cacheMap.get(templateId);
      // Only ids present in the map are marked most recent.
      if (template != null) {
        setMostRecent(templateId);
      }
      return template;
    }

    private void setMostRecent(TemplateIdentifier templateId) {
      if (templateId == null) {
        return;
      }

      synchronized (mruList) {
        int size = mruList.size();
        if (size == 0) {
          mruList.add(templateId);
        } else if (!mruList.get(0).equals(templateId)) {
          mruList.remove(templateId);
          mruList.addFirst(templateId);
        }
      }
    }

    /**
     * Holds a template's bytes in memory. Each getInputStream call returns a new independent
     * stream over the same bytes, so concurrent readers do not interfere. Metadata comes from the
     * wrapped template.
     */
    static class CachedTemplate implements Template {
      private final Template delegate;
      private final byte[] templateBytes;

      public CachedTemplate(Template template, int maxTemplateSize) throws IOException {
        this.delegate = template;
        templateBytes =
            FileUtilities.readIntoMemory(template.getInputStream(), maxTemplateSize, 50 * 1024);
      }

      public int getTemplateSize() {
        return templateBytes.length;
      }

      public void cleanup() {
        delegate.cleanup();
      }

      public TemplateAnalysis getAnalysis() {
        return delegate.getAnalysis();
      }

      public TemplateDetails getDetails() {
        return delegate.getDetails();
      }

      public TemplateIdentifier getId() {
        return delegate.getId();
      }

      public InputStream getInputStream() {
        return new ByteArrayInputStream(templateBytes);
      }

      public long getLength() {
        return delegate.getLength();
      }

      public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Cached copies exist only in memory and refuse serialization in both directions.
        throw new IllegalArgumentException("Cannot serialize " + getClass().getName());

      }

      public void writeExternal(ObjectOutput out) throws IOException {
        throw new IllegalArgumentException("Cannot serialize " + getClass().getName());
      }
    }

  }

}
