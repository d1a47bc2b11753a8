package com.lanrarix.template.analysis.openoffice.expression;

import com.lanrarix.util.locale.LocaleUtils;

import java.util.Locale;

/**
 * <p>
 * This expression function provides the information about a locale.  It gives the correct locale string representative of 
 * the locale being used.
 * </p>
 * <p>
 * Signature:
 * </p>
 * <ul><code>
 * 		String locale( localeString )
 * </code></ul>
 * <p>
 * e.g.
 * </p>
 * <ul><code>
 * 		locale( "en_UK" ) returns "en_UK" <br/>
 * 		locale() returns the default locale string for the server
 * </code></ul>
 */
public class LocaleFunction implements StringExpressionFunction
{

	@Override
	public String getName()
	{
		return "locale";
	}

	@Override
	public String execute( final String[] parameters ) throws ExpressionFunctionException
	{
		if( parameters.length > 1 )
		{
			throw new ExpressionFunctionException( "requires 0 or 1 parameters" );
		}
		
		final String localeString;
		// Null, the text "null" and empty all mean no locale. Any other value is trimmed before
		// lookup.
		if( (parameters.length==0) || (parameters[0]==null || "null".equals(parameters[0]) || "".equals(parameters[0])) )
		{
			localeString = null;
		}
		else
		{
			localeString = parameters[0].trim();
		}
	
		try
		{
			Locale locale = LocaleUtils.localeStringToLocale( localeString );
			
			final boolean localeWasNull = locale==null;
			// A null Locale from the lookup falls back to the server default.
			if( localeWasNull )
			{
				locale = Locale.getDefault();
			}

			// Returns the Locale's own toString form, for example "en_US", not the input text.
			return locale.toString(); 
		}
		catch( LocaleUtils.UnknownLocaleException e )
		{
			throw new ExpressionFunctionException( "Cannot get Locale for " + e.getMessage() );
		}
	}

}
