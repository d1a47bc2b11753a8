/*
 * Renders a PDF417 two-dimensional barcode from a BarcodeInfoPdf417 as a PNG stream. Only the
 * shared settings from setCommonSettings are applied to the PDF417Bean. The bean draws the value
 * onto a black-and-white bitmap canvas at the info's DPI and orientation, writing into a byte
 * buffer whose bytes are returned.
 */
package com.lanrarix.template.analysis.barcode.impl;

import com.lanrarix.template.analysis.barcode.BarcodeException;
import com.lanrarix.template.analysis.barcode.BarcodeInfo;
import com.lanrarix.template.analysis.barcode.BarcodeInfoPdf417;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.krysalis.barcode4j.impl.pdf417.PDF417Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

public class BarcodeGeneratorPdf417 extends BasicBarcodeGenerator {

    /* (non-Javadoc)
     * @see com.lanrarix.template.analysis.barcode.BarcodeGenerator#generate(com.lanrarix.template.analysis.barcode.BarcodeInfo)
     */
    @Override
    public InputStream generate(BarcodeInfo bcInfo) throws BarcodeException {
        // The type check runs before the try, so a mismatched info is reported as a program error
        // rather than as an image generation error.
        if (!(bcInfo instanceof BarcodeInfoPdf417)) {
            throw new BarcodeException("Program error - expected pdf 417 info but got ["+bcInfo.getClass().getName(), null);
        }
        BarcodeInfoPdf417 info = (BarcodeInfoPdf417) bcInfo;
        
        try {
            PDF417Bean pdf417 = new PDF417Bean();
            super.setCommonSettings(info, pdf417);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                BitmapCanvasProvider canvas = new BitmapCanvasProvider(
                        byteArrayOutputStream, 
                        "image/png", 
                        info.getDpi(), 
                        BufferedImage.TYPE_BYTE_BINARY, 
                        false, 
                        info.getOrientation());
                pdf417.generateBarcode(canvas, info.getBarcodeValue());
                // finish() must run before the buffer is read, since it writes the encoded PNG
                // into the stream.
                canvas.finish();
                return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            } finally {
                byteArrayOutputStream.close();
            }
        } catch (Exception e) {
            throw new BarcodeException("Error generating image "+e.getMessage(), e, null);
        }
    }
}
