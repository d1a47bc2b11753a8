/*
 * Renders the dummy data JSON built by its parent processor as indented XML under a "data" root
 * element. toString converts the inherited jsonRoot with the org.json XML converter, then
 * reformats the text through a JAXP identity transformer that indents by two spaces, omits the XML
 * declaration and resolves every URI to an empty source. Any failure yields null.
 */
package com.lanrarix.template.analysis.structure;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONObject;
import org.json.XML;

public class XMLDummyDataTemplateStructureProcessor extends JSONDummyDataTemplateStructureProcessor {

    /**
     * @return XML represented by this processor
     * @see java.lang.Object#toString()
     */
    public String toString() {
        // jsonRoot is the parent's JSON tree; the text reflects its state at the time of the call.
        return jsonToXml(jsonRoot);
    }

    /**
     * Any exception from conversion or formatting is swallowed and gives null.
     */
    private String jsonToXml(JSONObject json) {
        try {
            String xml = XML.toString(json, "data");
            return formatXml(xml);
        } catch (Exception e) {
            //ignore
            return null;
        }
    }

    private static String formatXml(String xml) throws TransformerFactoryConfigurationError, UnsupportedEncodingException,
            TransformerException {
        // newTransformer with no stylesheet gives an identity copy, used here only to re-serialise
        // with indentation.
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        // Indent width uses the Apache xalan-specific property, which sets two spaces per level.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        transformer.setURIResolver(new NoExternalEntitiesAllowedResolver());
        StreamResult result = new StreamResult(new StringWriter());
        // The text is encoded as UTF-8 bytes so the parser reads it back in that encoding.
        Source source = new StreamSource(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        transformer.transform(source, result);
        //expand an empty data element into an open and close pair
        String xmlString = result.getWriter().toString();
        // The empty root is matched with no newline, CRLF or LF, since the serialiser's line
        // ending depends on the platform.
        if ("<data/>".equals(xmlString) || "<data/>\r\n".equals(xmlString) || "<data/>\n".equals(xmlString)) {
            xmlString = "<data>\n</data>\n";
        }
        return xmlString;
    }

    private static class NoExternalEntitiesAllowedResolver implements URIResolver {

        /**
         * Ignores href and base and returns an empty stream for every request.
         */
        public Source resolve(String href, String base) throws TransformerException {
            Source blankSource = new StreamSource(new ByteArrayInputStream("".getBytes()));
            return blankSource;
        }

    }

}
