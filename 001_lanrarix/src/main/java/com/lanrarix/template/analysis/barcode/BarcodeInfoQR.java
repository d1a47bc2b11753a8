/*
 * Holds QR barcode settings: an error correction level and a character encoding, each starting
 * from a property default. setField trims incoming values, checks error correction levels against
 * the fixed set H, L, M and Q, and stores the encoding without checking it. Only the DPI, encoding
 * and error correction names are advertised as supported settings.
 */
package com.lanrarix.template.analysis.barcode;

import com.lanrarix.util.DMProperties;
import com.lanrarix.util.StringUtilities;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * QR barcode configuration values.
 */
public class BarcodeInfoQR extends BarcodeInfo {

	private static final String ERROR_CORRECTION_LEVEL_L = "L";
	private static final String ERROR_CORRECTION_LEVEL_M = "M";
	private static final String ERROR_CORRECTION_LEVEL_Q = "Q";
	private static final String ERROR_CORRECTION_LEVEL_H = "H";
	/**
	 * The set and the message are both built from this one array, so a level added here updates
	 * validation and error text together.
	 */
	private static final String[] ERROR_CORRECTION_LEVELS_ARR = new String[] {
		ERROR_CORRECTION_LEVEL_H, ERROR_CORRECTION_LEVEL_L, ERROR_CORRECTION_LEVEL_M,
		ERROR_CORRECTION_LEVEL_Q };
	private static final Set<String> VALID_ERROR_CORRECTION_LEVELS = new HashSet<String>(
			Arrays.asList( ERROR_CORRECTION_LEVELS_ARR ) );
	/**
	 * The levels joined with "|" in array order, used in both parts of the validation error.
	 */
	private static final String VALID_LEVELS_MESSAGE = StringUtilities.arrayToString(
		ERROR_CORRECTION_LEVELS_ARR, "|", null );

	private static final String	BARCODE_ERROR_CORRECTION_DEFAULT_PROP	= "lanrarix.populator.barcode.qrcode.errorCorrection.default";

	/**
	 * Read once at class load with "L" as the fallback. A property default is used as given and
	 * does not pass through validateErrorCorrection.
	 */
	private static final String	BARCODE_ERROR_CORRECTION_DEFAULT		= DMProperties
			.getString( BARCODE_ERROR_CORRECTION_DEFAULT_PROP, ERROR_CORRECTION_LEVEL_L );

	protected static final String[] BARCODE_ERROR_CORRECTION_NAME = DMProperties.getStringArray(
		"lanrarix.populator.barcode.qrcode.errorCorrection.name", BarcodeInfo.BARCODE_KEY_SEPARATOR );

	private static final String	BARCODE_ENCODING_DEFAULT_PROP			= "lanrarix.populator.barcode.qrcode.encoding.default";

	/**
	 * Falls back to "UTF-8" when the property is absent.
	 */
	private static final String	BARCODE_ENCODING_DEFAULT 				= DMProperties
			.getString( BARCODE_ENCODING_DEFAULT_PROP, "UTF-8" );

	protected static final String[] BARCODE_ENCODING_DEFAULT_NAME = DMProperties.getStringArray(
		"lanrarix.populator.barcode.qrcode.encoding.name", BarcodeInfo.BARCODE_KEY_SEPARATOR );

	/**
	 * Lists only DPI, encoding and error correction, so shared settings such as module width or
	 * height are not advertised for QR codes.
	 */
	private static final String[][]	BARCODE_SETTING_NAMES	= { //
															BARCODE_DPI_NAME, BARCODE_ENCODING_DEFAULT_NAME,
			 BARCODE_ERROR_CORRECTION_NAME };

	protected static final String[]	BARCODE_SETTING_NAMES_FLAT
			= flattenNames( BARCODE_SETTING_NAMES );

	private String					errorCorrectionLevel	= BARCODE_ERROR_CORRECTION_DEFAULT;
	private String					encoding				= BARCODE_ENCODING_DEFAULT;

	/**
	 * Unlike the ITF14 copy constructor, this copies no QR fields from base, so
	 * errorCorrectionLevel and encoding always start at their defaults.
	 */
	public BarcodeInfoQR (BarcodeInfo base) {
		super( base );
		if ( base instanceof BarcodeInfoQR ) {
			// ok
		}

	}

	public String getErrorCorrectionLevel () {
		return errorCorrectionLevel;
	}

	public void setErrorCorrectionLevel (String errorCorrectionLevel) {
		this.errorCorrectionLevel = errorCorrectionLevel;
	}

	public String getEncoding (){
		return encoding;
	}

	public void setEncoding (String encoding){
		this.encoding = encoding;
	}

	@Override
	protected boolean setField (String key, String value) throws BarcodeException {

		boolean keyProcessed = false;
		if ( isKey( BARCODE_ERROR_CORRECTION_NAME, key ) ) {
			keyProcessed = true;
			// Trimmed first, so " Q " is validated and stored as "Q".
			value = value.trim();
			validateErrorCorrection( value );
			setErrorCorrectionLevel( value );
		} else if ( isKey( BARCODE_ENCODING_DEFAULT_NAME, key ) ) {
			keyProcessed = true;
			value = value.trim();
			// Stored as given after trimming; the encoding name is not checked here.
			setEncoding( value );
		}
		return keyProcessed;
	}

	private void validateErrorCorrection (String errorCorrection) throws BarcodeException {

		// The HashSet lookup is case-sensitive, so "m" is rejected while "M" passes.
		if ( !VALID_ERROR_CORRECTION_LEVELS.contains( errorCorrection ) ) {
			throw new BarcodeException( "Invalid error correction mode [" + errorCorrection
					+ "].  Must be one of " + VALID_LEVELS_MESSAGE, new String[] {
							"Choose one of " + VALID_LEVELS_MESSAGE } );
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
}
