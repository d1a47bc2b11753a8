package com.lanrarix.template.population.format;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A formatter for transforming Date values to strings.
 *  
 */
public class DateDataFormatter implements DataFormatter, Serializable {

  private String formatString;
  /**
   * Created on first use and only used while holding this object's lock, since SimpleDateFormat
   * keeps mutable state.
   */
  private SimpleDateFormat formatter;

  /**
   * Creates a data formatter instance with the specified string
   *
   * @param formatString the format as specified for a java SimpleDateFormat
   */
  public DateDataFormatter(String formatString) {
    this.formatString = formatString;
  }

  public String format(Class type, Object value, String fieldName, Class delegateClass) {
    String s = null;
    if (value!=null){
        synchronized (this) {
            if (formatter == null) {
                // An invalid pattern throws here, on the first non-null value, not in the
                // constructor.
                formatter = new SimpleDateFormat(formatString);
            }
            // A non-Date value throws ClassCastException.
            s = formatter.format((Date)value);
        }
    }
    return s;
  }
}
