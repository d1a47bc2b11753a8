package com.lanrarix.template.analysis.structure;

/**
 * The chain of repeating sections that terms such as a.b.c imply (root "a" containing "b"), with
 * the lookup name of the leaf ("c").
 */
public class NestedStructureDetails {

    private final TemplateStructureElement root;

    private final String lookupName;

    public NestedStructureDetails(TemplateStructureElement root, String lookupName) {
        this.root = root;
        this.lookupName = lookupName;
    }

    public TemplateStructureElement getRoot() {
        return root;
    }

    public String getLookupName() {
        return lookupName;
    }
}
