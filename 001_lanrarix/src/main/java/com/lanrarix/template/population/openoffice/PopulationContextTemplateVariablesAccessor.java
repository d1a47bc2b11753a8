package com.lanrarix.template.population.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.TemplateField;
import com.lanrarix.template.population.render.FieldRendererException;
import com.lanrarix.template.population.render.TemplateVariablesAccessor;

import java.io.IOException;

/**
 * Gives a field renderer the template variables of the population context the field is rendered
 * in.
 */
public class PopulationContextTemplateVariablesAccessor implements TemplateVariablesAccessor {

    private final PopulationContext ctx;
    private final ContentStreamPopulatorObfImpl populator;
    private final TemplateField field;

    public PopulationContextTemplateVariablesAccessor(PopulationContext ctx, ContentStreamPopulatorObfImpl populator,
            TemplateField field) {
        this.ctx = ctx;
        this.populator = populator;
        this.field = field;
    }

    /**
     * @return the value of the variable (name without '$'), or null if it is not defined
     */
    public String getVariable(String name) throws FieldRendererException {
        if (ctx.getVariable(name) == null
                && !ContentStreamPopulatorObfImpl.BUILT_IN_VARIABLES.containsVariableName(name)) {
            return null;
        }
        ParsedField.NameTerm term = new ParsedField.NameTerm("$" + name);
        term.setTerm(name);
        term.setVariable(true);
        try {
            return populator.getVariableValue(term, ctx, "$" + name, field).getValue();
        } catch (IOException e) {
            throw new FieldRendererException("Cannot read variable $" + name, e);
        }
    }

    /**
     * Sets the variable (name without '$') to the value's text, as a template field "$name='text'"
     * would.
     */
    public void setVariable(String name, Object value) throws FieldRendererException {
        TemplateVariable builtIn = ContentStreamPopulatorObfImpl.BUILT_IN_VARIABLES.getByName(name);
        if (builtIn != null && !builtIn.canBeOverridden()) {
            throw new FieldRendererException("Cannot set built in variable $" + name);
        }
        // a quoted literal, or null, as the field parser makes them
        String text = (value == null) ? null : String.valueOf(value);
        ParsedField.NameTerm literal = new ParsedField.NameTerm((text == null) ? "null" : "'" + text + "'");
        literal.setTerm((text == null) ? "null" : text);
        literal.setLiteral(true, text);
        try {
            ctx.setVariable(name, new PopulationVariable(new ParsedField.NameTerm[]{literal}, ctx, populator), false);
        } catch (TemplateParseException e) {
            throw new FieldRendererException("Cannot set variable $" + name, e);
        }
    }
}
