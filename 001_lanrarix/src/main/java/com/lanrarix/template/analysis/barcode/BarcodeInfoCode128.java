/*
 * Code 128 variant of BarcodeInfo with no settings of its own: it accepts only the eight common
 * setting groups, whose flattened aliases are computed once at class load, and its constructor
 * copies from any BarcodeInfo.
 */
package com.lanrarix.template.analysis.barcode;

public class BarcodeInfoCode128 extends BarcodeInfo {

    
    private static final String[][] BARCODE_SETTING_NAMES = new String[][] {
        BARCODE_DPI_NAME,
        BARCODE_MODULE_WIDTH_NAME,
        BARCODE_DO_QUIET_ZONE_NAME,
        BARCODE_HEIGHT_NAME,
        BARCODE_ORIENTATION_NAME,
        BARCODE_FONT_SIZE_NAME,
        BARCODE_QUIET_ZONE_WIDTH_NAME,
        BARCODE_QUIET_ZONE_HEIGHT_NAME
    };

    protected static final String[] BARCODE_SETTING_NAMES_FLAT = flattenNames(BARCODE_SETTING_NAMES);

    public BarcodeInfoCode128(BarcodeInfo base) {
        super(base);
        if (base instanceof BarcodeInfoCode128) {
            
        }
    }

    @Override
    protected boolean setField(String key, String value) throws BarcodeException {
        // Returning false leaves every key to the common handling in setFieldInternal.
        return false;
    }

    @Override
    protected String[][] getSupportedSettingNames() {
        return BARCODE_SETTING_NAMES;
    }

    @Override
    protected String[] getSupportedSettingNamesFlattened() {
        return BARCODE_SETTING_NAMES_FLAT;
    }

}
