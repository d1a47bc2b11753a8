/*
 * Builds the section tree of a document template from a stream of OpenDocument XML, one tag or
 * text chunk at a time, recording where fields, conditional and repeating sections, images,
 * tables, lists, styles, safe write areas and errors sit as stream offsets. tag() keeps a chain of
 * open-element contexts, sends each tag to the first matching branch, and then fires any callbacks
 * that earlier tags registered for this end tag. contentChunk() passes text to a plain-text field
 * collector and sends each finished field through processField, which also serves merge-field
 * tags. All of these share the section manager's current section, the XML context, the pending
 * callbacks and the style registries. The constructor opens the root section, the tag and text
 * methods run with their buffered history and future windows, and finish() closes the root,
 * reports what is left open, and stores the results on the analysis.
 */
package com.lanrarix.template.analysis.openoffice;
import com.lanrarix.document.ImageScalingDefault;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.MasterPageStyleSubTemplateCorrectionSection;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.PopulationTemplateCoordinateInjectionSection;
import com.lanrarix.template.analysis.SimpleBookmarkedTemplateSection;
import com.lanrarix.template.analysis.SimpleHtmlInjectSection;
import com.lanrarix.template.analysis.SimpleTemplateConditionalSection;
import com.lanrarix.template.analysis.SimpleTemplateContainer;
import com.lanrarix.template.analysis.SimpleTemplateEndOfBodySection;
import com.lanrarix.template.analysis.SimpleTemplateField;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.SimpleTemplateListItem;
import com.lanrarix.template.analysis.SimpleTemplatePlainTextSection;
import com.lanrarix.template.analysis.SimpleTemplateReferenceSection;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SimpleTemplateRoot;
import com.lanrarix.template.analysis.SimpleTemplateSection;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.SimpleTemplateTable;
import com.lanrarix.template.analysis.SimpleTemplateTableCell;
import com.lanrarix.template.analysis.SimpleTemplateTableHeaderRows;
import com.lanrarix.template.analysis.SimpleTemplateTableRow;
import com.lanrarix.template.analysis.SingleLineSubTemplateCorrectionSection;
import com.lanrarix.template.analysis.StyleInsertionSection;
import com.lanrarix.template.analysis.SubTemplateDefaultParagraphStyleSection;
import com.lanrarix.template.analysis.TableCellStyle;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateBreakField;
import com.lanrarix.template.analysis.TemplateCoordinationSettingSection;
import com.lanrarix.template.analysis.TemplateErrorSection;
import com.lanrarix.template.analysis.TemplateField;
import com.lanrarix.template.analysis.TemplateListSection;
import com.lanrarix.template.analysis.TemplateNameableSection;
import com.lanrarix.template.analysis.TemplateNamedSection;
import com.lanrarix.template.analysis.TemplateNoTableRowAlternateField;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TemplateTable;
import com.lanrarix.template.analysis.TemplateTableColumn;
import com.lanrarix.template.analysis.TemplateTableRow;
import com.lanrarix.template.analysis.TemplateXMLAdjustmentSection;
import com.lanrarix.template.analysis.barcode.BarcodeException;
import com.lanrarix.template.analysis.barcode.BarcodeInfoFactory;
import com.lanrarix.template.analysis.barcode.BarcodeType;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.list.ListTree;
import com.lanrarix.template.analysis.openoffice.ODFContentAnalyzer.BufferedElement;
import com.lanrarix.template.analysis.openoffice.ODFContentAnalyzer.BufferedElementList;
import com.lanrarix.template.analysis.parsing.FieldParserCommon;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.WritableCharArray;
import com.lanrarix.util.properties.PropertiesProvider;
import com.lanrarix.util.properties.SimplePropertiesProvider;
import com.lanrarix.util.xml.XMLIndexedAttribute;
import com.lanrarix.util.xml.XMLIndexedTag;
import com.lanrarix.util.xml.XMLIndexedTagParser;
import com.lanrarix.util.xml.XMLUtilities;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Each instance holds mutable state across calls (open sections, XML context, pending callbacks,
 * the style being gathered, list ids), and finish() reads that state to fill in the analysis, so
 * one instance follows one stream of tags.
 */
public class ODFHandlerObfImpl extends ODFHandler implements XMLComponentHandler {

  /**
   * Maps a style name to the list of elements that make up the style. The same class holds
   * XMLIndexedTag lists in styleRegistry and String lists in derivedStyles, so callers must know
   * which kind they read back.
   */
  private static class StyleRegistry {
    private HashMap styles = new HashMap();

    /**
     * A later registration under the same name replaces the earlier list.
     */
    public void register(String styleName, List styleElements) {
      styles.put(styleName, styleElements);
    }

    public List getStyle(String name) {
      return (List) styles.get(name);
    }

    /**
     * Concatenates toString() of every element of every registered style. Order across styles
     * follows HashMap iteration, so it is not the registration order. Returns null rather than an
     * empty array when nothing is registered, and finish() passes that result straight to
     * setStaticNewStyles.
     */
    public char[] toCharArray() {
      if (styles.size() == 0) {
        return null;
      }
      StringBuffer sb = new StringBuffer();
      Iterator it = styles.values().iterator();
      while (it.hasNext()) {
        List l = (List) it.next();
        Iterator it2 = l.iterator();
        while (it2.hasNext()) {
          sb.append(it2.next().toString());
        }
      }
      // Copies the builder's characters into an exactly sized array, so the result has no spare
      // capacity.
      char[] result = new char[sb.length()];
      sb.getChars(0, sb.length(), result, 0);
      return result;
    }
  }

  /**
   * Pairs two spellings of the same element, one with the table: prefix and one with the loext:
   * prefix. The StringOption overloads of isStartTagOf, isEndTagOf, isOpenAndCloseTag and
   * contextIs test opt1 and then opt2, so one constant matches either form.
   */
  public static class StringOption {
    private final String opt1;
    private final String opt2;

    public StringOption(String opt1, String opt2) {
      this.opt1 = opt1;
      this.opt2 = opt2;
    }

    /**
     * equals always throws IllegalStateException, so a StringOption must not go into hashed
     * collections or be compared with equals. Use equalsEither to test a string against both
     * spellings.
     */
    @Override
    public boolean equals(Object obj) {
      throw new IllegalStateException("Use equalsEither() instead");
    }

    public boolean equalsEither(String obj) {
      return opt1.equals(obj) || opt2.equals(obj);
    }
  }

  private static final String TAG_TEXT_PARAGRAPH_START = "<text:p";
  private static final String TAG_TEXT_PARAGRAPH_END = "</text:p";
  private static final String TAG_TEXT_SPAN_START = "<text:span";
  private static final String TAG_TEXT_SPAN_END = "</text:span";
  private static final String TAG_TEXT_HEADING_START = "<text:h";
  private static final String TAG_TEXT_HEADING_END = "</text:h";
  private static final String TAG_TEXT_SPACE_START = "<text:s";
  private static final String TAG_TEXT_SPACE_END = "</text:s";
  private static final String TAG_TEXT_SOFT_PAGE_BREAK_START = "<text:soft-page-break";
  private static final String TAG_TEXT_SOFT_PAGE_BREAK_END = "</text:soft-page-break";
  private static final char[] TAG_OPEN_TEST_SUFFIXES = {' ', '>'};
  private static final String TAG_OFFICE_TEXT_START = "<office:text";
  private static final String TAG_OFFICE_TEXT_END = "</office:text";
  /**
   * Prefix a text-input description or form key must start with before it becomes a field; it is
   * cut off the front to give the field name. When the property is absent, coalesce supplies the
   * fallback value.
   */
  static final String DM_PREFIX = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.field.prefix"),
      "");
  static final String DM_PREFIX_STRIP_PARA_IF_BLANK = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.field.stripParaIfBlank.prefix"),
      "");
  /**
   * A form:name whose trimmed value starts with this prefix yields a lookup key with the prefix
   * removed; with the default "fld_", the name "fld_total" gives the key "total".
   */
  static final String FORM_FIELD_PREFIX = DMProperties.getString("lanrarix.analyzer.formfield.prefix", "fld_");
  /**
   * Gates both form branches in tag(); when false, form text, textarea and checkbox tags fall
   * through to the later branches.
   */
  private static final boolean FORM_FIELD_PROCESSING_ENABLED = DMProperties.getBoolean("lanrarix.analyzer.formfield.process",
      true);
  private static final String PROP_HTML_INJECT_INTO_TEXTBOXES_ALLOWED = "lanrarix.analyzer.field.templateHtmlInjectLookup.allowInTextbox";
  private static final String PROP_HTML_INJECT_INTO_SHAPES_ALLOWED = "lanrarix.analyzer.field.templateHtmlInjectLookup.allowInShape";
  /**
   * Read once per instance. When true and this handler is not processing the styles document,
   * every text:list-style is copied into stylesToTransferToStylesXml and also counted as a list
   * style of interest.
   */
  private final boolean propPromoteListNumberingStyleToStylesXml = DMProperties.getBoolean("lanrarix.analyzer.list.numbering.promoteListStylesToStylesXml");
  private static final String IMAGE_SCALE_STRETCH = "stretch";
  private static final String IMAGE_SCALE_FIT = "fit";
  /**
   * Image bookmark and frame name prefixes. ImageSubstitutionInfo.extract tests them in the order
   * legacy, default, stretch, fit, QR code, and the first prefix that matches decides the scaling.
   * A configured prefix that is itself a prefix of a later one therefore takes all of that later
   * one's names.
   */
  private static final String DM_BOOKMARK_IMAGE_PREFIX_LEGACY = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix"),
      "bm_");
  private static final String DM_BOOKMARK_IMAGE_PREFIX_DEFAULT = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix.default"),
      "img_");
  private static final String DM_BOOKMARK_IMAGE_PREFIX_STRETCH = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix.stretch"),
      "imgstretch_");
  private static final String DM_BOOKMARK_IMAGE_PREFIX_FIT = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix.fit"),
      "imgfit_");
  private static final String DM_IMAGE_SCALING_DEFAULT = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.image.scaling.default"),
      "stretch");
  private static final String DM_BOOKMARK_QRCODE_PREFIX = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.bookmark.prefix.qrcode"),
      "qrcode_");
  /**
   * Upper bound on the tags gathered for one style; the final else branch of tag() throws a
   * RuntimeException past it. That exception is not a TemplateParseException, so it bypasses
   * handleError and ends the analysis.
   */
  private static final int PROPERTY_MAX_STYLE_ELEMENTS = DMProperties.getInt("lanrarix.analyzer.style.elements.max",
      50);
  private static final boolean LOG_ALL_TEMPLATE_ERRORS = DMProperties.getBoolean("lanrarix.analyzer.error.log.all",
      false);
  private static final String CHUNK_MAX_IN_MEM_PROP = "lanrarix.analyzer.chunk.maxInMemory";
  /**
   * contentChunk refuses any text chunk longer than this with a RuntimeException; the default is
   * 4096 characters.
   */
  private static final int DM_CHUNK_MAX_IN_MEMORY = DMProperties.getInt("lanrarix.analyzer.chunk.maxInMemory", 4096);
  private static final String PROPERTY_XML_WINDOW = "lanrarix.analyzer.history.size";
  /**
   * Read without a default. It is used only to report the window size in the message when
   * checkRedundantParaOrHeading cannot see a whole paragraph.
   */
  private final int XML_WINDOW = DMProperties.getInt("lanrarix.analyzer.history.size");
  /**
   * When true, frame draw:name positions are recorded on image sections, and static images inside
   * a repeating section or a table become image sections too.
   */
  private final boolean replaceImageNames = DMProperties.getBoolean("lanrarix.analyzer.image.replaceNames");
  private static final String TAG_ATTRIBUTE_TEXT_DESCRIPTION = "text:description";
  private static final String TAG_TEXT_INPUT_START = "<text:text-input";
  private static final String TAG_ATTRIBUTE_TEXT_STYLE_NAME = "text:style-name";
  private static final String TAG_TEXT_INPUT_END = "</text:text-input";
  private static final String TAG_STYLE_BACKGROUND_IMAGE_EMPTY = "<style:background-image/>";
  private static final String TAG_STYLE_STYLE_START = "<style:style";
  private static final String TAG_STYLE_STYLE_END = "</style:style>";
  private static final String TAG_ATTRIBUTE_STYLE_NAME = "style:name";
  private static final String TAG_ATTRIBUTE_STYLE_DISPLAY_NAME = "style:display-name";
  private static final String TAG_DRAW_FRAME_START = "<draw:frame";
  private static final String TAG_DRAW_FRAME_END = "</draw:frame>";
  private static final String TAG_DRAW_CUSTOM_SHAPE_START = "<draw:custom-shape";
  private static final String TAG_DRAW_IMAGE_START = "<draw:image";
  private static final String TAG_ATTRIBUTE_LOEXT_MIME_TYPE = "loext:mime-type";
  private static final String TAG_ATTRIBUTE_DRAW_MIME_TYPE = "draw:mime-type";
  private static final String TAG_TEXT_BOOKMARK_START_START = "<text:bookmark-start";
  private static final String TAG_TEXT_BOOKMARK_END_START = "<text:bookmark-end";
  private static final String TAG_TEXT_BOOKMARK_START = "<text:bookmark";
  private static final String TAG_ATTRIBUTE_XLINK_HREF = "xlink:href";
  private static final String TAG_ATTRIBUTE_SVG_WIDTH = "svg:width";
  private static final String TAG_ATTRIBUTE_SVG_HEIGHT = "svg:height";
  private static final String TAG_ATTRIBUTE_TEXT_NAME = "text:name";
  private static final String TAG_TEXT_LIST_START = "<text:list";
  private static final String TAG_TEXT_LIST_END = "</text:list";
  private static final String TAG_TEXT_LIST_STYLE_START = "<text:list-style";
  private static final String TAG_TEXT_LIST_STYLE_END = "</text:list-style";
  private static final String TAG_ATTRIBUTE_TEXT_CONTINUE_NUMBERING = "text:continue-numbering";
  private static final String TAG_ATTRIBUTE_TEXT_CONTINUE_LIST = "text:continue-list";
  private static final String TAG_ATTRIBUTE_XML_ID = "xml:id";
  private static final String TAG_TEXT_LIST_ITEM_START = "<text:list-item";
  private static final String TAG_TEXT_LIST_ITEM_END = "</text:list-item>";
  private static final String TAG_TEXT_DATABASE_DISPLAY_START = "<text:database-display";
  private static final String TAG_TEXT_DATABASE_DISPLAY_END = "</text:database-display>";
  private static final String TAG_ATTRIBUTE_TEXT_COLUMN_NAME = "text:column-name";
  /**
   * StringOption pairs for table elements. Row, cell, table and header-row end constants hold
   * complete end tags; isEndTagOf strips the trailing '>' before comparing, so both forms work.
   */
  private static final StringOption TAG_TABLE_ROW_START = new StringOption("<table:table-row", "<loext:table-row");
  private static final StringOption TAG_TABLE_ROW_END = new StringOption("</table:table-row>", "</loext:table-row>");
  private static final String TAG_ATTRIBUTE_FO_KEEP_TOGETHER = "fo:keep-together";
  public static final StringOption TAG_TABLE_START = new StringOption("<table:table", "<loext:table");
  private static final StringOption TAG_TABLE_END = new StringOption("</table:table>", "</loext:table>");
  private static final StringOption TAG_TABLE_CELL_START = new StringOption("<table:table-cell", "<loext:table-cell");
  private static final StringOption TAG_TABLE_CELL_END = new StringOption("</table:table-cell>",
      "</loext:table-cell>");
  private static final StringOption TAG_TABLE_COLUMN_START = new StringOption("<table:table-column",
      "<loext:table-column");
  private static final String TAG_ATTRIBUTE_TABLE_STYLE_NAME = "table:style-name";
  private static final StringOption TAG_TABLE_ROW_HEADERS_START = new StringOption("<table:table-header-rows",
      "<loext:table-header-rows");
  private static final StringOption TAG_TABLE_ROW_HEADERS_END = new StringOption("</table:table-header-rows",
      "</loext:table-header-rows");
  private static final String TAG_TABLE_OF_CONTENTS_START = "<text:table-of-content";
  private static final String TAG_MANIFEST_END = "</manifest:manifest";
  private static final String TAG_ATTRIBUTE_DRAW_NAME = "draw:name";
  private static final String TAG_AUTO_STYLES_END = "</office:automatic-styles>";
  private static final String TAG_AUTO_STYLES_START = "<office:automatic-styles>";
  private static final String TAG_AUTO_STYLES_EMPTY = "<office:automatic-styles/>";
  private static final String TAG_OFFICE_STYLES_END = "</office:styles>";
  private static final String TAG_STYLE_DEFAULT_START = "<style:default-style";
  private static final String TAG_STYLE_DEFAULT_END = "</style:default-style>";
  private static final String TAG_ATTRIBUTE_STYLE_FAMILY = "style:family";
  private static final String TAG_FORM_TEXT_START = "<form:text";
  private static final String TAG_FORM_TEXTAREA_START = "<form:textarea";
  private static final String TAG_FORM_CHECKBOX_START = "<form:checkbox";
  private static final String TAG_ATTRIBUTE_FORM_NAME = "form:name";
  private static final String TAG_ATTRIBUTE_FORM_CURRENT_VALUE = "form:current-value";
  private static final String TAG_ATTRIBUTE_FORM_CURRENT_STATE = "form:current-state";
  private static final String TAG_ATTRIBUTE_FORM_LABEL = "form:label";
  private static final String TAG_TEXT_BOX_START = "<draw:text-box";
  private static final String TAG_SVG_TITLE_START = "<svg:title";
  private static final String TAG_SVG_TITLE_END = "</svg:title>";
  private static final String TAG_SVG_DESC_START = "<svg:desc";
  private static final String TAG_SVG_DESC_END = "</svg:desc>";
  static final String TAG_ATTRIBUTE_NUMBER_COLUMNS_REPEATED = "table:number-columns-repeated";
  static final String TAG_ATTRIBUTE_NUMBER_COLUMNS_SPANNED = "table:number-columns-spanned";
  static final String TAG_ATTRIBUTE_NUMBER_ROWS_SPANNED = "table:number-rows-spanned";
  /**
   * The suffix that deriveNonMasterStyledTag appends to a paragraph style name to name its derived
   * copy without style:master-page-name. That method writes the same literal instead of using this
   * constant.
   */
  private static final String STYLE_SUFFIX_DERIVED_NO_MASTER_PAGE = "DMNMP";
  private static final String ATTRIBUTE_STYLE_MASTER_PAGE_NAME = "style:master-page-name";
  private static final String PROP_STYLE_UNIQUE_DURING_POPULATION = "lanrarix.analyzer.style.displayName.uniqueDuringPopulation";
  /**
   * The values read here from DMProperties are only defaults; the constructor overrides each one
   * from the PropertiesProvider it is given.
   */
  private final boolean uniqueStyleDisplayNamesDefault = DMProperties.getBoolean("lanrarix.analyzer.style.displayName.uniqueDuringPopulation",
      true);
  private final boolean uniqueStyleDisplayNames;
  private static final String PROP_STYLE_ABSORB_SUB_MASTER_PAGE_STYLE = "lanrarix.analyzer.style.master.injectCompensatingLeadParaInSubTemplate";
  private final boolean injectParaToAbsorbSubTemplateMasterPageStyleDefault = DMProperties.getBoolean("lanrarix.analyzer.style.master.injectCompensatingLeadParaInSubTemplate",
      true);
  private final boolean injectParaToAbsorbSubTemplateMasterPageStyle;
  private static final String PROP_STYLE_ABSORB_SUB_SINGLE_LINE_STYLE = "lanrarix.analyzer.style.master.injectCompensatingTrailParaInSubTemplate";
  private final boolean injectParaToAbsorbSubTemplateSingleLineStyleDefault = DMProperties.getBoolean("lanrarix.analyzer.style.master.injectCompensatingTrailParaInSubTemplate",
      true);
  private final boolean injectParaToAbsorbSubTemplateSingleLineStyle;
  private static final String PROP_STYLE_STRING_DEFAULT_PARA_STYLE = "lanrarix.analyzer.style.sub.stripDefaultParaStyle";
  private final boolean stripDefaultParaStyleFromSubTemplateDefault = DMProperties.getBoolean("lanrarix.analyzer.style.sub.stripDefaultParaStyle",
      true);
  private final boolean stripDefaultParaStyleFromSubTemplate;

  /**
   * Holds gathered XMLIndexedTag lists for table row styles, paragraph styles with a master page,
   * and paragraph styles that break the page before. Read by the row keep-together check,
   * inMasterPageStyle, inPageBreakBeforeStyle and deriveNonMasterStyledTag.
   */
  private final StyleRegistry styleRegistry = new StyleRegistry();

  /**
   * String copies of master-page paragraph styles, with the master-page attribute removed and the
   * name suffixed. Filled by deriveNonMasterStyledTag and written out by finish() as the
   * analysis's static new styles.
   */
  private final StyleRegistry derivedStyles = new StyleRegistry();

  /**
   * The style being collected between a <style:style> start and its end tag. While it is non-null,
   * every tag that no other branch claims is appended to it. completeGatheredStyle registers the
   * style and sets this back to null.
   */
  private GatheredStyle gatheredStyle;

  /**
   * Owns the stack of open sections. startSection pushes a section, endSection pops it and checks
   * its type, and addSection inserts a finished section under the current one.
   */
  private final SectionManager sectionManager = new SectionManager();

  /**
   * Shares both style registries, so the compensating tags it builds can swap master-page
   * paragraph styles for their derived copies.
   */
  private XMLContextTracker sectionTracker = new XMLContextTracker(styleRegistry, derivedStyles);

  /**
   * Pending CallBack objects. Each one fires once, in tag(), when a later tag's name matches its
   * tagStart and, if set, its attribute value. tag() clears the list when it catches a
   * TemplateParseException; any callback still pending at finish() is reported as an incomplete
   * tag.
   */
  private List callbackRegistry = new ArrayList();

  /**
   * The innermost open element; parent links lead out towards the root. updateContext moves it on
   * every tag, and it is null until the first open tag arrives.
   */
  private XMLContext xmlContext;

  /**
   * Set by a finished table with dynamic styling. Together with hasTableWithFields, it feeds
   * setHasDynamicTableStyling in finish().
   */
  private boolean hasStylingTable;

  private boolean hasTableWithFields;

  /**
   * Set when any finished table reports merged rows that must not break.
   */
  private boolean hasTableWithMergedNonBreakingRows;

  /**
   * Maps a table-cell style name to its TableCellStyle, built by registerTableCellStyle. Once the
   * map exists, a cell that names an unknown style throws a RuntimeException.
   */
  private HashMap tableCellStyles;

  /**
   * Start offsets of redundant paragraphs already turned into skip sections, so that a paragraph
   * holding both a section start and a section end is skipped only once.
   */
  private HashMap skippedParas;

  /**
   * Offset just after the first <text:p or <text:h tag; 0 means none has been seen. finish() uses
   * it as the fallback position for errors that have no position of their own.
   */
  private long rootTextInsertionIdx;

  /**
   * True when that first paragraph or heading was self-closing, so an error placed at
   * rootTextInsertionIdx lies outside any paragraph.
   */
  private boolean rootTextInsertionIdxOutsidePara;

  /**
   * Start offset of the first body-level paragraph, heading, list, table or table of contents. It
   * stays 0 until one is seen, which limits the master-page correction to that first block.
   */
  private long openingTableOrParaIndex;

  /**
   * Set through setSkipFinalAnalysisValidation. When true, finish() skips validateAnalysis and the
   * check for pending callbacks.
   */
  private boolean skipFinalAnalysisValidation;

  // A reference to the analysis result for this template
  private final ODFTemplateAnalysis analysis;

  /**
   * True when the stream is the styles document. That disables the sub-template corrections and
   * the list-style promotion, and enables inserting promoted styles before </office:styles>.
   */
  private final boolean processingStylesDocument;

  /**
   * When true, handleError and finish() rethrow errors instead of recording error sections in the
   * tree.
   */
  private final boolean templateErrorsFatal;

  /**
   * When true, plain-text field names are trimmed before they are checked, so padding inside the
   * markers is allowed.
   */
  private final boolean allowPaddedFields;

  /**
   * Plain-text prefix in escaped form, as it is compared against raw XML text and form attribute
   * values. It is null when plain-text markup is off.
   */
  private final String plainTextFieldPrefix;

  /**
   * Prefix as given, after sanitising but before escaping; used only in messages.
   */
  private final String plainTextFieldPrefixOrig;

  private final String plainTextFieldSuffix;

  private final String plainTextFieldSuffixOrig;

  /**
   * Lengths of the escaped prefix and suffix, used to strip the markers from form values; both are
   * -1 when markup is off.
   */
  private final int plainTextFieldPrefixLen;

  private final int plainTextFieldSuffixLen;

  /**
   * True exactly when both a prefix and a suffix were given. plainTextFieldCollector is non-null
   * in exactly the same case.
   */
  private final boolean plainTextMarkupActive;

  /**
   * Set when a no-table-alternating field appears outside any table, and then passed to the
   * TableAnalyzer for every table that ends after that point.
   */
  private boolean noAlternatingTables;

  /**
   * Parsed barcode fields, collected so finish() can link each one to its image. Any that are
   * still listed afterwards are reported as pointing at a missing image.
   */
  private List barcodeFieldList = null;

  /**
   * xml:id of the most recent list start that had an id. A later list with
   * text:continue-numbering="true" and no text:continue-list is linked to it in listTree.
   */
  private String previousListId;

  /**
   * Plain-text field scanner. It keeps partial fields and comment state between calls to
   * contentChunk and tag.
   */
  private final PlainTextFieldCollector plainTextFieldCollector;

  /**
   * Skip sections created for plain-text comments. finish() removes the sibling sections that each
   * of them encloses.
   */
  private final List commentSections = new ArrayList();

  /**
   * Records which list continues which, using the text:continue-list and continue-numbering links;
   * handed to the analysis in finish().
   */
  private final ListTree listTree = new ListTree();

  /* this has the current character content which may reference styles which
   * must be moved from the automatic-styles section to the styles section
   */
  private WritableCharArray stylesToTransferToStylesXml;

  /**
   * Maps a list style name to the tag text before and after its name value, so the style can be
   * rebuilt under another name. Filled by the list-style branch and by list reset fields, and
   * exposed through its getter and setter.
   */
  private ListStyles listStylesOfInterest;

  /**
   * Validates the plain-text markers and sets them up, reads the four style settings from the
   * properties, and opens the root section. Everything else is built later by tag(),
   * contentChunk() and finish().
   */
  public ODFHandlerObfImpl(ODFTemplateAnalysis analysis, boolean processingStylesDocument,
                           boolean treatErrorsAsFatal, String plainTextFieldPrefix,
                           String plainTextFieldSuffix, boolean allowPaddedFields,
                           PropertiesProvider properties)
      throws TemplateParseException {
    super();
    this.analysis = analysis;
    this.processingStylesDocument = processingStylesDocument;
    this.templateErrorsFatal = treatErrorsAsFatal;

    // Both markers are sanitised before the emptiness and length checks, so those rules apply to
    // the sanitised values.
    plainTextFieldPrefix = StringUtilities.sanitise(plainTextFieldPrefix);
    plainTextFieldSuffix = StringUtilities.sanitise(plainTextFieldSuffix);

    this.allowPaddedFields = allowPaddedFields;

    // The markers must be given together or not at all, and each must be at least 2 characters
    // long: prefix "<<" with suffix ">>" passes, while prefix "<" or a prefix without a suffix
    // throws.
    boolean prefixSpecified = !StringUtilities.isEmpty(plainTextFieldPrefix);
    boolean suffixSpecified = !StringUtilities.isEmpty(plainTextFieldSuffix);

    if (prefixSpecified) {
      if (!suffixSpecified) {
        throw new TemplateParseException("A plain text field prefix has been specified but no suffix");
      }
      if (plainTextFieldPrefix.length() < 2) {
        throw new TemplateParseException("You cannot specify a plain text field prefix of less than 2 characters");
      }
      if (plainTextFieldSuffix.length() < 2) {
        throw new TemplateParseException("You cannot specify a plain text field suffix of less than 2 characters");
      }
      // Stored in the analysis for later reference
      analysis.setPlainTextFieldPrefix(plainTextFieldPrefix);
      analysis.setPlainTextFieldSuffix(plainTextFieldSuffix);

      // The unescaped forms are kept for messages; finish() builds the unclosed-comment hint from
      // plainTextFieldSuffixOrig.
      plainTextFieldPrefixOrig = plainTextFieldPrefix;
      plainTextFieldSuffixOrig = plainTextFieldSuffix;

      // These values are used when encountering text markup, and they are stored
      // escaped
      this.plainTextFieldPrefix = StringUtilities.escapeParsedXmlChars(plainTextFieldPrefix);
      this.plainTextFieldSuffix = StringUtilities.escapeParsedXmlChars(plainTextFieldSuffix);
      // Lengths are taken from the escaped strings, because the form branches in tag() strip the
      // escaped markers from attribute values.
      plainTextFieldPrefixLen = this.plainTextFieldPrefix.length();
      plainTextFieldSuffixLen = this.plainTextFieldSuffix.length();
      plainTextMarkupActive = true;
      // The collector gets the escaped markers, matching the raw XML text it will scan.
      plainTextFieldCollector = new PlainTextFieldCollector(this.plainTextFieldPrefix, this.plainTextFieldSuffix);
    } else {
      // A suffix without a prefix is rejected, just as a prefix without a suffix is above.
      if (suffixSpecified) {
        throw new TemplateParseException("A plain text field suffix has been specified but no prefix");
      }
      // Turn off plain text markup
      plainTextMarkupActive = false;
      plainTextFieldPrefixOrig = null;
      plainTextFieldSuffixOrig = null;
      this.plainTextFieldPrefix = null;
      this.plainTextFieldSuffix = null;
      // A length of -1 together with a null collector signals that plain-text markup is off; no
      // code reads these lengths while markup is off.
      plainTextFieldPrefixLen = -1;
      plainTextFieldSuffixLen = -1;
      plainTextFieldCollector = null;
    }

    // A null provider is replaced, so the lookups below need no null checks; the DMProperties
    // values read at field initialisation act as their defaults.
    if (properties == null) {
      properties = new SimplePropertiesProvider();
    }

    uniqueStyleDisplayNames = properties.getBoolean(PROP_STYLE_UNIQUE_DURING_POPULATION,
                                                    uniqueStyleDisplayNamesDefault);

    injectParaToAbsorbSubTemplateMasterPageStyle =
        properties.getBoolean(PROP_STYLE_ABSORB_SUB_MASTER_PAGE_STYLE,
                              injectParaToAbsorbSubTemplateMasterPageStyleDefault);
    injectParaToAbsorbSubTemplateSingleLineStyle =
        properties.getBoolean(PROP_STYLE_ABSORB_SUB_SINGLE_LINE_STYLE,
                              injectParaToAbsorbSubTemplateSingleLineStyleDefault);
    stripDefaultParaStyleFromSubTemplate =
        properties.getBoolean(PROP_STYLE_STRING_DEFAULT_PARA_STYLE,
                              stripDefaultParaStyleFromSubTemplateDefault);

    // Start with the root section
    SimpleTemplateSection rootSection = new SimpleTemplateRoot();
    // The root is the first section started, so every later section nests under it, and finish()
    // expects it to be current again at the end.
    sectionManager.startSection(rootSection);
  }

	
	
	/**
	 * Handles a text chunk. streamIdx is the index of its last character, and history and future
	 * hold the nearby buffered elements. With plain-text markup on, the chunk is scanned for
	 * fields and comments. Comments become skip sections; valid fields go to processField, marked
	 * as plain text and closed.
	 */
	@Override
	public void contentChunk(WritableCharArray buffer, final long streamIdx,
			BufferedElementList history, BufferedElementList future)
			throws IOException, TemplateParseException {
		
		// A chunk longer than the limit throws RuntimeException, not TemplateParseException, so it
		// ends the analysis even when template errors are not fatal.
		if (buffer.length() > DM_CHUNK_MAX_IN_MEMORY) {
			throw new RuntimeException(
					"Chunk bigger ("+ buffer.length() + ") than configured max. "
					+ "The property \"" + "lanrarix.analyzer.chunk.maxInMemory" 
					+ "\" controls this and is set to:" + DM_CHUNK_MAX_IN_MEMORY);
		}

		// Without plain-text markup, text chunks carry no fields and nothing is done.
		if (plainTextMarkupActive) {
			// streamIdx is the chunk's last index, so a chunk of 10 characters ending at 109
			// starts at 100. That start is the fallback position if an error has none.
			final long totalChunkStartIdx = streamIdx - buffer.length() + 1;
			try {

				// The collector may finish fields begun in earlier chunks, since it keeps partial
				// state. next() then returns each completed field in turn until it returns null.
				plainTextFieldCollector.process(buffer, streamIdx, xmlContext, history, future);

				CollectingPlainTextField plainTextField;
				while ((plainTextField = plainTextFieldCollector.next())!=null) {
					// With padding allowed, a field written as "<< name >>" yields "name". Without
					// it the raw text is checked below, and its trailing space makes the check
					// reject it.
					String fieldName = allowPaddedFields ? plainTextField.getFieldName().trim() : plainTextField.getFieldName();

					// A comment becomes a skip section. Its start moves back to the collector's
					// first skip section, and then the span widens to the whole enclosing
					// paragraph or heading when both of its tags are in the windows.
					if (plainTextField.isComment()) {

						final BufferedElementList historyAtStartOfComment  = plainTextField.fieldStartHistoryView;
						long startIdx = plainTextField.startIdx;
						long endIdx = plainTextField.endIdx;

						final SimpleTemplateSkipSection firstSkip = plainTextField.getSkipSections() == null ? null : plainTextField.getSkipSections()[0];

						if (firstSkip != null){
							startIdx = firstSkip.getStartIndex();}


						// mustMatch is false, so the closing tag found may be a paragraph or a
						// heading end, whichever comes first in the future window.
						final BufferedElement[] enclosingParaOrHeadingElements = getEnclosingParaOrHeadingElements(historyAtStartOfComment, future, false);
						final BufferedElement enclosingParaOrHeadingStart = enclosingParaOrHeadingElements[0];
						final BufferedElement enclosingParaOrHeadingEnd = enclosingParaOrHeadingElements[1];

						if (enclosingParaOrHeadingStart != null && enclosingParaOrHeadingEnd != null){
							startIdx = enclosingParaOrHeadingStart.getStartIdx();
							endIdx = enclosingParaOrHeadingEnd.endIdx;
						}

						// addSkipSection may return null; only real sections are remembered for
						// the encapsulation clean-up in finish().
						final SimpleTemplateSkipSection commentSection = sectionManager.addSkipSection(startIdx,endIdx);
						if(commentSection != null)
						{    
							commentSections.add(commentSection);
						}

						continue;
					}

					// Empty names are ignored. Otherwise a name must start with a letter, '$', '{'
					// or '[' and must not end in whitespace, so "1st" or "name " is left as
					// ordinary text.
					if (fieldName.length()<1)
						continue;
					if ((Character.isLetter(fieldName.charAt(0))			// field must start with a letter or a marker character and not end in whitespace
							|| ('$' == fieldName.charAt(0))
							|| ('{' == fieldName.charAt(0))
							|| ('[' == fieldName.charAt(0))) && !Character.isWhitespace(fieldName.charAt(fieldName.length()-1)))
					{
						// Skip sections the collector reported for this field are added before
						// processField, so they come before the field in the current section.
						final SimpleTemplateSkipSection[] skipSections = plainTextField.getSkipSections();
						if (skipSections !=null){
							for (int i = 0; i < skipSections.length; i++) {
								final SimpleTemplateSkipSection skipSection = skipSections[i];
								sectionManager.addSkipSection(skipSection.getStartIndex(), skipSection.getEndIndex());
							}

						}

						// Plain-text fields are always passed as closed, so any callback
						// processField creates runs at once instead of waiting for an end tag. The
						// chunk is passed so the redundancy check can see the field's own text.
						processField(true, fieldName, plainTextField.startIdx, plainTextField.endIdx, true, false, history, future, buffer);

					}

				}
			} catch (TemplateParseException e) {
				// On an error the collector is cleared, so half-read text does not carry into
				// later chunks. handleError then rethrows or records an error section at the
				// exception's own index, or at the chunk start when that index is 0.
				plainTextFieldCollector.clear();
				handleError(e, totalChunkStartIdx);
			}
		}

    }

	
	/**
	 * Records writable areas: ranges of offsets between tags, inside or beside paragraphs and
	 * spans, where text may be inserted. It is called from tag() after updateContext, so for an
	 * open tag the context is the tag itself, and for a close tag it is the enclosing element.
	 * Each addWritableArea call passes the start offset, the end offset just past the range, and
	 * flags for span, frame, shape and a position between paragraphs.
	 */
	private void recordSafeWriteArea(WritableCharArray tag, long streamIdx, BufferedElementList history,
			BufferedElementList future) {

		// Before the first open tag there is no context to judge from, so nothing is recorded.
		if (xmlContext == null) {
			return;
		}

		// The lineage runs innermost first and stops at office:text, so all these checks apply
		// only within the body text.
		final String [] lineageStrings = xmlContext.getTagLineage(true,true);
		if( lineageStrings!= null && lineageStrings.length > 0 ){
			final boolean isOpenPara = isOpenParaTag(tag);
			final boolean isClosePara = isCloseParaTag(tag);
			final boolean isOpenSpan = isOpenSpanTag(tag);
			final boolean isCloseSpan = isCloseSpanTag(tag);
			final boolean isInsideFrame = insideFrame(lineageStrings);
			final boolean isInsideShape = insideShape(lineageStrings);


			// history is ordered newest first, so get(0) is the element just before this tag. Text
			// there counts only when the context's parent is a paragraph or span; for an open tag
			// that parent is the element around the new tag.
			final boolean previousElementWasPlainContent = history.size()>0 && history.get(0).isTag ==false;
			if (previousElementWasPlainContent) {
				// previous plain content inside a paragraph or span is writable
				final boolean contextIsPara = contextParentIs("<text:p");
				final boolean contextIsSpan = contextParentIs("<text:span");
				if (contextIsPara || contextIsSpan) {
					final BufferedElement prevChunk = history.get(0);   
					// The end passed is one past the chunk's last index: a chunk covering 200..209
					// gives the area 200..210.
					analysis.addWritableArea(prevChunk.getStartIdx(), 
							prevChunk.endIdx +1,contextIsSpan,isInsideFrame,isInsideShape,false);
				}
			}

			// After an open paragraph or span, the area runs from the character after '>' to the
			// start of the next tag in the future window.
			if (isOpenPara || isOpenSpan) {    // find next tag and record writable area in between
				for (int i = 0; i < future.size(); i++) {
					final BufferedElement nextTag = future.get(i);
					if (nextTag.isTag ) {
						// A future tag's start is its end index minus its length plus one;
						// "<text:span>" ending at 130 starts at 120, so the area runs from 100 to
						// 120 when this tag ends at 99.
						analysis.addWritableArea(streamIdx + 1, nextTag.endIdx - nextTag.data.length() +1,isOpenSpan,isInsideFrame,isInsideShape,false);
						break;
					}
				}
			}

			// Before a close tag, the area runs from just after the nearest earlier tag up to this
			// tag's own start.
			if (isClosePara || isCloseSpan) {    // find previous tag
				for (int i = 0; i < history.size(); i++) {
					final BufferedElement prevTag = history.get(i);
					if (prevTag.isTag ) {
						analysis.addWritableArea(prevTag.endIdx + 1, streamIdx - tag.length() +1,isCloseSpan,isInsideFrame,isInsideShape,false);
						break;
					}
				}

				// After a closing paragraph, the gap up to the next tag is recorded with the last
				// flag set, marking a position between paragraphs.
				if (isClosePara){
					for (int i = 0; i < future.size(); i++) {
						final BufferedElement nextTag = future.get(i);
						if (nextTag.isTag ) {
							analysis.addWritableArea(streamIdx + 1, nextTag.endIdx - nextTag.data.length() +1,false,isInsideFrame,isInsideShape,true);
							break;
						}
					}
				}
			}

			// An empty paragraph or heading gets two zero-length areas, one at its start and one
			// just past its end, both flagged as between paragraphs.
			boolean isOpenAndCloseParaOrHeading = isOpenAndCloseTag(tag, "<text:p") || isOpenAndCloseTag(tag,"<text:h");
			if (isOpenAndCloseParaOrHeading) {    
				boolean requiresArtificialPara = true;

				analysis.addWritableArea(streamIdx - tag.length() +1,streamIdx - tag.length() +1,isCloseSpan,isInsideFrame,isInsideShape,true);
				analysis.addWritableArea(streamIdx + 1,streamIdx + 1,isCloseSpan,isInsideFrame,isInsideShape,true);
			}


			/* record the area next to a tag whose parent is a paragraph or a span */
			if(lineageStrings.length >1){
				// lineageStrings[1] is the element enclosing the current context. The frame and
				// shape flags are recomputed without the current element, so a frame inside a
				// paragraph is not counted as being inside itself.
				final String parentTag = lineageStrings[1];
				final String [] parentLineageStrings = new String[lineageStrings.length-1];
				System.arraycopy(lineageStrings, 1, parentLineageStrings, 0, parentLineageStrings.length);

				final boolean isInsideFrame1 = insideFrame(parentLineageStrings);
				final boolean isInsideShape1 = insideShape(parentLineageStrings);


				final boolean parentIsOpenPara = isOpenParaTag(new WritableCharArray(parentTag));
				final boolean parentIsOpenSpan = isOpenSpanTag(new WritableCharArray(parentTag));

				if (parentIsOpenPara || parentIsOpenSpan) {
					final boolean isStandaloneTag = isOpenAndCloseTag(tag);


					// A standalone tag also matches this first branch, so only the area before it
					// is recorded; the else branch handles close tags.
					if (isOpenTag(tag) || isStandaloneTag) {  
						if (history.size()>0) {
							for (int i = 0; i < history.size(); i++) {
								final BufferedElement prevTag = history.get(i);
								if (prevTag.isTag) {
									analysis.addWritableArea(prevTag.endIdx + 1,streamIdx - tag.length() +1,parentIsOpenSpan,isInsideFrame1,isInsideShape1,false);
									break;
								}
							}
						}
					} else if ((isCloseTag(tag) || isStandaloneTag)) {
						// After a close tag whose parent is a paragraph or span, the area runs up
						// to the start of the next tag.
						for (int i = 0; i < future.size(); i++) {
							final BufferedElement nextTag = future.get(i);
							if (nextTag.isTag) {
								analysis.addWritableArea(streamIdx + 1,nextTag.endIdx - nextTag.data.length() +1,parentIsOpenSpan,isInsideFrame1,isInsideShape1,false);
								break;
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Work deferred until a later tag arrives. registerCallBack sets the three fields: tagStart is
	 * compared with isEndTagOf, which matches by tag name only, and attributeName and attributeVal
	 * optionally restrict which tag matches. A non-null return value is registered as a new
	 * callback once the current pass has finished.
	 */
	private static abstract class CallBack {
		String tagStart;
		String attributeName;
		String attributeVal;

		/**
		 * Called when the registered end tag has been seen.
		 * 
		 * @return a further call back to register, or null.
		 */
		public abstract CallBack call(XMLIndexedTag tag)
				throws TemplateParseException;
	}

	/**
	 * Handles one tag; streamIdx is the index of its closing '>'. The fixed order is: master-page
	 * correction, first insertion point, parse, default paragraph style section, tracker, context
	 * update, comment handling, safe areas, then exactly one dispatch branch, then callbacks. An
	 * empty background image matches its own branch, so it is never appended to a style being
	 * gathered.
	 */
	@Override
	public void tag(WritableCharArray tag, long streamIdx,
			ODFContentAnalyzer.BufferedElementList history,
			ODFContentAnalyzer.BufferedElementList future) throws IOException,
			TemplateParseException {
		// streamIdx is the index of the closing '>'
		long tagStartIdx = (streamIdx - tag.length()) + 1L;

		try {

			// skip processing instructions
			if (tag.startsWith("<?")) {
				// Processing instructions return before the context, tracker and callbacks see
				// them, so they never change the XML context.
				return;
			}

			// On the first body-level block of a non-styles document, a correction section goes
			// just before the block. Tables set the index too but get no correction section.
			// Because the index is then non-zero, this runs once per stream.
			if (injectParaToAbsorbSubTemplateMasterPageStyle
					&& !processingStylesDocument
					&& openingTableOrParaIndex == 0
					&& (isStartTagOf(tag, "<text:p") //
							|| isStartTagOf(tag, "<text:h") //
							|| isStartTagOf(tag, "<text:list")
							|| isStartTagOf(tag, TAG_TABLE_START) //
							|| isStartTagOf(tag, "<text:table-of-content"))) {
				if (!isStartTagOf(tag, TAG_TABLE_START)) {
					MasterPageStyleSubTemplateCorrectionSection masterPageStyleSubTemplateCorrectionSection = new MasterPageStyleSubTemplateCorrectionSection(
							tagStartIdx);
					sectionManager.addSection(
							masterPageStyleSubTemplateCorrectionSection,
							tagStartIdx - 1, history);
				}
				openingTableOrParaIndex = tagStartIdx;
			}

			// The first paragraph or heading fixes the fallback error position just after its tag.
			// A self-closing one leaves that position outside any paragraph.
			if (rootTextInsertionIdx == 0L
					&& (isStartTagOf(tag, "<text:p") || isStartTagOf(tag,
							"<text:h"))) {
				// an empty paragraph or heading leaves the insertion point
				// outside a paragraph
				if (isOpenAndCloseTag(tag, "<text:p")
						|| isOpenAndCloseTag(tag, "<text:h")) {
					rootTextInsertionIdx = streamIdx + 1L;
					rootTextInsertionIdxOutsidePara = true;
				} else {
					rootTextInsertionIdx = streamIdx + 1L;
					rootTextInsertionIdxOutsidePara = false;
				}
			}

			// Parsed once here; the tracker, the style checks and every branch below read
			// attributes from this parse.
			XMLIndexedTag indexedTag = XMLIndexedTagParser.parse(tag,
					tagStartIdx);

			// A paragraph-family default style is wrapped in its own section, so it can be
			// stripped from sub-templates. The section is ended only if it is still current when
			// </style:default-style> arrives.
			if (stripDefaultParaStyleFromSubTemplate) {
				if (isStartTagOf(tag, "<style:default-style")) {
					XMLIndexedAttribute family = indexedTag
							.getAttribute("style:family");
					if (family != null
							&& "paragraph".equals(family.getValue())) {
						SubTemplateDefaultParagraphStyleSection section = new SubTemplateDefaultParagraphStyleSection(
								indexedTag.getStartIdx());
						sectionManager.startSection(section);
					}
				} else if (isEndTagOf(tag, "</style:default-style>")
						&& sectionManager.getCurrentSection() instanceof SubTemplateDefaultParagraphStyleSection) {
					sectionManager.endSection(
							SubTemplateDefaultParagraphStyleSection.class,
							streamIdx, history);
				}
			}

			// track the section context
			sectionTracker.track(indexedTag);

			this.updateContext(tag, tagStartIdx);

			// Inside an open plain-text comment, tags are ignored completely: no safe areas, no
			// dispatch and no callbacks run for them.
			if (plainTextMarkupActive) {
				if (plainTextFieldCollector.inComment()) {
					// commented mark up is always ignored
					return;
				}
				// Any tag other than spans, soft page breaks and bookmarks clears the collector,
				// so a plain-text field may be split only by those inline tags.
				if (!isStartTagOf(tag, "<text:span") //
						&& !isEndTagOf(tag, "</text:span") //
						&& !isStartTagOf(tag, "<text:soft-page-break") //
						&& !isEndTagOf(tag, "</text:soft-page-break") //
						&& !isOpenAndCloseTag(tag, "<text:soft-page-break") //
						&& !isOpenAndCloseTag(tag, "<text:bookmark") //
						&& !isOpenAndCloseTag(tag, "<text:bookmark-end") //
						&& !isOpenAndCloseTag(tag, "<text:bookmark-start") //

				) {
					plainTextFieldCollector.clear();
				}
			}

			recordSafeWriteArea(tag, streamIdx, history, future);

			// text input fields inside a bookmark
			if (isStartTagOf(tag, "<text:text-input")
					&& contextParentIs("<text:bookmark-start")) {

				// A text input whose parent element is a bookmark start, with a description
				// carrying the field prefix, starts a field at the bookmark's start. The
				// </text:text-input> branch later ends the section, and the bookmark-end callback
				// sets its end index to the end of the bookmark.
				XMLIndexedAttribute desc = indexedTag
						.getAttribute("text:description");
				if (desc != null) {
					String lookupKey = desc.getValue();
					ParsedField parsedField = FieldParser.parse(lookupKey);
					// The description is parsed before the prefix test, so a parse error is raised
					// even when the prefix does not match.
					if (lookupKey.startsWith(DM_PREFIX)) {
						XMLIndexedTag bookmarkStartTag = xmlContext.parent
								.getIndexedTag();
						SimpleTemplateField field = new SimpleTemplateField();
						field.setStartIndex(bookmarkStartTag.getStartIdx());
						field.setFieldName(lookupKey
								.substring(DM_PREFIX.length()));
						field.setParsedFieldDetails(parsedField);
						this.addBookmarkDetailsToSection(field,
								bookmarkStartTag, true, DM_PREFIX, true);
						sectionManager.startSection(field);
					}
				}
			} else if (isEndTagOf(tag, "</text:database-display>")
					|| isEndTagOf(tag, "</text:text-input")) {
				// The end tag of a merge field closes whichever of the four field-like sections is
				// current. If none of them is current, for example because the field was added
				// already closed, nothing happens.
				if (sectionManager.getCurrentSection() instanceof SimpleTemplateField) {
					sectionManager.endSection(SimpleTemplateField.class,
							streamIdx, history);
				} else if (sectionManager.getCurrentSection() instanceof SimpleTemplateReferenceSection) {
					sectionManager.endSection(
							SimpleTemplateReferenceSection.class, streamIdx,
							history);
				} else if (sectionManager.getCurrentSection() instanceof TemplateBreakField) {
					sectionManager.endSection(TemplateBreakField.class,
							streamIdx, history);
				} else if (sectionManager.getCurrentSection() instanceof SimpleHtmlInjectSection) {
					sectionManager.endSection(SimpleHtmlInjectSection.class,
							streamIdx, history);
				}
			} else if (isStartTagOf(tag, "<text:database-display")
					|| isStartTagOf(tag, "<text:text-input")) {
				// A user text-input keeps its key in text:description, a database display in
				// text:column-name. A self-closing tag counts as closed, so processField runs its
				// callbacks at once.
				boolean userField = isStartTagOf(tag, "<text:text-input");

				XMLIndexedAttribute desc = indexedTag
						.getAttribute(userField ? "text:description"
								: "text:column-name");
				if (desc != null) {
					String lookupKey = desc.getValue();
					processField(false, lookupKey, indexedTag.getStartIdx(),
							indexedTag.getEndIdx(), tag.endsWith("/>"),
							userField, history, future, null);
				}

			} else if (tag.equals("<style:background-image/>")) {
				// Skip update to Image Context.
			} else if (isStartTagOf(tag, "<draw:image")
					&& !(contextIsFrame() || contextParentIs("<draw:frame"))) {
				// images outside a frame are not analysed
			} else if (isStartTagOf(tag, "<draw:image")) {

				// Only images inside a frame get here. A self-closing image leaves the frame as
				// the context, while an open image becomes the context with the frame as its
				// parent. The image's bookmark is looked for first in history as an unclosed
				// bookmark-start, then in future as a <text:bookmark/> right after the frame end.
				ODFContentAnalyzer.BufferedElement bookmarkElement = getContainingBookmark(history);
				// Standalone means a single <text:bookmark/> after the frame rather than a start
				// and end pair, so no later bookmark end is expected.
				boolean bookmarkIsStandalone = false;
				if (bookmarkElement == null) {
					bookmarkElement = getAdjacentBookmark(future);
					bookmarkIsStandalone = true;
				}
				if (bookmarkElement != null) {
					// The bookmark's start offset comes from its end index and length, matching
					// how tagStartIdx is computed.
					long bookmarkStartIdx = bookmarkElement.endIdx
							- bookmarkElement.data.length() + 1;
					XMLContext parentBookmark = new XMLContext(
							bookmarkElement.data, bookmarkStartIdx);

					XMLIndexedAttribute bookmarkNameAtt = parentBookmark
							.getIndexedTag().getAttribute("text:name");
					String bookmarkName = bookmarkNameAtt == null ? null
							: bookmarkNameAtt.getValue();

					// The bookmark name decides whether the image is replaced, and which prefix
					// and scaling default apply.
					ImageSubstitutionInfo info = ImageSubstitutionInfo.extract(bookmarkName);
					boolean currentSectionIsImage = sectionManager
							.getCurrentSection() instanceof SimpleTemplateImage;
					// A second bookmarked image while an image section is still open would nest
					// images, so it is a fatal error flagged as outside a paragraph.
					if (currentSectionIsImage && info.isImageToSubstitute()) {
						// fatal error: a bookmarked image while already in an
						// image.
						throw new TemplateParseException(
								"Bookmarked image contains multiple images \""
										+ bookmarkName + "\"",
								new String[] { "re-apply the bookmark to a single image." },

								indexedTag.getStartIdx(), true);
					}

					if (info.isImageToSubstitute()) {
						// New image section.
						SimpleTemplateImage imageSection = new SimpleTemplateImage();
						long imageStartIdx;
						// A standalone bookmark makes the frame's start the section start. A
						// bookmark range makes the bookmark-start tag the section start, so the
						// range is covered.
						if (bookmarkIsStandalone) {
							if (this.contextIsFrame()) {
								imageStartIdx = xmlContext.tagStartIdx;
							} else if (this.contextParentIs("<draw:frame")) {
								imageStartIdx = xmlContext.parent.tagStartIdx;
							} else {
								throw new TemplateParseException(
										"Cannot find expected containing frame for image named \""
												+ bookmarkName + "\"",
										new String[] { "Make sure your section starts and finishes are only in the same list item" },

										indexedTag.getStartIdx(), true);
							}
						} else {
							imageStartIdx = parentBookmark.getIndexedTag()
									.getStartIdx();
						}
						// The image tag's own bounds are kept apart from the section bounds, so
						// the image element can be located inside the frame.
						imageSection.setStartIndex(imageStartIdx);
						imageSection.setImageTagStartIdx(indexedTag
								.getStartIdx());
						imageSection.setImageTagEndIdx(indexedTag.getEndIdx());
						imageSection.setImageScalingDefault(info.getImageScalingDefault().getValue());

						addBookmarkDetailsToSection(imageSection,
								parentBookmark.getIndexedTag(), true,
								info.getPrefix(),
								!bookmarkIsStandalone);
						// The prefix is cut off to give the lookup name: with the default
						// prefixes, "imgfit_logo" gives "logo" with FIT scaling.
						String sectionName = bookmarkNameAtt.getValue()
								.substring(info.getPrefix().length());
						imageSection.setLookupName(sectionName);
						imageSection.setParsedFieldDetails(FieldParser
								.parse(sectionName));
						// image path
						XMLIndexedAttribute xlinkHRef = indexedTag
								.getAttribute("xlink:href");
						// The image path value and its offsets are kept, so the href can be
						// rewritten in place.
						if (xlinkHRef != null) {
							imageSection.setImagePath(xlinkHRef
									.getValue());
							imageSection.setImagePathStartIdx(xlinkHRef
									.getValueStartIdx());
							imageSection.setImagePathEndIdx(xlinkHRef
									.getValueEndIdx());
						}

						// sizing information comes from the frame
						XMLIndexedTag frameTag = this.contextIsFrame() ?
								xmlContext.getIndexedTag() :
								xmlContext.getParent().getIndexedTag();

						// Frame name offsets are recorded only when replaceImageNames is set.
						if (replaceImageNames) {
							XMLIndexedAttribute frameNameAtt = frameTag
									.getAttribute("draw:name");
							if (frameNameAtt != null) {
								String val = frameNameAtt.getValue();
								imageSection.setFrameName(val);
								imageSection.setFrameNameStartIdx(frameNameAtt
										.getValueStartIdx());
								imageSection
										.setFrameNameEndIdx(frameNameAtt
												.getValueEndIdx());
							}
						}
						// Set the image width
						XMLIndexedAttribute widthAtt = frameTag
								.getAttribute("svg:width");
						// The width's unit is dropped before parsing, and the recorded end shrinks
						// by the unit's length so only the number is replaced: "2.5in" stores 2.5,
						// with the end moved back 2 characters.
						if (widthAtt != null) {
							String fullVal = widthAtt.getValue();
							String val = floatSansUnits(fullVal);

							float imageWidth = Float.parseFloat(val);
							imageSection.setWidth(imageWidth);
							imageSection.setWidthStartIdx(widthAtt
									.getValueStartIdx());
							imageSection.setWidthEndIdx(widthAtt
									.getValueEndIdx()
									- (fullVal.length() - val.length()));
						}
						// Set the image height
						XMLIndexedAttribute heightAtt = frameTag
								.getAttribute("svg:height");
						if (heightAtt != null) {
							String fullVal = heightAtt.getValue();
							String val = floatSansUnits(fullVal);

							float imageHeight = Float.parseFloat(val);
							imageSection.setHeight(imageHeight);
							imageSection.setHeightStartIdx(heightAtt
									.getValueStartIdx());
							imageSection.setHeightEndIdx(heightAtt
									.getValueEndIdx()
									- (fullVal.length() - val.length()));
						}

						// the image section ends with its frame
						final ODFContentAnalyzer.BufferedElementList finalHistory = history;
						// The image section ends when </draw:frame> arrives. The callback keeps
						// this tag's history window, not the one current at the frame end.
						this.registerCallBack("</draw:frame>", null, null,
								new CallBack() {
									@Override
									public CallBack call(XMLIndexedTag tag)
											throws TemplateParseException {

										sectionManager.endSection(
												SimpleTemplateImage.class,
												tag.getEndIdx(), finalHistory);
										return null;
									}
								});
						// QR code bookmarks get barcode details
						if (info.getPrefix() != null
								&& info.getPrefix().equals(DM_BOOKMARK_QRCODE_PREFIX)) {
							try {
								imageSection
										.setBarcodeInfo(BarcodeInfoFactory
												.generate(BarcodeType.QR_CODE));
							} catch (BarcodeException e) {
								throw new TemplateParseException(
										"Unable to create a QR barcode for \""
												+ bookmarkName + "\"", null,
										indexedTag.getStartIdx(), true);
							}
						}
						// Started only after all of its details are set, so the section is
						// complete before any later tag can add sub-sections to it.
						sectionManager.startSection(imageSection);
					}
				} else if (xmlContext != null
						&& xmlContext.getIndexedTag().getAttribute(
								"draw:name") != null) {
					// the image is named through its frame

					XMLIndexedAttribute drawNameAtt = xmlContext
							.getIndexedTag().getAttribute("draw:name");
					// With no bookmark found, the current context's draw:name is used instead. For
					// a self-closing image that context is the frame.
					String drawName = drawNameAtt == null ? null : drawNameAtt
							.getValue();
					ImageSubstitutionInfo info = ImageSubstitutionInfo.extract(drawName);


					// A static image, one without a substitution prefix, still gets a section when
					// names are replaced and it sits inside a repeating section or a table.
					boolean insideTable = findAncestor(SimpleTemplateTable.class) != null;

					// findAncestor and insideRepeatingSection match exact classes only, so
					// subclasses of the table or repeat section types do not count.
					boolean replaceStaticImageName = replaceImageNames
							&& !info.isImageToSubstitute()
							&& ((this.insideRepeatingSection()) || insideTable);

					if ((info.isImageToSubstitute() || replaceStaticImageName)) {

						// A substituted image immediately followed by another draw:image in the
						// same frame is an error, since only one placeholder can be replaced.
						if (info.isImageToSubstitute()
								// another image follows in the same frame
								&& future.get(0).isTag
								&& isStartTagOf(future.get(0).data,
										"<draw:image")) {

							XMLIndexedTag futureTag = XMLIndexedTagParser
									.parse(future.get(0).data, future.get(0)
											.getStartIdx());

							// suggest differently when an SVG is involved

							XMLIndexedAttribute currentImageMimeType = indexedTag
									.getAttribute("loext:mime-type");
							// The loext:mime-type attribute is read first, then draw:mime-type; an
							// SVG in either image adds an extra suggestion.
							if (currentImageMimeType == null) {
								currentImageMimeType = indexedTag
										.getAttribute("draw:mime-type");
							}
							boolean currentImageIsSvg = currentImageMimeType != null
									&& currentImageMimeType.getValue()
											.startsWith("image/svg");

							XMLIndexedAttribute futureImageMimeType = futureTag
									.getAttribute("loext:mime-type");
							if (futureImageMimeType == null) {
								futureImageMimeType = futureTag
										.getAttribute("draw:mime-type");
							}
							boolean futureImageIsSvg = futureImageMimeType != null
									&& futureImageMimeType.getValue()
											.startsWith("image/svg");

							String[] suggestions;
							if (futureImageIsSvg || currentImageIsSvg) {
								suggestions = new String[] {
										"don't use an SVG image as placeholder",
										"re-insert a single image as the placeholder." };
							} else {
								suggestions = new String[] {
										"re-insert a single image as the placeholder." };

							}

							// fatal error, reported at the enclosing paragraph
							// where there is one
							ODFContentAnalyzer.BufferedElement[] enclosingParaOrHeading = this
									.getEnclosingParaOrHeadingElements(history,
											future, false);
							// The error goes to the start of the enclosing paragraph when one is
							// found. Otherwise it goes to the image tag and is flagged as outside
							// a paragraph.
							ODFContentAnalyzer.BufferedElement startElement = enclosingParaOrHeading[0];
							throw new TemplateParseException(
									"Image frame contains multiple images \""
											+ drawName + "\"", suggestions,
									startElement == null ? indexedTag
											.getStartIdx() : startElement
											.getStartIdx(),

									startElement == null);
						}

						// New image section starting at the frame.
						SimpleTemplateImage imageSection = new SimpleTemplateImage();
						// Named frames always start their section at the current context's tag,
						// unlike the bookmark case above.
						imageSection.setStartIndex(xmlContext.getIndexedTag()
								.getStartIdx());
						imageSection.setImageTagStartIdx(indexedTag
								.getStartIdx());
						imageSection.setImageTagEndIdx(indexedTag.getEndIdx());
						// Substituted images drop their prefix and static images keep their whole
						// name; either way the name is unbracketed.
						String sectionName = FieldParserCommon
								.unbracket(info.isImageToSubstitute() ?
										drawName.substring(info.getPrefix().length())
										: drawName);
						imageSection.setLookupName(sectionName);

						// Only substituted images get a scaling default and parsed field details;
						// static images are just flagged as static.
						if (info.isImageToSubstitute()) {
							// scaling default and parse details only apply
							// to substituted images
							imageSection.setImageScalingDefault(info.getImageScalingDefault().getValue());
							imageSection.setParsedFieldDetails(FieldParser
									.parse(sectionName));
						} else if (replaceStaticImageName) {
							imageSection.setStaticImage(true);
						}
						// image path
						XMLIndexedAttribute xlinkHRef = indexedTag
								.getAttribute("xlink:href");
						if (xlinkHRef != null) {
							imageSection.setImagePath(xlinkHRef
									.getValue());
							imageSection.setImagePathStartIdx(xlinkHRef
									.getValueStartIdx());
							imageSection.setImagePathEndIdx(xlinkHRef
									.getValueEndIdx());
						}

						// Sizes come from the current context's tag, which for a self-closing
						// image is the frame.
						XMLIndexedTag frameTag = xmlContext.getIndexedTag();

						if (replaceImageNames) {
							XMLIndexedAttribute frameNameAtt = frameTag
									.getAttribute("draw:name");
							if (frameNameAtt != null) {
								String val = frameNameAtt.getValue();
								imageSection.setFrameName(val);
								imageSection.setFrameNameStartIdx(frameNameAtt
										.getValueStartIdx());
								imageSection
										.setFrameNameEndIdx(frameNameAtt
												.getValueEndIdx());
							}
						}
						// Set the image width
						XMLIndexedAttribute widthAtt = frameTag
								.getAttribute("svg:width");
						if (widthAtt != null) {
							String fullVal = widthAtt.getValue();
							String val = floatSansUnits(fullVal);

							float imageWidth = Float.parseFloat(val);
							imageSection.setWidth(imageWidth);
							imageSection.setWidthStartIdx(widthAtt
									.getValueStartIdx());
							imageSection.setWidthEndIdx(widthAtt
									.getValueEndIdx()
									- (fullVal.length() - val.length()));
						}
						// Set the image height
						XMLIndexedAttribute heightAtt = frameTag
								.getAttribute("svg:height");
						if (heightAtt != null) {
							String fullVal = heightAtt.getValue();
							String val = floatSansUnits(fullVal);

							float imageHeight = Float.parseFloat(val);
							imageSection.setHeight(imageHeight);
							imageSection.setHeightStartIdx(heightAtt
									.getValueStartIdx());
							imageSection.setHeightEndIdx(heightAtt
									.getValueEndIdx()
									- (fullVal.length() - val.length()));
						}
						// the image section ends with its frame
						final ODFContentAnalyzer.BufferedElementList finalHistory = history;
						// As in the bookmark case, this section also ends at </draw:frame>, with
						// this tag's history window captured.
						this.registerCallBack("</draw:frame>", null, null,
								new CallBack() {
									@Override
									public CallBack call(XMLIndexedTag tag)
											throws TemplateParseException {

										sectionManager.endSection(
												SimpleTemplateImage.class,
												tag.getEndIdx(), finalHistory);
										return null;
									}
								});
						// QR code images get barcode details
						if (info.getPrefix() != null
								&& info.getPrefix().equals(DM_BOOKMARK_QRCODE_PREFIX)) {
							try {
								imageSection
										.setBarcodeInfo(BarcodeInfoFactory
												.generate(BarcodeType.QR_CODE));
							} catch (BarcodeException e) {
								throw new TemplateParseException(
										"Unable to create a QR barcode for \""
												+ drawName + "\"", null,
										indexedTag.getStartIdx(), true);
							}
						}
						sectionManager.startSection(imageSection);

					}

				}
			} else if (isStartTagOf(tag, "<text:list")) {
				// The property is read on every list start, and the list end branch reads it
				// again, so starts and ends stay paired only while its value does not change
				// during a run.
				if (DMProperties
						.getBoolean("lanrarix.analyzer.list.numbering.continueAnalysis.enabled",
								true)) {

					XMLIndexedAttribute listIdAttr = indexedTag.getAttribute(
							"xml:id");
					XMLIndexedAttribute continueListAttr = indexedTag.getAttribute(
							"text:continue-list");
					XMLIndexedAttribute continueNumberingAttr = indexedTag.getAttribute(
							"text:continue-numbering");

					XMLIndexedAttribute styleNameAttr = indexedTag.getAttribute(
							"text:style-name");

					String listId = listIdAttr == null ? null : listIdAttr.getValue();
					String continueListId = continueListAttr == null ? null : continueListAttr.getValue();
					// Only the exact value "true" counts; a missing or different value means the
					// numbering does not continue.
					boolean continueNumbering = continueNumberingAttr == null ? false : "true".equals(continueNumberingAttr.getValue());
					String styleName = styleNameAttr == null ? null : styleNameAttr.getValue();

					// An explicit text:continue-list wins. Otherwise continue-numbering links to
					// the previous list that had an id: a list "L2" with continue-numbering after
					// "L1" adds L2 as a child of L1.
					if (listId != null) {
						if (continueListId != null) {
							listTree.addChild(listId, continueListId);
						} else if (continueNumbering && previousListId != null) {
							listTree.addChild(listId, previousListId);
						}
					}

					// The context already includes this list, so the level counts it too: a
					// top-level list is level 1 and a list nested in one item is level 2.
					int level = 0;
					String[] lineage = xmlContext.getTagLineage(true, true);
					for (int i = 0; i < lineage.length; i++) {
						if (isStartTagOf(lineage[i], "<text:list")) {
							level++;
						}
					}

					TemplateListSection listSection = new TemplateListSection(
							listId,
							continueListId,
							previousListId,
							continueNumbering,
							styleName, streamIdx, level);
					listSection.setStartIndex(tagStartIdx);

					sectionManager.startSection(listSection);

					// previousListId is updated only after the section is built, so a list is
					// never linked to itself.
					if (listId != null) {
						previousListId = listId;
					}

				}
			} else if (isEndTagOf(tag, "</text:list")) {
				if (DMProperties
						.getBoolean("lanrarix.analyzer.list.numbering.continueAnalysis.enabled",
								true)) {

					// An unmatched list end is only logged at debug level when errors have already
					// been recorded; otherwise it goes to the outer catch and then to handleError.
					try {
						sectionManager.endSection(TemplateListSection.class,
								streamIdx, history);
					} catch (TemplateParseException e) {
						if (sectionManager.hasErrors()) {
							log.debug("suppressing template error message ["
									+ e.getMessage() + "]");
						} else {
							// let the error stand
							throw e;
						}
					}

				}
			} else if (tag.startsWith("<text:list-item")) {

				// This uses a plain startsWith, so any tag whose text begins with <text:list-item
				// opens a list item section.
				SimpleTemplateListItem listItem = new SimpleTemplateListItem();
				listItem.setStartIndex(indexedTag.getStartIdx());
				sectionManager.startSection(listItem);

			} else if (isEndTagOf(tag, "</text:list-item>")) {
				// The current section should be the list item; otherwise an
				// unmatched section is reported.
				if ((sectionManager.getCurrentSection() instanceof SimpleTemplateListItem)) {

					// processListSection tries to move the leading repeat terms of the first field
					// into the item's name. If nothing moves and the parent can be populated, the
					// item is ended, removed from its parent, and its children are added back one
					// by one at their own end indices. Otherwise the item simply ends.
					SimpleTemplateListItem listItem = (SimpleTemplateListItem) sectionManager
							.getCurrentSection();
					if (!processListSection(listItem, listItem
							.getSubSections())
							&& sectionManager.getCurrentSection().isPopulable()) {
						TemplateSection listSection = sectionManager
								.endSection(null, streamIdx, history);
						// replace the list item section by its sub sections
						sectionManager.getCurrentSection().removeSection(
								(SimpleTemplateSection) listSection);

						for (int i = 0; i < listSection.getSubSections().length; i++) {
							sectionManager
									.addSection(
											(SimpleTemplateSection) listSection
													.getSubSections()[i],
											listSection.getSubSections()[i]
													.getEndIndex(),
											history);
						}

					} else {
						sectionManager
								.endSection(null, streamIdx, history);
					}

				} else {
					// A list item end that arrives while a field or section is still open means
					// that section was started inside the item and not ended there.
					if (sectionManager.getCurrentSection() != null
							&& sectionManager.getCurrentSection()
									.getParsedFieldDetails() != null) {
						String fieldText = sectionManager.getCurrentSection()
								.getParsedFieldDetails().getOriginalFieldText();
						// issue an error that this should be matched
						if (sectionManager.getCurrentSection() instanceof SimpleTemplateConditionalSection) {
							throw new TemplateParseException(
									"\"" + fieldText
											+ "\" condition is not matched",
									new String[] { "Make sure your section starts and finishes are only in the same list item" },
									indexedTag.getStartIdx(), true);
						} else {
							throw new TemplateParseException(
									"\"" + fieldText + "\" is not matched",
									new String[] { "Check your tags" },
									indexedTag.getStartIdx(), true);
						}

					}
				}
			} else if (isStartTagOf(tag, "<text:list-style")) {
				// Promotion applies only outside the styles document and only when the property is
				// set.
				boolean promoteToStylesXml = !processingStylesDocument && propPromoteListNumberingStyleToStylesXml;

				XMLIndexedAttribute styleNameAtt = indexedTag.getAttribute("style:name");

				// A missing name gives an empty string. The list of interest is looked up under
				// that name, but the offset code below still reads style:name directly.
				String styleName = styleNameAtt == null ? "" : styleNameAtt.getValue();
				boolean isListStyleOfInterest = promoteToStylesXml ||
						(listStylesOfInterest != null && listStylesOfInterest.containsKey(styleName));

				// The whole list style, from this tag to its end tag, is collected as strings.
				List styleComponents = new ArrayList();
				styleComponents.add(tag.toString());

				boolean endFound = false;
				// The end tag must already be in the future window; if it is not, a
				// RuntimeException reports that the window is too small.
				for (Iterator it = future.iterator(); it.hasNext();) {
					ODFContentAnalyzer.BufferedElement bel = (ODFContentAnalyzer.BufferedElement) it
							.next();
					styleComponents.add(bel.data.toString());
					if (bel.isTag && isEndTagOf(bel.data, "</text:list-style")) {
						endFound = true;
						break;
					}
				}
				// the whole style must be within the future buffer
				if (!endFound) {
					throw new RuntimeException(
							"Unable to read complete list style [" + styleName
									+ "], future window too small");
				}

				// Promoted styles build up across all lists in this stream; the styles document
				// inserts them before </office:styles>.
				if (promoteToStylesXml) {
					if (promoteToStylesXml) {
						if (stylesToTransferToStylesXml == null) {
							stylesToTransferToStylesXml = new WritableCharArray(
									100);
						}

						for (Iterator it = styleComponents.iterator(); it
								.hasNext();) {
							String appendIt = (String) it.next();
							stylesToTransferToStylesXml.append(appendIt);
						}
					}
				}

				if (isListStyleOfInterest) {

					// Offsets of the name value relative to the tag. preNameText is everything
					// before the value, and postNameText is everything after it through the list
					// style's end, so the style can be rebuilt under a new name.
					int styleNameStartIdx = (int) (indexedTag
							.getAttribute("style:name").getValueStartIdx() - indexedTag
							.getStartIdx());
					int styleNameEndIdx = (int) (indexedTag
							.getAttribute("style:name").getValueEndIdx() - indexedTag
							.getStartIdx());
					String preNameText = tag.substring(0, styleNameStartIdx);
					String postNameText = tag.substring(styleNameEndIdx + 1);
					StringBuffer sb = new StringBuffer();
					sb.append(postNameText);
					//skip the first as we already have a portion of it
					for (int i = 1; i < styleComponents.size(); i++) {
						sb.append(styleComponents.get(i));
					}
					postNameText = sb.toString();

					// Created lazily, so getListStylesOfInterest returns null until a list style
					// or list reset adds an entry.
					if (listStylesOfInterest == null) {
						listStylesOfInterest = new ListStyles();
					}
					listStylesOfInterest.add(styleName, preNameText, postNameText);
				}

			} else if (isStartTagOf(tag, TAG_TABLE_ROW_START)) {
				// A row is marked to stay together when any element of its registered row style
				// has fo:keep-together="always". Row styles are registered only when their
				// <style:style> was seen earlier in the stream.
				SimpleTemplateTableRow tableRow = new SimpleTemplateTableRow();
				tableRow.setStartIndex(indexedTag.getStartIdx());
				XMLIndexedAttribute rowStyleAttr = indexedTag
						.getAttribute("table:style-name");
				if (rowStyleAttr != null) {
					List elements = styleRegistry
							.getStyle(rowStyleAttr.getValue());
					if (elements != null) {
						for (Iterator it = elements.iterator(); it.hasNext();) {
							XMLIndexedTag xit = (XMLIndexedTag) it.next();
							if (xit.getAttribute("fo:keep-together") != null//
									&& "always".equals(xit
											.getAttribute("fo:keep-together")
											.getValue())) {
								tableRow.setKeepRowTogetherStyleSet(true);
								break;
							}
						}
					}
				}
				sectionManager.startSection(tableRow);
			} else if (isEndTagOf(tag, TAG_TABLE_ROW_END)) {
				// The extra true is the same flag doSectionEnd names keepEvenIfPlain.
				sectionManager.endSection(SimpleTemplateTableRow.class,
						streamIdx, true, history);
			} else if (isStartTagOf(tag, TAG_TABLE_ROW_HEADERS_START)) {
				SimpleTemplateTableHeaderRows tableRowHeaders = new SimpleTemplateTableHeaderRows();
				tableRowHeaders.setStartIndex(indexedTag.getStartIdx());
				sectionManager.startSection(tableRowHeaders);
			} else if (isEndTagOf(tag, TAG_TABLE_ROW_HEADERS_END)) {
				sectionManager.endSection(SimpleTemplateTableHeaderRows.class,
						streamIdx, true, history);
			} else if (isOpenAndCloseTag(tag, TAG_TABLE_COLUMN_START)) {
				// a self-closing table column definition

				TemplateTableColumn tableColumnSection = new TemplateTableColumn(
						indexedTag);
				tableColumnSection.setStartIndex(indexedTag.getStartIdx());
				tableColumnSection.setEndIndex(indexedTag.getEndIdx());

				sectionManager.addSection(tableColumnSection, streamIdx, true,
						history);
			} else if (isStartTagOf(tag, TAG_TABLE_START)) {
				// A table section starts just after the '>' of its start tag, while rows and cells
				// start at the first character of theirs.
				SimpleTemplateTable tableSection = new SimpleTemplateTable();
				tableSection.setStartIndex(streamIdx + 1);
				sectionManager.startSection(tableSection);
			} else if (isEndTagOf(tag, TAG_TABLE_END)) {
				// A finished table is analysed with the known cell styles and the no-alternating
				// flag. Its flags are combined into fields that finish() copies to the analysis.
				SimpleTemplateTable table = (SimpleTemplateTable) sectionManager
						.endSection(SimpleTemplateTable.class, streamIdx,
								history);

				if (table != null) {
					TableAnalyzer.analyze(table, tableCellStyles,
							noAlternatingTables);
					if (table.hasFields()) {
						hasTableWithFields = true;
					}
					if (table.hasDynamicStyling()) {
						hasStylingTable = true;
					}
					if (table.hasMergedNonBreakingRows()) {
						hasTableWithMergedNonBreakingRows = true;
					}
				}
			} else if (isStartTagOf(tag, TAG_TABLE_CELL_START)) {
				SimpleTemplateTableCell cell = new SimpleTemplateTableCell();
				cell.setStartIndex(indexedTag.getStartIdx());
				// Ties the cell's XML context to its section.
				xmlContext.relatedSection = cell;
				sectionManager.startSection(cell);

				XMLIndexedAttribute cellStyleName = indexedTag
						.getAttribute("table:style-name");
				// Cell styles apply only once some table-cell style has been registered; after
				// that, an unknown style name throws a RuntimeException.
				if (cellStyleName != null && tableCellStyles != null) {
					TableCellStyle cellStyle = (TableCellStyle) tableCellStyles
							.get(cellStyleName.getValue());
					if (cellStyle == null) {
						throw new RuntimeException(
								"Table Cell style not found \""
										+ cellStyleName + "\"");
					}
					cell.setStyle(cellStyle);
					cell.setStyleNameStartIdx(cellStyleName.getValueStartIdx());
					cell.setStyleNameEndIdx(cellStyleName.getValueEndIdx());
				}
				// The column span defaults to 1 when the attribute is absent. The row span is set
				// only when the attribute is present.
				XMLIndexedAttribute colsSpanned = indexedTag
						.getAttribute("table:number-columns-spanned");
				if (colsSpanned != null) {
					String attrVal = colsSpanned.getValue();
					if (attrVal != null) {
						cell.setColumnsSpanned(Integer.parseInt(attrVal));
					} else {
						cell.setColumnsSpanned(1);
					}
				} else {
					cell.setColumnsSpanned(1);
				}

				XMLIndexedAttribute rowsSpanned = indexedTag
						.getAttribute("table:number-rows-spanned");
				if (rowsSpanned != null) {
					String attrVal = rowsSpanned.getValue();
					if (attrVal != null) {
						cell.setRowsSpanned(Integer.parseInt(attrVal));
					}
				}
				// A self-closing cell has no end tag, so it is ended at once at its own end index.
				if (isOpenAndCloseTag(tag)) {
					sectionManager.endSection(SimpleTemplateTableCell.class,
							indexedTag.getEndIdx(), history);
				}
			} else if (isEndTagOf(tag, TAG_TABLE_CELL_END)) {
				sectionManager.endSection(SimpleTemplateTableCell.class,
						streamIdx, true, history);

			} else if (tag.startsWith("</office:styles>")) {
				// In the styles document, list styles promoted from the content document go in as
				// plain text just before </office:styles>.
				if (processingStylesDocument
						&& stylesToTransferToStylesXml != null) {
					SimpleTemplatePlainTextSection promotedStylesInsertion = new SimpleTemplatePlainTextSection(
							stylesToTransferToStylesXml.toString(), true);
					promotedStylesInsertion.setStartIndex(tagStartIdx);
					sectionManager.addSection(promotedStylesInsertion,
							tagStartIdx - 1, history);
				}

				// A zero-length insertion point at the start of the end tag: "</office:styles>" is
				// 16 characters, so a tag ending at 5015 gives start 5000 and end 4999.
				StyleInsertionSection section = new StyleInsertionSection();
				long insertionPoint = streamIdx
						- ("</office:styles>".length() - 1);
				section.setStartIndex(insertionPoint);
				section.setEndIndex(insertionPoint - 1);
				section.setAutomaticStylesSection(false);

				sectionManager.startSection(section);

				sectionManager.endSection(StyleInsertionSection.class,
						section.getEndIndex(), true, history);
			} else if (tag.startsWith("</office:automatic-styles>")) {
				// Same insertion point for automatic styles, flagged so that styles added there
				// land in the automatic styles section.
				StyleInsertionSection section = new StyleInsertionSection();
				long insertionPoint = streamIdx

						- ("</office:automatic-styles>".length() - 1);
				section.setStartIndex(insertionPoint);
				section.setEndIndex(insertionPoint - 1);
				section.setAutomaticStylesSection(true);

				sectionManager.startSection(section);

				sectionManager.endSection(StyleInsertionSection.class,
						section.getEndIndex(), true, history);
			} else if (tag.startsWith("<office:automatic-styles/>")) {
				// replace the empty element by an open and close pair holding
				// a style insertion point
				SimpleTemplateSkipSection skip = new SimpleTemplateSkipSection();
				// The self-closing element is skipped and replaced, all at its end index, by an
				// open tag, an insertion point and a close tag, so styles can still be added.
				skip.setStartIndex(tagStartIdx);
				long endIdx = indexedTag.getEndIdx();
				sectionManager.addSection(skip, endIdx, true, history);
				SimpleTemplatePlainTextSection plain = new SimpleTemplatePlainTextSection(
						"<office:automatic-styles>", true);
				plain.setStartIndex(endIdx);
				sectionManager.addSection(plain, endIdx, history);
				StyleInsertionSection section = new StyleInsertionSection();
				section.setStartIndex(endIdx);
				section.setAutomaticStylesSection(true);

				sectionManager.addSection(section, endIdx, history);

				plain = new SimpleTemplatePlainTextSection(
						"</office:automatic-styles>", true);
				plain.setStartIndex(endIdx);
				sectionManager.addSection(plain, endIdx, history);

			} else if (isStartTagOf(tag, "<style:style")) {
				// The family is found by plain text search for the attribute with double quotes.
				// Codes 1, 2, 3 and 5 match the GatheredStyle constants, and table-cell wins over
				// the other families.
				boolean isTableCellStyle = tag.indexOf(
						"style:family=\"table-cell\"") != -1;
				boolean
						isTableRowStyle = tag.indexOf(
								"style:family=\"table-row\"") != -1;
				boolean
						isParagraphStyle = tag.indexOf(
								"style:family=\"paragraph\"") != -1;

				// A paragraph style with a master page name gets code 2, so it is registered
				// without the page-break check.
				boolean isParaMasterPageStyle = isParagraphStyle &&
						tag.indexOf("style:master-page-name") != -1;
				int type = -1;
				if (isTableCellStyle) {
					type = 1;
				} else if (isParaMasterPageStyle) {
					type = 2;
				} else if (isParagraphStyle) {
					type = 3;
				} else if (isTableRowStyle) {
					type = 5;
				}

				if (type != -1) {
					gatheredStyle = new GatheredStyle(indexedTag, type);
					// A self-closing style has no end tag, so it is completed at once from its
					// single element.
					if (isOpenAndCloseTag(tag, "<style:style")) {

						completeGatheredStyle();
					}
				}
				// When unique display names are on, an injection point is added just after the
				// display name's value, where population can add text to make the name unique.
				if (uniqueStyleDisplayNames
						&& indexedTag.getAttribute("style:display-name") != null) {
					XMLIndexedAttribute displayNameAtt = indexedTag
							.getAttribute("style:display-name");
					long injectionPoint = displayNameAtt.getValueEndIdx() + 1L;
					PopulationTemplateCoordinateInjectionSection templateCoordSection = new PopulationTemplateCoordinateInjectionSection(
							injectionPoint);
					sectionManager.addSection(templateCoordSection,
							templateCoordSection.getEndIndex(), history);
				}

			} else if (isEndTagOf(tag, "</style:style>") && gatheredStyle != null) {

				// The end tag is added before the style is completed, so the gathered list runs
				// from the start tag through the end tag.
				gatheredStyle.add(indexedTag);
				completeGatheredStyle();

			} else if (isEndTagOf(tag, "</manifest:manifest")) {
				// Pictures are inserted into the manifest just before its closing tag.
				ODFManifestAnalysis manifestAnalysis = new ODFManifestAnalysis();
				manifestAnalysis.setPictureInsertionPoint(tagStartIdx);
				this.analysis.setManifestAnalysis(manifestAnalysis);

			} else if (isStartTagOf(tag, "<text:table-of-content")) {
				analysis.setHasTOC(true);
			} else if (isOpenParaTag(tag)) {
				// Optional warning for a paragraph in a cell that spans several rows inside a row
				// that must not break. It is not fatal and is placed just after the paragraph's
				// start tag.
				if (DMProperties
						.getBoolean(
								"lanrarix.analyzer.error.nonBreakableRowSpanningRowsFatal",
								false)
						&& sectionManager
								.getCurrentSection() instanceof SimpleTemplateTableCell) {

					SimpleTemplateTableCell cell = (SimpleTemplateTableCell) sectionManager
							.getCurrentSection();
					if (cell.spansMultipleRowsAndInNonBreakingRow()) {
						handleError(

								"Warning:This row is non-breaking and spans multiple rows.  This can fail processing.",
								new String[] {

										"Allow this row to break",
										"Stop this row spanning other rows." },
								indexedTag.getEndIdx() + 1L, false);
					}
				}
			} else if (FORM_FIELD_PROCESSING_ENABLED
					&& (isStartTagOf(tag, "<form:text") || isStartTagOf(tag,
							"<form:textarea"))) {

				// Form text fields: a prefixed form:name gives a lookup key, and
				// form:current-value replaces it whenever present. Only keys wrapped in the
				// plain-text markers and starting with the field prefix become fields.
				XMLIndexedAttribute formFieldName = indexedTag
						.getAttribute("form:name");

				String lookupKey = null;
				if (formFieldName.getValue().trim().startsWith(FORM_FIELD_PREFIX)) {
					lookupKey = formFieldName.getValue().trim()
							.substring(FORM_FIELD_PREFIX.length());
				}

				XMLIndexedAttribute formFieldValue = indexedTag
						.getAttribute("form:current-value");
				if (formFieldValue != null) {
					lookupKey = formFieldValue.getValue();
				}

				if (lookupKey != null && plainTextMarkupActive) {
					lookupKey = lookupKey.trim();
					if (lookupKey.startsWith(plainTextFieldPrefix)
							&& lookupKey.endsWith(plainTextFieldSuffix)) {
						lookupKey = lookupKey.substring(plainTextFieldPrefixLen);
						lookupKey = lookupKey.substring(0,
								lookupKey.length() - plainTextFieldSuffixLen);
						ParsedField parsedField = FieldParser.parse(lookupKey);
						// The marker-stripped key is parsed even if the field prefix test below
						// fails.
						if (lookupKey.startsWith(DM_PREFIX)) {
							// must be the prefix
							SimpleTemplateField field = new SimpleTemplateField();
							// The field covers only the value attribute's text, so population
							// replaces the value in place.
							field.setStartIndex(formFieldValue.getValueStartIdx());
							field.setEndIndex(formFieldValue.getValueEndIdx());

							field.setFieldName(lookupKey
									.substring(DM_PREFIX.length()));
							field.setParsedFieldDetails(parsedField);
							field.setFormField(true);
							sectionManager.addSection(field,
									field.getEndIndex(), history);
						}
					}
				}
			} else if (FORM_FIELD_PROCESSING_ENABLED
					&& isStartTagOf(tag, "<form:checkbox")) {
				/*
				 * The label may hold a field; a name with the form field
				 * prefix makes the checked state conditional.
				 */
				List sectionsToAdd = new ArrayList();

				// A checkbox label wrapped in the markers and carrying the field prefix becomes a
				// form field covering the label value.
				XMLIndexedAttribute checkboxLabel = indexedTag
						.getAttribute("form:label");
				if (checkboxLabel != null) {

					String labelLookupKey = checkboxLabel.getValue();

					if (labelLookupKey != null && plainTextMarkupActive) {
						labelLookupKey = labelLookupKey.trim();
						if (labelLookupKey.startsWith(plainTextFieldPrefix)
								&& labelLookupKey.endsWith(plainTextFieldSuffix)) {
							labelLookupKey = labelLookupKey.substring(plainTextFieldPrefixLen);
							labelLookupKey = labelLookupKey.substring(0,
									labelLookupKey.length() - plainTextFieldSuffixLen);
							ParsedField parsedField = FieldParser.parse(labelLookupKey);
							if (labelLookupKey.startsWith(DM_PREFIX)) {
								// must be the prefix
								SimpleTemplateField field = new SimpleTemplateField();
								field.setStartIndex(checkboxLabel.getValueStartIdx());
								field.setEndIndex(checkboxLabel.getValueEndIdx());
								field.setFieldName(labelLookupKey
										.substring(DM_PREFIX.length()));
								field.setParsedFieldDetails(parsedField);
								field.setFormField(true);
								sectionsToAdd.add(field);
							}
						}
					}

				}

				XMLIndexedAttribute formFieldName = indexedTag
						.getAttribute("form:name");
				String lookupKey = null;

				// A prefixed form:name makes the checked state conditional. Any existing
				// current-state attribute is skipped, from its key through one past its value end,
				// and a zero-length conditional section at the name attribute writes the checked
				// state when its condition holds.
				if (formFieldName.getValue().trim().startsWith(FORM_FIELD_PREFIX)) {
					lookupKey = formFieldName.getValue().trim()
							.substring(FORM_FIELD_PREFIX.length());
					XMLIndexedAttribute checkboxValue = indexedTag
							.getAttribute("form:current-state");
					if (checkboxValue != null) {
						// drop the existing state attribute
						SimpleTemplateSkipSection skip = new SimpleTemplateSkipSection();
						skip.setStartIndex(checkboxValue.getKeyStartIdx());
						skip.setEndIndex((checkboxValue.getValueEndIdx() + 1));
						sectionsToAdd.add(skip);

					}

					SimpleTemplateConditionalSection section = new SimpleTemplateConditionalSection();
					// The conditional section starts and ends at the name attribute's key start,
					// so the text is inserted just before form:name.
					section.setStartIndex(formFieldName.getKeyStartIdx());
					section.setEndIndex(section.getStartIndex());
					section.setSkipPreAndPostAmble(false);
					section.setSectionName(lookupKey);
					section.setDepth(xmlContext.getDepth());

					// The condition is the key with the conditional section start prefix added, so
					// "fld_agree" is parsed as a conditional start for "agree".
					section.setParsedFieldDetails(FieldParser
							.parse(FieldParser.DM_CONDITIONAL_SECTION_START_PREFIX
									+ lookupKey));
					// the checked state is written when the condition holds
					String enableCheckboxSection = " form:current-state=\"checked\" ";
					SimpleTemplatePlainTextSection plain = new SimpleTemplatePlainTextSection(
							enableCheckboxSection, false);
					plain.setStartIndex(section.getStartIndex());
					plain.setEndIndex(section.getStartIndex());
					section.addSection(plain);
					sectionsToAdd.add(section);

				}
				// Label field, skip and condition are sorted by start offset, so they are added to
				// the current section in document order.
				Collections.sort(sectionsToAdd, new Comparator() {
					@Override
					public int compare(Object o1, Object o2) {
						SimpleTemplateSection s1 = (SimpleTemplateSection) o1;
						SimpleTemplateSection s2 = (SimpleTemplateSection) o2;
						if (s1.getStartIndex() < s2.getStartIndex()) {
							return -1;
						} else if (s1.getStartIndex() > s2.getStartIndex()) {
							return 1;
						} else {
							return 0;
						}
					}
				});

				for (int i = 0; i < sectionsToAdd.size(); i++) {
					SimpleTemplateSection s = (SimpleTemplateSection) sectionsToAdd
							.get(i);
					sectionManager.addSection(s, s.getEndIndex(), history);
				}

			} else if (isEndTagOf(tag, "</office:text")) {

				// When the body ends, a trailing single-line correction is added if text comes
				// after the last paragraph or heading start. The end-of-body marker always goes
				// just before </office:text.
				if (injectParaToAbsorbSubTemplateSingleLineStyle
						&& !processingStylesDocument) {

					boolean endsWithParaSpanOrHeading = this.lastParaOrHeadingIncludesContentChunk(history);
					if (endsWithParaSpanOrHeading) {
						SingleLineSubTemplateCorrectionSection singleLineSubTemplateCorrectionSection = new SingleLineSubTemplateCorrectionSection(
								tagStartIdx);
						sectionManager.addSection(
								singleLineSubTemplateCorrectionSection,
								tagStartIdx - 1, history);
					}
				}

				SimpleTemplateEndOfBodySection endOfBodySection = new SimpleTemplateEndOfBodySection(
						tagStartIdx);
				sectionManager.addSection(endOfBodySection, tagStartIdx - 1,
						history);

			} else {
				// Any tag no branch claims, including <style:paragraph-properties> and similar
				// children, joins the style being gathered.
				if (gatheredStyle != null) {

					gatheredStyle.add(indexedTag);
					if (gatheredStyle.getStyleAsIndexedTags().size() > PROPERTY_MAX_STYLE_ELEMENTS) {
						throw new RuntimeException(
								"Runaway style.  Aborting analysis.");
					}

				}
			}

			// Callbacks run after the dispatch, so a section opened or ended by this tag is
			// already in place.
			if (callbackRegistry.size() != 0) {
				List deferredCallbacks = null;

				for (Iterator it = callbackRegistry.iterator(); it.hasNext();) {
					CallBack callback = (CallBack) it.next();
					CallBack deferredCallback = null;
					// isEndTagOf compares names only, so a tagStart of "<text:bookmark-end" also
					// matches self-closing bookmark-end tags.
					if (isEndTagOf(tag, callback.tagStart)) {
						try {
							// With an attribute filter, the callback fires and is removed only
							// when the tag's attribute value is equivalent; others wait for a
							// later tag.
							if (callback.attributeName != null) {
								XMLIndexedAttribute att = indexedTag
										.getAttribute(callback.attributeName);
								if (att != null
										&& Equivalence.equivalentObjects(
												callback.attributeVal,
												att.getValue())) {
									// The iterator's remove drops the fired callback, and
									// follow-ups are collected apart and added after the loop, so
									// the list is not changed while it is being iterated.
									deferredCallback = callback
											.call(indexedTag);
									it.remove();
								}
							} else {
								deferredCallback = callback
										.call(XMLIndexedTagParser.parse(tag,
												tagStartIdx));
								it.remove();
							}
						} catch (XMLIndexedTagParser.ParseException e) {
							throw new RuntimeException(e);
						}
						if (deferredCallback != null) {
							if (deferredCallbacks == null) {
								deferredCallbacks = new ArrayList();
							}
							deferredCallbacks.add(deferredCallback);
						}
					}
				}
				if (deferredCallbacks != null) {
					callbackRegistry.addAll(deferredCallbacks);
				}
			}
		} catch (XMLIndexedTagParser.ParseException e) {
			// A tag parse failure is rethrown as a TemplateParseException, outside this try, so it
			// always propagates.
			throw new TemplateParseException(e);
		} catch (TemplateParseException e) {
			// Pending callbacks are dropped before the error is handled, so none fires for a
			// structure that already failed.
			callbackRegistry.clear(); // clear stored call backs
			handleError(e, tagStartIdx);
		}
	}

	/**
	 * Removes trailing letters to drop a unit: "2.5in" gives "2.5" and "12pt" gives "12". null and
	 * "" are returned unchanged, and the first character is never removed.
	 */
	private static String floatSansUnits(String val) {
		if (val == null || "".equals(val)) {
			return val;
		}
		int idx = val.length() - 1;
		while (idx > 0 && Character.isLetter(val.charAt(idx))) {
			idx--;
		}
		return val.substring(0, idx + 1);
	}

  /**
   * The paragraph or heading found to hold nothing but the field: startIdx is the start of its
   * start tag, endIdx the end of its end tag, and redundantContext is its XML context.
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
    // Whether the field sits directly in a list item is passed to the parser, which may read list
    // fields differently. The branches below are exclusive, apart from else starts, which first
    // end the previous branch.
    ParsedField parsedField = FieldParser.parse(historyFieldText, inListContext);

    // An else or else-if first ends the branch before it through doSectionEnd, then falls into the
    // start branch below to open the new branch.
    if (parsedField.isConditionalSectionElseStart() || parsedField.isConditionalSectionElseConditionStart()) {
      doSectionEnd(parsedField, isPlaintext, historyFieldText, openIdx, closeIdx, closed, isUserField, history, future, buff);
    }

    if (parsedField.isRepeatingSectionStart() || parsedField.isConditionalSectionStart() || parsedField.isConditionalSectionElseStart() || parsedField.isConditionalSectionElseConditionStart()) {
      // handles the start of section tags
      SimpleTemplateContainer section;
      // A step size of -1 means none was given, and is stored as 1.
      if (parsedField.isRepeatingSectionStart()) {
        section = new SimpleTemplateRepeatableSection();
        int stepSize = parsedField.getLastTerm().getStepSize();
        ((SimpleTemplateRepeatableSection) section).setStepSize((stepSize == -1) ? 1 : stepSize);
        ((SimpleTemplateRepeatableSection) section).setStepDown(parsedField.getLastTerm().getStepDown());
      }
      else {
        section = new SimpleTemplateConditionalSection();
      }
      String sectionName = parsedField.getOriginalFieldTextSansPrefix();
      section.setStartIndex(openIdx);
      // Fields started from text skip their pre- and post-amble; the checkbox and strip-paragraph
      // sections set false instead.
      section.setSkipPreAndPostAmble(true);
      ((TemplateNameableSection) section).setSectionName(sectionName);
      // Depth counts the XML ancestors of the current context.
      section.setDepth(xmlContext.getDepth());
      section.setParsedFieldDetails(parsedField);
      // need to track redundant context tags
      final RedundantContextInfo rcInfo = checkRedundantParaOrHeading(parsedField, xmlContext, history, future, buff, plainTextFieldPrefix, plainTextFieldSuffix, plainTextMarkupActive, isPlaintext, XML_WINDOW);
      XMLContext sectionStartContext = xmlContext;
      // When the field's paragraph holds nothing else, the section starts just after that
      // paragraph, which is skipped once, and its context is used for the tag lineage.
      if (rcInfo != null) {
        section.setStartIndex(rcInfo.endIdx+1);
        sectionStartContext = rcInfo.redundantContext;
        if (skippedParas == null || !skippedParas.containsKey(new Long(rcInfo.startIdx))) {
          sectionManager.addSkipSection(rcInfo.startIdx, rcInfo.endIdx);
          if (skippedParas == null) skippedParas = new HashMap();
          skippedParas.put(new Long(rcInfo.startIdx), "");
        }
      }
      // begin a section.
      sectionManager.startSection(section);

      // Lineage for a plain-text field includes the current context; for a tag field it is the
      // lineage after the field tag has become the context.
      final String[] tagLineage = sectionStartContext.getTagLineage(isPlaintext);
      final SimpleTemplateContainer section1 = section;
      final boolean isPT = isPlaintext;
      final long streamEndIdx = closeIdx;

      // Runs at the field's end: it sets the preamble end (the end tag's end, or closeIdx when
      // closed) and starts tracking XML. For a redundant paragraph, tags up to the paragraph's end
      // are ignored, and plain-text fields use the lineage of the paragraph's parent.
      CallBack callBack = new CallBack() {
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
            if (isPT) {
              theTagLineage = rcInfo.redundantContext.parent.getTagLineage(isPT);
            }
          }
          sectionTracker.startTracking(section1, theTagLineage, interestedInTagsAfter);
          return null;
        }
      };
      if (closed) {
        callBack.call(null);
      }
      else {
        // An open field waits for the end tag of its own kind: </text:text-input for user fields,
        // </text:database-display> otherwise.
        registerCallBack(isUserField ? "</text:text-input" : "</text:database-display>", null, null, callBack);
      }
    }
    else if (parsedField.isSectionEnd()) {
      doSectionEnd(parsedField, isPlaintext, historyFieldText, openIdx, closeIdx, closed, isUserField, history, future, buff);
    }
    else if (parsedField.isTemplateRef()) {
      // Template references become sections; they are marked as in a list when the context's
      // parent or grandparent is a list item.
      final String name = parsedField.getOriginalFieldTextSansPrefix();
      final SimpleTemplateReferenceSection ref = new SimpleTemplateReferenceSection(name, false);
      ref.setParsedFieldDetails(parsedField);
      ref.setStartIndex(openIdx);
      // check if we're in a list, in which case we must handle retrieval of components
      // slightly differently.
      ref.setInList(contextParentIs("<text:list-item") || contextGrandParentIs("<text:list-item"));
      // A closed reference is added complete at closeIdx; an open one stays current until the
      // merge-field end tag branch in tag() ends it.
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
      // Break fields in an otherwise empty paragraph skip that paragraph and shrink to a point at
      // its end.
      final RedundantContextInfo rcInfo = checkRedundantParaOrHeading(parsedField, xmlContext, history, future, buff, plainTextFieldPrefix, plainTextFieldSuffix, plainTextMarkupActive, isPlaintext, XML_WINDOW);
      final TemplateBreakField field = new TemplateBreakField(parsedField.isBreakFieldNotLast());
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

      // The callback moves the end to the field's end tag unless the paragraph was redundant, in
      // which case the end stays at the paragraph's end.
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
    else if (parsedField.isSetVariable()) {
      // The redundancy check is skipped in a paragraph whose style has a master page or a page
      // break before, so that paragraph and its page styling stay.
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
      // A no-alternating field outside any table sets the flag for every table that ends after it;
      // inside a table, only the skip section below is added.
      final TemplateTable enclosingTable = getEnclosingTable();
      if (enclosingTable == null) {
        noAlternatingTables = true;
      }
      final RedundantContextInfo rcInfo = checkRedundantParaOrHeading(parsedField, xmlContext, history, future, buff, plainTextFieldPrefix, plainTextFieldSuffix, plainTextMarkupActive, isPlaintext, XML_WINDOW);
      long fieldStartIdx = openIdx;
      long fieldEndIdx = closeIdx;
      // When the paragraph holds nothing else, the whole paragraph becomes the field's range.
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
          // The field's text is removed through a skip section, and the field is stored inside
          // that skip section.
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

      // Barcode fields are kept for linking in finish(), and their own text is removed through a
      // skip section, as for no-alternating fields.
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
      // HTML injection is refused inside text boxes and shapes unless a property allows it; both
      // properties are read on every such field.
      final String[] lineageStrings = xmlContext.getTagLineage(true, true);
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

      // The section is named by the last term's lookup name.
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
      // A continue field marks every enclosing list, inner and outer, and its text is skipped.
      for (int i = 0; i < enclosingListLinage.length; i++) {
        enclosingListLinage[i].setContinueListDirective(true);
      }
      sectionManager.addSkipSection(openIdx, closeIdx);
    }
    else if (parsedField.isListReset()) {
      // we are resetting a list.

      // 1) assert that the field is inside a list.
      TemplateListSection enclosingListLinage[] = getEnclosingListLineage();
      // A reset outside any list throws a RuntimeException, while a reset in a nested list is a
      // template error.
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
      // A blank entry under the list's style name is added to the list styles of interest.
      if (listStylesOfInterest == null) {
        listStylesOfInterest = new ListStyles();
      }
      listStylesOfInterest.addBlank(styleName);

      // finally, we add a skip section
      sectionManager.addSkipSection(openIdx, closeIdx);
    }
    else if (parsedField.isCoordinator()) {
      // This is {coordinator} or {coordinator:padToEvenPage}
      String params = parsedField.getOriginalFieldTextSansPrefix().trim();
      // An empty parameter marks the whole template as a coordinator; each padding or new-file
      // parameter adds a coordination setting section at the field.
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
        // Any other parameter is an error; "padToOddPage" and "newFile:" forms are also accepted,
        // even though the suggestion names only two.
        throw new TemplateParseException("Invalid parameter for coordinator field \"" + params + "\"", new String[]{"try \"padToEvenPage\" or \"newFile\""});
      }
    }
    else if (parsedField.isOfNoInterest()) {
      // this is an ignorable field
    }
    else {
      // This is a plain field
      final SimpleTemplateField field = new SimpleTemplateField();
      // Anything not handled above is a plain field.
      field.setStartIndex(openIdx);
      field.setParsedFieldDetails(parsedField);

      // If field is one of the table specific sequences, it is only legal inside a table cell
      if (!insideTableCell() && (parsedField.isRepeatingTableRowStart() ||
              parsedField.isRepeatingOrConditionalTableRowEnd() ||
              parsedField.isConditionalTableRowStart())) {
        // A table-specific field outside a cell is an error whose hint swaps in the matching
        // general prefix.
        String meant = parsedField.isRepeatingTableRowStart() ? FieldParser.DM_REPEATING_SECTION_START_PREFIX :
                parsedField.isConditionalTableRowStart() ? FieldParser.DM_CONDITIONAL_SECTION_START_PREFIX :
                        FieldParser.DM_SECTION_END_PREFIX;
        meant = meant + parsedField.getOriginalFieldTextSansPrefix();
        throw new TemplateParseException("This table-specific field is not inside a table", new String[]{"Did you mean \"" + meant + "\"?"});
      }

      // record the enclosing tags
      String tagLineage[] = xmlContext.getTagLineage(isPlaintext);
      if (tagLineage != null) {
        int tagLineageMaxLevel = 0;
        boolean found = false;
        // find the innermost enclosing para or heading
        for (; !found && tagLineageMaxLevel < tagLineage.length; ) {
          // Finds the innermost paragraph or heading in the lineage, which runs innermost first,
          // and keeps its index.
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
          // Close tags run from the innermost element out to that paragraph; open tags are rebuilt
          // from the paragraph inward, so the field can cut its paragraph and reopen it. With
          // lineage [span, p, section], the close text is span then p, and the reopen text is p
          // then span.
          for (int i = 0; i <= tagLineageMaxLevel; i++) {
            buffer.append(XMLUtilities.getCloseTagFromTag(tagLineage[i]));
          }
          field.setCloseParaHeadingSequence(buffer.toString());
          // re-create the open tag lineage as necessary
          buffer = new StringBuffer();
          for (int i = tagLineageMaxLevel; i >= 0; i--) {
            if (isStartTagOf(tagLineage[i], "<text:p")) {
              // A paragraph whose style has a master page is reopened with its derived style, the
              // copy without style:master-page-name.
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
      // Anything from the first '{' on is not part of the name: "total{fmt}" gives "total".
      String fieldName = parsedField.getOriginalFieldText();
      if (fieldName.indexOf('{') != -1) {
        fieldName = fieldName.substring(0, fieldName.indexOf('{'));
      }
      field.setFieldName(fieldName);
      field.setEndIndex(closeIdx);

      // if the table row in which the item is contained hasn't got any fields yet, we set first field to true.
      if (inTableRowWithNoFields(sectionManager.getCurrentSection())) {
        // Flagged when the enclosing table row has no field yet.
        field.setFirstFieldInTableRow(true);
      }

      // When the field may strip its paragraph, an artificial conditional section wraps the whole
      // paragraph. With STRIP_IF_BLANK, field "name" gives the condition "cs_{name!=null && name
      // != ''}", and otherwise "cs_{name!=null}".
      if (parsedField.getStripParagraphMode().stripPossible()) {
        // the field may strip its enclosing para/heading
        final ODFContentAnalyzer.BufferedElement[] enclosingParaOrHeading = getEnclosingParaOrHeadingElements(history, future, true);
        // With mustMatch true, the end tag found is of the same kind as the start tag found in
        // history.
        final ODFContentAnalyzer.BufferedElement startElement = enclosingParaOrHeading[0];
        final ODFContentAnalyzer.BufferedElement endElement = enclosingParaOrHeading[1];
        // we need to create a pseudo CS
        final long startIdx = startElement.endIdx - startElement.data.length() + 1;
        final long endIdx = endElement.endIdx;

        final SimpleTemplateConditionalSection cSection = new SimpleTemplateConditionalSection();
        cSection.setArtificial(true);
        boolean stripIfBlank = ParsedField.StripParagraphMode.STRIP_IF_BLANK.equals(parsedField.getStripParagraphMode());
        String conditionalSectionText = stripIfBlank ? "cs_{" + fieldName + "!=null && " + fieldName + " != ''}" : "cs_{" + fieldName + "!=null}";
        ParsedField csParsedField = FieldParser.parse(conditionalSectionText);
        cSection.setStartIndex(startIdx);
        cSection.setEndIndex(endIdx);
        cSection.setSkipPreAndPostAmble(false);
        cSection.setSectionName(historyFieldText);
        cSection.setDepth(xmlContext.getDepth());
        cSection.setParsedFieldDetails(csParsedField);
        // The field goes inside the conditional section, which starts at the paragraph's start
        // tag.
        cSection.addSectionPositioned(field);
        sectionManager.startSection(cSection, true, true);

        CallBack closeCSCallback = new CallBack() {
          public CallBack call(XMLIndexedTag tag) {
            try {
              sectionManager.endSection(SimpleTemplateConditionalSection.class, endIdx, history);
            }
            catch (TemplateParseException e) {
              log.warn("Unable to end section for pseudo-cs", e);
            }
            return null;
          }
        };
        // The section ends when the exact text of the paragraph's end tag is seen again;
        // isEndTagOf drops its '>' before comparing.
        registerCallBack(endElement.data.toString(), null, null, closeCSCallback);

        // An open field gets its end index from its own end tag later.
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
        // A field cannot open while another field section is current; the error goes at that outer
        // field's start.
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

    /**
     * Ends the current repeating or conditional section for an end, else or else-if field. It
     * checks that the end's name matches the opening section, ends the section, possibly at a
     * redundant paragraph's end, and then, at once or on the field's end tag, fixes the end index
     * and adds compensating XML sections.
     */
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

        // Whatever section is current is the one ended; any other section type is an unmatched
        // end.
        final SimpleTemplateSection endingSection = sectionManager.getCurrentSection();

        final boolean isRepeatingSection = endingSection instanceof SimpleTemplateRepeatableSection;
        final boolean isConditionalSection = endingSection instanceof SimpleTemplateConditionalSection;

        // A named end must match the opening name; an empty name matches anything.
        String endingSectionName = parsedField.getOriginalFieldTextSansPrefix();


        /*
         * A named end (other than an else or else-if) must match the name of the section it ends.
         */
        if (!"".equals(endingSectionName) && !parsedField.isConditionalSectionElseConditionStart() && !parsedField.isConditionalSectionElseStart()) {
            // trace the document back and check the section name is same as the opening one
            SimpleTemplateSection originalStartSection = endingSection;
            // For a conditional chain, previous siblings are walked back to the section that
            // actually started the condition, so an end after an if/else compares with the first
            // branch's name.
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

            // Passed to endSection so an ended section is kept even when it has no fields.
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
            // When the end field's paragraph holds nothing else, the section ends at that
            // paragraph's end and the paragraph is skipped, once per paragraph.
            if (rcInfo != null) { // a redundant paragraph or heading: the section ends at its end
                endingSection.setEndIndex(rcInfo.endIdx);
                sectionEndContext = rcInfo.redundantContext;
                sectionEndIdx = rcInfo.endIdx;
                if (skippedParas == null || !skippedParas.containsKey(new Long(rcInfo.startIdx))) {
                    // skip the redundant element, once only
                    sectionManager.addSkipSection(rcInfo.startIdx, rcInfo.endIdx);
                    if (skippedParas == null) {
                        skippedParas = new HashMap();
                    }
                    skippedParas.put(new Long(rcInfo.startIdx), "");
                }
            }

            sectionManager.endSection(endingSection.getClass(), sectionEndIdx, keepEvenIfPlain, history);

            // Without a redundant paragraph, the post-amble starts at the end field's own start.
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

                    // Without a redundant paragraph, the end index moves to the end field's end
                    // tag, or stays at streamEndIdx when the field was closed.
                    if (rcInfo == null) {
                        if (tag == null) {
                            endingSection.setEndIndex(streamEndIdx);
                        } else {
                            endingSection.setEndIndex(tag.getEndIdx());
                        }
                    } else if (isPlainText) { // rcInfo != null
                        theTagLineage = rcInfo.redundantContext.parent.getTagLineage(isPlainText);
                    }

                    try {
                        // When start and end lineages differ, the tracker returns two XML
                        // adjustment sections. The first goes inside the section at its post-amble
                        // start (or its end when redundant); the second goes after it in the
                        // parent, at the section end.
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
                        // A tracker failure is reported as a missing start for this end field, not
                        // flagged as outside a paragraph.
                        throw new TemplateParseException("Can't find start for \"" + parsedField.getOriginalFieldText() + "\"", 
                                new String[] {"Make sure your sections match", "Make sure your section starts and finishes are only in the same list item"}, 
                                streamStartIdx, 
                                false);
                    }

                    return null;
                }
            };

            if (fieldComplete) {
                callBack.call(null);
            } else {
                registerCallBack(userField ? "</text:text-input" : "</text:database-display>", null, null, callBack);
            }

        } else { // the current section is neither repeating nor conditional
            // A user field followed by a tag or by blank text may be a hidden field, so that case
            // adds a hint.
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


    /**
     * Registers the finished style by kind: table-cell styles as strings, master-page paragraph
     * and row styles as indexed tags, and other paragraph styles only when some element sets
     * fo:break-before="page".
     */
    private void completeGatheredStyle() {
        if (gatheredStyle == null) {
            return;
        }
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

            if (hasParaBreakBeforeProperty) {
            styleRegistry.register(gatheredStyle.getStyleName(), gatheredStyle.getStyleAsIndexedTags());
            }
        }
        // Cleared in every case, so later tags no longer join this style.
        gatheredStyle = null;
    }

    /**
     * Matches the exact repeat section class only, through findAncestor.
     */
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
	    // Logs every error when the property is set, even when the error is then thrown.
	    if (LOG_ALL_TEMPLATE_ERRORS) {
	        log.warn("Errors exist in this template", e);
	    }

	    if (templateErrorsFatal) {
	        throw ((TemplateParseException) e);
	    } else {
	        // An error without a position takes idx, which is the tag or chunk start, or the root
	        // insertion point.
	        long errorInsertIdx = e.getErrorInsertionIndex();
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
        // Error sections have zero length: they start at idx and end at idx - 1.
        TemplateErrorSection errorSection = new TemplateErrorSection(message, "analysis", suggestions, idx, idx - 1, outsideParagraph);
        sectionManager.addErrorSection(errorSection);
        // Marks the analysis as having errors; finish() then keeps only error and style insertion
        // sections under the root.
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
        // Walks up to the nearest enclosing table row; the result is false when there is no such
        // row.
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
     * Depth-first search of the section tree for any TemplateField; null and leaf sections without
     * fields give false.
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

    /**
     * Stores the bookmark name without its prefix. When a later end tag is expected, a callback
     * waits for a <text:bookmark-end whose text:name equals the full name, records its offsets,
     * and optionally makes it the section end.
     */
    private void addBookmarkDetailsToSection(final SimpleBookmarkedTemplateSection section, final XMLIndexedTag bookmark, final boolean bookmarkEndIsSectionEnd,
            String identifyingPrefix, final boolean expectLaterBookmarkEndTag) {

        XMLIndexedAttribute bookmarkNameAtt = bookmark.getAttribute("text:name");
        section.setBookmarkName(bookmarkNameAtt.getValue().substring(identifyingPrefix.length()));
        if (expectLaterBookmarkEndTag) {
            section.setBookmarkStartStartIdx(bookmark.getStartIdx());
            section.setBookmarkStartEndIdx(bookmark.getEndIdx());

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
        // Filters are stored on the callback itself, so each callback carries its own match.
        callback.tagStart = tagStart;
        callback.attributeName = attributeName;
        callback.attributeVal = attributeVal;
        callbackRegistry.add(callback);
    }


    /**
     * Completes the analysis. It reports an unclosed comment, removes sections enclosed by
     * comments, reports an unended section, ends the root at endIdx, copies flags and styles to
     * the analysis, reports unlinked barcodes, trims the tree to errors when there are any, then
     * validates and reports pending callbacks.
     */
    @Override
    public void finish(long endIdx, ODFContentAnalyzer.BufferedElementList history) throws TemplateParseException {

        if (plainTextFieldCollector != null && plainTextFieldCollector.inComment()) {
            // The hint closes the comment with its type's suffix followed by the original field
            // suffix.
            String missingClose = plainTextFieldCollector.getPartialField().getCommentType().getSuffix() + plainTextFieldSuffixOrig;
            String message = "Unclosed comment";
            // place the error just after the paragraph start where the comment began, if found
            long errorInsertIdx = plainTextFieldCollector.getPartialField().startIdx;

            // The error moves to just after the nearest paragraph or heading start seen when the
            // comment began.
            ODFContentAnalyzer.BufferedElementList commentStartHistory = plainTextFieldCollector.getPartialField().fieldStartHistoryView;
            ODFContentAnalyzer.BufferedElement el;
            if (commentStartHistory != null) {
                for (int i = 0; i < commentStartHistory.size(); i++) {
                    el = (ODFContentAnalyzer.BufferedElement)commentStartHistory.get(i);
                    if (isStartTagOf(el.data, "<text:p") || isStartTagOf(el.data, "<text:h")) {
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

        if (!(this.commentSections.isEmpty())) {
            Iterator it=this.commentSections.iterator();
            // for each comment
            while (it.hasNext()) {
                SimpleTemplateSkipSection commentSection =(SimpleTemplateSkipSection)it.next();
                // remove all its sibling sections that are encapsulated by this one
                TemplateSection[] peers = commentSection.getParentSection().getSubSections();
                // Siblings are collected first and then removed, so the array being scanned is not
                // changed during the scan.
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

        // Only checked when no errors exist: the root must be current again, otherwise a section
        // was left open.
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
                    // A section with a start offset places the error there, inside a paragraph.
                    // Otherwise the root insertion point and its outside-paragraph flag are used.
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

        // A null class means any section type; here it ends the root.
        sectionManager.endSection(null, endIdx, history);

        analysis.setHasDynamicTableStyling(hasTableWithFields | hasStylingTable);
        analysis.setHasTableWithMergedNonBreakingRows(hasTableWithMergedNonBreakingRows);
        SimpleTemplateRoot rootSection = (SimpleTemplateRoot) sectionManager.getRootSection();
        analysis.setSections(new TemplateSection[] {rootSection});

        analysis.setLength(endIdx);
        rootSection.setEndIndex(endIdx);

        // Derived master-page-free styles are stored, or null when none were derived.
        analysis.setStaticNewStyles(derivedStyles.toCharArray());

        analysis.getWritableSafeAreas().finish();

        // link up the barcode fields to their respective images
        if (barcodeFieldList!=null) {
            // Linking runs first; any field still in the list afterwards counts as unlinked, and
            // only the first one is reported.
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
            // With errors, the root keeps only error and style insertion sections, sorted by
            // start, so the output shows the errors while its styles stay valid.
            ArrayList errorSections = new ArrayList();
            TemplateSection[] sections = rootSection.getSubSections();
            for (int i = 0; i < sections.length; i++) {
                if ((sections[i] instanceof TemplateErrorSection)
                        || (sections[i] instanceof StyleInsertionSection)) {
                    errorSections.add(sections[i]);
                }
            }
            // Errors flagged but no error section found is itself an error.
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
        // Validation failures are reported as template errors, fatal or recorded, and so are
        // callbacks still waiting for an end tag.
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

    /**
     * Looks, depth-first, for the first field in a list item and moves its leading repeat terms
     * into the item's section name. Terms t0, t1, t2 with t0 multi-valued give an item named with
     * the repeating prefix and t0, and a field renamed "t1.t2". Returns true only when such a
     * split happened.
     */
    private boolean processListSection(SimpleTemplateListItem list, TemplateSection[] kids) throws TemplateParseException {
        boolean keepList = false;
        if (kids == null) return keepList;
        for (int i = 0; i < kids.length; i++) {
            if (kids[i] instanceof SimpleTemplateField) {
                SimpleTemplateField field = (SimpleTemplateField) kids[i];
                ParsedField parsedField = field.getParsedFieldDetails();
                // A field with a section name override names the item directly, with no split.
                String sectionName = field.getSectionNameOverride();
                if (sectionName != null) {
                    list.setSectionName(sectionName);
                    list.setParsedFieldDetails(FieldParser.parse(sectionName));
                    return keepList;
                }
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
                    // A multi-valued range in the last term leaves nothing for the field, so the
                    // item is marked as a single iteration.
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
                // Only the first field found is examined, whether or not it led to a split.
                return keepList;
            } else if (kids[i].isContainer()) {
                // Containers are searched recursively, and a split found in one ends the search.
                if (processListSection(list, kids[i].getSubSections())) return true;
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


    /**
     * Tests the given context's own tag; null gives false.
     */
    private static boolean contextIs(XMLContext context, String startsWith) {
        return context != null && isStartTagOf(context.tag, startsWith);
    }

    private static boolean contextIs(XMLContext context, StringOption startsWith) {
        return contextIs(context, startsWith.opt1) || contextIs(context, startsWith.opt2);
    }

    /**
     * Walks back from the body end, newest first. Text found before a paragraph or heading start,
     * self-closing or not, means the last block ends with a content chunk.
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

    /**
     * Walks XML contexts, not sections, so it finds any cell start, table: or loext:, among the
     * open elements.
     */
    private boolean insideTableCell() {
        boolean inside = false;
        for (XMLContext walker = xmlContext; walker != null; walker = walker.parent) {
            if (contextIs(walker, TAG_TABLE_CELL_START)) {
                inside = true;
                break;
            }
        }
        return inside;
    }

    /**
     * True when any element in the lineage is an open frame.
     */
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
                // Only open text-box tags count; a self-closing text box holds nothing.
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

    /**
     * Used to find list items one level further out, for references placed in a paragraph inside
     * an item.
     */
    protected boolean contextGrandParentIs(String startsWith) {
        return xmlContext != null && xmlContext.parent != null && 
                xmlContext.parent.parent != null && isStartTagOf(xmlContext.parent.parent.tag, startsWith);
    }

    /**
     * Walks back newest first: an unclosed bookmark-start is returned, but reaching a bookmark-end
     * first means the image is not inside an open bookmark range.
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
     * Looks ahead for </draw:frame> followed directly by a self-closing <text:bookmark>. SVG title
     * and description tags and any text are passed over, and any other tag stops the search. The
     * loop stops one short of the end so idx+1 is always valid.
     */
    private static ODFContentAnalyzer.BufferedElement getAdjacentBookmark(ODFContentAnalyzer.BufferedElementList future) {
        ODFContentAnalyzer.BufferedElement bookmark = null;
        if (future != null) {
            for (int idx = 0; idx < future.size()-1; idx++) {
                ODFContentAnalyzer.BufferedElement currentTag = future.get(idx);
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

    /**
     * Reads style:name from the raw tag text.
     */
    private static String getStyleName(String styleTag) {
        return XMLUtilities.getAttributeValue(styleTag, "style:name");
    }

    /**
     * Open tags push a new context and close tags pop one; self-closing tags leave the context
     * unchanged.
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
     * Anything that does not start with "</" or end with "/>" counts as an open tag.
     */
    private static boolean isOpenTag(String tag) {
        if (tag.startsWith("</")) return false;
        if (tag.endsWith("/>")) return false;
        return true;
    }

    /**
     * Each prefix test also passes the space and '>' suffix characters to startsWith.
     */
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
        // Matches by name only, as the note above says: "</text:p" matches "</text:p>" and
        // "</text:p x>" but not "</text:page>". A prefix given with its '>' loses it first.
        if (tagPrefix.endsWith(">"))
            tagPrefix = tagPrefix.substring(0, tagPrefix.length() - 1);
        return tag != null && (
                tag.toString().equals(tagPrefix + ">") ||
                tag.startsWith(tagPrefix + " ") && tag.endsWith(">"));
    }

    private static boolean isEndTagOf(WritableCharArray tag, StringOption tagPrefix) {
        return isEndTagOf(tag, tagPrefix.opt1) || isEndTagOf(tag, tagPrefix.opt2);
    }

    /**
     * These helpers combine the name test with open or close status, for use with raw tag text.
     */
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
     * Matches "<text:s/>" or "<text:s .../>", but not the open form "<text:s>".
     */
    private static boolean isOpenAndCloseTag(WritableCharArray tag, String tagPrefix) {
        return tag != null && (tag.startsWith(tagPrefix + " ") && tag.endsWith("/>") ||
                tag.toString().equals(tagPrefix + "/>"));
    }

    private static boolean isOpenAndCloseTag(WritableCharArray tag, StringOption tagPrefix) {
        return isOpenAndCloseTag(tag, tagPrefix.opt1) || isOpenAndCloseTag(tag, tagPrefix.opt2);
    }

    /**
     * Any self-closing element, whatever its name.
     */
    private static boolean isOpenAndCloseTag(WritableCharArray tag) {
        return tag != null && tag.startsWith("<") && !tag.startsWith("</") && tag.endsWith("/>");
    }

    /**
     * Only the leading "</" is checked.
     */
    private static boolean isCloseTag(WritableCharArray tag) {
        if (tag.startsWith("</")) return true;
        return false;
    }

    /**
     * Checks that the analysis has length and sections, then that each section lies within its
     * parent and after its previous sibling, with the listed exceptions.
     */
    private void validateAnalysis(TemplateAnalysis analysis) throws RuntimeException {
        if (analysis.getLength() < 1) {
            throw new RuntimeException("Analysis has no length");
        }
        if (analysis.getSections() == null) {
            throw new RuntimeException("Template has no sections");
        }
        validateSections(analysis.getSections(), null, 0, analysis.getLength());
    }
    private void validateSections(TemplateSection[] sections, TemplateSection parentSection, long parentStart, long parentEnd) throws RuntimeException {
        long prevSectionStart = 0;
        long prevSectionEnd = 0;
        TemplateSection prevSection = null;
        // The setting is read on every recursive call.
        boolean ignoreBookmarkImageOverlap = DMProperties.getBoolean("lanrarix.analysis.bookmark.overlap.ignore", false);
        for (int i = 0; i < sections.length; i++) {
            // Set-variable sections are not checked at all, and they do not update the
            // previous-sibling bounds.
            if (sections[i].getParsedFieldDetails() != null && sections[i].getParsedFieldDetails().isSetVariable()) {
                continue;   // set-variable sections are not validated
            }
            // A child starting outside its parent is allowed when it is an adjustment section at
            // most one past the parent's end, a conditional or repeat section with exactly its
            // parent's bounds, or an empty one (start = end + 1) ending where its parent ends.
            if (sections[i].getStartIndex() < parentStart || sections[i].getStartIndex() > parentEnd) {
                String section = sections[i] instanceof TemplateNamedSection ?
                        ((TemplateNamedSection) sections[i]).getSectionName() :
                        sections[i].getClass().getName();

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
            // Only adjustment sections have their end checked against the parent, and they may end
            // one past it.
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
                validateSections(sections[i].getSubSections(), sections[i], sections[i].getStartIndex(), sections[i].getEndIndex());
            }
            // Starts before the previous sibling's end are allowed only for an else branch that
            // begins at the previous post-amble (or one that has none) with its preamble ending
            // there, for an empty else after a skip section, and for image bookmarks when overlap
            // is ignored.
            if (i > 0) {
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
                // Ends before the previous sibling's end are allowed for consecutive error
                // sections, duplicate conditional sections, empty else branches after skips, style
                // insertions with the same bounds, and correction or end-of-body markers.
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
            // The previous bounds are updated only for sections that were checked.
            prevSectionStart = sections[i].getStartIndex();
            prevSectionEnd = sections[i].getEndIndex();
            prevSection = sections[i];
        }
    }

	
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
	    /**
	     * Start offset of this element's start tag; the indexed tag parsed from it has offsets
	     * relative to the stream.
	     */
	    final long tagStartIdx;
		XMLContext parent;
		final String tag;
		/**
		 * Parsed lazily by getIndexedTag and kept for later calls.
		 */
		XMLIndexedTag indexedTag;

		/**
		 * Related section in the template
		 */
		TemplateSection relatedSection;

		/**
		 * Whether this context contains any non-section fields or section fields
		 */
		boolean hasNonSectionField;
		/**
		 * Flags for whether this context holds plain fields or section fields.
		 */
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
			// The tag is copied to a String, so the context does not depend on the caller's
			// buffer.
			this.tag = tag.toString();
			this.tagStartIdx = startIdx;
		}

		/**
		 * The tag is reparsed from its text with the stored start, so attribute offsets are stream
		 * positions.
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

		/**
		 * Lineage from this context outward, stopping at office:text.
		 */
		public String[] getTagLineage(boolean includeThisContext) {
			return getTagLineage(true, includeThisContext);
		}

		/**
		 * Innermost first. With stopAtBodyText the walk ends after adding office:text, and a
		 * context that is itself office:text adds nothing more. Returns null instead of an empty
		 * array, for example when this context is excluded and no parent exists.
		 */
		public String[] getTagLineage(boolean stopAtBodyText, boolean includeThisContext) {
			String[] lineage = null;
			XMLContext walker = this;

			ArrayList collection = new ArrayList();
			if (includeThisContext) collection.add(walker.tag);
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
		 * Counts ancestors only, so the outermost context has depth 0.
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

		/**
		 * Builds the chain outermost first, joined with dots.
		 */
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

	/**
	 * Register a collection of elements as a table cell style definition.
	 */
	private void registerTableCellStyle(List styleElements) {
		// Created on first use, so tableCellStyles stays null until a cell style has been seen.
		if (tableCellStyles == null) {
			tableCellStyles = new HashMap();
		}
		int styleElementsSize = styleElements.size();
		// A style needs at least its start tag and one more element; a self-closing cell style is
		// not registered. The name comes from the first string.
		if (styleElementsSize > 1) {
			String firstLine = (String) styleElements.get(0);
			String styleName = getStyleName(firstLine);
			if (styleName != null) {
				tableCellStyles.put(styleName, new TableCellStyle(styleElements));
			}
		}
	}

	private boolean inMasterPageStyle(boolean includeCurrentContext) {
		boolean inMasterPageStyle = false;
		// Uses the outermost paragraph or heading in the lineage, and only the first element of
		// its registered style is checked for a master page name.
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
		// True when any element of the enclosing paragraph's registered style sets
		// fo:break-before="page".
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

	/**
	 * Only the exact value "page" counts.
	 */
	private static boolean hasPageBreakBeforeAttribute(XMLIndexedTag tag) {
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
		// The lineage runs innermost first and every match overwrites the last, so the outermost
		// paragraph or heading is returned.
		String tag = null;
		String[] tagLineage = xmlContext.getTagLineage(includeCurrentContext);
		if (tagLineage != null) {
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
	 * Walks the section tree, not the XML, up to the nearest TemplateTable.
	 */
	private TemplateTable getEnclosingTable() {
		SimpleTemplateSection walker = sectionManager.getCurrentSection();
		while (walker != null && !(walker instanceof TemplateTable)) {
			walker = walker.getParentSection();
		}
		return (TemplateTable) walker;
	}

	/**
	 * Enclosing list sections, innermost first; the walk stops before the root.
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
	 * Returns {start, end} from the windows: the nearest paragraph or heading start in history,
	 * then the next closing tag in future. With mustMatch the closing tag must be of the same
	 * kind; without it the first of either kind is taken. Elements not found stay null.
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
	    // Matches the exact class, so subclasses of the given type are not found.
	    if (!TemplateSection.class.isAssignableFrom(type)) {
	        throw new IllegalStateException("Program Error: Can only search for TemplateSection types");
	    }
		SimpleTemplateSection walker = sectionManager.getCurrentSection();
		while (walker != null && !walker.getClass().equals(type)) {
			walker = walker.getParentSection();
		}
		return walker;
	}

	/**
	 * For a paragraph tag whose registered style has a master page name, returns the tag with the
	 * suffix added to its style name, and registers a derived copy of the style once. Returns null
	 * when no change is needed. A tag naming "P3" gives one naming "P3" plus the suffix.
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
					// The derived name is looked up first, so each style is copied only once per
					// handler.
					String newStyleName = styleName + "DMNMP";
					if (derivedStyles.getStyle(newStyleName) == null) {
						ArrayList derivedStyleElements = new ArrayList(origStyleElements.size());
						for (Iterator it2 = origStyleElements.iterator(); it2.hasNext();) {
							XMLIndexedTag origTag = (XMLIndexedTag) it2.next();
							// Each element loses the master-page attribute, and any style:name
							// value gets the suffix before its closing quote.
							String newTag = origTag.getTagWithoutAttribute(att.getName());
							// ok now update the style name to be the new name
							String nameAtt = "style:name=\"";
							int styleNameIdx = newTag.indexOf("style:name=");
							if (styleNameIdx != -1) {
								int closeQuoteIdx = newTag.indexOf('"', styleNameIdx + nameAtt.length());
								newTag = newTag.substring(0, closeQuoteIdx) + "DMNMP"
										+ newTag.substring(closeQuoteIdx);
							}
							derivedStyleElements.add(newTag);
						}
						derivedStyles.register(newStyleName, derivedStyleElements);
					}
					// provide the instruction to alter the current paragraph
					String lookup = "text:style-name=\"";
					// The suffix goes just before the closing quote of text:style-name.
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
		/**
		 * A stack of tracked sections; only the top entry receives tags, so nested sections are
		 * tracked one at a time.
		 */
		private final ArrayList trackedSections;
		private final StyleRegistry styleRegistry;
		private final StyleRegistry derivedStyles;
		/**
		 * One shared threshold, overwritten by each startTracking. Tags starting at or before it
		 * are ignored, which hides the tags of a skipped redundant paragraph.
		 */
		private long trackTagsAfter = -1;

		public XMLContextTracker(StyleRegistry styleRegistry, StyleRegistry derivedStyles) {
			super();
			trackedSections = new ArrayList();
			this.styleRegistry = styleRegistry;
			this.derivedStyles = derivedStyles;
		}

		/**
		 * The lineage is reversed to run outermost first.
		 */
		public void startTracking(SimpleTemplateSection section, String[] tagLineage, long trackTagsAfter) {
			trackedSections.add(new TrackedDetails(section, StringUtilities.reverse(tagLineage)));
			this.trackTagsAfter = trackTagsAfter;
		}

		/**
		 * Only the top tracked section receives a tag.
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
			// Ending with nothing tracked, or ending a section other than the top one, throws;
			// doSectionEnd turns that into a missing-start error.
			if (trackedSections.size() == 0) {
				throw new TemplateParseException("HELP");
			}
			TrackedDetails trackedDetails = (TrackedDetails) trackedSections.remove(trackedSections.size() - 1);

			if (trackedDetails == null || trackedDetails.startSection != endSection) {
				throw new TemplateParseException("Error: Attempt to end a section which is not tracked");
			}

			// Both lineages run outermost first and must share their outermost element; a missing
			// or empty lineage throws IllegalStateException.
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
			// The common leading run is skipped. If one lineage is a prefix of the other, the
			// difference starts where the shorter one ends; equal lineages need no adjustment and
			// return null.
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
				diffIdx = Math.min(startTagLineage.length, tagLineage.length);
			}

			// Build the compensating sequences for inside the section and for
			// after the section from the distinct parts of both lineages
			ArrayList startTagDistinctLineage = new ArrayList();
			// Only the parts after the common run matter.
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
				// Inside the section: close the end-side elements innermost first, then reopen the
				// start-side ones. After the section: close the start-side elements and reopen the
				// end-side ones. For start [T, S, Pa] and end [T, S, Pb, Sp], inside gives close
				// Sp, close Pb, open Pa, and outside gives close Pa, open Pb, open Sp.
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
			// Reopened paragraphs use derived styles, so they do not carry a master page name.
			adjustForMasterPageStyling(outsideCompensatingSequence);

			TemplateXMLAdjustmentSection insideSection = new TemplateXMLAdjustmentSection(StringUtilities
					.listToString(insideCompensatingSequence));
			TemplateXMLAdjustmentSection outsideSection = new TemplateXMLAdjustmentSection(StringUtilities
					.listToString(outsideCompensatingSequence));
			// The array holds two sections, the inside one first; doSectionEnd places them by this
			// order.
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

		/**
		 * The section being tracked, its start lineage, and a stack of tags left unmatched since
		 * the start.
		 */
		private static class TrackedDetails {
		    TemplateSection startSection;
		    String[] startTagLineage;
			ArrayList trackedTags;

			public TrackedDetails(TemplateSection startSection, String[] startTagLineage) {
				super();
				this.startSection = startSection;
				this.startTagLineage = startTagLineage;
			}

			public void track(XMLIndexedTag tag) {
				if (trackedTags == null)
					trackedTags = new ArrayList();
				// Self-closing tags are ignored; a close tag that matches the top of the stack
				// pops it, and any other tag is pushed.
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
				// Debug text showing the start lineage and the unmatched tags.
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

	/**
	 * Tags of one style, from its start tag on, plus its kind code as set in tag().
	 */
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
		 * Returns the first style:name found; a style without one throws.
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

		/**
		 * Raw tag text for each element, in gathered order.
		 */
		public ArrayList getStyleAsStrings() {
			ArrayList list = new ArrayList(styleElements.size());
			for (Iterator it = styleElements.iterator(); it.hasNext();) {
				XMLIndexedTag tag = (XMLIndexedTag) it.next();
				list.add(tag.getTagText());
			}
			return list;
		}

		/**
		 * Returns the live list, so registering it shares the list with this object.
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

    /**
     * Decides whether the paragraph or heading holding a field holds nothing else worth keeping.
     * If so, it returns that element's context and bounds so the caller can skip it. If the
     * windows do not reach the element's start or end and no other content was seen, it throws a
     * RuntimeException.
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
        // History is condensed starting outside a field. Future starts inside one only for tag
        // fields, whose own text still lies ahead. Field text, field end tags and blank text are
        // removed either way.
        future = condenseFields(future, !processingPlainTextField, false);

        OtherContentInfo otherContentFoundInHistory;
        OtherContentInfo otherContentFoundInFuture;

        // Each side is scanned away from the field: history back to the paragraph start, future on
        // to its end.
        otherContentFoundInHistory = findOtherContent(history, field, true);
        otherContentFoundInFuture = findOtherContent(future, field, false);

        // Other content on either side settles the answer. Without it, both bounds must be found,
        // otherwise the window is too small.
        boolean otherContent = otherContentFoundInHistory.otherContentFound || otherContentFoundInFuture.otherContentFound;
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

        // Tags alone found nothing, so the text left in the paragraph is checked for plain content
        // or fields that must stay.
        if (!otherContent) {
            try {
                PlainTextFieldAnalysis plainTextAnalysis = PlainTextFieldAnalysis.analyse(field,
                        currentChunk,
                        history,
                        future,
                        prefix,
                        suffix,
                        plainTextFieldsActive);
                otherContent |= plainTextAnalysis.foundContentToKeep();
            } catch (TemplateParseException e) {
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
            // Walks up from the current context to the nearest paragraph or heading; if none
            // exists, no redundant context is returned.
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

    /**
     * The result of scanning one side: whether other content was found, and the paragraph start or
     * end offset, each -1 when not reached.
     */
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
     * Only tags are checked here; non-blank text left by condenseFields is judged by
     * PlainTextFieldAnalysis. A paragraph boundary of the wrong kind for the direction, such as a
     * start tag ahead of the field or an end tag behind it, counts as other content. Which inline
     * tags may share the paragraph depends on the field's kind, and other field kinds accept any
     * tag.
     */
    private static OtherContentInfo findOtherContent(ODFContentAnalyzer.BufferedElementList elementList, ParsedField field, boolean historical) {
        boolean otherContentFoundInHistory = false;
        long encapsulatingParaOrHeadingStartIdx = -1;
        long encapsulatingParaOrHeadingEndIdx = -1;

        int listSize = elementList.size();
        for (int i = 0; i < listSize && !otherContentFoundInHistory; i++) {
            ODFContentAnalyzer.BufferedElement element = elementList.get(i);
            if (element.isTag) {
                // History stops at the start tag and records its start offset from its end index
                // and length.
                if (isStartTagOf(element.data, "<text:p") || isStartTagOf(element.data, "<text:h")) {
                    if (historical) {
                        encapsulatingParaOrHeadingStartIdx = element.endIdx - element.data.length() + 1;
                        break;
                    } else {
                        otherContentFoundInHistory = true;
                        break;
                    }
                } else if (isEndTagOf(element.data, "</text:p") || isEndTagOf(element.data, "</text:h")) {
                    // Future stops at the end tag and records its end index.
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
                        // Spans, spaces, other section fields, set-variable and barcode fields,
                        // soft page breaks and bookmarks may sit beside a section start; any other
                        // tag keeps the paragraph.
                        continue;
                    }
                    otherContentFoundInHistory = true;
                    break;
                } else if (field.isSectionEnd()) {
                    // Section ends accept the same companions in a different order.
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
                    // Set-variable, no-alternating, barcode and break fields also accept these
                    // companions, but not barcode merge fields.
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
        // otherContentFound is reported for either side, even though the local variable is named
        // for history.
        return new OtherContentInfo(otherContentFoundInHistory, encapsulatingParaOrHeadingStartIdx, encapsulatingParaOrHeadingEndIdx);
    }

    /**
     * Judges the paragraph's text: whether it holds plain content, or plain-text fields that must
     * stay, once the field being handled is set aside.
     */
    private static class PlainTextFieldAnalysis {
        private final boolean foundContentToKeep;

        private PlainTextFieldAnalysis(boolean plainTextFound) {
            foundContentToKeep = plainTextFound;
        }

        public static PlainTextFieldAnalysis analyse(ParsedField field,
                                                     WritableCharArray currentChunk,
                                                     ODFContentAnalyzer.BufferedElementList history,
                                                     ODFContentAnalyzer.BufferedElementList future,
                                                     String prefix,
                                                     String suffix,
                                                     boolean plainTextFieldsActive)
                throws TemplateParseException {

            // History text is put at the front, since history runs newest first, so the collected
            // text reads in document order. Then comes the current chunk, then the future text up
            // to the paragraph's end.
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
                    collectedPlainText.insert(0, elem.data.toString());
                }
            }
            if (currentChunk != null) {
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
            // Both bounds must be in the windows, otherwise this throws; the caller wraps that in
            // a RuntimeException.
            if (historyStartIdx != -1 && futureEndIdx != -1) {
                String content = collectedPlainText.toString();
                // Without plain-text markup, any remaining text at all keeps the paragraph.
                if (!plainTextFieldsActive) {
                    foundContentToKeep = (content.length() > 0);
                } else {
                    if (content.length() > 0) {
                        // ok we have some plain text in the paragraph or heading so focus on the fields
                        // extracted from this content and make sure none of them are the field type that
                        // we are just about to remove.
                        PlainTextFieldCollector collector = new PlainTextFieldCollector(prefix, suffix);
                        // A fresh collector scans the collected text. Content outside fields keeps
                        // the paragraph; otherwise the fields found are checked against what may
                        // sit beside the current field.
                        collector.process(new WritableCharArray(content), 1000L, null, history, future);
                        foundContentToKeep = collector.plainContentFound();
                        if (!foundContentToKeep) {
                            CollectingPlainTextField f;
                            // Section starts and set-variable fields may share the paragraph with
                            // section and set-variable fields and barcode fields; any other
                            // plain-text field keeps the paragraph.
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
                                // Section ends accept the same kinds of companions.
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
                                // Other fields accept only set-variable, barcode, break and
                                // no-alternating fields beside them.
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
     * Reads the key attribute by merge-field kind, then tests the key for the conditional start,
     * else-if and else prefixes.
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

    /**
     * A key counts as a repeat start when it begins with the repeating prefix.
     */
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
     * Matches exactly four break field names.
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

    /**
     * Exact match on the plain-text name of the no-alternating field.
     */
    private static boolean isNoTableRowAlternateField(String fieldName) {
        return "noTableRowAlternate".equals(fieldName);
    }

    /**
     * A key counts as a section end when it begins with the end prefix.
     */
    private static boolean isSectionEnd(String field) {
        return field != null && field.startsWith(FieldParser.DM_SECTION_END_PREFIX);
    }

    /**
     * A tag is a merge field when it starts a database display or a text input.
     */
    private static boolean isMergeFieldTag(WritableCharArray tag) {
        return isStartTagOf(tag, "<text:database-display") || isStartTagOf(tag, "<text:text-input");
    }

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
     * Works on a copy and removes field end tags, any text inside a field, and whitespace-only
     * text. For history, walked newest first, a field end tag means the text that follows is
     * inside the field, until its start tag. For future, a start tag begins the field and its end
     * tag ends it. Field start tags are kept, so findOtherContent can still read their keys.
     */
    private static ODFContentAnalyzer.BufferedElementList condenseFields(ODFContentAnalyzer.BufferedElementList list, boolean insideField, boolean historical) {
        ODFContentAnalyzer.BufferedElementList newList = new ODFContentAnalyzer.BufferedElementList(list);
        Iterator it = newList.iterator();
        while (it.hasNext()) {
            ODFContentAnalyzer.BufferedElement element = (ODFContentAnalyzer.BufferedElement) it.next();
            if (element.isTag) {
                if (isEndTagOf(element.data, "</text:database-display>") ||
                        isEndTagOf(element.data, "</text:text-input")) {
                    insideField = historical;
                    it.remove();
                } else if (isStartTagOf(element.data, "<text:database-display") ||
                        isStartTagOf(element.data, "<text:text-input")) {
                    // A start tag is kept. In future it begins field text; in history it marks the
                    // text before it as outside the field.
                    insideField = !historical;
                } // ignore other tags
            } else {
                boolean removed = false;
                if (insideField) {
                    it.remove();
                    removed = true;
                }
                if (!removed) {
                    // Text outside a field is removed only when it is all whitespace.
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
     * What an image or bookmark name says: whether the image is replaced, which prefix matched,
     * and the default scaling.
     */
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
         * null or an unprefixed name means no replacement. Legacy and default prefixes use the
         * system scaling setting, stretch and QR code use STRETCH, and fit uses FIT;
         * "qrcode_ticket" gives the QR prefix with STRETCH by default.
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
                return new ImageSubstitutionInfo(true, DM_BOOKMARK_QRCODE_PREFIX, ImageScalingDefault.STRETCH);
            } else {
                return new ImageSubstitutionInfo(false, null, null);
            }
        }
    }

}
