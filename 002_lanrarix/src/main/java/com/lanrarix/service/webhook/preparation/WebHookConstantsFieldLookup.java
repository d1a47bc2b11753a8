/*
 * Supplies the built-in constants DOCUMENT, DOCUMENT_B64, DOCUMENT_SHA256, DOCUMENT_MD5 and
 * DOCUMENT_URL, matched by exact name against a field token's value. The document constants derive
 * their value from the first rendered file, so setRenderedFiles must receive a non-empty list
 * before getValue. DOCUMENT_URL instead returns the URL given to setDocumentPickupUrl. validate
 * checks only fields carrying the c: prefix.
 */
package com.lanrarix.service.webhook.preparation;

import com.lanrarix.service.webhook.BinaryPayloadCollection;
import com.lanrarix.service.webhook.BinaryPayloadCollection.BinaryPayload;
import com.lanrarix.service.webhook.WebHookParameterException;
import com.lanrarix.service.webhook.preparation.FieldDefinitionTokenizer.Token;
import com.lanrarix.service.webhook.preparation.FieldPrefixes.FieldPrefix;
import com.lanrarix.util.Base64Helper;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.MD5Utilities;
import com.lanrarix.util.SHA256Utilities;
import com.lanrarix.web.service.common.util.NamedFile;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * provide the lookups for the constants that are used in webhook field substitutions
 */
public class WebHookConstantsFieldLookup implements FieldLookup {
	
	/**
	 * Set by setRenderedFiles; only the element at index 0 is read.
	 */
	private List<NamedFile> filesWithNames;
	
	/**
	 * Per instance, so concurrent requests each substitute their own pickup URL. Null until
	 * setDocumentPickupUrl is called.
	 */
	private String documentPickupUrl;
			
	enum Mapper {
		DOCUMENT() {
			@Override
			public String getValue(Token key, BinaryPayloadCollection binaryPayloadCollection, List<NamedFile> renderedFiles) {
				// The file travels as a binary payload keyed by the field name, and the name
				// itself is returned as the text placed in the value.
				binaryPayloadCollection.add(key.getValue(), new BinaryPayload(renderedFiles.get(0)));
				return key.getValue();
			}
		},
		DOCUMENT_B64 {
			@Override
			public String getValue(Token key, BinaryPayloadCollection binaryPayloadCollection, List<NamedFile> renderedFiles) throws WebHookParameterException {
				try {
					File file = renderedFiles.get(0).getFile();
					// Reads the whole file into memory, sized by its length, and returns it
					// Base64-encoded.
					return Base64Helper.toBase64(FileUtilities.readIntoMemory(file, -1, (int) file.length()));
				} catch (IOException e) {
					throw new WebHookParameterException("Unable to compute base64", e);
				}
			}
		},
		DOCUMENT_SHA256 {
			@Override
			public String getValue(Token key, BinaryPayloadCollection binaryPayloadCollection, List<NamedFile> renderedFiles) throws WebHookParameterException {
				try {
					File file = renderedFiles.get(0).getFile();
					return SHA256Utilities.getSHA256Hash(file);
				} catch (IOException e) {
					throw new WebHookParameterException("Unable to compute sha256", e);
				}
			}
		},
		DOCUMENT_MD5 {
			@Override
			public String getValue(Token key, BinaryPayloadCollection binaryPayloadCollection, List<NamedFile> renderedFiles) throws WebHookParameterException {
				try {
					File file = renderedFiles.get(0).getFile();
					return MD5Utilities.getMD5Hash(file);
				} catch (IOException e) {
					throw new WebHookParameterException("Unable to compute MD5", e);
				}
			}
		},
		DOCUMENT_URL {
			@Override
			public String getValue(Token key, BinaryPayloadCollection binaryPayloadCollection, List<NamedFile> renderedFiles) throws WebHookParameterException {
				// The URL is held per lookup instance; WebHookConstantsFieldLookup.getValue supplies it.
				return null;
			}
		};

		public abstract String getValue(Token key, BinaryPayloadCollection binaryPayloadCollection, List<NamedFile> renderedFiles) throws WebHookParameterException;

		/**
		 * Matches only the exact name DOCUMENT_URL; a null token never matches.
		 */
		public static boolean isDocumentPickupUrl(Token value) {
			if (value == null) {
				return false;
			}
			return DOCUMENT_URL.name().contentEquals(value.getValue());
		}

		public static boolean contains(Token value) {
			boolean contains = false;
			for (Mapper m: Mapper.values()) {
				if (m.name().contentEquals(value.getValue())) {
					contains = true;
					break;
				}
			}
			return contains;
		}
	}

	@Override
	public boolean hasValueFor(Token key) {
		// Any field named after a Mapper constant matches, prefixed or not, so an unprefixed
		// {DOCUMENT} reaches here when earlier lookups in the chain have no value for it.
		return Mapper.contains(key);
	}

	@Override
	public String getValue(Token key, BinaryPayloadCollection binaryPayloadCollection) throws WebHookParameterException {
		String result = null;
		Mapper m = Mapper.valueOf(key.getValue()); 
		if (m != null) {
			// DOCUMENT_URL takes the per-instance URL rather than its Mapper method; every other
			// constant computes its value from the rendered files.
			result = m == Mapper.DOCUMENT_URL ? documentPickupUrl : m.getValue(key, binaryPayloadCollection, filesWithNames);
		}
		else {
			throw new WebHookParameterException("Unknown constant:" + key.getValue());
		}
		return result;
	}

	@Override
	public void validate(List<Token> tokens) throws WebHookParameterException {
		boolean binaryDocumentPresent = false;
		for (Token t : tokens) {
			if (t.isField()) {
				// Only constants fields are checked, so an unprefixed DOCUMENT is not counted.
				// Example: {c:DOCUMENT_MD5} passes, {c:SIZE} fails as unknown.
				if (t.getPrefix() != null && FieldPrefix.PREFIX_CONSTANT.equals(t.getPrefix())) {
					if (hasValueFor(t)) {
						if (Mapper.DOCUMENT.equals(Mapper.valueOf(t.getValue()))) {
							binaryDocumentPresent = true;
						}
					}
					else {
						throw new WebHookParameterException("Unknown constant [" + t.getValue() + "]");
					}
				}
			}
		}
		
		// A binary DOCUMENT must be the whole definition: {c:DOCUMENT} alone passes, but
		// {c:DOCUMENT}.pdf tokenizes to two tokens and is rejected.
		if (binaryDocumentPresent && tokens.size() > 1) {
			throw new WebHookParameterException(Mapper.DOCUMENT.name() + " cannot be mixed with other content");
		}
	}

	public void setRenderedFiles(List<NamedFile> filesWithNames) {
		this.filesWithNames = filesWithNames;
	}

	public void setDocumentPickupUrl(String documentPickupUrl) {
		this.documentPickupUrl = documentPickupUrl;
	}

    public boolean isDocumentPickupToken(Token token) {
        return token.isField() && Mapper.isDocumentPickupUrl(token);
    }

}
