package com.lanrarix.template.analysis.openoffice.expression;

import com.lanrarix.util.locale.LocaleUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * <p>
 * This expression function provides the localized version of the pattern string for a 
 * given pattern and locale.
 * </p>
 * <p>
 * Signature:
 * </p>
 * <ul><code>
 * 		String localeDatePattern( pattern, localeString )
 * </code></ul>
 * <p>
 * e.g.
 * </p>
 * <ul><code>
 * 		localeDatePattern( "dd/MM/yyyy", "en_US" ) returns "dd/MM/yyyy" <br/>
 * </code></ul>
 */
public class LocaleDatePatternFunction implements StringExpressionFunction
{

	@Override
	public String getName()
	{
		return "localeDatePattern";
	}

	@Override
	public String execute( final String[] parameters ) throws ExpressionFunctionException
	{
		if( (parameters.length < 1) || (parameters.length > 2) )
		{
			throw new ExpressionFunctionException( "requires 1 or 2 parameters" );
		}
		
		// A pattern of null, the text "null" or empty is rejected rather than defaulted, because
		// there is nothing to localize.
		if( parameters[0]==null || "null".equals( parameters[0] ) || "".equals( parameters[0] ) )
		{
			throw new ExpressionFunctionException( "parameter 1 must be a pattern" );
		}
		
		String patternString = parameters[0];
		String localeString = null;
		
		// A second parameter of null, "null" or empty counts as absent, so the JVM default locale
		// is used just as when it is omitted.
		if( (parameters.length >= 2) && 
			(parameters[1]!=null && !"null".equals(parameters[1]) && !"".equals(parameters[1])) )
		{
			localeString = parameters[1];
		}
		
		try
		{
			Locale locale;
			if( localeString==null )
			{
				// no locale supplied just use default
				locale = Locale.getDefault();
			}
			else
			{
				locale = LocaleUtils.localeStringToLocale( localeString );
			}

			// SimpleDateFormat rejects an invalid pattern with IllegalArgumentException, reported
			// below as a bad pattern. A valid pattern comes back written in the locale's localized
			// pattern letters.
			return new SimpleDateFormat( patternString, locale ).toLocalizedPattern();
		}
		catch( LocaleUtils.UnknownLocaleException e )
		{
			throw new ExpressionFunctionException( "Cannot get Locale for " + e.getMessage() );
		}
		catch( IllegalArgumentException e )
		{
			// localeString is null here when the default locale was used, so the message then
			// shows "null".
			throw new ExpressionFunctionException( "Bad pattern [" + patternString + "] for locale [" + localeString + "]" );
		}
	}
}
