package com.lanrarix.template.analysis.openoffice.expression;

import com.lanrarix.util.locale.LocaleUtils;

import java.util.Locale;

/**
 * <p>
 * This expression function provides the information about a locale.  It gives the correct locale string representative of 
 * the locale being used, together with the long naming for each part.
 * </p>
 * <p>
 * Signature:
 * </p>
 * <ul><code>
 * 		String localeInfo( localeString )
 * </code></ul>
 * <p>
 * e.g.
 * </p>
 * <ul><code>
 * 		localeInfo() returns "Locale:[default] country=..., lang=..., variant=..., id=..." <br/>
 * </code></ul>
 */
public class LocaleInfoFunction implements StringExpressionFunction
{

	@Override
	public String getName()
	{
		return "localeInfo";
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
			
			// Recorded before the fallback so the label can say "default" instead of the input.
			final boolean localeWasNull = locale==null;
			if( localeWasNull )
			{
				locale = Locale.getDefault();
			}

			final StringBuffer sb = new StringBuffer();
			// The label shows the trimmed input, or "default" when the lookup gave null. Display
			// names come from Locale.getDisplay* in the JVM's default display language and are
			// empty for parts the locale lacks.
			sb.append( "Locale:[" ).append( localeWasNull ? "default" : localeString ).append( "]" )
			  .append( " country=" ).append( locale.getDisplayCountry() )
			  .append( ", lang=" ).append( locale.getDisplayLanguage() )
			  .append( ", variant=" ).append( locale.getDisplayVariant() )
			  .append( ", id=" ).append( locale.toString() );
			return sb.toString();
		}
		catch( LocaleUtils.UnknownLocaleException e )
		{
			throw new ExpressionFunctionException( "Cannot get Locale for " + e.getMessage() );
		}
	}

}
