package com.lanrarix.service.webhook.results;

import com.lanrarix.service.webhook.WebHookInvocation;
import com.lanrarix.service.webhook.defn.WebHookDefinition;
import com.lanrarix.service.webhook.defn.WebHookDefinitionParam;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.util.StringUtilities;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * Sends the webhook parameters as an application/x-www-form-urlencoded body and reads a form
 * encoded response back into document data.
 */
public class UrlEncodedProcessor extends ContentProcessorBase {

	private static final String ENCODING = "UTF-8";

	@Override
	public void processRequest(HttpURLConnection conn, WebHookInvocation webhookInvocation) throws IOException {

		WebHookDefinition wh = webhookInvocation.getPreparedWebHook();
		StringBuilder form = new StringBuilder();
		if (wh.getParams() != null) {
			for (WebHookDefinitionParam param : wh.getParams()) {
				if (form.length() > 0) {
					form.append('&');
				}
				// A value-only param is sent as its encoded value alone.
				if (!param.isValueOnly()) {
					form.append(URLEncoder.encode(param.getName(), ENCODING)).append('=');
				}
				if (param.getValue() != null) {
					form.append(URLEncoder.encode(param.getValue(), ENCODING));
				}
			}
		}
		postString(conn, form.toString());
	}

	/**
	 * Each "name=value" pair of the response becomes a data field; a pair without "=" gets an
	 * empty value.
	 */
	@Override
	public DataProvider processResponse(InputStream inputStream, String contentEncoding) throws IOException {
		String responseString = getResponseString(inputStream, contentEncoding);
		responseString = StringUtilities.stripBOM(responseString);

		WebHookResponseDataProviderBuilder dpb = new WebHookResponseDataProviderBuilder();
		dpb.addResponseRaw(responseString);
		for (String pair : responseString.split("&")) {
			if (pair.length() == 0) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq == -1 ? pair : pair.substring(0, eq);
			String value = eq == -1 ? "" : pair.substring(eq + 1);
			dpb.add(URLDecoder.decode(name, contentEncoding), URLDecoder.decode(value, contentEncoding));
		}
		return dpb.getDataProvider();
	}
}
