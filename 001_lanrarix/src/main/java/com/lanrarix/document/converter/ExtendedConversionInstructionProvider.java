package com.lanrarix.document.converter;

/**
 * Implemented by a template store that supplies the conversion instruction
 * used when its templates are converted for storing (see StoreHelper).
 */
public interface ExtendedConversionInstructionProvider {

	/**
	 * @return the instruction to convert a template with
	 */
	ConversionInstruction getConversionInstruction();

}
