package com.lanrarix.template.analysis;

import com.lanrarix.util.Equivalence;

/**
 * A table cell with its style, row and column span counts, and the absolute document positions of
 * its style name or condition.
 */
public class SimpleTemplateTableCell extends SimpleTemplateContainer {

    /**
     * Style of this cell
     */
    private TableCellStyle style;

    /**
     * Because cell styles may be dynamic, we need to have the text
     * positions for the style name/condition. These are absolute within the document.
     */
    private long styleNameStartIdx;

    /**
     * Because cell styles may be dynamic, we need to have the text
     * positions for the style name/condition. These are absolute within the document.
     */
    private long styleNameEndIdx;

    /**
     * Number of columns this cell spreads across. 1 == just this column
     */
    private int columnsSpanned;

    /**
     * Number of rows this cell spreads across. 1 == just this row
     */
    private int rowsSpanned;

    private boolean allColumnsLeftConditional;

    private boolean allColumnsRightConditional;

    /**
     * A full comparison, with text range locations included.
     */
    public boolean equals(Object other) {
        return this.equals(other, false);
    }

    /**
     * Only whether style is null feeds the hash, and the long positions are truncated to int, so
     * distinct cells can share a hash.
     */
    public int hashCode() {
        return super.hashCode()  +
                (style == null ? 12451243 : 15555) +
                (int)styleNameEndIdx +
                (int)styleNameStartIdx +
                columnsSpanned +
                rowsSpanned +
                (allColumnsLeftConditional ? 774 : 767) +
                (allColumnsRightConditional ? 52774 : 5767);
    }

    /**
     * The style name positions are compared only when excludeTextRangeLocations is false; that flag
     * is also passed to the superclass comparison.
     */
    public boolean equals(Object other, boolean excludeTextRangeLocations) {
        if (other == this) return true;
        if (!(other instanceof SimpleTemplateTableCell)) return false;
        SimpleTemplateTableCell o = (SimpleTemplateTableCell)other;
        return  (excludeTextRangeLocations || ((styleNameEndIdx == o.styleNameEndIdx) &&
                (styleNameStartIdx == o.styleNameStartIdx))) &&
                (columnsSpanned == o.columnsSpanned) &&
                (rowsSpanned == o.rowsSpanned) &&
                Equivalence.equivalentObjects(style, o.style) &&
                (allColumnsLeftConditional == o.allColumnsLeftConditional) &&
                (allColumnsRightConditional == o.allColumnsRightConditional) &&
                super.equals(o, excludeTextRangeLocations);
    }


    /**
     * @return Returns the style.
     */
    public TableCellStyle getStyle() {
        return style;
    }

    /**
     * @param style The style to set.
     */
    public void setStyle(TableCellStyle style) {
        this.style = style;
    }

    /**
     * @return Returns the styleNameEndIdx.
     */
    public long getStyleNameEndIdx() {
        return styleNameEndIdx;
    }

    /**
     * @param styleNameEndIdx The styleNameEndIdx to set.
     */
    public void setStyleNameEndIdx(long styleNameEndIdx) {
        this.styleNameEndIdx = styleNameEndIdx;
    }

    /**
     * @return Returns the styleNameStartIdx.
     */
    public long getStyleNameStartIdx() {
        return styleNameStartIdx;
    }

    /**
     * @param styleNameStartIdx The styleNameStartIdx to set.
     */
    public void setStyleNameStartIdx(long styleNameStartIdx) {
        this.styleNameStartIdx = styleNameStartIdx;
    }

    /**
     * @return Returns true if this cell has dynamic styling applicable to it
     */
    public boolean dynamicStylingApplies() {
        // A style must be set before this is called.
        return style.dynamicStylingApplies();
    }


    /**
     * @return Returns the columnsSpanned.
     */
    public int getColumnsSpanned() {
        return columnsSpanned;
    }

    /**
     * @param columnsSpanned The columnsSpanned to set.
     */
    public void setColumnsSpanned(int columnsSpanned) {
        this.columnsSpanned = columnsSpanned;
    }

    /**
     * @return Returns the allColumnsLeftConditional flag.
     */
    public boolean isAllColumnsLeftConditional() {
        return allColumnsLeftConditional;
    }

    /**
     * Sets allColumnsLeftConditional flag
     * @param allColumnsLeftConditional Set flag to this
     */
    public void setAllColumnsLeftConditional(boolean allColumnsLeftConditional) {
        this.allColumnsLeftConditional = allColumnsLeftConditional;
    }

    /**
     * @return Returns the allColumnsRightConditional flag.
     */
    public boolean isAllColumnsRightConditional() {
        return allColumnsRightConditional;
    }

    /**
     * Sets allColumnsRightConditional flag
     * @param allColumnsRightConditional Set flag to this
     */
    public void setAllColumnsRightConditional(boolean allColumnsRightConditional) {
        this.allColumnsRightConditional = allColumnsRightConditional;
    }

    /**
     * @return Returns the rowsSpanned.
     */
    public int getRowsSpanned() {
        return rowsSpanned;
    }

    /**
     * @param rowsSpanned The rowsSpanned to set.
     */
    public void setRowsSpanned(int rowsSpanned) {
        this.rowsSpanned = rowsSpanned;
    }

    /**
     * @return the nearest enclosing row, found by walking up the enclosing sections, or null if there is none
     */
    public SimpleTemplateTableRow getParentRow() {
        // Passes over any sections in between, so the row found may be several levels up.
        SimpleTemplateSection walker = getParentSection();
        while (walker != null && !(walker instanceof SimpleTemplateTableRow))
            walker = walker.getParentSection();
        return (SimpleTemplateTableRow)walker;
    }

    /**
     * @return True if this cell spans more than one row and the row we're on has the 'keep row together' style
     */
    public boolean spansMultipleRowsAndInNonBreakingRow() {
        // Unlike getParentRow, this checks only the direct parent, so a cell nested deeper under
        // its row gives false.
        return rowsSpanned > 1 && parentSection instanceof SimpleTemplateTableRow
                && ((SimpleTemplateTableRow)parentSection).isKeepRowTogetherStyleSet();
    }


    /**
     * Calls getParentRow on a cell with no parent, which prints null.
     */
    public static void main(String[] args) {
        SimpleTemplateTableCell cell = new SimpleTemplateTableCell();
        System.out.println(cell.getParentRow());
    }


}
