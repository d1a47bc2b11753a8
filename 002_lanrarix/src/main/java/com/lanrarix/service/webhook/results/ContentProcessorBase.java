package com.lanrarix.service.webhook.results;

import com.lanrarix.service.webhook.BinaryPayloadCollection;
import com.lanrarix.service.webhook.WebHookInvocation;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import javax.ws.rs.core.MediaType;

/**
 * The two interface methods throw unless a subclass overrides them. FileProcessor only overrides
 * processRequest, so calling its processResponse throws IllegalStateException.
 */
public abstract class ContentProcessorBase implements ContentProcessor {

	/**
	 * CRLF is the line separator that multipart framing requires.
	 */
	public static final String LINE_FEED = "\r\n";

	/** 
	 * @see com.lanrarix.service.webhook.results.ContentProcessor#processRequest(java.net.HttpURLConnection, 
	 * com.lanrarix.service.webhook.WebHookInvocation)
	 */
	@Override
	public void processRequest(HttpURLConnection conn, WebHookInvocation webhookInvocation) throws IOException {
		throw new IllegalStateException("Not implemented");
	}
	
	/** 
	 * @see com.lanrarix.service.webhook.results.ContentProcessor#processResponse(java.io.InputStream, java.lang.String)
	 */
	@Override
	public DataProvider processResponse(InputStream inputStream, String contentEncoding) throws IOException {
		throw new IllegalStateException("Not implemented");
	}

	
	/**
	 * Posts a string payload to the web hook
	 */
	public static void postString(HttpURLConnection conn, String paramString) throws IOException {
		// A null or empty string sends no body and sets neither header.
		if (!StringUtilities.isEmpty(paramString)) {
			byte[] postData = paramString.getBytes("UTF-8");
			int postDataLength = postData.length;

			conn.setRequestProperty("Charset", "utf-8");
			// The length is counted in UTF-8 bytes, not chars. For example, "é" is 1 char but 2
			// bytes.
			conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.write(postData);
		}
	}

	/**
	 * Posts a file payload to the web hook - subclass should have determined if a file payload is
	 * expected. There is no fall through to string payload.
	 */
	public static void postBinary(HttpURLConnection conn, BinaryPayloadCollection.BinaryPayload bp) throws IOException {
		File file = bp.get().getFile();
		long length = file.length();
		// This must come before getOutputStream, because headers cannot be changed once the
		// connection is open.
		conn.addRequestProperty("Content-Length", Long.toString(length));
		OutputStream outputStream = conn.getOutputStream();
		FileInputStream inputStream = new FileInputStream(file);
		try {
			byte[] buffer = new byte[4096];
			int bytesRead = -1;

			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}

		} finally {
			FileUtilities.close(inputStream);
		}
		outputStream.flush();
	}

	/**
	 * Reads the whole response using the given encoding. Line breaks are not retained.
	 */
	public static String getResponseString(InputStream inputStream, String contentEncoding) throws IOException {
		BufferedReader responseReader = null;
		StringBuffer response = new StringBuffer();
		try {
			responseReader = new BufferedReader(new InputStreamReader(inputStream, contentEncoding));

			String inputLine;
			// readLine drops the line terminators, so "a\r\nb" becomes "ab".
			while ((inputLine = responseReader.readLine()) != null) {
				response.append(inputLine);
			}
		} finally {
			if (responseReader != null) {
				try {
					// Closing the reader also closes the caller's inputStream.
					responseReader.close();
				} catch (IOException e) {
					// ignore
				}
			}
		}
		return response.toString();
	}

	/**
	 * Given the xml/json heuristic - determine the appropriate content type.
	 */
	public static MediaType guessStringContentType(String data) {
		MediaType contentType = MediaType.TEXT_PLAIN_TYPE;
		if (data == null || "".equals(data.trim())) {
			return contentType;
		}

		// left trim until the first printable character is found.
		int i = 0;
		for (i = 0; i < data.length(); i++) {
			char ch = data.charAt(i);
			// Whitespace is skipped by Character.isWhitespace. Only the first other character
			// decides the type: '{' gives JSON, '<' gives XML, anything else gives plain text. For
			// example, "  <a/>" gives XML.
			if (Character.isWhitespace(ch)) {
				continue;
			}

			// printable - look at first printable character.
			if (ch == '{') {
				contentType = MediaType.APPLICATION_JSON_TYPE;
				// stop at first printable character has now been seen.
				return contentType;
			}
			if (ch == '<') {
				contentType = MediaType.APPLICATION_XML_TYPE;
			}

			return contentType;
		}

		return contentType;
	}

}
