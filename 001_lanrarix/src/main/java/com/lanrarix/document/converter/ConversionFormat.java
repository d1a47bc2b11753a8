package com.lanrarix.document.converter;

import com.lanrarix.util.Equivalence;
import com.lanrarix.util.StringUtilities;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Enumerates the supported conversion formats.
 * <p>
 * Objects in this class are constant for each supported conversion format.
 * </p>
 * 
 */
public class ConversionFormat implements Serializable
{

    // this maps extension name to ConversionFormat
    private static final HashMap EXTENSION_LOOKUP_MAP = new HashMap();

    // ALL_FORMATS holds every constant; a copy is returned by getAllFormats().
    private static final HashSet ALL_FORMATS = new HashSet();

    /** Adobe Acrobat PDF format. */
    public static final ConversionFormat FORMAT_PDF = new ConversionFormat(
            "PDF", "pdf");

    /** MS Word 97 format. */
    public static final ConversionFormat FORMAT_WORD = new ConversionFormat(
            "WORD97", "doc");

    /** MS Word 2003 XML format. */
    public static final ConversionFormat FORMAT_WORD_XML = new ConversionFormat(
            "WORD2003XML", "xml");

    /** MS Word DOCX format. */
    public static final ConversionFormat FORMAT_DOCX = new ConversionFormat(
            "DOCX", "docx");

    /** Open Office ODT format. */
    public static final ConversionFormat FORMAT_ODT = new ConversionFormat(
            "ODT", "odt", "odf");

    /** Open Office Flat ODT format. */
    public static final ConversionFormat FORMAT_FODT = new ConversionFormat(
            "FODT", "fodt");

    /** RTF format. */
    public static final ConversionFormat FORMAT_RTF = new ConversionFormat(
            "RTF", "rtf");

    /** HTML format. */
    public static final ConversionFormat FORMAT_HTML = new ConversionFormat(
            "HTML", "html", "htm");

    /** XHTML format. */
    public static final ConversionFormat FORMAT_XHTML = new ConversionFormat(
            "XHTML", "xhtml", "xhtm");

    /** Plain Text format. */
    public static final ConversionFormat FORMAT_TEXT = new ConversionFormat(
            "TEXT", "txt", "text");

    /** MS Excel XLS format. */
    public static final ConversionFormat FORMAT_XLS = new ConversionFormat(
            "XLS", "xls");

    /** MS Excel XLSX format. */
    public static final ConversionFormat FORMAT_XLSX = new ConversionFormat(
            "XLSX", "xlsx");

    /** MS Powerpoint PPT format. */
    public static final ConversionFormat FORMAT_PPT = new ConversionFormat(
            "PPT", "ppt");

    /** Open Office ODG format. */
    public static final ConversionFormat FORMAT_ODG = new ConversionFormat(
            "ODG", "odg");

    /** Open Office ODS format. */
    public static final ConversionFormat FORMAT_ODS = new ConversionFormat(
            "ODS", "ods");

    /** Open Office ODP format. */
    public static final ConversionFormat FORMAT_ODP = new ConversionFormat(
            "ODP", "odp");

    /** PNG Image format. */
    public static final ConversionFormat FORMAT_PNG = new ConversionFormat(
            "PNG", "png");

    /** JPEG Image format. */
    public static final ConversionFormat FORMAT_JPG = new ConversionFormat(
            "JPG", "jpg");

    /** CSV format. */
    public static final ConversionFormat FORMAT_CSV = new ConversionFormat(
            "CSV", "csv");

    /**
     * Format name.
     */
    private final String format;

    /**
     * Extension, including "."
     */
    private final String extension;

    /**
     * Alternate extenison, includes "."
     */
    private final String alternateExtension;

    /**
     * Construct with format name and extensoin name.
     * 
     * @param format name of format
     * @param extension extension for format
     */
    private ConversionFormat(String format, String extension)
    {
        this(format, extension, null);
    }

    /**
     * Constructs with format name, extension and alternate.
     * 
     * @param format the format name
     * @param extension the extension
     * @param alternateExtension an alternate extension, or null
     */
    private ConversionFormat(String format, String extension, String alternateExtension)
    {
        this.format = format;
        // Stored with the leading dot for the endsWith checks, while the lookup map is keyed by
        // the bare extension, e.g. "pdf" is stored as ".pdf" but registered as "pdf".
        this.extension = "." + extension;
        this.alternateExtension = alternateExtension == null ? null : "."
                + alternateExtension;
        // Each constant registers itself while the class initializes, so EXTENSION_LOOKUP_MAP and
        // ALL_FORMATS must stay declared above the constants; static initializers run in textual
        // order and the collections would otherwise still be null here.
        addExtensionLookup(extension);
        addExtensionLookup(alternateExtension);
        ALL_FORMATS.add(this);
    }

    /**
     * Internal use: add an extension
     * 
     * @param extension for this conversion format
     */
    private void addExtensionLookup(String extension)
    {
        if (extension != null)
        {
            extension = extension.toLowerCase();
            if (EXTENSION_LOOKUP_MAP.containsKey(extension))
            {
                // Two constants sharing an extension, in any letter case, fail class
                // initialization, so a new constant needs an unused extension and alternate.
                throw new IllegalArgumentException("KEY:" + extension
                        + " is already assigned.");
            }
            EXTENSION_LOOKUP_MAP.put(extension, this);
        }
    }

    /**
     * Get the format name.
     * 
     * @return format name
     */
    public String getFormatName()
    {
        return this.format;
    }

    /**
     * Get the conversion format for a given file name.
     * 
     * @param fileName to test
     * @return ConversionFormat or null if not found
     */
    public static ConversionFormat getFormatForFileName(String fileName)
    {
        ConversionFormat format = null;
        // extract extn
        if (fileName != null)
        {
            String extn = null;
            int lastDotIdx = fileName.lastIndexOf('.');
            if (lastDotIdx != -1)
            {
                // assume we have a real extension unless it is just a filename
                // with dot at the end (file.)
                if (lastDotIdx < (fileName.length() - 2))
                {
                    extn = (fileName.substring(lastDotIdx + 1));
                }
            }
            // lookup in the alias map
            format = getFormat(extn);
        }
        return format;
    }

    /**
     * Get the conversion format for the given extension
     * 
     * @param extn to test
     * @return ConversionFormat or null if not found
     */
    public static ConversionFormat getFormat(String extn)
    {
        ConversionFormat format = null;
        // lookup in the alias map
        if (extn != null)
        {
            // Lookup ignores case because keys were lowercased on registration, so "PDF" finds
            // FORMAT_PDF.
            extn = extn.toLowerCase();
            format = (ConversionFormat) EXTENSION_LOOKUP_MAP.get(extn);
        }
        return format;
    }

    /**
     * Get a series of formats from a string.
     * 
     * @param extns a comma separated list of extensions (without dot prefix)
     * @return an array of ConversionFormats.
     */
    public static ConversionFormat[] getFormatArray(String extns)
    {
        ConversionFormat[] result = null;
        if (!StringUtilities.isEmpty(extns))
        {
            String formats[] = extns.split(",");
            if (formats.length > 0)
            {
                result = new ConversionFormat[formats.length];
                for (int i = 0; i < formats.length; i++)
                {
                    // Each item is trimmed, so "pdf, doc" gives FORMAT_PDF then FORMAT_WORD; an
                    // unknown extension leaves a null element, keeping the array one slot per
                    // comma-separated item.
                    result[i] = getFormat(formats[i].trim());
                }
            }
        }
        return result;
    }

    /**
     * Does a given file name have the correct extension for the format?
     * 
     * @param name file name to check
     * @param format to check for
     * @return true if matches.
     */
    public static boolean hasCorrectExtension(String name, ConversionFormat format)
    {
        boolean matches = false;
        if (name != null && format != null)
        {
            // Only the name is lowercased; this works because every constant's extension is
            // lowercase, so "Report.PDF" ends with ".pdf".
            name = name.toLowerCase();
            String formatExt = format.getExtension();
            if (name.endsWith(formatExt))
                matches = true;
            else
            {
                String altExt = format.getAlternateExtension();
                // Formats without an alternate have null here and match on the primary extension
                // only.
                if (altExt != null && name.endsWith(altExt))
                {
                    matches = true;
                }
            }
        }
        return matches;
    }

    /**
     * Get the extension, including the ".".
     * 
     * @return the extension.
     */
    public String getExtension()
    {
        return extension;
    }

    /**
     * Get an alternate extension, including the dot.
     * 
     * @return an alternate extension or null
     * @see #hasCorrectExtension(java.lang.String, ConversionFormat)
     */
    public String getAlternateExtension()
    {
        return alternateExtension;
    }

    /**
     * Check whether the filename matches this conversion format's extension
     * 
     * @param fileName the name of the file to test
     * @param format to check for.
     * @return true if the extension matches the format for this converter
     */
    public static boolean fileNameMatchesFormat(String fileName,
            ConversionFormat format)
    {
        ConversionFormat fileNameFormat = getFormatForFileName(fileName);
        // Compares by format name through equals, not by the extension text in the file name.
        return fileNameFormat != null
                && format != null
                && fileNameFormat.equals(format);
    }

    // Returns a copy of all the constant static values.
    // It is package private.
    static Set getAllFormats()
    {
        // A copy, so callers cannot add to or remove from the set of constants.
        return new HashSet(ALL_FORMATS);
    }

    /**
     * @return the hashcode of the format name.
     */
    public int hashCode()
    {
        // Hash and equals both use only the format name, so they stay consistent with each other.
        return (format == null ? 0 : format.hashCode());
    }

    /**
     * Equals the format names.
     */
    public boolean equals(Object other)
    {
        return other instanceof ConversionFormat
               && Equivalence.equivalentObjects(this.format,
                       ((ConversionFormat) other).format);
    }

    /**
     * @return debug information.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        // The identity hash tells instances apart in debug output, since equals ignores identity.
        sb.append("ConversionFormat@").append(
                System.identityHashCode(this)).append("[");
        sb.append(format).append(",");
        sb.append(extension).append(",");
        sb.append(alternateExtension == null ? "" : alternateExtension);
        sb.append("]");
        return sb.toString();
    }

}
