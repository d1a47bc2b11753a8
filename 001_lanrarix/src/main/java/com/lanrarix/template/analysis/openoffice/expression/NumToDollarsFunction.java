package com.lanrarix.template.analysis.openoffice.expression;

import java.math.BigDecimal;

/**
 * <p>
 * This expression function converts a number a string in words-wise
 * format. Formats for number to string :
 *
 * <ul>
 * <li>dollars</li>
 * </ul>
 * <p>
 * e.g. numToDollars( '40.0' ) produces 'forty dollars'
 *
 * <ul>
 * <li>{numToDollars( value )}</li>
 * </ul>
 *
 * @see {@link NumToTextFunction}.
 *
 */
public class NumToDollarsFunction implements StringExpressionFunction
{
    public NumToDollarsFunction() {}

    @Override
    public String getName()
    {
        return "numToDollars";
    }

    /**
     * Format a number into a very wording-style format for the amount in dollars
     * @param params converts the dollar value to wording-style "dollars"
     */
    @Override
    public final String execute( final String[] params ) throws ExpressionFunctionException
    {
        if( params.length != 1 )
        {
            throw new ExpressionFunctionException( "requires 1 parameter" );
        }

        String value = params[0];

        // Here "null" is matched ignoring case.
        if( value==null || "null".equalsIgnoreCase(value) || "".equals(value) )
        {
            return null;
        }

        try
        {
            // Every "$" is removed wherever it appears, for example "$40" becomes "40". Other
            // symbols such as commas stay and fail as a number.
            value = cleanseDollarSymbol(value);
            // Rounds to two decimal places, half-even: "1.005" gives 1.00 and "1.015" gives 1.02.
            // Whole amounts gain ".00", so the cents step always sees two digits.
            final BigDecimal dollarVal = new BigDecimal(value).setScale(2, BigDecimal.ROUND_HALF_EVEN);
            final long afterDecimal = Long.valueOf(NumToTextFunction.getValueAfterDecimal(dollarVal));
            // With no cents, "and" goes before the last term ("110" gives "one hundred and ten
            // dollars"). With cents, "and" is kept for the cents ("110.5" gives "one hundred ten
            // dollars and fifty cents").
            final NumToTextFunction.AndFormat andFormat = (afterDecimal == 0) ?
                 NumToTextFunction.AndFormat.LAST_TERM_ONLY : NumToTextFunction.AndFormat.NONE;

            return NumToTextFunction.format(dollarVal, NumToTextFunction.WordingFormat.AS_DOLLARS, andFormat);
        }
        catch( NumberFormatException e )
        {
            throw new ExpressionFunctionException( "\"" + value +"\" must be a number" );
        }
        catch( NullPointerException e )
        {
            throw new ExpressionFunctionException( "\"" + value +"\" must be a non-null number" );
        }
        catch( IllegalArgumentException e)
        {
            throw new ExpressionFunctionException( e.getMessage() );
        }
    }

    /**
     * Remove any and all Dollar ($) symbols from the input
     * @param value Input string that may have $ symbol(s)
     * @return Input string without $ symbol(s)
     */
    private static String cleanseDollarSymbol(final String value)
    {
        return value.replaceAll("\\$", "");
    }
}
