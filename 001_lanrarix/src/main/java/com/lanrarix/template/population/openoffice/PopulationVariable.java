package com.lanrarix.template.population.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.openoffice.expression.LanrarixExpression;

/**
 * The value of a variable set in a template: either the terms it looks up, or an expression,
 * together with the population context the lookup or the expression is made in.
 */
public class PopulationVariable {

    public PopulationContext ctx;
    public ParsedField.Expression expression;
    /**
     * The expression's value, evaluated when the variable is set.
     */
    public String expressionValue;
    public ParsedField.NameTerm[] valueTerms;

    /**
     * The expression is evaluated at once in ctx.
     */
    public PopulationVariable(ParsedField.Expression expression, PopulationContext ctx,
            ContentStreamPopulatorObfImpl populator) throws TemplateParseException {
        this.expression = expression;
        this.ctx = ctx;
        this.expressionValue = new LanrarixExpression(ctx, populator).evaluate(expression.getExpressionString());
    }

    public PopulationVariable(ParsedField.NameTerm[] valueTerms, PopulationContext ctx,
            ContentStreamPopulatorObfImpl populator) throws TemplateParseException {
        this.valueTerms = valueTerms;
        this.ctx = ctx;
    }
}
