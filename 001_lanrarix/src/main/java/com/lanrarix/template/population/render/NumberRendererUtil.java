package com.lanrarix.template.population.render;

import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.locale.LocaleUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Locale;

/**
 * Formats numbers with DecimalFormat after parsing the input text as a currency amount or a plain
 * number.
 */
public class NumberRendererUtil {

    public static String format(String value, String format)
    throws LocaleUtils.UnknownLocaleException, BadValueException {
        return format(value, format, (String) null);
    }

    public static String format(String value, String format, String localeString)
    throws LocaleUtils.UnknownLocaleException,BadValueException {
        return format(value, format, localeString, /* applyLocaleToInput= */ true);
    }

    /**
     * Formats the value, treating the format as localized whenever a locale is given.
     *
     * @param value
     * @param format
     * @param localeString
     * @param applyLocaleToInput true: the value is parsed using the given locale first; false: the value is
     * parsed using the default locale.
     * @return the formatted value
     * @throws LocaleUtils.UnknownLocaleException
     * @throws BadValueException
     */
    public static String format(String value, String format, String localeString, boolean applyLocaleToInput)
    throws LocaleUtils.UnknownLocaleException, BadValueException {

        // The format counts as localized exactly when the locale string resolves to a non-null
        // Locale.
        Locale localeSpecified = LocaleUtils.localeStringToLocale(localeString);

        // The format is treated as localized whenever a locale is specified
        return format(value, format, localeString, applyLocaleToInput, (localeSpecified != null));

    }


    /**
     * Performs all the actions of the other same-name method, but includes the option to specify whether
     * the format is interpreted in the given locale.
     */
    public static String format(String value, String format, String localeString, boolean applyLocaleToInput, boolean formatIsLocalized)
    throws LocaleUtils.UnknownLocaleException, BadValueException {
        // Nothing to format
        if (StringUtilities.isEmpty(value) || StringUtilities.isEmpty(format)) {
            // An empty value or an empty format returns the value unchanged, without parsing it.
            return value;
        }

        Locale specifiedLocale = LocaleUtils.localeStringToLocale(localeString);

        // When applyLocaleToInput is false, the text is parsed with the default locale, but the
        // specified locale still controls the output. As a result, "10,000" may be read as ten
        // thousand and then printed with other separators.
        ParsedNumber pn = new ParsedNumber(value, applyLocaleToInput ? specifiedLocale : null);
        Number givenNumber = pn.number;

        if (givenNumber == null) {
            throw new BadValueException(value);
        }

        return format(givenNumber, format, specifiedLocale, formatIsLocalized);
    }

	public static String format(Number givenNumber, String format, String localeString)
	throws LocaleUtils.UnknownLocaleException, BadValueException {
		return format(givenNumber, format, LocaleUtils.localeStringToLocale(localeString), /* formatIsLocalized= */ true);
	}

    /**
     * Performs all the actions of the other same-name method, but specifies the number directly instead of a string,
     * and includes the option to specify whether the format is interpreted in the given locale.
     */
    public static String format(Number n, String format, Locale locale, boolean formatIsLocalized) throws LocaleUtils.UnknownLocaleException, BadValueException {

        try
        {
        // Now we have the number apply the new locale's symbols to the formatter.
        // The default locale's symbols are used when locale is null.
        // This part will show the correct number for locale specific formats such
        // as 0.00 vs 0,00
        DecimalFormat df = new DecimalFormat();
        if (locale != null) {
        	df.setDecimalFormatSymbols(new DecimalFormatSymbols(locale));
        }
        try {
            if (formatIsLocalized) {
                df.applyLocalizedPattern(format);
            } else {
                df.applyPattern(format);
            }
        } catch (RuntimeException e) {
        	throw new BadValueException((formatIsLocalized ? "Localized format" : "Format")
									   + " [" + format + "] cannot be applied to "
									   + ((locale == null) ? "the default locale" : "locale [" + locale.toString() + "]"));
        }
        String result = df.format(n);
        return result;

        }
        catch (IllegalArgumentException e) {
            throw new BadValueException("Cannot format value \""+n+"\" to format: \"" + format + "\".");
        }
    }

    /**
     * Represents a parsed number with its NumberFormat enabling future parse/render.
     */
    public static class ParsedNumber {

        private final NumberFormat numberFormat;

        private final Number number;

        public ParsedNumber(String value, String localeString) throws LocaleUtils.UnknownLocaleException {
            this(value, LocaleUtils.localeStringToLocale(localeString));
        }

        public ParsedNumber(String value, Locale locale) {

            // The value is tried as a currency amount first, so text that carries a currency
            // symbol still parses; otherwise it falls back to a plain number.
            ParsedNumber pn = tryCurrency(value, locale);
            if (pn == null) {
                pn = tryNumber(value, locale);
            }
            if (pn != null) {
                this.numberFormat = pn.numberFormat;
                this.number = pn.number;
            } else {
                this.numberFormat = null;
                this.number = null;
            }
        }

        public Number getNumber() {
            return this.number;
        }

        private ParsedNumber(NumberFormat numberFormat, Number number) {
            this.numberFormat = numberFormat;
            this.number = number;
        }

        private ParsedNumber tryCurrency(String value, Locale locale) {

            // First try the given locale
            if (locale != null) {
                try {
                    // If the given locale fails, the default locale is tried next, so text that
                    // does not fit the requested locale can still be accepted.
                    Number n = NumberFormat.getCurrencyInstance(locale).parse(value);
                    return new ParsedNumber(NumberFormat.getCurrencyInstance(), n);
                } catch (ParseException e) {
                }
            }

            // Try whatever locale the system is using
            try {
                Number n = NumberFormat.getCurrencyInstance().parse(value);
                return new ParsedNumber(NumberFormat.getCurrencyInstance(), n);
            } catch (ParseException e) {
                return null;
            }
        }

        private ParsedNumber tryNumber(String value, Locale locale) {

            if (locale != null) {
                try {
                    // NumberFormat.parse may stop before the end of the text, so "12abc" parses as
                    // 12.
                    Number n = NumberFormat.getInstance(locale).parse(value);
                    return new ParsedNumber(NumberFormat.getInstance(), n);
                } catch (ParseException e) {
                    // try other parsing
                }
            }
            try {
                Number n = NumberFormat.getInstance().parse(value);
                return new ParsedNumber(NumberFormat.getInstance(), n);
            } catch (ParseException e) {
                return null;
            }
        }

        /**
         * Renders with the default-locale format stored at parse time, not with the locale the
         * value was parsed with.
         */
        public String toString() {
            return numberFormat.format(number);
        }

        public String formatWith(NumberFormat formatter) {
            return formatter.format(number);
        }
    }

    public static class BadValueException extends Exception {
        public BadValueException(String value) {
            super("Cannot format as a number:\""+value+"\"");
        }
    }
}
