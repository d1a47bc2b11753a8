package com.lanrarix.template.analysis.structure;

/**
 * Visitor of a template's structure, driven by TemplateStructureExtractor.
 */
public interface TemplateStructureProcessor {

    void start();

    void finish();

    void field(TemplateStructureElement e);

    void image(TemplateStructureElement e);

    void templateReference(TemplateStructureElement e);

    void conditionalBegin(TemplateStructureElement e);

    void conditionalEnd(TemplateStructureElement e);

    /**
     * @return true to visit the children of the repeating section for this iteration
     */
    boolean repeatBegin(TemplateStructureElement e, int iterationIdx);

    /**
     * @return true to visit the children again for the next iteration
     */
    boolean repeatEnd(TemplateStructureElement e, int iterationIdx);
}
