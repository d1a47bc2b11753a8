/*
 * Builds a small OpenDocument text package in memory, unzips it, and runs the content, style, meta
 * and manifest analysers over its parts in the order the helper analyse uses. The tests then check
 * the sections, fields, expressions and barcode image that the analysis finds. The same analysis
 * feeds a structure extractor that writes a JSON outline plus JSON and XML sample data;
 * PopulatorFactory is initialised around that test and released in finally. Other tests drive the
 * expression evaluator directly with a map-backed variable resolver, and render Code 128 and QR
 * code values to PNG images whose pixel sizes are checked.
 */
package com.lanrarix.template.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanrarix.template.analysis.barcode.BarcodeGeneratorFactory;
import com.lanrarix.template.analysis.barcode.BarcodeInfo;
import com.lanrarix.template.analysis.barcode.BarcodeInfoFactory;
import com.lanrarix.template.analysis.barcode.BarcodeType;
import com.lanrarix.template.analysis.jeval.Evaluator;
import com.lanrarix.template.analysis.openoffice.ODFContentAnalyzer;
import com.lanrarix.template.analysis.openoffice.ODFManifestAnalyzer;
import com.lanrarix.template.analysis.openoffice.ODFMetaAnalyzer;
import com.lanrarix.template.analysis.openoffice.ODFStyleAnalyzer;
import com.lanrarix.template.analysis.openoffice.ODFTemplateAnalysis;
import com.lanrarix.template.analysis.openoffice.expression.LanrarixExpression;
import com.lanrarix.template.analysis.structure.JSONDummyDataTemplateStructureProcessor;
import com.lanrarix.template.analysis.structure.SimpleJSONTemplateStructureProcessor;
import com.lanrarix.template.analysis.structure.TemplateStructureExtractor;
import com.lanrarix.template.analysis.structure.XMLDummyDataTemplateStructureProcessor;
import com.lanrarix.template.population.PopulatorFactory;
import com.lanrarix.util.properties.SimplePropertiesProvider;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sourceforge.jeval.EvaluationException;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/**
 * Template analysis, structure, expressions and barcodes on an .odt the test makes itself. Fields
 * are plain-text fields between &lt;&lt; and &gt;&gt;.
 */
class TemplateAnalysisJobsTest {

    /**
     * Namespace declarations shared by the root elements of content.xml, styles.xml and meta.xml,
     * so each part parses with the office, text, drawing, svg and xlink prefixes the body and
     * frames use.
     */
    private static final String NS = " xmlns:office=\"urn:oasis:names:tc:opendocument:xmlns:office:1.0\""
            + " xmlns:text=\"urn:oasis:names:tc:opendocument:xmlns:text:1.0\""
            + " xmlns:draw=\"urn:oasis:names:tc:opendocument:xmlns:drawing:1.0\""
            + " xmlns:svg=\"urn:oasis:names:tc:opendocument:xmlns:svg-compatible:1.0\""
            + " xmlns:xlink=\"http://www.w3.org/1999/xlink\" office:version=\"1.2\"";

    /**
     * Template body: a name field, a repeat over items holding a title field, a conditional whose
     * expression is total > 100 closed by an empty es_ marker, an expression field, a barcode
     * field and an image frame named img_code. The markers are escaped as &lt;&lt; and &gt;&gt;
     * because they sit in XML text; the content test expects the frame to come out as an image
     * with lookup name code and type Code 128.
     */
    private static final String BODY = "<text:p>Dear &lt;&lt;name&gt;&gt;</text:p>"
            + "<text:p>&lt;&lt;rs_items&gt;&gt;</text:p><text:p>&lt;&lt;title&gt;&gt;</text:p><text:p>&lt;&lt;es_items&gt;&gt;</text:p>"
            + "<text:p>&lt;&lt;cs_{total &gt; 100}&gt;&gt;</text:p><text:p>Big order</text:p><text:p>&lt;&lt;es_&gt;&gt;</text:p>"
            + "<text:p>&lt;&lt;{round(total, 1)}&gt;&gt;</text:p>"
            + "<text:p>&lt;&lt;barcode:code:code128&gt;&gt;</text:p>"
            + "<text:p><draw:frame draw:name=\"img_code\" text:anchor-type=\"as-char\" svg:width=\"4cm\" svg:height=\"1cm\">"
            + "<draw:image xlink:href=\"Pictures/code.png\" xlink:type=\"simple\"/></draw:frame></text:p>";

    /**
     * The manifest lists only the root and content.xml; the content test expects the analysis to
     * report the picture insertion point as the character offset of the closing manifest tag in
     * this text.
     */
    private static final String MANIFEST = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
            + "<manifest:manifest xmlns:manifest=\"urn:oasis:names:tc:opendocument:xmlns:manifest:1.0\">"
            + "<manifest:file-entry manifest:full-path=\"/\" manifest:media-type=\"application/vnd.oasis.opendocument.text\"/>"
            + "<manifest:file-entry manifest:full-path=\"content.xml\" manifest:media-type=\"text/xml\"/>"
            + "</manifest:manifest>";

    /** mimetype (stored, first), content.xml, styles.xml, meta.xml, META-INF/manifest.xml. */
    private static byte[] odt() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            byte[] mimetype = "application/vnd.oasis.opendocument.text".getBytes(StandardCharsets.US_ASCII);
            ZipEntry entry = new ZipEntry("mimetype");
            // The mimetype entry goes first and uncompressed; a STORED entry must carry its size
            // and CRC-32 before putNextEntry, or ZipOutputStream throws a ZipException.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(mimetype.length);
            CRC32 crc = new CRC32();
            crc.update(mimetype);
            entry.setCrc(crc.getValue());
            zip.putNextEntry(entry);
            zip.write(mimetype);
            String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            // content.xml wraps BODY in the standard document-content, body and text elements.
            put(zip, "content.xml", xml + "<office:document-content" + NS + "><office:body><office:text>" + BODY
                    + "</office:text></office:body></office:document-content>");
            // styles.xml and meta.xml are empty shells, so the style and meta analysers get
            // well-formed parts with nothing in them.
            put(zip, "styles.xml", xml + "<office:document-styles" + NS
                    + "><office:styles/><office:automatic-styles/><office:master-styles/></office:document-styles>");
            put(zip, "meta.xml", xml + "<office:document-meta" + NS + "><office:meta/></office:document-meta>");
            put(zip, "META-INF/manifest.xml", MANIFEST);
        }
        // toByteArray runs after try-with-resources has closed the ZipOutputStream, which writes
        // the central directory; reading the bytes inside the block would give an incomplete
        // archive.
        return bytes.toByteArray();
    }

    /**
     * Adds a deflated entry holding UTF-8 text; the next putNextEntry or the final close ends the
     * entry, so no closeEntry call is needed.
     */
    private static void put(ZipOutputStream zip, String name, String text) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Reads every entry of an archive into a map from entry name to bytes; readAllBytes on a
     * ZipInputStream stops at the end of the current entry. A repeated name would keep only its
     * last bytes.
     */
    private static Map<String, byte[]> unzip(byte[] zipBytes) throws Exception {
        Map<String, byte[]> parts = new HashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(zipBytes))) {
            for (ZipEntry e = zip.getNextEntry(); e != null; e = zip.getNextEntry()) {
                parts.put(e.getName(), zip.readAllBytes());
            }
        }
        return parts;
    }

    /** Analyses the parts as the analysing store does: content, styles, meta, manifest. */
    private static ODFTemplateAnalysis analyse() throws Exception {
        Map<String, byte[]> parts = unzip(odt());
        SimplePropertiesProvider props = new SimplePropertiesProvider();
        ODFContentAnalyzer content = new ODFContentAnalyzer();
        // Each analyser reads one part with the same arguments: the field markers << and >>, the
        // same two flags and the same property provider.
        ODFTemplateAnalysis analysis = content.process(new ByteArrayInputStream(parts.get("content.xml")), true, "<<", ">>",
                false, props);
        // The style analyser is given the styles the content pass collected for promotion and its
        // list styles of interest, so content must be processed before styles.
        ODFStyleAnalyzer styles = new ODFStyleAnalyzer();
        styles.setStylesToPromoteToStylesXml(content.getStylesToPromoteToStylesXml());
        styles.setListStylesOfInterest(content.getListStylesOfInterest());
        analysis.setStyleAnalysis(styles.process(new ByteArrayInputStream(parts.get("styles.xml")), true, "<<", ">>", false, props));
        analysis.setMetaAnalysis(new ODFMetaAnalyzer().process(new ByteArrayInputStream(parts.get("meta.xml")), true, "<<", ">>",
                false, props));
        // Only the manifest analysis is taken from the manifest analyser's result; it is attached
        // to the content analysis, which is what analyse returns.
        analysis.setManifestAnalysis(new ODFManifestAnalyzer().process(new ByteArrayInputStream(parts.get("META-INF/manifest.xml")),
                true, "<<", ">>", false, props).getManifestAnalysis());
        return analysis;
    }

    /**
     * Depth-first, pre-order search that returns the first section which is an instance of type,
     * the given section included; a null sub-section array counts as a leaf, and null comes back
     * when nothing matches.
     */
    private static TemplateSection find(TemplateSection section, Class<?> type) {
        if (type.isInstance(section)) {
            return section;
        }
        TemplateSection[] subs = section.getSubSections();
        for (int i = 0; subs != null && i < subs.length; i++) {
            TemplateSection found = find(subs[i], type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    void contentAnalysisHasTheSectionsAndFields() throws Exception {
        ODFTemplateAnalysis analysis = analyse();
        assertFalse(analysis.hasTemplateErrors());

        TemplateField[] fields = analysis.getFields();
        // Exactly three fields: name, title and the expression field, so the repeat, end,
        // conditional and barcode markers are not among them.
        assertEquals(3, fields.length);
        assertEquals("name", fields[0].getFieldName());
        assertEquals("title", fields[1].getFieldName());
        assertEquals("round(total, 1)", fields[2].getParsedFieldDetails().getExpression().getExpressionString());

        // The first top-level section is searched recursively; the repeat found under it is named
        // items, without its rs_ prefix, and its first field is title.
        TemplateSection root = analysis.getSections()[0];
        SimpleTemplateRepeatableSection items = (SimpleTemplateRepeatableSection) find(root, SimpleTemplateRepeatableSection.class);
        assertEquals("items", items.getSectionName());
        assertEquals("title", ((TemplateField) find(items, TemplateField.class)).getFieldName());
        // The conditional's expression is read without the cs_ prefix and the braces.
        TemplateSection condition = find(root, SimpleTemplateConditionalSection.class);
        assertEquals("total > 100", condition.getParsedFieldDetails().getExpression().getExpressionString());

        SimpleTemplateImage image = (SimpleTemplateImage) find(root, SimpleTemplateImage.class);
        assertEquals("code", image.getLookupName());
        assertEquals(BarcodeType.CODE_128, image.getBarcodeInfo().getType());

        // The offset is taken from a freshly built package, which matches because odt() always
        // writes the same MANIFEST text.
        String manifest = new String(unzip(odt()).get("META-INF/manifest.xml"), StandardCharsets.UTF_8);
        assertEquals(manifest.indexOf("</manifest:manifest>"), analysis.getManifestAnalysis().getPictureInsertionPoint());
    }

    @Test
    void structureAndSampleData() throws Exception {
        // the extractor reads expressions with the evaluator the populator factory provides
        PopulatorFactory.initialise(0);
        try {
            TemplateStructureExtractor extractor = new TemplateStructureExtractor(analyse());
            SimpleJSONTemplateStructureProcessor structure = new SimpleJSONTemplateStructureProcessor();
            extractor.process(structure);
            // Whitespace is stripped so the substring checks do not depend on indentation; this
            // also removes the spaces inside expression text, hence cs_{total>100}.
            String json = structure.toString().replaceAll("\\s", "");
            // The repeat lists its data reference items and contains the title field, which
            // carries fieldIdx 1 because name is field 0.
            assertTrue(json.contains("{\"type\":\"repeat\",\"repeatIdx\":0,\"text\":\"rs_items\",\"dataRefs\":[\"items\"],"
                    + "\"contains\":[{\"type\":\"field\",\"fieldIdx\":1,\"text\":\"title\",\"dataRefs\":[\"title\"]}]}"), json);
            // Both expressions name total as their only data reference, so round is treated as a
            // function and not as data.
            assertTrue(json.contains("\"text\":\"cs_{total>100}\",\"dataRefs\":[\"total\"]"), json);
            assertTrue(json.contains("\"text\":\"{round(total,1)}\",\"dataRefs\":[\"total\"]"), json);

            // The same extractor is reused for each processor; the JSON sample gets three
            // generated items, and the barcode field code gets the sample value bc1234.
            JSONDummyDataTemplateStructureProcessor jsonSample = new JSONDummyDataTemplateStructureProcessor();
            extractor.process(jsonSample);
            JSONObject sample = new JSONObject(jsonSample.toString());
            assertEquals(3, sample.getJSONArray("items").length());
            assertTrue(sample.getJSONArray("items").getJSONObject(0).has("title"));
            assertTrue(sample.has("name") && sample.has("total"));
            assertEquals("bc1234", sample.getString("code"));

            // The XML sample has root element data and one items element per generated item, three
            // in all, and a single total element even though two expressions use total.
            XMLDummyDataTemplateStructureProcessor xmlSample = new XMLDummyDataTemplateStructureProcessor();
            extractor.process(xmlSample);
            org.w3c.dom.Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xmlSample.toString().getBytes(StandardCharsets.UTF_8)));
            assertEquals("data", xml.getDocumentElement().getNodeName());
            assertEquals(3, xml.getElementsByTagName("items").getLength());
            assertEquals(1, xml.getElementsByTagName("total").getLength());
        } finally {
            // Released in finally so a failed assertion does not leave the factory initialised for
            // later tests.
            PopulatorFactory.release();
        }
    }

    @Test
    void expressionsWithBareNamesNullAndTemplateFunctions() throws Exception {
        // Map values carry their own quotes, as string literals in an expression; a name absent
        // from the map resolves to null through Map.get.
        Map<String, String> data = new HashMap<>();
        data.put("x", "'abc'");
        data.put("blank", "''");
        data.put("order.lines[0].qty", "'3'");
        // Results come back as strings, with true and false written as 1.0 and 0.0.
        Evaluator evaluator = LanrarixExpression.constructStandardEvaluator();
        evaluator.setVariableResolver(data::get);

        // x resolves to 'abc', so both tests hold and the result is 1.0; blank resolves to '' and
        // fails the second test, giving 0.0; missing is not in the map and compares equal to null.
        assertEquals("1.0", evaluator.evaluate("x != null && x != ''", false, true));
        assertEquals("0.0", evaluator.evaluate("blank != null && blank != ''", false, true));
        assertEquals("1.0", evaluator.evaluate("missing == null", false, true));
        // A dotted name with an index resolves as one key: order.lines[0].qty gives 3, 3 / 2 =
        // 1.5, rounded to one place 1.5.
        assertEquals("1.5", evaluator.evaluate("round(order.lines[0].qty / 2, 1)", false, true));
        // map returns 'yes sir' because x equals 'abc', and titleCase turns it into Yes Sir.
        assertEquals("Yes Sir", evaluator.evaluate("titleCase(map(x, 'abc', 'yes sir', 'no'))", false, true));
        // round of an unresolved name gives null, not an error; below, isBlank(missing) is true
        // and round(2.4) = 2 < 3, so the conjunction yields 1.0.
        assertNull(evaluator.evaluate("round(missing)", false, true));
        assertEquals("1.0", evaluator.evaluate("isBlank(missing) && round(2.4) < 3", false, true));

        // an unknown function is an error unless a function resolver supplies it
        assertThrows(EvaluationException.class, () -> evaluator.evaluate("custom(x)", false, true));
        // The parsing evaluator only collects operands: dotted and indexed names stay whole, the 1
        // inside the brackets is not an operand of its own, and the unknown function custom does
        // not throw while parsing.
        Evaluator parsing = LanrarixExpression.constructParsingEvaluator();
        parsing.parse("custom(a.b) > c[1] && d == null");
        Evaluator.LanrarixOperand[] operands = parsing.getOperands();
        assertEquals(3, operands.length);
        assertEquals("a.b", operands[0].getValue());
        assertEquals("c[1]", operands[1].getValue());
        assertEquals("d", operands[2].getValue());
    }

    @Test
    void functionResultsKeepTheirTextAndStillCompute() throws Exception {
        Map<String, String> data = new HashMap<>();
        data.put("d", "'2024-01-31'");
        data.put("x", "'a'");
        Evaluator evaluator = LanrarixExpression.constructStandardEvaluator();
        evaluator.setVariableResolver(data::get);
        // Each pair is an expression and its exact expected text. numFormat pads to the pattern,
        // so 5 with 000 gives 005, and cuts to the pattern's decimals, so 07.00125 with three
        // places gives 0007.001. round keeps the requested places as trailing zeros, map returns
        // 007 with its zeros kept, and ordinal, numToText and numToDollars spell values out.
        String[][] expressionsAndTexts = {{"numFormat('5','000')", "005"},
                {"numFormat('07.00125','0000.000','en_AU')", "0007.001"}, {"numFormat('1234.5','0.00')", "1234.50"},
                {"round(2.5,2)", "2.50"}, {"dateFormat(d,'yyyyMMdd','yyyy-MM-dd')", "20240131"},
                {"dateFormat(d,'yyyy','yyyy-MM-dd')", "2024"},
                {"dateDiff('2024-01-01',d,'days','yyyy-MM-dd')", "30"}, {"map(x,'a','007')", "007"},
                {"ordinal('111')", "111th"}, {"ordinal('9','long')", "ninth"}, {"numToText('0.5')", "zero point five"},
                {"numToDollars('1.5')", "one dollar and fifty cents"}};
        for (String[] expressionAndText : expressionsAndTexts) {
            // The expression is the assertion message, so a failure names its row.
            assertEquals(expressionAndText[1], evaluator.evaluate(expressionAndText[0], false, true), expressionAndText[0]);
        }
        // a host whose locale writes a decimal comma still gets a point
        Locale host = Locale.getDefault();
        // The default locale is changed and restored in finally, so the setting cannot leak into
        // later tests in the same JVM.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertEquals("2.50", evaluator.evaluate("round(2.5,2)", false, true));
        } finally {
            Locale.setDefault(host);
        }
        // arithmetic and comparisons on a function's result use its number
        assertEquals("5.0", evaluator.evaluate("round(2.5,2) * 2", false, true));
        assertEquals("1.0", evaluator.evaluate("dateDiff('2024-01-01',d,'days','yyyy-MM-dd') > 10", false, true));
    }

    @Test
    void code128AndQrCodeArePngImages() throws Exception {
        // defaults: 600 dpi, 10 mm high, 0.19 mm modules; 12345 takes 79 modules in Code 128
        assertPng(BarcodeType.CODE_128, "12345", 355, 236);
        assertPng(BarcodeType.QR_CODE, "https://example.com/x", 236, 236);
    }

    /**
     * Generates the barcode image for value and checks that bytes 1 to 3 of the PNG signature read
     * PNG, and that ImageIO decodes the image at the given pixel size.
     */
    private static void assertPng(BarcodeType type, String value, int width, int height) throws Exception {
        BarcodeInfo info = BarcodeInfoFactory.generate(type, value);
        byte[] png;
        // The generator's stream is closed by try-with-resources once all its bytes are read.
        try (InputStream in = BarcodeGeneratorFactory.getGenerator(type).generate(info)) {
            png = in.readAllBytes();
        }
        assertEquals("PNG", new String(png, 1, 3, StandardCharsets.US_ASCII));
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(png));
        assertEquals(width, image.getWidth());
        assertEquals(height, image.getHeight());
    }
}
