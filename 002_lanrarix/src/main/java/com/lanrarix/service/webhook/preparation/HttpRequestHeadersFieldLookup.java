/*
 * Resolves a field to the request header named by the token's value; with a null request no field
 * has a value and getValue returns null.
 */
package com.lanrarix.service.webhook.preparation;

import com.lanrarix.service.webhook.BinaryPayloadCollection;
import com.lanrarix.service.webhook.WebHookParameterException;
import com.lanrarix.service.webhook.preparation.FieldDefinitionTokenizer.Token;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides access to the Http Request headers to be used when substituting into webhook headers
 */
public class HttpRequestHeadersFieldLookup extends HttpHeadersFieldLookup {

	private HttpServletRequest req;
	
	public HttpRequestHeadersFieldLookup(HttpServletRequest req) {
		this.req = req;
	}
	
	@Override
	public boolean hasValueFor(Token key) {
		// HttpServletRequest.getHeader matches the name case-insensitively and returns null for an
		// absent header, which makes this report no value.
		return req != null && req.getHeader(key.getValue()) != null;
	}
	
	@Override
	public String getValue(Token key, BinaryPayloadCollection binaryPayloadCollection) {
		return req == null ? null : req.getHeader(key.getValue());
	}

	@Override
	public void validate(List<Token> tokens) throws WebHookParameterException {}
	
}
