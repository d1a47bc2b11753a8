package com.lanrarix.template.population.openoffice;

import java.util.HashMap;
import java.util.Map;

/**
 * Template variables by name.
 */
public class TemplateVariablesMap {

    private final Map variables = new HashMap();

    public TemplateVariablesMap() {
    }

    public void add(TemplateVariable variable) {
        variables.put(variable.getName(), variable);
    }

    public boolean containsVariableName(String name) {
        return variables.containsKey(name);
    }

    /**
     * @return the variable, or null if there is none of that name
     */
    public TemplateVariable getByName(String name) {
        return (TemplateVariable) variables.get(name);
    }

    /**
     * @return whether name is a variable of this map that may be overridden
     */
    public boolean isOverridableVariable(String name) {
        TemplateVariable variable = getByName(name);
        return variable != null && variable.canBeOverridden();
    }
}
