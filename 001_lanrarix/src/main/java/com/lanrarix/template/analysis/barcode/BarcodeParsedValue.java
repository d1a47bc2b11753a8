package com.lanrarix.template.analysis.barcode;

import java.util.List;

/**
 * A barcode value split into its data, its type (if named) and its settings (key/value pairs).
 */
public class BarcodeParsedValue {

    public final String value;
    public final BarcodeType type;
    public final List<String[]> settings;

    public BarcodeParsedValue(String value, BarcodeType type, List<String[]> settings) {
        this.value = value;
        this.type = type;
        this.settings = settings;
    }
}
