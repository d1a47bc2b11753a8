/*
 * Holds the IMb specific settings (checksum mode, intercharacter gap width, track height and
 * ascender height) on top of the shared BarcodeInfo ones. BarcodeInfoFactory creates it with the
 * template's info as base. An IMb base passes its four values on, while a null or other base gets
 * IMb defaults for module width, quiet zone width and height. setField matches each key against
 * the four alias lists, converts the text and wraps parse failures in a BarcodeException. The
 * checksum mode must be one of add, auto, check or ignore.
 */
package com.lanrarix.template.analysis.barcode;

import com.lanrarix.util.DMProperties;

public class BarcodeInfoIMb extends BarcodeInfo {


  /**
   * The accepted checksum modes: add, auto, check and ignore.
   */
  public static final String CHECKSUM_MODE_ADD = "add";
  public static final String CHECKSUM_MODE_AUTO = "auto";
  public static final String CHECKSUM_MODE_CHECK = "check";
  public static final String CHECKSUM_MODE_IGNORE = "ignore";
  
  /**
   * 1.1, 12 and 40 are the fallbacks passed to the property lookups. These defaults are applied
   * only in the constructor's non-IMb branch.
   */
  private static final double BARCODE_MODULE_WIDTH_DEFAULT =
    DMProperties.getDouble("lanrarix.populator.barcode.imb.moduleWidth.default", 1.1D);
  private static final double BARCODE_QUIET_ZONE_DEFAULT =
    DMProperties.getDouble("lanrarix.populator.barcode.imb.quietZone.default", 12D);
  private static final double BARCODE_HEIGHT_DEFAULT =
    DMProperties.getDouble("lanrarix.populator.barcode.imb.height.default", 40D);
  
  /**
   * These alias lists use imb property keys, separate from the Code 39 ones, so the same setting
   * can be spelled differently per barcode type.
   */
  protected static final String[] BARCODE_CHECKSUM_MODE_NAME =
    DMProperties.getStringArray("lanrarix.populator.barcode.imb.checksumMode.name", BARCODE_KEY_SEPARATOR);

  protected static final String[] BARCODE_INTERCHAR_GAP_WIDTH_NAME =
    DMProperties.getStringArray("lanrarix.populator.barcode.imb.intercharGapWidth.name", BARCODE_KEY_SEPARATOR);

  protected static final String[] BARCODE_TRACK_HEIGHT_NAME =
    DMProperties.getStringArray("lanrarix.populator.barcode.imb.trackHeight.name", BARCODE_KEY_SEPARATOR);

  protected static final String[] BARCODE_ASCENDER_HEIGHT_NAME =
    DMProperties.getStringArray("lanrarix.populator.barcode.imb.ascenderHeight.name", BARCODE_KEY_SEPARATOR);
  
  /**
   * All four stay null unless a setting supplies them or they are copied from an IMb template
   * base.
   */
  private String checksumMode;

  private Double intercharGapWidth;

  private Double trackHeight;

  private Double ascenderHeight;

  /**
   * Static fields initialise in textual order, so this array must follow the four alias arrays
   * above, and the flattened copy must follow it. There are no wide factor or display entries, so
   * those Code 39 keys are not among the IMb names.
   */
  private static final String[][] BARCODE_SETTING_NAMES = new String[][]
                                                                        {
                                                                          BARCODE_DPI_NAME,
                                                                          BARCODE_MODULE_WIDTH_NAME,
                                                                          BARCODE_DO_QUIET_ZONE_NAME,
                                                                          BARCODE_HEIGHT_NAME,
                                                                          BARCODE_ORIENTATION_NAME,

                                                                          BARCODE_FONT_SIZE_NAME,

                                                                          BARCODE_QUIET_ZONE_WIDTH_NAME,
                                                                          BARCODE_QUIET_ZONE_HEIGHT_NAME,

                                                                          BARCODE_CHECKSUM_MODE_NAME,
                                                                          BARCODE_INTERCHAR_GAP_WIDTH_NAME,
                                                                          BARCODE_TRACK_HEIGHT_NAME,
                                                                          BARCODE_ASCENDER_HEIGHT_NAME
                                                                        };

  protected static final String[] BARCODE_SETTING_NAMES_FLAT = flattenNames(BARCODE_SETTING_NAMES);


  /**
   * Copy the base from the settings coming from the template.
   *
   * @param base the super class settings which may be null
   */
  public BarcodeInfoIMb(BarcodeInfo base)
  {
    super(base);
    // For an IMb base, the module width, quiet zone and height handled by super are kept. For any
    // other base, including null, the IMb defaults overwrite whatever super(base) set for those
    // three.
    if (base instanceof BarcodeInfoIMb) {
      BarcodeInfoIMb iMbinfo = (BarcodeInfoIMb)base;
      // copy the template settings
      this.checksumMode = iMbinfo.checksumMode;
      this.intercharGapWidth = iMbinfo.intercharGapWidth;
      this.trackHeight = iMbinfo.trackHeight;
      this.ascenderHeight = iMbinfo.ascenderHeight;
      
    } else {
      setModuleWidth(BARCODE_MODULE_WIDTH_DEFAULT);
      setQuietZoneWidth(new Double(BARCODE_QUIET_ZONE_DEFAULT));
      setHeight(BARCODE_HEIGHT_DEFAULT);
    }
  }

  /**
   * Returns true only for the four IMb keys. Any other key, such as a wide factor key, returns
   * false and is left to the caller.
   */
  @Override
  protected boolean setField(String key, String value) throws BarcodeException {
    boolean keyProcessed = false;
    if (isKey(BARCODE_CHECKSUM_MODE_NAME, key)) {
      keyProcessed = true;
      // Trimmed, then checked ignoring case, so " ADD" is accepted and stored as "ADD".
      value = value.trim();
      validateChecksumMode(value);
      
      try {
        setChecksumMode(value);
      } catch (NumberFormatException e) {
        throw new BarcodeException("invalid display checksum setting [" + value + "]",
                                   new String[] { "Must be true or false" });
      }
    } else if (isKey(BARCODE_INTERCHAR_GAP_WIDTH_NAME, key)) {
      keyProcessed = true;
      try {
        // The three numeric settings parse through new Double, so "0.5" is stored and "half"
        // becomes a BarcodeException naming the setting.
        setIntercharGapWidth(new Double(value));
      } catch (NumberFormatException e) {
        throw new BarcodeException("invalid interchar gap width setting [" + value + "]",
                                   new String[] { "The value must be a double value" });
      }
    } else if (isKey(BARCODE_TRACK_HEIGHT_NAME, key)) {
      keyProcessed = true;
      try {
        setTrackHeight(new Double(value));
      } catch (NumberFormatException e) {
        throw new BarcodeException("invalid track height setting [" + value + "]",
                                   new String[] { "The value must be a double value" });
      }
    } else if (isKey(BARCODE_ASCENDER_HEIGHT_NAME, key)) {
      keyProcessed = true;
      try {
        setAscenderHeight(new Double(value));
      } catch (NumberFormatException e) {
        throw new BarcodeException("invalid ascender height setting [" + value + "]",
                                   new String[] { "The value must be a double value" });
      }
    }
    return keyProcessed;
  }

  private void validateChecksumMode(String mode) throws BarcodeException {
    // Builds the accepted list from this class's own constants; the pipe is escaped because split
    // takes a regular expression.
    String validModes = CHECKSUM_MODE_ADD + '|' + CHECKSUM_MODE_AUTO + '|' + CHECKSUM_MODE_CHECK + '|' + CHECKSUM_MODE_IGNORE;
    String[] validModesArr = validModes.split("\\|");
    boolean matched = false;
    for (int i=0; i< validModesArr.length; i++){
    	if (mode.equalsIgnoreCase(validModesArr[i])){
    		matched = true;
    		break;
    	}
    }
    // An unknown mode throws before setChecksumMode runs, so the stored mode is unchanged.
    if (!matched){
    	throw new BarcodeException("Invalid checksum mode [" + mode + "].  Must be one of " + validModes,
    	    			new String[]{"Choose one of " + validModes});
    }
  }

  @Override
  protected String[][] getSupportedSettingNames() {
    // The same static array is returned for every instance; it must not be modified.
    return BARCODE_SETTING_NAMES;
  }

  @Override
  protected String[] getSupportedSettingNamesFlattened() {
    return BARCODE_SETTING_NAMES_FLAT;
  }

  public String getChecksumMode() {
    return checksumMode;
  }

  public void setChecksumMode(String checksumMode) {
    this.checksumMode = checksumMode;
  }

  public Double getIntercharGapWidth() {
    return intercharGapWidth;
  }

  public void setIntercharGapWidth(Double intercharGapWidth) {
    this.intercharGapWidth = intercharGapWidth;
  }

  public Double getTrackHeight() {
    return trackHeight;
  }

  public void setTrackHeight(Double trackHeight) {
    this.trackHeight = trackHeight;
  }

  public Double getAscenderHeight() {
    return ascenderHeight;
  }

  public void setAscenderHeight(Double ascenderHeight) {
    this.ascenderHeight = ascenderHeight;
  }

  @Override
  public String toString() {
    // Only the four IMb fields are shown; module width, height and the other shared settings are
    // left out.
    return "BarcodeInfoIMb [" +
             "checksumMode=" + checksumMode + ", " +
             "intercharGapWidth=" + intercharGapWidth + ", " +
             "trackHeight=" + trackHeight + ", " +
             "ascenderHeight=" + ascenderHeight + "" +
           "]";
  }
}
