package com.lanrarix.template.analysis.structure;

/**
 * An expression in a template together with the data fields it reads.
 */
public class TemplateExpression {

    private final String expression;

    private final AbstractStructureElement.FieldSectionElement[] dataLookups;

    public TemplateExpression(String expression, AbstractStructureElement.FieldSectionElement[] dataLookups) {
        this.expression = expression;
        this.dataLookups = dataLookups;
    }

    public AbstractStructureElement.FieldSectionElement[] getDataLookups() {
        return dataLookups;
    }
}
