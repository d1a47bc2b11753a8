package com.lanrarix.template.analysis.openoffice;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.SimpleHtmlInjectSection;
import com.lanrarix.template.analysis.SimpleTemplateConditionalSection;
import com.lanrarix.template.analysis.SimpleTemplateContainer;
import com.lanrarix.template.analysis.SimpleTemplateField;
import com.lanrarix.template.analysis.SimpleTemplateListItem;
import com.lanrarix.template.analysis.SimpleTemplateReferenceSection;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.TemplateBreakField;
import com.lanrarix.template.analysis.TemplateCoordinationSettingSection;
import com.lanrarix.template.analysis.TemplateListSection;
import com.lanrarix.template.analysis.TemplateNameableSection;
import com.lanrarix.template.analysis.TemplateNoTableRowAlternateField;
import com.lanrarix.template.analysis.TemplateTable;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.WritableCharArray;
import com.lanrarix.util.xml.XMLIndexedTag;
import com.lanrarix.util.xml.XMLUtilities;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * ODF handler that turns parsed template fields into the matching section, field or skip record.
 */
public class ODFHandlerObfImpl extends ODFHandler implements XMLComponentHandler {
  // the size of the backwards-looking history.
  private final int XML_WINDOW = DMProperties.getInt("lanrarix.analyzer.history.size");
  // registry of styles
  private final StyleRegistry styleRegistry = new StyleRegistry();
  // registry of derived styles
  private final StyleRegistry derivedStyles = new StyleRegistry();
  // maintains the "tree" of sections
  private final SectionManager sectionManager = new SectionManager();
  // tracks sections against the XML context.
  private XMLContextTracker sectionTracker = new XMLContextTracker(styleRegistry, derivedStyles);
  // used to store context information for use by the part handling engine.
  private XMLContext xmlContext;
  // used to keep track of paras already noted and to prevent them from being noted again.
  private HashMap skippedParas = null; // key is the start index of the skipped para

  // the analysis being built
  private final ODFTemplateAnalysis analysis;
  // the prefix for plain-text fields - eg <DM: or {{<DM:
  private final String plainTextFieldPrefix;
  // the suffix for plain-text fields - eg > or }}
  private final String plainTextFieldSuffix;
  // whether the plain text markup is active.
  private final boolean plainTextMarkupActive;

  /**
   * Set when a no-table-alternate field appears outside any table.
   */
  private boolean noAlternatingTables;

  /**
   * Barcode fields in the order met; null until the first one.
   */
  private List barcodeFieldList = null;

  /**
   * List styles that must get a blank style; null until the first list reset.
   */
  private ListStyles listStylesOfInterest;

  /**
   * Handler run when a registered closing tag is met. Every implementation here returns null.
   */
  private abstract static class CallBack {
    String tagStart;
    String attributeName;
    String attributeVal;

    public abstract CallBack call(XMLIndexedTag tag) throws TemplateParseException;
  }

  /**
   * Start and end indexes of a redundant paragraph or heading found around a field, along with its
   * XML context.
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

  /**
   * This method sets the parsedField directly on each opened section and sets the start and end
   * index that each section encompases in the original stream.
   *
   * @param isPlaintext true denotes a text field
   * @param historyFieldText the text of the field
   * @param openIdx the open index of this field in terms of the original xml document.
   * @param closeIdx the close index of this field in terms of the original xml document.
   * @param closed whether the field is also closed in the same text chunk as it is opened
   * @param isUserField true if this is a user field
   * @param history the history of buffered elements.
   * @param future the buffered elements that follow.
   * @param buff the current content chunk.
   * @throws TemplateParseException if there is a problem parsing the field or working out
   * corresponding rows etc.
   */
  private void processField(boolean isPlaintext, String historyFieldText, long openIdx, long closeIdx, boolean closed, boolean isUserField, ODFContentAnalyzer.BufferedElementList history, ODFContentAnalyzer.BufferedElementList future, WritableCharArray buff) throws TemplateParseException {
    // parse the field, noting whether it is inside a list item

    boolean inListContext = sectionManager.getCurrentSection() instanceof SimpleTemplateListItem;
    // The parser is told whether the field sits directly in a list item.
    ParsedField parsedField = FieldParser.parse(historyFieldText, inListContext);

    // An else or else-if field first closes the branch that is open. It then falls through to the
    // start block below, which opens the next branch. Ending must come first so the new branch is
    // not nested inside the old one.
    if (parsedField.isConditionalSectionElseStart() || parsedField.isConditionalSectionElseConditionStart()) {
      doSectionEnd(parsedField, isPlaintext, historyFieldText, openIdx, closeIdx, closed, isUserField, history, future, buff);
    }

    if (parsedField.isRepeatingSectionStart() || parsedField.isConditionalSectionStart() || parsedField.isConditionalSectionElseStart() || parsedField.isConditionalSectionElseConditionStart()) {
      // handles the start of section tags
      SimpleTemplateContainer section;
      if (parsedField.isRepeatingSectionStart()) {
        section = new SimpleTemplateRepeatableSection();
        // A step size of -1 means none was given, and it is treated as 1.
        int stepSize = parsedField.getLastTerm().getStepSize();
        ((SimpleTemplateRepeatableSection) section).setStepSize((stepSize == -1) ? 1 : stepSize);
        ((SimpleTemplateRepeatableSection) section).setStepDown(parsedField.getLastTerm().getStepDown());
      }
      else {
        section = new SimpleTemplateConditionalSection();
      }
      String sectionName = parsedField.getOriginalFieldTextSansPrefix();
      section.setStartIndex(openIdx);
      section.setSkipPreAndPostAmble(true);
      ((TemplateNameableSection) section).setSectionName(sectionName);
      section.setDepth(xmlContext.getDepth());
      section.setParsedFieldDetails(parsedField);
      // need to track redundant context tags
      final RedundantContextInfo rcInfo = checkRedundantParaOrHeading(parsedField, xmlContext, history, future, buff, plainTextFieldPrefix, plainTextFieldSuffix, plainTextMarkupActive, isPlaintext, XML_WINDOW);
      XMLContext sectionStartContext = xmlContext;
      if (rcInfo != null) {
        // The section begins just after the skipped paragraph or heading. For example, if the
        // redundant paragraph ends at index 499, the section starts at 500.
        section.setStartIndex(rcInfo.endIdx+1);
        sectionStartContext = rcInfo.redundantContext;
        // skippedParas works as a set keyed by paragraph start index, and its values are unused.
        // Each redundant paragraph is added as a skip section only once, even if several section
        // starts share it.
        if (skippedParas == null || !skippedParas.containsKey(new Long(rcInfo.startIdx))) {
          sectionManager.addSkipSection(rcInfo.startIdx, rcInfo.endIdx);
          if (skippedParas == null) skippedParas = new HashMap();
          skippedParas.put(new Long(rcInfo.startIdx), "");
        }
      }
      // begin a section.
      sectionManager.startSection(section);

      // Final copies are needed because the anonymous callback captures them.
      final String[] tagLineage = sectionStartContext.getTagLineage(isPlaintext);
      final SimpleTemplateContainer section1 = section;
      final boolean isPT = isPlaintext;
      final long streamEndIdx = closeIdx;

      CallBack callBack = new CallBack() {
        // With no redundant context, the preamble ends where the field's closing tag ends, or at
        // closeIdx when there is no tag. With a redundant context, no preamble end is set.
        // Tracking then only considers tags after the skipped paragraph.
        public CallBack call(XMLIndexedTag tag) {
          long interestedInTagsAfter = 0;
          String[] theTagLineage = tagLineage;

          if (rcInfo == null) {
            if (tag == null) {
              section1.setPreAmbleEndIdx(streamEndIdx);
            }
            else {
              section1.setPreAmbleEndIdx(tag.getEndIdx());
            }
          }
          else {
            interestedInTagsAfter = rcInfo.endIdx;
            // For plain-text fields the lineage is taken from the redundant paragraph's parent,
            // because that paragraph itself is skipped.
            if (isPT) {
              theTagLineage = rcInfo.redundantContext.parent.getTagLineage(isPT);
            }
          }
          sectionTracker.startTracking(section1, theTagLineage, interestedInTagsAfter);
          return null;
        }
      };
      // A field closed in the same chunk has no closing tag to wait for, so the callback runs at
      // once with a null tag. Otherwise it runs when the user-field or database-display closing
      // tag is met.
      if (closed) {
        callBack.call(null);
      }
      else {
        registerCallBack(isUserField ? "</text:text-input" : "</text:database-display>", null, null, callBack);
      }
    }
    else if (parsedField.isSectionEnd()) {
      doSectionEnd(parsedField, isPlaintext, historyFieldText, openIdx, closeIdx, closed, isUserField, history, future, buff);
    }
    else if (parsedField.isTemplateRef()) {
      final String name = parsedField.getOriginalFieldTextSansPrefix();
      final SimpleTemplateReferenceSection ref = new SimpleTemplateReferenceSection(name, false);
      ref.setParsedFieldDetails(parsedField);
      ref.setStartIndex(openIdx);
      // check if we're in a list, in which case we must handle retrieval of components
      // slightly differently.
      ref.setInList(contextParentIs("<text:list-item") || contextGrandParentIs("<text:list-item"));
      // A closed field is added complete. An open one becomes the current section until its end is
      // seen.
      if (closed) {
        sectionManager.addSection(ref, closeIdx, history);
      }
      else {
        sectionManager.startSection(ref);
      }
    }
    else if (parsedField.isTemplateLookupRef()) {
      final SimpleTemplateReferenceSection ref = new SimpleTemplateReferenceSection(parsedField.getOriginalFieldTextSansPrefix(), true);
      ref.setParsedFieldDetails(parsedField);
      ref.setStartIndex(openIdx);
      // check if we're in a list, in which case we must handle retrieval of components
      // slightly differently.
      ref.setInList(contextParentIs("<text:list-item") || contextGrandParentIs("<text:list-item"));
      if (closed) {
        sectionManager.addSection(ref, closeIdx, history);
      }
      else {
        sectionManager.startSection(ref);
      }
    }
    else if (parsedField.isBreakField()) {
      final RedundantContextInfo rcInfo = checkRedundantParaOrHeading(parsedField, xmlContext, history, future, buff, plainTextFieldPrefix, plainTextFieldSuffix, plainTextMarkupActive, isPlaintext, XML_WINDOW);
      final TemplateBreakField field = new TemplateBreakField(parsedField.isBreakFieldNotLast());
      field.setParsedFieldDetails(parsedField);
      field.setStartIndex(openIdx);
      long fieldEndIndex = closeIdx;
      if (rcInfo != null) {
        // A redundant paragraph is skipped, and the break field collapses onto its end index.
        sectionManager.addSkipSection(rcInfo.startIdx, rcInfo.endIdx);
        field.setStartIndex(rcInfo.endIdx);
        fieldEndIndex = rcInfo.endIdx;
      }
      field.setEndIndex(fieldEndIndex);

      final long finalFieldEndIndex = fieldEndIndex;

      if (closed) {
        sectionManager.addSection(field, fieldEndIndex, history);
      }
      else {
        sectionManager.startSection(field);
      }

      CallBack callBack = new CallBack() {
        public CallBack call(XMLIndexedTag tag) {
          long endIdx;
          // The closing tag moves the end only when there is no redundant context. Otherwise the
          // end stays at the skipped paragraph's end, so start and end coincide at rcInfo.endIdx.
          if (rcInfo == null && tag != null) {
            endIdx = tag.getEndIdx();
          }
          else {
            endIdx = finalFieldEndIndex;
          }
          field.setEndIndex(endIdx);
          return null;
        }
      };
      if (closed) {
        callBack.call(null);
      }
      else {
        registerCallBack(isUserField ? "</text:text-input" : "</text:database-display>", null, null, callBack);
      }
    }
    else if (parsedField.isSetVariable()) {
      // No redundant-paragraph check is made in a master-page or page-break-before styled context,
      // so that enclosing paragraph is never skipped here.
      final RedundantContextInfo rcInfo = (inMasterPageStyle(isPlaintext) || inPageBreakBeforeStyle(isPlaintext)) ? null
              : checkRedundantParaOrHeading(parsedField, xmlContext, history, future, buff, plainTextFieldPrefix, plainTextFieldSuffix, plainTextMarkupActive, isPlaintext, XML_WINDOW);
      final SimpleTemplateField field = new SimpleTemplateField();
      field.setParsedFieldDetails(parsedField);
      field.setStartIndex(openIdx);
      long fieldEndIndex = closeIdx;
      if (rcInfo != null) {
        sectionManager.addSkipSection(rcInfo.startIdx, rcInfo.endIdx);
        field.setStartIndex(rcInfo.endIdx);
        fieldEndIndex = rcInfo.endIdx;
      }
      field.setEndIndex(fieldEndIndex);

      final long finalFieldEndIndex = fieldEndIndex;

      if (closed) {
        sectionManager.addSection(field, fieldEndIndex, history);
      }
      else {
        sectionManager.startSection(field);
      }

      CallBack callBack = new CallBack() {
        public CallBack call(XMLIndexedTag tag) {
          long endIdx;
          if (rcInfo == null && tag != null) {
            endIdx = tag.getEndIdx();
          }
          else {
            endIdx = finalFieldEndIndex;
          }
          field.setEndIndex(endIdx);
          return null;
        }
      };
      if (closed) {
        callBack.call(null);
      }
      else {
        registerCallBack(isUserField ? "</text:text-input" : "</text:database-display>", null, null, callBack);
      }
    }
    else if (parsedField.isNoTableAlternating()) {
      final TemplateTable enclosingTable = getEnclosingTable();
      // Outside a table, the field turns off alternating rows for all tables.
      if (enclosingTable == null) {
        noAlternatingTables = true;
      }
      final RedundantContextInfo rcInfo = checkRedundantParaOrHeading(parsedField, xmlContext, history, future, buff, plainTextFieldPrefix, plainTextFieldSuffix, plainTextMarkupActive, isPlaintext, XML_WINDOW);
      long fieldStartIdx = openIdx;
      long fieldEndIdx = closeIdx;
      // With a redundant paragraph, the field and its skip section cover the whole paragraph.
      if (rcInfo != null) {
        fieldStartIdx = rcInfo.startIdx;
        fieldEndIdx = rcInfo.endIdx;
      }

      final long finalFieldEndIndex = fieldEndIdx;
      final TemplateNoTableRowAlternateField field = new TemplateNoTableRowAlternateField();
      field.setParsedFieldDetails(parsedField);
      field.setStartIndex(fieldStartIdx);
      CallBack callBack = new CallBack() {
        public CallBack call(XMLIndexedTag tag) {
          long endIdx;
          if (rcInfo == null && tag != null) {
            endIdx = tag.getEndIdx();
          }
          else {
            endIdx = finalFieldEndIndex;
          }
          field.setEndIndex(endIdx);
          // The end index must be final before the skip section is built. So the skip section is
          // added inside the callback, and the field is attached to it.
          SimpleTemplateSkipSection ss = sectionManager.addSkipSection(field.getStartIndex(), field.getEndIndex());
          ss.addSection(field);
          return null;
        }
      };
      if (closed) {
        callBack.call(null);
      }
      else {
        registerCallBack(isUserField ? "</text:text-input" : "</text:database-display>", null, null, callBack);
      }
    }
    else if (parsedField.isBarcode()) {
      final ParsedField pf = parsedField;

      if (barcodeFieldList == null) {
        barcodeFieldList = new ArrayList();
      }
      barcodeFieldList.add(pf);

      final RedundantContextInfo rcInfo = checkRedundantParaOrHeading(parsedField, xmlContext, history, future, buff, plainTextFieldPrefix, plainTextFieldSuffix, plainTextMarkupActive, isPlaintext, XML_WINDOW);
      long fieldStartIdx = openIdx;
      long fieldEndIdx = closeIdx;
      if (rcInfo != null) {
        fieldStartIdx = rcInfo.startIdx;
        fieldEndIdx = rcInfo.endIdx;
      }

      final long finalFieldEndIndex = fieldEndIdx;
      final SimpleTemplateSkipSection skipSection = new SimpleTemplateSkipSection();
      skipSection.setParsedFieldDetails(parsedField);
      skipSection.setStartIndex(fieldStartIdx);
      CallBack callBack = new CallBack() {
        public CallBack call(XMLIndexedTag tag) {
          long endIdx;
          if (rcInfo == null && tag != null) {
            endIdx = tag.getEndIdx();
          }
          else {
            endIdx = finalFieldEndIndex;
          }
          skipSection.setEndIndex(endIdx);
          SimpleTemplateSkipSection ss = sectionManager.addSkipSection(skipSection.getStartIndex(), skipSection.getEndIndex());
          ss.addSection(skipSection);
          return null;
        }
      };
      if (closed) {
        callBack.call(null);
      }
      else {
        registerCallBack(isUserField ? "</text:text-input" : "</text:database-display>", null, null, callBack);
      }
    }
    else if (parsedField.isHtmlInjectLookupRef()) {
      final String[] lineageStrings = xmlContext.getTagLineage(true, true);
      // Both properties default to false, so HTML in text boxes or shapes is rejected unless
      // enabled.
      boolean injectHtmlIntoTextboxesAllowed = DMProperties.getBoolean("lanrarix.analyzer.field.templateHtmlInjectLookup.allowInTextbox", false);
      if (!injectHtmlIntoTextboxesAllowed) {
        boolean insideTextBox = insideTextBox(lineageStrings);
        if (insideTextBox) {
          throw new TemplateParseException("HTML content cannot be inserted into a text box.", new String[]{"Inject non-html content or remove the text box."});
        }
      }
      boolean injectHtmlIntoShapesAllowed = DMProperties.getBoolean("lanrarix.analyzer.field.templateHtmlInjectLookup.allowInShape", false);
      if (!injectHtmlIntoShapesAllowed) {
        boolean insideShape = insideShape(lineageStrings);
        if (insideShape) {
          throw new TemplateParseException("HTML content cannot be inserted into a shape.", new String[]{"Inject non-html content or remove the shape."});
        }
      }

      final SimpleHtmlInjectSection ref = new SimpleHtmlInjectSection(parsedField.getLastTerm().getLookupName());
      ref.setParsedFieldDetails(parsedField);
      ref.setStartIndex(openIdx);
      if (closed) {
        sectionManager.addSection(ref, closeIdx, history);
      }
      else {
        sectionManager.startSection(ref);
      }
    }
    else if (parsedField.isListContinue()) {
      // we are continuing a list - that is all
      TemplateListSection enclosingListLinage[] = getEnclosingListLineage();
      // The continue flag goes on every enclosing list level. The field text itself is skipped.
      for (int i = 0; i < enclosingListLinage.length; i++) {
        enclosingListLinage[i].setContinueListDirective(true);
      }
      sectionManager.addSkipSection(openIdx, closeIdx);
    }
    else if (parsedField.isListReset()) {
      // we are resetting a list.

      // 1) assert that the field is inside a list.
      TemplateListSection enclosingListLinage[] = getEnclosingListLineage();
      // Reset needs exactly one enclosing list. Zero raises a RuntimeException, and more than one
      // raises a TemplateParseException.
      if (enclosingListLinage.length == 0) {
        throw new RuntimeException("Field \"" + parsedField.getOriginalFieldText() + "\" must be used in a numbered list");
      }
      else if (enclosingListLinage.length > 1) {
        throw new TemplateParseException("List can only be reset at the top-most level.", new String[]{"Move the reset tag to the top of the list"});
      }

      // 2) grab the list and set its flag
      enclosingListLinage[enclosingListLinage.length - 1].setResetListDirective(true);

      // 3) Add the blank style to the list.
      String styleName = enclosingListLinage[enclosingListLinage.length - 1].getTextStyleName();
      if (listStylesOfInterest == null) {
        listStylesOfInterest = new ListStyles();
      }
      // The blank style is recorded under the top list's text style name.
      listStylesOfInterest.addBlank(styleName);

      // finally, we add a skip section
      sectionManager.addSkipSection(openIdx, closeIdx);
    }
    else if (parsedField.isCoordinator()) {
      // This is {coordinator} or {coordinator:padToEvenPage}
      String params = parsedField.getOriginalFieldTextSansPrefix().trim();
      // A bare coordinator field only marks the analysis and adds no section.
      if (params.isEmpty()) {
        // explicit declaration of a coordinator template - we cache this result on the analysis
        analysis.setCoordinatorTemplate(true);
      }
      else if ("padToEvenPage".equals(params)) {
        // contribute a coordination setting so this template gets marked to force even page
        TemplateCoordinationSettingSection section = new TemplateCoordinationSettingSection();
        section.setParsedFieldDetails(parsedField);
        section.setStartIndex(openIdx);
        section.setPadToEvenPage(true);
        sectionManager.addSection(section, closeIdx, history);
      }
      else if ("padToOddPage".equals(params)) {
        // contribute a coordination setting so this template gets marked to force odd page
        TemplateCoordinationSettingSection section = new TemplateCoordinationSettingSection();
        section.setParsedFieldDetails(parsedField);
        section.setStartIndex(openIdx);
        section.setPadToOddPage(true);
        sectionManager.addSection(section, closeIdx, history);
      }
      else if ("newFile".equals(params) || params.startsWith("newFile:")) {
        // contribute a coordination setting so this template gets marked to force new file
        TemplateCoordinationSettingSection section = new TemplateCoordinationSettingSection();
        section.setParsedFieldDetails(parsedField);
        section.setStartIndex(openIdx);
        section.setNewFile(true);
        sectionManager.addSection(section, closeIdx, history);
      }
      else {
        // Any other parameter is rejected.
        throw new TemplateParseException("Invalid parameter for coordinator field \"" + params + "\"", new String[]{"try \"padToEvenPage\" or \"newFile\""});
      }
    }
    else if (parsedField.isOfNoInterest()) {
      // this is an ignorable field
    }
    else {
      // This is a plain field
      final SimpleTemplateField field = new SimpleTemplateField();
      field.setStartIndex(openIdx);
      field.setParsedFieldDetails(parsedField);

      // If field is one of the table specific sequences, it is only legal inside a table cell
      if (!insideTableCell() && (parsedField.isRepeatingTableRowStart() ||
              parsedField.isRepeatingOrConditionalTableRowEnd() ||
              parsedField.isConditionalTableRowStart())) {
        // The hint swaps the table-row prefix for the matching general section prefix.
        String meant = parsedField.isRepeatingTableRowStart() ? FieldParser.DM_REPEATING_SECTION_START_PREFIX :
                parsedField.isConditionalTableRowStart() ? FieldParser.DM_CONDITIONAL_SECTION_START_PREFIX :
                        FieldParser.DM_SECTION_END_PREFIX;
        meant = meant + parsedField.getOriginalFieldTextSansPrefix();
        throw new TemplateParseException("This table-specific field is not inside a table", new String[]{"Did you mean \"" + meant + "\"?"});
      }

      // record the enclosing tags
      String tagLineage[] = xmlContext.getTagLineage(isPlaintext);
      // Index 0 of the lineage is the innermost tag. The search stops at the first paragraph or
      // heading. For example, with lineage [<text:span ..>, <text:p ..>, <table:table-cell>], the
      // max level is 1. That gives a close sequence of span then p, and an open sequence of p then
      // span. If no paragraph or heading is found, neither sequence is set.
      if (tagLineage != null) {
        int tagLineageMaxLevel = 0;
        boolean found = false;
        // find the innermost enclosing para or heading
        for (; !found && tagLineageMaxLevel < tagLineage.length; ) {
          if (tagLineage[tagLineageMaxLevel].startsWith("<text:p") || tagLineage[tagLineageMaxLevel].startsWith("<text:h")) {
            found = true;
          }
          else {
            tagLineageMaxLevel++;
          }
        }
        if (found) {
          // collect the close tags
          StringBuffer buffer = new StringBuffer();
          for (int i = 0; i <= tagLineageMaxLevel; i++) {
            buffer.append(XMLUtilities.getCloseTagFromTag(tagLineage[i]));
          }
          field.setCloseParaHeadingSequence(buffer.toString());
          // re-create the open tag lineage as necessary
          buffer = new StringBuffer();
          for (int i = tagLineageMaxLevel; i >= 0; i--) {
            if (isStartTagOf(tagLineage[i], "<text:p")) {
              // A paragraph tag is reopened with its derived style when deriveNonMasterStyledTag
              // returns one, and unchanged otherwise.
              String newTag = deriveNonMasterStyledTag(tagLineage[i], styleRegistry, derivedStyles);
              if (newTag != null) {
                buffer.append(newTag);
              }
              else {
                buffer.append(tagLineage[i]);
              }
            }
            else {
              buffer.append(tagLineage[i]);
            }
          }
          field.setOpenParaHeadingSequence(buffer.toString());
        }
      }
      String fieldName = parsedField.getOriginalFieldText();
      // The name is cut at the first '{'. For example, "amount{fmt}" becomes "amount".
      if (fieldName.indexOf('{') != -1) {
        fieldName = fieldName.substring(0, fieldName.indexOf('{'));
      }
      field.setFieldName(fieldName);
      field.setEndIndex(closeIdx);

      // if the table row in which the item is contained hasn't got any fields yet, we set first field to true.
      if (inTableRowWithNoFields(sectionManager.getCurrentSection())) {
        field.setFirstFieldInTableRow(true);
      }

      // A strippable field is wrapped in an artificial conditional section that spans its whole
      // enclosing paragraph or heading. The paragraph is kept only when the condition holds.
      if (parsedField.getStripParagraphMode().stripPossible()) {
        // the field may strip its enclosing para/heading
        final ODFContentAnalyzer.BufferedElement[] enclosingParaOrHeading = getEnclosingParaOrHeadingElements(history, future, true);
        final ODFContentAnalyzer.BufferedElement startElement = enclosingParaOrHeading[0];
        final ODFContentAnalyzer.BufferedElement endElement = enclosingParaOrHeading[1];
        // we need to create a pseudo CS
        final long startIdx = startElement.endIdx - startElement.data.length() + 1;
        final long endIdx = endElement.endIdx;

        final SimpleTemplateConditionalSection cSection = new SimpleTemplateConditionalSection();
        cSection.setArtificial(true);
        boolean stripIfBlank = ParsedField.StripParagraphMode.STRIP_IF_BLANK.equals(parsedField.getStripParagraphMode());
        // For field "x" this gives cs_{x!=null && x != ''} when stripping blanks, and cs_{x!=null}
        // otherwise.
        String conditionalSectionText = stripIfBlank ? "cs_{" + fieldName + "!=null && " + fieldName + " != ''}" : "cs_{" + fieldName + "!=null}";
        ParsedField csParsedField = FieldParser.parse(conditionalSectionText);
        cSection.setStartIndex(startIdx);
        cSection.setEndIndex(endIdx);
        cSection.setSkipPreAndPostAmble(false);
        cSection.setSectionName(historyFieldText);
        cSection.setDepth(xmlContext.getDepth());
        cSection.setParsedFieldDetails(csParsedField);
        // The field goes into the artificial section rather than being added to the section
        // manager directly.
        cSection.addSectionPositioned(field);
        sectionManager.startSection(cSection, true, true);

        CallBack closeCSCallback = new CallBack() {
          public CallBack call(XMLIndexedTag tag) {
            try {
              // Failures here are logged and not thrown, so parsing continues past the paragraph
              // end.
              sectionManager.endSection(SimpleTemplateConditionalSection.class, endIdx, history);
            }
            catch (TemplateParseException e) {
              log.warn("Unable to end section for pseudo-cs", e);
            }
            return null;
          }
        };
        // The pseudo section is closed when the enclosing element's closing tag is reached.
        registerCallBack(endElement.data.toString(), null, null, closeCSCallback);

        // A closed field keeps closeIdx as its end. Otherwise the end moves to the closing tag's
        // end.
        if (!closed) {
          CallBack callBack = new CallBack() {
            public CallBack call(XMLIndexedTag tag) {
              field.setEndIndex(tag.getEndIdx());
              return null;
            }
          };
          registerCallBack(isUserField ? "</text:text-input" : "</text:database-display>", null, null, callBack);
        }
      }
      else {
        // A field cannot open inside another open field. The error points at the start of the
        // enclosing field.
        if (sectionManager.getCurrentSection() instanceof SimpleTemplateField) {
          long errorInsertIdx = sectionManager.getCurrentSection().getStartIndex();
          throw new TemplateParseException("Field \"" + field.getFieldName() + "\" cannot be inside another field (" +
                  "\"" + ((SimpleTemplateField) sectionManager.getCurrentSection()).getFieldName() + "\")",
                  new String[]{"Check template fields"}, errorInsertIdx);
        }

        if (closed) {
          sectionManager.addSection(field, closeIdx, history);
        }
        else {
          sectionManager.startSection(field);
        }
      }
    }
  }

}
