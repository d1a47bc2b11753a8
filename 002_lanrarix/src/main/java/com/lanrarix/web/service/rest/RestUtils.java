package com.lanrarix.web.service.rest;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.service.stats.Stat;
import com.lanrarix.service.stats.StatsManager;
import com.lanrarix.service.user.User;
import com.lanrarix.util.Base64Helper;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.util.mime.MimeTypes;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.init.ServiceProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MultivaluedHashMap;
import javax.ws.rs.core.MultivaluedMap;

import org.glassfish.jersey.media.multipart.FormDataBodyPart;
import org.glassfish.jersey.media.multipart.FormDataMultiPart;

/**
 * General REST utility methods
 *
 */
public class RestUtils {

	/**
	 * Shared by the header-stat recording and the sleep in timePenalty, so static initialisation
	 * order below matters only for the header arrays.
	 */
	private static final Logger log = LogManager.getLogger(RestUtils.class);

	/** Property: number of millis to sleep to counter bad password guessers */
	private static final String PROPERTY_TIME_PENALTY_BAD_AUTH = "login.bad.penalty.ms";

	/**
	 * Trim the supplied value
	 *
	 * @param value
	 * @return the trimmed value, or null if null was supplied
	 */
	public static String sanitize(String value) {
		// Null passes through unchanged so callers can sanitize optional parameters without a
		// check first.
		if (value != null) {
			value = value.trim();
		}
		return value;
	}

	/**
	 * Does this value “look like” an affirmative
	 *
	 * @param value value to interpret, trimmed before checking
	 * @return true if the value is affirmative
	 */
	public static boolean isAffirmative(String value) {
		// The value is trimmed first, so " yes " is judged the same as "yes".
		return StringUtilities.isAffirmative(sanitize(value));
	}
    public static boolean isAffirmative(String value, boolean defaultValue) {
        return StringUtilities.isAffirmative(sanitize(value), defaultValue);
    }

	// INCOMING REQUEST CHECKS

	/** Extra HTTP headers to collect */
	private static final String PROP_EXTRA_HTTP_HEADERS_TO_COLLECT = "services.rest.http.headers.extraToCollect";

	/** If set to false, unsecured HTTP requests will be rejected inside the cloud */
	private static final boolean ALLOW_NON_SECURE_REST_REQUESTS = (!WebServerContext.isCloud()) ||
																	ServiceProperties.getBoolean(
																	"services.rest.allowNonSecure",
																	false);

	public static boolean requestRequiresSecuring(HttpServletRequest request) {
		// Only demands securing when non-secure requests are disallowed and the original client
		// request was not secure.
		return (!ALLOW_NON_SECURE_REST_REQUESTS) && (!AWSHttpsUtils.isOriginalRequestSecure(request));
	}

	/**
	 * Gzip the string and return the result Base64 encoded
	 *
	 * @param data the string to compress
	 * @return the Base64 encoded compressed data
	 */
	public static String compressString(String data) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			GZIPOutputStream gout = new GZIPOutputStream(baos);

			byte[] dataBytes = data.getBytes();
			byte[] buffer = new byte[4096];

			FileUtilities.streamOut(new ByteArrayInputStream(dataBytes), gout, buffer);

			// Closing the gzip stream writes its trailer; the bytes must not be read from baos
			// before this.
			gout.close();
		} catch (IOException e) {
			// Any IO failure becomes an unchecked exception.
			throw new IllegalStateException("Could not compress String:" + e.getMessage());
		}

		String newData = Base64Helper.toBase64(baos.toByteArray());
		return newData;
	}

	/**
	 * Reverses compressString. Input that is not Base64 gzip data ends as an
	 * IllegalStateException.
	 */
	public static String decompressString(String data) {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();

		try {
			GZIPInputStream gin = new GZIPInputStream(new ByteArrayInputStream(Base64Helper.toBytes(data)));

			byte[] buffer = new byte[4096];

			FileUtilities.streamOut(gin, baos, buffer);

			gin.close();
		} catch (IOException e) {
			throw new IllegalStateException("Could not decompress String:" + e.getMessage());
		}

		String newData = new String(baos.toByteArray());
		return newData;
	}

	//***********************************
	// criteria params
	//***********************************

	public static final String PARAM_RESPONSE_FORMAT = "responseFormat";

	/**
	 * True only if some responseFormat value is exactly "text/html", case-sensitive. A null map or
	 * a missing parameter gives false.
	 */
	public static boolean htmlResponseRequested(MultivaluedMap<String, String> params) {
		boolean found = false;
		if (params != null) {
			List<String> responseParamVals = params.get(PARAM_RESPONSE_FORMAT);
			if (responseParamVals != null) {
				for (String val : responseParamVals) {
					if ("text/html".equals(val)) {
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}

	/**
	 * Dump the contents of the HttpServletRequest out to standard output
	 *
	 * @param request the request to dump
	 */
	public static void dumpRequest(HttpServletRequest request) {
		System.out.println("HttpServletRequest:");

		System.out.println("Params:");
		// Only the first value of each parameter is printed.
		Enumeration<String> paramNames = request.getParameterNames();
		while (paramNames.hasMoreElements()) {
			String name = paramNames.nextElement();
			System.out.println(" " + name + ":[" + request.getParameter(name) + "]");
		}
	}

	/**
	 * paramMap must not be null. Multiple values print comma-joined.
	 */
	public static void dumpMultValueMap(MultivaluedMap<String, String> paramMap) {
		System.out.println("PARAMS:");
		for (Map.Entry<String, List<String>> entry : paramMap.entrySet()) {
			StringBuilder sb = new StringBuilder();
			for (String val : entry.getValue()) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(val);
			}
			System.out.println(entry.getKey() + ":" + sb.toString());
		}
	}
	//***********************************
	// extracting fields from JSON or XML data
	//***********************************

	/**
	 * Do a simple non-json lookup on the field values from data - return null if not present. This is not a
	 * full json array/object parser, merely a quick-and-dirty hack to perform a field lookup for simple top-level json
	 * fields
	 *
	 * @param data      the string to search for the field name and its double-quoted value
	 * @param fieldName the name of the field to lookup the value for
	 * @return the string inside two double-quotes that occurs after the field occurrence in the data string
	 */
	public static String attemptToExtractFieldFromJson(String data, String fieldName) {
		// The first occurrence of the quoted name anywhere in the text wins, nested or not, and
		// the value is returned without unescaping. Example: {"name":"abc"} with "name" finds the
		// key at 1, the next quote at 8 and the closing one at 12, giving "abc".
		if (data != null) {
			String proto = "\"" + fieldName + "\"";
			int idx = data.indexOf(proto);
			if (idx != -1) {
				if (idx + proto.length() < data.length() - 1) {
					// Searching from one past the key end skips the character after the closing
					// key quote, normally the colon.
					int idx2 = data.indexOf('"', idx + 1 + proto.length());
					if (idx2 != -1) {
						if (idx2 < data.length() - 1) {
							int idx3 = data.indexOf('"', idx2 + 1);
							if (idx3 != -1) {
								return data.substring(idx2 + 1, idx3);
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Do a simple non-xml lookup on the attribute values from data - return null if not present. This is not
	 * a full xml parser, merely a quick-and-dirty hack to perform a field lookup for simple top-level xml attributes
	 *
	 * @param data      the string to search for the field name and its double-quoted value
	 * @param fieldName the name of the field to lookup the value for
	 * @return the string inside two double-quotes that occurs after the field occurrence in the data string
	 */
	public static String attemptToExtractFieldFromXML(String data, String fieldName) {
		if (data != null) {
			// The bare name is matched, so it also hits inside longer names. Example: <a name="x">
			// with "name" finds it at 3, quotes at 8 and 10, giving "x".
			String proto = fieldName;
			int idx = data.indexOf(proto);
			if (idx != -1) {
				if (idx + proto.length() < data.length() - 1) {
					int idx2 = data.indexOf('"', idx + 1 + proto.length());
					if (idx2 != -1) {
						if (idx2 < data.length() - 1) {
							int idx3 = data.indexOf('"', idx2 + 1);
							if (idx3 != -1) {
								return data.substring(idx2 + 1, idx3);
							}
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Do a simple non-url encoded string lookup on the field values from data - return null if not present.
	 * This is not a full parser, merely a quick-and-dirty hack to perform a field lookup for simple URL field=value
	 * pairs separated by ampersands
	 *
	 * @param data      the string to search for the field name and its value
	 * @param fieldName the name of the field to lookup the value for
	 * @return the string that occurs after the field occurrence in the data string before an ampersand or question mark
	 */
	public static String attemptToExtractFieldFromText(String data, String fieldName) {
		if (data != null) {
			// Example: "a=1&b=2" with "a" gives "1". A value needs a following & or ? with at
			// least one character after it, otherwise null is returned; so "b" in the same text
			// gives null.
			String proto = fieldName + "=";
			int idx = data.indexOf(proto);
			if (idx != -1) {
				if (idx + proto.length() < data.length() - 1) {
					idx += proto.length();
					// The terminator search starts one past the value start, so a value is taken
					// as at least one character long.
					int idx2 = data.indexOf('&', idx + 1);
					if (idx2 == -1) {
						idx2 = data.indexOf('?', idx + 1);
					}
					if (idx2 != -1) {
						if (idx2 < data.length() - 1) {
							return data.substring(idx, idx2);
						}
					}
				}
			}
		}
		return null;
	}

	/**
	 * Search for a field value in the string representation, either Json or Xml
	 *
	 * @param data
	 * @param fieldName
	 * @return
	 */
	public static String attemptToExtractFieldFromJsonOrXML(String data, String fieldName) {
		String val = attemptToExtractFieldFromJson(data, fieldName);
		// An empty result is treated like a miss and falls through to the XML lookup.
		if (StringUtilities.isEmpty(val)) {
			val = attemptToExtractFieldFromXML(data, fieldName);
		}
		return val;
	}
	public static String attemptToExtractFieldFromTextJsonOrXML(String data, String fieldName) {
		String val = attemptToExtractFieldFromText(data, fieldName);
		// Text form is tried first; an empty result falls through to the JSON then XML lookups.
		if (StringUtilities.isEmpty(val)) {
			val = attemptToExtractFieldFromJsonOrXML(data, fieldName);
		}
		return val;
	}

	//************************************************
	// Param map manipulation
	//************************************************

	/**
	 * Populate the map with the first value of each field in the multipart form
	 *
	 * @param fdmp the multipart form data, or null
	 * @return the multi-value map for the form fields, never null
	 */
	public static MultivaluedMap<String, String> extractParams(FormDataMultiPart fdmp) {
		// Returned even when fdmp is null, so callers never get null.
		MultivaluedMap<String, String> paramMap = new MultivaluedHashMap<String, String>();
		if (fdmp != null) {
			Map<String, List<FormDataBodyPart>> fields = fdmp.getFields();
			if (fields != null && fields.entrySet() != null) {
				for (Map.Entry<String, List<FormDataBodyPart>> entry : fields.entrySet()) {
					String key = entry.getKey();
					String value = null;
					if (entry.getValue() != null && entry.getValue().get(0) != null) {
						// get(0) as we don't expect to be given multiple entries for a single value
						value = entry.getValue().get(0).getValue();
					}
					// A field with no usable first part is still added, with a null value.
					paramMap.add(key, value);
				}
			}
		}
		return paramMap;

	}

	/**
	 * Returns null for null or empty input, and also when every value is blank, because
	 * stripBlanks returns null then.
	 */
	public static List<String> extractParamValues(List<FormDataBodyPart> values, boolean filterBlank) {
		List<String> valueList = null;
		if (values != null && !values.isEmpty()) {
			valueList = new ArrayList<>();
			for (FormDataBodyPart fdbp : values) {
				if (fdbp != null) {
					if (filterBlank || !StringUtilities.isEmpty(fdbp.getValue())) {
						valueList.add(fdbp.getValue());
					}
				}
			}
			valueList = stripBlanks(valueList);
		}

		return valueList;
	}

	/**
	 * Returns null rather than an empty list when nothing non-empty remains.
	 */
	public static List<String> stripBlanks(List<String> values) {
		List<String> valueList = null;
		if (values != null) {
			for (String v : values) {
				if (!StringUtilities.isEmpty(v)) {
					if (valueList == null) {
						valueList = new ArrayList<>();
					}
					valueList.add(v);
				}
			}
		}
		return valueList;
	}

	/**
	 * Safe accessor to convert a long from a request
	 *
	 * @param headers
	 * @param name
	 * @return the long or null if not a number
	 */
	public static Long getLongFromHeader(HttpHeaders headers, String name) {
		Long result = null;
		if (headers != null) {
			List<String> values = headers.getRequestHeader(name);
			// Only the first header value is used. Long.valueOf does not trim, so " 5" is logged
			// as unparseable and null is returned.
			if (values != null && values.size() > 0) {
				String val = values.get(0);
				try {
					result = Long.valueOf(val);
				} catch (NumberFormatException e) {
					log.warn("Unable to get long value from header for [" + name + "]", e);
				}
			}
		}
		return result;
	}

	/**
	 * Returns an override value or the header value for the supplied header name, if the override is null or empty.
	 * Returns an empty string if the value is not supplied and the header is not present or has no value.
	 *
	 * @param headerName - name of the header to extract
	 * @param override   - value to be used in preference to that supplied by the request headers
	 * @param headers    - the headers supplied to the request, or null
	 * @return - the override value or the value supplied with the request or the empty string
	 */
	public static String headerValue(String headerName, String override, HttpHeaders headers) {
		// A non-empty override always wins, even when the header is present.
		if (!StringUtilities.isEmpty(override)) {
			return override;
		} else if (headers == null) {
			return "";
		} else {
			List<String> values = headers.getRequestHeader(headerName);
			// Only the first header value is returned.
			if ((values != null) && (values.size() >= 1)) {
				return values.get(0);
			} else {
				return "";
			}
		}
	}

	//*****************************************
	// Incoming payload stats
	//*****************************************

	public static final String HEADER_INCOMING_PAYLOAD_TOO_LARGE = "X-Lanrarix-Payload-Oversized";
	public static final String HEADER_INCOMING_PAYLOAD_SIZE = "X-Lanrarix-Payload-Size";
	public static final String HEADER_INCOMING_PAYLOAD_MAX = "X-Lanrarix-Payload-Max";

	public static void recordPayloadStats(AccountEnvironment accountEnvironment, AccountEnvironmentError.ApplicationArea appArea, HttpHeaders headers) {

		// Payload size stats are recorded before the per-header tallies.
		RestPayloadUtils.recordPayloadStats(accountEnvironment, appArea,headers);

		Stat baseStat = Stat.dynamicStat(Stat.PAYLOAD_COUNT, appArea.name());
		recordAgentAndEncodingStats(accountEnvironment, baseStat, headers);
	}
	/** HTTP headers to be collected from user request for tally */
	public static final String HTTP_HEADER_ACCEPT = "accept";
	public static final String HTTP_HEADER_ACCEPT_ENCODING = "accept-encoding";
	public static final String HTTP_HEADER_CONTENT_TYPE = "content-type";
	public static final String HTTP_HEADER_CONTENT_ENCODING = "content-encoding";
	public static final String HTTP_HEADER_CONTENT_LENGTH = "content-length";
	public static final String HTTP_HEADER_USER_AGENT = "user-agent";
	private static final String[] HTTP_HEADERS_TO_COLLECT_DEFAULT = { HTTP_HEADER_ACCEPT, HTTP_HEADER_ACCEPT_ENCODING,
																		HTTP_HEADER_CONTENT_TYPE,
																		HTTP_HEADER_CONTENT_ENCODING,
																		HTTP_HEADER_USER_AGENT	};
	/**
	 * Built during class initialisation from HTTP_HEADERS_TO_COLLECT_DEFAULT and the property, so
	 * it must stay declared after the default array or it would read null.
	 */
	private static final Header[] HTTP_HEADERS_TO_COLLECT = getHttpHeadersToCollect();
	public static final String[] HTTP_HEADERS_FOR_ADMIN_FUNCTIONS = {"x-forwarded-for",
																	"x-lanrarix-console-for",
																	"x-lanrarix-console-name"
																		};

	/**
	 * Used to stats on admin functions using setValueAddDelta
	 * @param accountEnvironment
	 * @param appArea
	 * @param headers
	 */
	public static void recordAdminFunctionStats(AccountEnvironment accountEnvironment, AccountEnvironmentError.ApplicationArea appArea, HttpHeaders headers) {
		Stat baseStat = Stat.dynamicStat(Stat.PAYLOAD_COUNT, appArea.name());
		recordAdminFunctionStats(accountEnvironment, baseStat,headers);
	}
	/**
	 * headers must not be null. Each present admin header adds 1 to a stat keyed
	 * "name=value1,value2".
	 */
	public static void recordAdminFunctionStats(AccountEnvironment accountEnvironment, Stat stat,HttpHeaders headers) {
		for(String header : RestUtils.HTTP_HEADERS_FOR_ADMIN_FUNCTIONS) {
			List<String> headerValueList = headers.getRequestHeader(header);
			if (headerValueList != null && !headerValueList.isEmpty()) {
				String commaSepValues = StringUtilities.listToString(headerValueList,",");
				if (!StringUtilities.isEmpty(commaSepValues)) {
					commaSepValues = header + '=' + commaSepValues;
					log.info("admin headers ["+commaSepValues+ "]");
					StatsManager.setValueAddDelta(accountEnvironment, Stat.dynamicStat(stat,commaSepValues),1L);
				}
			}
		}
	}
	public static void recordAgentAndEncodingStats(AccountEnvironment accountEnvironment,Stat baseStat, HttpHeaders headers) {

		StringBuilder sb = new StringBuilder();
		sb.append("request headers for account env ").append(accountEnvironment.getId()).append(" [");
		for (Header header : HTTP_HEADERS_TO_COLLECT) {
			List<String> headerValueList = headers.getRequestHeader(header.name);
			if (headerValueList != null && !headerValueList.isEmpty()) {
				String commaSepValues = StringUtilities.listToString(headerValueList,",");
				if (!StringUtilities.isEmpty(commaSepValues)) {
					commaSepValues = header.name + '=' + commaSepValues;
					// A multipart content type carries a per-request boundary, so it is reduced to
					// the bare type to keep the number of distinct stat keys bounded.
					if (HTTP_HEADER_CONTENT_TYPE.equals(header.name) && (commaSepValues.toLowerCase().indexOf("multipart/form-data")!=-1)) {
						commaSepValues =  header.name + "=multipart/form-data";
					}
					sb.append(commaSepValues).append('\n');
					// Log-only headers appear in the log line but never create a stat.
					if (!header.logOnly) {
						StatsManager.setValueAddDelta(accountEnvironment, Stat.dynamicStat(baseStat,commaSepValues),1L);
					}
				}
			}
		}
		sb.append(']');
		log.info(sb.toString());
	}

	private static Header[] getHttpHeadersToCollect() {
		List<Header> headers = new ArrayList<>();
		for(String h : HTTP_HEADERS_TO_COLLECT_DEFAULT) {
			headers.add(new Header(h));
		}

		// Extras are semicolon-separated and each entry follows the Header format, such as
		// "x-custom&logOnly".
		String[] extras = ServiceProperties.getStringSplit(PROP_EXTRA_HTTP_HEADERS_TO_COLLECT,		";");
		if (extras != null) {
			for(String h : extras) {
				headers.add(new Header(h));
			}
		}

		Header[] result = new Header[headers.size()];
		headers.toArray(result);
		return result;
	}

	/**
	 * Built from "name" or "name&flag&flag"; a flag whose pattern matches the word logOnly marks
	 * the header as logged but not tallied.
	 */
	static class Header {
		final String name;
		final boolean logOnly;

		Header(String property) {
			String[] parts = property.split("&");
			name = parts[0];
			boolean logOnly = false;
			for(int i = 1; i < parts.length; i++) {
				if ("logOnly".matches(parts[i])) {
					logOnly = true;
					break;
				}
			}
			this.logOnly = logOnly;
		}
	}

	/**
	 * Slows responses to failed authentication; defaults to 5000 ms. An interrupt ends the sleep
	 * early and is only logged.
	 */
	public static void timePenalty() {
		try {
			Thread.sleep(ServiceProperties.getLong(PROPERTY_TIME_PENALTY_BAD_AUTH,5000L));
		} catch (InterruptedException e) {
			log.error("Awoken during sleep",e);
		}
	}

	/**
	 * Take a string that is presumed to be a path and, if doStrip is set, purge out all components except the trailing filename.
	 *
	 * @param fileName
	 * @param doStrip
	 * @return file name component of the path, or the unchanged fileName if doStrip is not set
	 */
	public static String stripDirectoryFromPath(String fileName, boolean doStrip) {
		return doStrip ? StringUtilities.stripDirectoryFromPath(fileName) : fileName;
	}

	/**
	 * Returns a publically accessible URL based on the request arguments.
	 * <p>
	 *
	 * @param request HttpServletRequest to reference when constructing the URL to return
	 * @param path    Path after the context root applied to the request hostname and protocol
	 * @return URL that may be used to reference the public server
	 */
	public static String getPublicUrl(HttpServletRequest request, String path) {
		StringBuilder pathIncContext = new StringBuilder();
		pathIncContext.append(request.getContextPath());
		// Adds the separator only when path lacks one. path must not be null. Example: context
		// "/app" and path "x" give "/app/x".
		if (!path.startsWith("/")) {
			pathIncContext.append('/');
		}
		pathIncContext.append(path);
		return AWSHttpsUtils.getRedirectUrl(request, pathIncContext.toString());
	}

	/**
	 * Returns a locally accessible URL based on the request arguments. Local, in this sense, means using the unmapped network interface local name
	 * on the box as opposed to using the server DNS name.
	 * <p>
	 *
	 * @param request HttpServletRequest to reference when constructing the URL to return
	 * @param path    Path after the context root applied to the request protocol and host
	 * @return URL that may be used to reference the non-public server
	 */
	public static String getLocalUrl(HttpServletRequest request, String path) {
		return getPrivateUrl(request, path, null);
	}

	/**
	 * Returns a privately accessible URL based on the request arguments.
	 * <p>
	 *
	 * @param request HttpServletRequest to reference when constructing the URL to return
	 * @param path    Path after the context root applied to the request protocol and host
	 * @param remoteNameOrIp - host part of directed url
	 * @return URL that may be used to reference the non-public server
	 */

	public static String getPrivateUrl(HttpServletRequest request, String path, String remoteNameOrIp) {
		int localPort = request.getLocalPort();
		// A slash is added only when neither side supplies one.
		boolean needsSlash = !request.getContextPath().endsWith("/") && !path.startsWith("/");
		StringBuilder pathIncContext = new StringBuilder();
		pathIncContext.append(request.getScheme()).append("://").append(StringUtilities.isEmpty(remoteNameOrIp) ? request.getLocalName() : remoteNameOrIp)
						.append((localPort == 80) || (localPort == 443) ? "" : ":" + String.valueOf(localPort))
						.append(request.getContextPath()).append(needsSlash ? "/" : "").append(path);
		return pathIncContext.toString();
	}
	/**
	 * Determine the content type from the file name, falling back to octet-stream when it cannot be determined
	 *
	 * @param fileName name of the file, whose content tpe should be determined
	 * @return the file type to use
	 */
	public static String getContentTypeWithOctetDefault(String fileName) {
		String type = MimeTypes.getByName(fileName);
		if (type == null) {
			type = "application/octet-stream".toString();
		}
		return type;
	}
	// true if the admin user in the session is a Lanrarix admin
	public static boolean permitted(HttpServletRequest request) {
        // getSession() creates a session when none exists; a missing attribute passes null on to
        // the admin check.
        User user = (User)request.getSession().getAttribute("adminUser");
        return WebServerContext.isLanrarixAdmin(user);
    }
}
