/*
 * Holds one barcode's value, type and rendering settings, and fills them from key=value pairs.
 * Defaults for the common settings, and the aliases each setting accepts, are read once from
 * DMProperties when the class loads. setValuesFrom stores the value and type, then passes each
 * pair to setFieldInternal. That method matches the shared aliases with isKey and always offers
 * the key to the subclass's setField. A key that neither side claims fails with a message that
 * getSupportedSettings builds from the subclass's alias groups, and validate separately checks the
 * type, the value and the DPI ceiling.
 */
package com.lanrarix.template.analysis.barcode;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.StringUtilities;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class BarcodeInfo  implements Serializable {

    /**
     * Declared before the alias arrays because static initializers run in textual order and every
     * getStringArray call below splits its property with this separator.
     */
    public static final String BARCODE_KEY_SEPARATOR =
                                            DMProperties.getString("lanrarix.populator.barcode.separator.settingKey");

    private static final String BARCODE_DPI_PROP_MAX = "lanrarix.populator.barcode.dpi.max";
    /**
     * Only validate enforces this ceiling; 1200 is passed to getInt as the default argument.
     */
    private static final int BARCODE_DPI_MAX =
                                            DMProperties.getInt(BARCODE_DPI_PROP_MAX, 1200);
    
    private static final String BARCODE_DPI_DEFAULT_PROP = "lanrarix.populator.barcode.dpi.default";
    private static final int BARCODE_DPI_DEFAULT =
                                            DMProperties.getInt(BARCODE_DPI_DEFAULT_PROP, 600);
    /**
     * Each *_NAME array lists the aliases accepted for one setting, split from a property value on
     * BARCODE_KEY_SEPARATOR; isKey compares incoming keys against these arrays.
     */
    protected static final String[] BARCODE_DPI_NAME =
                                            DMProperties.getStringArray("lanrarix.populator.barcode.dpi.name", BARCODE_KEY_SEPARATOR);

    private static final String BARCODE_MODULE_WIDTH_DEFAULT_PROP = "lanrarix.populator.barcode.moduleWidth.default";
    /**
     * 0.19 here and 10.0 for height are passed as default arguments; the error hints further down
     * describe these sizes in millimetres.
     */
    private static final double BARCODE_MODULE_WIDTH_DEFAULT =
                                            DMProperties.getDouble(BARCODE_MODULE_WIDTH_DEFAULT_PROP, 0.19);
    protected static final String[] BARCODE_MODULE_WIDTH_NAME =
                                            DMProperties.getStringArray("lanrarix.populator.barcode.moduleWidth.name", BARCODE_KEY_SEPARATOR);


    private static final String BARCODE_DO_QUIET_ZONE_DEFAULT_PROP = "lanrarix.populator.barcode.doQuietZone.default";
    private static final boolean BARCODE_DO_QUIET_ZONE_DEFAULT =
                                            DMProperties.getBoolean(BARCODE_DO_QUIET_ZONE_DEFAULT_PROP, false);
    protected static final String[] BARCODE_DO_QUIET_ZONE_NAME =
                                            DMProperties.getStringArray("lanrarix.populator.barcode.doQuietZone.name", BARCODE_KEY_SEPARATOR);

    private static final String BARCODE_HEIGHT_DEFAULT_PROP = "lanrarix.populator.barcode.height.default";
    private static final double BARCODE_HEIGHT_DEFAULT =
                                            DMProperties.getDouble(BARCODE_HEIGHT_DEFAULT_PROP, 10.0);
    protected static final String[] BARCODE_HEIGHT_NAME =
                                            DMProperties.getStringArray("lanrarix.populator.barcode.height.name", BARCODE_KEY_SEPARATOR);

    protected static final String[] BARCODE_ORIENTATION_NAME =
                                            DMProperties.getStringArray("lanrarix.populator.barcode.orientation.name", BARCODE_KEY_SEPARATOR);
    protected static final String[] BARCODE_FONT_SIZE_NAME =
                                            DMProperties.getStringArray("lanrarix.populator.barcode.fontSize.name", BARCODE_KEY_SEPARATOR);
    protected static final String[] BARCODE_QUIET_ZONE_WIDTH_NAME =
                                            DMProperties.getStringArray("lanrarix.populator.barcode.quietZoneWidth.name", BARCODE_KEY_SEPARATOR);
    protected static final String[] BARCODE_QUIET_ZONE_HEIGHT_NAME =
                                            DMProperties.getStringArray("lanrarix.populator.barcode.quietZoneHeight.name", BARCODE_KEY_SEPARATOR);


    protected static final Set<String> REGISTERED_SETTING_NAMES = new HashSet<String>();


    /**
     * Every new object starts from the configured DPI, module width, quiet-zone flag and height,
     * with orientation 0.
     */
    private int dpi = BARCODE_DPI_DEFAULT;
    private double moduleWidth = BARCODE_MODULE_WIDTH_DEFAULT;
    private boolean doQuietZone = BARCODE_DO_QUIET_ZONE_DEFAULT;
    private double height = BARCODE_HEIGHT_DEFAULT;
    private int orientation = 0;

    /**
     * Boxed so they stay null until a setting or a copied source supplies a value.
     */
    private Integer fontSize;
    private Double quietZoneWidth;
    private Double quietZoneHeight;

    private String barcodeValue;
    private BarcodeType type;

    /** constructor */
    protected BarcodeInfo(BarcodeType type, String value) {
        this.type = type;
        this.barcodeValue = value;
    }

    /** constructor */
    protected BarcodeInfo(BarcodeInfo other) {
        // A null source leaves the field defaults in place, with type and value null; otherwise
        // every field, including value and type, is taken from the source.
        if (other==null) return;
        dpi = other.dpi;
        moduleWidth = other.moduleWidth;
        doQuietZone = other.doQuietZone;
        height = other.height;
        orientation = other.orientation;
        fontSize = other.fontSize;
        quietZoneWidth = other.quietZoneWidth;
        quietZoneHeight = other.quietZoneHeight;

        barcodeValue = other.barcodeValue;
        this.type = other.type;
    }

    public int getDpi() {
        return dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public String getBarcodeValue() {
        return barcodeValue;
    }

    public void setBarcodeValue(String value) {
        this.barcodeValue = value;
    }

    public BarcodeType getType() {
        return type;
    }

    public void setType(BarcodeType type) {
        this.type = type;
    }

    public double getModuleWidth() {
        return moduleWidth;
    }

    public void setModuleWidth(double moduleWidth) {
        this.moduleWidth = moduleWidth;
    }

    public boolean isDoQuietZone() {
        return doQuietZone;
    }

    public void setDoQuietZone(boolean doQuietZone) {
        this.doQuietZone = doQuietZone;
    }

    public double getHeight() {
        return height;
    }

    public void setHeight(double height) {
        this.height = height;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public Integer getFontSize() {
        return fontSize;
    }

    public void setFontSize(Integer fontSize) {
        this.fontSize = fontSize;
    }

    public Double getQuietZoneWidth() {
        return quietZoneWidth;
    }

    public void setQuietZoneWidth(Double quietZoneWidth) {
        this.quietZoneWidth = quietZoneWidth;
    }

    public Double getQuietZoneHeight() {
        return quietZoneHeight;
    }

    public void setQuietZoneHeight(Double quietZoneHeight) {
        this.quietZoneHeight = quietZoneHeight;
    }

    /**
     * Returns false for a null info and for one whose type is unset.
     */
    public static boolean isBarcode(BarcodeInfo info) {
        return info!=null && info.getType() != null;
    }

    /**
     * isBarcode short-circuits first, so getType() is only dereferenced when it is non-null.
     */
    public static boolean isQRCode(BarcodeInfo info) {
        return isBarcode(info) && info.getType().isQRCode();
    }

    /**
     * Value and type are stored before the settings, so error messages raised while applying
     * settings name the new type. Pairs are applied in list order and each takes effect as soon as
     * it parses, so if a later pair fails, the earlier ones stay applied. A null list only sets
     * the value and type.
     */
    public final void setValuesFrom(String barcodeValue, BarcodeType type, List<String[]> settings) throws BarcodeException {

        // first do our documented fields
        setBarcodeValue(barcodeValue);
        setType(type);

        // now try and map any settings to the fields on this object
        if (settings != null) {

            for (String[] settingPair : settings) {
                // A pair needs exactly two elements, both non-empty per StringUtilities.isEmpty;
                // any other shape is rejected rather than skipped.
                if (settingPair.length == 2 && !StringUtilities.isEmpty(settingPair[0]) && !StringUtilities.isEmpty(settingPair[1])) {
                    String key = settingPair[0];
                    String value = settingPair[1];
                    setFieldInternal(key, value);
                } else {
                    // Rebuilds the raw setting for the message by joining elements with '=':
                    // {"dpi"} gives dpi, {"dpi","300","x"} gives dpi=300=x, and an empty array
                    // gives an empty string.
                    String setting = "";
                    for (int i = 0; i < settingPair.length; i++) {
                        if (setting.length() > 0) setting += "=";
                        setting += settingPair[i];
                    }

                    throw new BarcodeException("Setting \"" + setting + "\" is not well formed."
                                               , new String[] {"Make sure your settings are key=value"});
                }
            }
        }
    }

    /**
     * The common keys are tested as one if/else chain, so a key found in several alias arrays is
     * handled only by the first matching branch. A value that fails to parse throws before the
     * subclass is consulted.
     */
    private void setFieldInternal(String key, String value) throws BarcodeException {

        // first try our static settings
        boolean keyProcessed = false;
        
        // Each branch marks the key as processed before parsing, so a malformed value produces its
        // own message rather than Unknown Setting.
        if (isKey(BARCODE_DPI_NAME, key)) {
            keyProcessed = true;
            try {
                setDpi(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                throw new BarcodeException("invalid DPI setting for barcode [" + value + "]"
                                            , new String[] {"Correct the DPI setting"});
            }
        } else if (isKey(BARCODE_ORIENTATION_NAME, key)) {
            keyProcessed = true;
            try {
                // Any integer is stored; the values listed in the hint are not checked here.
                setOrientation(Integer.parseInt(value));
            } catch (NumberFormatException e) {
                throw new BarcodeException("invalid Orientation setting for barcode [" + value + "]"
                                            , new String[] {"Values allowed are 0, 90, -90, 180, -180, 270, -270"});
            }
        } else if (isKey(BARCODE_HEIGHT_NAME, key)) {
            keyProcessed = true;
            try {
                setHeight(Double.parseDouble(value));
            } catch (NumberFormatException e) {
                throw new BarcodeException("invalid height setting for barcode [" + value + "]"
                                            , new String[] {"Height is specified as a number of mm eg 10.0"});
            }
            
        } else if (isKey(BARCODE_MODULE_WIDTH_NAME, key)) {
            keyProcessed = true;
            try {
                setModuleWidth(Double.parseDouble(value));
            } catch (NumberFormatException e) {
                throw new BarcodeException("invalid height setting for barcode [" + value + "]"
                                            , new String[] {"Height is specified as a number of mm eg 10.0"});
            }
            
        } else if (isKey(BARCODE_DO_QUIET_ZONE_NAME, key)) {
            keyProcessed = true;
            try {
                // Boolean.valueOf gives true only for "true" in any letter case and false for
                // every other string.
                setDoQuietZone(Boolean.valueOf(value));
            } catch (NumberFormatException e) {
                throw new BarcodeException("invalid do quiet zone setting for barcode [" + value + "]"
                                            , new String[] {"must be true or false"});
            }
            

        } else if (isKey(BARCODE_QUIET_ZONE_WIDTH_NAME, key)) {
            keyProcessed = true;
            try {
                setQuietZoneWidth(Double.valueOf(value));
            } catch (NumberFormatException e) {
                throw new BarcodeException("invalid quiet zone width setting for barcode [" + value + "]"
                                            , new String[] {"Height is specified as a number of mm eg 10.0"});
            }
            
        } else if (isKey(BARCODE_QUIET_ZONE_HEIGHT_NAME, key)) {
            keyProcessed = true;
            try {
                setQuietZoneHeight(Double.valueOf(value));
            } catch (NumberFormatException e) {
                throw new BarcodeException("invalid quiet zone height setting for barcode [" + value + "]"
                                            , new String[] {"Height is specified as a number of mm eg 10.0"});
            }
            
        } else if (isKey(BARCODE_FONT_SIZE_NAME, key)) {
            keyProcessed = true;
            try {
                // The parsed value is stored boxed, replacing the null left by construction.
                setFontSize(new Integer(value));
            } catch (NumberFormatException e) {
                throw new BarcodeException("invalid height setting for barcode [" + value + "]"
                                            , new String[] {"Height is specified as a number of mm eg 10.0"});
            }
        }
        
        // now try any type specific settings
        keyProcessed |= setField(key, value);

        // The compound |= above always calls setField, even for a common key already handled, so a
        // subclass can also act on shared keys. This throws only when neither side claimed the
        // key, listing the accepted aliases.
        if (!keyProcessed) {
            throw new BarcodeException("Unknown Setting [" + key + "] for barcode type " + getType(),
                                       new String[] {"Valid settings for "+getType() + " barcodes are:"
                                                     + getSupportedSettings()});
        }

    }

    /**
     * Joins alias groups with ", " and the aliases inside a group with "/", so groups
     * {"dpi","res"} and {"height"} give "dpi/res, height". A null result from
     * getSupportedSettingNames yields an empty string.
     */
    public String getSupportedSettings() {
        StringBuffer sb = new StringBuffer();
        List keyAliasesList = new ArrayList();
        if (getSupportedSettingNames()!=null) {
            keyAliasesList.addAll(Arrays.asList(getSupportedSettingNames()));
        }
        for (int i = 0; i < keyAliasesList.size(); i++) {
            if (i>0) sb.append(", ");
            String[] keyAliases = (String[]) keyAliasesList.get(i);
            for (int j = 0; j < keyAliases.length; j++) {
                if (j>0) sb.append("/");
                sb.append(keyAliases[j]);
            }
        }
        return sb.toString();
    }

    /** set a type specific setting key */
    protected abstract boolean setField(String key, String value) throws BarcodeException;

    /** get all setting aliases/names */
    protected abstract String[][] getSupportedSettingNames();
    
    /** get all setting aliases/names flattened*/
    protected abstract String[] getSupportedSettingNamesFlattened();
    
    /**
     * Concatenates the alias groups in order into one array and keeps duplicates, so {"a","b"} and
     * {"c"} give {"a","b","c"}.
     */
    protected static String[] flattenNames(String[][] namesWithAliases) {
        
        List<String> names = new ArrayList<String>();
        for (String[] nameAliases : namesWithAliases) {
            for (String name : nameAliases) {
                names.add(name);
            }
        }
        
        String[] result = new String[names.size()];
        names.toArray(result);
        return result;
    }

    /**
     * Both sides are trimmed and compared ignoring case, so " DPI " matches an alias "dpi"; an
     * empty option array never matches.
     */
    protected static boolean isKey(String[] keyOptions, String testKey) {
        boolean isKey = false;
        for (int i = 0; i < keyOptions.length; i++) {
            if (keyOptions[i].trim().equalsIgnoreCase(testKey.trim())) {
                isKey = true;
                break;
            }
        }
        return isKey;
    }

    /**
     * Checks run in order: the type must be set, then a value must be present unless
     * validWithoutValue is true, then DPI must not exceed BARCODE_DPI_MAX. With the 1200 default,
     * 1200 passes and 1201 fails; only this upper bound is tested.
     */
    public void validate(boolean validWithoutValue) throws BarcodeException {
        if(getType() == null) {
            throw new BarcodeException("The type of barcode has not been defined"
                    , new String[] {"Make sure the type is set in the template or data"});
        }
        if (!validWithoutValue && getBarcodeValue()==null) {
            throw new BarcodeException("The barcode must have a value to render"
                    , new String[] {"Make sure the data specifies a barcode value"});
        }
        if (dpi > BARCODE_DPI_MAX) {
            throw new BarcodeException("Barcode DPI setting ["+dpi+"] is higher than allowed maximum ["+BARCODE_DPI_MAX+"]"
                    , new String[] {"Correct the DPI setting"});
        }
    }

    @Override
    public String toString() {
        // Lists every field; boxed settings that were never set print as null.
        return "BarcodeInfo [dpi=" + dpi + ", moduleWidth=" + moduleWidth + ", doQuietZone=" + doQuietZone + ", height="
                + height + ", orientation=" + orientation + ", fontSize=" + fontSize + ", quietZoneWidth=" + quietZoneWidth
                + ", quietZoneHeight=" + quietZoneHeight + ", barcodeValue=" + barcodeValue + ", type=" + type + "]";
    }

    
}
