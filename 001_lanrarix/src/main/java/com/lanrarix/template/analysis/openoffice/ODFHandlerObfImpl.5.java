package com.lanrarix.template.analysis.openoffice;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.SimpleBookmarkedTemplateSection;
import com.lanrarix.template.analysis.SimpleTemplateConditionalSection;
import com.lanrarix.template.analysis.SimpleTemplateListItem;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SimpleTemplateRoot;
import com.lanrarix.template.analysis.SimpleTemplateSection;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.StyleInsertionSection;
import com.lanrarix.template.analysis.TemplateErrorSection;
import com.lanrarix.template.analysis.TemplateField;
import com.lanrarix.template.analysis.TemplateNamedSection;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TemplateTableRow;
import com.lanrarix.template.analysis.list.ListTree;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.WritableCharArray;
import com.lanrarix.util.xml.XMLIndexedAttribute;
import com.lanrarix.util.xml.XMLIndexedTag;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ODFHandlerObfImpl extends ODFHandler implements XMLComponentHandler {

    /**
     * Read once, when the class loads, and shared by all handlers.
     */
    private static final boolean LOG_ALL_TEMPLATE_ERRORS = DMProperties.getBoolean("lanrarix.analyzer.error.log.all", false);

    /**
     * Size of the history window passed to the redundant paragraph or heading check.
     */
    private final int XML_WINDOW = DMProperties.getInt("lanrarix.analyzer.history.size");
    private final StyleRegistry styleRegistry = new StyleRegistry();
    private final StyleRegistry derivedStyles = new StyleRegistry();
    private GatheredStyle gatheredStyle;
    private final SectionManager sectionManager = new SectionManager();

    /**
     * The tracker shares both style registries with this handler.
     */
    private XMLContextTracker sectionTracker = new XMLContextTracker(styleRegistry, derivedStyles);

    /** Registry of call backs that are waiting for their tag to be found. */
    private List callbackRegistry = new ArrayList();
    private XMLContext xmlContext;
    private boolean hasStylingTable;
    private boolean hasTableWithFields;
    private boolean hasTableWithMergedNonBreakingRows;

    /**
     * Created on first use.
     */
    private HashMap skippedParas;
    /**
     * Fallback position for errors that have no better location.
     */
    private long rootTextInsertionIdx;
    private boolean rootTextInsertionIdxOutsidePara;
    private boolean skipFinalAnalysisValidation;
    private final ODFTemplateAnalysis analysis;
    private final boolean templateErrorsFatal;
    private final String plainTextFieldPrefix;
    private final String plainTextFieldSuffix;
    private final String plainTextFieldSuffixOrig;
    private final boolean plainTextMarkupActive;

    private List barcodeFieldList = null;
    private final PlainTextFieldCollector plainTextFieldCollector;
    private final List commentSections = new ArrayList();
    private final ListTree listTree = new ListTree();


    /**
     * The context and stream span of a paragraph or heading found to be redundant around a section
     * end.
     */
    private static class RedundantContextInfo {
        final XMLContext redundantContext;
        final long startIdx;
        final long endIdx;

        public RedundantContextInfo(XMLContext redundantContext, long startIdx, long endIdx) {
            this.redundantContext = redundantContext;
            this.startIdx = startIdx;
            this.endIdx = endIdx;
        }
    }

    private void doSectionEnd(
    		final ParsedField parsedField,
    		final boolean isPlainText,
    		final String lookupKey,
    		final long streamStartIdx,
    		final long streamEndIdx,
    		final boolean fieldComplete,
    		boolean userField,
    		final ODFContentAnalyzer.BufferedElementList history,
    		ODFContentAnalyzer.BufferedElementList future,
    		WritableCharArray contentChunk) throws TemplateParseException {

        final SimpleTemplateSection endingSection = sectionManager.getCurrentSection();

        final boolean isRepeatingSection = endingSection instanceof SimpleTemplateRepeatableSection;
        final boolean isConditionalSection = endingSection instanceof SimpleTemplateConditionalSection;

        // An empty name is an unnamed end and skips the name check below.
        String endingSectionName = parsedField.getOriginalFieldTextSansPrefix();


        /*
         * A named end (other than an else or else-if) must match the name of the section it ends.
         */
        if (!"".equals(endingSectionName) && !parsedField.isConditionalSectionElseConditionStart() && !parsedField.isConditionalSectionElseStart()) {
            // trace the document back and check the section name is same as the opening one
            SimpleTemplateSection originalStartSection = endingSection;
            // A conditional end closes the whole chain, so walk back over previous siblings to the
            // section that began the condition and compare against its name. If no such start is
            // found, originalStartSection ends as null and no name check is made.
            if (endingSection.isConditional()) {
                while (originalStartSection != null) {
                    if (originalStartSection.isConditional()
                            && originalStartSection.getParsedFieldDetails().isConditionalSectionStart()) {
                        break;
                    }
                    originalStartSection = SectionManager.getPreviousSiblingSection(originalStartSection);
                }
            }
            if (originalStartSection instanceof TemplateNamedSection) {
                String sectionName = ((TemplateNamedSection) originalStartSection).getSectionName();
                if (!sectionName.equals(endingSectionName)) {

                    // For a list item the start is reported as not found, with a hint about lists,
                    // rather than as a name mismatch.
                    if (endingSection instanceof SimpleTemplateListItem) {
                        throw new TemplateParseException(
                                "Can't find start for end of section \"" + endingSectionName + "\"", 
                                new String[] {"Make sure your start tag is not inside a list or bullet item"});
                    } else {
                        throw new TemplateParseException("Mismatched sections.  Expecting section end for section \""
                                + sectionName + "\" but end is for section \"" + endingSectionName + "\"");
                    }
                }
            }
        }

        if (isRepeatingSection || isConditionalSection) {

            boolean keepEvenIfPlain = true;

            RedundantContextInfo rcInfo = checkRedundantParaOrHeading(
                    parsedField,
                    xmlContext,
                    history,
                    future,
                    contentChunk,
                    plainTextFieldPrefix,
                    plainTextFieldSuffix,
                    plainTextMarkupActive,
                    isPlainText,
                    XML_WINDOW);

            long sectionEndIdx = streamEndIdx;
            XMLContext sectionEndContext = xmlContext;
            if (rcInfo != null) { // a redundant paragraph or heading: the section ends at its end
                endingSection.setEndIndex(rcInfo.endIdx);
                sectionEndContext = rcInfo.redundantContext;
                sectionEndIdx = rcInfo.endIdx;
                // Skipped paragraphs are keyed by their start index. When more than one section
                // end resolves to the same redundant paragraph or heading, only one skip section
                // is added for it. The map is created on first use, and only its keys are read.
                if (skippedParas == null || !skippedParas.containsKey(new Long(rcInfo.startIdx))) {
                    // skip the redundant element, once only
                    sectionManager.addSkipSection(rcInfo.startIdx, rcInfo.endIdx);
                    if (skippedParas == null) {
                        skippedParas = new HashMap();
                    }
                    skippedParas.put(new Long(rcInfo.startIdx), "");
                }
            }

            // keepEvenIfPlain is always true on this path.
            sectionManager.endSection(endingSection.getClass(), sectionEndIdx, keepEvenIfPlain, history);

            // Without a redundant element the postamble begins where the end field begins. With
            // one, the section end already covers the skipped element.
            if (rcInfo == null) {
                endingSection.setPostAmbleStartIdx(streamStartIdx);
            }

        final String[] tagLineage = sectionEndContext.getTagLineage(isPlainText);

            CallBack callBack = new CallBack() {
                @Override
                public CallBack call(XMLIndexedTag tag) throws TemplateParseException {

                    // pick the correct lineage either the redundant context one or the
                    // normal one
                    String[] theTagLineage = tagLineage;

                    // A null tag means the field was already complete when its end was found, so
                    // the section ends at the field's stream end. Otherwise it ends where the
                    // closing field tag ends.
                    if (rcInfo == null) {
                        if (tag == null) {
                            endingSection.setEndIndex(streamEndIdx);
                        } else {
                            endingSection.setEndIndex(tag.getEndIdx());
                        }
                    } else if (isPlainText) { // rcInfo != null
                        // For a plain-text end inside a skipped paragraph or heading, the lineage
                        // comes from that element's parent, since the element itself is skipped.
                        theTagLineage = rcInfo.redundantContext.parent.getTagLineage(isPlainText);
                    }

                    try {
                        // The tracker returns either null or a pair of zero-length sections. The
                        // first goes at the end of the content inside the ending section and the
                        // second goes directly after it, in the parent. With a redundant element
                        // the inside point is the section end; otherwise it is the postamble
                        // start.
                        SimpleTemplateSection[] compensatingSections = sectionTracker
                                .endSection(endingSection, theTagLineage);
                        if (compensatingSections != null) {

                            long insideInsertIdx = rcInfo != null ? endingSection.getEndIndex()
                                    : endingSection.getPostAmbleStartIdx();

                            // the first goes inside the ending section
                            compensatingSections[0].setStartIndex(insideInsertIdx);
                            compensatingSections[0].setEndIndex(insideInsertIdx);
                            endingSection.addSection(compensatingSections[0]);

                            // the second goes after the ending section, in its parent
                            compensatingSections[1].setStartIndex(endingSection.getEndIndex());
                            compensatingSections[1].setEndIndex(endingSection.getEndIndex());
                            endingSection.getParentSection().addSection(compensatingSections[1]);
                        }
                    } catch (TemplateParseException tpe) {
                        throw new TemplateParseException("Can't find start for \"" + parsedField.getOriginalFieldText() + "\"", 
                                new String[] {"Make sure your sections match", "Make sure your section starts and finishes are only in the same list item"}, 
                                streamStartIdx, 
                                false);
                    }

                    return null;
                }
            };

            // A complete field ends its section straight away. An incomplete one waits for the
            // closing tag of a user field or a database field. finish reports the first callback
            // still registered when the document ends.
            if (fieldComplete) {
                callBack.call(null);
            } else {
                registerCallBack(userField ? "</text:text-input" : "</text:database-display>", null, null, callBack);
            }

        } else { // the current section is neither repeating nor conditional
            // A user end field followed directly by a tag, or by whitespace-only text, is treated
            // as a likely hidden field and gets its own suggestion. This reads future.get(0), so
            // the lookahead must hold at least one element.
            boolean appearsToBeHidden = userField &&
                    (future.get(0).isTag || (!future.get(0).isTag && "".equals(future.get(0).data.toString().trim())));
            if (appearsToBeHidden) {
                throw new TemplateParseException("Unmatched ending tag \"" + parsedField.getOriginalFieldText() + "\"", 
                        new String[] {"Make sure there is not a hidden field at this location"});
                } else {
                throw new TemplateParseException("Unmatched ending tag \"" + parsedField.getOriginalFieldText() + "\"");
            }
        }
    }


    private void completeGatheredStyle() {
        if (gatheredStyle == null) {
            return;
        }
        // Table cell styles are registered as strings through registerTableCellStyle. Master page
        // paragraph styles and table row styles are registered as indexed tags.
        if (gatheredStyle.isTableCellStyle()) {
            registerTableCellStyle(gatheredStyle.getStyleAsStrings());
        } else if (gatheredStyle.isParagraphMasterPage() || gatheredStyle.isTableRowStyle()) {
            styleRegistry.register(gatheredStyle.getStyleName(), gatheredStyle.getStyleAsIndexedTags());
        } else if (gatheredStyle.isParagraph()) {

            // paragraph styles are only registered when they have a page break before

            boolean hasParaBreakBeforeProperty = false;
            List elements = gatheredStyle.getStyleAsIndexedTags();
            if (elements != null) {
                for (int i = 0; i < elements.size(); i++) {
                    XMLIndexedTag element=(XMLIndexedTag)elements.get(i);
                    if (hasPageBreakBeforeAttribute(element)) {
                        hasParaBreakBeforeProperty = true;
                        break;
                    }
                }
            }

            // Any other paragraph style is kept only when one of its elements carries a
            // page-break-before attribute.
            if (hasParaBreakBeforeProperty) {
            styleRegistry.register(gatheredStyle.getStyleName(), gatheredStyle.getStyleAsIndexedTags());
            }
        }
        // The gathered style is cleared whichever branch ran, including when nothing was
        // registered, so each gathered style is consumed once.
        gatheredStyle = null;
    }

    private boolean insideRepeatingSection() {
    	return findAncestor(SimpleTemplateRepeatableSection.class) != null;
    }

    /**
     * Handle the template error by adding the error to the document as a special
     * error section and add the info into the analysis
     * 
     * @throws TemplateParseException
     *             if template errors are fatal
     */
    private void handleError(
            TemplateParseException e,
            long idx) throws TemplateParseException
	{
	    if (LOG_ALL_TEMPLATE_ERRORS) {
	        log.warn("Errors exist in this template", e);
	    }

	    // With fatal errors the first error aborts parsing. Otherwise it becomes an error section,
	    // the analysis is flagged, and the method returns normally.
	    if (templateErrorsFatal) {
	        throw ((TemplateParseException) e);
	    } else {
	        long errorInsertIdx = e.getErrorInsertionIndex();
	        // An insertion index of 0 counts as unset, so the caller's index is used instead. An
	        // error cannot be pinned to index 0 this way.
	        if (errorInsertIdx == 0) {
	            errorInsertIdx = idx;
	        }
	        handleError(e.getMessage(), e.getSuggestions(), errorInsertIdx, e.isOutsideParagraph());
	    }
	}

    /**
     * This method does the processing common to building an error section and adding the error into the
     * analysis.
     * 
     */
    private void handleError(
            String message,
            String[] suggestions,
            long idx,
            boolean outsideParagraph)
    {
        // The error section and the analysis flag are always set together; finish relies on the
        // flag to prune the root down to its error sections.
        TemplateErrorSection errorSection = new TemplateErrorSection(message, "analysis", suggestions, idx, idx - 1, outsideParagraph);
        sectionManager.addErrorSection(errorSection);
        analysis.setTemplateErrors(true);
    }

    /**
     * Function to work out if we are in a table row with no template fields.
     * 
     * @param currentSection
     *            current template section
     * @return if currently in empty table row
     */
    private static boolean inTableRowWithNoFields(SimpleTemplateSection currentSection) {
        boolean tableRowWithNoFields = false;
        SimpleTemplateSection walker = currentSection;

        // first locate the table row section
        while (walker != null && !(walker instanceof TemplateTableRow)) {
            walker = walker.getParentSection();
        }
        if (walker != null) {
            tableRowWithNoFields = !containsField(walker);
        }
        return tableRowWithNoFields;
    }

    /**
     * Depth-first search that stops at the first field found; a null section counts as holding no
     * field.
     */
    private static boolean containsField(TemplateSection section) {
        if (section == null) {
            return false;
        }
        if (section instanceof TemplateField) {
            return true;
        }

        TemplateSection[] subSections = section.getSubSections();
        for (int i = 0; subSections != null && i < subSections.length; i++) {
            if (containsField(subSections[i])) {
                return true;
            }
        }
        return false;
    }

    private void addBookmarkDetailsToSection(final SimpleBookmarkedTemplateSection section, final XMLIndexedTag bookmark, final boolean bookmarkEndIsSectionEnd,
            String identifyingPrefix, final boolean expectLaterBookmarkEndTag) {

        XMLIndexedAttribute bookmarkNameAtt = bookmark.getAttribute("text:name");
        // Assumes the text:name attribute exists and begins with identifyingPrefix. The prefix
        // length is cut off to give the bookmark name, so prefix "ab" with name "abX" gives "X".
        section.setBookmarkName(bookmarkNameAtt.getValue().substring(identifyingPrefix.length()));
        if (expectLaterBookmarkEndTag) {
            section.setBookmarkStartStartIdx(bookmark.getStartIdx());
            section.setBookmarkStartEndIdx(bookmark.getEndIdx());

            // Waits for the bookmark-end tag with the same text:name value. When
            // bookmarkEndIsSectionEnd is set, the section is stretched to the end of that tag.
            registerCallBack("<text:bookmark-end", bookmarkNameAtt.getName(), bookmarkNameAtt.getValue(), new CallBack() {
                @Override
                public CallBack call(XMLIndexedTag tag) {
                    section.setBookmarkEndStartIdx(tag.getStartIdx());
                    section.setBookmarkEndEndIdx(tag.getEndIdx());
                    if (bookmarkEndIsSectionEnd) {
                        section.setEndIndex(tag.getEndIdx());
                    }
                    return null;
                }
            });
        }
    }

    /**
     * Registers a call back to be run for a tag with the given start and,
     * where given, the given attribute value.
     */
    private void registerCallBack(String tagStart, String attributeName, String attributeVal, CallBack callback) {
        callback.tagStart = tagStart;
        callback.attributeName = attributeName;
        callback.attributeVal = attributeVal;
        // Callbacks are kept in registration order, so the first one reported as incomplete is the
        // earliest registered.
        callbackRegistry.add(callback);
    }

    private static abstract class CallBack {
        String tagStart;
        String attributeName;
        String attributeVal;

        public abstract CallBack call(XMLIndexedTag xmlIndexedTag) throws TemplateParseException;
    }


    @Override
    public void finish(long endIdx, ODFContentAnalyzer.BufferedElementList history) throws TemplateParseException {

        if (plainTextFieldCollector != null && plainTextFieldCollector.inComment()) {
            // The suggestion gives the exact closing text: the comment type's suffix followed by
            // the original plain-text field suffix.
            String missingClose = plainTextFieldCollector.getPartialField().getCommentType().getSuffix() + plainTextFieldSuffixOrig;
            String message = "Unclosed comment";
            // place the error just after the paragraph start where the comment began, if found
            long errorInsertIdx = plainTextFieldCollector.getPartialField().startIdx;

            ODFContentAnalyzer.BufferedElementList commentStartHistory = plainTextFieldCollector.getPartialField().fieldStartHistoryView;
            ODFContentAnalyzer.BufferedElement el;
            if (commentStartHistory != null) {
                for (int i = 0; i < commentStartHistory.size(); i++) {
                    el = (ODFContentAnalyzer.BufferedElement)commentStartHistory.get(i);
                    if (isStartTagOf(el.data, "<text:p") || isStartTagOf(el.data, "<text:p")) {
                        errorInsertIdx = el.endIdx +1;
                        break;
                    }
                }
            }
            handleError(
                    message,
                    new String[] {"Close the comment with \"" + missingClose + "\""},
                    errorInsertIdx,
                    false);
        }

        // Any sibling that a comment encapsulates is dropped. The removals run after the scan of
        // the peers array.
        if (!(this.commentSections.isEmpty())) {
            Iterator it=this.commentSections.iterator();
            // for each comment
            while (it.hasNext()) {
                SimpleTemplateSkipSection commentSection =(SimpleTemplateSkipSection)it.next();
                // remove all its sibling sections that are encapsulated by this one
                TemplateSection[] peers = commentSection.getParentSection().getSubSections();
                List peersToRemove = new ArrayList();
                for (int i = 0; peers != null && i < peers.length; i++) {
                    if (peers[i] != commentSection) {
                        if (commentSection.encapsulates(peers[i])) {
                            peersToRemove.add(peers[i]);
                        }
                    }
                }
                Iterator it2=peersToRemove.iterator();
                while (it2.hasNext()) {
                    commentSection.getParentSection().removeSection((SimpleTemplateSection)it2.next());
                }
            }

        }

        // Only checked when no error has been recorded yet. If the unended section starts at 0,
        // the error goes to the root insertion point; otherwise it goes to the section start,
        // marked as inside a paragraph.
        if (!analysis.hasTemplateErrors()) {
            // every section should be ended by now, leaving the root section current
            TemplateSection t = sectionManager.getCurrentSection();
            if (!(t instanceof SimpleTemplateRoot)) {
                String className = t.getClass().getName();
                String sectionName = "<not named>";
                if (t.getParsedFieldDetails() != null) {
                    sectionName = t.getParsedFieldDetails().getOriginalFieldText();
                } else if (sectionManager.getCurrentSection() instanceof TemplateNamedSection) {
                    sectionName = ((TemplateNamedSection) sectionManager.getCurrentSection()).getSectionName();
                }
                String message = "Section not ended. Name: " + sectionName;
                log.warn(message + " class=" + className);
                if (templateErrorsFatal) {
                    throw new TemplateParseException(message);
                } else {
                    long errIdx = rootTextInsertionIdx;
                    boolean outsidePara = rootTextInsertionIdxOutsidePara;
                    if (t.getStartIndex() != 0) {
                        errIdx = t.getStartIndex();
                        outsidePara = false;
                    }
                    handleError(
                            message,
                            new String[] {"Make sure section \"" + sectionName + "\" is ended."},
                            errIdx,
                            outsidePara);
                }
            }
        }

        // Ends the root at endIdx. This must come after the unended-section check, which inspects
        // the section that is still current.
        sectionManager.endSection(null, endIdx, history);

        // Either a table with fields or a styling table turns on dynamic table styling.
        analysis.setHasDynamicTableStyling(hasTableWithFields | hasStylingTable);
        analysis.setHasTableWithMergedNonBreakingRows(hasTableWithMergedNonBreakingRows);
        SimpleTemplateRoot rootSection = (SimpleTemplateRoot) sectionManager.getRootSection();
        analysis.setSections(new TemplateSection[] {rootSection});

        analysis.setLength(endIdx);
        rootSection.setEndIndex(endIdx);

        analysis.setStaticNewStyles(derivedStyles.toCharArray());

        analysis.getWritableSafeAreas().finish();

        // link up the barcode fields to their respective images
        if (barcodeFieldList!=null) {
            analysis.linkBarcodesToImages(barcodeFieldList);
            if (!(barcodeFieldList.isEmpty())) {
                ParsedField barcodeField=(ParsedField)barcodeFieldList.get(0);

                String msg = "The barcode field \"" + barcodeField.getOriginalFieldText() + "\""
                  + " references an image which doesn't exist. Name=\"" + barcodeField.getLastTerm().getLookupName() + "\"" ;
                if (templateErrorsFatal) {
                    throw new TemplateParseException(msg);
                } else {
                    handleError(new TemplateParseException(msg), rootTextInsertionIdx);
                }
            }
        }

        // with errors, the root keeps only its error and style insertion sections, in document order
        if (analysis.hasTemplateErrors()) {
            ArrayList errorSections = new ArrayList();
            TemplateSection[] sections = rootSection.getSubSections();
            for (int i = 0; i < sections.length; i++) {
                if ((sections[i] instanceof TemplateErrorSection)
                        || (sections[i] instanceof StyleInsertionSection)) {
                    errorSections.add(sections[i]);
                }
            }
            // The flag was raised with no error or style insertion section on the root, which
            // cannot be shown to the user.
            if (errorSections.size() == 0) {
                throw new TemplateParseException("Errors detected but none added");
            }

            Collections.sort(errorSections, new Comparator() {
                @Override
                public int compare(Object o1, Object o2) {
                    long idx1 = 0;
                    long idx2 = 0;
                    if (o1 instanceof TemplateSection) {
                        idx1 = ((TemplateSection) o1).getStartIndex();
                    }
                    if (o2 instanceof TemplateSection) {
                        idx2 = ((TemplateSection) o2).getStartIndex();
                    }
                    if (idx1 < idx2) {
                        return -1;
                    } else if (idx1 > idx2) {
                        return 1;
                    } else {
                        return 0;
                    }
                }
            });
            TemplateSection[] newErrorSectionsArray = new TemplateSection[errorSections.size()];
            errorSections.toArray(newErrorSectionsArray);
            rootSection.setSubSections(newErrorSectionsArray);
        }

        analysis.setListTree(this.listTree);
        // Skipping final validation also skips the check for callbacks whose tag never appeared.
        // Runtime exceptions from validation are turned into template errors.
        if (!skipFinalAnalysisValidation) {
            try {
                validateAnalysis(analysis);
            } catch (RuntimeException re) {
                if (templateErrorsFatal) {
                    throw new TemplateParseException(re.getMessage());
                } else {
                    handleError(new TemplateParseException(re.getMessage()), rootTextInsertionIdx);
                }
            }

            if (!callbackRegistry.isEmpty()) {
                if (templateErrorsFatal) {
                    throw new TemplateParseException("The following tag was not completed:\""
                            + ((CallBack) callbackRegistry.get(0)).tagStart + "\" value=\""
                            + ((CallBack) callbackRegistry.get(0)).attributeVal + "\"");
                } else {
                    handleError(new TemplateParseException("The following tag was not completed:\""
                            + ((CallBack) callbackRegistry.get(0)).tagStart + "\" value=\""
                            + ((CallBack) callbackRegistry.get(0)).attributeVal + "\""), rootTextInsertionIdx);
                }
            }
        }
    }


    /**
     * @param skipFinalAnalysisValidation
     *            the skipFinalAnalysisValidation to set
     */
    @Override
    public void setSkipFinalAnalysisValidation(boolean skipFinalAnalysisValidation) {
        this.skipFinalAnalysisValidation = skipFinalAnalysisValidation;
    }

}
