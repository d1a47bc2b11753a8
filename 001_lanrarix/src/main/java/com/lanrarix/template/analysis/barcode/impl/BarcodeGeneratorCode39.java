/*
 * Renders a Code 39 barcode from a BarcodeInfoCode39 as a PNG stream. setCommonSettings applies
 * the shared settings first. The Code 39 options follow: wide factor, extended character set,
 * checksum mode, displayed checksum and start/stop characters, and gap width. Each nullable option
 * keeps the bean's current value when it is null. The bean draws onto a 1-bit bitmap canvas over a
 * byte buffer, and the buffer's contents are returned.
 */
package com.lanrarix.template.analysis.barcode.impl;

import com.lanrarix.template.analysis.barcode.BarcodeException;
import com.lanrarix.template.analysis.barcode.BarcodeInfo;
import com.lanrarix.template.analysis.barcode.BarcodeInfoCode39;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.krysalis.barcode4j.ChecksumMode;
import org.krysalis.barcode4j.impl.code39.Code39Bean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

public class BarcodeGeneratorCode39 extends BasicBarcodeGenerator {

    /* (non-Javadoc)
     * @see com.lanrarix.template.analysis.barcode.BarcodeGenerator#generate(com.lanrarix.template.analysis.barcode.BarcodeInfo)
     */
    @Override
    public InputStream generate(BarcodeInfo bcInfo) throws BarcodeException {
        if (!(bcInfo instanceof BarcodeInfoCode39)) {
            throw new BarcodeException("Program error - expected code 39 info but got ["+bcInfo.getClass().getName(), null);
        }
        
        try {
            BarcodeInfoCode39 info = (BarcodeInfoCode39) bcInfo;
            
            Code39Bean code39 = new Code39Bean();
            super.setCommonSettings(info, code39);
            code39.setWideFactor(info.getWideFactor());
            code39.setExtendedCharSetEnabled(info.isExtendedCharsetEnabled());
            // The checksum mode string is matched ignoring case against four names, so "ADD" and
            // "add" both give CP_ADD; any other string sets nothing and raises no error.
            if (info.getChecksumMode() != null) {
                String cs = info.getChecksumMode();
                if (cs.equalsIgnoreCase("add")) {
                    code39.setChecksumMode(ChecksumMode.CP_ADD);
                } else if (cs.equalsIgnoreCase("auto")) {
                    code39.setChecksumMode(ChecksumMode.CP_AUTO);
                } else if (cs.equalsIgnoreCase("check")) {
                    code39.setChecksumMode(ChecksumMode.CP_CHECK);
                } else if (cs.equalsIgnoreCase("ignore")) {
                    code39.setChecksumMode(ChecksumMode.CP_IGNORE);
                }
            }
            if (info.getDisplayChecksum() != null) {
                code39.setDisplayChecksum(Boolean.TRUE.equals(info.getDisplayChecksum()));
            }
            if (info.getDisplayStartStop() != null) {
                code39.setDisplayStartStop(Boolean.TRUE.equals(info.getDisplayStartStop()));
            }
            if (info.getIntercharGapWidth() != null) {
                code39.setIntercharGapWidth(info.getIntercharGapWidth());
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                // The canvas arguments make the output a PNG at the info's DPI, drawn as a
                // black-and-white TYPE_BYTE_BINARY image without antialiasing and turned by the
                // info's orientation.
                BitmapCanvasProvider canvas = new BitmapCanvasProvider(
                        byteArrayOutputStream, 
                        "image/png", 
                        info.getDpi(), 
                        BufferedImage.TYPE_BYTE_BINARY, 
                        false, 
                        info.getOrientation());
                code39.generateBarcode(canvas, info.getBarcodeValue());
                canvas.finish();
                return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            } finally {
                byteArrayOutputStream.close();
            }
        } catch (Exception e) {
            // Any failure while configuring or drawing, such as a value the bean cannot encode, is
            // rethrown as a BarcodeException that keeps the original exception as its cause.
            throw new BarcodeException("Error generating image "+e.getMessage(), e, null);
        }
    }
}
