package com.lanrarix.service.webhook.results;

import com.lanrarix.service.webhook.WebHookInvocation;
import com.lanrarix.template.population.DataProvider;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

/**
 * Allows sending of the payload to a web hook service and processing the response back into
 * data
 */
public interface ContentProcessor {

	/**
	 * Writes the request headers and body to conn. Headers must be set here, because the
	 * connection opens on the first getOutputStream call.
	 */
	public void processRequest(HttpURLConnection conn, WebHookInvocation webhookInvocation) throws IOException;

	/**
	 * Turns the webhook reply into template data. contentEncoding is the charset name used to
	 * decode text replies.
	 */
	public DataProvider processResponse(InputStream inputStream, String contentEncoding) throws IOException;

}
