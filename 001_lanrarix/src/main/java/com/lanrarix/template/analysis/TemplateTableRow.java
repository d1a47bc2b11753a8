package com.lanrarix.template.analysis;

/**
 * Marks a section that is a table row (or group of header rows).
 */
public interface TemplateTableRow {
}
