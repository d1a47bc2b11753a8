package com.lanrarix.template.analysis.openoffice;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.SimpleTemplateRoot;
import com.lanrarix.template.analysis.SimpleTemplateSection;
import com.lanrarix.template.analysis.TableCellStyle;
import com.lanrarix.template.analysis.TemplateListSection;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TemplateTable;
import com.lanrarix.template.analysis.TemplateXMLAdjustmentSection;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.WritableCharArray;
import com.lanrarix.util.xml.XMLIndexedAttribute;
import com.lanrarix.util.xml.XMLIndexedTag;
import com.lanrarix.util.xml.XMLIndexedTagParser;
import com.lanrarix.util.xml.XMLUtilities;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ODFHandlerObfImpl extends ODFHandler implements XMLComponentHandler {
	
	/**
	 * Context of an XML tag being handled. A chain of contexts forms the tag lineage.
	 *
	 * Also provides access to an {@link XMLIndexedTag} for the current tag (done
	 * on demand) for efficiency and a tie back to the template section which this
	 * context relates to (if appropriate).
	 *
	 * Also allows recording of fields which are contained within this context.
	 */
	static class XMLContext {
	    final long tagStartIdx;
		XMLContext parent;
		final String tag;
		XMLIndexedTag indexedTag;

		/**
		 * Related section in the template
		 */
		TemplateSection relatedSection;

		/**
		 * Whether this context contains any non-section fields or section fields
		 */
		boolean hasNonSectionField;
		boolean hasSectionField;

		/**
		 * @param tag WritableCharArray- needs to copy buffer
		 */
        public XMLContext(WritableCharArray tag, long startIdx) {
            this(tag, startIdx, null);
        }

		/**
		 *
		 * @param tag WritableCharArray- needs to copy buffer
		 * @param parent the enclosing context, or null
		 */
		public XMLContext(WritableCharArray tag, long startIdx, XMLContext parent) {
			this.parent = parent;
			// Copied to a String because the caller's buffer may be reused after this call.
			this.tag = tag.toString();
			this.tagStartIdx = startIdx;
		}

		/**
		 * Parsed lazily and cached. The start index is passed so parsed positions refer to the
		 * document rather than to this copy.
		 */
		public XMLIndexedTag getIndexedTag() throws XMLIndexedTagParser.ParseException {
			if (indexedTag == null) {
				WritableCharArray tagArr = new WritableCharArray(tag.length());
				tagArr.append(tag);
				indexedTag = XMLIndexedTagParser.parse(tagArr, this.tagStartIdx);
			}
			return indexedTag;
		}

		public XMLContext getParent() {
			return parent;
		}

		public String[] getTagLineage(boolean includeThisContext) {
			return getTagLineage(true, includeThisContext);
		}

		/**
		 * Lineage runs innermost first. With stopAtBodyText the walk ends after the first
		 * "<office:text" ancestor, which is included. Returns null rather than an empty array when
		 * nothing is collected, for example when includeThisContext is false and there is no
		 * parent.
		 */
		public String[] getTagLineage(boolean stopAtBodyText, boolean includeThisContext) {
			String[] lineage = null;
			XMLContext walker = this;

			ArrayList collection = new ArrayList();
			if (includeThisContext) collection.add(walker.tag);
			// If this context is itself the body text, no ancestors are added.
			if (!stopAtBodyText || !isStartTagOf(walker.tag, "<office:text")) {
			    do {
					if ((walker = walker.parent) == null) break;
					collection.add(walker.tag);
				} while (!stopAtBodyText ||
				        !ODFHandlerObfImpl.isStartTagOf(walker.tag, "<office:text"));
			}
			if (collection.size() > 0) {
				lineage = new String[collection.size()];
				collection.toArray(lineage);
			}

			return lineage;
		}

		/**
		 * A context with no parent has depth 0.
		 */
		public int getDepth() {
			int depth = 0;
			XMLContext walker = this;
			while ((walker = walker.parent) != null) {
				depth++;
			}
			return depth;
		}

		public void debug() {
			log.debug("XML Context:" + debug(new StringBuffer()).toString());
		}

		private StringBuffer debug(StringBuffer sb) {
			if (tag != null) {
				if (parent != null) {
					parent.debug(sb);
					sb.append(".");
				}
				sb.append(tag);
			}
			return sb;
		}
	}

	private final StyleRegistry styleRegistry = new StyleRegistry();
	private final StyleRegistry derivedStyles = new StyleRegistry();
	private final SectionManager sectionManager = new SectionManager();
	private XMLContext xmlContext;

	private HashMap tableCellStyles;

	private static class StyleRegistry {
		private HashMap styles = new HashMap();

		/**
		 * Registering an existing name replaces its elements.
		 */
		public void register(String styleName, List styleElements) {
			styles.put(styleName, styleElements);
		}

		public List getStyle(String name) {
			return (List) styles.get(name);
		}

		/**
		 * Returns null when nothing is registered. Otherwise all elements are concatenated in
		 * HashMap iteration order, which is not registration order.
		 */
		public char[] toCharArray() {
			if (styles.size() == 0) {
				return null;
			}
			StringBuffer sb = new StringBuffer();
			for (Iterator it = styles.values().iterator(); it.hasNext();) {
				List l = (List) it.next();
				for (Iterator it2 = l.iterator(); it2.hasNext();) {
					sb.append(it2.next().toString());
				}
			}
			char[] result = new char[sb.length()];
			sb.getChars(0, sb.length(), result, 0);
			return result;
		}
	}

	/**
	 * Register a collection of elements as a table cell style definition.
	 */
	private void registerTableCellStyle(List styleElements) {
		// Only lists with more than one element are registered, named from the first line. A later
		// style with the same name replaces the earlier one.
		if (tableCellStyles == null) {
			tableCellStyles = new HashMap();
		}
		int styleElementsSize = styleElements.size();
		if (styleElementsSize > 1) {
			String firstLine = (String) styleElements.get(0);
			String styleName = getStyleName(firstLine);
			if (styleName != null) {
				tableCellStyles.put(styleName, new TableCellStyle(styleElements));
			}
		}
	}

	/**
	 * Only the outermost enclosing paragraph or heading is checked. The style's first registered
	 * element is taken as the style entry itself.
	 */
	private boolean inMasterPageStyle(boolean includeCurrentContext) {
		boolean inMasterPageStyle = false;
		String paraOrHeadingTag = getCurrentEnclosingParaOrHeadingTag(includeCurrentContext);
		if (paraOrHeadingTag != null) {
			String styleName = XMLUtilities.getAttributeValue(paraOrHeadingTag, "text:style-name");
			if (styleName != null) {
				List styleElements = styleRegistry.getStyle(styleName);
				if (styleElements != null) {
					// first style element should be the entry for the style (children styles are
					// linked to it).
					XMLIndexedAttribute att = ((XMLIndexedTag) styleElements.get(0)).getAttribute("style:master-page-name");
					inMasterPageStyle = (att != null);
				}
			}
		}
		return inMasterPageStyle;
	}

	/**
	 * Are we within a paragraph (or heading) style which configures a page break before.
	 * @param includeCurrentContext - if {@link #getCurrentEnclosingParaOrHeadingTag(boolean)}
	 * should also consider the current context (ie. is this context within a paragraph)?
	 */
	private boolean inPageBreakBeforeStyle(boolean includeCurrentContext) {
		boolean inPageBreakBeforeStyle = false;
		String paraOrHeadingTag = getCurrentEnclosingParaOrHeadingTag(includeCurrentContext);
		if (paraOrHeadingTag != null) {
			String styleName = XMLUtilities.getAttributeValue(paraOrHeadingTag, "text:style-name");
			if (styleName != null) {
				List styleElements = styleRegistry.getStyle(styleName);
				if (styleElements != null) {
					for (Iterator it = styleElements.iterator(); it.hasNext();) {
						XMLIndexedTag element = (XMLIndexedTag) it.next();
						if (hasPageBreakBeforeAttribute(element)) {
							inPageBreakBeforeStyle = true;
							break;
						}
					}
				}
			}
		}
		return inPageBreakBeforeStyle;
	}

	private static boolean hasPageBreakBeforeAttribute(XMLIndexedTag tag) {
		// A null tag gives false; only the exact value "page" counts.
		return (tag != null && tag.getAttribute("fo:break-before") != null && "page".equals(tag
				.getAttribute("fo:break-before").getValue()));
	}

	/**
	 * Get the current tag for paragraph or heading that encloses the current tag
	 * @param includeCurrentContext flag - if true then the current tag will also
	 * be considered.
	 * @return a String tag or null indicating the outermost paragraph or heading tag
	 * in the current tag lineage
	 */
	private String getCurrentEnclosingParaOrHeadingTag(boolean includeCurrentContext) {
		String tag = null;
		String[] tagLineage = xmlContext.getTagLineage(includeCurrentContext);
		if (tagLineage != null) {
			// The lineage is innermost first and later matches overwrite earlier ones, so the
			// outermost paragraph or heading wins.
			for (int i = 0; i < tagLineage.length; i++) {
 				if (tagLineage[i].startsWith("<text:p")
 						|| tagLineage[i].startsWith("<text:h")) {
					tag = tagLineage[i];
				}
			}
		}
		return tag;
	}

	/**
	 * Includes the current section; returns null when no table encloses it.
	 */
	private TemplateTable getEnclosingTable() {
		SimpleTemplateSection walker = sectionManager.getCurrentSection();
		while (walker != null && !(walker instanceof TemplateTable)) {
			walker = walker.getParentSection();
		}
		return (TemplateTable) walker;
	}

	/**
	 * Innermost first. The walk stops before the root, and the result is an empty array, never
	 * null, when there are no list sections.
	 */
	private TemplateListSection[] getEnclosingListLineage() {
		ArrayList sections = new ArrayList();
		SimpleTemplateSection walker = sectionManager.getCurrentSection();

		while (walker != null) {
			if (walker instanceof TemplateListSection) {
				sections.add(walker);
			}
			walker = walker.getParentSection();
			if (walker instanceof SimpleTemplateRoot) break;
		}
		TemplateListSection[] results = new TemplateListSection[sections.size()];
		sections.toArray(results);
		return results;
	}

	/**
	 * Returns {start, end}, and either may be null. Start is the first paragraph or heading start
	 * tag in the history list. End is the first matching close tag in the future list.
	 */
	private ODFContentAnalyzer.BufferedElement[] getEnclosingParaOrHeadingElements(
			ODFContentAnalyzer.BufferedElementList history,
			ODFContentAnalyzer.BufferedElementList future,
			boolean mustMatch) {

		ODFContentAnalyzer.BufferedElement start = null;
		ODFContentAnalyzer.BufferedElement end = null;
		boolean isPara = false;

		ODFContentAnalyzer.BufferedElement e;
		// Search the history for the opening tag
		for (int i = 0; i < history.size(); i++) {
			e = history.get(i);
			if (e.isTag) {
				if (isStartTagOf(e.data, "<text:p")) {
					isPara = true;
					start = e;
					break;
				}
				else if (isStartTagOf(e.data, "<text:h")) {
					isPara = false;
					start = e;
					break;
				}
			}
		}

		// Search the future for the closing tag
		for (int i = 0; i < future.size(); i++) {
			e = future.get(i);
			if (e.isTag) {
				// With mustMatch the close tag must be the same kind as the start tag. If no start
				// was found, isPara stays false and only a heading close can match.
				if ((isPara || !mustMatch) && isEndTagOf(e.data, "</text:p")) {
					end = e;
					break;
				}
				else if ((!isPara || !mustMatch) && isEndTagOf(e.data, "</text:h")) {
					isPara = false;
					end = e;
					break;
				}
			}
		}

		return new ODFContentAnalyzer.BufferedElement[] { start, end };
	}

	/**
	 * Find a specific type of template field ancestor.
	 * @param type to search for
	 * @return the ancestor if present else null
	 */
	private TemplateSection findAncestor(Class type) {
	    // Guards the cast on return: any section found is then an instance of a TemplateSection
	    // type.
	    if (!TemplateSection.class.isAssignableFrom(type)) {
	        throw new IllegalStateException("Program Error: Can only search for TemplateSection types");
	    }
		SimpleTemplateSection walker = sectionManager.getCurrentSection();
		// Compares exact classes, so subclasses of the type do not match. The current section
		// itself is checked first.
		while (walker != null && !walker.getClass().equals(type)) {
			walker = walker.getParentSection();
		}
		return walker;
	}

	/**
	 * Returns null when the tag has no style name, the style is not registered, or its first
	 * element has no master-page attribute. Callers keep the original tag in that case.
	 */
	private static String deriveNonMasterStyledTag(String tag, StyleRegistry styleRegistry, StyleRegistry derivedStyles) {
		String resultTag = null;
		String styleName = XMLUtilities.getAttributeValue(tag, "text:style-name");
		if (styleName != null) {
			List origStyleElements = styleRegistry.getStyle(styleName);
			if (origStyleElements != null) {
				XMLIndexedAttribute att = ((XMLIndexedTag) origStyleElements.get(0))
						.getAttribute("style:master-page-name");
				if (att != null) {
					// Example: a paragraph styled "P5" whose style has style:master-page-name is
					// rewritten to use "P5DMNMP". That is a copy of every element of P5 with the
					// master-page attribute removed and each style:name given the same suffix.
					String newStyleName = styleName + "DMNMP";
					// The derived style is built only once per name; later calls just rewrite the
					// tag.
					if (derivedStyles.getStyle(newStyleName) == null) {
						ArrayList derivedStyleElements = new ArrayList(origStyleElements.size());
						for (Iterator it2 = origStyleElements.iterator(); it2.hasNext();) {
							XMLIndexedTag origTag = (XMLIndexedTag) it2.next();
							String newTag = origTag.getTagWithoutAttribute(att.getName());
							// ok now update the style name to be the new name
							String nameAtt = "style:name=\"";
							int styleNameIdx = newTag.indexOf("style:name=");
							if (styleNameIdx != -1) {
								int closeQuoteIdx = newTag.indexOf('"', styleNameIdx + nameAtt.length());
								// The suffix goes just before the closing quote of the style:name
								// value.
								newTag = newTag.substring(0, closeQuoteIdx) + "DMNMP"
										+ newTag.substring(closeQuoteIdx);
							}
							derivedStyleElements.add(newTag);
						}
						derivedStyles.register(newStyleName, derivedStyleElements);
					}
					// provide the instruction to alter the current paragraph
					String lookup = "text:style-name=\"";
					// This point is reached only when the tag has a text:style-name attribute, so
					// the lookup finds it and the suffix lands before its closing quote.
					int insertIdx = tag.indexOf(lookup) + lookup.length();
					insertIdx = tag.indexOf('"', insertIdx);

					String newTag = tag.substring(0, insertIdx) + "DMNMP"
							+ tag.substring(insertIdx);
					resultTag = newTag;
				}
			}
		}
		return resultTag;
	}


	/**
	 * Helper class for tracking additional XML markup caused by the placement of
	 * fields within the ODF structure. When a section is started, the current XML
	 * lineage is made available before any XML contained with the section is
	 * discovered. When a section is ended, the XML lineage at that point is made
	 * available. Between these two events, the following happens with respect to
	 * the XML and the lineages:
	 * <ul>
	 * <li>XML Tags are processed against the tracker with the tags being offered in
	 * order</li>
	 * <li>For any tags discovered as open-and-close tags (eg. <text:s/>) these will
	 * be discarded from the tracker.</li>
	 * <li>When an open-only tag is received it is added to the list</li>
	 * <li>When an close-only tag is received it is checked against the last entry
	 * in the list. If it matches, the last tag of the list is removed, otherwise
	 * the tag is added to the list</li>
	 * <li>When the section ends, the resulting list will contain orphans (tags which
	 * do not have a partner and do not open/close in the original text) and they
	 * should be evenly balanced so each partner pair re-matches the lineage set (by
	 * the start and end!)</li>
	 * </ul>
	 */
	private static class XMLContextTracker {
		private final ArrayList trackedSections;
		private final StyleRegistry styleRegistry;
		private final StyleRegistry derivedStyles;
		private long trackTagsAfter = -1;

		public XMLContextTracker(StyleRegistry styleRegistry, StyleRegistry derivedStyles) {
			super();
			trackedSections = new ArrayList();
			this.styleRegistry = styleRegistry;
			this.derivedStyles = derivedStyles;
		}

		/**
		 * Reversing makes the lineage outermost first, as endSection expects. The index is shared
		 * by all tracked sections and is overwritten by each new start.
		 */
		public void startTracking(SimpleTemplateSection section, String[] tagLineage, long trackTagsAfter) {
			trackedSections.add(new TrackedDetails(section, StringUtilities.reverse(tagLineage)));
			this.trackTagsAfter = trackTagsAfter;
		}

		/**
		 * Tags that start at or before the index given to startTracking are ignored. Tracked tags
		 * go only to the innermost (last started) section.
		 */
		public void track(XMLIndexedTag tag) {
			if (!trackedSections.isEmpty() && tag.getStartIdx() > this.trackTagsAfter) {
				((TrackedDetails) trackedSections.get(trackedSections.size() - 1)).track(tag);
			}
		}

		/** Get the adjustments needed to ensure that unbalanced tags will be balanced
		 * across the section in the order that they should be started and ended (keeping
		 * a similar Nesting structure.
		 * @param endSection section being ended
		 * @param tagLineage the tag lineage at the end of the section
		 * @return an array TemplateXMLAdjustSection containing the before and after
		 * adjustments or null if none are needed.
		 * @throws TemplateParseException if no section is tracked or the section being
		 * ended is not the one tracked last
		 */
		public TemplateXMLAdjustmentSection[] endSection(SimpleTemplateSection endSection, String[] tagLineage) throws TemplateParseException {
			TemplateXMLAdjustmentSection[] results;
			if (trackedSections.size() == 0) {
				throw new TemplateParseException("HELP");
			}
			// The entry is popped before it is checked, so a mismatched end still removes the last
			// tracked section.
			TrackedDetails trackedDetails = (TrackedDetails) trackedSections.remove(trackedSections.size() - 1);

			if (trackedDetails == null || trackedDetails.startSection != endSection) {
				throw new TemplateParseException("Error: Attempt to end a section which is not tracked");
			}

			tagLineage = StringUtilities.reverse(tagLineage);
			String[] startTagLineage = trackedDetails.startTagLineage;
			if (startTagLineage == null || startTagLineage.length == 0) {
				throw new IllegalStateException("Error: start tag lineage is empty");
			}
			if (tagLineage == null || tagLineage.length == 0) {
				throw new IllegalStateException("Error: end tag lineage is empty");
			}
			if (!startTagLineage[0].equals(tagLineage[0])) {
				throw new IllegalStateException("Error: start tag and end tag have no common ancestor");
			}
			// walk down the lineages until a discrepancy is found
			results = null;
			// Both lineages now run outermost first. The walk finds the first index where they
			// differ. Example: start lineage root,A,B and end lineage root,C give diffIdx 1, so
			// the inside sequence is </C><A><B> and the outside sequence is </B></A><C>.
			int shortestArrayLen = Math.min(startTagLineage.length, tagLineage.length);

			int diffIdx = -1;
			for (int i = 0; i < shortestArrayLen; i++) {
				if (!startTagLineage[i].equals(tagLineage[i])) {
					diffIdx = i;
					break;
				}
			}
			if (diffIdx == -1) {
				// we got to the end so..are they the same length?
				if (startTagLineage.length == tagLineage.length) {
					// no action needed.
					return null;
				}
				// One lineage is a prefix of the other, so everything past the shorter one is
				// distinct. Start root,A against end root,A,C gives diffIdx 2, inside </C> and
				// outside <C>.
				diffIdx = Math.min(startTagLineage.length, tagLineage.length);
			}

			// Build the compensating sequences for inside the section and for
			// after the section from the distinct parts of both lineages
			ArrayList startTagDistinctLineage = new ArrayList();
			for (int i = diffIdx; i < startTagLineage.length; i++)
				startTagDistinctLineage.add(startTagLineage[i]);
			ArrayList endTagDistinctLineage = new ArrayList();
			for (int i = diffIdx; i < tagLineage.length; i++)
				endTagDistinctLineage.add(tagLineage[i]);

			ArrayList insideCompensatingSequence = new ArrayList();
			ArrayList outsideCompensatingSequence = new ArrayList();

			// The order in which the tags need to be closed is the reverse
			// ordering to how they were opened in the first place
			for (Iterator it = endTagDistinctLineage.iterator(); it.hasNext();) {
				String tag = (String) it.next();
				insideCompensatingSequence.add(0, XMLUtilities.getCloseTagFromTag(tag));
				outsideCompensatingSequence.add(tag);
			}
			// The order in which the tags need to be opened is the same as the order as
			// tracked
			// The order used to close them needs to be reverse-order
			for (Iterator it = startTagDistinctLineage.iterator(); it.hasNext();) {
				String tag = (String) it.next();
				insideCompensatingSequence.add(tag);
				outsideCompensatingSequence.add(0, XMLUtilities.getCloseTagFromTag(tag));
			}

			// Now we need to ensure the list is adjusted to take into account master-page
			// styled paragraphs
			adjustForMasterPageStyling(insideCompensatingSequence);
			adjustForMasterPageStyling(outsideCompensatingSequence);

			TemplateXMLAdjustmentSection insideSection = new TemplateXMLAdjustmentSection(StringUtilities
					.listToString(insideCompensatingSequence));
			TemplateXMLAdjustmentSection outsideSection = new TemplateXMLAdjustmentSection(StringUtilities
					.listToString(outsideCompensatingSequence));
			results = new TemplateXMLAdjustmentSection[] { insideSection, outsideSection };

			return results;
		}

		private void adjustForMasterPageStyling(ArrayList compensatingSequence) {
			for (int i = 0; i < compensatingSequence.size(); i++) {
				String tag = (String) compensatingSequence.get(i);
				if (isStartTagOf(tag, "<text:p")) {
					String newTag = deriveNonMasterStyledTag(tag, styleRegistry, derivedStyles);
					if (newTag != null) {
						compensatingSequence.set(i, newTag);
					}
				}
			}
		}

		private static class TrackedDetails {
		    TemplateSection startSection;
		    String[] startTagLineage;
			ArrayList trackedTags;

			public TrackedDetails(TemplateSection startSection, String[] startTagLineage) {
				super();
				this.startSection = startSection;
				this.startTagLineage = startTagLineage;
			}

			/**
			 * Self-closing tags are skipped. A close tag that matches the last kept tag cancels
			 * it, and any other tag is kept, so the list ends up holding only unpaired tags.
			 */
			public void track(XMLIndexedTag tag) {
				if (trackedTags == null)
					trackedTags = new ArrayList();
				if (!XMLUtilities.isOpenAndCloseTag(tag.getTagText())) {
					if (trackedTags.isEmpty()) {
						trackedTags.add(tag);
					} else {
						if (tag.isCloseTagFor((XMLIndexedTag) trackedTags.get(trackedTags.size() - 1))) {
							trackedTags.remove(trackedTags.size() - 1);
						} else {
							trackedTags.add(tag);
						}
					}
				}
			}

			@Override
			public String toString() {
				StringBuffer sb = new StringBuffer();
				sb.append("Tracked Details\nStart Tag Lineage: ");
				for (int i = 0; i < startTagLineage.length; i++) {
					sb.append(startTagLineage[i]);
					if (i < startTagLineage.length - 1)
						sb.append(", ");
				}
				sb.append("\nTracked [orphaned] tags:");
				if (trackedTags == null) {
					sb.append("<null>");
				} else {
					if (trackedTags.isEmpty()) {
						sb.append("<empty>");
					} else {
						for (Iterator it = trackedTags.iterator(); it.hasNext();) {
							XMLIndexedTag tag = (XMLIndexedTag) it.next();
							sb.append(tag.getTagText());
							if (it.hasNext())
								sb.append(", ");
						}
					}
				}
				return sb.toString();
			}
		}
	}

	private static class GatheredStyle {
		public static final int TYPE_TABLE_CELL_STYLE = 1;
		public static final int TYPE_PARAGRAPH_MASTER_PAGE = 2;
		public static final int TYPE_PARAGRAPH = 3;
		public static final int TYPE_PARAGRAPH_WITH_PAGE_BREAK_BEFORE = 4;
        public static final int TYPE_TABLE_ROW_STYLE = 5;

        private ArrayList styleElements;
		private int type;

		public GatheredStyle(XMLIndexedTag styleElement, int type) {
			super();
			styleElements = new ArrayList();
			styleElements.add(styleElement);
			this.type = type;
		}

		public void add(XMLIndexedTag styleElement) {
			styleElements.add(styleElement);
		}

		/**
		 * Returns the first element that has a style:name and throws if none has one.
		 */
		public String getStyleName() {
			for (Iterator it = styleElements.iterator(); it.hasNext();) {
				XMLIndexedTag tag = (XMLIndexedTag) it.next();
				XMLIndexedAttribute styleNameAtt = tag.getAttribute("style:name");
				if (styleNameAtt != null) {
					return styleNameAtt.getValue();
				}
			}
			throw new IllegalStateException("Cannot file style name");
		}

		public ArrayList getStyleAsStrings() {
			ArrayList list = new ArrayList(styleElements.size());
			for (Iterator it = styleElements.iterator(); it.hasNext();) {
				XMLIndexedTag tag = (XMLIndexedTag) it.next();
				list.add(tag.getTagText());
			}
			return list;
		}

		/**
		 * Returns the live list, not a copy.
		 */
		public ArrayList getStyleAsIndexedTags() {
			return styleElements;
		}

		public boolean isTableCellStyle() {
			return type == TYPE_TABLE_CELL_STYLE;
		}

        public boolean isTableRowStyle() {
            return type == TYPE_TABLE_ROW_STYLE;
        }

		public boolean isParagraphMasterPage() {
			return type == TYPE_PARAGRAPH_MASTER_PAGE;
		}

		public boolean isParagraph() {
			return type == TYPE_PARAGRAPH;
		}

		public boolean isParagraphWithPageBreakBefore() {
			return type == TYPE_PARAGRAPH_WITH_PAGE_BREAK_BEFORE;
		}

	}

}
