/*
 * Builds a JSON text of a template's structure by appending to one buffer while a caller invokes
 * start, the element callbacks and finish in order. Each element becomes an object with a type, a
 * per-kind running index, its escaped original text and a dataRefs array. Repeats and conditionals
 * leave a "contains" array open until their matching end call, so begin and end calls must pair
 * and nest. The indent and commaRequired fields carry layout state between calls. When a
 * DataReferenceCollector is set, each data name written is also passed to it, and repeats push and
 * pop its context.
 */
package com.lanrarix.template.analysis.structure;

import com.lanrarix.util.StringUtilities;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/**
 * A simple implementation of TemplateStructureProcessor which writes the
 * elements out as a nested JSON array structure. <br />
 * 
 */
public class SimpleJSONTemplateStructureProcessor implements
		TemplateStructureProcessor {

	// ----------------------------------------------
	// Constants
	// ----------------------------------------------
	private static final String DEFAULT_ROOT_NAME = "structure";

	/**
	 * Each nesting level adds these two spaces, and each closing call strips the same length, so
	 * unbalanced end calls make substring throw.
	 */
	private static final String INDENT_FACTOR = "  ";

	// ----------------------------------------------
	// Fields
	// ----------------------------------------------
	private String indent = "";

	/**
	 * Output accumulates here for the object's whole life and is never reset, so one instance
	 * serves one structure run.
	 */
	private StringBuffer writeTo = new StringBuffer();

	/**
	 * Each kind is numbered separately from 0: the third field gets fieldIdx 2 even if images come
	 * between fields.
	 */
	private int fieldIdx, imageIdx, refIdx, repeatIdx, conditionIdx;

	/**
	 * Set after any element is written at the current level so the next one is prefixed with a
	 * comma; begin methods clear it so the first child in "contains" gets none.
	 */
	private boolean commaRequired;

	/**
	 * When null the output is a bare array with no wrapping object.
	 */
	private final String mainKeyName;

	private DataReferenceCollector dataReferenceCollector;

	// ----------------------------------------------
	// Constructors
	// ----------------------------------------------
	public SimpleJSONTemplateStructureProcessor() {
		this(DEFAULT_ROOT_NAME);
	}

	public SimpleJSONTemplateStructureProcessor(String mainKeyName) {
		this.mainKeyName = mainKeyName;
	}

	// ----------------------------------------------
	// Methods
	// ----------------------------------------------
	public void start() {
		// With the default name the output starts {"structure":[ and finish closes it with ]}.
		if (mainKeyName != null)
			writeTo.append("{\"" + mainKeyName + "\":");
		writeTo.append("[");
		this.indent = indent + INDENT_FACTOR;
	}

	public void finish() {
		this.indent = indent.substring(INDENT_FACTOR.length());
		writeTo.append("\n]");
		if (mainKeyName != null)
			writeTo.append("}");
		writeTo.append('\n');
	}

	public void field(TemplateStructureElement e) {
		if (commaRequired) {
			writeTo.append(',');
		}
		writeTo.append('\n');
		writeTo.append(this.indent).append("{\"type\":\"field\",\"fieldIdx\":")
				.append(fieldIdx).append(",\"text\":")
				.append(jsonEscape(e.getOriginalFieldText())).append(",");
		// The comma appended just before this separates "text" from the "dataRefs" key that
		// writeDataRefs writes.
		writeDataRefs(writeTo, e);
		writeTo.append("}");
		commaRequired = true;
		fieldIdx++;
	}

	/**
	 * Writes the element's own name unless ignoreKey rejects it, then the names of any expression
	 * data lookups, each prefixed with its nesting path; the local set drops repeats within this
	 * one element only, and commas go only between names actually written.
	 */
	private void writeDataRefs(StringBuffer writeTo, TemplateStructureElement e) {
		writeTo.append("\"dataRefs\":[");
		Set/* <String> */writtenNames = new HashSet/* <String> */();
		boolean dataRefsWritten = false;
		// get simple value ref
		if (!ignoreKey(e)) {
			// An element named "title" whose nest chain is "items" becomes "items.title".
			String qualifiedName = getNestingContext(e) + e.getName();
			if (!writtenNames.contains(qualifiedName)) {
				writtenNames.add(qualifiedName);
				writeTo.append('\"').append(qualifiedName).append('\"');
				dataRefsWritten = true;
				if (dataReferenceCollector != null)
					dataReferenceCollector.collect(qualifiedName, e);
			}
		}

		// expression data lookups
		if (e.isExpression() && e.getExpression().getDataLookups() != null) {
			AbstractStructureElement.FieldSectionElement[] expressionDataLookups = e.getExpression()
					.getDataLookups();
			for (int i = 0; i < expressionDataLookups.length; i++) {
				AbstractStructureElement.FieldSectionElement dataField = expressionDataLookups[i];
				if (!ignoreKey(dataField)) {
					String qualifiedName = getNestingContext(dataField)
							+ dataField.getName();
					if (!writtenNames.contains(qualifiedName)) {
						writtenNames.add(qualifiedName);
						if (dataRefsWritten)
							writeTo.append(',');
						writeTo.append('\"').append(qualifiedName).append('\"');
						dataRefsWritten = true;
						if (dataReferenceCollector != null)
							dataReferenceCollector.collect(qualifiedName, e);
					}
				}
			}
		}

		writeTo.append("]");
	}

	/**
	 * Rejects names that are not plain data keys: expressions, variable gets, function calls,
	 * static template references, literal true/false conditions, and empty, "null", "$"-prefixed
	 * or "{"-prefixed names.
	 */
	private static boolean ignoreKey(TemplateStructureElement element) {
		if (element.isExpression() || element.isVariableGetField()
				|| element.isFunctionCall()) {
			return true;
		}
		if (element.isTemplateReferenceStatic())
			return true;
		if (element.isConditionalSection()
				&& (element.getName().equals("true") || element.getName()
						.equals("false")))
			return true;
		String key = element.getName();
		if (StringUtilities.isEmpty(key) || key.equals("null")
				|| key.startsWith("$") || key.trim().startsWith("{"))
			return true;
		return false;
	}

	public void image(TemplateStructureElement e) {
		if (commaRequired) {
			writeTo.append(',');
		}
		writeTo.append('\n');
		writeTo.append(this.indent).append("{\"type\":\"image\",\"imageIdx\":")
				.append(imageIdx).append(",\"text\":")
				.append(jsonEscape(e.getOriginalFieldText())).append(",");
		writeDataRefs(writeTo, e);
		writeTo.append("}");
		commaRequired = true;
		imageIdx++;
	}

	public void templateReference(TemplateStructureElement e) {
		// A reference with a null or "$" name writes nothing and does not advance refIdx.
		if (e.getName() == null || e.getName().startsWith("$"))
			return;
		if (commaRequired) {
			writeTo.append(',');
		}
		writeTo.append('\n');
		String staticDynamic = e.isTemplateReferenceStatic() ? "static"
				: "dynamic";
		writeTo.append(this.indent).append(
				"{\"type\":\"templateRef\",\"templateRefIdx\":")
				.append(refIdx).append(",\"text\":")
				.append(jsonEscape(e.getOriginalFieldText())).append(
						",\"templateRefType\":\"").append(staticDynamic)
				.append("\",");
		writeDataRefs(writeTo, e);
		writeTo.append("}");
		commaRequired = true;
		refIdx++;
	}

	public boolean repeatBegin(TemplateStructureElement e, int iterationIdx) {
		if (commaRequired) {
			writeTo.append(',');
		}
		writeTo.append('\n');
		writeTo.append(this.indent).append(
				"{\"type\":\"repeat\",\"repeatIdx\":").append(repeatIdx)
				.append(",\"text\":").append(
						jsonEscape(e.getOriginalFieldText())).append(",");
		writeDataRefs(writeTo, e);
		// The element object stays open here; repeatEnd closes both the array and the object.
		writeTo.append(",\"contains\":[");

		commaRequired = false;
		this.indent = indent + INDENT_FACTOR;
		repeatIdx++;

		// The pushed context is the repeat's full path; repeatEnd pops it, so names collected in
		// between carry it.
		if (dataReferenceCollector != null)
			dataReferenceCollector.stepIntoContext(getNestingContext(e)
					+ e.getName());

		return true;
	}

	public boolean repeatEnd(TemplateStructureElement e, int iterationIdx) {
		writeTo.append('\n');
		this.indent = indent.substring(INDENT_FACTOR.length());
		// Closes the "contains" array and the object opened by repeatBegin.
		writeTo.append(this.indent).append("]}");
		commaRequired = true;

		if (dataReferenceCollector != null)
			dataReferenceCollector.stepOutOfContext();

		return false;
	}

	/**
	 * Unlike repeatBegin, this does not change the collector's context.
	 */
	public void conditionalBegin(TemplateStructureElement e) {
		if (commaRequired) {
			writeTo.append(',');
		}
		writeTo.append('\n');
		writeTo.append(this.indent).append(
				"{\"type\":\"condition\",\"conditionIdx\":").append(
				conditionIdx).append(",\"text\":").append(
				jsonEscape(e.getOriginalFieldText())).append(",");
		writeDataRefs(writeTo, e);
		writeTo.append(",\"contains\":[");
		this.indent = indent + INDENT_FACTOR;
		commaRequired = false;
		conditionIdx++;
	}

	public void conditionalEnd(TemplateStructureElement e) {
		writeTo.append('\n');
		this.indent = indent.substring(INDENT_FACTOR.length());
		writeTo.append(this.indent).append("]}");
		commaRequired = true;
	}

	public String toString() {
		return this.writeTo.toString();
	}

	/**
	 * Starts at the root of the containing nest and follows the first sub-structure at each step;
	 * root "a" whose first child "b" has none gives "a.b.", and no nest gives "".
	 */
	private String getNestingContext(TemplateStructureElement e) {
		if (e.getContainingNest() == null)
			return "";
		StringBuffer path = new StringBuffer();
		e = e.getContainingNest().getRoot();
		while (e != null) {
			if (path.length() > 0)
				path.append(".");
			path.append(e.getName());
			e = (e.getSubStructures() == null || e.getSubStructures().isEmpty()) ? null
					: (TemplateStructureElement) (e.getSubStructures() == null ? null
							: e.getSubStructures().get(0));
		}

		if (path.length() > 0) {
			path.append('.');
		}
		return path.toString();
	}

	/**
	 * StringBuffer.append of a null String writes the text null, which is a valid JSON null in the
	 * output.
	 */
	private static String jsonEscape(String txt) {
		String result = null;
		if (txt != null) {
			result = JSONObject.quote(txt);
		}
		return result;
	}

	public void setDataReferenceCollector(
			DataReferenceCollector dataReferenceCollector) {
		this.dataReferenceCollector = dataReferenceCollector;
	}
}
