/*
 * Resolves a field to the response header named by the token's value, answering no value and null
 * whenever the response is null.
 */
package com.lanrarix.service.webhook.preparation;

import com.lanrarix.service.webhook.BinaryPayloadCollection;
import com.lanrarix.service.webhook.WebHookParameterException;
import com.lanrarix.service.webhook.preparation.FieldDefinitionTokenizer.Token;

import java.util.List;

import javax.servlet.http.HttpServletResponse;

/**
 * Provides access to the Http Response headers to be used when substituting into webhook headers
 */
public class HttpResponseHeadersFieldLookup extends HttpHeadersFieldLookup {
	
	private HttpServletResponse res;
	
	public HttpResponseHeadersFieldLookup(HttpServletResponse res) {
		this.res = res;
	}
	
	@Override
	public boolean hasValueFor(Token key) {
		// HttpServletResponse.getHeader returns null for a header not yet set, so only headers
		// already on the response count as available.
		return res != null && res.getHeader(key.getValue()) != null;
	}
	
	@Override
	public String getValue(Token key, BinaryPayloadCollection binaryPayloadCollection) {
		return res == null ? null : res.getHeader(key.getValue());
	}

	@Override
	public void validate(List<Token> tokens) throws WebHookParameterException {}

}
