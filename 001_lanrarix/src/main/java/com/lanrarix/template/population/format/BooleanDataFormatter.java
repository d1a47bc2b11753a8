package com.lanrarix.template.population.format;

import java.io.Serializable;

/**
 * A formatter for transforming Boolean values to strings.
 *  
 */
public class BooleanDataFormatter implements DataFormatter, Serializable {

  public static final BooleanDataFormatter BOOLEAN_Y_N_DATA_FORMATTER = new BooleanDataFormatter("Y", "N");

  public static final BooleanDataFormatter BOOLEAN_Yes_No_DATA_FORMATTER = new BooleanDataFormatter("Yes", "No");

  public static final BooleanDataFormatter BOOLEAN_YES_NO_DATA_FORMATTER = new BooleanDataFormatter("YES", "NO");

  public static final BooleanDataFormatter BOOLEAN_yes_no_DATA_FORMATTER = new BooleanDataFormatter("yes", "no");

  /**
   * These characters show as tick and cross only in the Wingdings font.
   */
  public static final BooleanDataFormatter BOOLEAN_WINGDINGS_TICK_CROSS_DATA_FORMATTER
      = new BooleanDataFormatter(String.valueOf((char)252), String.valueOf((char)251));

  /**
   * A boolean formatter that generates a WingDings tick or cross, and an empty box if the value is null.
   */
  public static final BooleanDataFormatter BOOLEAN_WINGDINGS_TICK_CROSS_BOX_DATA_FORMATTER
      = new BooleanDataFormatter(String.valueOf((char)252), String.valueOf((char)251), String.valueOf((char)168));

  public static final BooleanDataFormatter BOOLEAN_DINGBATS_TICK_CROSS_DATA_FORMATTER
      = new BooleanDataFormatter(String.valueOf((char)10003), String.valueOf((char)10005));
  
  /** yes string */
  private final String yes;

  /** no string */
  private final String no;

  /**
   * Returned for null input. The two-argument constructor leaves it null, so format then returns
   * null.
   */
  private final String nullValue;

  /**
   * Creates a data formatter instance with "yes" and "no" strings.
   *
   * @param yes value for "yes".
   * @param no value for "no".
   */
  public BooleanDataFormatter(String yes, String no) {
      this(yes, no, null);
  }

    public BooleanDataFormatter(String yes, String no, String nullValue) {
        this.yes = yes;
        this.no = no;
        this.nullValue = nullValue;
    }

    public String format(Class type, Object value, String fieldName, Class delegateClass) {
    if (value == null){
        return nullValue;
    }
    // Only Boolean.TRUE gives yes. Any other non-null object, including Boolean.FALSE or the
    // string "true", gives no.
    return Boolean.TRUE.equals(value) ? yes : no;
  }
}
