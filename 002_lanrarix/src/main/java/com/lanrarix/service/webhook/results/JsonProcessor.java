/*
 * Posts the first webhook parameter as the request body after checking that it parses as JSON, and
 * turns the JSON response into a data provider. The provider holds both the raw response text and
 * the parsed content. The request and response sides are independent, and each uses the base class
 * helpers to write the body or read the whole reply.
 */
package com.lanrarix.service.webhook.results;

import com.lanrarix.service.webhook.WebHookInvocation;
import com.lanrarix.service.webhook.defn.WebHookDefinition;
import com.lanrarix.service.webhook.defn.WebHookDefinitionParam;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONException;

/**
 * Sends the json request document through the webhook and attempts to process the response into
 * document data
 */
public class JsonProcessor extends ContentProcessorBase {
	private static final Logger log = LogManager.getLogger(JsonProcessor.class);

	@Override
	public void processRequest(HttpURLConnection conn, WebHookInvocation webhookInvocation) throws IOException {

		WebHookDefinition wh = webhookInvocation.getPreparedWebHook();
		// Only the first parameter's value is sent. With no parameters, or a null first one, the
		// body is "{}", so postString still writes a body.
		String jsonString = getJsonDataString(wh.getParams());
		postString(conn, jsonString);

	}

	/**
	 * Attempts to process the response as Json
	 */
	@Override
	public DataProvider processResponse(InputStream inputStream, String contentEncoding) throws IOException {
		String responseString = getResponseString(inputStream, contentEncoding);
		responseString = StringUtilities.stripBOM(responseString);

		WebHookResponseDataProviderBuilder dpb = new WebHookResponseDataProviderBuilder();
		dpb.addResponseRaw(responseString);
		// The raw text is added before parsing, but a JSONException discards the builder: the body
		// is logged and the caller gets an IOException.
		try {
			dpb.addJSONString(responseString);
		} catch (JSONException e) {
			log.error("response is not parseable as json");
			log.error("Raw Response:" + responseString);
			throw new IOException("response is not Json format");
		}
		return dpb.getDataProvider();
	}

	/**
	 * Extract the Data to pass through to the webhook. Must contain at least an empty JSON object.
	 */
	private static String getJsonDataString(List<WebHookDefinitionParam> params) throws UnsupportedEncodingException {

		if (params == null || params.size() == 0) {
			return new JsonObject().toString();
		}

		WebHookDefinitionParam param = params.get(0);
		if (param == null) {
			return new JsonObject().toString();
		}
		String json = param.getValue();
		// A Gson syntax error becomes an UnsupportedEncodingException, a subclass of IOException,
		// so it leaves processRequest through its declared exception.
		try {
			// parsed only to validate the body
			new JsonParser().parse(json);
			return json;
		} catch (JsonSyntaxException e) {
			log.error("Invalid webhook json body after processing", e);
			throw new UnsupportedEncodingException("Invalid webhook json body after processing:" + e.getMessage());
		}
	}

}
