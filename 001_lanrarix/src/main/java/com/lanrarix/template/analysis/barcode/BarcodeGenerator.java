package com.lanrarix.template.analysis.barcode;

import java.io.InputStream;

/**
 * Makes the image of a barcode.
 */
public interface BarcodeGenerator {

    /**
     * @return the barcode image as PNG
     */
    InputStream generate(BarcodeInfo bcInfo) throws BarcodeException;
}
