package com.lanrarix.template.analysis;

/**
 * Marks a section that is a list item.
 */
public interface TemplateListItem {
}
