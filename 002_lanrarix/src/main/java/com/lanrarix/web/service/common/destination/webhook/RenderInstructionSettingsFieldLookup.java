/*
 * Resolves webhook field tokens named TEMPLATE_NAME or OUTPUT_NAME to the template name and output
 * name of one RenderInstruction. The Mapper enum serves both as the list of known names and as the
 * getter for each name. hasValueFor and validate both rely on Mapper.contains. validate rejects
 * any parameter-prefixed field token whose name is not a Mapper constant.
 */
package com.lanrarix.web.service.common.destination.webhook;

import com.lanrarix.service.webhook.BinaryPayloadCollection;
import com.lanrarix.service.webhook.WebHookParameterException;
import com.lanrarix.service.webhook.preparation.FieldDefinitionTokenizer;
import com.lanrarix.service.webhook.preparation.FieldLookup;
import com.lanrarix.service.webhook.preparation.FieldPrefixes;
import com.lanrarix.web.service.common.RenderInstruction;

import java.util.List;

/**
 * field lookup for Render instruction settings fields
 */
public class RenderInstructionSettingsFieldLookup implements FieldLookup {
	
	private final RenderInstruction renderInstruction;
	
	/**
	 * The constant names are the field names accepted in webhook values, so adding a constant adds
	 * a resolvable field.
	 */
	enum Mapper {
		TEMPLATE_NAME {@Override
			public String getValue(RenderInstruction renderInstruction){ return renderInstruction.getTemplateName();}},
		OUTPUT_NAME {@Override
			public String getValue(RenderInstruction renderInstruction){ return renderInstruction.getOutputName();}};
		public abstract String getValue(RenderInstruction renderInstruction);
		
		/**
		 * The comparison is exact and case-sensitive: "OUTPUT_NAME" matches, but "output_name"
		 * does not.
		 */
		public static boolean contains(String value){
			boolean contains = false;
			for (Mapper m : values()){
				if (m.name().contentEquals(value)){
					contains= true;
					break;
				}
			}
			return contains;
		}
	}
	
	public RenderInstructionSettingsFieldLookup(RenderInstruction renderInstruction) {
		this.renderInstruction = renderInstruction;
	}

	@Override
	public boolean hasValueFor(FieldDefinitionTokenizer.Token key) {
		return Mapper.contains(key.getValue());
	}

	@Override
	public String getValue(FieldDefinitionTokenizer.Token key,
                           BinaryPayloadCollection binaryPayloadCollection) throws WebHookParameterException {
		String result = null;
		Mapper m = Mapper.valueOf(key.getValue());
		if (m!=null){
			result = m.getValue(renderInstruction);
		} else {
			throw new WebHookParameterException("Unknown render instruction constant:"+key.getValue());
		}
		return result;
	}

	@Override
	public void validate(List<FieldDefinitionTokenizer.Token> tokens) throws WebHookParameterException {
		// Only field tokens carrying PREFIX_PARAM are checked; tokens with no prefix or another
		// prefix pass unchecked.
		for (FieldDefinitionTokenizer.Token t : tokens){
			if (t.isField()
					&& t.getPrefix()!=null 
					&& FieldPrefixes.FieldPrefix.PREFIX_PARAM.equals(t.getPrefix())
					&& !hasValueFor(t)){
				throw new WebHookParameterException("Unknown constant:"+t.getValue());
			}
		}
		
	}

}
