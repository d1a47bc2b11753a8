/*
 * Holds ITF14 barcode settings on top of the shared BarcodeInfo ones, adding wide factor, bearer
 * bar width, checksum mode and checksum display. The copy constructor either carries these over
 * from another ITF14 instance or seeds module width, quiet zone width and height from ITF14
 * property defaults, and in both cases turns the quiet zone on. setField applies one key/value
 * pair at a time, parsing and validating the four ITF14 keys and reporting any other key as
 * unhandled. The setting-name tables tell callers which keys, aliases included, this barcode type
 * accepts.
 */
package com.lanrarix.template.analysis.barcode;

import com.lanrarix.util.DMProperties;

/**
 * ITF14 barcode configuration values.
 */
public class BarcodeInfoItf14 extends BarcodeInfo {

	/**
	 * The four accepted checksum modes; validateChecksumMode matches a value against them ignoring
	 * case.
	 */
	public static final String	CHECKSUM_MODE_IGNORE		= "ignore";
	public static final String	CHECKSUM_MODE_AUTO			= "auto";
	public static final String	CHECKSUM_MODE_CHECK			= "check";
	public static final String	CHECKSUM_MODE_ADD			= "add";

	private static final String	BARCODE_WIDE_FACTOR_DEFAULT_PROP	= "lanrarix.populator.barcode.itf14.wideFactor.default";
	/**
	 * Each default is read once at class load from its property, falling back to the literal
	 * shown, e.g. a wide factor of 2.2 when the property is absent.
	 */
	private static final double BARCODE_WIDE_FACTOR_DEFAULT			= DMProperties.getDouble( BARCODE_WIDE_FACTOR_DEFAULT_PROP, 2.2d );
	private static final double BARCODE_MODULE_WIDTH_DEFAULT		= DMProperties
			.getDouble( "lanrarix.populator.barcode.itf14.moduleWidth.default", 1.1d );
	private static final double BARCODE_QUIET_ZONE_DEFAULT			= DMProperties.getDouble( "lanrarix.populator.barcode.itf14.quietZone.default",
		12 );
	private static final double BARCODE_HEIGHT_DEFAULT				= DMProperties
			.getDouble( "lanrarix.populator.barcode.itf14.height.default", 40 );

	private static final double BARCODE_BEARER_BAR_WIDTH_DEFAULT	= DMProperties.getDouble(
		"lanrarix.populator.barcode.itf14.bearerBarWidth.default", 1 );

	/**
	 * Each name array holds one setting's key and its aliases, split from the property value on
	 * BARCODE_KEY_SEPARATOR.
	 */
	private static final String[] BARCODE_BEARER_BAR_WIDTH_NAME		= DMProperties.getStringArray(
		"lanrarix.populator.barcode.itf14.bearerBarWidth.name", BarcodeInfo.BARCODE_KEY_SEPARATOR );
	private static final String[] BARCODE_CHECKSUM_MODE_NAME		= DMProperties.getStringArray(
		"lanrarix.populator.barcode.itf14.checksumMode.name", BarcodeInfo.BARCODE_KEY_SEPARATOR );

	private static final String[] BARCODE_WIDE_FACTOR_NAME			= DMProperties.getStringArray(
		"lanrarix.populator.barcode.itf14.wideFactor.name", BarcodeInfo.BARCODE_KEY_SEPARATOR );

	private static final String[] BARCODE_DISPLAY_CHECKSUM_NAME		= DMProperties.getStringArray(
		"lanrarix.populator.barcode.itf14.displayChecksum.name", BarcodeInfo.BARCODE_KEY_SEPARATOR );

	private double				wideFactor			= BARCODE_WIDE_FACTOR_DEFAULT;
	private double				bearerBarWidth		= BARCODE_BEARER_BAR_WIDTH_DEFAULT;
	/**
	 * Null until set, so a null checksum mode or display flag means no value was given.
	 */
	private String				checksumMode;
	private Boolean				displayChecksum;

	/**
	 * One entry per supported setting, shared ones first. It must stay below the ITF14 name
	 * arrays, because static fields initialise in textual order and an array declared later would
	 * still be null here.
	 */
	private static final String[][]	BARCODE_SETTING_NAMES	= { //
															BARCODE_DPI_NAME, BARCODE_MODULE_WIDTH_NAME,
			BARCODE_DO_QUIET_ZONE_NAME, BARCODE_HEIGHT_NAME, BARCODE_ORIENTATION_NAME, BARCODE_FONT_SIZE_NAME,
			BARCODE_QUIET_ZONE_WIDTH_NAME, BARCODE_QUIET_ZONE_HEIGHT_NAME, BARCODE_CHECKSUM_MODE_NAME,
			BARCODE_DISPLAY_CHECKSUM_NAME, BARCODE_BEARER_BAR_WIDTH_NAME, BARCODE_WIDE_FACTOR_NAME };

	protected static final String[]	BARCODE_SETTING_NAMES_FLAT
			= flattenNames( BARCODE_SETTING_NAMES );

	/**
	 * Field initialisers run after super(base), so wideFactor and bearerBarWidth start at their
	 * defaults and are replaced only when base is itself ITF14.
	 */
	public BarcodeInfoItf14 (BarcodeInfo base) {
		super( base );
		if ( base instanceof BarcodeInfoItf14 ) {
			BarcodeInfoItf14 itf14info = (BarcodeInfoItf14) base;

			this.wideFactor = itf14info.wideFactor;
			this.bearerBarWidth = itf14info.bearerBarWidth;
			this.checksumMode = itf14info.checksumMode;
			this.displayChecksum = itf14info.displayChecksum;
		} else {
			// For a base of another type, the shared module width, quiet zone width and height are
			// overwritten with ITF14 defaults, which are 1.1, 12 and 40 when no properties are
			// set.
			setModuleWidth( BARCODE_MODULE_WIDTH_DEFAULT );
			setQuietZoneWidth( new Double( BARCODE_QUIET_ZONE_DEFAULT ) );
			setHeight( BARCODE_HEIGHT_DEFAULT );
		}
		// Runs after both branches, so the quiet zone is on even if base had it off.
		setDoQuietZone( true );
	}

	@Override
	protected boolean setField (String key, String value) throws BarcodeException {

		// Stays false when key matches none of the four ITF14 names, telling the caller this class
		// did not handle it.
		boolean keyProcessed = false;

		if ( isKey( BARCODE_WIDE_FACTOR_NAME, key ) ) {
			keyProcessed = true;
			try {
				// Only the number format is checked: "2.5" is stored as 2.5, while "wide" raises a
				// BarcodeException. No range check is made here, so 3.5 is stored as well.
				setWideFactor( Double.parseDouble( value ) );
			} catch ( NumberFormatException e ) {
				throw new BarcodeException( "invalid wide factor setting [" + value + "]", new String[] {
						"The value must be a double value and should be between 2.0 and 3.0" } );
			}
		} else if ( isKey( BARCODE_CHECKSUM_MODE_NAME, key ) ) {
			keyProcessed = true;
			// Trimmed before validation, so " auto " is accepted and stored as "auto". The stored
			// value keeps the caller's case, e.g. "AUTO".
			value = value.trim();
			validateChecksumMode( value );

			try {
				setChecksumMode( value );
			} catch ( NumberFormatException e ) {
				throw new BarcodeException(
						"invalid display checksum setting [" + value + "]", new String[] { "Must be true or false" } );
			}
		} else if ( isKey( BARCODE_BEARER_BAR_WIDTH_NAME, key ) ) {
			keyProcessed = true;
			try {
				setBearerBarWidth( new Double( value ) );
			} catch ( NumberFormatException e ) {
				throw new BarcodeException( "invalid bearer bar width setting [" + value + "]",
						new String[] { "The value must be a double value" } );
			}

		} else if ( isKey( BARCODE_DISPLAY_CHECKSUM_NAME, key ) ) {
			keyProcessed = true;
			try {
				// Boolean.valueOf gives true only for "true" in any case. Any other text,
				// including "yes", gives false rather than an error.
				setDisplayChecksum( Boolean.valueOf( value ) );
			} catch ( NumberFormatException e ) {
				throw new BarcodeException(
						"invalid display checksum setting [" + value + "]", new String[] { "Must be true or false" } );
			}

		}

		return keyProcessed;
	}

	private void validateChecksumMode (String mode) throws BarcodeException {

		// Joins the modes with "|" for the error message and splits them back on an escaped pipe,
		// because split takes a regular expression.
		String validModes = CHECKSUM_MODE_ADD + "|" + CHECKSUM_MODE_AUTO + "|" + CHECKSUM_MODE_CHECK + "|"
				+ CHECKSUM_MODE_IGNORE;
		String[] validModesArr = validModes.split( "\\|" );
		boolean matched = false;
		for ( int i = 0; i < validModesArr.length; i++ ) {
			// Case-insensitive, so "Check" passes; the first match ends the loop.
			if ( mode.equalsIgnoreCase( validModesArr[i] ) ) {
				matched = true;
				break;
			}
		}
		if ( !matched ) {
			throw new BarcodeException( "Invalid checksum mode [" + mode + "].  Must be one of " + validModes,
				new String[] { "Choose one of " + validModes } );
		}
	}

	@Override
	protected String[][] getSupportedSettingNames () {
		return BARCODE_SETTING_NAMES;
	}

	@Override
	protected String[] getSupportedSettingNamesFlattened () {
		return BARCODE_SETTING_NAMES_FLAT;
	}

	public Boolean getDisplayChecksum () {
		return this.displayChecksum;
	}

	public void setDisplayChecksum (Boolean displayChecksum) {
		this.displayChecksum = displayChecksum;
	}

	public String getChecksumMode () {
		return this.checksumMode;
	}

	public void setChecksumMode (String checksumMode) {
		this.checksumMode = checksumMode;
	}

	public double getBearerBarWidth () {
		return this.bearerBarWidth;
	}

	public void setBearerBarWidth (double bearerBarWidth) {
		this.bearerBarWidth = bearerBarWidth;
	}

	public double getWideFactor () {
		return wideFactor;
	}

	public void setWideFactor (double wideFactor) {
		this.wideFactor = wideFactor;
	}

	@Override
	public String toString () {
		return "BarcodeInfoItf14 ["
				+ "bearerBarWidth=" + this.bearerBarWidth + ", checksumMode=" + this.checksumMode
				+ ", displayChecksum=" + this.displayChecksum + "]";
	}
}
