/*
 * Routes field lookups over four nested chains, headers, parameters, data and constants, searched
 * in that order for an unprefixed field, while a prefixed field goes only to the chain its prefix
 * names. Callers fill the chains through the add methods and must supply rendered files and any
 * pickup URL before values needing them are read. The constants chain holds its own
 * WebHookConstantsFieldLookup from construction.
 */
package com.lanrarix.service.webhook.preparation;

import com.lanrarix.service.webhook.BinaryPayloadCollection;
import com.lanrarix.service.webhook.WebHookParameterException;
import com.lanrarix.service.webhook.preparation.FieldDefinitionTokenizer.Token;
import com.lanrarix.service.webhook.preparation.FieldPrefixes.FieldPrefix;
import com.lanrarix.web.service.common.util.NamedFile;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * provides access to a set of sources over which the lookups are performed. 
 * An unprefixed tag is looked up over the entire chain whereas a prefixed
 * tag is isolated to the lookup of that type.
 * 
 */
public class PrioritisedFieldLookup extends ChainedFieldLookup {

	private final ChainedFieldLookup headersLookups = new ChainedFieldLookup();
	private final ChainedFieldLookup parametersLookups = new ChainedFieldLookup();
	private final ChainedFieldLookup dataLookup = new ChainedFieldLookup();
	private final ChainedFieldLookup constantsLookups = new ChainedFieldLookup();
	/**
	 * Nested inside headersLookups, so header lookups added later still sit in the header position
	 * of the search order.
	 */
	private final ChainedFieldLookup httpHeadersFieldLookup = new ChainedFieldLookup();
	private final WebHookConstantsFieldLookup constantsFieldLookup;
	private final Map<FieldPrefix, FieldLookup> lookupByPrefix = new HashMap<FieldPrefix, FieldLookup>();
	
	public PrioritisedFieldLookup() {
		this.headersLookups.add(httpHeadersFieldLookup);
		this.constantsFieldLookup = new WebHookConstantsFieldLookup();
		this.constantsLookups.add(constantsFieldLookup);
		// super.add is needed because this class's add throws; the order of these four calls fixes
		// the search order for unprefixed fields.
		super.add(headersLookups);
		super.add(parametersLookups);
		super.add(dataLookup);
		super.add(constantsLookups);

		
		// if a prefix is used then the value should come only from the correct lookup
		this.lookupByPrefix.put(FieldPrefix.PREFIX_HEADER, headersLookups);
		this.lookupByPrefix.put(FieldPrefix.PREFIX_PARAM, parametersLookups);
		this.lookupByPrefix.put(FieldPrefix.PREFIX_DATA, dataLookup);
		this.lookupByPrefix.put(FieldPrefix.PREFIX_CONSTANT, constantsLookups);
	}

	@Override
	public ChainedFieldLookup add(FieldLookup lookup) {
		// The top-level chain is fixed at construction; extra sources go into one of the four
		// chains through the dedicated methods.
		throw new UnsupportedOperationException("Adding to the end of this lookup is not supported");
	}

	@Override
	public boolean hasValueFor(Token key) {
		boolean has;
		if (key.getPrefix() == null) {
			has = super.hasValueFor(key);
		}
		else {
			// Every FieldPrefix value is mapped in the constructor, so this is never null for a
			// prefixed token. Example: h:Accept checks only the header chain, even when a
			// parameter named Accept exists.
			FieldLookup specificLookup = this.lookupByPrefix.get(key.getPrefix());
			has = specificLookup.hasValueFor(key);
		}
		return has;
	}

	@Override
	public String getValue(Token key, BinaryPayloadCollection binaryCollector) throws WebHookParameterException {
		String result;
		if (key.getPrefix() == null) {
			result = super.getValue(key, binaryCollector);
		}
		else {
			FieldLookup specificLookup = this.lookupByPrefix.get(key.getPrefix());
			result = specificLookup.getValue(key, binaryCollector);
		}
		return result;
	}

	@Override
	public void validate(List<Token> tokens) throws WebHookParameterException {
		// Each of the four chains validates in turn, and within them every added lookup, so the
		// constants lookup always sees the tokens.
		super.validate(tokens);
	}
	
	/**
	 * add a lookup for the parameters
	 * 
	 * @param extraParametersLookup
	 */
	public void addParametersLookup(FieldLookup extraParametersLookup) {
		this.parametersLookups.add(extraParametersLookup);
	}

	/**
	 * add a lookup for the data used
	 *
	 * @param extraDataLookup
	 */
	public void addDataLookup(FieldLookup extraDataLookup) {
		this.dataLookup.add(extraDataLookup);
	}

	public void addheadersLookup(FieldLookup lookup) {
		httpHeadersFieldLookup.add(lookup);
	}
	
	public void setRenderedFiles(List<NamedFile> filesWithNames) {
		this.constantsFieldLookup.setRenderedFiles(filesWithNames);
	}

	/**
	 * True when any field token is named DOCUMENT_URL, whatever its prefix, telling the caller to
	 * set a pickup URL before values are read.
	 */
	public boolean isDocumentPickupUrlRequired(List<Token> tokens) {
		for (Token t : tokens) {
			if (this.constantsFieldLookup.isDocumentPickupToken(t)) {
				return true;
			}
		}
		return false;
	}

	public void setDocumentPickupUrl(String url) {
		this.constantsFieldLookup.setDocumentPickupUrl(url);
	}

}
