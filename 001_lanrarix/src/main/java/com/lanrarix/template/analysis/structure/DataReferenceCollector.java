package com.lanrarix.template.analysis.structure;

/**
 * Collects the data references of a template, within nested repeat contexts.
 */
public interface DataReferenceCollector {

    void collect(String qualifiedName, TemplateStructureElement element);

    void stepIntoContext(String context);

    void stepOutOfContext();
}
