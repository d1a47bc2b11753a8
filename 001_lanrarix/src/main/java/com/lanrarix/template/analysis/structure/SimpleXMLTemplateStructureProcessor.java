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

/**
 * A simple implementation of TemplateStructureProcessor which writes the
 * elements out as a nested tree structure in XML format. <br />
 * Inefficient as it works by generating and then processing an intermediate
 * JSON representation.
 * 
 */
public class SimpleXMLTemplateStructureProcessor extends
		SimpleJSONTemplateStructureProcessor {

	// ----------------------------------------------
	// Constructors
	// ----------------------------------------------

	public SimpleXMLTemplateStructureProcessor() {
		// The "element" key makes the JSON a parseable object rather than a bare array.
		// XML.toString then nests it under a "structure" root.
		super("element");
	}

	// ----------------------------------------------
	// Methods
	// ----------------------------------------------
	public String toString() {
		return jsonToXml(super.toString());
	}

	/**
	 * Any failure yields null, including JSON that does not parse because start() and finish()
	 * were never balanced.
	 */
	private String jsonToXml(String jsonString) {
		try {
			JSONObject job = new JSONObject(jsonString);
			String xml = XML.toString(job,
					"structure");
			return formatXml(xml);
		} catch (Exception e) {
			return null;
		}
	}

	private static String formatXml(String xml)
			throws TransformerFactoryConfigurationError,
			UnsupportedEncodingException, TransformerException {
		Transformer transformer = TransformerFactory.newInstance()
				.newTransformer();
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
		// This Apache-style key sets the indent width to 2 spaces. Transformers that do not
		// recognise it may leave the default width.
		transformer.setOutputProperty(
				"{http://xml.apache.org/xslt}indent-amount", "2");
		// this resolver resolves no URIs and provide empty streams instead, to
		// prevent external entities from being processed by a TransformerFactory
		// (which can, for example, read local files or access network locations)
		transformer.setURIResolver(new NoExternalEntitiesAllowedResolver());

		StreamResult result = new StreamResult(new StringWriter());
		Source source = new StreamSource(new ByteArrayInputStream(
				xml.getBytes("UTF-8")));
		transformer.transform(source, result);
		String xmlString = result.getWriter().toString();
		// An empty result becomes an explicit open and close pair, whichever line ending the
		// transformer appended.
		if ("<structure/>".equals(xmlString)
				|| "<structure/>\r\n".equals(xmlString)
				|| "<structure/>\n".equals(xmlString))
			xmlString = "<structure>\n</structure>\n";
		return xmlString;
	}

	private static class NoExternalEntitiesAllowedResolver implements URIResolver {
		public Source resolve(String href, String base)
				throws TransformerException {
			Source blankSource = new StreamSource(new ByteArrayInputStream("".getBytes()));
			return blankSource;
		}		
	}
}
