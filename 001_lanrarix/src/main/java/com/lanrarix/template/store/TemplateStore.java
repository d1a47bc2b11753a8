/*
 * Declares the operations of a template store, addressing one template by a TemplateIdentifier or
 * a folder of them by a TemplateContext, optionally with its sub-contexts. storeTemplate takes all
 * parts of a template in one call: original and working sources, analysis and thumbnail. The
 * getters hand those parts back one at a time, as the original stream, the parsed Template, its
 * analysis, or a TemplateDetails summary.
 */
package com.lanrarix.template.store;

import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateAlreadyExistsException;
import com.lanrarix.template.TemplateDetails;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.util.properties.PropertiesProvider;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stores templates (the original, the working copy, its analysis and thumbnail) by identifier.
 */
public interface TemplateStore {

    public void deleteAll() throws TemplateStoreException;

    public void deleteTemplate(TemplateIdentifier templateId) throws TemplateStoreException;

    /**
     * When includeSubContexts is true, templates in contexts nested under this one are deleted
     * too.
     */
    public void deleteTemplates(TemplateContext context, boolean includeSubContexts) throws TemplateStoreException;

    /**
     * Gives the details of each template in the context, and of those in nested contexts when
     * includeSubContexts is true.
     */
    public TemplateDetails[] findByContext(TemplateContext templateContext, boolean includeSubContexts)
            throws IOException, TemplateStoreException;

    public InputStream getOriginalTemplate(TemplateIdentifier templateId) throws IOException, TemplateNotFoundException;

    public Template getTemplate(TemplateIdentifier templateId)
            throws IOException, TemplateNotFoundException, TemplateStoreException;

    public TemplateAnalysis getTemplateAnalysis(TemplateIdentifier templateId)
            throws IOException, TemplateNotFoundException, TemplateStoreException;

    /**
     * @return the time the template was stored, or -1 if it is not in the store
     */
    public long getTemplateStoredTime(TemplateIdentifier templateId) throws TemplateStoreException;

    /**
     * The overwrite flag decides whether an existing identifier may be replaced, and
     * TemplateAlreadyExistsException is declared alongside it, so a caller passing false should
     * expect it.
     */
    public TemplateDetails storeTemplate(TemplateIdentifier templateId, InputStream origTemplateSource,
            Long origTemplateLastModified, InputStream workingTemplateSource, TemplateAnalysis analysis,
            InputStream thumbnail, boolean overwrite, boolean templateErrorsFatal, String plainTextFieldPrefix,
            String plainTextFieldSuffix, boolean allowPaddedFields, PropertiesProvider propertiesProvider)
            throws IOException, TemplateAlreadyExistsException, TemplateStoreException;
}
