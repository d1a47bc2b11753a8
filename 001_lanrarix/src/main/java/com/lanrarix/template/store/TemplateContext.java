package com.lanrarix.template.store;

import com.lanrarix.util.Equivalence;

import java.io.Serializable;

/**
 * The context (folder path) in which templates are stored. "" is the root context. Immutable, so
 * it can be used as a key.
 */
public class TemplateContext implements Serializable {

    private final String path;

    public TemplateContext(String path) {
        this.path = path;
    }

    public String getPath() {
        return this.path;
    }

    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof TemplateContext)) {
            return false;
        }
        return Equivalence.equivalentObjects(this.path, ((TemplateContext) other).path);
    }

    public int hashCode() {
        return (this.path == null) ? 0 : this.path.hashCode();
    }

    /**
     * @return the path
     */
    public String toString() {
        return this.path;
    }
}
