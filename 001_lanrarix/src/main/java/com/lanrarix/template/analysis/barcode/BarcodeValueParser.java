/*
 * Splits a barcode detail string into a data value, a barcode type and trailing settings. The
 * string is cut on BARCODE_SETTING_SEPARATOR. Known key=value settings are stripped from the end,
 * then a trailing type name, and what remains is rejoined as the value.
 */
package com.lanrarix.template.analysis.barcode;

import java.util.ArrayList;
import java.util.List;

public class BarcodeValueParser {

	public static BarcodeParsedValue parseBarcodeDetails(String details){
		return parseBarcodeDetails(null, details);
	}
	/**
	 *  Split out barcode details.
	 */
	public static BarcodeParsedValue parseBarcodeDetails(BarcodeType type, String details){

		String value = null;
		List<String[]> settings = null;

		BarcodeType bcType = type;

		// A details string that is only a type name, e.g. "qrcode", gives that type with a null
		// value and null settings.
		if ( bcType == null && BarcodeType.forName(details) != null ) {
			bcType = BarcodeType.forName(details);
		} else {

			// extract the known settings
			ExtractedSettings extractedSettings = stripTrailingSettings(details);
			settings = extractedSettings.settings;

			// extract barcode type if present
			ExtractedType extractedType = stripTrailingType(extractedSettings.dataSansSettings);
			// A trailing type name overrides the type argument. Without one, the argument,
			// possibly null, is kept.
			if ( extractedType.type != null ) {
				bcType = extractedType.type;
			}

			value = extractedType.remainingData;

		}

		return new BarcodeParsedValue(value, bcType, settings);
	}

	private static ExtractedSettings stripTrailingSettings(String  value){

		ExtractedSettings settings = new ExtractedSettings();

		if ( value != null ){
			String[] parts = value.split( BarcodeInfoFactory.BARCODE_SETTING_SEPARATOR );

			// Walks backwards and stops at the first part that is not a known setting; that part
			// and all parts before it become the remaining data. If every part is a setting, the
			// data stays null.
			for ( int i = parts.length - 1 ; i >= 0 ; i-- ){

				boolean isSetting = settings.add( parts[i] );
				if (!isSetting){
					settings.remainingValue(parts, 0, i );
					break;
				}
			}
		}
		return settings;
	}

	private static ExtractedType stripTrailingType(String[] parts){

		ExtractedType extractedType = new ExtractedType();

		if ( parts != null && parts.length > 0 ) {
			extractedType.type = BarcodeType
					.forName( parts[parts.length - 1] );
			if ( extractedType.type == null ) {
				extractedType.remainingValue( parts, 0, parts.length - 1 );
			} else {
				// The type part is dropped. If it was the only part, endIdx is -1 and
				// remainingData stays null.
				extractedType.remainingValue( parts, 0, parts.length - 2 );
			}
		}
		return extractedType;
	}

	private static class ExtractedType{

		BarcodeType	type;
		String		remainingData;

		void remainingValue (String[] parts, int startIdx, int endIdx) {
			if ( endIdx - startIdx >= 0 ) {
				StringBuilder sb = new StringBuilder();
				for ( int i = startIdx ; i <= endIdx ; i++ ) {
					if ( sb.length() > 0 ) {
						sb.append( BarcodeInfoFactory.BARCODE_SETTING_SEPARATOR );
					}
					sb.append( parts[i] );
				}
				this.remainingData = sb.toString();
			}
		}
	}

	private static class ExtractedSettings {

		List<String[]>	settings;
		String[]		dataSansSettings;

		boolean add (String setting) {
			if ( isSetting( setting ) ) {
				if ( this.settings == null ) {
					this.settings = new ArrayList<String[]>();
				}
				// add in reverse order (ie reverse insert)
				this.settings.add( 0, setting.split( "=" ) );
				return true;
			}

			return false;
		}

		void remainingValue (String[] parts, int startIdx, int endIdx) {
			this.dataSansSettings = new String[endIdx - startIdx + 1];
			System.arraycopy( parts, startIdx, dataSansSettings, 0, dataSansSettings.length );
		}

		boolean isSetting (String setting) {
			// A part counts as a setting only with exactly one "=" and a known name before it, so
			// "a=b=c" or an unknown key ends the scan.
			return setting != null && setting.indexOf("=") != -1 &&
					setting.lastIndexOf( "=" ) == setting.indexOf( "=" ) &&
					isKnownSetting( setting.substring( 0, setting.indexOf( "=" ) ) );
		}

		boolean isKnownSetting (String name) {
			return BarcodeInfoFactory.ALL_BARCODE_SETTING_NAMES_AND_ALIASES.contains( name );
		}
	};

}
