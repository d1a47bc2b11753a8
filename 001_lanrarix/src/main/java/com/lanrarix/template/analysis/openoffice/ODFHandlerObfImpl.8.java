package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.document.ImageScalingDefault;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.WritableCharArray;
import com.lanrarix.util.xml.XMLUtilities;
import java.util.Iterator;

public class ODFHandlerObfImpl extends ODFHandler implements XMLComponentHandler {

    /**
     * Prefixes are read once, when the class is initialised, so property changes made later have
     * no effect here.
     */
    private static final String DM_BOOKMARK_IMAGE_PREFIX_LEGACY =
            StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix"), "bm_");

    private static final String DM_BOOKMARK_IMAGE_PREFIX_DEFAULT =
            StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix.default"), "img_");

    private static final String DM_BOOKMARK_IMAGE_PREFIX_STRETCH =
            StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix.stretch"), "imgstretch_");

    private static final String DM_BOOKMARK_IMAGE_PREFIX_FIT =
            StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix.fit"), "imgfit_");

    private static final String DM_BOOKMARK_QRCODE_PREFIX =
            StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix.qrcode"), "qrcode_");

    /**
     * Returns the enclosing paragraph or heading context, with its character bounds, only when
     * nothing but allowed fields, spans, spaces and similar tags share it. Returns null when other
     * content is found or no such ancestor exists. Throws RuntimeException when the window holds
     * neither a reason to keep the paragraph nor both of its bounds.
     */
    private static RedundantContextInfo checkRedundantParaOrHeading(ParsedField field, ODFHandlerObfImpl.XMLContext xmlContext,
                                                                    ODFContentAnalyzer.BufferedElementList history,
                                                                    ODFContentAnalyzer.BufferedElementList future,
                                                                    WritableCharArray currentChunk,
                                                                    String prefix,
                                                                    String suffix,
                                                                    boolean plainTextFieldsActive,
                                                                    boolean processingPlainTextField,
                                                                    int xmlWindowSize) {
        // If the paragraph or heading contains only tags of the following form e.g.
        //   <text:database-display text:column-name="&lt;&lt;If(Bleh)&gt;&gt;"/>
        //   <text:span text:style-name="T16"/>
        //   <text:s/>
        // then all these tags should be removed leaving no trace that the paragraph or heading ever existed.
        // We can only do this once we have encountered all the contents of the paragraph only (which includes
        // making sure the paragraph contains nothing but fields and other whitespace)
        // We return the start and end index of <para> or <heading> that contained our field.
        // Note the following tag pairings do NOT constitute other content within a paragraph
        //   </text:p>...<text:p..>   or <text:h..>...</text:h>
        // as the paragraph breaks between p/h tags aren't significant.
        RedundantContextInfo redundantContext;

        // for any subsequent occurrence of <text:p> or </text:p> from this point on we DON'T care about fields.
        // This will ensure they are removed when when analyzing whether other substantial content exists within
        // this paragraph or heading (remember fields only appear in text:p and text:h tags)
        history = condenseFields(history, false, true);
        // Both lists are condensed before any boundary search, so field text and whitespace-only
        // text can't count as content. The future list starts just after the current field's start
        // tag, so its text up to the closing tag belongs to the field and is skipped. A plain-text
        // field has no enclosing tag, so nothing is skipped for it.
        future = condenseFields(future, !processingPlainTextField, false);

        OtherContentInfo otherContentFoundInHistory;
        OtherContentInfo otherContentFoundInFuture;

        otherContentFoundInHistory = findOtherContent(history, field, true);
        otherContentFoundInFuture = findOtherContent(future, field, false);

        boolean otherContent = otherContentFoundInHistory.otherContentFound || otherContentFoundInFuture.otherContentFound;
        // Both bounds are needed: the start tag must be seen in the history and the end tag in the
        // future. Finding only one of them can't prove the paragraph is empty.
        boolean validContainment = (otherContentFoundInHistory.startIdx != -1) && (otherContentFoundInFuture.endIdx != -1);
        if (!otherContent && !validContainment) {
            // we have insufficient history/future info to be sure whether this entire paragraph can be removed,
            // so the history/future window size has to be increased; otherwise paragraphs or headings could be
            // dropped from the document that shouldn't be.
            String message = "xml window not big enough to work out containment structure for some tags in this template.  " +
                    "To process this template you must increase \"lanrarix.analyzer.history.size\" from its currrent value of " +
                    xmlWindowSize;
            log.error(message);
            throw new RuntimeException(message);
        }

        if (!otherContent) {
            try {
                PlainTextFieldAnalysis plainTextAnalysis = PlainTextFieldAnalysis.analyse(field,
                        currentChunk,
                        history,
                        future,
                        prefix,
                        suffix,
                        plainTextFieldsActive);
                // The window check has already passed here, so the analysis only adds to
                // otherContent and never clears a reason to keep the paragraph.
                otherContent |= plainTextAnalysis.foundContentToKeep();
            } catch (TemplateParseException e) {
                // Wrapped unchecked so the caller's signature needs no checked exception.
                throw new RuntimeException(e);
            }
        }

        redundantContext = null;
        if (!otherContent) {
            // if all that's in the paragraph/heading is database-display tags or space, and all of these
            // database-display tags are used for merge fields then look up the tree to find the <text:p> or <text:h>
            // tag containing us hold onto the information about containment yielded from the history/future analysis
            // above as we may need to remove xml content within the xml that is assigned to the paragraph or heading.
            ODFHandlerObfImpl.XMLContext walker = xmlContext;
            // The walk starts at the field's own context, so that context is used directly if it
            // is itself a p/h start tag.
            while (!(isStartTagOf(walker.tag, "<text:p") || isStartTagOf(walker.tag, "<text:h"))) {
                walker = walker.parent;
                if (walker == null) {
                    break;
                }
            }
            if (walker != null) {
                redundantContext = new RedundantContextInfo(walker, otherContentFoundInHistory.startIdx, otherContentFoundInFuture.endIdx);
            }
        }
        return redundantContext;
    }

    private static class OtherContentInfo {
        final boolean otherContentFound;
        final long startIdx;
        final long endIdx;

        public OtherContentInfo(boolean otherContentFound, long startIdx, long endIdx) {
            this.otherContentFound = otherContentFound;
            this.startIdx = startIdx;
            this.endIdx = endIdx;
        }
    }

    /**
     * Scans outward from the field and stops at the first boundary or disallowed tag. In the
     * history, an opening p/h tag gives the start index, and in the future a closing p/h tag gives
     * the end index. Meeting the opposite boundary first means the field isn't the only thing in
     * its paragraph. An index stays -1 when the window runs out first.
     */
    private static OtherContentInfo findOtherContent(ODFContentAnalyzer.BufferedElementList elementList, ParsedField field, boolean historical) {
        boolean otherContentFoundInHistory = false;
        long encapsulatingParaOrHeadingStartIdx = -1;
        long encapsulatingParaOrHeadingEndIdx = -1;

        int listSize = elementList.size();
        for (int i = 0; i < listSize && !otherContentFoundInHistory; i++) {
            ODFContentAnalyzer.BufferedElement element = elementList.get(i);
            // Only tags are judged here. Text left after condensing is examined later by
            // PlainTextFieldAnalysis.
            if (element.isTag) {
                if (isStartTagOf(element.data, "<text:p") || isStartTagOf(element.data, "<text:h")) {
                    if (historical) {
                        // endIdx is the inclusive position of the tag's last character. For
                        // example, an 8-character tag ending at 107 starts at 107 - 8 + 1 = 100.
                        encapsulatingParaOrHeadingStartIdx = element.endIdx - element.data.length() + 1;
                        break;
                    } else {
                        otherContentFoundInHistory = true;
                        break;
                    }
                } else if (isEndTagOf(element.data, "</text:p") || isEndTagOf(element.data, "</text:h")) {
                    if (!historical) {
                        encapsulatingParaOrHeadingEndIdx = element.endIdx;
                        break;
                    } else {
                        otherContentFoundInHistory = true;
                        break;
                    }
                } else if (field.isConditionalSectionStart() ||
                        field.isConditionalSectionElseConditionStart() ||
                        field.isConditionalSectionElseStart() ||
                        field.isRepeatingSectionStart()) {
                    // only section and other special fields, spans, spaces, soft page breaks and bookmarks
                    // may share the paragraph or heading with a section start field
                    if (isConditionalSectionStart(element.data) ||
                            isRepeatingSectionStart(element.data) ||
                            isStartTagOf(element.data, "<text:span") ||
                            isEndTagOf(element.data, "</text:span") ||
                            isStartTagOf(element.data, "<text:s") ||
                            isEndTagOf(element.data, "</text:s") ||
                            isOpenAndCloseTag(element.data, "<text:s") ||
                            isSectionEnd(element.data) ||
                            isSetVariableField(element.data) ||
                            isBarcodeMergeField(element.data) ||
                            isQRCodeMergeField(element.data) ||
                            isOpenAndCloseTag(element.data, "<text:soft-page-break") ||
                            isOpenAndCloseTag(element.data, "<text:bookmark") ||
                            isOpenAndCloseTag(element.data, "<text:bookmark-start") ||
                            isOpenAndCloseTag(element.data, "<text:bookmark-end")) {
                        continue;
                    }
                    otherContentFoundInHistory = true;
                    break;
                } else if (field.isSectionEnd()) {
                    if (isSectionEnd(element.data) ||
                            isStartTagOf(element.data, "<text:span") ||
                            isEndTagOf(element.data, "</text:span") ||
                            isStartTagOf(element.data, "<text:s") ||
                            isEndTagOf(element.data, "</text:s") ||
                            isOpenAndCloseTag(element.data, "<text:s") ||
                            isSetVariableField(element.data) ||
                            isBarcodeMergeField(element.data) ||
                            isQRCodeMergeField(element.data) ||
                            isConditionalSectionStart(element.data) ||
                            isRepeatingSectionStart(element.data) ||
                            isOpenAndCloseTag(element.data, "<text:soft-page-break") ||
                            isOpenAndCloseTag(element.data, "<text:bookmark") ||
                            isOpenAndCloseTag(element.data, "<text:bookmark-start") ||
                            isOpenAndCloseTag(element.data, "<text:bookmark-end")) {
                        continue;
                    }
                    otherContentFoundInHistory = true;
                    break;
                } else if (field.isSetVariable() ||
                        field.isNoTableAlternating() ||
                        field.isBarcode() ||
                        field.isBreakField()) {
                    if (isOpenAndCloseTag(element.data, "<text:soft-page-break") ||
                            isStartTagOf(element.data, "<text:span") ||
                            isEndTagOf(element.data, "</text:span") ||
                            isStartTagOf(element.data, "<text:s") ||
                            isEndTagOf(element.data, "</text:s") ||
                            isOpenAndCloseTag(element.data, "<text:s") ||
                            isSectionEnd(element.data) ||
                            isRepeatingSectionStart(element.data) ||
                            isConditionalSectionStart(element.data) ||
                            isOpenAndCloseTag(element.data, "<text:bookmark") ||
                            isOpenAndCloseTag(element.data, "<text:bookmark-start") ||
                            isOpenAndCloseTag(element.data, "<text:bookmark-end")) {
                        continue;
                    }
                    otherContentFoundInHistory = true;
                    break;
                }
            }
        }
        return new OtherContentInfo(otherContentFoundInHistory, encapsulatingParaOrHeadingStartIdx, encapsulatingParaOrHeadingEndIdx);
    }

    private static class PlainTextFieldAnalysis {
        private final boolean foundContentToKeep;

        private PlainTextFieldAnalysis(boolean plainTextFound) {
            foundContentToKeep = plainTextFound;
        }

        /**
         * Rebuilds the paragraph's remaining text in document order and decides whether it must be
         * kept. Throws TemplateParseException unless both the paragraph start in the history and
         * its end in the future are found.
         */
        public static PlainTextFieldAnalysis analyse(ParsedField field,
                                                     WritableCharArray currentChunk,
                                                     ODFContentAnalyzer.BufferedElementList history,
                                                     ODFContentAnalyzer.BufferedElementList future,
                                                     String prefix,
                                                     String suffix,
                                                     boolean plainTextFieldsActive)
                throws TemplateParseException {

            boolean foundContentToKeep = false;
            StringBuffer collectedPlainText = new StringBuffer();
            int historySize = history.size();
            int historyStartIdx = -1;
            for (int i = 0; i < historySize; i++) {
                ODFContentAnalyzer.BufferedElement elem = history.get(i);
                if (isStartTagOf(elem.data, "<text:p") || isStartTagOf(elem.data, "<text:h")) {
                    historyStartIdx = i;
                    break;
                }
                if (!elem.isTag) {
                    // History runs nearest-first, so each piece is prepended to restore document
                    // order.
                    collectedPlainText.insert(0, elem.data.toString());
                }
            }
            if (currentChunk != null) {
                // The current chunk sits between the history and the future, so it is appended
                // after all history text and before any future text.
                collectedPlainText.append(currentChunk.toString());
            }
            int futureSize = future.size();
            int futureEndIdx = -1;
            for (int i = 0; i < futureSize; i++) {
                ODFContentAnalyzer.BufferedElement elem = future.get(i);
                if (isEndTagOf(elem.data, "</text:p") || isEndTagOf(elem.data, "</text:h")) {
                    futureEndIdx = i;
                    break;
                }
                if (!elem.isTag) {
                    collectedPlainText.append(elem.data.toString());
                }
            }
            if (historyStartIdx != -1 && futureEndIdx != -1) {
                String content = collectedPlainText.toString();
                if (!plainTextFieldsActive) {
                    // When plain-text fields are off, any remaining text at all keeps the
                    // paragraph. An empty string lets it be removed.
                    foundContentToKeep = (content.length() > 0);
                } else {
                    if (content.length() > 0) {
                        // ok we have some plain text in the paragraph or heading so focus on the fields
                        // extracted from this content and make sure none of them are the field type that
                        // we are just about to remove.
                        PlainTextFieldCollector collector = new PlainTextFieldCollector(prefix, suffix);
                        collector.process(new WritableCharArray(content), 1000L, null, history, future);
                        // Plain content outside any field keeps the paragraph. Otherwise the
                        // decision depends on which fields the text contains.
                        foundContentToKeep = collector.plainContentFound();
                        if (!foundContentToKeep) {
                            CollectingPlainTextField f;
                            // A section start or set-variable field may only share the paragraph
                            // with section starts and ends, set-variable, barcode and QR code
                            // fields. Any other field found in the text keeps the paragraph.
                            if (field.isConditionalSectionStart() ||
                                    field.isConditionalSectionElseStart() ||
                                    field.isConditionalSectionElseConditionStart() ||
                                    field.isRepeatingSectionStart() ||
                                    field.isSetVariable()) {
                                while ((f = collector.next()) != null) {
                                    if (isConditionalSectionStart(f.getFieldName()) ||
                                            isRepeatingSectionStart(f.getFieldName()) ||
                                            isSectionEnd(f.getFieldName()) ||
                                            isSetVariableField(f.getFieldName()) ||
                                            isBarcodeField(f.getFieldName()) ||
                                            isQRCodeField(f.getFieldName())) {
                                        // a nested section or set variable field
                                        continue;
                                    }
                                    // found something else that doesn't look like an allowable field therefore
                                    // this paragraph/heading cannot be stripped from the template due to the
                                    // presence of plain text fields - they should be preserved
                                    foundContentToKeep = true;
                                    break;
                                }
                            } else if (field.isSectionEnd()) {
                                while ((f = collector.next()) != null) {
                                    if (isSectionEnd(f.getFieldName()) ||
                                            isSetVariableField(f.getFieldName()) ||
                                            isBarcodeField(f.getFieldName()) ||
                                            isQRCodeField(f.getFieldName()) ||
                                            isRepeatingSectionStart(f.getFieldName()) ||
                                            isConditionalSectionStart(f.getFieldName())) {
                                        // probably a nested section end, section start or setVariable
                                        continue;
                                    }
                                    // found something else that doesn't look like a section or setvariable field
                                    foundContentToKeep = true;
                                    break;
                                }
                            } else {
                                // Other field kinds tolerate only set-variable, barcode, QR code,
                                // break and no-alternation fields.
                                while ((f = collector.next()) != null) {
                                    if (isSetVariableField(f.getFieldName()) ||
                                            isBarcodeField(f.getFieldName()) ||
                                            isQRCodeField(f.getFieldName()) ||
                                            isBreakField(f.getFieldName()) ||
                                            isNoTableRowAlternateField(f.getFieldName())) {
                                        // setVariables, breaks, barcodes and no-alternate fields are ignored
                                        continue;
                                    }
                                    // found something else other than a plain text field to worry about
                                    foundContentToKeep = true;
                                    break;
                                }
                            }
                        }
                    }
                }
            } else {
                throw new TemplateParseException("Incomplete history/future window:" + historyStartIdx + "," + futureEndIdx);
            }
            return new PlainTextFieldAnalysis(foundContentToKeep);
        }

        public boolean foundContentToKeep() {
            return foundContentToKeep;
        }
    }

    /**
     * Text-input fields carry their name in text:description, while database-display fields carry
     * it in text:column-name. A tag that is neither kind is never a section start.
     */
    private static boolean isConditionalSectionStart(WritableCharArray tag) {
        if (tag != null) {
            if (isMergeFieldTag(tag)) {
                boolean userField = isStartTagOf(tag, "<text:text-input");
                String desc = XMLUtilities.getAttributeValue(tag.toString(), userField ? "text:description" : "text:column-name");
                return isConditionalSectionStart(desc);
            }
        }
        return false;
    }

    /**
     * Covers plain, else-condition and else conditional starts. Null is never a match.
     */
    private static boolean isConditionalSectionStart(String field) {
        return field != null &&
                (field.startsWith(FieldParser.DM_CONDITIONAL_SECTION_START_PREFIX) ||
                        field.startsWith(FieldParser.DM_CONDITIONAL_SECTION_ELSECS_START_PREFIX) ||
                        field.startsWith(FieldParser.DM_CONDITIONAL_SECTION_ELSE_START_PREFIX));
    }

    private static boolean isRepeatingSectionStart(WritableCharArray tag) {
        if (tag != null) {
            if (isMergeFieldTag(tag)) {
                boolean userField = isStartTagOf(tag, "<text:text-input");
                String desc = XMLUtilities.getAttributeValue(tag.toString(), userField ? "text:description" : "text:column-name");
                return isRepeatingSectionStart(desc);
            }
        }
        return false;
    }

    private static boolean isRepeatingSectionStart(String field) {
        return field != null && field.startsWith(FieldParser.DM_REPEATING_SECTION_START_PREFIX);
    }

    private static boolean isSectionEnd(WritableCharArray tag) {
        if (tag != null) {
            if (isMergeFieldTag(tag)) {
                boolean userField = isStartTagOf(tag, "<text:text-input");
                String desc = XMLUtilities.getAttributeValue(tag.toString(), userField ? "text:description" : "text:column-name");
                return isSectionEnd(desc);
            }
        }
        return false;
    }

    /**
     * Exact, case-sensitive names only.
     */
    private static boolean isBreakField(String fieldName) {
        return "columnBreak".equals(fieldName) ||
                "columnBreakNotLast".equals(fieldName) ||
                "pageBreak".equals(fieldName) ||
                "pageBreakNotLast".equals(fieldName);
    }

    private static boolean isSetVariableField(String fieldName) {
        return FieldParser.isSetVariableField(fieldName);
    }

    private static boolean isSetVariableField(WritableCharArray tag) {
        if (tag != null) {
            if (isMergeFieldTag(tag)) {
                boolean userField = isStartTagOf(tag, "<text:text-input");
                String desc = XMLUtilities.getAttributeValue(tag.toString(), userField ? "text:description" : "text:column-name");
                return isSetVariableField(desc);
            }
        }
        return false;
    }

    private static boolean isBarcodeField(String fieldName) {
        return FieldParser.isBarcodeField(fieldName);
    }

    private static boolean isQRCodeField(String fieldName) {
        return FieldParser.isQRCodeField(fieldName);
    }

    private static boolean isBarcodeMergeField(WritableCharArray tag) {
        if (tag != null) {
            if (isMergeFieldTag(tag)) {
                boolean userField = isStartTagOf(tag, "<text:text-input");
                String desc = XMLUtilities.getAttributeValue(tag.toString(), userField ? "text:description" : "text:column-name");
                return isBarcodeField(desc);
            }
        }
        return false;
    }

    private static boolean isQRCodeMergeField(WritableCharArray tag) {
        if (tag != null) {
            if (isMergeFieldTag(tag)) {
                boolean userField = isStartTagOf(tag, "<text:text-input");
                String desc = XMLUtilities.getAttributeValue(tag.toString(), userField ? "text:description" : "text:column-name");
                return isQRCodeField(desc);
            }
        }
        return false;
    }

    private static boolean isNoTableRowAlternateField(String fieldName) {
        return "noTableRowAlternate".equals(fieldName);
    }

    private static boolean isSectionEnd(String field) {
        return field != null && field.startsWith(FieldParser.DM_SECTION_END_PREFIX);
    }

    /**
     * Matched by tag-name prefix, so attributes don't affect the result.
     */
    private static boolean isMergeFieldTag(WritableCharArray tag) {
        return isStartTagOf(tag, "<text:database-display") || isStartTagOf(tag, "<text:text-input");
    }

    private WritableCharArray stylesToTransferToStylesXml;
    private ListStyles listStylesOfInterest;

    @Override
    public WritableCharArray getStylesToPromoteToStylesXml() {
        return stylesToTransferToStylesXml;
    }

    @Override
    public void setStylesToPromoteToStylesXml(WritableCharArray stylesToPromote) {
        stylesToTransferToStylesXml = stylesToPromote;
    }

    @Override
    public ListStyles getListStylesOfInterest() {
        return listStylesOfInterest;
    }

    @Override
    public void setListStylesOfInterest(ListStyles listStylesOfInterest) {
        this.listStylesOfInterest = listStylesOfInterest;
    }

    /**
     * Works on a copy, so the caller's list is left unchanged. History is ordered nearest-first,
     * so walking it backwards meets a field's end tag before its start tag. That is why the
     * meaning of start and end tags flips with the historical flag.
     */
    private static ODFContentAnalyzer.BufferedElementList condenseFields(ODFContentAnalyzer.BufferedElementList list, boolean insideField, boolean historical) {
        ODFContentAnalyzer.BufferedElementList newList = new ODFContentAnalyzer.BufferedElementList(list);
        Iterator it = newList.iterator();
        while (it.hasNext()) {
            ODFContentAnalyzer.BufferedElement element = (ODFContentAnalyzer.BufferedElement) it.next();
            if (element.isTag) {
                if (isEndTagOf(element.data, "</text:database-display>") ||
                        isEndTagOf(element.data, "</text:text-input")) {
                    // Field end tags are dropped, while start tags are kept so the merge-field
                    // checks can still read the field name from their attributes.
                    insideField = historical;
                    it.remove();
                } else if (isStartTagOf(element.data, "<text:database-display") ||
                        isStartTagOf(element.data, "<text:text-input")) {
                    insideField = !historical;
                } // ignore other tags
            } else {
                boolean removed = false;
                if (insideField) {
                    it.remove();
                    removed = true;
                }
                // Text holding only whitespace never counts as content, so it is removed here.
                // Text with any non-whitespace character, for example " a ", is kept whole.
                if (!removed) {
                    boolean hasNonWhitespace = false;
                    int len = element.data.length();
                    for (int i = 0; i < len; i++) {
                        if (!Character.isWhitespace(element.data.charAt(i))) {
                            hasNonWhitespace = true;
                            break;
                        }
                    }
                    if (!hasNonWhitespace) {
                        it.remove();
                    }
                }
            }
        }
        return newList;
    }

    /**
     * startIdx is the position of the first character of the p/h start tag, and endIdx is the
     * position of the last character of its closing tag. Both are inclusive and span the whole
     * paragraph or heading that may be removed.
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

    private static class ImageSubstitutionInfo {
        private final boolean imageToSubstitute;
        private final String prefix;
        private final ImageScalingDefault imageScalingDefault;

        private ImageSubstitutionInfo(boolean imageToSubstitute, String prefix, ImageScalingDefault imageScalingDefault) {
            this.imageToSubstitute = imageToSubstitute;
            this.prefix = prefix;
            this.imageScalingDefault = imageScalingDefault;
        }

        public boolean isImageToSubstitute() {
            return imageToSubstitute;
        }

        public String getPrefix() {
            return prefix;
        }

        public ImageScalingDefault getImageScalingDefault() {
            return imageScalingDefault;
        }

        /**
         * The first matching prefix wins, so the order of the checks matters if configured
         * prefixes overlap. With the built-in values "imgstretch_" doesn't start with "img_", so
         * they don't clash. A null or unmatched reference means no substitution.
         */
        public static ImageSubstitutionInfo extract(String imageRef) {
            if (imageRef == null) {
                return new ImageSubstitutionInfo(false, null, null);
            }
            if (imageRef.startsWith(DM_BOOKMARK_IMAGE_PREFIX_LEGACY)) {
                return new ImageSubstitutionInfo(true, DM_BOOKMARK_IMAGE_PREFIX_LEGACY, ImageScalingDefault.SYSTEM_SETTINGS);
            } else if (imageRef.startsWith(DM_BOOKMARK_IMAGE_PREFIX_DEFAULT)) {
                return new ImageSubstitutionInfo(true, DM_BOOKMARK_IMAGE_PREFIX_DEFAULT, ImageScalingDefault.SYSTEM_SETTINGS);
            } else if (imageRef.startsWith(DM_BOOKMARK_IMAGE_PREFIX_STRETCH)) {
                return new ImageSubstitutionInfo(true, DM_BOOKMARK_IMAGE_PREFIX_STRETCH, ImageScalingDefault.STRETCH);
            } else if (imageRef.startsWith(DM_BOOKMARK_IMAGE_PREFIX_FIT)) {
                return new ImageSubstitutionInfo(true, DM_BOOKMARK_IMAGE_PREFIX_FIT, ImageScalingDefault.FIT);
            } else if (imageRef.startsWith(DM_BOOKMARK_QRCODE_PREFIX)) {
                // QR code images always use STRETCH scaling, whatever the system scaling setting
                // is.
                return new ImageSubstitutionInfo(true, DM_BOOKMARK_QRCODE_PREFIX, ImageScalingDefault.STRETCH);
            } else {
                return new ImageSubstitutionInfo(false, null, null);
            }
        }
    }

    public static class StringOption {
        private final String opt1;
        private final String opt2;

        public StringOption(String opt1, String opt2) {
            this.opt1 = opt1;
            this.opt2 = opt2;
        }

        /**
         * Always throws; use equalsEither() instead to disambiguate the two options
         *
         * @param obj - may be null
         */
        @Override
        public boolean equals(Object obj) {
            // Any equals-based use throws, including collection lookups like contains or indexOf.
            throw new IllegalStateException("Use equalsEither() instead");
        }

        public boolean equalsEither(String obj) {
            // Both options must be non-null. The argument may be null, which yields false.
            return opt1.equals(obj) || opt2.equals(obj);
        }
    }
}
