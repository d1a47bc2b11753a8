package com.lanrarix.template.population.render;

import com.lanrarix.util.locale.LocaleUtils;

import java.util.Locale;

/**
 * Allows number formatting using the DecimalFormat class. See Javadoc for Class
 * <code>DecimalFormat</code>
 */

public class NumberRenderer implements FieldRenderer {

    /*
     * An unknown format or locale, or a value that can't be parsed as a number,
     * causes a FieldRendererException.
     *
     * Note that the locale specified can also be used on the input data.
     * Different cultures may use different decimal points so the 10,000 may be
     * parsed as 10 thousand in the US and 10 in another culture that uses ','
     * for the decimal separator.
     */
    public RenderedField render(FieldDetails details, RenderedField renderedField) throws FieldRendererException {

        // A field with no typed value and blank text is returned unchanged, without any error.
        if ((details.getValueObject() == null || details.getValueClass() == null)
                && (details.getFieldValue() == null || ("".equals(details.getFieldValue().trim())))) {
            return renderedField;
        }

        String[] params = details.getRendererParams();
        String format = null;
        String specifiedLocale = null;
        boolean applyLocaleToInput = true;

        // Params are positional: the format, then the locale, then whether the locale also applies
        // to parsing the input.
        if (params != null) {
            if (params.length > 3) {
                throw new FieldRendererException("Renderer:" + details.getRendererName()
                        + " can have at most three parameters");
            }

            if (params.length == 0 || params[0] == null) {
                throw new FieldRendererException("Renderer:" + details.getRendererName()
                        + " unexpected null first parameter");
            }
            if (params.length >= 1) {
                format = params[0];
            }
            if (params.length >= 2) {
                specifiedLocale = params[1];
            }
            if (params.length > 2) {
                // Any text other than "true", in any case, turns input locale parsing off.
                applyLocaleToInput = Boolean.valueOf(params[2]);
            }

        }

        try {

            Number givenNumber;
                // If the input provides a number we just use without
                // verification
                if (details.getValueObject() instanceof Number) {

                    givenNumber = (Number) details.getValueObject();

                } else {
                    NumberRendererUtil.ParsedNumber pn;
                    pn = new NumberRendererUtil.ParsedNumber(details.getFieldValue(),
                                                            applyLocaleToInput ? specifiedLocale : null);
                    givenNumber = pn.getNumber();

                    if (givenNumber == null) {
                        throw new FieldRendererException("Renderer:" + details.getRendererName()
                                + " Can't parse value as a number" + ": \"" + details.getFieldValue() + "\".");
                    }

                }

            // Without params the plain Java form is used; for example, a Double 1.5 renders as
            // "1.5".
            if (params == null) {
                // No format given, so use the plain string form of the number
                renderedField.setValue(String.valueOf(givenNumber));
            } else {

                try {
                    // This has no effect on the parsing just the output
                    Locale locale = LocaleUtils.localeStringToLocale(specifiedLocale);
                    // The pattern is read as localized, so it must be written with the locale's
                    // own separator characters.
                    String result = NumberRendererUtil.format(givenNumber, format, locale, true);
                    renderedField.setValue(result);

                } catch (NumberRendererUtil.BadValueException e) {
                    throw new FieldRendererException("Renderer:" + details.getRendererName() + " unknown format: \""
                            + params[0] + "\".");
                }
            }

        } catch (LocaleUtils.UnknownLocaleException e) {
            throw new FieldRendererException("Renderer:" + details.getRendererName() + " \""
                                             + specifiedLocale + "\" is not a "
                                             + "country or language name/code");
        }

        return renderedField;
    }
}
