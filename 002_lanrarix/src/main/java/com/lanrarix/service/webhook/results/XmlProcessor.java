package com.lanrarix.service.webhook.results;

import com.lanrarix.service.webhook.WebHookInvocation;
import com.lanrarix.service.webhook.defn.WebHookDefinition;
import com.lanrarix.service.webhook.defn.WebHookDefinitionParam;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;

/**
 * Sends the xml request document through the webhook and attempts to process the response into
 * document data
 */
public class XmlProcessor extends ContentProcessorBase {

	private static final Logger log = LogManager.getLogger(XmlProcessor.class);

	@Override
	public void processRequest(HttpURLConnection conn, WebHookInvocation webhookInvocation) throws IOException {

		WebHookDefinition wh = webhookInvocation.getPreparedWebHook();
		String xmlString = getXmlDataString(wh.getParams());
		postString(conn, xmlString);
	}

	@Override
	public DataProvider processResponse(InputStream inputStream, String contentEncoding) throws IOException {
		String responseString = getResponseString(inputStream, contentEncoding);
		responseString = StringUtilities.stripBOM(responseString);

		WebHookResponseDataProviderBuilder dpb = new WebHookResponseDataProviderBuilder();
		dpb.addResponseRaw(responseString);
		
		
		try {
			// Any exception here becomes IOException, after the raw reply has been logged.
			dpb.addXMLString(responseString);
		} catch (Exception e) {
			log.error("Unable to process response as xml", e);
			log.error("Raw Response:" + responseString);
			throw new IOException("Unable to process response as xml");
		}

		return dpb.getDataProvider();
	}
	
	/**
	 * Extract the Data to pass through to the webhook. Must contain a data element, which
	 * can be empty.
	 */
	private static String getXmlDataString(List<WebHookDefinitionParam> params) throws UnsupportedEncodingException {

		// Only the first param is sent. No param, or a null first param, yields "",
		// and postString then sends no body.
		WebHookDefinitionParam param = params.isEmpty() ? null : params.get(0);
		if (param == null) {
			return "";
		}
		// Unlike the JSON path, the value is sent without any validation.
		return param.getValue(); 
	}
}
