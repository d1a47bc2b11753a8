package com.lanrarix.template.analysis.openoffice.expression;

import com.lanrarix.template.population.render.NumberRendererUtil;
import com.lanrarix.util.locale.LocaleUtils;

/**
 * <p>
 * This expression function provides formatting for a number as a
 * string rather than a number.
 * </p>
 * <p>
 * Think of {@link DateFormatFunction} for a date version.
 * </p>
 * <p>
 * Input:  numberValue, formatString[, localeString, dataIsLocalized, formatIsLocalized]
 * </p>
 * <p>
 * e.g.  numFormat( '07.00125', '0000.000', 'en_AU' )  produces  '0007.001'
 * </p>
 */
public class NumFormatFunction implements StringExpressionFunction
{
    @Override
    public String getName()
    {
        return "numFormat";
    }

    /**
     * Format a number into a string
     * @param params the format string parameters (numberValue, formatString[, localeString, dataIsLocalized, formatIsLocalized])
     */
    @Override
    public String execute( final String[] params ) throws ExpressionFunctionException
    {
    	if( (params.length<2) || (params.length>5) )
        {
            throw new ExpressionFunctionException( "requires 2 to 5 parameters" );
        }
    	
    	String keyVal = params[0];
    	String format = params[1];
    	// A missing locale is passed on to the renderer as null.
    	String localeString = (params.length>2) ? params[2]: null;
    	// Boolean.valueOf gives true only for "true" in any case, so any other text turns the flag
    	// off. An omitted flag defaults to true.
    	boolean applyLocaleToInput = (params.length > 3) ? Boolean.valueOf( params[3] ) : true;
    	boolean formatIsLocalized = (params.length > 4) ? Boolean.valueOf( params[4] ) : true;

		// An absent value yields null rather than an error.
		if( keyVal==null || "null".equals(keyVal) || "".equals(keyVal) )
		{
			// no value, return no value
			return null;
		}
		
		// Only a Java null format skips formatting; the text "null" or "" is still handed to the
		// renderer.
		if( format==null )
		{
			// no format, return number unchanged
			return keyVal;
		}

		try
		{
			return NumberRendererUtil.format( keyVal, format, localeString, applyLocaleToInput, formatIsLocalized );
		}
		catch( LocaleUtils.UnknownLocaleException e )
		{
			throw new ExpressionFunctionException( e.getMessage() );
		}
		catch( NumberRendererUtil.BadValueException e )
		{
			throw new ExpressionFunctionException( e.getMessage() );
		}
    }
}
