/*
 * Formats a number as an ordinal for the "ordinal" expression. execute checks the arguments, picks
 * a named OrdinalFormat (SHORT when no second argument is given) and passes the parsed BigDecimal
 * to that format's map method. Each OrdinalFormat constant registers itself by name during class
 * initialization, so REGISTRY and FORMATS_STRING must be declared and set before the constants.
 * SHORT joins the truncated number with SUFFIX. The three long formats delegate to
 * NumToTextFunction with ordinal wording and differ only in the and-style they pass.
 */
package com.lanrarix.template.analysis.openoffice.expression;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

/**
 * A function that computes the ordinal value of a number
 */
public class OrdinalFunction implements StringExpressionFunction {

  public String getName() {
    return "ordinal";
  }

  public final String execute(String[] params) throws ExpressionFunctionException {
    // sanity check params
    if (params.length != 1 && params.length != 2)
      throw new ExpressionFunctionException("requires 1 or 2 parameters");
    String value = params[0];
    // A missing value, an empty string or the text "null" in any case yields null rather than an
    // error.
    if (value == null || "null".equalsIgnoreCase(value) || "".equals(value))
      return null;
    String format = params.length == 2 ? params[1] : null;
    // valueOf returns null for an unknown name, which becomes an error listing the registered
    // names, e.g. "short, long, longAllAnds, longNoAnds, suffix".
    OrdinalFormat formatter = format == null ? OrdinalFormat.SHORT : OrdinalFormat.valueOf(format);
    if (formatter == null)
      throw new ExpressionFunctionException("format \"" + format + "\" is not valid.  Valid formats:"
          + OrdinalFormat.getFormats());
    // attempt to compute the value
    try {
      BigDecimal val = new BigDecimal(value);
      return formatter.map(val);
    } catch (NumberFormatException e) {
      throw new ExpressionFunctionException("\"" + value + "\" must be a number");
    } catch (NullPointerException e) {
      throw new ExpressionFunctionException("\"" + value + "\" must be a non-null number");
    } catch (IllegalArgumentException e) {
      // NumberFormatException is a subclass of this type and is caught first, so only other
      // argument errors from a formatter reach here, keeping their own message.
      throw new ExpressionFunctionException(e.getMessage());
    }
  }

  public static String getOrdinal(BigDecimal value, OrdinalFormat format) {
    return format.map(value);
  }

  public static abstract class OrdinalFormat {

    /**
     * Comma-separated format names in registration order, appended by the constructor and returned
     * by getFormats for error text.
     */
    private static String FORMATS_STRING = "";

    private static Map REGISTRY = new HashMap();

    /**
     * longValue drops any fraction, so 21.7 gives "21st" and -3 gives "-3rd".
     */
    public static OrdinalFormat SHORT = new OrdinalFormat("short") {
      public String map(BigDecimal value) {
        return value.longValue() + SUFFIX.map(value);
      }
    };
    
    public static OrdinalFormat LONG = new OrdinalFormat("long") {
      public String map(BigDecimal value) {
        return NumToTextFunction.format(value, NumToTextFunction.WordingFormat.AS_ORDINAL,
            NumToTextFunction.AndFormat.LAST_TERM_ONLY);
      }
    };
    
    public static OrdinalFormat LONG_ALL_ANDS = new OrdinalFormat("longAllAnds") {
      public String map(BigDecimal value) {
        return NumToTextFunction.format(value, NumToTextFunction.WordingFormat.AS_ORDINAL,
            NumToTextFunction.AndFormat.ALWAYS);
      }
    };
    
    public static OrdinalFormat LONG_NO_ANDS = new OrdinalFormat("longNoAnds") {
      public String map(BigDecimal value) {
        return NumToTextFunction.format(value, NumToTextFunction.WordingFormat.AS_ORDINAL,
            NumToTextFunction.AndFormat.NONE);
      }
    };
    
    public static OrdinalFormat SUFFIX = new OrdinalFormat("suffix") {
      public String map(BigDecimal value) {
        long longValue = value.longValue();
        if (longValue < 0) longValue = -longValue;
        String suff;
        // Last two digits of 11 to 13 override the last digit. Otherwise 21 gives "st", 22 gives "nd" and 104
        // gives "th". The sign is ignored.
        if (longValue % 100 >= 11 && longValue % 100 <= 13) suff = "th";
        else {
          int digit = (int) (longValue % 10);
          if (digit == 1) suff = "st";
          else if (digit == 2) suff = "nd";
          else if (digit == 3) suff = "rd";
          else suff = "th";
        }
        return suff;
      }
    };

    /**
     * The constructor is private, so the named constants are the only formats. Each one adds
     * itself to REGISTRY and FORMATS_STRING; a repeated name would replace the earlier registry
     * entry.
     */
    private OrdinalFormat(String format) {
      REGISTRY.put(format, this);
      if (FORMATS_STRING.length() > 0) FORMATS_STRING += ", ";
      FORMATS_STRING += format;
    }

    public abstract String map(BigDecimal value);

    public static OrdinalFormat valueOf(String format) {
      return (OrdinalFormat) REGISTRY.get(format);
    }

    public static String getFormats() {
      return FORMATS_STRING;
    }
  }
}
