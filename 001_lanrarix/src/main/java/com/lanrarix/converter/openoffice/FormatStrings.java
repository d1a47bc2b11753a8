/*
 * Builds, once at class load, a fixed table from each supported ConversionFormat to the name of
 * the office export filter that produces it, and answers lookups from that table. The table covers
 * text, spreadsheet, drawing and presentation filters, plus image and CSV exports. The plain-text
 * entry is chosen by a property when the class initialises: encoded text unless that property is
 * set to false.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.util.DMProperties;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps conversion formats to the names of the office export filters.
 */
public class FormatStrings {

    /**
     * Read by outputEncodedText, which treats an unset property as true.
     */
    public static final String PROP_ENCODED_TEXT_OUTPUT = "lanrarix.converter.format.txt.encoded.enabled";

    private static final String UNO_PDF = "writer_pdf_Export";
    private static final String UNO_ODT = "writer8";
    private static final String UNO_ODT_FLAT = "OpenDocument Text Flat XML";
    private static final String UNO_WORD_97 = "MS Word 97";
    private static final String UNO_RTF = "Rich Text Format";
    private static final String UNO_WORD_2003_XML = "MS Word 2003 XML";
    private static final String UNO_WORD_2007_XML = "MS Word 2007 XML";
    private static final String UNO_HTML = "HTML (StarWriter)";
    private static final String UNO_XHTML = "XHTML Writer File";
    private static final String UNO_TEXT = "Text";
    private static final String UNO_TEXT_ENCODED = "Text (encoded)";

    /**
     * Keyed by ConversionFormat and valued by filter name; it is written only in the static block
     * below and only read afterwards.
     */
    private static final Map FORMAT_LOOKUP = new HashMap();

    static {
        FORMAT_LOOKUP.put(ConversionFormat.FORMAT_PDF, UNO_PDF);
        FORMAT_LOOKUP.put(ConversionFormat.FORMAT_WORD, UNO_WORD_97);
        FORMAT_LOOKUP.put(ConversionFormat.FORMAT_WORD_XML, UNO_WORD_2003_XML);
        FORMAT_LOOKUP.put(ConversionFormat.FORMAT_DOCX, UNO_WORD_2007_XML);
        FORMAT_LOOKUP.put(ConversionFormat.FORMAT_ODT, UNO_ODT);
        FORMAT_LOOKUP.put(ConversionFormat.FORMAT_FODT, UNO_ODT_FLAT);
        FORMAT_LOOKUP.put(ConversionFormat.FORMAT_RTF, UNO_RTF);
        FORMAT_LOOKUP.put(ConversionFormat.FORMAT_HTML, UNO_HTML);
        FORMAT_LOOKUP.put(ConversionFormat.FORMAT_XHTML, UNO_XHTML);
        // Decided once at class load, so changing the property later changes what
        // outputEncodedText returns but not this table entry.
        if (outputEncodedText()) {
            FORMAT_LOOKUP.put(ConversionFormat.FORMAT_TEXT, UNO_TEXT_ENCODED);
        } else {
            FORMAT_LOOKUP.put(ConversionFormat.FORMAT_TEXT, UNO_TEXT);
        }
        FORMAT_LOOKUP.put(ConversionFormat.FORMAT_ODS, "calc8");
        FORMAT_LOOKUP.put(ConversionFormat.FORMAT_XLS, "MS Excel 97");
        FORMAT_LOOKUP.put(ConversionFormat.FORMAT_XLSX, "Calc MS Excel 2007 XML"); // XLSX uses the Excel 2007 XML filter
        FORMAT_LOOKUP.put(ConversionFormat.FORMAT_PPT, "MS PowerPoint 97");
        FORMAT_LOOKUP.put(ConversionFormat.FORMAT_ODG, "draw8");
        FORMAT_LOOKUP.put(ConversionFormat.FORMAT_ODP, "impress8");

        FORMAT_LOOKUP.put(ConversionFormat.FORMAT_JPG, "writer_jpg_Export");
        FORMAT_LOOKUP.put(ConversionFormat.FORMAT_PNG, "writer_png_Export");
        FORMAT_LOOKUP.put(ConversionFormat.FORMAT_CSV, "Text - txt - csv (StarCalc)");
    }

    /**
     * Returns null for any format that was not put in the table above, so callers get no filter
     * name for it.
     */
    public static String getFormatString(ConversionFormat format) {
        return (String) FORMAT_LOOKUP.get(format);
    }

    /**
     * Reads the property again on every call rather than using the value captured for the table.
     */
    public static boolean outputEncodedText() {
        return DMProperties.getBoolean(PROP_ENCODED_TEXT_OUTPUT, true);
    }

}
