package com.lanrarix.template.population.openoffice;

/**
 * A built-in template variable ($idx, $this, $nl ...), named without its leading '$'.
 */
public class TemplateVariable {

    private final String name;
    private final boolean canBeOverridden;
    private final boolean isDataHierarchyRef;

    public TemplateVariable(String name, boolean canBeOverridden) {
        this(name, canBeOverridden, false);
    }

    /**
     * @param isDataHierarchyRef whether the variable refers to a level of the data ($this, $parent ...)
     */
    public TemplateVariable(String name, boolean canBeOverridden, boolean isDataHierarchyRef) {
        this.name = name;
        this.canBeOverridden = canBeOverridden;
        this.isDataHierarchyRef = isDataHierarchyRef;
    }

    public String getName() {
        return name;
    }

    /**
     * @return whether a template may set a variable of this name
     */
    public boolean canBeOverridden() {
        return canBeOverridden;
    }

    public boolean isDataHierarchyRef() {
        return isDataHierarchyRef;
    }

    public boolean nameEquals(String otherName) {
        return name.equals(otherName);
    }

    /**
     * @return the name, so that "$" + variable gives the field text
     */
    public String toString() {
        return name;
    }
}
