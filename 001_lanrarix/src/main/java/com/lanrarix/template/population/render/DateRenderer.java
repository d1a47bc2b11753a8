/*
 * Formats a field as a date, either from a Date value object or by parsing the field's text. Zero,
 * one or two parameters choose the output format and then the input format. Formatting is done by
 * DateRendererUtil, whose format errors are turned into FieldRendererException.
 */
package com.lanrarix.template.population.render;

import java.util.Date;
import java.util.TimeZone;

public class DateRenderer
        implements FieldRenderer {

    public RenderedField render(final FieldDetails details, final RenderedField renderedField)
            throws
            FieldRendererException {
        // Skips rendering only when there is no usable value object or class and the text is null
        // or blank. The field is then returned unchanged.
        if ((details.getValueObject() == null || details.getValueClass() == null)
                && (details.getFieldValue() == null || "".equals(details.getFieldValue().trim()))) {
            return renderedField;
        }

        String[] params = details.getRendererParams();

        String outputFormat = null;
        String inputFormat = null;

        // without parameters the default date formats are used
        if (params != null && params.length != 0) {
            // With one parameter only the output format is set. With two, the second parameter is
            // the input format used to parse text.
            if (params.length >= 3) {
                throw new FieldRendererException(
                        "Renderer:" + details.getRendererName()
                                + " can have at most two parameters");
            }
            outputFormat = params[0];
            if (params.length > 1) {
                inputFormat = params[1];
            }
        }

        String result = null;

        // A Date object is formatted directly, so any input format parameter is ignored here.
        if (details.getValueObject() instanceof Date) {
            Date inputDate = (java.util.Date)details.getValueObject();
            try {
                TimeZone t = null;
                result = new DateRendererUtil().format(inputDate, outputFormat, t);
            } catch (DateRendererUtil.InvalidDateFormatException e) {
                throw new FieldRendererException(e.getMessage());
            }
        } else {
            // Non-Date values are parsed from the field text using inputFormat, which is null when
            // only one parameter was given.
            try {
                result = new DateRendererUtil().format(details.getFieldValue(), outputFormat, inputFormat);
            } catch (DateRendererUtil.CannotParseDateException e) {
                // Puts the field name in the message so the failing field can be found in the
                // template.
                throw new FieldRendererException("Can't parse field into a date (field=\"" + details.getFieldName() + "\" " + e.getMessage() + ")");
            } catch (DateRendererUtil.InvalidDateFormatException e) {
                throw new FieldRendererException(e.getMessage());
            }
        }

        renderedField.setValue(result);

        return renderedField;
    }

}
