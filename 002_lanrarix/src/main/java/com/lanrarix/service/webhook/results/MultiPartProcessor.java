/*
 * Writes a multipart request body by hand, with one part per webhook parameter, and reads a
 * multipart response back into a data provider. Files are streamed as raw bytes and other values
 * are written as UTF-8 text. The MediaType given to the constructor becomes the request
 * Content-Type and decides whether file parts get a Content-Transfer-Encoding header. Headers go
 * through a PrintWriter while file bytes go straight to the underlying stream, so the writer is
 * flushed around each file to keep the bytes in order.
 */
package com.lanrarix.service.webhook.results;

import com.lanrarix.service.webhook.BinaryPayloadCollection;
import com.lanrarix.service.webhook.WebHookInvocation;
import com.lanrarix.service.webhook.defn.WebHookDefinition;
import com.lanrarix.service.webhook.defn.WebHookDefinitionParam;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;
import javax.ws.rs.core.MediaType;

/**
 * Handles both multipart/form-data and the file variant - multipart/file.
 */
public class MultiPartProcessor extends ContentProcessorBase {

	private static final Logger log = LogManager.getLogger(MultiPartProcessor.class);

	/**
	 * Used verbatim in the Content-Type header and compared against MULTIPART_FORM_DATA_TYPE for
	 * file parts.
	 */
	public MediaType type;

	public MultiPartProcessor(MediaType type) {
		this.type = type;
	}

	/**
	 * Posts multipartform data or file.
	 */
	@Override
	public void processRequest(HttpURLConnection conn, WebHookInvocation webhookInvocation) throws IOException {

		WebHookDefinition wh = webhookInvocation.getPreparedWebHook();
		// Time plus a random number from 0 to 99999, e.g. "===dm-wh-bondary-<millis>-4217===",
		// makes it unlikely the boundary occurs inside a part. The header must be set before
		// getOutputStream connects.
		String boundary = "===dm-wh-bondary-" + System.currentTimeMillis() + "-" + ((int) (Math.random() * 100000))
				+ "===";
		conn.setRequestProperty("Content-Type", type.toString() + "; boundary=" + boundary);

		PrintWriter wr = null;
		OutputStream outputStream = conn.getOutputStream();
		try {
			// Autoflush only fires on println, printf and format, not on append, so the explicit
			// flush calls below are what push the text out.
			wr = new PrintWriter(new OutputStreamWriter(outputStream, "UTF-8"), true);

			for (WebHookDefinitionParam param : wh.getParams()) {
				wr.append("--" + boundary).append(LINE_FEED);
				if (webhookInvocation.hasBinaryPayload(param)) {

					BinaryPayloadCollection.BinaryPayload bp = webhookInvocation.getBinaryPayload(param);
					String fileName = bp.get().getFileName();
					// The type is guessed from the file name's extension. It is null when unknown,
					// so the header falls back to application/octet-stream.
					String contentType = URLConnection.guessContentTypeFromName(fileName);
					wr.append("Content-Type: " + (contentType != null ? contentType : MediaType.APPLICATION_OCTET_STREAM))
							.append(LINE_FEED);
					wr.append("Content-Disposition: form-data; name=\"" + param.getName() + "\"; filename=\""
							+ fileName + "\"").append(LINE_FEED);

					// Is this correct for multi-file ?
					if (type.equals(MediaType.MULTIPART_FORM_DATA_TYPE)) {
						wr.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
					}
					wr.append(LINE_FEED);
					// Without this flush, the buffered part headers would reach the stream after
					// the file bytes written directly below.
					wr.flush();

					FileInputStream inputStream = new FileInputStream(bp.get().getFile());
					try {
						byte[] buffer = new byte[4096];
						int bytesRead = -1;
						while ((bytesRead = inputStream.read(buffer)) != -1) {
							outputStream.write(buffer, 0, bytesRead);
						}
						outputStream.flush();
					} finally {
						FileUtilities.close(inputStream);
					}
					wr.flush();
				} else {
					// The first non-blank character picks the type: '{' gives application/json,
					// '<' gives application/xml, and anything else gives text/plain.
					MediaType mediaType = guessStringContentType(param.getValue());
					wr.append("Content-Type: ").append(mediaType.toString()).append("; charset=UTF-8")
							.append(LINE_FEED);
					wr.append("Content-Disposition: form-data; name=\"" + param.getName() + "\"").append(LINE_FEED);
					wr.append(LINE_FEED);
					wr.append(param.getValue());
				}
				// Each part ends with CRLF, so the next "--boundary" line starts on a fresh line.
				wr.append(LINE_FEED);
				wr.flush();
			}

			// The closing delimiter is the boundary with a trailing "--", which marks the end of
			// the multipart body.
			wr.append("--" + boundary + "--").append(LINE_FEED);
			wr.close();
		} finally {
			FileUtilities.close(wr);
			FileUtilities.close(outputStream);
		}
	}

	/**
	 * Attempts to extract content from the multi-part response. Content is limited to text/plain
	 * fields
	 * 
	 * @param inputStream
	 *            input
	 * @param contentEncoding
	 *            specified encoding (or default)
	 */
	@SuppressWarnings("restriction")
	@Override
	public DataProvider processResponse(InputStream inputStream, String contentEncoding) throws IOException {

		try {
			WebHookResponseDataProviderBuilder dpb = new WebHookResponseDataProviderBuilder();
			// The whole response is read into memory before the parts are parsed.
			ByteArrayDataSource datasource = new ByteArrayDataSource(inputStream, "multipart/form-data");
			MimeMultipart multipart = new MimeMultipart(datasource);
			StringBuilder responseRaw = new StringBuilder();

			for (int i = 0, count = multipart.getCount(); i < count; i++) {
				BodyPart bodyPart = multipart.getBodyPart(i);
				// Only text/plain parts are kept, keyed by the part's file name. Parts of any
				// other type are logged and skipped.
				if (bodyPart.isMimeType("text/plain")) {
					// Handle as key value pair - drop additional metadata (content types, encoding...)

					String value = String.valueOf(bodyPart.getContent());
					dpb.add(bodyPart.getFileName(), value);

					// must retain original formatting for template population: passing through as
					// raw.
					responseRaw.append(bodyPart.getFileName());
					// The raw text joins, for each kept part, its file name, a newline and its
					// value, with no separator between parts. For example, a="1" and b="2" give
					// "a\n1b\n2".
					responseRaw.append("\n");
					responseRaw.append(value);

				}
				else {
					log.warn("not implemented - extract [" + bodyPart.getContentType() + "]");
				}
			}

			dpb.addResponseRaw(responseRaw.toString());
			return dpb.getDataProvider();

		} catch (MessagingException e) {
			log.error("Unable to extract multipart response", e);
			throw new IOException("Unable to extract multipart response");
		}

	}

}
