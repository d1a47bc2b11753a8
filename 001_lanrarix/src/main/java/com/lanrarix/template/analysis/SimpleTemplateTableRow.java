/*
 * Holds one table row's left and right border styles and keep-together flag on top of the shared
 * container behaviour, and provides equality and hashing over them.
 */
package com.lanrarix.template.analysis;

import com.lanrarix.util.Equivalence;

public class SimpleTemplateTableRow extends SimpleTemplateContainer implements TemplateTableRow {
    public SimpleTemplateTableRow() {
        skipPreAndPostAmble = false;
    }

    /**
     * Left border style if there is one for the row
     */
    private String leftBorderStyle;

    /**
     * Right border style if there is one for the row
     */
    private String rightBorderStyle;

    /**
     * True if the 'keep row together' style is set
     */
    private boolean keepRowTogetherStyleSet;

    public String getLeftBorderStyle() {
        return leftBorderStyle;
    }

    public void setLeftBorderStyle(String leftBorder) {
        this.leftBorderStyle = leftBorder;
    }

    public String getRightBorderStyle() {
        return rightBorderStyle;
    }

    public void setRightBorderStyle(String rightBorder) {
        this.rightBorderStyle = rightBorder;
    }

    /**
     * Read by SimpleTemplateTableCell.spansMultipleRowsAndInNonBreakingRow for a cell's direct
     * parent row, which in turn feeds SimpleTemplateTable.hasMergedNonBreakingRows.
     */
    public boolean isKeepRowTogetherStyleSet() {
        return keepRowTogetherStyleSet;
    }

    public void setKeepRowTogetherStyleSet(boolean keepRowTogetherStyleSet) {
        this.keepRowTogetherStyleSet = keepRowTogetherStyleSet;
    }

    /**
     * There is no identity shortcut; the flag and both border styles must match before the
     * inherited state is compared.
     */
    public boolean equals(Object other, boolean excludeTextRangeLocations) {
        if (!(other instanceof  SimpleTemplateTableRow)) return false;
        SimpleTemplateTableRow otherRow = (SimpleTemplateTableRow)other;
        return keepRowTogetherStyleSet == otherRow.keepRowTogetherStyleSet &&
                Equivalence.equivalentObjects(leftBorderStyle, otherRow.leftBorderStyle) &&
                Equivalence.equivalentObjects(rightBorderStyle, otherRow.rightBorderStyle) &&
                super.equals(other, excludeTextRangeLocations);
    }

    public int hashCode() {
        // The conditional binds loosest, so a keep-together row always hashes to 1553. Otherwise
        // the hash is 2155 plus each border's hash (11 or 151 when null) plus the superclass hash.
        return keepRowTogetherStyleSet ? 1553 :
                2155 +
                        (leftBorderStyle == null ? 11 : leftBorderStyle.hashCode()) +
                        (rightBorderStyle == null ? 151 : rightBorderStyle.hashCode()) +
                                super.hashCode();
    }
}
