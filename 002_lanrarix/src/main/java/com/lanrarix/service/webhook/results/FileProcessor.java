package com.lanrarix.service.webhook.results;

import com.lanrarix.service.webhook.WebHookInvocation;
import com.lanrarix.service.webhook.defn.WebHookDefinition;
import com.lanrarix.service.webhook.defn.WebHookDefinitionParam;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Single file up only (as opposed to multi-file)
 */
public class FileProcessor extends ContentProcessorBase {

	private static final Logger log = LogManager.getLogger(FileProcessor.class);
	
	@Override
	public void processRequest(HttpURLConnection conn, WebHookInvocation webhookInvocation) throws IOException {

		WebHookDefinition wh = webhookInvocation.getPreparedWebHook();
		boolean payloadSent = false;

		// Every param must carry a binary payload. The first one is posted and later ones are only
		// logged. A param with no payload throws, even if a file was already sent.
		for (WebHookDefinitionParam param : wh.getParams()) {
			if (webhookInvocation.hasBinaryPayload(param)) {
				if (!payloadSent) {
					postBinary(conn, webhookInvocation.getBinaryPayload(param));
					payloadSent = true;
				} else {
					// We currently only support one document / multipart document upload (e.g. 1 x file)
					log.warn("Attempted resend of payload to webhook ignored");
				}
				continue;
			}
			// !hasPayload
			// Shouldn't happen - call was expecting to have a payload.
			throw new IOException("Missing binary stream to send to web hook");
		}
	}
}
