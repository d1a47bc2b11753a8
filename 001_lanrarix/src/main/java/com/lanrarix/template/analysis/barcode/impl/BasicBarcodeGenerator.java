/*
 * Holds the settings shared by the Code 128, Code 39, IMb, ITF-14 and PDF417 generators, each of
 * which calls setCommonSettings on its bean before applying its own options.
 */
package com.lanrarix.template.analysis.barcode.impl;

import com.lanrarix.template.analysis.barcode.BarcodeGenerator;
import com.lanrarix.template.analysis.barcode.BarcodeInfo;

import org.krysalis.barcode4j.HumanReadablePlacement;
import org.krysalis.barcode4j.impl.AbstractBarcodeBean;

public abstract class BasicBarcodeGenerator implements BarcodeGenerator {

    /**
     * Module width, quiet zone flag and height are always copied. Font size, quiet zone width and
     * vertical quiet zone height are copied only when non-null, so a null keeps the bean's value.
     * A non-zero font size such as 8 sets that size and leaves text placement alone.
     */
    protected void setCommonSettings(BarcodeInfo bcInfo, AbstractBarcodeBean bean) {
        bean.setModuleWidth(bcInfo.getModuleWidth());
        bean.doQuietZone(bcInfo.isDoQuietZone());
        bean.setHeight(bcInfo.getHeight());
        if (bcInfo.getFontSize() != null) {
            // a font size of zero hides the human readable text
            if(bcInfo.getFontSize().doubleValue()==0){
                bean.setMsgPosition(HumanReadablePlacement.HRP_NONE);
            }else{
                bean.setFontSize(bcInfo.getFontSize().doubleValue());
            } 
        }
        if (bcInfo.getQuietZoneWidth() != null) {
            bean.setQuietZone(bcInfo.getQuietZoneWidth());
        }
        if (bcInfo.getQuietZoneHeight() != null) {
            bean.setVerticalQuietZone(bcInfo.getQuietZoneHeight());
        }
    }
}
