package com.lanrarix.template.population.render;

import com.lanrarix.template.population.DataProvider;

/**
 * Conveys the details of a field being rendered.
 * <p>
 * The data provider lineage is a set of {@link DataProvider}s where higher
 * indexes are more deeply nested.
 */
public class FieldDetails {

    private final String fieldName;

    private final String fieldValue;

    private final int rowNum;

    private final Class valueClass;

    private final Object valueObject;

    private final Class containerClass;

    private final Object containerObject;

    private final String[] rendererParams;

    /**
     * Index 0 is the outermost provider; higher indexes are more deeply nested.
     */
    private final DataProvider[] dataProviderLineage;

    private final TemplateVariablesAccessor templateVariablesAccessor;

    private final String rendererName;

    /**
     * identifier of the field
     */
    private final String id;

    /**
     * The argument order differs from the field order: rendererName comes third, id follows
     * containerObject, and params becomes rendererParams.
     */
    public FieldDetails(String fieldName, String fieldValue, String rendererName, int rowNum, Class valueClass,
            Object valueObject, Class containerClass, Object containerObject, String id, String[] params,
            DataProvider[] dataProviderLineage, TemplateVariablesAccessor templateVariablesAccessor) {

        this.fieldName = fieldName;
        this.fieldValue = fieldValue;
        this.rendererName = rendererName;
        this.rowNum = rowNum;
        this.valueClass = valueClass;
        this.valueObject = valueObject;
        this.containerClass = containerClass;
        this.containerObject = containerObject;
        this.id = id;
        this.rendererParams = params;
        this.dataProviderLineage = dataProviderLineage;
        this.templateVariablesAccessor = templateVariablesAccessor;

    }

    /**
     * Gets the parent container's class for the field being rendered.
     */
    public Class getContainerClass() {
        return containerClass;
    }

    /**
     * Gets the parent container object.
     */
    public Object getContainerObject() {
        return containerObject;
    }

    /**
     * Gets the field name being rendered.
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * Gets the field value being rendered.
     */
    public String getFieldValue() {
        return fieldValue;
    }

    public String getRendererName() {
        return this.rendererName;
    }

    /**
     * Returns the row number of the value generally used for a multi-row
     * construct.
     */
    public int getRowNum() {
        return rowNum;
    }

    /**
     * Gets the class for the field value being rendered. This can be null for
     * non-objects.
     */
    public Class getValueClass() {
        return valueClass;
    }

    /**
     * Gets the object representation of the value. This can be null for
     * non-objects or if the field reference is not resolvable to a value.
     */
    public Object getValueObject() {
        return valueObject;
    }

    public String getId() {
        return id;
    }

    /**
     * Gets the parameter list for the renderer. This list may be null, depending
     * on the renderer and template reference.
     *
     * @return Zero or more String parameters to the renderer.
     */
    public String[] getRendererParams() {
        return rendererParams;
    }

    /**
     * Provides access to the chain of data providers leading to this field.
     *
     * @return The data provider chain.
     */
    public DataProvider[] getDataProviderLineage() {
        return dataProviderLineage;
    }

    /**
     * Gets a template variable.
     *
     * @param name the variable.
     * @return String value of the variable, or null if there is no variable
     * accessor or the variable is not defined.
     */
    public String getTemplateVariable(String name) throws FieldRendererException {
        // With no accessor this returns null, which a caller cannot tell apart from a variable
        // that is not defined.
        String val = null;
        if (templateVariablesAccessor != null) {
            val = templateVariablesAccessor.getVariable(name);
        }
        return val;

    }

    /**
     * Sets a template variable. Does nothing if there is no variable accessor.
     *
     * @param name the variable
     * @param value the value
     * @throws FieldRendererException
     */
    public void setTemplateVariable(String name, Object value) throws FieldRendererException {
        // With no accessor the value is dropped silently, and no exception is thrown.
        if (templateVariablesAccessor != null) {
            templateVariablesAccessor.setVariable(name, value);
        }
    }

}
