/*
 * Registers a fixed set of barcode types by name, each with a QR flag and a maximum value length,
 * and lets callers look them up by name or list all names. Each constant is created through
 * register, which stores it in a shared map and rebuilds the name array.
 */
package com.lanrarix.template.analysis.barcode;

import com.lanrarix.util.DMProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BarcodeType implements Serializable {

	private static final int						MAX_BARCODE_VALUE_LENGTH_DEFAULT= DMProperties.getInt(
																					"lanrarix.populator.barcode.value.maxLen",
																					200 );

	/**
	 * Must be declared before the constants below: static fields initialise in textual order, and
	 * register would otherwise find the map still null.
	 */
	private static final Map<String, BarcodeType>	BARCODE_TYPES			= new HashMap<String, BarcodeType>();
	private static String[]							BARCODE_NAMES;

	public static final BarcodeType					CODE_39					= register(
		"code39", false, MAX_BARCODE_VALUE_LENGTH_DEFAULT );

	public static final BarcodeType					CODE_128				= register(
		"code128", false, MAX_BARCODE_VALUE_LENGTH_DEFAULT );

	public static final BarcodeType					PDF_417					= register(
		"pdf417", false, MAX_BARCODE_VALUE_LENGTH_DEFAULT );

	public static final BarcodeType					ITF_14					= register(
		"itf14", false, MAX_BARCODE_VALUE_LENGTH_DEFAULT );

	public static final BarcodeType					IMb						= register(
		"imb", false, MAX_BARCODE_VALUE_LENGTH_DEFAULT );

	/**
	 * QR codes read their own maximum length property and fall back to the shared default, which
	 * is 200 unless configured.
	 */
	public static final BarcodeType					QR_CODE					= register(
		"qrcode", true, getMaxDataLen( "lanrarix.populator.barcode.qrcode.value.maxLen" ) );

	private final String							name;
	private final boolean							isQRCode;
	private final int								maxDataLen;

	private BarcodeType (String name, boolean isQRCode, int maxDataLen) {
		this.name = name;
		this.isQRCode = isQRCode;
		this.maxDataLen = maxDataLen;
	}

	private static BarcodeType register (String name, boolean isQRCode, int maxDataLen) {

		BarcodeType instance = new BarcodeType( name, isQRCode, maxDataLen );
		BARCODE_TYPES.put( name, instance );

		// Rebuilt after every put so it always matches the map. Its order follows the HashMap
		// keys, not registration order.
		BARCODE_NAMES = new String[BARCODE_TYPES.size()];
		BARCODE_TYPES.keySet().toArray( BARCODE_NAMES );

		return instance;
	}

	public static BarcodeType forName (String name) {
		// Exact, case-sensitive match, so "Code128" or an unknown name yields null.
		return BARCODE_TYPES.get( name );
	}

	public static String[] getNames () {
		// Returns the shared array itself, so a change one caller makes to it is seen by every
		// later caller.
		return BARCODE_NAMES;
	}

	private static int getMaxDataLen (String property) {
		return DMProperties.getInt( property, MAX_BARCODE_VALUE_LENGTH_DEFAULT );
	}

	@Override
	public int hashCode () {
		final int prime = 31;
		int result = 1;
		// 1231 and 1237 are the values Boolean.hashCode uses for true and false.
		result = prime * result + ( isQRCode ? 1231 : 1237 );
		result = prime * result + maxDataLen;
		result = prime * result + ( ( name == null ) ? 0 : name.hashCode() );
		return result;
	}

	@Override
	public boolean equals (Object obj) {
		if ( this == obj ) return true;
		if ( obj == null ) return false;
		if ( getClass() != obj.getClass() ) return false;
		BarcodeType other = (BarcodeType) obj;
		if ( isQRCode != other.isQRCode ) return false;
		if ( maxDataLen != other.maxDataLen ) return false;
		if ( name == null ) {
			if ( other.name != null ) return false;
		} else if ( !name.equals( other.name ) ) return false;
		return true;
	}

	public String getName () {
		return name;
	}

	public boolean isQRCode () {
		return isQRCode;
	}

	@Override
	public String toString () {
		return getName();
	}

	public int getMaxDataLen () {
		return maxDataLen;
	}
}
