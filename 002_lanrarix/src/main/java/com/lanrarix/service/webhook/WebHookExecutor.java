/*
 * Sends a prepared web hook as an HTTP request and turns the reply into results, response values
 * and stats. execute takes the definition and results collector from the invocation and configures
 * an HttpURLConnection with basic auth, headers, user agent, timeouts and content type. It then
 * hands the connection to a ContentProcessor that getContentProcessor picks by content type, and
 * repeats the attempt while the response code matches a configured pattern. After the loop, the
 * reply body is parsed by a processor picked from the response content type. The definition's
 * response params and headers then get field substitution from the reply's headers and body. The
 * results collector is shared by every step, and a failed result after the loop ends execute
 * before the reply is read or stats are recorded.
 */
package com.lanrarix.service.webhook;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.stats.Stat;
import com.lanrarix.service.stats.StatsManager;
import com.lanrarix.service.webhook.defn.ImmutableWebHook;
import com.lanrarix.service.webhook.defn.WebHookDefinition;
import com.lanrarix.service.webhook.defn.WebHookDefinitionParam;
import com.lanrarix.service.webhook.preparation.FieldSubstitutingValueProcessor;
import com.lanrarix.service.webhook.preparation.HttpMapLookup;
import com.lanrarix.service.webhook.preparation.PrioritisedFieldLookup;
import com.lanrarix.service.webhook.preparation.WebHookParameterValueProcessor;
import com.lanrarix.service.webhook.preparation.WebHookResultsCollector;
import com.lanrarix.service.webhook.results.ContentProcessor;
import com.lanrarix.service.webhook.results.ContentProcessorBase;
import com.lanrarix.service.webhook.results.FileProcessor;
import com.lanrarix.service.webhook.results.JsonProcessor;
import com.lanrarix.service.webhook.results.MultiPartProcessor;
import com.lanrarix.service.webhook.results.TextProcessor;
import com.lanrarix.service.webhook.results.UrlEncodedProcessor;
import com.lanrarix.service.webhook.results.XmlProcessor;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.common.destination.webhook.DataProviderFieldLookup;
import com.lanrarix.web.service.init.ServerProperties;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.util.http.HttpUserAgentHelper;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.xml.bind.DatatypeConverter;

/**
 * Web hook execution
 */
public class WebHookExecutor {

	/**
	 * Read timeout in milliseconds, passed to setReadTimeout on each attempt; the default is
	 * 10000, or 10 seconds.
	 */
	static final int WEB_HOOK_READ_TIMEOUT = ServiceProperties.getInt("webhook.execution.readTimeout", 10000);
	/**
	 * Connect timeout in milliseconds, passed to setConnectTimeout on each attempt; the default is
	 * 15000.
	 */
	static final int WEB_HOOK_CONNECT_TIMEOUT = ServiceProperties.getInt("webhook.execution.connectTimeout", 15000);
	/**
	 * Caps the total number of attempts, counting the first one, because tries starts at 1 and the
	 * loop runs while tries <= this value; with the default of 5 there are at most 5 requests.
	 */
	static final int WEB_HOOK_MAX_RETRIES = ServiceProperties.getInt("webhook.execution.maxRetries", 5);
	/**
	 * Sleep in milliseconds between retries; a value of 0 or less still allows retries but skips
	 * both the sleep and the warning log.
	 */
	static final int WEB_HOOK_BACKOFF_TIME = ServiceProperties.getInt("webhook.execution.backoffTime", 5000);
	/**
	 * Regexes checked with String.matches, which must match the whole code: the defaults retry on
	 * 500 to 599 and on exactly 429, so 503 is retried and 404 is not.
	 */
	static final String[] WEB_HOOK_RETRY_HTTP_CODES = ServiceProperties.getStringSplit("webhook.execution.retryHttpCodes",
			"^5\\d{2}$;429", ";");

	private static final Logger log = LogManager.getLogger(WebHookExecutor.class);
	/**
	 * Media types with no JAX-RS constant, compared by their string form as content-type prefixes
	 * in getContentProcessor.
	 */
	private static final MediaType APPLICATION_PDF = new MediaType("application", "pdf");
	private static final MediaType APPLICATION_DOC = new MediaType("application", "msword");
	private static final MediaType APPLICATION_DOCX = new MediaType("application",
			"vnd.openxmlformats-officedocument.wordprocessingml.document");
	private static final MediaType APPLICATION_ODT = new MediaType("application", "vnd.oasis.opendocument.text");
	private static final MediaType APPLICATION_FODT = new MediaType("application", "vnd.oasis.opendocument.text-flat-xml");
	private static final MediaType MULTIPART_RELATED = new MediaType("multipart", "related");
	/**
	 * Compared case-sensitively against custom header names, so only a header named exactly
	 * User-Agent suppresses the default agent.
	 */
	private final static String USER_AGENT = "User-Agent";
	/**
	 * Fallback charset when the reply has neither a Content-Encoding header nor a charset
	 * parameter.
	 */
	private final static String DEFAULT_ENCODING = "UTF-8";

	/**
	 * Execute the web hook
	 *
	 * @param webhookInvocation
	 */
	public static void execute(WebHookInvocation webhookInvocation) {
		WebHookResultsCollector results = webhookInvocation.getResultsCollector();
		WebHookDefinition wh = webhookInvocation.getPreparedWebHook();

		// Declared outside the loop so the connection from the last attempt is the one whose
		// response is read after the loop.
		HttpURLConnection conn = null;

		log.debug("Executing render webhook: " + wh.getName());
		log.debug("URL: " + wh.getUrl());
		log.debug("Content Type: " + wh.getContentType());
		// hasBinaryPayload looks the payload up by the parameter's value, not its name.
		if (wh.getParams() != null) {
			for (WebHookDefinitionParam p : wh.getParams()) {
				log.debug("Param: " + p.getName() + ": " + p.getValue() + ", Has binary payload? "
						+ webhookInvocation.hasBinaryPayload(p));
			}
		}

		if (wh.getHeaders() != null) {
			for (WebHookDefinitionParam h : wh.getHeaders()) {
				log.debug("Header: " + h.getName() + ": " + h.getValue());
			}
		}

		boolean allowRetry = true;
		int tries = 1;
		while (allowRetry && tries <= WEB_HOOK_MAX_RETRIES) {
			try {
				// A retry opens a fresh connection, so the previous attempt's error stream is
				// closed and that connection is dropped first.
				if (conn != null) {
					FileUtilities.close(conn.getErrorStream());
					conn.disconnect();
				}
				URL url = new URL(wh.getUrl());
				conn = (HttpURLConnection) url.openConnection();
				conn.setRequestMethod(wh.getHttpMethod().name());

				// Null or empty credentials become "", so the Authorization header is sent only
				// when at least one side is non-empty; for example, user "u" with no password
				// encodes "u:" as "Basic dTo=".
				String httpUser = StringUtilities.isEmpty(wh.getHttpAuthUser()) ? "" : wh.getHttpAuthUser();
				String httpPw = StringUtilities.isEmpty(wh.getHttpAuthPw()) ? "" : wh.getHttpAuthPw();

				if (!StringUtilities.isEmpty(httpUser) || !StringUtilities.isEmpty(httpPw)) {
					byte[] message = (httpUser + ":" + httpPw).getBytes("UTF-8");
					String encoded = DatatypeConverter.printBase64Binary(message);
					conn.setRequestProperty("Authorization", "Basic " + encoded);
				}

				// Custom headers are applied first, so one of them can override Authorization, and
				// a custom User-Agent stops the default one below from being set.
				boolean setUserAgent = true;
				if (wh.getHeaders() != null) {
					for (WebHookDefinitionParam h : wh.getHeaders()) {
						conn.setRequestProperty(h.getName(), h.getValue());
						if (USER_AGENT.equals(h.getName())) {
							setUserAgent = false;
						}
					}
				}

				// The default agent comes from the web hook's account environment and the services
				// version name, and is left unset if empty.
				if (setUserAgent) {
					AccountEnvironment accountEnv = WebServerContext.getAccountEnvironmentById(wh.getAccountEnvironmentId());
					String userAgent = HttpUserAgentHelper.getUserAgent(accountEnv, ServerProperties.getServicesVersionName());
					if (!StringUtilities.isEmpty(userAgent)) {
						conn.setRequestProperty(USER_AGENT, userAgent);
					}
				}

				// Output is enabled for every method except GET, so the request processor can
				// write a body.
				if (wh.getHttpMethod().equals(ImmutableWebHook.WebHookMethod.GET)) {
					conn.setDoOutput(false);
				} else {
					conn.setDoOutput(true);
				}

				conn.setDoInput(true);
				conn.setUseCaches(false);
				conn.setInstanceFollowRedirects(true);

				conn.setReadTimeout(WEB_HOOK_READ_TIMEOUT);
				conn.setConnectTimeout(WEB_HOOK_CONNECT_TIMEOUT);

				String contentType = wh.getContentType();

				// Content-Type is set before processRequest because the processor receives the
				// already configured connection.
				conn.setRequestProperty("Content-Type", contentType);

				// An empty or unrecognised content type throws ContentTypeUnsupportedException
				// here, which ends the retries.
				getContentProcessor(contentType).processRequest(conn, webhookInvocation);

				// OK is recorded as soon as the request step returns without an exception; the
				// actual response code is checked after the loop, and in finally to decide on a
				// retry.
				results.setHttpStatus(Response.Status.OK.getStatusCode());
			} catch (MalformedURLException e) {
				allowRetry = false;
				String msg = "Invalid url " + wh.getUrl();
				log.error(msg, e);
				results.setMsg(msg);
				results.setHttpStatus(Response.Status.BAD_REQUEST.getStatusCode());
			} catch (UnsupportedEncodingException e) {
				allowRetry = false;
				String msg = "Invalid basic authentication parameters";
				log.error("Invalid basic authentication parameters", e);
				results.setMsg("Invalid basic authentication parameters");
				results.setHttpStatus(Response.Status.BAD_REQUEST.getStatusCode());
			} catch (SSLHandshakeException e) {
				allowRetry = false;
				String msg = "SSL Handshake failed";
				log.error("SSL Handshake failed", e);
				results.setMsg("SSL Handshake failed");
				results.setHttpStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
			} catch (ContentTypeUnsupportedException e) {
				allowRetry = false;
				log.error("Unsupported Request Content type", e);
				results.setHttpStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
				results.setMsg("Unsupported Request Content-Type:" + e.getMessage());
			} catch (IOException e) {
				String msg = e.getClass().getSimpleName() + ":" + e.getMessage();
				log.error(msg, e);
				results.setMsg(msg);
				results.setHttpStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
			} finally {
				// Incremented in finally so that every attempt counts toward the limit, whether it
				// succeeded or threw.
				tries++;
				if (allowRetry) {
					// only retry when the response code matches one of the configured retry patterns
					allowRetry = false;
					// If no code can be read, the empty string matches neither default pattern, so
					// there is no retry.
					String responseCode = "";
					try {
						responseCode = String.valueOf(conn.getResponseCode());
					} catch (IOException e) {
						// no response code available
					}
					for (String regex : WEB_HOOK_RETRY_HTTP_CODES) {
						if (responseCode.matches(regex)) {
							allowRetry = true;
						}
					}
					// An interrupt during the backoff restores the thread's interrupt flag and
					// ends retrying.
					if (allowRetry && WEB_HOOK_BACKOFF_TIME > 0) {
						log.warn("Received response code: " + responseCode + ", Executing connection attempt number: "
								+ tries);
						try {
							Thread.sleep(WEB_HOOK_BACKOFF_TIME);
						} catch (InterruptedException e) {
							log.warn("Interrupted", e);
							Thread.currentThread().interrupt();
							allowRetry = false;
						}
					}
				}
			}
		}

		// A failure from the last attempt returns here, so no response is parsed and no stats are
		// recorded.
		if (results.failed()) {
			return;
		}
		// Stays a failure unless the code is 2xx, including when response parsing throws.
		Stat resultStat = Stat.WEB_HOOK_EXECUTION_FAILURE;

		DataProvider bodyData = null;
		try {
			// Encoding order: the Content-Encoding header, then the charset in Content-Type, then
			// UTF-8.
			int responseCode = conn.getResponseCode();
			String responseContentType = conn.getContentType();
			String responseContentEncoding = conn.getContentEncoding() != null ? conn.getContentEncoding()
					: getContentEncodingFromContentType(responseContentType);
			// A 2xx reply is read from the input stream; any other code is read from the error
			// stream, and its status and reason phrase become the result, for example 404 with its
			// reason message.
			if (responseCode >= 200 && responseCode < 300) {
				// A missing response Content-Type falls back to the text processor instead of
				// throwing.
				if (StringUtilities.isEmpty(responseContentType)) {
					bodyData = WebHookExecutor.getContentProcessor("text/plain").processResponse(conn.getInputStream(),
							responseContentEncoding);
					log.warn("No response content-type header found - treating response body as text");
				} else {
					bodyData = WebHookExecutor.getContentProcessor(responseContentType).processResponse(conn.getInputStream(),
							responseContentEncoding);
				}
				resultStat = Stat.WEB_HOOK_EXECUTION_SUCCESS;
				results.setHttpStatus(Response.Status.OK.getStatusCode());
				results.setMsg("succeeded");
			} else {
				if (StringUtilities.isEmpty(responseContentType)) {
					bodyData = WebHookExecutor.getContentProcessor("text/plain").processResponse(conn.getErrorStream(),
							responseContentEncoding);
					log.warn("No response content-type header found - treating response body as text");
				} else {
					bodyData = WebHookExecutor.getContentProcessor(responseContentType).processResponse(conn.getErrorStream(),
							responseContentEncoding);
				}

				results.setHttpStatus(responseCode);
				String msg = conn.getResponseMessage();
				// An empty reason phrase is replaced so the result message is never blank.
				if (StringUtilities.isEmpty(msg)) {
					msg = "unspecified";
				}
				results.setMsg(msg);
			}

			// Response values can refer both to reply headers and to fields of the parsed body.
			PrioritisedFieldLookup fieldLookup = new PrioritisedFieldLookup();
			fieldLookup.addheadersLookup(new HttpMapLookup(conn.getHeaderFields()));
			fieldLookup.addParametersLookup(new DataProviderFieldLookup(bodyData));

			// Field references in response values are delimited by << and >>.
			FieldSubstitutingValueProcessor valueProcessor = new FieldSubstitutingValueProcessor(fieldLookup, "<<", ">>");

			// These calls overwrite values on the prepared definition in place, with no binary
			// collector.
			WebHookExecutor.processParameterValues(wh.getResponseParams(), valueProcessor, null);
			WebHookExecutor.processParameterValues(wh.getResponseHeaders(), valueProcessor, null);

			WebHookExecutor.logResponse(wh, conn, bodyData);
		} catch (ContentTypeUnsupportedException e) {
			log.error("Unsupported Response Content type", e);
			WebHookExecutor.logResponse(wh, conn, bodyData);
			results.setHttpStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
			results.setMsg("Unsupported Response Content-Type:" + e.getMessage());
		} catch (IOException e) {
			log.error("Web Hook Response processing failed", e);
			results.setHttpStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
			results.setMsg(e.getMessage());
		} catch (WebHookParameterException e) {
			log.error("Web Hook Response processing failed", e);
			WebHookExecutor.logResponse(wh, conn, bodyData);
			results.setHttpStatus(Response.Status.INTERNAL_SERVER_ERROR.getStatusCode());
			results.setMsg(e.getMessage());
		} finally {
			// getInputStream throws when the reply is an error, so that failure is ignored and the
			// error stream is still closed.
			try {
				FileUtilities.close(conn.getInputStream());
			} catch (IOException e) {
				// Ignore, we can still try to close the error stream
			}
			FileUtilities.close(conn.getErrorStream());

			// Record results for stats
			String webHookName = wh.getName().length() > 20 ? wh.getName().substring(0, 20) : wh.getName();
			AccountEnvironment accountEnv = WebServerContext.getAccountEnvironmentById(wh.getAccountEnvironmentId());
			// Adds 1 to the success or failure counter and stores the current time in milliseconds
			// as the latest execution.
			StatsManager.setValueAddDelta(accountEnv, Stat.dynamicStat(resultStat, webHookName), 1L);
			StatsManager.setValueAbsolute(accountEnv, Stat.dynamicStat(Stat.WEB_HOOK_EXECUTION_LATEST, webHookName),
					System.currentTimeMillis());
		}
	}

	/**
	 * A null list does nothing; otherwise each value is replaced by the processor's result, and
	 * the first WebHookParameterException stops the loop.
	 */
	private static void processParameterValues(List<WebHookDefinitionParam> params, WebHookParameterValueProcessor valueProcessor,
			BinaryPayloadCollection binaryCollector) throws WebHookParameterException {
		if (params != null) {
			for (WebHookDefinitionParam p : params) {
				p.setValue(valueProcessor.process(p.getValue(), binaryCollector));
			}
		}
	}

	/**
	 * The content type is lowercased before parsing, so "text/html; charset=ISO-8859-1" gives
	 * "iso-8859-1"; a null type or one with no charset gives UTF-8.
	 */
	private static String getContentEncodingFromContentType(String contentType) {
		String encoding = DEFAULT_ENCODING;
		if (contentType != null) {
			Map<String, String> params = MediaType.valueOf(contentType.toLowerCase()).getParameters();
			if (params != null && params.containsKey("charset")) {
				encoding = params.get("charset");
			}
		}
		return encoding;
	}

	/**
	 * Logs the code, headers and body, and reads the raw input stream only when no parsed body
	 * exists; I/O errors are logged and not thrown, so callers in catch blocks are not disrupted.
	 */
	private static void logResponse(WebHookDefinition wh, HttpURLConnection conn, DataProvider bodyData) {
		try {
			log.info("Web Hook Result for Web Hook: " + wh.getName() + ", account env:" + wh.getAccountEnvironmentId() + ", ID:"
					+ wh.getId());
			log.info("Response Code: " + conn.getResponseCode());
			log.info("Returned Headers:");

			Map<String, List<String>> headerMap = conn.getHeaderFields();
			if (headerMap != null) {
				for (Map.Entry<String, List<String>> entry : headerMap.entrySet()) {
					log.info("Key : " + entry.getKey() + " ,Value : " + entry.getValue());
				}
			}

			log.info("Response:");
			if (bodyData != null) {
				log.info(bodyData);
			} else {
				String rawResponse = ContentProcessorBase.getResponseString(conn.getInputStream(),
						conn.getContentEncoding() != null ? conn.getContentEncoding() : DEFAULT_ENCODING);
				log.info(rawResponse);
			}
		} catch (IOException e) {
			log.error("Error logging response", e);
		}
	}

	/**
	 * Matches case-sensitive prefixes after trimming, and the first match wins. For example,
	 * "application/json; charset=utf-8" selects JsonProcessor, "application/xhtml+xml" selects
	 * FileProcessor, and "text/html" selects TextProcessor with the full type string.
	 */
	private static ContentProcessor getContentProcessor(String contentType) throws ContentTypeUnsupportedException {
		ContentProcessor pb = null;

		if (!StringUtilities.isEmpty(contentType)) {
			contentType = contentType.trim();
			if (contentType.startsWith(MediaType.MULTIPART_FORM_DATA)) {
				pb = new MultiPartProcessor(MediaType.MULTIPART_FORM_DATA_TYPE);
			} else if (contentType.startsWith(MULTIPART_RELATED.toString())) {
				pb = new MultiPartProcessor(MULTIPART_RELATED);
			} else if (contentType.startsWith(MediaType.APPLICATION_FORM_URLENCODED)) {
				pb = new UrlEncodedProcessor();
			} else if (contentType.startsWith(MediaType.APPLICATION_JSON)) {
				pb = new JsonProcessor();
			} else if (contentType.startsWith(MediaType.APPLICATION_XML) || contentType.startsWith(MediaType.APPLICATION_ATOM_XML)
					|| contentType.startsWith(MediaType.TEXT_XML)) {
				pb = new XmlProcessor();
			} else if (contentType.startsWith(MediaType.APPLICATION_OCTET_STREAM) || contentType.startsWith(APPLICATION_PDF.toString())
					|| contentType.startsWith(APPLICATION_DOC.toString()) || contentType.startsWith(APPLICATION_DOCX.toString())
					|| contentType.startsWith(APPLICATION_ODT.toString()) || contentType.startsWith(APPLICATION_FODT.toString())
					|| contentType.startsWith(MediaType.APPLICATION_XHTML_XML)) {
				pb = new FileProcessor();
			} else if (contentType.startsWith(MediaType.TEXT_PLAIN) || contentType.startsWith(MediaType.TEXT_HTML)) {
				pb = new TextProcessor(contentType);
			} else {
				throw new ContentTypeUnsupportedException("Unsupported Content-Type: " + contentType);
			}
		} else {
			// An empty or null type is rejected here, so callers that want a default have to pass
			// one, as execute does with text/plain.
			throw new ContentTypeUnsupportedException("No Content-Type specified");
		}

		return pb;
	}

	/**
	 * Extends IOException so it can pass through IOException-declaring calls, while execute
	 * catches it first to report a content-type message.
	 */
	public static class ContentTypeUnsupportedException extends IOException {

		public ContentTypeUnsupportedException() {
		}

		public ContentTypeUnsupportedException(String message, Throwable cause) {
			super(message, cause);
		}

		public ContentTypeUnsupportedException(String message) {
			super(message);
		}

		public ContentTypeUnsupportedException(Throwable cause) {
			super(cause);
		}
	}
}
