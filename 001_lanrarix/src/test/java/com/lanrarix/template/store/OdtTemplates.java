package com.lanrarix.template.store;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Builds small .odt templates for the tests: the given body XML inside office:text; fields are
 * plain-text fields between &lt;&lt; and &gt;&gt;.
 */
public final class OdtTemplates {

    private static final String NS = " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
            + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
            + " xmlns:style=\"urn:oasis:names:tc:opendocument:xmlns:style:1.0\""
            + " xmlns:table=\"urn:oasis:names:tc:opendocument:xmlns:table:1.0\""
            + " xmlns:fo=\"urn:oasis:names:tc:opendocument:xmlns:xsl-fo-compatible:1.0\" office:version=\"1.2\"";

    private OdtTemplates() {
    }

    /** mimetype (stored, first), content.xml, styles.xml, meta.xml, META-INF/manifest.xml. */
    public static byte[] odt(String body) throws IOException {
        return odt("", body);
    }

    /** As odt(body), with the given automatic styles in content.xml. */
    public static byte[] odt(String automaticStyles, String body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mimetype = "application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII);
            ZipEntry entry = new ZipEntry("mimetype");
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mimetype);
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            put(zip, "content.xml", xml + "<office:document-content" + NS + "><office:automatic-styles>" + automaticStyles
                    + "</office:automatic-styles><office:body><office:text>"
                    + body + "</office:text></office:body></office:document-content>");
            put(zip, "styles.xml", xml + "<office:document-styles" + NS + "><office:styles/><office:automatic-styles/>"
                    + "<office:master-styles><style:master-page style:name=\"Standard\"/></office:master-styles></office:document-styles>");
            put(zip, "meta.xml", xml + "<office:document-meta" + NS + "><office:meta/></office:document-meta>");
            put(zip, "META-INF/manifest.xml", xml
                    + "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\">"
                    + "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
                    + "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>"
                    + "</manifest:manifest>");
        }
        return bytes.toByteArray();
    }

    /** A paragraph holding the plain-text field name. */
    public static String field(String name) {
        return "<text:p>&lt;&lt;" + name + "&gt;&gt;</text:p>";
    }

    private static void put(ZipOutputStream zip, String name, String text) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }
}
