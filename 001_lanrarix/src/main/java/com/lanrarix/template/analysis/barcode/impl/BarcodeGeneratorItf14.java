/*
 * Renders an ITF-14 barcode from a BarcodeInfoItf14 as a PNG stream. After setCommonSettings, the
 * wide factor and bearer bar width are always copied from the info. Checksum mode and checksum
 * display are applied only when non-null. The bean then draws on a 1-bit bitmap canvas over a byte
 * buffer, and the encoded image is returned as an input stream.
 */
package com.lanrarix.template.analysis.barcode.impl;

import com.lanrarix.template.analysis.barcode.BarcodeException;
import com.lanrarix.template.analysis.barcode.BarcodeInfo;
import com.lanrarix.template.analysis.barcode.BarcodeInfoItf14;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.krysalis.barcode4j.ChecksumMode;
import org.krysalis.barcode4j.impl.int2of5.ITF14Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

public class BarcodeGeneratorItf14 extends BasicBarcodeGenerator {

    /* (non-Javadoc)
     * @see com.lanrarix.template.analysis.barcode.BarcodeGenerator#generate(com.lanrarix.template.analysis.barcode.BarcodeInfo)
     */
    @Override
    public InputStream generate(BarcodeInfo bcInfo) throws BarcodeException {
        if (!(bcInfo instanceof BarcodeInfoItf14)) {
            throw new BarcodeException("Program error - expected itf 14 info but got ["+bcInfo.getClass().getName(), null);
        }
        try {
            BarcodeInfoItf14 info = (BarcodeInfoItf14) bcInfo;
            
            ITF14Bean itf = new ITF14Bean();
            super.setCommonSettings(info, itf);
            itf.setWideFactor(info.getWideFactor());
            // A case-insensitive match of add, auto, check or ignore picks the ChecksumMode; for
            // example "Auto" gives CP_AUTO, while "none" matches nothing and leaves the mode as it
            // was.
            if (info.getChecksumMode() != null) {
                String cs = info.getChecksumMode();
                if (cs.equalsIgnoreCase("add")) {
                    itf.setChecksumMode(ChecksumMode.CP_ADD);
                } else if (cs.equalsIgnoreCase("auto")) {
                    itf.setChecksumMode(ChecksumMode.CP_AUTO);
                } else if (cs.equalsIgnoreCase("check")) {
                    itf.setChecksumMode(ChecksumMode.CP_CHECK);
                } else if (cs.equalsIgnoreCase("ignore")) {
                    itf.setChecksumMode(ChecksumMode.CP_IGNORE);
                }
            }
            if (info.getDisplayChecksum() != null) {
                itf.setDisplayChecksum(Boolean.TRUE.equals(info.getDisplayChecksum()));
            }
            // Unlike the nullable options, the bearer bar width is set with no null check, as is
            // the wide factor above.
            itf.setBearerBarWidth(info.getBearerBarWidth());
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                BitmapCanvasProvider canvas = new BitmapCanvasProvider(
                        byteArrayOutputStream, 
                        "image/png", 
                        info.getDpi(), 
                        BufferedImage.TYPE_BYTE_BINARY, 
                        false, 
                        info.getOrientation());
                itf.generateBarcode(canvas, info.getBarcodeValue());
                canvas.finish();
                return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            } finally {
                byteArrayOutputStream.close();
            }
        } catch (Exception e) {
            // Exceptions from the bean or the canvas, including rejected input values, are wrapped
            // in a BarcodeException that keeps both the cause and its message.
            throw new BarcodeException("Error generating image "+e.getMessage(), e, null);
        }
    }
}
