/*
 * Finds the data keys a template refers to by running TemplateStructureExtractor with a JSON
 * structure processor that has a field collector attached, keeping only what the collector
 * gathered. Detailed results hold one record per collected name, with its original field text and
 * header/footer flag. Minimal results reduce those to distinct key and context pairs in first-seen
 * order. Either form can be rendered as a small JSON document that records which form it holds.
 */
package com.lanrarix.template.analysis.structure;

import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.util.StringUtilities;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

public class TemplateDataReferenceFinder {

	public TemplateDataReference[] getReferences(TemplateIdentifier templateId)
			throws TemplateNotFoundException, TemplateStoreException {
		TemplateDataReferenceExtended[] fullSet = getReferencesDetailed(templateId);
		// LinkedHashSet keeps the first-seen order while dropping pairs equal by key and context,
		// so one key used in two fields appears once.
		Set/* <TemplateDataReference> */uniqueSet = new LinkedHashSet/*
																	 * <TemplateDataReference>
																	 */();
		for (int i = 0; i < fullSet.length; i++) {
			// Base-class copies are built because equals compares classes and the extended equals
			// also compares text and flag, which would keep duplicates apart.
			uniqueSet.add(new TemplateDataReference(fullSet[i].getKey(),
					fullSet[i].getContext()));
		}
		TemplateDataReference[] result = new TemplateDataReference[uniqueSet
				.size()];
		uniqueSet.toArray(result);
		return result;
	}

	public TemplateDataReferenceExtended[] getReferencesDetailed(
			TemplateIdentifier templateId) throws TemplateNotFoundException,
			TemplateStoreException {
		// The processor's JSON text is never read; only the collector's records are returned.
		SimpleJSONTemplateStructureProcessor processor = new SimpleJSONTemplateStructureProcessor();
		TemplateDataFieldCollector collector = new TemplateDataFieldCollector();
		processor.setDataReferenceCollector(collector);
		TemplateStructureExtractor
				.process(processor, templateId);
		return collector.getFields();
	}

	public String getReferencesInJSONFormat(TemplateIdentifier templateId)
			throws TemplateNotFoundException, TemplateStoreException {
		return getReferencesInJSONFormat(templateId, true);
	}

	public String getReferencesDetailedInJSONFormat(
			TemplateIdentifier templateId) throws TemplateNotFoundException,
			TemplateStoreException {
		return getReferencesInJSONFormat(templateId, false);
	}

	private String getReferencesInJSONFormat(TemplateIdentifier templateId,
			boolean minimized) throws TemplateNotFoundException,
			TemplateStoreException {
		// Detailed results are TemplateDataReferenceExtended instances, which is what makes the
		// cast below hold when minimized is false.
		TemplateDataReference[] fields = minimized 
				? getReferences(templateId) 
				: getReferencesDetailed(templateId); 
		StringBuffer sb = new StringBuffer();
		// The flag is written as the quoted string "true" or "false", not a JSON boolean, and so
		// is inHeaderOrFooter below.
		sb.append("{\n").append(" \"minimized\":\"" + minimized + "\",\n")
				.append(" \"templateDataReferences\":[\n");
		for (int i = 0; i < fields.length; i++) {
			TemplateDataReference tdr = fields[i];
			if (i > 0)
				sb.append(",\n");
			// A null key or context comes back null from escapeJSON and is written as the text
			// null inside quotes.
			sb.append("   {\"name\":\"").append(escapeJSON(tdr.getKey())).append(
							"\",\"context\":\"").append(escapeJSON(tdr.getContext()));
			if (!minimized) {
				TemplateDataReferenceExtended tdre = (TemplateDataReferenceExtended) tdr;
				sb.append("\",\"inHeaderOrFooter\":\"")
						.append(tdre.isInHeaderOrFooter()).append(
								"\",\"originalText\":\"").append(
								escapeJSON(tdre.getOriginalFieldText()));
			}
			sb.append("\"}");
		}
		sb.append("\n  ]\n");
		sb.append("}");
		return sb.toString();
	}

	/** The text of JSONObject.quote without its surrounding quotes, which the caller writes. */
	private static String escapeJSON(String s) {
		if (s == null)
			return null;
		String quoted = JSONObject.quote(s);
		// The input a"b is quoted as "a\"b" and trimmed to a\"b.
		return quoted.substring(1, quoted.length() - 1);
	}

	/**
	 * Turns each qualified name into a last-part name plus a dotted context, with the active
	 * repeat contexts in front.
	 */
	public static class TemplateDataFieldCollector implements
			DataReferenceCollector {
		private List/* <TemplateReference> */fields = new ArrayList/* <TemplateReference> */();

		private List/* <String> */currentContext = new ArrayList/* <String> */();

		public TemplateDataReferenceExtended[] getFields() {
			TemplateDataReferenceExtended[] result = new TemplateDataReferenceExtended[fields
					.size()];
			fields.toArray(result);
			return result;
		}

		public void collect(String qualifiedName, TemplateStructureElement element) {
			// With an empty context stack, "order.lines.qty" gives name "qty" and context
			// "order.lines".
			String[] nameParts = qualifiedName.split("\\.");
			String name = nameParts[nameParts.length - 1];
			StringBuffer context = new StringBuffer();
			context.append(getCurrentContextAsString());
			for (int i = 0; i < nameParts.length - 1; i++) {
				if (context.length() > 0) {
					context.append('.');
				}
				context.append(nameParts[i]);
			}
			fields.add(new TemplateDataReferenceExtended(name, context
					.toString(), element.getOriginalFieldText(),
					element.isInHeaderOrFooter()));
		}

		/**
		 * Joins the stacked contexts with dots, and gives "" for an empty stack.
		 */
		private String getCurrentContextAsString() {
			String result = "";
			if (!currentContext.isEmpty()) {
				StringBuffer sb = new StringBuffer();
				for (Iterator it = currentContext.iterator(); it.hasNext();) {
					if (sb.length() > 0)
						sb.append('.');
					sb.append((String) it.next());
				}
				result = sb.toString();
			}
			return result;
		}

		public void stepIntoContext(String context) {
			currentContext.add(context);
		}

		/**
		 * Removing from an empty list throws, so each call must follow a stepIntoContext.
		 */
		public void stepOutOfContext() {
			currentContext.remove(currentContext.size() - 1);
		}
	}

	/**
	 * Equality and hashing use key and context only, each allowed to be null.
	 */
	public static class TemplateDataReference {
		private final String key;

		private final String context;

		public TemplateDataReference(String key, String context) {
			this.key = key;
			this.context = context;
		}

		public String getKey() {
			return key;
		}

		public String getContext() {
			return context;
		}

		public String toString() {
			// The key is appended straight after Object's class@hash text; context "a" and key "b"
			// add "a.b".
			StringBuffer sb = new StringBuffer(super.toString());
			sb.append(StringUtilities.isEmpty(context) 
					? key 
					: context + "." + key);
			return sb.toString();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#hashCode()
		 */
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((context == null) ? 0 : context.hashCode());
			result = prime * result + ((key == null) ? 0 : key.hashCode());
			return result;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Comparing classes means a base instance never equals an extended one with the same
			// key and context.
			if (getClass() != obj.getClass())
				return false;
			final TemplateDataReference other = (TemplateDataReference) obj;
			if (context == null) {
				if (other.context != null)
					return false;
			}
			else if (!context.equals(other.context))
				return false;
			if (key == null) {
				if (other.key != null)
					return false;
			}
			else if (!key.equals(other.key))
				return false;
			return true;
		}
	}

	public static class TemplateDataReferenceExtended extends
			TemplateDataReference {
		private String originalFieldText;

		private boolean inHeaderOrFooter;

		public TemplateDataReferenceExtended(String key, String context,
				String originalFieldText, boolean inHeaderOrFooter) {
			super(key, context);
			this.originalFieldText = originalFieldText;
			this.inHeaderOrFooter = inHeaderOrFooter;
		}

		public String getOriginalFieldText() {
			return originalFieldText;
		}

		/**
		 * Both setters change fields used by hashCode, so changing them while the object sits in a
		 * hash set breaks its lookup.
		 */
		public void setOriginalFieldText(String originalFieldText) {
			this.originalFieldText = originalFieldText;
		}

		public boolean isInHeaderOrFooter() {
			return inHeaderOrFooter;
		}

		public void setInHeaderOrFooter(boolean inHeaderOrFooter) {
			this.inHeaderOrFooter = inHeaderOrFooter;
		}

		public String toString() {
			StringBuffer sb = new StringBuffer(super.toString());
			sb.append(" [original field=" + originalFieldText + "]");
			return sb.toString();
		}

		public int hashCode() {
			final int prime = 31;
			int result = super.hashCode();
			// 1231 and 1237 are the values Boolean.hashCode gives for true and false.
			result = prime * result + (inHeaderOrFooter ? 1231 : 1237);
			result = prime * result
					+ ((originalFieldText == null) ? 0 : originalFieldText.hashCode());
			return result;
		}

		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (!super.equals(obj))
				return false;
			if (getClass() != obj.getClass())
				return false;
			final TemplateDataReferenceExtended other = (TemplateDataReferenceExtended) obj;
			if (inHeaderOrFooter != other.inHeaderOrFooter)
				return false;
			if (originalFieldText == null) {
				if (other.originalFieldText != null)
					return false;
			}
			else if (!originalFieldText.equals(other.originalFieldText))
				return false;
			return true;
		}
	}
}
