/*
 * Sends the webhook parameters as a body of "name value" lines, or the first file payload instead
 * when a parameter carries one. The response text is returned unparsed under the raw-response key.
 * The line separator is fixed once in the constructor from the content type.
 */
package com.lanrarix.service.webhook.results;

import com.lanrarix.service.webhook.WebHookInvocation;
import com.lanrarix.service.webhook.defn.WebHookDefinition;
import com.lanrarix.service.webhook.defn.WebHookDefinitionParam;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.util.StringUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Sends the text request document through the webhook - undecorated. Content type is pulled from the
 * webhook - untyped assumes PlainText
 */
public class TextProcessor extends ContentProcessorBase {

	/**
	 * Any content type containing "html", in any case, switches the separator to "<br>". A null
	 * contentType throws NullPointerException.
	 */
	private String newLine = "\n";

	public TextProcessor(String contentType) {
		// crude - and order of elements is preserved by params.

		if (contentType.toLowerCase().contains("html")) {
			newLine = "<br>";
		}
	}

	@Override
	public void processRequest(HttpURLConnection conn, WebHookInvocation webhookInvocation) throws IOException {

		WebHookDefinition wh = webhookInvocation.getPreparedWebHook();
		boolean payloadSent = false;
		StringBuilder textPayload = new StringBuilder();
		for (WebHookDefinitionParam param : wh.getParams()) {
			// Only the first file is posted. Later files are skipped without a warning.
			if (webhookInvocation.hasBinaryPayload(param)) {
				if (!payloadSent) {
					postBinary(conn, webhookInvocation.getBinaryPayload(param));
					payloadSent = true;
				}
				continue;
			}
			// Parameters a=1 and b=2 with "\n" give "a 1\nb 2\n".
			textPayload.append(param.getName()).append(" ").append(param.getValue()).append(newLine);
		}
		// Once a file has been sent, the collected text is dropped because the body already holds
		// the file bytes.
		if (textPayload.length() > 0 && !payloadSent) {
			// assume various format of text.
			postString(conn, textPayload.toString());
		}
	}

	@Override
	public DataProvider processResponse(InputStream inputStream, String contentEncoding) throws IOException {
		// getResponseString discards line breaks, and the BOM is stripped before the text is
		// stored.
		String responseString = getResponseString(inputStream, contentEncoding);
		responseString = StringUtilities.stripBOM(responseString);

		WebHookResponseDataProviderBuilder dpb = new WebHookResponseDataProviderBuilder();
		dpb.addResponseRaw(responseString);
		return dpb.getDataProvider();
	}
}
