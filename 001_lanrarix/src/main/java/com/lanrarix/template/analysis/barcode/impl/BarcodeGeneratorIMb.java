/*
 * Renders a USPS Intelligent Mail four-state barcode from a BarcodeInfoIMb as a PNG stream.
 * setCommonSettings applies the shared size, quiet zone and font settings. The IMb checksum mode,
 * gap width, track height and ascender height are then applied only when present. The configured
 * bean draws onto a bitmap canvas backed by a byte buffer, and the encoded bytes come back wrapped
 * in a ByteArrayInputStream.
 */
package com.lanrarix.template.analysis.barcode.impl;

import com.lanrarix.template.analysis.barcode.BarcodeException;
import com.lanrarix.template.analysis.barcode.BarcodeInfo;
import com.lanrarix.template.analysis.barcode.BarcodeInfoIMb;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.krysalis.barcode4j.ChecksumMode;
import org.krysalis.barcode4j.impl.fourstate.USPSIntelligentMailBean;
import org.krysalis.barcode4j.output.bitmap.BitmapCanvasProvider;

public class BarcodeGeneratorIMb extends BasicBarcodeGenerator {

    /* (non-Javadoc)
     * @see com.lanrarix.template.analysis.barcode.BarcodeGenerator#generate(com.lanrarix.template.analysis.barcode.BarcodeInfo)
     */
    @Override
    public InputStream generate(BarcodeInfo bcInfo) throws BarcodeException {
        // A wrong info subclass is rejected before any drawing, and the message names the class
        // actually received.
        if (!(bcInfo instanceof BarcodeInfoIMb)) {
            throw new BarcodeException("Program error - expected IMb info but got ["+bcInfo.getClass().getName(), null);
        }
        try {
            BarcodeInfoIMb info = (BarcodeInfoIMb) bcInfo;
            
            USPSIntelligentMailBean imb = new USPSIntelligentMailBean();
            super.setCommonSettings(info, imb);

            // This uses the same mapping as the other generators: the name is compared ignoring
            // case against add, auto, check and ignore, and an unrecognised name leaves the
            // checksum mode unchanged.
            if (info.getChecksumMode() != null) {
                String cs = info.getChecksumMode();
                if (cs.equalsIgnoreCase("add")) {
                    imb.setChecksumMode(ChecksumMode.CP_ADD);
                } else if (cs.equalsIgnoreCase("auto")) {
                    imb.setChecksumMode(ChecksumMode.CP_AUTO);
                } else if (cs.equalsIgnoreCase("check")) {
                    imb.setChecksumMode(ChecksumMode.CP_CHECK);
                } else if (cs.equalsIgnoreCase("ignore")) {
                    imb.setChecksumMode(ChecksumMode.CP_IGNORE);
                }
            }
            if (info.getIntercharGapWidth() != null) {
                imb.setIntercharGapWidth(info.getIntercharGapWidth());
            }
            // Track and ascender heights are set only when the info supplies them, so a null keeps
            // whatever the bean held after setCommonSettings.
            if (info.getTrackHeight() != null) {
                imb.setTrackHeight(info.getTrackHeight());
            }
            if (info.getAscenderHeight() != null) {
                imb.setAscenderHeight(info.getAscenderHeight());
            }
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            try {
                BitmapCanvasProvider canvas = new BitmapCanvasProvider(
                        byteArrayOutputStream, 
                        "image/png", 
                        info.getDpi(), 
                        BufferedImage.TYPE_BYTE_BINARY, 
                        false, 
                        info.getOrientation());
                imb.generateBarcode(canvas, info.getBarcodeValue());
                canvas.finish();
                // toByteArray copies the finished PNG, so the returned stream stays readable after
                // the buffer is closed below.
                return new ByteArrayInputStream(byteArrayOutputStream.toByteArray());
            } finally {
                byteArrayOutputStream.close();
            }
        } catch (Exception e) {
            throw new BarcodeException("Error generating image "+e.getMessage(), e, null);
        }
    }
}
