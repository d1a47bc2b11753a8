package com.lanrarix.template.population.render;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.DateUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.locale.LocaleUtils;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * A collection of helper methods that can be used for rendering date and
 * date time data.
 */
public class DateRendererUtil {

	private static final Logger log = LogManager.getLogger(DateRendererUtil.class);
	
	/**
	 * Holds formatter SimpleDateFormatter instances according to their format pattern and locale.
	 * A SimpleDateFormat is not threadsafe, so each thread will cache it for reuse
	 */
	private static final DateFormatMap DATE_FORMATS = new DateFormatMap();
	
	/**
	 * The default output format, read once from the properties.
	 */
	private static final String DEFAULT_OUTPUT_DATE_FORMAT =
		DMProperties.getString("lanrarix.renderer.defaultDateFormat", "dd MMM yyyy");
	
	/**
	 * The input date formats are the default list of input date formats used when an explicit format is not
	 * provided.<br />
	 * The formats are read from lanrarix.renderer.extendedDateInputFormats or
	 * lanrarix.renderer.defaultDateInputFormats, separated by ';'.
	 */
	private final String[] DEFAULT_INPUT_DATE_FORMATS =
		DMProperties.getStringArray(new String[]{"lanrarix.renderer.extendedDateInputFormats", "lanrarix.renderer.defaultDateInputFormats"}, ";");

	/**
	 * By default, a strict match is used by a format converter to attempt to parse a date
	 * using a given pattern - that is, a parsed date is re-formatted using the given pattern
	 * to check if the result is the same as the original value.<br />
	 * The "lenient" parsing means that an invalid string like "Sep 31 2008" - where the correct
	 * date should be Oct 1 2008 - is accepted as Oct 1st
	 */
	private static final boolean INPUT_DATE_FORMAT_STRICT =
		DMProperties.getBoolean("lanrarix.renderer.dateInputFormatStrict", true);
	
	/**
	 * If Lanrarix needs to log a message about a date format that failed to parse, should it log a message? Default is false
	 */
	private static final boolean INPUT_DATE_FORMAT_PARSEFAIL_LOGGING =
		DMProperties.getBoolean("lanrarix.renderer.dateInputFormatLogDiagnostics", false);
	
	/**
	 * Flag to disable carrying the timezone of the parsing formatter over to the output formatter.
	 */
	private static final boolean DISABLE_TIMEZONE_DATA_PERSISTENCE =
		DMProperties.getBoolean("lanrarix.renderer.dateDisableTimezoneDataPersistence", false);
	
	// whether a failed strict parse is retried leniently
	private final boolean inputDateFormatStrictAcceptNonStrict =
		DMProperties.getBoolean("lanrarix.renderer.dateInputFormatStrict.acceptNonStrict", true);
	
	
	/**
	 * Format the input date value using the supplied output format. The format may be null in which case a default
	 * format will be used. The environment's default locale will be used for parsing as well as formatting.
	 * </p>
	 * The parse format may be null - in which case DEFAULT_INPUT_DATE_FORMATS is used.
	 *
	 * @param dateStr Date string to be formatted
	 * @param outputFormat Date format to use
	 * @param inputFormat Format of the input date
	 */
	public String format(String dateStr, 
						 String outputFormat, 
						 String inputFormat) throws CannotParseDateException, InvalidDateFormatException {
		return format(dateStr, outputFormat, inputFormat, null, null);
	}

	/**
	 * Format the input date value using the supplied output format. The format may be null in which case a default format will be used.
	 *
	 * @param dateStr Date string to be formatted
	 * @param outputFormat Date format to use (may be null)
	 * @param inputFormat Format of the input date (may be null)
	 * @param outputLocale String specifying a locale using the language name or code (or null, meaning the default Java locale will be used)
	 * @param inputLocale String specifying a locale using the language name or code (or null, meaning the default Java locale will be used)
	 */
	public String format(String dateStr, 
						 String outputFormat, 
						 String inputFormat,
						 String outputLocale, 
						 String inputLocale)
		throws CannotParseDateException, InvalidDateFormatException 
	{
		return format(dateStr, outputFormat, inputFormat, outputLocale, inputLocale, false, false);
	}	
	
	/**
	 * Format the input date value using the supplied output format. The format may be null in which case a default format will be used.
	 *
	 * @param dateStr Date string to be formatted
	 * @param outputFormat Date format to use (may be null)
	 * @param inputFormat Format of the input date (may be null)
	 * @param outputLocale String specifying a locale using the language name or code (or null, meaning the default Java locale will be used)
	 * @param inputLocale String specifying a locale using the language name or code (or null, meaning the default Java locale will be used)
	 * @param outputFormatLocalized boolean indicates whether the outputFormat string should be treated as localized (same as using applyLocalizedPattern in SimpleDateFormat)
	 * @param inputFormatLocalized boolean indicates whether the inputFormat string should be treated as localized (same as using applyLocalizedPattern in SimpleDateFormat)
	 */
	public String format(String dateStr,
						 String outputFormat, 
						 String inputFormat, 
						 String outputLocale, 
						 String inputLocale,
						 boolean outputFormatLocalized,
						 boolean inputFormatLocalized) 
		throws CannotParseDateException, InvalidDateFormatException 
	{
		String[] inputFormatters;
		// A null format means the configured default list is used. An explicit format replaces
		// that list rather than adding to it.
		if (inputFormat == null) {
			inputFormatters = DEFAULT_INPUT_DATE_FORMATS;
		} else {
			inputFormatters = new String[] {inputFormat};
		}
		
		// The first pass follows the configured strictness. In strict mode a parsed date must
		// format back to the same text, ignoring case. With "MMM dd yyyy", "Sep 31 2008" parses
		// leniently to Oct 1 and formats as "Oct 01 2008", so it is rejected.
		TzAndInputDate result = parseDate(dateStr, inputFormatters, INPUT_DATE_FORMAT_STRICT, inputLocale, inputFormatLocalized);
		// The lenient retry runs only after a strict first pass has failed and acceptNonStrict is
		// on, which is its default. When strict is off, the first pass was already lenient, so
		// there is nothing to retry. With "dd MMM yyyy", "1 Jan 2020" fails the strict pass
		// because it formats back as "01 Jan 2020", and is accepted here.
		if ((result == null) && INPUT_DATE_FORMAT_STRICT && inputDateFormatStrictAcceptNonStrict) {
			// try again with a non strict, lenient
			result = parseDate(dateStr, inputFormatters, false, inputLocale, inputFormatLocalized);
		}
		if (result == null) {
			// The message lists every pattern that was tried, in the order it was tried.
			throw new CannotParseDateException("value=\"" + dateStr + "\" formats applied=[" +
											   StringUtilities.arrayToString(inputFormatters,
																			 ",",
																			 "\"") + "]");
		}

		// The zone is read from the formatter after it has parsed the value, so the output is
		// rendered in the same zone as the input. If the flag is set, the output is rendered in
		// the default zone.
		TimeZone tz = result.tz;
		if (DISABLE_TIMEZONE_DATA_PERSISTENCE) {
			tz = null;
		}
		// output of lenient result will get reformatted
		return format(result.inputDate, outputFormat, tz, outputLocale, outputFormatLocalized);
	}

	/**
	 * Shift a date value and format it using the supplied output format. The format may be null in which case a default format will be used.
	 *
	 * @param dateStr Date string to be shifted and formatted
	 * @param value Amount to shift by
	 * @param unit Unit of the shift
	 * @param outputFormat Date format to use
	 * @param inputFormat Format of the input date
	 */
	public String add(String dateStr,
						int value, 
						DateUtilities.Unit unit,
						String outputFormat, 
						String inputFormat) 
		throws CannotParseDateException, InvalidDateFormatException 
	{
		String[] inputFormatters;
		if (inputFormat == null) {
			inputFormatters = DEFAULT_INPUT_DATE_FORMATS;
		} else {
			inputFormatters = new String[] {inputFormat};
		}
		
		// Unlike format, the input here is parsed with the default locale and a non-localized
		// pattern.
		TzAndInputDate result = parseDate(dateStr, inputFormatters, INPUT_DATE_FORMAT_STRICT);
		if ((result == null) && INPUT_DATE_FORMAT_STRICT && inputDateFormatStrictAcceptNonStrict) {
			// try again with a non strict, lenient
			result = parseDate(dateStr, inputFormatters, false);
		}
		if (result == null) {
			throw new CannotParseDateException("value=\"" + dateStr + "\" formats applied=[" +
											   StringUtilities.arrayToString(inputFormatters,
																			 ",",
																			 "\"") + "]");
		}

		// perform shifting
		result.shiftTime(value, unit);
		
		TimeZone tz = result.tz;
		if (DISABLE_TIMEZONE_DATA_PERSISTENCE) {
			tz = null;
		}
		// output of lenient result will get reformatted
		return format(result.inputDate, outputFormat, tz, null, false);
	}

	

	/**
	 * Both values are parsed against the same pattern list, and each may fall back to the lenient
	 * retry on its own. The argument order passed to unit.diff is kept, and the parsed time zones
	 * are not used.
	 */
	public double diff(String dateStr1,
						String dateStr2,
						DateUtilities.Unit unit,
						String inputFormat)
		throws CannotParseDateException, InvalidDateFormatException 
	{
		String[] inputFormatters;
		if (inputFormat == null) {
			inputFormatters = DEFAULT_INPUT_DATE_FORMATS;
		} else {
			inputFormatters = new String[] {inputFormat};
		}
		
		TzAndInputDate d1 = parseDate(dateStr1, inputFormatters, INPUT_DATE_FORMAT_STRICT);
		if ((d1 == null) && INPUT_DATE_FORMAT_STRICT && inputDateFormatStrictAcceptNonStrict) {
			// try again with a non strict, lenient
			d1 = parseDate(dateStr1, inputFormatters, false);
		}
		if (d1 == null) {
			throw new CannotParseDateException("value=\"" + dateStr1 + "\" formats applied=[" +
											   StringUtilities.arrayToString(inputFormatters,
																			 ",",
																			 "\"") + "]");
		}
		
		TzAndInputDate d2 = parseDate(dateStr2, inputFormatters, INPUT_DATE_FORMAT_STRICT);
		if ((d2 == null) && INPUT_DATE_FORMAT_STRICT && inputDateFormatStrictAcceptNonStrict) {
			// try again with a non strict, lenient
			d2 = parseDate(dateStr2, inputFormatters, false);
		}
		if (d2 == null) {
			throw new CannotParseDateException("value=\"" + dateStr2 + "\" formats applied=[" +
											   StringUtilities.arrayToString(inputFormatters,
																			 ",",
																			 "\"") + "]");
		}
		
		// perform the diffing
		double diff = unit.diff(d1.inputDate, d2.inputDate);
		
		return diff;
	}
	
	
	/**
	 * Parse a date string using the supplied list of formats.
	 *
	 * @param dateStr Date string to be parsed
	 * @param inputFormatters array of date format patterns
	 * @param strict boolean indicating if strict formatters should be used
	 * @return the parsed date with its timezone, or null if the date could not be parsed
	 */
	public TzAndInputDate parseDate(String dateStr, String[] inputFormatters, boolean strict)
			throws InvalidDateFormatException
	{
		return parseDate(dateStr, inputFormatters, strict, null, false);
	}

	
	/**
	 * Parse a date string using the supplied list of formats.
	 *
	 * @param dateStr Date string to be parsed
	 * @param inputFormatters array of date format patterns
	 * @param strict boolean indicating if strict formatters should be used
	 * @param parseLocale locale to parse with (may be null)
	 * @param applyLocalizedPattern indicates whether inputFormatters should be treated as localized patterns
	 * @return the parsed date with its timezone, or null if the date could not be parsed
	 */
	public TzAndInputDate parseDate(String dateStr, String[] inputFormatters, boolean strict, String parseLocale, boolean applyLocalizedPattern)
			throws InvalidDateFormatException
	{
		// The first pattern that matches wins, so the order of the array sets the priority. A null
		// array, or one with no matching pattern, returns null.
		TzAndInputDate result = null;
		if (inputFormatters != null) {
			for (int i = 0 ; i < inputFormatters.length ; i++) {
				// A bad pattern throws here and stops the whole search; later patterns are not
				// tried.
				SimpleDateFormat currentFormat = getFormatter(inputFormatters[i], parseLocale, applyLocalizedPattern);
				try {
					Date tmpDate = currentFormat.parse(dateStr);
					// A lenient match is accepted without the round-trip check. Because
					// DateFormat.parse may stop before the end of the text, trailing characters
					// are accepted too.
					if (!strict) {
						result = new TzAndInputDate(tmpDate, currentFormat.getTimeZone());
						break;
					}
					String backToString = currentFormat.format(tmpDate);
					// The comparison ignores case, so "JAN" still matches a pattern that formats
					// it as "Jan".
					if (dateStr.equalsIgnoreCase(backToString)) {
						result = new TzAndInputDate(tmpDate, currentFormat.getTimeZone());
						break;
					} else {
						if (INPUT_DATE_FORMAT_PARSEFAIL_LOGGING) {
							log.info("Strict match failed using [" + inputFormatters[i] + "]. " +
									 "[" + dateStr + "] != [" + backToString + "]");
						}
					}
				} catch (ParseException e) {
					// try the next format in the list
					if (INPUT_DATE_FORMAT_PARSEFAIL_LOGGING) {
						log.info("Format [" + inputFormatters[i] + "] could not parse [" + dateStr + "]: " + e.getMessage());
					}
				}
			}
		}

		return result;
	}

	public String format(Date inputDate, String outputFormat)
			throws InvalidDateFormatException
	{
		return format(inputDate, outputFormat, null);
	}

	public String format(Date inputDate, String outputFormat, TimeZone tz)
			throws InvalidDateFormatException
	{
		return format(inputDate, outputFormat, tz, null, false);
	}
	
	/**
	 * A null outputFormat falls back to the configured default, which is "dd MMM yyyy" unless it
	 * is overridden. A null tz renders in the default zone.
	 */
	public String format(Date inputDate, String outputFormat, TimeZone tz, String locale, boolean applyLocalizedPattern)
			throws InvalidDateFormatException
	{
		SimpleDateFormat outputFormatter;

		if (outputFormat == null) {
			outputFormatter = getFormatter(DEFAULT_OUTPUT_DATE_FORMAT, locale, applyLocalizedPattern);
		} else {
			outputFormatter = getFormatter(outputFormat, locale, applyLocalizedPattern);
		}

		if (tz != null) {
			outputFormatter.setTimeZone(tz);
		} else {
			outputFormatter.setTimeZone(TimeZone.getDefault());
		}
		return outputFormatter.format(inputDate);
	}

	/**
	 * Gets a SimpleDateFormat that can be reused in parsing or formatting
	 * 
	 * @param dateFormat the date pattern
	 * @param locale locale to parse with (may be null)
	 * @param applyLocalizedPattern whether dateFormat should be treated as a localized pattern
	 * @return SimpleDateFormat
	 */
	private SimpleDateFormat getFormatter(String dateFormat, String locale, boolean applyLocalizedPattern) 
	throws InvalidDateFormatException {
		
		// The cache key uses the locale string exactly as given, so two spellings of the same
		// locale are cached separately.
		DateFormatMapKey mapKey = new DateFormatMapKey(dateFormat, locale, applyLocalizedPattern);
		SimpleDateFormat sdf = DATE_FORMATS.get(mapKey);
		
		if (sdf == null) {
			try {
				if (locale == null) {
					// The formatter is built with an empty pattern first, so that the locale's
					// symbols are in place before a localized pattern is read.
					sdf = new SimpleDateFormat("");
				} else {
					sdf = new SimpleDateFormat("", LocaleUtils.localeStringToLocale(locale));
				}
				
				if (applyLocalizedPattern) {
					sdf.applyLocalizedPattern(dateFormat);
				} else {
					sdf.applyPattern(dateFormat);
				}
			} catch (IllegalArgumentException e) {
				// Safe to not cache failed formatters
				throw new InvalidDateFormatException("The date format \"" + dateFormat + "\" " +
													 "can not be applied " +
													 (locale == null ? "" : "for locale " + locale + " ") +
													 "as a " + (applyLocalizedPattern ? "localized " : "") + "format pattern");
			} catch (LocaleUtils.UnknownLocaleException e) {
				throw new InvalidDateFormatException("The given locale \"" + locale + "\" is invalid", e);
			} catch (RuntimeException e) {
				throw new InvalidDateFormatException("An error occurred formatting \"" + dateFormat + "\" is invalid:" + e.getMessage(), e);
			}
			
			// Formatters are cached per thread because SimpleDateFormat must not be shared between
			// threads.
			DATE_FORMATS.put(mapKey, sdf);
		}
		
		return sdf;
	}
	
	
	/**
	 * Thread local map to store DateFormats for future reuse across the lifetime of the thread 
	 */
	private static class DateFormatMap {
		/**
		 * Each thread keeps its own map for the life of that thread. The map grows by one entry
		 * for each distinct key that thread uses and is never cleared.
		 */
		private static final ThreadLocal THREADLOCAL_FORMATTER_MAP =
			new ThreadLocal() {
				protected Object initialValue() {
					return new HashMap();
				}
			};
		
		
		/**
		 * Returns the cached formatter for the given key, or null if this isn't cached
		* @return SimpleDateFormat
		 */
		public SimpleDateFormat get(DateFormatMapKey key) {
			return (SimpleDateFormat)((HashMap)(THREADLOCAL_FORMATTER_MAP.get())).get(key);
		}
		
		/**
		 * Puts the given formatter into the cache for the given key
		 */
		public void put(DateFormatMapKey key, SimpleDateFormat format) {
			((HashMap)(THREADLOCAL_FORMATTER_MAP.get())).put(key, format);
		}
	}

	/** Represents a key for DateFormatMap */	
	public static class DateFormatMapKey {
		
		private final String dateFormat;
		private final String locale;
		private final Boolean applyLocalizedPattern;
		
		
		public DateFormatMapKey(String dateFormat, String locale, boolean applyLocalizedPattern) {
			
			this.dateFormat = dateFormat;
			this.locale = locale;
			this.applyLocalizedPattern = applyLocalizedPattern;
		}

		public String getDateFormat() {
			return dateFormat;
		}
		
		public String getLocale() {
			return locale;
		}
		
		public boolean getApplyLocalizedPattern() {
			return applyLocalizedPattern.booleanValue();
		}
		
		/**
		 * hashCode and equals both use all three fields, so the key stays consistent inside a
		 * HashMap.
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((applyLocalizedPattern == null) ? 0 : applyLocalizedPattern.hashCode());
			result = prime * result + ((dateFormat == null) ? 0 : dateFormat.hashCode());
			result = prime * result + ((locale == null) ? 0 : locale.hashCode());
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			final DateFormatMapKey other = (DateFormatMapKey)obj;
			if (applyLocalizedPattern == null) {
				if (other.applyLocalizedPattern != null)
					return false;
			}
			else if (!applyLocalizedPattern.equals(other.applyLocalizedPattern))
				return false;
			
			if (dateFormat == null) {
				if (other.dateFormat != null)
					return false;
			}
			else if (!dateFormat.equals(other.dateFormat))
				return false;
			
			if (locale == null) {
				if (other.locale != null)
					return false;
			}
			else if (!locale.equals(other.locale))
				return false;
			
			return true;
		}
		
	}

	/**
	 * Represents a parsed date with its timezone, enabling date shifting and re-render.
	 */
	private static class TzAndInputDate {
		
		private final Date inputDate;
		private final TimeZone tz;
		
		public TzAndInputDate(Date inputDate, TimeZone tz) {
			this.inputDate = inputDate;
			this.tz = tz;
		}
		
		/**
		 * The zone from parsing is passed along so that the shift is worked out in the zone the
		 * date was read in.
		 */
		public void shiftTime(int value, DateUtilities.Unit unit) {
			inputDate.setTime(unit.add(value, inputDate.getTime(), tz));
		}
	}
	
	public static class CannotParseDateException extends Exception {
		public CannotParseDateException(String msg) {
			super(msg);
		}

		/**
		 * Every message gets this prefix in front of the value and the list of formats that were
		 * applied.
		 */
		public String getMessage() {
			return "Cannot parse date:" + super.getMessage();
		}
	}

	public static class InvalidDateFormatException extends Exception {
		public InvalidDateFormatException(String msg) {
			super(msg);
		}

		public InvalidDateFormatException(String msg, Throwable t) {
			super(msg, t);
		}
	}
}
