/*
 * Splits a definition into constant text and field tokens in two passes: a character scan cuts the
 * text at each open or close delimiter not preceded by the escape string, then a second pass
 * checks that every opener is followed by a name and a closer. That name becomes a field token
 * once FieldPrefixes.process strips its prefix. Unclosed, empty, malformed or unmatched fields
 * raise WebHookParameterException.
 */
package com.lanrarix.service.webhook.preparation;

import com.lanrarix.service.webhook.WebHookParameterException;
import com.lanrarix.service.webhook.preparation.FieldPrefixes.FieldPrefix;
import com.lanrarix.service.webhook.preparation.FieldPrefixes.FieldWithPrefix;

import java.util.ArrayList;
import java.util.List;

/**
 * convert the input string into a list representing constants and fields
 */
public class FieldDefinitionTokenizer {

	/**
	 * A backslash directly before a delimiter stops it being split on, and the backslash stays in
	 * the constant text, so "a\{b" remains one constant.
	 */
	public static final String ESCAPE = "\\";

	public static class Token {
		private final String value;
		private final boolean isField;
		private final FieldPrefix fieldPrefix;
		
		public Token (String value, boolean isField, FieldPrefix fieldPrefix) {
			this.value = value;
			this.isField = isField;
			this.fieldPrefix = fieldPrefix;
		}
		
		public String getValue() {
			return this.value;
		}
		
		public boolean isField() {
			return this.isField;
		}

		public FieldPrefix getPrefix() {
			return this.fieldPrefix;
		}
		
	}
	
	/**
	 * convert the given input string into a list representing constants and fields
	 * 
	 * @param definition
	 * @param fieldDelimOpen
	 * @param fieldDelimClose
	 * @return the list of tokens, empty for an empty definition
	 * @throws WebHookParameterException
	 */
	public static List<Token> tokenize(String definition, String fieldDelimOpen, String fieldDelimClose) throws WebHookParameterException {
		List<Token> result = new ArrayList<Token>();
		int start = 0;
		List<String> tokens = new ArrayList<String>();
		// Grows the selection one character at a time from start, testing for an opener before a
		// closer. Example with { and }: "a{x}b" gives raw tokens a, {, x, }, b.
		for (int end = 1; end <= definition.length(); end++) {
			String selection = definition.substring(start, end );
			if (selection.endsWith(fieldDelimOpen) && !selection.endsWith(ESCAPE + fieldDelimOpen)) {
				String beforeDelim = definition.substring(start, end - fieldDelimOpen.length());
				if (!beforeDelim.isEmpty()) {
					tokens.add(beforeDelim);
				}
				tokens.add(fieldDelimOpen);
				start = end;
			}
			else if (selection.endsWith(fieldDelimClose) && !selection.endsWith(ESCAPE + fieldDelimClose)) {
				String beforeDelim = definition.substring(start, end - fieldDelimClose.length());
				if (!beforeDelim.isEmpty()) {
					tokens.add(beforeDelim);
				}
				tokens.add(fieldDelimClose);
				start = end;
			}
			else {
				// Text after the last delimiter is only flushed once the scan reaches the end of
				// the definition.
				if (end == definition.length()) {
					String trail = definition.substring(start, end);
					if (!trail.isEmpty()) {
						tokens.add(trail);
					}
				}
			}
		}
		
		for (int i = 0; i < tokens.size(); i++) {
			String token = tokens.get(i);

			if (token.equals(fieldDelimOpen)) {
				// An opener needs two more raw tokens, a name and a closer; for raw tokens {, x
				// the index 0 exceeds size minus three, so it fails as unclosed.
				if (i > tokens.size() -3) {
					throw new WebHookParameterException("Unclosed field");
				}
				String nextToken = tokens.get(++i).trim();
				String nextNextToken = tokens.get(++i);
				// The name is trimmed, so "{ }" gives raw tokens {, space, } and is rejected as an
				// empty field.
				if (nextToken.isEmpty() && nextNextToken.equals(fieldDelimClose)) {
					throw new WebHookParameterException("Empty field");
				}
				// Catches a second opener where a name should be, as in "{{x}", or a name not
				// followed by the closer.
				if (nextToken.equals(fieldDelimOpen) || nextToken.equals(fieldDelimClose) || nextNextToken.isEmpty() || !nextNextToken.equals(fieldDelimClose)) {
					throw new WebHookParameterException("Malformed field");
				}
				FieldWithPrefix fwp = FieldPrefixes.process(nextToken);
				result.add(new Token(fwp.getValue(), true, fwp.getPrefix()));
			}
			else if (token.equals(fieldDelimClose)) {
				throw new WebHookParameterException("Unmatched closing delimiter");
			}
			else {
				result.add(new Token(tokens.get(i), false, null));
			}
		}
		
		return result;
	}
	
}
