/*
 * Holds the Code 39 specific barcode settings on top of the shared BarcodeInfo ones and fills them
 * from key/value settings. BarcodeInfoFactory builds one with the template's info as base. The
 * constructor copies the template's Code 39 values first, and setValuesFrom then runs with the
 * parsed value and settings. setField matches a key against each Code 39 alias list and converts
 * the text; the checksum mode must be one of add, auto, check or ignore. The static alias arrays
 * make up the grouped and flattened name lists, and the factory merges the flattened one into its
 * set of all known setting names.
 */
package com.lanrarix.template.analysis.barcode;

import com.lanrarix.util.DMProperties;

public class BarcodeInfoCode39 extends BarcodeInfo {

  /**
   * The accepted checksum modes: add, auto, check and ignore.
   */
  public static final String CHECKSUM_MODE_ADD     = "add";
  public static final String CHECKSUM_MODE_AUTO    = "auto";
  public static final String CHECKSUM_MODE_CHECK   = "check";
  public static final String CHECKSUM_MODE_IGNORE  = "ignore";

  private static final String BARCODE_WIDE_FACTOR_DEFAULT_PROP = "lanrarix.populator.barcode.code39.wideFactor.default";
  /**
   * Read once when the class loads, with 2.2 as the fallback passed to the property lookup. A new
   * instance keeps this value unless its base is also a Code 39 info.
   */
  private static final double BARCODE_WIDE_FACTOR_DEFAULT = DMProperties.getDouble(BARCODE_WIDE_FACTOR_DEFAULT_PROP, 2.2D);
  /**
   * Each *_NAME array is the list of aliases a setting key may take, read from a property with
   * BARCODE_KEY_SEPARATOR; setField compares incoming keys against these lists through isKey.
   */
  protected static final String[] BARCODE_WIDE_FACTOR_NAME =
    DMProperties.getStringArray("lanrarix.populator.barcode.code39.wideFactor.name", BARCODE_KEY_SEPARATOR);

  private static final String BARCODE_EXTENDED_CHARSET_ENABLED_DEFAULT_PROP = "lanrarix.populator.barcode.code39.extendedCharsetEnabled.default";
  /**
   * true is the fallback passed to the property lookup, so extended charset starts enabled unless
   * configured otherwise.
   */
  private static final boolean BARCODE_EXTENDED_CHARSET_ENABLED_DEFAULT = DMProperties.getBoolean(BARCODE_EXTENDED_CHARSET_ENABLED_DEFAULT_PROP, true);
  protected static final String[] BARCODE_EXTENDED_CHARSET_ENABLED_NAME =
    DMProperties.getStringArray("lanrarix.populator.barcode.code39.extendedCharsetEnabled.name", BARCODE_KEY_SEPARATOR);

  protected static final String[] BARCODE_CHECKSUM_MODE_NAME =
    DMProperties.getStringArray("lanrarix.populator.barcode.code39.checksumMode.name", BARCODE_KEY_SEPARATOR);

  protected static final String[] BARCODE_DISPLAY_CHECKSUM_NAME =
    DMProperties.getStringArray("lanrarix.populator.barcode.code39.displayChecksum.name", BARCODE_KEY_SEPARATOR);

  protected static final String[] BARCODE_DISPLAY_START_STOP_NAME =
    DMProperties.getStringArray("lanrarix.populator.barcode.code39.displayStartStop.name", BARCODE_KEY_SEPARATOR);

  protected static final String[] BARCODE_INTERCHAR_GAP_WIDTH_NAME =
    DMProperties.getStringArray("lanrarix.populator.barcode.code39.intercharGapWidth.name", BARCODE_KEY_SEPARATOR);

  private double wideFactor = BARCODE_WIDE_FACTOR_DEFAULT;

  private boolean extendedCharsetEnabled = BARCODE_EXTENDED_CHARSET_ENABLED_DEFAULT;
  
  /**
   * The four nullable fields stay null unless a setting or a Code 39 template base supplies them.
   * checksumMode keeps the trimmed text in the case it was written.
   */
  private String checksumMode;

  private Boolean displayChecksum;

  private Boolean displayStartStop;

  private Double intercharGapWidth;
  
  /**
   * Static fields initialise in textual order, so this array must stay below the alias arrays it
   * refers to, or it would hold nulls. The shared settings come first, then the six Code 39 keys
   * handled in setField.
   */
  private static final String[][] BARCODE_SETTING_NAMES = new String[][]
                                                                        { BARCODE_DPI_NAME,
                                                                          BARCODE_MODULE_WIDTH_NAME,
                                                                          BARCODE_DO_QUIET_ZONE_NAME,
                                                                          BARCODE_HEIGHT_NAME,
                                                                          BARCODE_ORIENTATION_NAME,

                                                                          BARCODE_FONT_SIZE_NAME,

                                                                          BARCODE_QUIET_ZONE_WIDTH_NAME,
                                                                          BARCODE_QUIET_ZONE_HEIGHT_NAME,

                                                                          BARCODE_WIDE_FACTOR_NAME,
                                                                          BARCODE_EXTENDED_CHARSET_ENABLED_NAME,
                                                                          BARCODE_CHECKSUM_MODE_NAME,
                                                                          BARCODE_DISPLAY_CHECKSUM_NAME,
                                                                          BARCODE_DISPLAY_START_STOP_NAME,
                                                                          BARCODE_INTERCHAR_GAP_WIDTH_NAME
                                                                        };

  /**
   * Computed from the grouped lists, so it must stay after BARCODE_SETTING_NAMES.
   * BarcodeInfoFactory merges it into ALL_BARCODE_SETTING_NAMES_AND_ALIASES.
   */
  protected static final String[] BARCODE_SETTING_NAMES_FLAT = flattenNames(BARCODE_SETTING_NAMES);

  /**
   * Copy the base from the settings coming from the template.
   * 
   * @param base the super class settings which may be null
   */
  public BarcodeInfoCode39(BarcodeInfo base)
  {
    super(base);
    // instanceof is false both for null and for another barcode type's info. In those cases the
    // fields keep their class defaults: wide factor and extended charset from properties, the rest
    // null.
    if (base instanceof BarcodeInfoCode39) {
      BarcodeInfoCode39 code39base = (BarcodeInfoCode39)base;
      // copy the template settings
      this.wideFactor = code39base.wideFactor;
      this.extendedCharsetEnabled = code39base.extendedCharsetEnabled;
      this.checksumMode = code39base.checksumMode;
      this.displayChecksum = code39base.displayChecksum;
      this.displayStartStop = code39base.displayStartStop;
      this.intercharGapWidth = code39base.intercharGapWidth;
    }
  }

  /**
   * Returns true only when the key belongs to one of the six Code 39 alias lists; false tells the
   * caller the key was not handled here. Conversion failures become a BarcodeException carrying a
   * hint for the user.
   */
  @Override
  protected boolean setField(String key, String value) throws BarcodeException {
    boolean keyProcessed = false;
    // handles code39-specific settings
    if (isKey(BARCODE_WIDE_FACTOR_NAME, key)) {
      keyProcessed = true;
      try {
        // The value is stored as given with no range check here, so 3.5 is kept even though the
        // hint mentions 2.0 to 3.0.
        setWideFactor(Double.parseDouble(value));
      } catch (NumberFormatException e) {
        throw new BarcodeException("invalid wide factor setting [" + value + "]",
                                   new String[] { "The value must be a double value and should be between 2.0 and 3.0" });
      }
    } else if (isKey(BARCODE_EXTENDED_CHARSET_ENABLED_NAME, key)) {
      keyProcessed = true;
      try {
        // Boolean.valueOf yields true only for "true" in any case, so text such as "yes" or "1"
        // becomes false rather than an error.
        setExtendedCharsetEnabled(Boolean.valueOf(value));
      } catch (NumberFormatException e) {
        throw new BarcodeException("invalid extended charset setting [" + value + "]",
                                   new String[] { "Must be true or false" });
      }
    } else if (isKey(BARCODE_CHECKSUM_MODE_NAME, key)) {
      keyProcessed = true;
      // Trimmed before validation and storage, so " Auto " passes the case-insensitive check and
      // is stored as "Auto".
      value = value.trim();
      validateChecksumMode(value);
      
      try {
        setChecksumMode(value);
      } catch (NumberFormatException e) {
        throw new BarcodeException("invalid display checksum setting [" + value + "]",
                                   new String[] { "Must be true or false" });
      }
    } else if (isKey(BARCODE_DISPLAY_CHECKSUM_NAME, key)) {
      keyProcessed = true;
      try {
        setDisplayChecksum(Boolean.valueOf(value));
      } catch (NumberFormatException e) {
        throw new BarcodeException("invalid display checksum setting [" + value + "]",
                                   new String[] { "Must be true or false" });
      }
    } else if (isKey(BARCODE_DISPLAY_START_STOP_NAME, key)) {
      keyProcessed = true;
      try {
        setDisplayStartStop(Boolean.valueOf(value));
      } catch (NumberFormatException e) {
        throw new BarcodeException("invalid display stop start setting [" + value + "]",
                                   new String[] { "Must be true or false" });
      }
    } else if (isKey(BARCODE_INTERCHAR_GAP_WIDTH_NAME, key)) {
      keyProcessed = true;
      try {
        // Any parsable double is accepted, including negative values; text such as "wide" raises
        // NumberFormatException and becomes a BarcodeException.
        setIntercharGapWidth(new Double(value));
      } catch (NumberFormatException e) {
        throw new BarcodeException("invalid interchar gap width setting [" + value + "]",
                                   new String[] { "The value must be a double value" });
      }
    }
    return keyProcessed;
  }
  
  private void validateChecksumMode(String mode) throws BarcodeException {
    // The same joined text is reused in the error message. split takes a regular expression, so
    // the pipe is escaped.
    String validModes = CHECKSUM_MODE_ADD + '|' + CHECKSUM_MODE_AUTO + '|' + CHECKSUM_MODE_CHECK + '|' + CHECKSUM_MODE_IGNORE;
    String[] validModesArr = validModes.split("\\|");
    boolean matched = false;
    for (int i=0; i< validModesArr.length; i++){
    	// Case is ignored, so "CHECK" matches, and the first match ends the loop.
    	if (mode.equalsIgnoreCase(validModesArr[i])){
    		matched = true;
    		break;
    	}
    }
    // Anything else, including an empty string left after trimming, throws before setChecksumMode
    // runs, so the previous mode stays in place.
    if (!matched){
    	throw new BarcodeException("Invalid checksum mode [" + mode + "].  Must be one of " + validModes,
    	    			new String[]{"Choose one of " + validModes});
    }
  }

  /**
   * @return the supportedSettingNames
   */
  @Override
  protected String[][] getSupportedSettingNames() {
    // The same static array is handed out for every instance, so callers must not change its
    // contents.
    return BARCODE_SETTING_NAMES;
  }
  
  @Override
  protected String[] getSupportedSettingNamesFlattened() {
    return BARCODE_SETTING_NAMES_FLAT;
  }

  public double getWideFactor() {
    return wideFactor;
  }

  public void setWideFactor(double wideFactor) {
    this.wideFactor = wideFactor;
  }

  public boolean isExtendedCharsetEnabled() {
    return extendedCharsetEnabled;
  }

  public void setExtendedCharsetEnabled(boolean extendedCharsetEnabled) {
    this.extendedCharsetEnabled = extendedCharsetEnabled;
  }
  
  public Boolean getDisplayChecksum() {
    return displayChecksum;
  }

  public void setDisplayChecksum(Boolean displayChecksum) {
    this.displayChecksum = displayChecksum;
  }

  public Boolean getDisplayStartStop() {
    return displayStartStop;
  }

  public void setDisplayStartStop(Boolean displayStartStop) {
    this.displayStartStop = displayStartStop;
  }

  public Double getIntercharGapWidth() {
    return intercharGapWidth;
  }

  public void setIntercharGapWidth(Double intercharGapWidth) {
    this.intercharGapWidth = intercharGapWidth;
  }

  public String getChecksumMode() {
	return checksumMode;
}

public void setChecksumMode(String checksumMode) {
	this.checksumMode = checksumMode;
}

@Override
  public String toString() {
    // Lists only the Code 39 fields; the shared BarcodeInfo settings are not included.
    return "BarcodeInfoCode39 [" +
             "wideFactor=" + wideFactor + ", " +
             "extendedCharsetEnabled=" + extendedCharsetEnabled + ", " +
             "checksumMode=" + checksumMode + ", " +
             "displayChecksum=" + displayChecksum + ", " +
             "displayStartStop=" + displayStartStop + ", " + 
             "intercharGapWidth=" + intercharGapWidth +
             "]";
  }
}
