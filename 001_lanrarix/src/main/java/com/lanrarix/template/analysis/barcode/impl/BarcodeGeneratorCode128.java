/*
 * Renders a Code 128 barcode described by a BarcodeInfoCode128 into a PNG image and returns it as
 * an in-memory stream. After the type check, setCommonSettings from BasicBarcodeGenerator copies
 * the shared module width, height, quiet zone and font settings onto a Code128Bean. The bean then
 * draws the value onto a bitmap canvas that writes into a byte buffer.
 */
package com.lanrarix.template.analysis.barcode.impl;

import com.lanrarix.template.analysis.barcode.BarcodeException;
import com.lanrarix.template.analysis.barcode.BarcodeInfo;
import com.lanrarix.template.analysis.barcode.BarcodeInfoCode128;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.krysalis.barcode4j.impl.code128.Code128Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

public class BarcodeGeneratorCode128 extends BasicBarcodeGenerator {

    /* (non-Javadoc)
     * @see com.lanrarix.template.analysis.barcode.BarcodeGenerator#generate(com.lanrarix.template.analysis.barcode.BarcodeInfo)
     */
    @Override
    public InputStream generate(BarcodeInfo bcInfo) throws BarcodeException {
        // The check and the cast sit outside the try block, so a wrong info type reaches the
        // caller as this BarcodeException rather than being wrapped as an image generation error.
        if (!(bcInfo instanceof BarcodeInfoCode128)) {
            throw new BarcodeException("Program error - expected code 128 info but got ["+bcInfo.getClass().getName(), null);
        }
        BarcodeInfoCode128 info = (BarcodeInfoCode128) bcInfo;
        
        
        
        try {
            Code128Bean code128 = new Code128Bean();
            super.setCommonSettings(info, code128);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                BitmapCanvasProvider canvas = new BitmapCanvasProvider(
                        byteArrayOutputStream, 
                        "image/png", 
                        info.getDpi(), 
                        BufferedImage.TYPE_BYTE_BINARY, 
                        false, 
                        info.getOrientation());
                code128.generateBarcode(canvas, info.getBarcodeValue());
                // finish() completes the PNG encoding into the buffer, so the bytes must be read
                // only after it.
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
