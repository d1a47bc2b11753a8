/*
 * Gives table cells alternating background colours by row parity, two light greys by default or
 * any pair the caller passes in.
 */
package com.lanrarix.template.population.render;

/**
 * Sets the background colour for table cells alternating every row
 */
public class AlternatingTableRowRenderer implements FieldRenderer {

    protected String colour1;
    protected String colour2;

    public AlternatingTableRowRenderer() {
        this("#ffffff", "#dddddd");
    }

    public AlternatingTableRowRenderer(String colour1, String colour2) {
        this.colour1 = colour1;
        this.colour2 = colour2;
    }

    public RenderedField render(FieldDetails details, RenderedField renderedField) {
        RenderedField rf = new RenderedField();
        // Even rows take colour1 and odd rows colour2, so row 0 gets colour1 and row 3 gets
        // colour2. The returned field is a new one holding only the background colour.
        rf.setCellBackgroundColour((details.getRowNum() % 2 == 0) ? colour1 : colour2);
        return rf;
    }
}
