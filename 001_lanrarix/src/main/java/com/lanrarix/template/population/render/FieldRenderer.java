package com.lanrarix.template.population.render;

/**
 * Renders a field's value: may change its text, its font style and the background colour of its
 * table cell.
 */
public interface FieldRenderer {

    /**
     * @param details the details of the field being rendered
     * @param renderedField a field holding the value looked up so far
     * @return the rendered field; null is treated as a failure
     */
    public RenderedField render(FieldDetails details, RenderedField renderedField) throws FieldRendererException;
}
