package com.lanrarix.template.analysis.openoffice;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.SimpleTemplateRoot;
import com.lanrarix.template.analysis.SimpleTemplateSection;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.list.ListTree;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.WritableCharArray;
import com.lanrarix.util.properties.PropertiesProvider;
import com.lanrarix.util.properties.SimplePropertiesProvider;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ODFHandlerObfImpl extends ODFHandler implements XMLComponentHandler {

  /**
   * Maps a style name to the list of elements that make it up. Registering a name again replaces
   * the earlier list.
   */
  private static class StyleRegistry {
    private HashMap styles = new HashMap();

    public void register(String styleName, List styleElements) {
      styles.put(styleName, styleElements);
    }

    public List getStyle(String name) {
      // Returns null for a name that was never registered.
      return (List) styles.get(name);
    }

    /**
     * Returns null, not an empty array, when nothing is registered, so callers must check for
     * null. Otherwise the result is the toString() of every element of every list, joined. The
     * order follows HashMap iteration, so it is not the order of registration.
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
      char[] result = new char[sb.length()];
      sb.getChars(0, sb.length(), result, 0);
      return result;
    }
  }

  /**
   * Holds two spellings of the same tag, such as the "table:" and "loext:" forms, so one test can
   * match either.
   */
  public static class StringOption {
    private final String opt1;
    private final String opt2;

    public StringOption(String opt1, String opt2) {
      this.opt1 = opt1;
      this.opt2 = opt2;
    }

    /**
     * Throws so that a StringOption is never compared by mistake with a plain String or another
     * option. Do not use it as a key or element in collections that call equals().
     */
    @Override
    public boolean equals(Object obj) {
      throw new IllegalStateException("Use equalsEither() instead");
    }

    /**
     * Matches when the argument equals either spelling exactly. Both spellings must be non-null.
     */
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
  /**
   * Characters that can end a tag name in an opening tag. "<text:s" is also a prefix of
   * "<text:span" and "<text:soft-page-break", so the prefix alone does not identify the tag.
   */
  private static final char[] TAG_OPEN_TEST_SUFFIXES = {' ', '>'};
  private static final String TAG_OFFICE_TEXT_START = "<office:text";
  private static final String TAG_OFFICE_TEXT_END = "</office:text";
  /**
   * Coalesced to "" so the prefix is never null when the property is unset.
   */
  static final String DM_PREFIX = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.field.prefix"),
      "");
  static final String DM_PREFIX_STRIP_PARA_IF_BLANK = StringUtilities.coalesce(DMProperties.getString("lanrarix.analyzer.field.stripParaIfBlank.prefix"),
      "");
  static final String FORM_FIELD_PREFIX = DMProperties.getString("lanrarix.analyzer.formfield.prefix", "fld_");
  private static final boolean FORM_FIELD_PROCESSING_ENABLED = DMProperties.getBoolean("lanrarix.analyzer.formfield.process",
      true);
  private static final String PROP_HTML_INJECT_INTO_TEXTBOXES_ALLOWED = "lanrarix.analyzer.field.templateHtmlInjectLookup.allowInTextbox";
  private static final String PROP_HTML_INJECT_INTO_SHAPES_ALLOWED = "lanrarix.analyzer.field.templateHtmlInjectLookup.allowInShape";
  /**
   * Instance fields like this are read once per handler when it is constructed, not once per
   * class.
   */
  private final boolean propPromoteListNumberingStyleToStylesXml = DMProperties.getBoolean("lanrarix.analyzer.list.numbering.promoteListStylesToStylesXml");
  private static final String IMAGE_SCALE_STRETCH = "stretch";
  private static final String IMAGE_SCALE_FIT = "fit";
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
  private static final int PROPERTY_MAX_STYLE_ELEMENTS = DMProperties.getInt("lanrarix.analyzer.style.elements.max",
      50);
  private static final boolean LOG_ALL_TEMPLATE_ERRORS = DMProperties.getBoolean("lanrarix.analyzer.error.log.all",
      false);
  private static final String CHUNK_MAX_IN_MEM_PROP = "lanrarix.analyzer.chunk.maxInMemory";
  private static final int DM_CHUNK_MAX_IN_MEMORY = DMProperties.getInt("lanrarix.analyzer.chunk.maxInMemory", 4096);
  private static final String PROPERTY_XML_WINDOW = "lanrarix.analyzer.history.size";
  /**
   * No default is passed here, unlike the chunk size above.
   */
  private final int XML_WINDOW = DMProperties.getInt("lanrarix.analyzer.history.size");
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
   * Table tags can appear under either namespace, so they are held as StringOption pairs and
   * tested with equalsEither().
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
  private static final String STYLE_SUFFIX_DERIVED_NO_MASTER_PAGE = "DMNMP";
  private static final String ATTRIBUTE_STYLE_MASTER_PAGE_NAME = "style:master-page-name";
  private static final String PROP_STYLE_UNIQUE_DURING_POPULATION = "lanrarix.analyzer.style.displayName.uniqueDuringPopulation";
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

  private final StyleRegistry styleRegistry = new StyleRegistry();

  /**
   * Kept apart from styleRegistry so that styles derived during analysis do not overwrite the
   * template's own styles.
   */
  private final StyleRegistry derivedStyles = new StyleRegistry();

  private GatheredStyle gatheredStyle;

  private final SectionManager sectionManager = new SectionManager();

  /**
   * Field initializers run in declaration order. Both registries are declared above this line, so
   * the tracker receives the same instances this handler uses, not nulls.
   */
  private XMLContextTracker sectionTracker = new XMLContextTracker(styleRegistry, derivedStyles);

  private List callbackRegistry = new ArrayList();

  private XMLContext xmlContext;

  private boolean hasStylingTable;

  private boolean hasTableWithFields;

  private boolean hasTableWithMergedNonBreakingRows;

  private HashMap tableCellStyles;

  private HashMap skippedParas;

  private long rootTextInsertionIdx;

  private boolean rootTextInsertionIdxOutsidePara;

  private long openingTableOrParaIndex;

  private boolean skipFinalAnalysisValidation;

  // A reference to the analysis result for this template
  private final ODFTemplateAnalysis analysis;

  /**
   * Fixed at construction.
   */
  private final boolean processingStylesDocument;

  private final boolean templateErrorsFatal;

  private final boolean allowPaddedFields;

  private final String plainTextFieldPrefix;

  /**
   * The unescaped prefix as supplied. The non-Orig field holds the XML-escaped form.
   */
  private final String plainTextFieldPrefixOrig;

  private final String plainTextFieldSuffix;

  private final String plainTextFieldSuffixOrig;

  private final int plainTextFieldPrefixLen;

  private final int plainTextFieldSuffixLen;

  private final boolean plainTextMarkupActive;

  private boolean noAlternatingTables;

  private List barcodeFieldList = null;

  private String previousListId;

  private final PlainTextFieldCollector plainTextFieldCollector;

  private final List commentSections = new ArrayList();

  private final ListTree listTree = new ListTree();

  /* this has the current character content which may reference styles which
   * must be moved from the automatic-styles section to the styles section
   */
  private WritableCharArray stylesToTransferToStylesXml;

  private ListStyles listStylesOfInterest;

  public ODFHandlerObfImpl(ODFTemplateAnalysis analysis, boolean processingStylesDocument,
                           boolean treatErrorsAsFatal, String plainTextFieldPrefix,
                           String plainTextFieldSuffix, boolean allowPaddedFields,
                           PropertiesProvider properties)
      throws TemplateParseException {
    super();
    this.analysis = analysis;
    this.processingStylesDocument = processingStylesDocument;
    this.templateErrorsFatal = treatErrorsAsFatal;

    // The parameters are replaced by their sanitised values, so every check and assignment below
    // sees the sanitised text, never the raw argument.
    plainTextFieldPrefix = StringUtilities.sanitise(plainTextFieldPrefix);
    plainTextFieldSuffix = StringUtilities.sanitise(plainTextFieldSuffix);

    this.allowPaddedFields = allowPaddedFields;

    // Emptiness is judged after sanitising.
    boolean prefixSpecified = !StringUtilities.isEmpty(plainTextFieldPrefix);
    boolean suffixSpecified = !StringUtilities.isEmpty(plainTextFieldSuffix);

    // Plain-text markup needs both delimiters or neither, and each must be at least 2 characters
    // long. Any other combination is rejected before any field is assigned.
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

      plainTextFieldPrefixOrig = plainTextFieldPrefix;
      plainTextFieldSuffixOrig = plainTextFieldSuffix;

      // These values are used when encountering text markup, and they are stored
      // escaped
      this.plainTextFieldPrefix = StringUtilities.escapeParsedXmlChars(plainTextFieldPrefix);
      this.plainTextFieldSuffix = StringUtilities.escapeParsedXmlChars(plainTextFieldSuffix);
      plainTextFieldPrefixLen = this.plainTextFieldPrefix.length();
      plainTextFieldSuffixLen = this.plainTextFieldSuffix.length();
      plainTextMarkupActive = true;
      // The collector gets the escaped delimiters, the same ones the handler matches with.
      plainTextFieldCollector = new PlainTextFieldCollector(this.plainTextFieldPrefix, this.plainTextFieldSuffix);
    } else {
      if (suffixSpecified) {
        throw new TemplateParseException("A plain text field suffix has been specified but no prefix");
      }
      // Turn off plain text markup
      plainTextMarkupActive = false;
      plainTextFieldPrefixOrig = null;
      plainTextFieldSuffixOrig = null;
      this.plainTextFieldPrefix = null;
      this.plainTextFieldSuffix = null;
      plainTextFieldPrefixLen = -1;
      plainTextFieldSuffixLen = -1;
      plainTextFieldCollector = null;
    }

    // A null provider is replaced so the lookups below need no null check. The default passed with
    // each lookup comes from DMProperties.
    if (properties == null) {
      properties = new SimplePropertiesProvider();
    }

    // Per-template properties override the global defaults read when the field was initialised.
    // These finals must be assigned here because the defaults are instance fields, not static
    // ones.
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
    sectionManager.startSection(rootSection);
  }

}
