/*
 * Groups zip entry processors by the entry name each one inspects, so a caller can fetch every
 * processor for one entry. build registers three processors; the two that read [Content_Types].xml
 * end up in one list, in the order they were added.
 */
package com.lanrarix.util.mime.zip;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ZipEntryProcessorFactory {

  /**
   * Keys are entry names in order of first registration; each value is a List of processors.
   */
  private Map processors = new LinkedHashMap();

  public List getProcessorsFor(String entryName) {
    // Returns null, not an empty list, for an entry name with no processors.
    return (List) processors.get(entryName);
  }

  public void addProcessor(ZipEntryProcessor processor) {
    List list = getProcessorsFor(processor.getEntryName());
    if (list == null) {
      list = new ArrayList();
      processors.put(processor.getEntryName(), list);
    }
    list.add(processor);
  }

  public static ZipEntryProcessorFactory build() {
    ZipEntryProcessorFactory factory = new ZipEntryProcessorFactory();
    factory.addProcessor(new DocxZipEntryProcessor());
    factory.addProcessor(new DotxZipEntryProcessor());
    factory.addProcessor(new OdtZipEntryProcessor());

    return factory;
  }

}
