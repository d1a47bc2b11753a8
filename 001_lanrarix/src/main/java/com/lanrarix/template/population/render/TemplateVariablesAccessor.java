package com.lanrarix.template.population.render;

/**
 * Reads and sets the template's $variables for a field renderer.
 */
public interface TemplateVariablesAccessor {

    /**
     * @return the variable's value, or null if it is not defined
     */
    public String getVariable(String name) throws FieldRendererException;

    public void setVariable(String name, Object value) throws FieldRendererException;
}
