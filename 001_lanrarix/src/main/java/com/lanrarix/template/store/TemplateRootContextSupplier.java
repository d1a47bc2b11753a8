package com.lanrarix.template.store;

/**
 * A template store that anchors absolute template paths at a root context of its own.
 */
public interface TemplateRootContextSupplier {

    public String getRootContext();
}
