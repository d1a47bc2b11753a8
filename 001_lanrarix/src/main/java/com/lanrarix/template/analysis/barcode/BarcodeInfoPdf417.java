/*
 * Holds PDF417 barcode settings, advertising only the shared settings listed in
 * BARCODE_SETTING_NAMES and adding no fields of its own.
 */
package com.lanrarix.template.analysis.barcode;

/**
 * PDF417 barcode configuration values.
 */
public class BarcodeInfoPdf417 extends BarcodeInfo {

	/**
	 * Name lists of the supported settings; the flattened form below is computed from them once at
	 * class load.
	 */
	private static final String[][]	BARCODE_SETTING_NAMES	= { //
															BARCODE_DPI_NAME, BARCODE_MODULE_WIDTH_NAME,
			BARCODE_DO_QUIET_ZONE_NAME, BARCODE_HEIGHT_NAME, BARCODE_ORIENTATION_NAME, BARCODE_FONT_SIZE_NAME,
			BARCODE_QUIET_ZONE_WIDTH_NAME, BARCODE_QUIET_ZONE_HEIGHT_NAME };
	protected static final String[]	BARCODE_SETTING_NAMES_FLAT
			= flattenNames( BARCODE_SETTING_NAMES );

	public BarcodeInfoPdf417 (BarcodeInfo base) {
		super( base );
		if ( base instanceof BarcodeInfoPdf417 ) {
			// ok
		}
	}

	@Override
	protected boolean setField (String key, String value) throws BarcodeException {
		// Returns false for every key, so no key is handled at this level.
		return false;
	}

	@Override
	protected String[][] getSupportedSettingNames () {
		return BARCODE_SETTING_NAMES;
	}

	@Override
	protected String[] getSupportedSettingNamesFlattened () {
		return BARCODE_SETTING_NAMES_FLAT;
	}
}
