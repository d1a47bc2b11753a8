/*
 * Turns a field's text into a boolean and writes it out either as plain "true"/"false" or in one
 * of several named output formats. A shared static table maps each format name to a Formatter
 * holding its true and false strings, and a static string lists the valid names for error
 * messages. Each instance also builds its own lower-cased set of extra "true" words from two
 * property keys. render first decides truth with valueLooksTrue, then picks the output from the
 * optional single parameter.
 */
package com.lanrarix.template.population.render;

import com.lanrarix.util.DMProperties;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class BooleanRenderer implements FieldRenderer {

    /**
     * Instance field initializers run before this body, so TRUE_VALUE_PROPERTIES is already filled
     * here. Entries are lower-cased so the lookup matches the lower-cased input in valueLooksTrue.
     */
    public BooleanRenderer() {
        // The null check covers the case where no array comes back for either property key,
        // leaving the lookup set empty.
        if (TRUE_VALUE_PROPERTIES != null) {
            for (int i = 0; i < TRUE_VALUE_PROPERTIES.length; i++) {
                TRUE_VALUE_PROPERTIES_LOOKUP.add(TRUE_VALUE_PROPERTIES[i].toLowerCase());
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////// Private Constants ////////////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////

    private static final HashMap FORMATS = new HashMap();
    /**
     * Holds the quoted, comma-separated list of format keys, built once in the static block below
     * after FORMATS is filled.
     */
    private final static String VALIDFORMATS;

    static {
        // Keys are all lower case because render lower-cases the parameter before looking it up.
        FORMATS.put("yn", new Formatter("Y", "N"));
        FORMATS.put("ynlc", new Formatter("y", "n"));
        FORMATS.put("yesnouc", new Formatter("YES", "NO"));
        FORMATS.put("yesnolc", new Formatter("yes", "no"));
        FORMATS.put("yesno", new Formatter("Yes", "No"));
        FORMATS.put("wingdings1", new Formatter(String.valueOf((char) 252),
                                                String.valueOf((char) 251)));   //tick & cross
        FORMATS.put("wingdings2", new Formatter(String.valueOf((char) 254),
                                                String.valueOf((char) 168)));   //filled & empty box
        FORMATS.put("dingbats1", new Formatter(String.valueOf((char) 0x2713),
                                               String.valueOf((char) 0x2717)));   //tick & cross
        FORMATS.put("dingbats2", new Formatter(String.valueOf((char) 0x2714),
                                               String.valueOf((char) 0x2718))); //heavy tick & heavy cross

        // The list follows HashMap key order, not the order the formats were added, so the names
        // in the message may appear in any order.
        StringBuffer sb = new StringBuffer();
        Iterator it = FORMATS.keySet().iterator();
        while (it.hasNext()) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append('"').append(it.next()).append('"');
        }
        VALIDFORMATS = sb.toString();
    }



    /////////////////////////////////////////////////////////////////////////////////
    ////////////////////////// Private Member Variables /////////////////////////////
    /////////////////////////////////////////////////////////////////////////////////

    private final String[] TRUE_VALUE_PROPERTIES = DMProperties.getStringArray(
        new String[]{
            "lanrarix.renderer.extendedBooleanTrueValues",
            "lanrarix.renderer.defaultBooleanTrueValues"
        },
        ";");

    private final Set TRUE_VALUE_PROPERTIES_LOOKUP = new HashSet();



    /**
     * The passed-in field is changed in place and returned. With no parameters it gets "true" or
     * "false". With one parameter that names a known format it gets that format's string. Any
     * other parameter count, including an empty array, a null parameter or an unknown name,
     * throws.
     */
    public RenderedField render(final FieldDetails details, final RenderedField renderedField)
            throws
            FieldRendererException {

        Boolean isTrue = valueLooksTrue(details.getFieldValue());
        String[] params = details.getRendererParams();

        if (null == params) {
            renderedField.setValue(String.valueOf(isTrue));
        } else if (params.length != 1) {
            throw new FieldRendererException(
                    "Renderer:" + details.getRendererName()
                            + " can have at most one parameter");
        } else if (null == params[0]) {
            throw new FieldRendererException(
                    "Renderer:" + details.getRendererName()
                            + " unexpected null parameter");
        } else {
            // The lookup ignores case, so "YesNo" finds "yesno" and a true value renders as "Yes".
            Formatter formatter = (Formatter)FORMATS.get(params[0].toLowerCase());
            if (formatter == null) {
                throw new FieldRendererException("Renderer:"
                        + details.getRendererName()
                        + " unknown format: \"" + params[0]
                        + "\".  Valid formats are: " + VALIDFORMATS);
            } else {
                String value = formatter.format(isTrue);
                renderedField.setValue(value);
            }
        }
        return renderedField;
    }



    private static class Formatter {

        private String trueVal;
        private String falseVal;

        public Formatter(String trueVal, String falseVal) {
            this.trueVal = trueVal;
            this.falseVal = falseVal;
        }

        /**
         * Only Boolean.TRUE gives trueVal. FALSE and null both give falseVal.
         */
        public String format(Boolean value) {
            if (Boolean.TRUE.equals(value)) {
                return trueVal;
            } else {
                return falseVal;
            }
        }
    }



    private Boolean valueLooksTrue(String value) {
        value = value == null ? null : value.toLowerCase();
        // A value is true if it is "true" in any case, or if its lower-cased form is in the lookup
        // set. A null value matches neither, so it gives FALSE. The result is never null.
        Boolean result = (!Boolean.valueOf(value).booleanValue() && !TRUE_VALUE_PROPERTIES_LOOKUP.contains(value))
            ? Boolean.FALSE : Boolean.TRUE;
        return result;
    }

}
