/*
 * Models a template table whose sub-sections mix column sections, row sections, header-row
 * containers and repeatable sections, and offers typed views of them plus in-place replacement.
 * Row queries walk down through header-row containers and repeatable sections and return rows in
 * document order. Column queries look only at direct children. Column and row replacement swap the
 * span from the first to the last matching child for a new array and store the result through
 * setSubSections. Equality and hashing combine the section name, the dynamic-styling flag and the
 * per-column conditions with the inherited container state.
 */
package com.lanrarix.template.analysis;

import com.lanrarix.util.Equivalence;

import java.util.ArrayList;

public class SimpleTemplateTable extends SimpleTemplateContainer implements
        TemplateTable, TemplateNamedSection {

    /**
     * Section name, if this table is enclosed within a
     * TemplateNamedSection
     */
    private String sectionName = null;

    /**
     * Flag indicating whether any of the table cells may contain dynamic conditional styles
     */
    private boolean hasDynamicStyling;

    /**
     * An array of table column conditional fields. A ParsedField instance
     * will be non-null if the corresponding table column is condition-styled
     * (the array should have an entry for each column)
     */
    private ParsedField[] columnConditions;

    /**
     * Flag set when the table must not be given alternating row colours
     */
    private transient boolean noAlternatingRowColours;

    /**
     * The alternating-row-colours flag is left out of both this comparison and hashCode, so two
     * tables that differ only in it are equal; excludeTextRangeLocations is only passed on to the
     * superclass.
     */
    public boolean equals(Object o, boolean excludeTextRangeLocations) {
        if (this == o) return true;
        if (!(o instanceof  SimpleTemplateTable)) return false;
        SimpleTemplateTable other = (SimpleTemplateTable) o;
        if (!Equivalence.equivalentObjects(sectionName, other.sectionName)) return false;
        if (hasDynamicStyling != other.hasDynamicStyling) return false;
        if (!Equivalence.equivalentObjectArrays(columnConditions, other.columnConditions)) return false;
        return super.equals(o, excludeTextRangeLocations);
    }

    public int hashCode() {
        // Each term matches a field compared in equals; note that the dynamic-styling flag adds
        // 12411 when false and 0 when true.
        return
                (sectionName == null ? 0 : sectionName.hashCode()) +
                (hasDynamicStyling ? 0 : 12411) +
                (columnConditions == null ? 0 : Equivalence.hashCodeObjectArray(columnConditions)) +
                super.hashCode();
    }

    /**
     * @see com.lanrarix.template.analysis.TemplateTable#getAllRows()
     */
    public TemplateSection[] getAllRows() {
        return getRows(true, true);
    }

    /**
     * @see com.lanrarix.template.analysis.TemplateTable#getHeaderRows()
     */
    public TemplateSection[] getHeaderRows() {
        return getRows(true, false);
    }

    /**
     * @see com.lanrarix.template.analysis.TemplateTable#getNonHeaderRows()
     */
    public TemplateSection[] getNonHeaderRows() {
        return getRows(false, true);
    }

    /**
     * Returns null rather than an empty array, both when the table has no sub-sections and when
     * nothing matches, so callers must test for null.
     */
    private TemplateSection[] getRows(boolean headerRows, boolean nonHeaderRows) {
        if (subSections == null || subSections.length == 0) return null;
        ArrayList rows = new ArrayList(subSections.length);
        buildRowArrayList(rows, subSections, headerRows, nonHeaderRows);
        if (rows.size() == 0) return null;
        TemplateSection[] rowArray = new TemplateSection[rows.size()];
        rows.toArray(rowArray);
        return rowArray;
    }
    /**
     * Recursively collects rows. A row is kept when nonHeaderRows is set, or when headerRows is
     * set and its direct parent is a header-row container. Header-row containers are descended
     * into when headerRows is set and repeatable sections always; other non-row sections such as
     * columns are skipped, and a null array ends the recursion. Example: children [column,
     * header{r1}, r2, repeatable{r3}] give all rows [r1, r2, r3] and header rows [r1].
     */
    private static void buildRowArrayList(ArrayList rows, TemplateSection[] sections, boolean headerRows, boolean nonHeaderRows) {
        if (sections == null) return;
        for (int i = 0; i < sections.length; i++) {
            if (sections[i] instanceof SimpleTemplateTableRow) {
                if (nonHeaderRows ||
                        (headerRows && ((SimpleTemplateTableRow)sections[i]).getParentSection() instanceof SimpleTemplateTableHeaderRows))
                    rows.add(sections[i]);
            }
            else if (headerRows && sections[i] instanceof SimpleTemplateTableHeaderRows)
                buildRowArrayList(rows, sections[i].getSubSections(), headerRows, nonHeaderRows);
            else if (sections[i] instanceof SimpleTemplateRepeatableSection ) {
                buildRowArrayList(rows, sections[i].getSubSections(), headerRows, nonHeaderRows);
            }
        }
    }

    /**
     * @see com.lanrarix.template.analysis.TemplateTable#getColumns()
     */
    public TemplateSection[] getColumns() {
        // Unlike the row queries, only direct children are examined; returns null when there are
        // none.
        if (subSections == null || subSections.length == 0) return null;
        ArrayList columns = new ArrayList(subSections.length);
        for (int i = 0; i < subSections.length; i++) {
            if (subSections[i] instanceof TemplateTableColumn)
                columns.add(subSections[i]);
        }
        if (columns.size() == 0) return null;
        TemplateSection[] columnArray = new TemplateSection[columns.size()];
        columns.toArray(columnArray);
        return columnArray;
    }

    /**
     * @see com.lanrarix.template.analysis.TemplateTable#replaceColumns(TemplateSection[])
     */
    public void replaceColumns(TemplateSection[] newColumns) {
        // Finds the first and last direct column children; subSections must be non-null and hold
        // at least one column, otherwise IllegalStateException is thrown.
        int firstIdx = -1;
        int lastIdx = -1;
        for (int i = 0; i < subSections.length; i++) {
            if (subSections[i] instanceof TemplateTableColumn) {
                if (firstIdx == -1) firstIdx = i;
                lastIdx = i;
            }
        }
        if (firstIdx == -1 || lastIdx == -1) throw new IllegalStateException("Program error: Unexpected no column information");

        ArrayList newColumnsList = new ArrayList();
        // Children before the first column are kept, and the whole new array goes in at the first
        // column's position. Everything from there through the last column is dropped, including
        // non-column sections between columns, and everything after is kept. The <= test acts as <
        // because the equality case is taken first. Example: [a, c1, b, c2, d] with [n1, n2] gives
        // [a, n1, n2, d].
        for (int i = 0; i < subSections.length; i++) {
            if (i == firstIdx) {
                // Add all the columns
                for (int j = 0; j < newColumns.length; j++)
                    newColumnsList.add(newColumns[j]);
            }
            else if (i <= firstIdx || i > lastIdx) {
                newColumnsList.add(subSections[i]); // just copy the new list in order
            }
        }
        TemplateSection[] replacement = new TemplateSection[newColumnsList.size()];
        newColumnsList.toArray(replacement);
        // A fresh array replaces the children; the old array is not modified here.
        setSubSections(replacement);
    }

    /**
     * @see com.lanrarix.template.analysis.TemplateTable#replaceNonHeaderRows(TemplateSection[])
     */
    public void replaceNonHeaderRows(TemplateSection[] newRows) {
        // Works on the table's direct children only, so rows nested in repeatable sections or
        // header-row containers are neither counted nor replaced.
        replaceRows(this, newRows);
    }

    /**
     * @see com.lanrarix.template.analysis.TemplateTable#replaceHeaderRows(TemplateSection[])
     */
    public void replaceHeaderRows(TemplateSection[] newRows) {
        // Only the first direct header-row container is changed; with none present the call does
        // nothing.
        for (int i = 0; i < subSections.length; i++) {
            if (subSections[i] instanceof SimpleTemplateTableHeaderRows) {
                replaceRows((SimpleTemplateTableHeaderRows)subSections[i], newRows);
                break;
            }
        }
    }

    /**
     * Same span rule as replaceColumns, applied to parent's direct row children: rows before the
     * first and after the last survive, and the span between them, non-row sections included,
     * becomes newRows. Throws IllegalStateException if parent has no direct rows.
     */
    private static void replaceRows(SimpleTemplateSection parent, TemplateSection[] newRows) {
        TemplateSection[] subSections = parent.getSubSections();
        int firstIdx = -1;
        int lastIdx = -1;
        for (int i = 0; i < subSections.length; i++) {
            if (subSections[i] instanceof SimpleTemplateTableRow) {
                if (firstIdx == -1) firstIdx = i;
                lastIdx = i;
            }
        }
        if (firstIdx == -1 || lastIdx == -1) throw new IllegalStateException("Program error: Unexpected no column information");

        ArrayList newRowList = new ArrayList();
        for (int i = 0; i < subSections.length; i++) {
            if (i == firstIdx) {
                // Add all the new rows - this will replace those from rows list
                for (int j = 0; j < newRows.length; j++)
                    newRowList.add(newRows[j]);
            }
            else if (i <= firstIdx || i > lastIdx) {
                newRowList.add(subSections[i]); // just copy the new list in order
            }
        }
        TemplateSection[] replacement = new TemplateSection[newRowList.size()];
        newRowList.toArray(replacement);
        // parent is either the table itself or one of its header-row containers.
        parent.setSubSections(replacement);
    }

    public String getSectionName() {
        return sectionName;
    }

    public boolean hasDynamicStyling() {
        return hasDynamicStyling;
    }

    public void setHasDynamicStyling(boolean hasDynamicStyling) {
        this.hasDynamicStyling = hasDynamicStyling;
    }

    public ParsedField[] getColumnConditions() {
        return columnConditions;
    }

    /**
     * Stores the caller's array itself, so later changes to its elements show up in this table and
     * in equals.
     */
    public void setColumnConditions(ParsedField[] columnConditions) {
        this.columnConditions = columnConditions;
    }

    /**
     * Scans every row from getAllRows, header rows included, and each row's direct cells. Returns
     * true at the first cell that spans more than one row inside a row with keep-together set, and
     * false when there are no rows.
     */
    public boolean hasMergedNonBreakingRows() {
        TemplateSection[] rows = getAllRows();
        if (rows != null) {
            for (int row = 0; row < rows.length; row++) {
                TemplateSection[] cells = rows[row].getSubSections();
                if (cells != null) {
                    for (int cell = 0; cell < cells.length; cell++) {
                        if (cells[cell] instanceof SimpleTemplateTableCell &&
                                ((SimpleTemplateTableCell)cells[cell]).spansMultipleRowsAndInNonBreakingRow())
                            return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean getNoAlternatingRowColours() {
        return noAlternatingRowColours;
    }

    /**
     * The field is transient, so Java serialization does not carry this flag.
     */
    public void setNoAlternatingRowColours(boolean noAlternatingRowColours) {
        this.noAlternatingRowColours = noAlternatingRowColours;
    }


}
