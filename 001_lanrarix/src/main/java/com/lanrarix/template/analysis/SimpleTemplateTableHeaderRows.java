/*
 * Groups a table's header rows; SimpleTemplateTable descends into it for header-row queries and
 * replaces rows inside it.
 */
package com.lanrarix.template.analysis;

public class SimpleTemplateTableHeaderRows extends SimpleTemplateContainer implements TemplateTableRow {

    public SimpleTemplateTableHeaderRows() {
        skipPreAndPostAmble = false;
    }

    public boolean equals(Object other, boolean excludeTextRangeLocations) {
        return super.equals(other, excludeTextRangeLocations);
    }


}
