package com.lanrarix.template.analysis.openoffice;

import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.SimpleBookmarkedTemplateSection;
import com.lanrarix.template.analysis.SimpleTemplateConditionalSection;
import com.lanrarix.template.analysis.SimpleTemplateEndOfBodySection;
import com.lanrarix.template.analysis.SimpleTemplateField;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.SimpleTemplateListItem;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.SingleLineSubTemplateCorrectionSection;
import com.lanrarix.template.analysis.StyleInsertionSection;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateErrorSection;
import com.lanrarix.template.analysis.TemplateNamedSection;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TemplateXMLAdjustmentSection;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.WritableCharArray;
import com.lanrarix.util.xml.XMLUtilities;
import java.util.Iterator;

public class ODFHandlerObfImpl extends ODFHandler implements XMLComponentHandler {

    /**
     * These are the characters accepted after a tag prefix by the start-tag tests.
     */
    private static final char[] TAG_OPEN_TEST_SUFFIXES = new char[]{' ', '>'};
    // table cells may use either the 'table' or the 'loext' namespace
    private static final StringOption TAG_TABLE_CELL_START = new StringOption("<table:table-cell", "<loext:table-cell");

    public static class StringOption {
        private final String opt1;
        private final String opt2;
        public StringOption(String opt1, String opt2) {
            this.opt1 = opt1;
            this.opt2 = opt2;
        }
        @Override
        @SuppressWarnings("EqualsDoesntCheckParameterClass")
        public boolean equals(Object obj) {
            // This deliberately throws, so any collection lookup or equals comparison on a
            // StringOption fails at runtime.
            throw new IllegalStateException("Use equalsEither() instead");
        }
        public boolean equalsEither(String obj) {
            // opt1 must be non-null or this throws; opt2 is consulted only when opt1 does not
            // match.
            return opt1.equals(obj) || opt2.equals(obj);
        }
    }

    /**
     * The first field found, depth-first, decides. Its leading terms, up to and including the
     * first multi-valued range, become the list's section name, and the remaining terms become the
     * field's new name. For example, terms [t0, t1, t2] with the range on t1 give splitIdx 1, a
     * section name of the prefix followed by "t0.t1", and a field renamed "t2". Returns true only
     * when such a split happened.
     */
    private boolean processListSection(SimpleTemplateListItem list, TemplateSection[] kids) throws TemplateParseException {
        boolean keepList = false;
        if (kids == null) return keepList;
        for (int i = 0; i < kids.length; i++) {
            if (kids[i] instanceof SimpleTemplateField) {
                SimpleTemplateField field = (SimpleTemplateField) kids[i];
                ParsedField parsedField = field.getParsedFieldDetails();
                // A section-name override takes precedence; the field is left unchanged and false
                // is returned.
                String sectionName = field.getSectionNameOverride();
                if (sectionName != null) {
                    list.setSectionName(sectionName);
                    list.setParsedFieldDetails(FieldParser.parse(sectionName));
                    return keepList;
                }
                // Terms may be null; splitIdx then stays -1 and terms.length is never read.
                ParsedField.NameTerm[] terms = parsedField.getTerms();
                int splitIdx = -1;
                for (int j = 0; terms != null && j < terms.length; j++) {
                    if (terms[j].getRange() != null && terms[j].getRange().isMultiValued()) {
                        splitIdx = j;
                        break;
                    }
                }
                // logic to peel off a section name (for the list)
                if (splitIdx != -1) {
                    // When the range is on the last term, no field terms would remain, so the list
                    // iterates once and nothing is renamed.
                    if (splitIdx == terms.length - 1) {
                        // all the terms belong to the section - right at the end
                        list.setSingleIteration(true);
                        return keepList;
                    }
                    ParsedField.NameTerm[] listRepeatTerms = new ParsedField.NameTerm[splitIdx + 1];
                    ParsedField.NameTerm[] fieldTerms = new ParsedField.NameTerm[terms.length - listRepeatTerms.length];
                    // copy over
                    System.arraycopy(terms, 0, listRepeatTerms, 0, listRepeatTerms.length);
                    System.arraycopy(terms, listRepeatTerms.length, fieldTerms, 0, fieldTerms.length);
                    StringBuffer sb = new StringBuffer();
                    for (int j = 0; j < listRepeatTerms.length; j++) {
                        if (j == 0)
                            sb.append(FieldParser.DM_REPEATING_SECTION_START_PREFIX);
                        if (j > 0) sb.append('.');
                        sb.append(listRepeatTerms[j].getFullTerm());
                    }
                    list.setSectionName(sb.toString());
                    // Re-parse so the parsed details match the rebuilt name; the same is done for
                    // the field below.
                    list.setParsedFieldDetails(FieldParser.parse(list.getSectionName()));
                    // rebuild the name of the field without the section terms from the beginning
                    sb.setLength(0);
                    for (int j = 0; j < fieldTerms.length; j++) {
                        if (j > 0) sb.append('.');
                        sb.append(fieldTerms[j].getFullTerm());
                    }
                    field.setFieldName(sb.toString());
                    field.setParsedFieldDetails(FieldParser.parse(field.getFieldName()));

                    keepList = true;
                }
                return keepList;
            } else if (kids[i].isContainer()) {
                processListSection(list, kids[i].getSubSections());
            }
        }
        return keepList;
    }

    private boolean contextIsFrame() {
        return contextIs("<draw:frame");
    }

    private boolean contextIs(String startsWith) {
        return contextIs(xmlContext, startsWith);
    }


    private static boolean contextIs(XMLContext context, String startsWith) {
        return context != null && isStartTagOf(context.tag, startsWith);
    }

    private static boolean contextIs(XMLContext context, StringOption startsWith) {
        return contextIs(context, startsWith.opt1) || contextIs(context, startsWith.opt2);
    }

    /**
     * Returns true when a non-tag element is met before any paragraph or heading tag, whether that
     * tag is open or self-closing. A null or exhausted history gives false.
     */
    private static boolean lastParaOrHeadingIncludesContentChunk(ODFContentAnalyzer.BufferedElementList history) {
        boolean endsWithParaSpanOrHeading = false;
        if (history == null)
            return endsWithParaSpanOrHeading;
        Iterator it = history.iterator();
        while (it.hasNext()) {
            ODFContentAnalyzer.BufferedElement el = (ODFContentAnalyzer.BufferedElement) it.next();
            if (!el.isTag) {
                // content found before reaching the paragraph or heading start
                endsWithParaSpanOrHeading = true;
                break;
            }
            if (el.isTag && (isStartTagOf(el.data, "<text:p") || isOpenAndCloseTag(el.data, "<text:p") ||
                    isStartTagOf(el.data, "<text:h") || isOpenAndCloseTag(el.data, "<text:h"))) {
                break;  // with endsWithParaSpanOrHeading=false
            }
        }
        return endsWithParaSpanOrHeading;
    }

    private boolean insideTableCell() {
        boolean inside = false;
        // Every ancestor is checked, so a cell at any depth counts, in either namespace.
        for (XMLContext walker = xmlContext; walker != null; walker = walker.parent) {
            if (contextIs(walker, TAG_TABLE_CELL_START)) {
                inside = true;
                break;
            }
        }
        return inside;
    }

    private boolean insideFrame(String[] tagLineage) {
        boolean inside = false;
        if (tagLineage != null) {
            for (int i = 0; i < tagLineage.length; i++) {
                if (isOpenFrameTag(tagLineage[i])) {
                    inside = true;
                    break;
                }
            }
        }
        return inside;
    }
    private boolean insideShape(String[] tagLineage) {
        boolean inside = false;
        if (tagLineage != null) {
            for (int i = 0; i < tagLineage.length; i++) {
                if (isOpenShapeTag(tagLineage[i])) {
                    inside = true;
                    break;
                }
            }
        }
        return inside;
    }

    private boolean insideTextBox(String[] tagLineage) {
        boolean inside = false;
        if (tagLineage != null) {
            for (int i = 0; i < tagLineage.length; i++) {
                // Only an open text-box tag counts; a self-closing one has no content inside it.
                if (isStartTagOf(tagLineage[i], "<draw:text-box") && isOpenTag(tagLineage[i])) {
                    inside = true;
                    break;
                }
            }
        }
        return inside;
    }

    private boolean contextParentIs(String startsWith) {
        return xmlContext != null && xmlContext.parent != null && isStartTagOf(xmlContext.parent.tag, startsWith);
    }

    protected boolean contextGrandParentIs(String startsWith) {
        return xmlContext != null && xmlContext.parent != null && 
                xmlContext.parent.parent != null && isStartTagOf(xmlContext.parent.parent.tag, startsWith);
    }

    /**
     * Returns the first bookmark-start met in iteration order. A bookmark-end met first, a null
     * history or no bookmark tag at all gives null.
     */
    private static ODFContentAnalyzer.BufferedElement getContainingBookmark(ODFContentAnalyzer.BufferedElementList history) {
        ODFContentAnalyzer.BufferedElement bookMarkOpen = null;
        if (history != null) {
            Iterator it = history.iterator();
            while (it.hasNext()) {
                ODFContentAnalyzer.BufferedElement el = (ODFContentAnalyzer.BufferedElement) it.next();
                if (el.isTag) {
                    if (isStartTagOf(el.data, "<text:bookmark-start")) {
                        bookMarkOpen = el;
                        break;
                    }
                    if (isStartTagOf(el.data, "<text:bookmark-end")) {
                        break;
                    }
                }
            }
        }
        return bookMarkOpen;
    }
    /**
     * Finds a self-closing text:bookmark that comes right after a frame close. SVG title and desc
     * tags are stepped over, and any other tag ends the search. The bound of size() - 1 keeps idx
     * + 1 in range.
     */
    private static ODFContentAnalyzer.BufferedElement getAdjacentBookmark(ODFContentAnalyzer.BufferedElementList future) {
        ODFContentAnalyzer.BufferedElement bookmark = null;
        if (future != null) {
            for (int idx = 0; idx < future.size()-1; idx++) {
                ODFContentAnalyzer.BufferedElement currentTag = future.get(idx);
                // The trailing space required by isOpenAndCloseTag means bookmark-start and
                // bookmark-end elements do not match "<text:bookmark".
                if (isEndTagOf(currentTag.data, "</draw:frame>") && (isOpenAndCloseTag(future.get(idx+1).data, "<text:bookmark"))) {
                    // frame immediately followed by bookmark entry
                    bookmark = future.get(idx+1);
                    break;
                }
                // skip things like title and description
                if (isStartTagOf(currentTag.data, "<svg:title") || isEndTagOf(currentTag.data, "</svg:title>") ||
                        isStartTagOf(currentTag.data, "<svg:desc") || isEndTagOf(currentTag.data, "</svg:desc>"))
                    continue;
                if (currentTag.isTag) {
                    // nothing adjacent
                    break;
                }
            }
        }
        return bookmark;
    }

    private static String getStyleName(String styleTag) {
        return XMLUtilities.getAttributeValue(styleTag, "style:name");
    }

    private XMLContext xmlContext;

    /**
     * Open tags push a context and close tags pop one; self-closing tags leave the stack
     * unchanged. A close tag with an empty stack is ignored.
     */
    private void updateContext(WritableCharArray tag, long tagStartIdx) {
        if (isOpenTag(tag)) {
            xmlContext = new XMLContext(tag, tagStartIdx, xmlContext);
        } else if (isCloseTag(tag)) {
            if (xmlContext != null)
                xmlContext = xmlContext.parent;
        }
    }

    private static boolean isOpenTag(WritableCharArray tag) {
        return isOpenTag(tag.toString());
    }
    /**
     * Anything not starting with "</" and not ending with "/>" counts as open, so callers must
     * pass only tags.
     */
    private static boolean isOpenTag(String tag) {
        if (tag.startsWith("</")) return false;
        if (tag.endsWith("/>")) return false;
        return true;
    }

    private static boolean isStartTagOf(WritableCharArray tag, String tagPrefix) {
        return tag != null && tag.startsWith(tagPrefix, TAG_OPEN_TEST_SUFFIXES);
    }

    private static boolean isStartTagOf(WritableCharArray tag, StringOption tagPrefix) {
        return isStartTagOf(tag, tagPrefix.opt1) || isStartTagOf(tag, tagPrefix.opt2);
    }

    private static boolean isStartTagOf(String tag, String tagPrefix) {
        return StringUtilities.startsWith(tag, tagPrefix, TAG_OPEN_TEST_SUFFIXES);
    }

    // doesn't ensure the tag is a valid closer, just that the tag name is the same
    private static boolean isEndTagOf(WritableCharArray tag, String tagPrefix) {
        // The prefix is accepted with or without its closing '>'. "</text:p" matches "</text:p>"
        // and "</text:p ...>" but not "</text:page>".
        if (tagPrefix.endsWith(">"))
            tagPrefix = tagPrefix.substring(0, tagPrefix.length() - 1);
        return tag != null && (
                tag.toString().equals(tagPrefix + ">") ||
                tag.startsWith(tagPrefix + " ") && tag.endsWith(">"));
    }

    private static boolean isEndTagOf(WritableCharArray tag, StringOption tagPrefix) {
        return isEndTagOf(tag, tagPrefix.opt1) || isEndTagOf(tag, tagPrefix.opt2);
    }

    static boolean isCloseParaTag(WritableCharArray tag) {
        return isEndTagOf(tag, "</text:p");
    }

    static boolean isOpenParaTag(WritableCharArray tag) {
        return isStartTagOf(tag, "<text:p") && isOpenTag(tag);
    }
    static boolean isOpenSpanTag(WritableCharArray tag) {
        return isStartTagOf(tag, "<text:span") && isOpenTag(tag);
    }
    static boolean isCloseSpanTag(WritableCharArray tag) {
        return isEndTagOf(tag, "</text:span");
    }
    static boolean isOpenFrameTag(String tag) {
        return isStartTagOf(tag, "<draw:frame") && isOpenTag(tag);
    }
    static boolean isOpenShapeTag(String tag) {
        return isStartTagOf(tag, "<draw:custom-shape") && isOpenTag(tag);
    }


    /**
     * Matches "<x/>" exactly or "<x ...>" ending in "/>". A longer tag name such as "<xy .../>"
     * does not match.
     */
    private static boolean isOpenAndCloseTag(WritableCharArray tag, String tagPrefix) {
        return tag != null && (tag.startsWith(tagPrefix + " ") && tag.endsWith("/>") ||
                tag.toString().equals(tagPrefix + "/>"));
    }

    private static boolean isOpenAndCloseTag(WritableCharArray tag, StringOption tagPrefix) {
        return isOpenAndCloseTag(tag, tagPrefix.opt1) || isOpenAndCloseTag(tag, tagPrefix.opt2);
    }

    private static boolean isOpenAndCloseTag(WritableCharArray tag) {
        return tag != null && tag.startsWith("<") && !tag.startsWith("</") && tag.endsWith("/>");
    }

    private static boolean isCloseTag(WritableCharArray tag) {
        if (tag.startsWith("</")) return true;
        return false;
    }

    private void validateAnalysis(TemplateAnalysis analysis) throws RuntimeException {
        // Rejects a zero or negative length and a null section array. The top level is then
        // validated against [0, length].
        if (analysis.getLength() < 1) {
            throw new RuntimeException("Analysis has no length");
        }
        if (analysis.getSections() == null) {
            throw new RuntimeException("Template has no sections");
        }
        // Validation walks depth-first. Each child's start must lie within [start, end] of its
        // parent, inclusive at both ends, and each start and end must not fall before the previous
        // sibling's end. Any breach throws a RuntimeException whose message names the section or
        // bookmark.
        validateSections(analysis.getSections(), null, 0, analysis.getLength());
    }
    /**
     * Sections set-variable skips the whole iteration, so they never become prevSection. The next
     * sibling is then compared with the section before them.
     */
    private void validateSections(TemplateSection[] sections, TemplateSection parentSection, long parentStart, long parentEnd) throws RuntimeException {
        long prevSectionStart = 0;
        long prevSectionEnd = 0;
        TemplateSection prevSection = null;
        // Read on every call, including the recursive ones. When true, image bookmarks that
        // overlap a previous sibling are tolerated instead of rejected.
        boolean ignoreBookmarkImageOverlap = DMProperties.getBoolean("lanrarix.analysis.bookmark.overlap.ignore", false);
        for (int i = 0; i < sections.length; i++) {
            if (sections[i].getParsedFieldDetails() != null && sections[i].getParsedFieldDetails().isSetVariable()) {
                continue;   // set-variable sections are not validated
            }
            if (sections[i].getStartIndex() < parentStart || sections[i].getStartIndex() > parentEnd) {
                String section = sections[i] instanceof TemplateNamedSection ?
                        ((TemplateNamedSection) sections[i]).getSectionName() :
                        sections[i].getClass().getName();

                // Adjustment sections may start one past the parent end. For example, with
                // parentEnd 100 a start of 101 passes and 102 throws.
                if (sections[i] instanceof TemplateXMLAdjustmentSection && sections[i].getStartIndex() <= parentEnd + 1) {
                    // ok - adjusters can go one beyond the end of the parents
                } else if ((sections[i] instanceof SimpleTemplateConditionalSection ||
                            sections[i] instanceof SimpleTemplateRepeatableSection) &&
                        (parentSection instanceof SimpleTemplateConditionalSection ||
                            parentSection instanceof SimpleTemplateRepeatableSection) &&
                        sections[i].getStartIndex() == parentStart &&
                        sections[i].getEndIndex() == parentEnd) {
                    // if they are the same start and end (duplicates)
                } else if ((sections[i] instanceof SimpleTemplateConditionalSection ||
                            sections[i] instanceof SimpleTemplateRepeatableSection) &&
                            (parentSection instanceof SimpleTemplateConditionalSection ||
                                parentSection instanceof SimpleTemplateRepeatableSection) &&
                        sections[i].getStartIndex() == sections[i].getEndIndex() + 1 &&
                        sections[i].getEndIndex() == parentEnd) {
                    // case where a section ends on the same offset as its parent
                    // but starts one character beyond its own end.
                } else {
                    // case where child sections leak outside of a parent section
                    if (sections[i] instanceof SimpleTemplateImage) {
                        SimpleTemplateImage sti = (SimpleTemplateImage)sections[i];
                        throw new RuntimeException("Image bookmark issue for image named:" + sti.getLookupName() +
                                ".  You may need to re-apply the bookmark to make sure it just captures the image.");
                    } else {
                        String lookupName = sections[i] instanceof SimpleBookmarkedTemplateSection ?
                            " name=[" + ((SimpleBookmarkedTemplateSection)sections[i]).getBookmarkName() + "] " : "";
                        throw new RuntimeException("Section start is outside parent:" + lookupName + section);
                    }
                }
            }
            // Only adjustment sections have their end checked against the parent, again allowing
            // one past parentEnd.
            if (sections[i] instanceof TemplateXMLAdjustmentSection && 
                    (sections[i].getEndIndex() < parentStart || sections[i].getEndIndex() > parentEnd)) {
                String section = sections[i] instanceof TemplateNamedSection ?
                        ((TemplateNamedSection) sections[i]).getSectionName() :
                        sections[i].getClass().getName();
                if (sections[i] instanceof TemplateXMLAdjustmentSection &&
                        sections[i].getEndIndex() <= parentEnd + 1) {
                    // adjustment sections are ok going one beyond the end
                } else {
                    throw new RuntimeException("Section end is outside parent:" + section);
                }
            }
            if (sections[i].getSubSections() != null) {
                // Children are checked against this section's own bounds before it is compared
                // with its siblings.
                validateSections(sections[i].getSubSections(), sections[i], sections[i].getStartIndex(), sections[i].getEndIndex());
            }
            if (i > 0) {
                // Touching is allowed. With a previous sibling spanning [10, 20], a start of 20
                // passes and 19 throws unless one of the cases below applies.
                if (sections[i].getStartIndex() < prevSectionStart ||
                        sections[i].getStartIndex() < prevSectionEnd) {
                    // case where child sections overlap
                    // consecutive sibling sections shouldn't overlap
                    String section = sections[i] instanceof TemplateNamedSection ?
                            ((TemplateNamedSection) sections[i]).getSectionName() :
                            sections[i].getClass().getName();
                    if (sections[i] instanceof SimpleTemplateImage &&
                            ((SimpleTemplateImage)sections[i]).getBookmarkStartEndIdx() > 0 &&
                            !ignoreBookmarkImageOverlap) {
                        throw new RuntimeException("Image bookmark overlaps other content. Bookmark [" +
                                ((SimpleTemplateImage)sections[i]).getLookupName() + "] needs to be fixed.");
                    }
                    // case where else sections can overlap with closing else.
                    if ((sections[i] instanceof SimpleTemplateConditionalSection &&
                            (sections[i].getParsedFieldDetails().isConditionalSectionElseStart() ||
                                    sections[i].getParsedFieldDetails().isConditionalSectionElseConditionStart()) &&
                            (sections[i].getStartIndex() == prevSection.getPostAmbleStartIdx() || prevSection.getPostAmbleStartIdx() == 0) &&
                            sections[i].getPreAmbleEndIdx() == prevSectionEnd)) {
                        // ok
                    } else if ((sections[i] instanceof SimpleTemplateConditionalSection &&
                                    (sections[i].getParsedFieldDetails().isConditionalSectionElseStart() ||
                                            sections[i].getParsedFieldDetails().isConditionalSectionElseConditionStart()) &&
                                    sections[i].getLength() <= 0 &&
                                    sections[i].getStartIndex() == prevSectionStart &&
                                    prevSection instanceof SimpleTemplateSkipSection)) {
                        // ok
                    } else if (ignoreBookmarkImageOverlap && sections[i] instanceof SimpleTemplateImage &&
                            ((SimpleTemplateImage)sections[i]).getBookmarkStartEndIdx() > 0) {
                        // overlapping image bookmarks are tolerated when configured to be ignored
                    } else {
                        throw new RuntimeException("Section start is before previous section end:" + section);
                    }
                }
                // The end must not precede the previous sibling's end. Some section kinds are
                // exempt below, as are consecutive error sections and conditionals with identical
                // bounds.
                if (sections[i].getEndIndex() < prevSectionStart || sections[i].getEndIndex() < prevSectionEnd) {
                    // case where sibling sections overlap
                    // consecutive sibling sections shouldn't overlap (sometimes error sections do)
                    String section = sections[i] instanceof TemplateNamedSection ?
                            ((TemplateNamedSection) sections[i]).getSectionName() :
                            sections[i].getClass().getName();
                    if ((i > 0 && sections[i] instanceof TemplateErrorSection && sections[i-1] instanceof TemplateErrorSection) ||
                        (sections[i] instanceof SimpleTemplateConditionalSection &&
                            prevSection instanceof SimpleTemplateConditionalSection &&
                            sections[i].getStartIndex() == prevSectionStart && sections[i].getEndIndex() == prevSectionEnd)) {
                        // don't throw an error for these cases
                    } else if (sections[i] instanceof SimpleTemplateConditionalSection &&
                            (sections[i].getParsedFieldDetails().isConditionalSectionElseStart() ||
                                    sections[i].getParsedFieldDetails().isConditionalSectionElseConditionStart()) &&
                            sections[i].getLength() <= 0 &&
                            sections[i].getStartIndex() == prevSectionStart &&
                            prevSection instanceof SimpleTemplateSkipSection) {
                        // ok
                    } else if (sections[i] instanceof StyleInsertionSection &&
                            sections[i].getStartIndex() == prevSectionStart && sections[i].getEndIndex() == prevSectionEnd) {
                        // style section sharing the previous section's bounds is allowed
                    } else if (sections[i] instanceof SingleLineSubTemplateCorrectionSection) {
                        // allowed
                    } else if (sections[i] instanceof SimpleTemplateEndOfBodySection) {
                        // allowed
                    } else {
                        throw new RuntimeException("Section end is before previous section end:" + section);
                    }
                }
            }
            // The previous bounds move forward only for sections that were validated.
            prevSectionStart = sections[i].getStartIndex();
            prevSectionEnd = sections[i].getEndIndex();
            prevSection = sections[i];
        }
    }


}
