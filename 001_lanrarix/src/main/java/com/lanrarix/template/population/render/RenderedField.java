package com.lanrarix.template.population.render;

/**
 * The result of rendering a field. A null value leaves the looked-up value in place; a cell
 * background colour has the form #RRGGBB.
 */
public class RenderedField {

    private String value;
    private boolean bold;
    private boolean italic;
    private boolean underline;
    private String tableCellBackgroundColour;

    public RenderedField() {
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean getBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean getItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean getUnderline() {
        return underline;
    }

    public void setUnderline(boolean underline) {
        this.underline = underline;
    }

    public String getTableCellBackgroundColour() {
        return tableCellBackgroundColour;
    }

    public void setCellBackgroundColour(String colour) {
        this.tableCellBackgroundColour = colour;
    }
}
