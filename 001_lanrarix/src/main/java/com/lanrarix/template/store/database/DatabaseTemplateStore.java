/*
 * Implements the TemplateStore operations with bodies that do no work: the three delete methods
 * return at once, the four lookups and storeTemplate return null, and getTemplateStoredTime
 * returns -1. No fields are held, so calls can come in any order and nothing carries over between
 * them.
 */
package com.lanrarix.template.store.database;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.IOException;
import java.io.InputStream;

public class DatabaseTemplateStore implements TemplateStore {

  public void deleteAll() throws TemplateStoreException {
  }

  public void deleteTemplate(TemplateIdentifier templateId) throws TemplateStoreException {
  }

  public void deleteTemplates(TemplateContext context, boolean includeSubContexts) throws TemplateStoreException {
  }

  public TemplateDetails[] findByContext(TemplateContext templateContext, boolean includeSubContexts) throws IOException, TemplateStoreException {
    // Returns null, not an empty array, so callers that loop over the result must check for null
    // first.
    return null;
  }

  public InputStream getOriginalTemplate(TemplateIdentifier templateId) throws IOException, TemplateNotFoundException {
    return null;
  }

  public Template getTemplate(TemplateIdentifier templateId) throws IOException, TemplateNotFoundException, TemplateStoreException {
    return null;
  }

  public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier templateId)
      throws IOException, TemplateNotFoundException, TemplateStoreException {
    return null;
  }

  /**
   * None of the streams are read or closed here, so whoever opened them still has to close them.
   */
  public TemplateDetails storeTemplate(
    TemplateIdentifier templateId,
    InputStream origTemplateSource,
    Long origTemplateLastModified,
    InputStream workingTemplateSource,
    TemplateAnalysis analysis,
    InputStream thumbnail,
    boolean overwrite,
    boolean templateErrorsFatal,
    String plainTextFieldPrefix,
    String plainTextFieldSuffix,
    boolean allowPaddedFields,
    PropertiesProvider propertyOverrides
    ) throws IOException, TemplateAlreadyExistsException, TemplateStoreException {
    // Null is returned whether or not overwrite is set, so callers cannot read stored details from
    // this result.
    return null;
  }

  public long getTemplateStoredTime(TemplateIdentifier templateId) {
    // -1 comes back for every identifier, so a stored template and an unknown one give the same
    // answer.
    return -1;
  }

}
