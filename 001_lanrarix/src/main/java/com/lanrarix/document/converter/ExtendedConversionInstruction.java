/*
 * Conversion instruction that adds one flag for forcing the internal converter on docX templates;
 * the flag is false until the setter is called.
 */
package com.lanrarix.document.converter;

import java.io.Serializable;

/**
 * Additionally offers control over forcing the internal converter
 * for docX templates.
 */
public class ExtendedConversionInstruction extends ConversionInstruction implements Serializable {

	private boolean forceInternalConverterForDocXTemplates;

	public boolean getForceInternalConverterForDocXTemplates() {
		return forceInternalConverterForDocXTemplates;
	}

	public void setForceInternalConverterForDocXTemplates(boolean forceInternalConverterForDocXTemplates) {
		this.forceInternalConverterForDocXTemplates = forceInternalConverterForDocXTemplates;
	}

}
