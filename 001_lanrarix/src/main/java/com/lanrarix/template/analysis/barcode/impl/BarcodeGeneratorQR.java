/*
 * Turns QR barcode info into a PNG image with ZXing. generate accepts only BarcodeInfoQR. It
 * builds hints for the error correction level and the character set, converts the millimetre
 * height to pixels at the info's DPI, and encodes a square matrix of that side. It then writes the
 * matrix to an in-memory PNG and returns that as a stream. Any exception during encoding or
 * writing is wrapped in a BarcodeException.
 */
package com.lanrarix.template.analysis.barcode.impl;

import com.lanrarix.template.analysis.barcode.BarcodeException;
import com.lanrarix.template.analysis.barcode.BarcodeGenerator;
import com.lanrarix.template.analysis.barcode.BarcodeInfo;
import com.lanrarix.template.analysis.barcode.BarcodeInfoQR;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.EnumMap;
import java.util.Map;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.client.j2se.MatrixToImageWriter;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

/**
 * Renders a QR code with ZXing as a square PNG whose side is the barcode height at the barcode's
 * DPI.
 */
public class BarcodeGeneratorQR implements BarcodeGenerator {

    public InputStream generate(BarcodeInfo bcInfo) throws BarcodeException {
        if (!(bcInfo instanceof BarcodeInfoQR)) {
            // Other info types are rejected before the cast below.
            throw new BarcodeException("Program error - expected QR code info but got ["+bcInfo.getClass().getName(), null);
        }
        BarcodeInfoQR info = (BarcodeInfoQR) bcInfo;
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
            // ErrorCorrectionLevel.valueOf accepts only the enum names L, M, Q or H; any other
            // string throws and is wrapped by the catch below.
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.valueOf(info.getErrorCorrectionLevel()));
            hints.put(EncodeHintType.CHARACTER_SET, info.getEncoding());
            // height is in millimetres
            int size = (int) Math.round(info.getHeight() / 25.4 * info.getDpi());
            // For a height of 25.4 mm at 300 DPI, size is 25.4 / 25.4 * 300 = 300, so a 300 by 300
            // matrix is requested.
            BitMatrix matrix = new QRCodeWriter().encode(info.getBarcodeValue(), BarcodeFormat.QR_CODE,
                    size, size, hints);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            MatrixToImageWriter.writeToStream(matrix, "png", out);
            // The whole image is held in memory, so closing the returned stream releases no
            // outside resource.
            return new ByteArrayInputStream(out.toByteArray());
        } catch (Exception e) {
            throw new BarcodeException("Error generating image "+e.getMessage(), e, null);
        }
    }
}
