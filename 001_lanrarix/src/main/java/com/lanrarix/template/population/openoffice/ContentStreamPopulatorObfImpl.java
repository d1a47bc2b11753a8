/*
 * Writes a populated copy of an OpenDocument XML stream by walking the section tree of a
 * TemplateAnalysis in document order. A StreamTransferer copies template text through, skips
 * replaced ranges and inserts generated markup at the offsets each section records. processSection
 * dispatches on section type. Fields, images, repeats and variables go through the recursive term
 * resolver processSection(boolean, ...), which steps a PopulationContext into the data and hands
 * each item to a ProcessActivity callback. Sub-templates and HTML are marked by bookmarks and
 * registered in the PopulatedFilesCollection for later merging, while errors either throw or are
 * written into the output. populate closes the streams, so each instance serves one population.
 */
package com.lanrarix.template.population.openoffice;

import com.lanrarix.SystemManager;
import com.lanrarix.document.ImageScalingDefault;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.MasterPageStyleSubTemplateCorrectionSection;
import com.lanrarix.template.analysis.NonSteppingRangeIterator;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.PopulationTemplateCoordinateInjectionSection;
import com.lanrarix.template.analysis.RangeIteratorException;
import com.lanrarix.template.analysis.SimpleHtmlInjectSection;
import com.lanrarix.template.analysis.SimpleTemplateConditionalSection;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.SimpleTemplateListItem;
import com.lanrarix.template.analysis.SimpleTemplatePlainTextSection;
import com.lanrarix.template.analysis.SimpleTemplateReferenceSection;
import com.lanrarix.template.analysis.SimpleTemplateRepeatableSection;
import com.lanrarix.template.analysis.SimpleTemplateRoot;
import com.lanrarix.template.analysis.SimpleTemplateSection;
import com.lanrarix.template.analysis.SimpleTemplateSkipSection;
import com.lanrarix.template.analysis.SimpleTemplateTableCell;
import com.lanrarix.template.analysis.SimpleTemplateTableRow;
import com.lanrarix.template.analysis.SingleLineSubTemplateCorrectionSection;
import com.lanrarix.template.analysis.SteppableRangeIterator;
import com.lanrarix.template.analysis.StyleInsertionSection;
import com.lanrarix.template.analysis.SubTemplateDefaultParagraphStyleSection;
import com.lanrarix.template.analysis.TableCellStyle;
import com.lanrarix.template.analysis.TemplateAnalysis;
import com.lanrarix.template.analysis.TemplateCoordinationSettingSection;
import com.lanrarix.template.analysis.TemplateErrorSection;
import com.lanrarix.template.analysis.TemplateField;
import com.lanrarix.template.analysis.TemplateListSection;
import com.lanrarix.template.analysis.TemplateNamedSection;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TemplateTableColumn;
import com.lanrarix.template.analysis.TextWritableSafeAreas;
import com.lanrarix.template.analysis.barcode.BarcodeException;
import com.lanrarix.template.analysis.list.ListStyle;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.openoffice.FieldParser;
import com.lanrarix.template.analysis.openoffice.expression.LanrarixExpression;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.DataProvisionNotFoundException;
import com.lanrarix.template.population.ImageSupplier;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.template.population.PopulationListResetInfo;
import com.lanrarix.template.population.PopulationTask;
import com.lanrarix.template.population.ReflectiveDataProvider;
import com.lanrarix.template.population.RenderedListTracker;
import com.lanrarix.template.population.TemplateMergeCoordinate;
import com.lanrarix.template.population.render.DataProvisionMetaDataCollector;
import com.lanrarix.template.population.render.FieldDetails;
import com.lanrarix.template.population.render.FieldRenderer;
import com.lanrarix.template.population.render.FieldRendererException;
import com.lanrarix.template.population.render.RenderedField;
import com.lanrarix.template.population.render.RendererRegistry;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateRootContextSupplier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.Base62Util;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.DataProviderUtilities;
import com.lanrarix.util.DefaultDateFormatPropertyValueProcessor;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.ExceptionUtils;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.HtmlUtilities;
import com.lanrarix.util.KeyedFeatureSet;
import com.lanrarix.util.KeyedFeatures;
import com.lanrarix.util.MD5Utilities;
import com.lanrarix.util.MultipleStringReplacer;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.VersionKeyDecoder;
import com.lanrarix.util.WritableCharArray;
import com.lanrarix.util.image.ImageInfoProvider;
import com.lanrarix.util.image.MetafileImageInfo;
import com.lanrarix.util.image.PdfAwareImageInfo;
import com.lanrarix.util.image.SvgAwareImageInfo;
import com.lanrarix.util.pipeline.TaskException;
import com.lanrarix.util.thirdparty.ImageInfo;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.lang.ref.SoftReference;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Takes the analysis of a template, performs substitutions and inserts content
 * from a <code>DataProvider</code> into the content document.
 */
public class ContentStreamPopulatorObfImpl extends ContentStreamPopulator {

    /**
     * A prefix which will be used to locate areas for substitution
     * of content from other templates (sub-templates)
     */
    public static final String DM_BOOKMARK_INSERT_PREFIX = "dmSubT";

    /**
     * When false, substitute and the image substitute skip the template's bookmark start and end
     * markup around a field, so it disappears from the output; when true that markup is streamed
     * through unchanged.
     */
    private static final boolean RETAIN_BOOKMARKS = DMProperties.getBoolean("lanrarix.populator.bookmarks.retain");

    /**
     * Master switch, default true, for newline rewriting in prepareStringForInsertIntoXMLDocument;
     * when false, carriage returns and line feeds in data reach the XML as they are.
     */
    private static final boolean NEWLINE_REPLACE = DMProperties.getBoolean("lanrarix.populator.field.newline.replace",
            true);

    /**
     * When true (the default), runs of two or more spaces and a single leading or trailing space
     * are rewritten as text:s elements, which ODF readers would otherwise collapse.
     */
    private static final boolean REPLACE_MULTIPLE_SPACES = DMProperties.getBoolean(
            "lanrarix.populator.field.spaces.process", true);

    /**
     * When true (default false), every newline form is replaced by the single configured value
     * below instead of the field's paragraph close-and-open sequence; it takes precedence over the
     * per-field rewriting.
     */
    private static final boolean NEWLINE_REPLACE_SPECIFIED_ACTIVE = DMProperties.getBoolean(
            "lanrarix.populator.field.newline.replace.specified.active",
            false);
    /**
     * Replacement text used by NEWLINE_SPECIFIED_REPLACER; read once at class load.
     */
    private static final String NEWLINE_REPLACE_SPECIFIED_VALUE = DMProperties
            .getString("lanrarix.populator.field.newline.replace.specified.value");

    /**
     * Maps the three newline forms, CR LF, CR and LF, to the same configured value.
     */
    private static final MultipleStringReplacer NEWLINE_SPECIFIED_REPLACER = new MultipleStringReplacer(new String[][]{
    {"\r\n", NEWLINE_REPLACE_SPECIFIED_VALUE}, {"\r", NEWLINE_REPLACE_SPECIFIED_VALUE},
            {"\n", NEWLINE_REPLACE_SPECIFIED_VALUE}});

    /**
     * Shared by all instances and threads: maps a paragraph open sequence to a SoftReference of
     * the MultipleStringReplacer built for it, so the garbage collector may drop entries under
     * memory pressure and they are rebuilt on demand; get and put are synchronized on the map
     * itself.
     */
    private static final HashMap NEWLINE_REPLACER_CACHE = new HashMap();

    private static final String PROPERTY_MEM_DEFERRED_WRITE_THREHSOLD_WARN = "lanrarix.populator.deferredwrite.threshold.warn";
    /**
     * A cell with fields whose template length exceeds this value is still buffered in memory, but
     * a warning naming the property is logged.
     */
    private static final int IN_MEMORY_DEFERRED_WRITE_THRESHOLD_WARN = DMProperties
            .getInt(PROPERTY_MEM_DEFERRED_WRITE_THREHSOLD_WARN);

    private static final String PROPERTY_MEM_DEFERRED_WRITE_THREHSOLD_ABORT = "lanrarix.populator.deferredwrite.threshold.abort";
    /**
     * A cell with fields whose template length exceeds this value aborts population with an
     * IllegalStateException, because its whole content would be buffered in a CharArrayWriter
     * sized to that length.
     */
    private static final int IN_MEMORY_DEFERRED_WRITE_THRESHOLD_ABORT = DMProperties
            .getInt(PROPERTY_MEM_DEFERRED_WRITE_THREHSOLD_ABORT);

    /**
     * Configured limit, default 10 and capped at 30 by Math.min, so a configured 50 becomes 30;
     * errorCount counts footnotes, and once it reaches this value later errors write only the
     * <<field>> marker without a message.
     */
    private static final int PROPERTY_MAX_ERRORS = Math.min(DMProperties.getInt("lanrarix.populator.error.maxErrors",
            10), 30);

    private static final String PROPERTY_NAME_MAX_POP_DEPTH = "lanrarix.populator.depth.max";

    /**
     * Depth at which the recursive term resolver stops with a "Recursed too deep" error and
     * returns null, default 100; each variable expansion or step into data adds one level.
     */
    private static final int PROPERTY_MAX_POPULATION_DEPTH = DMProperties.getInt(PROPERTY_NAME_MAX_POP_DEPTH, 100);

    /**
     * When true (default), an empty text:s element is written just before each insertion bookmark
     * for sub-templates and injected HTML.
     */
    private static final boolean PROPERTY_INSERT_MAGIC_SPACE = DMProperties.getBoolean(
            "lanrarix.populator.merge.insertMagicSpace", true);

    /**
     * Prefix of the per-step temporary variables created for repeating sections, default "$i",
     * giving $i1, $i2 and so on up to the step size.
     */
    private static final String PROPERTY_REPEATING_STEP_VARIABLE_PREFIX = DMProperties.getString(
            "lanrarix.analyzer.repeating.variablePrefix",
            "$i");

    /**
     * Prefix and suffix wrapped around the field text in the RuntimeException message when
     * population errors are fatal.
     */
    private static final String PROPERTY_FIELD_PREFIX = DMProperties.getString("lanrarix.analyzer.field.plainText.prefix");

    private static final String PROPERTY_FIELD_SUFFIX = DMProperties.getString("lanrarix.analyzer.field.plainText.suffix");

    /**
     * When true (default), HtmlUtilities.injectHtmlIntoBody adds HTML_INJECT_STRING to the body of
     * the looked-up HTML before it is saved for insertion.
     */
    private static final boolean HTML_INJECTION_INSERT_DUMMY_PARA = DMProperties.getBoolean(
            "lanrarix.populator.html.injection.insertDummyPara", true);

    /**
     * Passed as the prefix key when the HTML file is registered with populatedFilesCollector, and
     * also used as the text of the dummy paragraph.
     */
    private static final String HTML_INJECT_PREFIX_KEY = "repairme";
    private static final String HTML_INJECT_STRING = "<p>" + HTML_INJECT_PREFIX_KEY + "</p>";

    /**
     * Tag letters recognised by PATTERN_HTML_MARKUP and writeStyledString; both cases are accepted
     * for bold, italic and underline.
     */
    private static final char HTML_CHAR_BOLD = 'B';

    private static final char HTML_CHAR_BOLD_LC = 'b';

    private static final char HTML_CHAR_ITALICS = 'I';

    private static final char HTML_CHAR_ITALICS_LC = 'i';

    private static final char HTML_CHAR_UNDERLINE = 'U';

    private static final char HTML_CHAR_UNDERLINE_LC = 'u';

    /**
     * Matches a simple tag such as <b>, </I> or <u> made of one or more of the six letters;
     * writeStyledString looks only at the first letter after the '<' or '/', so "<bi>" opens bold
     * alone.
     */
    private static final Pattern PATTERN_HTML_MARKUP = Pattern.compile("</{0,1}[" + HTML_CHAR_BOLD + HTML_CHAR_BOLD_LC
            + HTML_CHAR_ITALICS + HTML_CHAR_ITALICS_LC + HTML_CHAR_UNDERLINE + HTML_CHAR_UNDERLINE_LC + "]+>");

    /**
     * Matches a bgcolor tag at the very start of a value, such as <BGCOLOR = "#c0c0c0"/>, with
     * letters in either case, optional spaces round '=' and an optional self-closing slash;
     * extractTableBgColour strips it and records the colour.
     */
    private static final Pattern HTML_TABLE_CELL_BG_COLOUR = Pattern
            .compile("^<[Bb][Gg][Cc][Oo][Ll][Oo][Rr]\\s*=\\s*\"#[A-z0-9]+\"\\s*[/]{0,1}>");

    private static final String PROPERTY_BAD_CHAR_FILTER = "lanrarix.populator.data.filter.badCharFilter";
    /**
     * Regular expression read from the property; its matches are removed from prepared text as the
     * last preparation step.
     */
    private final String badCharFilterRegex = DMProperties.getString(PROPERTY_BAD_CHAR_FILTER);
    /**
     * Compiled form of badCharFilterRegex, or null when the property is blank or fails to compile,
     * in which case no filtering happens.
     */
    private final Pattern badCharFilter;

    /**
     * Pieces of a text:a hyperlink, written by substitute as prefix, escaped target, infix,
     * display text and suffix in that order.
     */
    private static final char[] HYPERLINK_PREFIX = "<text:a xlink:type=\"simple\" xlink:href=\"".toCharArray();
    private static final char[] HYPERLINK_INFIX = "\" office:name=\"dmlink\">".toCharArray();
    private static final char[] HYPERLINK_SUFFIX = "</text:a>".toCharArray();

    /**
     * Section tree and character offsets of the template; every streamTo and skipTo position used
     * during population comes from it.
     */
    private final TemplateAnalysis analysis;
    private final DataProvider dataProvider;
    /**
     * True while populating the styles stream: error footnotes are then not written and the
     * zero-coordinated-documents check is skipped.
     */
    private final boolean processingStylesDocument;
    /**
     * Created fresh by populate; gathers pictures, population variables, list styles and the
     * errors flag returned to the caller.
     */
    private ODFPopulationInformation populationInfo;
    /**
     * Reads the template and writes the output, both as UTF-8; writes go to its current writer,
     * which pushWriter and popWriter swap for table cell buffering and style diversion.
     */
    private final StreamTransferer streamTransferer;
    /**
     * Static and shared by all instances, added to the time and hash code in image file names;
     * being a short it wraps from 32767 to -32768.
     */
    private static short counter = 0;
    /**
     * Non-null only from the automatic styles section until populate writes the derived cell
     * styles and then the buffered body.
     */
    private DivertedWriter divertedWriter;
    /**
     * Collects derived table cell styles while the body is diverted, so they can be written into
     * the automatic styles section afterwards.
     */
    private DynamicStyleManager dynaStyles = new DynamicStyleManager();
    /**
     * Created at the first cell containing fields; holds background colours supplied by renderers
     * or bgcolor markup until the cell's style is derived.
     */
    private DeferredTableCellWriterManager deferredTableCellWriterManager;
    /**
     * Image inspector chain, created on the first dynamic image and reused for later ones.
     */
    private ImageInfoProvider imageInfo;
    private final RendererRegistry rendererRegistry;
    /**
     * Identifies the template being populated; used to resolve sub-template contexts, to detect
     * circular references and to answer $templateName, $templatePath and $templateFolder.
     */
    private final TemplateIdentifier currentTemplateId;
    /**
     * Position of this template in the merge: x and y coordinates, the lineage of calling
     * templates and coordinator flags; stepInto produces the child coordinates passed to
     * sub-template tasks.
     */
    private final TemplateMergeCoordinate templateMergeCoords;
    /**
     * When true handleError throws a RuntimeException; otherwise the error is written into the
     * document and population continues.
     */
    private final boolean populationErrorsFatal;
    private final TemplateStore templateStore;
    private final ImageSupplier imageSupplier;
    private final ImageScalingDefault imageScalingDefault;
    /**
     * Fallback scaling mode from system properties, never SYSTEM_SETTINGS; consulted only when
     * both the image and the task default say SYSTEM_SETTINGS.
     */
    private final ImageScalingDefault SystemImageScalingDefault = getSystemImageScalingDefault();
    private final PopulatedFilesCollection populatedFilesCollector;
    private final ConversionFormat[] requestedFormats;
    private final boolean processStringMarkup;
    /**
     * Seeds the PopulationContext that populate creates when no context is supplied.
     */
    private final Map startingPopulationVariables;
    /**
     * May be null; collects list styles derived by numbering resets, which are written into later
     * style insertion sections and returned in the population information.
     */
    private final ListStyles listStylesOfInterest;

    /**
     * Counts footnotes written so far; gives each its id and label number and is compared with
     * PROPERTY_MAX_ERRORS.
     */
    private int errorCount = 0;
    /**
     * Set by any handled error, including one propagated from a sub-template task, and reported
     * through populationInfo.
     */
    private boolean errorsDetected = false;

    /**
     * Per-instance suffix that makes image frame names distinct; increases by one per generated
     * name.
     */
    private int imageUniquerCounter = 0;

    /**
     * Maps original list ids to the renamed ids created when numbering resets; created on the
     * first reset if none was passed in, and handed on to sub-template tasks.
     */
    private PopulationListResetInfo listResetInfo;

    /**
     * Ids of lists already written and the most recent styled list per level; shared with
     * sub-template tasks so list continuation works across templates.
     */
    private RenderedListTracker renderedListIds;

    /**
     * Built-in $variables; getVariable and getVariableValue match them by name, and setVariable
     * refuses to assign those whose canBeOverridden is false.
     */
    private static final TemplateVariable VARIABLE_TOP = new TemplateVariable("top", false, true);
    private static final TemplateVariable VARIABLE_ROOT = new TemplateVariable("root", false, true);
    static final TemplateVariable VARIABLE_THIS = new TemplateVariable("this", false, true);
    private static final TemplateVariable VARIABLE_CURRENT = new TemplateVariable("current", false, true);
    private static final TemplateVariable VARIABLE_PARENT = new TemplateVariable("parent", false, true);
    private static final TemplateVariable VARIABLE_IDX = new TemplateVariable("idx", false);
    private static final TemplateVariable VARIABLE_NUM = new TemplateVariable("num", false);
    private static final TemplateVariable VARIABLE_ITEMIDX = new TemplateVariable("itemidx", false);
    private static final TemplateVariable VARIABLE_ITEMNUM = new TemplateVariable("itemnum", false);
    private static final TemplateVariable VARIABLE_SIZE = new TemplateVariable("size", false);
    private static final TemplateVariable VARIABLE_ROWNUM = new TemplateVariable("rownum", false);
    private static final TemplateVariable VARIABLE_ROWIDX = new TemplateVariable("rowidx", false);
    private static final TemplateVariable VARIABLE_NEWLINE = new TemplateVariable("nl", true);
    private static final TemplateVariable VARIABLE_NOW_MS = new TemplateVariable("nowMS", true);
    private static final TemplateVariable VARIABLE_NOW_UTC = new TemplateVariable("nowUTC", true);

    /**
     * SimpleDateFormat pattern for $nowUTC, also returned as the value of $nowUTCFormat; static,
     * so it is set before the instance field startTimeGMTDateString is computed.
     */
    private static final String NOW_UTC_FORMAT_STRING = DMProperties
            .getString("lanrarix.renderer.dateDefaultNowUTCFormat",
                    DefaultDateFormatPropertyValueProcessor.getInstance());

    private static final TemplateVariable VARIABLE_NOW_UTC_FORMAT = new TemplateVariable("nowUTCFormat", true);
    private static final TemplateVariable VARIABLE_QUOTE_PLAIN = new TemplateVariable("quot", true);

    private static final TemplateVariable VARIABLE_TEMPLATE_NAME = new TemplateVariable("templateName", true);
    private static final TemplateVariable VARIABLE_TEMPLATE_PATH = new TemplateVariable("templatePath", true);
    private static final TemplateVariable VARIABLE_TEMPLATE_FOLDER = new TemplateVariable("templateFolder", true);

    /**
     * Registry of the built-in names, filled by the static block below; containsVariableName,
     * getByName and isOverridableVariable are queried against it.
     */
    static TemplateVariablesMap BUILT_IN_VARIABLES = new TemplateVariablesMap();

    static {
        BUILT_IN_VARIABLES.add(VARIABLE_TOP);
        BUILT_IN_VARIABLES.add(VARIABLE_ROOT);
        BUILT_IN_VARIABLES.add(VARIABLE_THIS);
        BUILT_IN_VARIABLES.add(VARIABLE_CURRENT);
        BUILT_IN_VARIABLES.add(VARIABLE_PARENT);
        BUILT_IN_VARIABLES.add(VARIABLE_IDX);
        BUILT_IN_VARIABLES.add(VARIABLE_NUM);
        BUILT_IN_VARIABLES.add(VARIABLE_ITEMNUM);
        BUILT_IN_VARIABLES.add(VARIABLE_ITEMIDX);
        BUILT_IN_VARIABLES.add(VARIABLE_SIZE);
        BUILT_IN_VARIABLES.add(VARIABLE_ROWNUM);
        BUILT_IN_VARIABLES.add(VARIABLE_ROWIDX);
        BUILT_IN_VARIABLES.add(VARIABLE_NEWLINE);
        BUILT_IN_VARIABLES.add(VARIABLE_NOW_MS);
        BUILT_IN_VARIABLES.add(VARIABLE_NOW_UTC);
        BUILT_IN_VARIABLES.add(VARIABLE_NOW_UTC_FORMAT);
        BUILT_IN_VARIABLES.add(VARIABLE_QUOTE_PLAIN);
        BUILT_IN_VARIABLES.add(VARIABLE_TEMPLATE_NAME);
        BUILT_IN_VARIABLES.add(VARIABLE_TEMPLATE_PATH);
        BUILT_IN_VARIABLES.add(VARIABLE_TEMPLATE_FOLDER);
    }

    /**
     * When true (default), the first item of each step also defines shorthand variables such as
     * $idx1 that point at $i1's $idx.
     */
    private static final boolean PROPERTY_CREATE_SHORTHAND_VARIABLES =
            DMProperties.getBoolean("lanrarix.analyzer.createShorthandVars", true);

    /**
     * Bases for the shorthand variables: with a step size of 2, $idx1, $num1, $itemidx1, $itemnum1
     * and the same four ending in 2 are defined.
     */
    private static TemplateVariable[] SHORTHAND_VARIABLES = new TemplateVariable[]{VARIABLE_IDX, VARIABLE_NUM,
    VARIABLE_ITEMIDX, VARIABLE_ITEMNUM};

    /**
     * Definition given to each step variable $iN; deReferenceTempVariablesAndSet recognises a temp
     * variable whose single term's full text equals it.
     */
    private static final String TEMP_STEP_VARIABLE_LOOKUP_REFERENCES = "$" + VARIABLE_THIS;

    /**
     * Evaluated once at class load; when false, substitute blanks every field value before
     * rendering.
     */
    private static final boolean HASH_FOR_SENSITIVE_CLASSES_OK = md5sForSensitiveClassesOk(Boolean.TRUE);

    /**
     * Text style applied by span wrappers when a renderer or <b> markup asks for bold; its
     * definition is written once into the automatic styles by writeStaticStyles.
     */
    private static final String SPAN_FONT_STYLE_BOLD_NAME = "FontBoldDM";
    private static final String SPAN_FONT_STYLE_BOLD = "<style:style style:name=\""
            + SPAN_FONT_STYLE_BOLD_NAME
            + "\" style:family=\"text\"><style:text-properties "
            + "fo:font-weight=\"bold\" style:font-weight-asian=\"bold\"/></style:style>";
    private static final char[] SPAN_FONT_STYLE_BOLD_NAME_REF_OPEN = ("<text:span text:style-name=\""
            + SPAN_FONT_STYLE_BOLD_NAME + "\">").toCharArray();
    private static final char[] SPAN_FONT_STYLE_BOLD_NAME_REF_CLOSE = "</text:span>".toCharArray();

    /**
     * Italic counterpart of the bold style, used in the same way for renderer italic and <i>
     * markup.
     */
    private static final String SPAN_FONT_STYLE_ITALIC_NAME = "FontItalicDM";
    private static final String SPAN_FONT_STYLE_ITALIC = "<style:style style:name=\""
            + SPAN_FONT_STYLE_ITALIC_NAME
            + "\" style:family=\"text\"><style:text-properties"
            + " fo:font-style=\"italic\" style:font-style-asian=\"italic\" style:font-style-complex=\"italic\"/>"
            + "</style:style>";
    private static final char[] SPAN_FONT_STYLE_ITALIC_NAME_REF_OPEN = ("<text:span text:style-name=\""
            + SPAN_FONT_STYLE_ITALIC_NAME + "\">").toCharArray();
    private static final char[] SPAN_FONT_STYLE_ITALIC_NAME_REF_CLOSE = "</text:span>".toCharArray();

    /**
     * Underline counterpart, used for renderer underline and <u> markup.
     */
    private static final String SPAN_FONT_STYLE_UNDERLINE_NAME = "FontUnderlineDM";
    private static final String SPAN_FONT_STYLE_UNDERLINE = "<style:style style:name=\""
            + SPAN_FONT_STYLE_UNDERLINE_NAME
            + "\" style:family=\"text\">" + "<style:text-properties style:text-underline-style=\"solid\" "
            + "style:text-underline-width=\"auto\" style:text-underline-color=\"font-color\"/>" + "</style:style>";
    private static final char[] SPAN_FONT_STYLE_UNDERLINE_NAME_REF_OPEN = ("<text:span text:style-name=\""
            + SPAN_FONT_STYLE_UNDERLINE_NAME + "\">").toCharArray();
    private static final char[] SPAN_FONT_STYLE_UNDERLINE_NAME_REF_CLOSE = "</text:span>".toCharArray();

    /**
     * The three span style definitions concatenated, so writeStaticStyles emits them in one write.
     */
    private static final char[] SPAN_FONT_STYLES_RENDERER_ALL = (SPAN_FONT_STYLE_BOLD + SPAN_FONT_STYLE_ITALIC + SPAN_FONT_STYLE_UNDERLINE)
            .toCharArray();

    /**
     * Paragraph style with a page break after it; PARAGRAPH_PAGE_BREAK is an empty paragraph using
     * it, written in place of page break fields.
     */
    private static final String STYLE_PARAGRAPH_PAGE_BREAK_AFTER_NAME = "DMPageBreakAfter";

    private static final char[] STYLE_PARAGRAPH_PAGE_BREAK_AFTER = ("<style:style style:name=\""
            + STYLE_PARAGRAPH_PAGE_BREAK_AFTER_NAME + "\" style:family=\"paragraph\" "
            + "style:parent-style-name=\"Standard\">"
            + "<style:paragraph-properties fo:break-after=\"page\"/></style:style>").toCharArray();

    private static final char[] PARAGRAPH_PAGE_BREAK = ("<text:p text:style-name=\""
            + STYLE_PARAGRAPH_PAGE_BREAK_AFTER_NAME + "\"/>").toCharArray();

    /**
     * Column-break counterpart of the page break style, written in place of column break fields.
     */
    private static final String STYLE_PARAGRAPH_COLUMN_BREAK_AFTER_NAME = "DMColumnBreakAfter";

    private static final char[] STYLE_PARAGRAPH_COLUMN_BREAK_AFTER = ("<style:style style:name=\""
            + STYLE_PARAGRAPH_COLUMN_BREAK_AFTER_NAME + "\" style:family=\"paragraph\" "
            + "style:parent-style-name=\"Standard\">"
            + "<style:paragraph-properties fo:break-after=\"column\"/></style:style>").toCharArray();

    private static final char[] PARAGRAPH_COLUMN_BREAK = ("<text:p text:style-name=\""
            + STYLE_PARAGRAPH_COLUMN_BREAK_AFTER_NAME + "\"/>").toCharArray();

    /**
     * Colour of template error text, read from a property with a fixed default.
     */
    private static final String FOOTNOTE_ERROR_COLOUR_PROPERTY = DMProperties
            .getString("lanrarix.populator.error.footnote.colour", "#ff0000");

    private static final String SPAN_FONT_STYLE_TEMPLATE_ERROR_NAME = "TemplateErrorDM";
    /**
     * Bold text style in the error colour, defined in the automatic styles by writeStaticStyles
     * and applied around every error written into the document.
     */
    private static final char[] SPAN_FONT_STYLE_TEMPLATE_ERROR = (
            "<style:style style:name=\""
                    + SPAN_FONT_STYLE_TEMPLATE_ERROR_NAME
                    + "\" style:family=\"text\">"
                    + "<style:text-properties fo:color=\""
                    + FOOTNOTE_ERROR_COLOUR_PROPERTY
                    + "\" "
                    + "fo:font-weight=\"bold\" style:font-weight-asian=\"bold\" style:font-weight-complex=\"bold\"/>"
                    + "</style:style>").toCharArray();
    private static final String SPAN_FONT_STYLE_TEMPLATE_ERROR_NAME_REF_OPEN = "<text:span text:style-name=\""
            + SPAN_FONT_STYLE_TEMPLATE_ERROR_NAME + "\">";
    private static final String SPAN_FONT_STYLE_TEMPLATE_ERROR_NAME_REF_CLOSE = "</text:span>";

    /**
     * Bookmark start and end markup; an empty bookmark with a generated name marks where
     * sub-template or HTML content is merged later.
     */
    private static final char[] BOOKMARK_START_OPEN = "<text:bookmark-start text:name=\"".toCharArray();
    private static final char[] BOOKMARK_START_CLOSE = "\"/>".toCharArray();
    private static final char[] BOOKMARK_END_OPEN = "<text:bookmark-end text:name=\"".toCharArray();
    private static final char[] BOOKMARK_END_CLOSE = "\"/>".toCharArray();

    /**
     * Values longer than this many characters are written in chunks, each ending the paragraph and
     * opening a new one when the field supplies those sequences.
     */
    private static final int MAX_CHUNK_SIZE = 65535;
    /**
     * How far back from the chunk limit the cut search looks: from index 65535 down to 64536,
     * first for a newline, then for a space.
     */
    private static final int MAX_CUTOFF_DIFF = 1000;

    /**
     * Captured once per instance so $nowMS and $nowUTC give the same time throughout one
     * population.
     */
    private final long startTimeMillis = System.currentTimeMillis();

    private final String startTimeGMTDateString = getStartTimeGMTString(startTimeMillis);

    /**
     * Creates an Object ready to populate the content stream from an <code>InputStream</code>. This
     * class controls the closing of the streams used.
     * 
     * @param in the stream to read the document in from.
     * @param out the stream to write the document out to.
     * @param analysis the analysis of the document.
     * @param dataProvider the data used for substitutions
     */
    public ContentStreamPopulatorObfImpl(InputStream in, OutputStream out, TemplateAnalysis analysis,
            DataProvider dataProvider, RendererRegistry rendererRegistry, boolean processingStylesDocument,
            PopulatedFilesCollection populatedFilesCollector, TemplateIdentifier currentTemplateId,
            TemplateMergeCoordinate templateMergeCoords, boolean populationErrorsFatal,
            TemplateStore templateStore, ImageSupplier imageSupplier, ImageScalingDefault imageScalingDefault,
            ConversionFormat[] requestedFormats, boolean processStringMarkup, Map startingPopulationVariables,
            ListStyles listStylesOfInterest, RenderedListTracker renderedListIds, PopulationListResetInfo listResetInfo) {

        // Stores collaborators; the only work done here is wrapping the streams, defaulting the
        // registry and tracker, and compiling the bad character filter.
        this.analysis = analysis;
        this.dataProvider = dataProvider;

        this.streamTransferer = new StreamTransferer(new InputStreamReader(in, Charset.forName("UTF-8")),
                new OutputStreamWriter(out, Charset.forName("UTF-8")));

        // A null registry becomes an empty one, so renderer lookups need no null check.
        this.rendererRegistry = (rendererRegistry == null) ? new RendererRegistry() : rendererRegistry;
        this.processingStylesDocument = processingStylesDocument;
        this.populatedFilesCollector = populatedFilesCollector;
        this.currentTemplateId = currentTemplateId;
        this.templateMergeCoords = templateMergeCoords;
        this.populationErrorsFatal = populationErrorsFatal;
        this.templateStore = templateStore;
        this.imageSupplier = imageSupplier;
        this.imageScalingDefault = imageScalingDefault;
        // A blank or missing property leaves the filter off.
        if (badCharFilterRegex != null && !"".equals(badCharFilterRegex.trim())) {
            Pattern p = null;
            try {
                p = Pattern.compile(badCharFilterRegex);
            } catch (PatternSyntaxException e) {
                // An invalid pattern is logged and disables the filter instead of failing
                // construction.
                log.error("Bad pattern for property [" + PROPERTY_BAD_CHAR_FILTER + "] value=[" + badCharFilterRegex
                        + "]." + "  Filter disabled.", e);
            }
            badCharFilter = p;
        } else {
            badCharFilter = null;
        }
        this.requestedFormats = requestedFormats;
        this.processStringMarkup = processStringMarkup;
        this.startingPopulationVariables = startingPopulationVariables;
        this.listStylesOfInterest = listStylesOfInterest;
        // A null tracker becomes a fresh one, so list bookkeeping starts empty for a top-level
        // template.
        this.renderedListIds = renderedListIds == null ? new RenderedListTracker() : renderedListIds;
        this.listResetInfo = listResetInfo;
    }

    /**
     * Populate the stream.
     * 
     * @param currentContext the current <code>PopulationContext</code>. If this is
     *        <code>null</code> (ie no sub-context) then one will be created from the
     *        <code>DataProvider</code> given in the constructor. This will default to the top
     *        level.
     * @throws IOException if any IO exceptions occur in reading in the content document or writing
     *         out the populated document.
     * @return the new PopulationInformation resulting from the document population.
     */
    public ODFPopulationInformation populate(PopulationContext currentContext) throws IOException {
        // Runs the whole population in one pass over the stream; the finally block closes the
        // streams and clears the collector even when an exception escapes.
        try {
            this.populationInfo = new ODFPopulationInformation();

            // An analysis with template errors is not populated: only the children of the first
            // section are walked, writing error markers, and no data is read.
            if (analysis.hasTemplateErrors()) {
                processErrors(analysis.getSections()[0].getSubSections());
            } else {
                // With no supplied context, population starts at the top of the DataProvider with
                // the starting variables.
                if (currentContext == null) {
                    currentContext = new PopulationContext(dataProvider, startingPopulationVariables);
                }
                processSections(analysis.getSections(), currentContext);
                // Returns the variables left in the context so a caller can pass them on.
                populationInfo.setPopulationVariables(currentContext.populationVariables);
            }

            if (divertedWriter != null) {
                // swap back writers and write the derived styles ahead of the diverted content
                streamTransferer.popWriter();
                // Derived styles are known only after the body has been processed; writing them
                // here places them inside the automatic styles element, where the real writer was
                // left when the diversion began.
                dynaStyles.writeStyles(streamTransferer);
                // The buffered body follows the styles, and close then deletes its temporary file.
                divertedWriter.writeDivertedContent(streamTransferer.getWriter());
                divertedWriter.close();
                divertedWriter = null;
            }

            // copy the doc between the sections.
            streamTransferer.streamTo(analysis.getLength());

            // check for more and write out
            long readExtra = streamTransferer.streamToEnd();
            // A non-zero count means the template stream held more than the analysis covered; it
            // is logged as a warning, not treated as an error.
            if (readExtra != 0) {
                log.warn("Extra data in template after analysis, bytes:" + readExtra);
            }

            streamTransferer.flush();

            // Errors from this template and from sub-templates it merged are reported together.
            populationInfo.setErrorsDetected(errorsDetected);
            populationInfo.setListStyles(listStylesOfInterest);

            return populationInfo;

        } finally {
            StreamTransferer.cleanup(streamTransferer);
            // Cleared so failure state from this population cannot be seen by whatever runs next
            // on this collector.
            DataProvisionMetaDataCollector.clear();
        }
    }

    /**
     * Process document errors.
     */
    private void processErrors(TemplateSection[] sections) throws IOException {
        // Copies the template through unchanged except at TemplateErrorSection entries, whose
        // original text is replaced by an error marker; the automatic styles section also gets the
        // static styles so the error style exists.
        TemplateErrorSection errorSection = null;
        for (int i = 0; i < sections.length; i++) {
            if (!(sections[i] instanceof TemplateErrorSection)) {
                if (sections[i] instanceof StyleInsertionSection
                        && ((StyleInsertionSection)sections[i]).isAutomaticStylesSection()) {
                    streamTransferer.streamTo(sections[i].getEndIndex() + 1);
                    writeStaticStyles(sections[i]);
                } else {
                    streamTransferer.streamTo(sections[i].getEndIndex() + 1);
                }
            } else {
                // Output is copied up to the start of the bad text, the error is written, and the
                // bad text itself is skipped.
                errorSection = (TemplateErrorSection)sections[i];
                streamTransferer.streamTo(errorSection.getStartIndex());
                if (errorSection.isOutsideParagraph()) {
                }
                handleError(errorSection);
                if (errorSection.isOutsideParagraph()) {
                }
                streamTransferer.skipTo(errorSection.getEndIndex() + 1);
            }

        }
    }

    /**
     * Processes sibling sections in order and reports whether any made a substitution; a null
     * array yields false.
     */
    private boolean processSections(TemplateSection[] sections, PopulationContext populationContext) throws IOException {

        boolean substitutionsMade = false;
        if (sections == null) {
            return substitutionsMade;
        }

        // A fresh status per sibling list scopes an if/else-if/else chain to one level; nested
        // chains get their own status.
        ConditionalSectionStatus ccStatus = new ConditionalSectionStatus();

        for (int i = 0; i < sections.length; i++) {
            // Every sibling is processed; |= keeps the result true once any sibling returns true.
            substitutionsMade |= processSection(sections[i], populationContext, ccStatus);
        }

        return substitutionsMade;
    }

    /**
     * Carries, across siblings, whether a conditional chain is still looking for its first true
     * branch.
     */
    private static class ConditionalSectionStatus {
        private boolean stillEvaluatingConditions; /* used to process conditional sections */
    }

    /**
     * Central dispatcher: moves the stream to a section, decides by type whether to copy, skip or
     * replace it, and returns true when a substitution was made. Some checks fall through to later
     * ones, so one section can be handled by more than one branch, for example a condition that
     * passes and is then processed as a container.
     */
    private boolean processSection(TemplateSection section, PopulationContext populationContext,
            ConditionalSectionStatus ccStatus) throws IOException {

        // Cleared per section so a data failure recorded earlier is not reported against this one;
        // the checks below read the collector.
        DataProvisionMetaDataCollector.clear();

        boolean substitutionsMade = false;

        if (section instanceof SimpleTemplateRoot) {
            boolean substitutions = false;
            if (DataProvisionMetaDataCollector.hasFailed()) {
                handleError(section);
            } else {
                substitutions = processSections(section.getSubSections(), populationContext);
            }

            // creation of a coordinator template and nothing else will cause zero documents to
            // be created at end of processing, so add an error:
            if (!processingStylesDocument && !errorsDetected && this.templateMergeCoords != null
                    && templateMergeCoords.isCoordinatorTemplate() && templateMergeCoords.getXCoord() == 0
                    && templateMergeCoords.getYCoord() == 0 && templateMergeCoords.getChildren() == null) {
                // An empty plain-text section whose end is one before its start gives handleError
                // a zero-length anchor at the current position.
                SimpleTemplateSection errorSection = new SimpleTemplatePlainTextSection("");
                errorSection.setStartIndex(streamTransferer.getCurrentPosition());
                errorSection.setEndIndex(streamTransferer.getCurrentPosition() - 1);
                handleError("Coordinator", "Processing created zero coordinated documents", null,
                        new String[]{"make sure coordination always creates a document"}, errorSection);

            }
            // Root sections return here, so none of the type checks below apply to them.
            return substitutions;
            
        } else if (section instanceof SimpleTemplateSkipSection) {
            // just skip it
            streamTransferer.streamTo(section.getStartIndex());
            // The template text of a skip section is dropped from the output.
            streamTransferer.skipTo(section.getEndIndex() + 1);
            return substitutionsMade;
            
        } else if (section instanceof TemplateTableColumn) {
            // just skip it
            streamTransferer.streamTo(section.getEndIndex() + 1);
            return substitutionsMade;
            
        } else if (section.getParsedFieldDetails() != null && section.getParsedFieldDetails().isBreakField()) {
            // The break field's own text is removed; a break paragraph may be written in its
            // place.
            streamTransferer.streamTo(section.getStartIndex());
            streamTransferer.skipTo(section.getEndIndex() + 1);
            // Item number equals size on the last item of the enclosing repeat, for example item 3
            // of 3.
            boolean isLast = (populationContext.getItemNumber() == populationContext.getSize());

            // Equivalent to !isLast || !isBreakFieldNotLast(): a break marked not-last is omitted
            // after the final item, so 3 items produce 2 breaks; otherwise every item gets one.
            if (!isLast || (isLast && !section.getParsedFieldDetails().isBreakFieldNotLast())) {
                if (section.getParsedFieldDetails().isPageBreak()) {
                    streamTransferer.write(PARAGRAPH_PAGE_BREAK);
                } else if (section.getParsedFieldDetails().isColumnBreak()) {
                    streamTransferer.write(PARAGRAPH_COLUMN_BREAK);
                } else {
                    throw new IllegalStateException("Unknown break type");
                }
            }
            return substitutionsMade;
        }

        // A nested, uncoordinated sub-template (y above 0) that may take a blank lead paragraph
        // gets an empty Standard paragraph before this section, reported by
        // injectedLeadingParaForMasterStyles; there is no return, so later checks still see the
        // section.
        if (section instanceof MasterPageStyleSubTemplateCorrectionSection && templateMergeCoords != null
                && !templateMergeCoords.isBeingCoordinated() && templateMergeCoords.getYCoord() > 0
                && templateMergeCoords.isInjectPrecedingBlankParaAllowed()) {
            streamTransferer.streamTo(section.getStartIndex());
            streamTransferer.write("<text:p text:style-name=\"Standard\"/>".toCharArray());
            injectedSubTemplateBlankLeadPara = true;
        }

        // Same condition for the single-line correction section, recording the trailing-paragraph
        // flag instead.
        if (section instanceof SingleLineSubTemplateCorrectionSection && templateMergeCoords != null
                && !templateMergeCoords.isBeingCoordinated() && templateMergeCoords.getYCoord() > 0 
                && templateMergeCoords.isInjectPrecedingBlankParaAllowed()) {
            streamTransferer.streamTo(section.getStartIndex());
            streamTransferer.write("<text:p text:style-name=\"Standard\"/>".toCharArray());
            injectedSubTemplateBlankTrailPara = true;
        }

        // The section's default paragraph style text is kept for top-level, coordinated or y 0
        // templates and removed for nested sub-templates.
        if (section instanceof SubTemplateDefaultParagraphStyleSection) {
            streamTransferer.streamTo(section.getStartIndex());
            if (templateMergeCoords == null || templateMergeCoords.isBeingCoordinated()
                    || templateMergeCoords.getYCoord() <= 0) {
                streamTransferer.streamTo(section.getEndIndex() + 1);
            } else {
                streamTransferer.skipTo(section.getEndIndex() + 1);
            }
        }

        // Coordination settings apply to the most recently registered populated file; pad-to-even,
        // pad-to-odd and new-file are tested in that order and only the first true one is applied.
        if (section instanceof TemplateCoordinationSettingSection) {

            TemplateCoordinationSettingSection tcs = (TemplateCoordinationSettingSection)section;
            if (tcs.isPadToEvenPage()) {
                if (populatedFilesCollector != null) {
                    PopulatedFilesCollection.PopulatedFile[] pfs = populatedFilesCollector.getFiles();
                    if (pfs != null && pfs.length > 0) {
                        pfs[pfs.length - 1].setPadToEvenPageRequested(true);
                    }
                }
            } else if (tcs.isPadToOddPage()) {
                if (populatedFilesCollector != null) {
                    PopulatedFilesCollection.PopulatedFile[] pfs = populatedFilesCollector.getFiles();
                    if (pfs != null && pfs.length > 0) {
                        pfs[pfs.length - 1].setPadToOddPageRequested(true);
                    }
                }
            } else if (tcs.isNewFile()) {
                if (populatedFilesCollector != null) {
                    PopulatedFilesCollection.PopulatedFile[] pfs = populatedFilesCollector.getFiles();
                    if (pfs != null && pfs.length > 0) {
                        pfs[pfs.length - 1].setNewFileRequested(true);
                        // An optional name follows the directive: for "newFile: Summary",
                        // "newFile".length() + 1 = 8 characters are removed, leaving " Summary",
                        // trimmed to "Summary"; a blank result keeps the default name.
                        String overrideName = tcs.getParsedFieldDetails().getOriginalFieldTextSansPrefix();
                        if (overrideName.startsWith("newFile:")) {
                            overrideName = overrideName.substring("newFile".length() + 1).trim();
                            if (!StringUtilities.isEmpty(overrideName)) {
                                pfs[pfs.length - 1].setNewFileName(overrideName);
                                
                            }
                        }
                    }
                }
            }

        }

        // Inserts a suffix derived from this template's coordinates ahead of the section's own
        // text, which is kept: y 2 gives "_2" followed by x in base 62, and at 0,0 nothing is
        // inserted.
        if (section instanceof PopulationTemplateCoordinateInjectionSection) {

            streamTransferer.streamTo(section.getStartIndex());
            int templateY = templateMergeCoords.getYCoord();
            int templateX = templateMergeCoords.getXCoord();
            if (templateY != 0 || templateX != 0) {
                String coord = "_" + templateY + Base62Util.fromBase10(templateX);
                streamTransferer.write(coord.toCharArray());
            }
            streamTransferer.streamTo(section.getEndIndex() + 1);
        }

        // Sub-template reference: the field text is removed and replaced by an empty bookmark; the
        // referenced template is populated now by a nested task and merged at that bookmark later.
        if (section instanceof SimpleTemplateReferenceSection) {
            streamTransferer.streamTo(section.getStartIndex());
            streamTransferer.skipTo(section.getEndIndex() + 1);

            SimpleTemplateReferenceSection refSection = (SimpleTemplateReferenceSection)section;
            String templateName = refSection.getName();
            String dpLookupName = null;
            // A lookup reference takes the template name from the data, resolved like a string
            // field through activityLookupString.
            if (refSection.isTemplateLookup()) {
            	if (refSection.getParsedFieldDetails() == null || refSection.getParsedFieldDetails().getTerms() == null
            			|| refSection.getParsedFieldDetails().getTerms().length == 0) {
            		throw new RuntimeException("Can't load sub-template: no lookup name found");
            	}
                dpLookupName = (String)processSection(false, refSection, refSection.getParsedFieldDetails().getTerms(),
                		populationContext, activityLookupString, 0, null);
                if (dpLookupName == null) {
                    handleError(refSection.getParsedFieldDetails().getOriginalFieldText(),
                    		"Can't load sub-template: no lookup name found via lookup:"
                    				+ refSection.getParsedFieldDetails().getOriginalFieldTextSansPrefix(), null,
                            new String[]{"Make sure your DataProvider contains the requested lookup value"},
                            refSection);
                    return false;
                }
                templateName = dpLookupName;
                
            }

            // An empty or whitespace name, whether literal or looked up, is reported and nothing
            // is merged.
            if (templateName == null || "".equals(templateName.trim())) {
            	
                    handleError(refSection.getParsedFieldDetails().getOriginalFieldText(),
                            "Can't load sub-template: no lookup name found via lookup:"
                            		+ refSection.getParsedFieldDetails().getOriginalFieldTextSansPrefix(), null,
                            new String[]{"Make sure your DataProvider contains the requested lookup value"},
                            refSection);
                    return false;
            }
            
            String origTemplateReference = templateName;
            // Backslashes are treated as path separators, so forms\Header and forms/Header name
            // the same template.
            templateName = templateName.replace('\\', '/');
            
            // The part before the last slash is the context and the rest the name:
            // "forms/letters/Header" gives context "forms/letters" and name "Header"; with no
            // slash the current template's context is used.
            int endOfContextIdx = templateName.lastIndexOf('/');
            TemplateContext templateContext;
            if (endOfContextIdx == -1) {
                templateContext = (currentTemplateId == null) ? null : currentTemplateId.getContext();
            } else {
                String contextName = templateName.substring(0, endOfContextIdx);
                templateContext = calculateSubTemplateContext(contextName, currentTemplateId, templateStore);
                templateName = templateName.substring(endOfContextIdx + 1);

                // A reference ending in a slash, such as "forms/", leaves an empty name and is
                // rejected.
                if (templateName.length() < 1) {
                    handleError(refSection.getParsedFieldDetails().getOriginalFieldText(),
                            "Template name is not nice [" + origTemplateReference + "]", null, new String[]{
                                    "Make sure you are using forward slashes: '/'",
                                    "Make sure it is a well formed name"}, refSection);
                    return false;
                }
            }

            TemplateIdentifier templateId = new TemplateIdentifier(templateName, templateContext);

            // The lineage lists the templates above this one; finding the target in it means the
            // merge would re-enter a template already being populated.
            List templateLineage = this.templateMergeCoords.getLineage();
            if (templateLineage != null) {
                int depth =1;
                Iterator it = templateLineage.iterator();
                while (it.hasNext()) {
                    TemplateIdentifier parentId = (TemplateIdentifier)it.next();
                    if (templateId.equals(parentId)) {
                        String msg = "is calling [" + templateId + "]";
                        StringBuffer messageChain = new StringBuffer();
                        int maxDepth = 5;
                        // At most the last few entries from the match are listed: for a match at
                        // depth 7, startPos is 2, entries from index 2 are shown and "...<2
                        // more>..." is prefixed.
                        int startPos = Math.max(0, depth-maxDepth);
                        for (int i = startPos; i < templateLineage.size(); i++) {
                            messageChain.append(templateLineage.get(i)).append(" -> ");
                        }
                        if (startPos > 0) {
                            messageChain.insert(0, "...<" + startPos + " more>... ");
                        }
                        messageChain.append(currentTemplateId).append(" -> ").append(templateId).append("...");
                        messageChain.insert(0, "Break this template Chain: [");
                        messageChain.append(" ]");
                        String[] suggestions = new String[]{
                        "Ensure there are no \"loops\" in template referencing.", messageChain.toString()};
                        
                        handleError(refSection.getParsedFieldDetails().getOriginalFieldText(),
                                "Template Circular Reference: template [" + currentTemplateId + "] " + msg, null, 
                                suggestions, refSection);
                        return false;
                    }
                    depth++;
                }
            }

            Template template = null;
            try {
                // A TemplateNotFoundException or TemplateStoreException from here goes to the
                // catch blocks below, which write an error instead of the bookmark.
                template = templateStore.getTemplate(templateId);
                // bookmark name marking where the sub-template content is to be inserted
                String newBookmarkName = DM_BOOKMARK_INSERT_PREFIX + (int)(1000 * Math.random())
                        + "T" + (populatedFilesCollector.getFiles().length + 1);

                if (log.isDebugEnabled()) {
                    log.debug("created bookmark for sub-template insertion [" + newBookmarkName + "] of template ["
                            + templateName + "]");
                }

                // Child coordinates extend the lineage with this reference; inside a list the
                // sub-template may not inject a blank lead paragraph.
                TemplateMergeCoordinate newCoords = templateMergeCoords.stepInto(templateId);
                newCoords.setInjectPrecedingBlankParaAllowed(!refSection.isInList());
                // A coordinator template may only run at the top: it is rejected if any ancestor
                // is a coordinator or its own coordinates are non-zero.
                if (template.getAnalysis().isCoordinatorTemplate()
                        && (newCoords.hasCoordinatorAncestor() || newCoords.getXCoord() != 0 || newCoords.getYCoord() != 0)) {
                    handleError(refSection.getParsedFieldDetails().getOriginalFieldText(),
                            "Nested coordinator templates are not allowed ", null,
                            new String[]{"Remove references to coordinator templates from other templates"},
                            refSection);
                    return false;
                }

                if (template.getAnalysis().isCoordinatorTemplate() && newCoords.hasCoordinatorAncestor()) {
                    // safety check
                    return false;
                }

                // The nested task receives this populator's data provider, registry, stores, list
                // tracker and reset info, so sub-templates share list numbering and settings with
                // their caller.
                PopulationTask populatorTask = new PopulationTask(template.getInputStream(), null, template,
                        dataProvider, rendererRegistry, populatedFilesCollector, newBookmarkName, newCoords,
                        populationContext, populationErrorsFatal, templateStore, imageSupplier, imageScalingDefault,
                        requestedFormats, processStringMarkup, renderedListIds, listResetInfo);

                // The bookmark is written before the sub-template is processed; its content
                // arrives later through the registered file.
                if (PROPERTY_INSERT_MAGIC_SPACE) {
                    streamTransferer.write("<text:s/>".toCharArray());
                }
                streamTransferer.write(BOOKMARK_START_OPEN);
                streamTransferer.write(newBookmarkName.toCharArray());
                streamTransferer.write(BOOKMARK_START_CLOSE);
                streamTransferer.write(BOOKMARK_END_OPEN);
                streamTransferer.write(newBookmarkName.toCharArray());
                streamTransferer.write(BOOKMARK_END_CLOSE);

                // Recorded so the file produced by this merge can be found by index afterwards.
                int popFilesCountPrev = populatedFilesCollector.size();
                ODFExplodedTemplatePopulator populator = new ODFExplodedTemplatePopulator();
                // Runs synchronously; the sub-template's files are added to
                // populatedFilesCollector before this returns.
                populator.processTask(populatorTask);

                if (populatorTask.isErrorsDetectedInDocument()) {
                    // Errors inside the sub-template mark this document as having errors too.
                    errorsDetected = true;
                }

                // if sub template is a target, set the target property on the latest popFile added
                if (newCoords.isBeingCoordinated()) {
                    // the sub-template may have added multiple external documents e.g. images
                    // which are now not targets, so it is important to use an index to set the
                    // target attribute on the content file which resulted from merging in the sub
                    // template (this will be at the index the population started at)
                    if (populatedFilesCollector.getFiles().length > popFilesCountPrev) {
                        populatedFilesCollector.getFiles()[popFilesCountPrev].setBeingCoordinated(true);
                    }
                }

            } catch (TemplateNotFoundException e) {
                StringBuffer missingTemplate = new StringBuffer();
                missingTemplate.append("[").append(origTemplateReference).append("]");
                // When the name came from the data, the message also shows the looked-up value.
                if (dpLookupName != null) {
                    missingTemplate.append(" via data lookup: [").append(dpLookupName).append("]");
                }

                handleError(refSection.getParsedFieldDetails().getOriginalFieldText(),
                        "Template Not found " + missingTemplate, null, new String[]{
                                "Make sure the template has been uploaded into the template store "
                                        + "(using DropStoreHelper or StoreHelper)",
                                "Check the template name"}, refSection);

                return false;

            } catch (TemplateStoreException e) {
                handleError(refSection.getParsedFieldDetails().getOriginalFieldText(),
                        "Unable to get the template from the store", e, null, refSection);
                return false;

            } catch (TaskException e) {
                handleError(refSection.getParsedFieldDetails().getOriginalFieldText(),
                        "Unable to merge in the sub-template", e, null, refSection);
                return false;
            } finally {
                // Template resources are released whether the merge succeeded or failed.
                if (template != null) {
                    template.cleanup();
                }
            }
            // Reached only after a successful merge.
            return true;

        } else if (section instanceof SimpleTemplateTableCell) {
            // use dynamic styles on the cell to reflect table cell colour behaviour
            streamTransferer.streamTo(section.getStartIndex());

            // Table cell: when dynamic styling applies, the cell's style name is replaced by a
            // derived one reflecting row colour, borders and any renderer colour.
            boolean substituted = false;
            SimpleTemplateTableCell cell = (SimpleTemplateTableCell)section;
            TableCellStyle cellStyle = cell.getStyle();
            // Cells without analysed style information are copied with their contents populated as
            // usual.
            if (cellStyle == null) {
                substituted = processSections(section.getSubSections(), populationContext);
                streamTransferer.streamTo(section.getEndIndex() + 1);
                return substituted;
            }
            TableCellStyle.RepeatingRowTopAndBottomBorderStyles borderStyles = cellStyle.getBorderStyles();
            boolean dynamicStylingApplies = cell.dynamicStylingApplies();

            boolean containsFields = false;
            // Any field directly in the cell, or inside a list in it, may set a background colour
            // while rendering, so such cells get a derived style and buffered contents.
            if (containsTemplateField(cell.getSubSections())) {
                containsFields = true;
                dynamicStylingApplies = true;
            }

            String newRightBorderStyle = null;
            // If the row's right border differs from the cell's and every cell to its right is
            // conditional and false, this cell is the last one rendered and takes the row's right
            // border.
            if (cell.isAllColumnsRightConditional()) {
                boolean rightBorderDiffers = (cell.getParentRow().getRightBorderStyle() != null)
                        && !cell.getParentRow().getRightBorderStyle().equals(cell.getStyle().getOriginalRightBorder());

                boolean isLastCellToBeRendered = false;
                if (rightBorderDiffers) {
                    isLastCellToBeRendered = allColumnsFalse(cell, populationContext, true);
                }

                if (rightBorderDiffers && isLastCellToBeRendered) {
                    newRightBorderStyle = cell.getParentRow().getRightBorderStyle();
                }
            }

            String newLeftBorderStyle = null;
            // Mirror image for the left border: the first rendered cell takes the row's left
            // border.
            if (cell.isAllColumnsLeftConditional()) {
                boolean leftBorderDiffers = (cell.getParentRow().getLeftBorderStyle() != null)
                        && !cell.getParentRow().getLeftBorderStyle().equals(cell.getStyle().getOriginalLeftBorder());

                boolean isFirstCellToBeRendered = false;
                if (leftBorderDiffers) {
                    isFirstCellToBeRendered = allColumnsFalse(cell, populationContext, false);
                }

                if (leftBorderDiffers && isFirstCellToBeRendered) {
                    newLeftBorderStyle = cell.getParentRow().getLeftBorderStyle();
                }
            }

            dynamicStylingApplies |= (newRightBorderStyle != null || newLeftBorderStyle != null);

            // Null outside a repeating table row, in which case the original colour and borders
            // are used.
            PopulationContext.PopulationIndex popIndex = populationContext.getTableRepeatingIndex();

            if (!dynamicStylingApplies) {
                substituted = processSections(section.getSubSections(), populationContext);
            } else {
                // The original style name is dropped from the output; a derived name is written in
                // its place further down this branch.
                streamTransferer.streamTo(cell.getStyleNameStartIdx());
                streamTransferer.skipTo(cell.getStyleNameEndIdx() + 1);

                // Even rows use the even colour and odd rows the odd colour; with no repeat index
                // or no colour set, the original background stays.
                String colour = (popIndex == null) ? null : popIndex.isEvenRow() ? cellStyle.getBgColourEven()
                        : cellStyle.getBgColourOdd();
                colour = (colour == null) ? cellStyle.getOrigBgColour() : colour;

                String borderStyleTopBottom = cellStyle.getOriginalTopBottomBorder();
                // Top and bottom borders vary by row position: a single-row repeat uses the
                // only-row style, otherwise the first, last or intermediate style.
                if (popIndex != null && borderStyles != null) {
                    if (popIndex.isOnlyRow()) {
                        borderStyleTopBottom = borderStyles.getOnlyRowStyle();
                    } else {
                        if (popIndex.isFirstRow()) {
                            borderStyleTopBottom = borderStyles.getFirstRowStyle();
                        } else if (popIndex.isLastRow()) {
                            borderStyleTopBottom = borderStyles.getLastRowStyle();
                        } else {
                            borderStyleTopBottom = borderStyles.getIntermediateRowStyle();
                        }
                    }
                }

                // The style name precedes the contents in the XML, but a renderer's colour is
                // known only after the contents are rendered, so the contents go into memory first
                // and are written after the style name.
                CharArrayWriter cellContentsWriter = null;
                if (containsFields) {
                    // check here to see if we would exceed the in-memory cache limits
                    int initialSize = (int)cell.getLength();
                    if (initialSize > IN_MEMORY_DEFERRED_WRITE_THRESHOLD_ABORT) {
                        String message =
                                "Processing aborted since memory limiting settings would be exceeded. The property \""
                                        + PROPERTY_MEM_DEFERRED_WRITE_THREHSOLD_ABORT 
                        + "\" is set to " + IN_MEMORY_DEFERRED_WRITE_THRESHOLD_ABORT
                                + " and may be increased to allow this type of "
                                + "document to be processed.  The min size required in "
                                + "this instance is " + initialSize;
                        log.error(message);
                        throw new IllegalStateException(message);
                    } else if (initialSize > IN_MEMORY_DEFERRED_WRITE_THRESHOLD_WARN) {
                        String message =
                                "A deferred write has exceeded the in-memory warning threshold. The property \""
                                        + PROPERTY_MEM_DEFERRED_WRITE_THREHSOLD_WARN
                                        + "\" is set to "
                                        + IN_MEMORY_DEFERRED_WRITE_THRESHOLD_WARN 
                        + " and may be increased to allow this type of "
                                + "document to be processed without this warning.  The min size required in "
                                + "this instance is " + initialSize;
                        log.warn(message);
                    }

                    if (deferredTableCellWriterManager == null) {
                        deferredTableCellWriterManager = new DeferredTableCellWriterManager();
                    }

                    cellContentsWriter = new CharArrayWriter(initialSize);
                    streamTransferer.pushWriter(cellContentsWriter);
                    substituted = processSections(section.getSubSections(), populationContext);
                    // A different writer on top means an inner push was not popped; continuing
                    // would write content into the wrong place.
                    if (streamTransferer.popWriter() != cellContentsWriter) {
                        throw new IllegalStateException("Writer Mismatch");
                    }

                    // check to see if a colour override was specified - remove and use if found
                    String renderedColour = deferredTableCellWriterManager.popCellRenderedColour(cell);
                    if (renderedColour != null) {
                        colour = renderedColour;
                    }

                }
                // Identical combinations of colour and borders share one derived style.
                String styleName = dynaStyles.deriveColouredCellStyle(
                        colour, borderStyleTopBottom, 
                        newRightBorderStyle == null ? cell.getStyle().getOriginalRightBorder() : newRightBorderStyle,
                        newLeftBorderStyle == null ? cell.getStyle().getOriginalLeftBorder() : newLeftBorderStyle,
                        cell);

                streamTransferer.skipTo(cell.getStyleNameEndIdx() + 1);
                // The derived name fills the attribute value whose original text was skipped.
                streamTransferer.write((styleName).toCharArray());

                // Without fields, contents are processed directly after the style name; with
                // fields they are copied from the buffer.
                if (!containsFields) {
                    substituted = processSections(section.getSubSections(), populationContext);
                } else {
                    if (cellContentsWriter != null) {
                        cellContentsWriter.writeTo(streamTransferer.getWriter());
                    }
                }
            }
            // Copies the closing tag and anything after the last child up to the cell end.
            streamTransferer.streamTo(section.getEndIndex() + 1);
            return substituted;

        } else if (section instanceof StyleInsertionSection) {
            // Style insertion sections carry no data; they receive generated style definitions.
            StyleInsertionSection styleInsertionSection = (StyleInsertionSection)section;
            if (styleInsertionSection.isAutomaticStylesSection()) {
                // Static styles go in first; if any cell may get a derived style, everything after
                // this point is diverted to a temporary file until populate writes the derived
                // styles.
                writeStaticStyles(section);
                if (analysis.hasDynamicTableStyling()) {
                    streamTransferer.pushWriter(divertedWriter = new DivertedWriter());
                }
            } else if (listStylesOfInterest != null) {
                // Other insertion points receive list styles derived by numbering resets; the
                // original text is then copied by later stream moves.
                streamTransferer.streamTo(styleInsertionSection.getStartIndex());
                List derivedStyles = listStylesOfInterest.getDerivedStyles();
                for (Iterator it = derivedStyles.iterator(); it.hasNext();) {
                    streamTransferer.write(((ListStyle)it.next()).toString().toCharArray());
                }
            }
            return false;

        } else if (section.isConditional()) {
            // Conditional fields form a switch-like chain among siblings: the start evaluates, an
            // else-if evaluates only while no branch has matched, and an else or end is accepted
            // only while none has matched. For if false, else-if true, else, the else-if is
            // included and the else skipped.
            streamTransferer.streamTo(section.getStartIndex());
            boolean include = false;

            // follows the "Switch/Case" statement pattern
            ParsedField parsedField = section.getParsedFieldDetails();
            if (parsedField.isConditionalSectionStart()) {
                ccStatus.stillEvaluatingConditions = true;
                include = evaluateCondition(parsedField, populationContext, section);
            } else if (parsedField.isConditionalSectionElseConditionStart()) {
                if (ccStatus.stillEvaluatingConditions) {
                    include = evaluateCondition(parsedField, populationContext, section);
                }
            } else {
                if (ccStatus.stillEvaluatingConditions) {
                    // accept the else or finish field
                    include = true;
                }
            }

            if (!include) {
                streamTransferer.skipTo(section.getEndIndex() + 1);
                // still stepping through the conditional fields, need at least one match
                return false;
            } else {
                // Once a branch is included, later branches in the chain are skipped; processing
                // then falls through to the container handling below.
                ccStatus.stillEvaluatingConditions = false;
            }
        }

        if (section instanceof SimpleHtmlInjectSection) {
            // HTML field: the field text is replaced by an empty bookmark, and the looked-up HTML
            // is saved to a temporary file registered for insertion at that bookmark.
            streamTransferer.streamTo(section.getStartIndex());
            streamTransferer.skipTo(section.getEndIndex() + 1);
            // A coordinator template gets the error written, but the injection still proceeds.
            if (templateMergeCoords.isCoordinatorTemplate()) {
                handleError(section.getParsedFieldDetails().getOriginalFieldText(),
                        "Can't use a html field in a coordinator template"
                                + section.getParsedFieldDetails().getOriginalFieldTextSansPrefix(), null,
                        new String[]{"Remove the html field"}, section);
            }

            SimpleHtmlInjectSection refSection = (SimpleHtmlInjectSection)section;
            String lookupName = refSection.getLookupName();
            String htmlData = null;
            if (refSection.getParsedFieldDetails() == null || (refSection.getParsedFieldDetails().getTerms() == null
                    || refSection.getParsedFieldDetails().getTerms().length == 0)) {
                throw new RuntimeException("Can't lookup html data for name:[" + lookupName + "]");
            }
            // The HTML is looked up like a string field.
            htmlData = (String)processSection(false, refSection, refSection.getParsedFieldDetails()
                    .getTerms(), populationContext, activityLookupString, 0, null);

            // bookmark name marking where the html content is to be inserted
            String newBookmarkName = DM_BOOKMARK_INSERT_PREFIX + (int)(1000 * Math.random())
                    + "T" + (populatedFilesCollector.getFiles().length + 1);

            if (log.isDebugEnabled()) {
                log.debug("created bookmark for html insertion [" + newBookmarkName + "]");
            }

            if (PROPERTY_INSERT_MAGIC_SPACE) {
                streamTransferer.write("<text:s/>".toCharArray());
            }
            streamTransferer.write(BOOKMARK_START_OPEN);
            streamTransferer.write(newBookmarkName.toCharArray());
            streamTransferer.write(BOOKMARK_START_CLOSE);
            streamTransferer.write(BOOKMARK_END_OPEN);
            streamTransferer.write(newBookmarkName.toCharArray());
            streamTransferer.write(BOOKMARK_END_CLOSE);

            // create a temp file to hold the data - this will be processed during the bookmark
            // insert stage
            File tmpHtmlFile = FileUtilities.createTempFile("dmpop", ".html");
            // With the dummy paragraph option off, the HTML is stored as looked up.
            String combined = htmlData;
            if (HTML_INJECTION_INSERT_DUMMY_PARA) {
                combined = HtmlUtilities.injectHtmlIntoBody(HTML_INJECT_STRING, htmlData);
            }
            // A null lookup leaves the bookmark in place but registers no file, so nothing is
            // inserted there.
            if (combined != null) {
                FileUtilities
                        .storeToFile(new StringReader(combined), tmpHtmlFile, combined.length());
                // The bookmark name ties the file to its insertion point; the prefix key is the
                // same word used in the dummy paragraph.
                PopulatedFilesCollection.PopulatedFile pf = populatedFilesCollector.add(newBookmarkName,
                        tmpHtmlFile, false, HTML_INJECT_PREFIX_KEY, null, null);
                pf.setBasedOnTemplateId(currentTemplateId);
                if (log.isDebugEnabled()) {
                    log.debug("added html file [" + tmpHtmlFile.getName() + "] to insert at bookmark ["
                            + newBookmarkName + "]");
                }
            }
            return true;
        }

        if (section.isContainer()) {
            if (section.isRepeatable()) {
                // Repeatable containers: the transferer remembers the section span so each item
                // can replay it from the start.
                streamTransferer.streamTo(section.getStartIndex());

                // start over for each repeat
                streamTransferer.startRepeatingSection(section.getStartIndex(), section.getEndIndex());
                try {
                    SimpleTemplateRepeatableSection rs = (SimpleTemplateRepeatableSection)section;
                    // A single-iteration list item is processed once against the current context,
                    // without stepping into data.
                    if (rs instanceof SimpleTemplateListItem && ((SimpleTemplateListItem)rs).isSingleIteration()) {
                        // single iteration - process the list item once
                        processSections(rs.getSubSections(), populationContext);
                        streamTransferer.streamTo(rs.getEndIndex() + 1);
                    } else if (section.getParsedFieldDetails() != null) {
                        ParsedField.NameTerm[] terms = section.getParsedFieldDetails().getTerms();

                        // Each item found by the terms is passed to a new
                        // ActivityPopulateRepeatingSection, which writes one copy of the section
                        // per item or per step.
                        processSection(section.isContainer(), section, terms, populationContext,
                                new ActivityPopulateRepeatingSection(), 0, null);
                    }
                } finally {
                    // Ends replay mode even if an item fails, so later sections stream normally.
                    streamTransferer.endRepeatingSection();
                }
            } else if (section.isConditional()) {
                // Conditional containers whose condition passed: the preamble and postamble, when
                // marked for skipping and present (index above 0), are dropped, and the children
                // are populated.
                streamTransferer.streamTo(section.getStartIndex());
                if (section.skipPreAndPostAmble() && section.getPreAmbleEndIdx() > 0) {
                    streamTransferer.skipTo(section.getPreAmbleEndIdx() + 1);
                }

                processSections(section.getSubSections(), populationContext);

                if (section.skipPreAndPostAmble() && section.getPostAmbleStartIdx() > 0) {
                    streamTransferer.streamTo(section.getPostAmbleStartIdx());
                    streamTransferer.skipTo(section.getEndIndex() + 1);
                } else {
                    // write out remaining data until end of section
                    streamTransferer.streamTo(section.getEndIndex() + 1);
                }
            } else if (section instanceof TemplateListSection) {
                // List sections: record the list id and, for numbering resets or continuations,
                // rewrite the list's opening tag.
                TemplateListSection listSection = (TemplateListSection)section;
                if (listSection.getId() != null) {
                    renderedListIds.addId(listSection.getId());
                }
                
                //if a list has a definite style applied, keep track of most recent use of that list 
                // level (to allow id free continuation)
                TemplateListSection mostRecentListRenderedAtLevel = renderedListIds
                        .getMostRecentlyListAtLevel(listSection.getLevel());
                // Only lists with a text style at a level above 0 become candidates for later
                // continuation.
                if (listSection.getTextStyleName() != null && listSection.getLevel()>0) {
                    this.renderedListIds.setMostRecentListAtLevel(listSection.getLevel(), listSection);
                }

                streamTransferer.streamTo(section.getStartIndex());
                streamTransferer.streamTo(listSection.getStartIndex()); 

                // Continuing from the master needs both the directive and an earlier list at the
                // same level.
                boolean continueListFromMaster = mostRecentListRenderedAtLevel != null
                    && listSection.isContinueListDirective();
                boolean resetNumbering = listSection.isResetListDirective();
                TemplateListSection.ReferenceOtherListMode referenceMode = TemplateListSection.USE_NO_LIST_REFERENCE_ATTRIBUTES;
                String specifiedListId = null;
                String overrideStyleName = null;
                // Only resets and continuations rewrite the start tag; otherwise the original tag
                // is copied as is.
                if (resetNumbering || listSection.isContinueListSomeway() || continueListFromMaster) {
                    
                    String listId = listSection.getId();
                    if (resetNumbering) {
                        if (listResetInfo == null) {
                            listResetInfo = new PopulationListResetInfo();
                        }
                        // A reset gives the list a new id, the original id plus "r" and the
                        // counter, for example "L5r3" for list "L5" when the counter returns 3,
                        // and records the mapping so later continuations refer to the renamed
                        // list.
                        String uniquer = "r" + listResetInfo.incrementUniqueCounter();
                        listId = listSection.getId() + uniquer;
                        listResetInfo.addResetMapping(listSection.getId(), listId);
                        
                        // get a copy of the style, rename it and add to resources for later addition
                        // to styles.xml
                        ListStyles knownListStyles = analysis.getStyleAnalysis().getListStyles();
                        // The list style is copied under a name with the same suffix, so restarted
                        // numbering does not affect other lists using the original style; the copy
                        // is collected for later output.
                        ListStyle style = knownListStyles.get(listSection.getTextStyleName());
                        if (style != null) {
                            String newName = listSection.getTextStyleName() + uniquer;
                            ListStyle derivedStyle = style.deriveNewCopy(newName); 
                            overrideStyleName = newName;
                            if (listStylesOfInterest != null) {
                                listStylesOfInterest.addDerivedStyle(derivedStyle);
                            }
                        }
                        referenceMode = TemplateListSection.USE_NO_LIST_REFERENCE_ATTRIBUTES;
                    } else if (continueListFromMaster) {
                        // Continues the most recent list at this level, translating its id through
                        // any reset mapping and adopting its style name.
                        specifiedListId = mostRecentListRenderedAtLevel.getId();
                        if (PopulationListResetInfo.hasResetInfo(listResetInfo, specifiedListId)) {
                            specifiedListId = listResetInfo.getResetInfo(specifiedListId);
                        }
                        overrideStyleName = mostRecentListRenderedAtLevel.getTextStyleName();
                        referenceMode = TemplateListSection.USE_REFER_TO_SPECIFIED_LIST;
                    } else {
                        // Otherwise the analysis' list tree is searched for a related list already
                        // rendered; a found id is also translated through the reset mapping.
                        String foundListId = analysis.getListTree().find(listSection.getId(),
                                renderedListIds.getIds());
                        if (foundListId != null) {
                            referenceMode = TemplateListSection.USE_REFER_TO_SPECIFIED_LIST;
                            specifiedListId = foundListId;
                            if (PopulationListResetInfo.hasResetInfo(listResetInfo, specifiedListId)) {
                                specifiedListId = listResetInfo.getResetInfo(specifiedListId);
                            }
                        } else {
                            referenceMode = TemplateListSection.USE_NO_LIST_REFERENCE_ATTRIBUTES;
                        }
                    }

                    streamTransferer.write(TemplateListSection.getListTagStart(listId).toCharArray());
                    streamTransferer.write(listSection
                            .getListTagReferenceOtherListAttributes(referenceMode, specifiedListId,
                                    overrideStyleName).toCharArray());
                    streamTransferer.write(listSection.getListTagClose().toCharArray());
                    
                    // skip the original list start tag
                    streamTransferer.skipTo(listSection.getListTagEndIndex()+1);
                }

                processSections(section.getSubSections(), populationContext);
                streamTransferer.streamTo(section.getEndIndex() + 1);

            } else if (section instanceof SimpleTemplateImage) {
                // Image containers are substituted as a whole; the image substitute streams
                // through to the image end itself.
                streamTransferer.streamTo(section.getStartIndex());
                substitutionsMade |= substitute(section, populationContext);
                streamTransferer.skipTo(section.getEndIndex() + 1);
            } else {
                processSections(section.getSubSections(), populationContext);
            }

        } else {
            // Leaf sections such as fields and plain text replace their whole template range with
            // generated output.
            streamTransferer.streamTo(section.getStartIndex());
            substitutionsMade |= substitute(section, populationContext);
            streamTransferer.skipTo(section.getEndIndex() + 1);
        }

        return substitutionsMade;
    }

    /**
     * Searches direct children, recursing only into list sections; a field nested in any other
     * kind of container does not count.
     */
    private static boolean containsTemplateField(TemplateSection[] kids) {
        boolean found = false;
        for (int i = 0; kids != null && i < kids.length; i++) {
            if (kids[i] instanceof TemplateField) {
                found = true;
                break;
            } else if (kids[i] instanceof TemplateListSection) {
                if (containsTemplateField(kids[i].getSubSections())) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    /**
     * Tells whether a cell is the last (toTheRight) or first cell rendered in its row: every cell
     * on that side must be a conditional cell whose condition is false. For cells A, if(x){B},
     * if(y){C}, A is last when x and y are both false. A plain cell on that side, a cell not found
     * in its row or a parent that is not a row gives false.
     */
    private boolean allColumnsFalse(SimpleTemplateTableCell cell, PopulationContext populationContext,
            boolean toTheRight) throws IOException {
        boolean allFalse = false;
        if (cell == null) {
            return false;
        }

        // A cell wrapped in a condition has the condition as parent, so the row is one level
        // higher.
        SimpleTemplateSection row = cell.getParentSection();
        if (row instanceof SimpleTemplateConditionalSection) {
            row = row.getParentSection();
        }

        if ((row != null) && (row instanceof SimpleTemplateTableRow)) {
            TemplateSection[] cells = row.getSubSections();
            if (cell != null) {
                allFalse = true;
                int baseIdx = -1;
                for (int i = 0; i < cells.length; i++) {
                    TemplateSection cellSection = cells[i];
                    // Conditional entries are matched by their first child, which is the wrapped
                    // cell; an empty condition matches nothing.
                    if (cellSection instanceof SimpleTemplateConditionalSection) {
                        cellSection = (cellSection.getSubSections() == null || cellSection.getSubSections().length <= 0) ? null
                                : cellSection.getSubSections()[0];
                    }
                    if ((cellSection instanceof SimpleTemplateTableCell) && (cellSection == cell)) {
                        baseIdx = i;
                    }
                }

                if (baseIdx != -1) {
                   if (toTheRight) {
                        for (int i = baseIdx + 1; allFalse && (i < cells.length); i++) {
                            if (!(cells[i] instanceof SimpleTemplateConditionalSection)) {
                                allFalse = false;
                                return allFalse;
                            } else {
                                SimpleTemplateConditionalSection csection = (SimpleTemplateConditionalSection)cells[i];
                                // Each condition is evaluated against the current data, and the
                                // loop stops at the first true one.
                                allFalse &= !evaluateCondition(csection.getParsedFieldDetails(), populationContext,
                                        csection);
                            }
                        }
                    } else {
                        for (int i = 0; allFalse && (i < baseIdx); i++) {
                            if (!(cells[i] instanceof SimpleTemplateConditionalSection)) {
                                allFalse = false;
                                return allFalse;
                            } else {
                                SimpleTemplateConditionalSection csection = (SimpleTemplateConditionalSection)cells[i];
                                allFalse &= !evaluateCondition(csection.getParsedFieldDetails(), populationContext,
                                        csection);
                            }
                        }
                    }
                }
            }
        }

        return allFalse;
    }

    /**
     * Resolves a dotted chain of name terms one term at a time, stepping the population context
     * into the data for each, and calls the activity at the last term. For orders[0-2].total it
     * steps into orders 0, 1 and 2 in turn and calls the activity with total each time; the value
     * returned is that of the last call. Returns Boolean.FALSE when a container has no data and
     * null after an error. Variables are expanded by splicing in their definition, one level
     * deeper.
     */
    public Object processSection(boolean isContainer, TemplateSection section, ParsedField.NameTerm[] remainingTerms,
            PopulationContext populationContext, ProcessActivity activity, int depth, String overrideValue)
            throws IOException {
        String fieldText;
        if ((section != null) && (section.getParsedFieldDetails() != null)) {
            fieldText = section.getParsedFieldDetails().getOriginalFieldText();
        } else {
            // Used only in error messages when no parsed field is available, for example when
            // conditions are evaluated without a section.
            fieldText = "??";
        }

        if (depth >= PROPERTY_MAX_POPULATION_DEPTH) {
            handleError(fieldText, "Recursed too deep.", null, new String[]{
                    "Check that there is no variable loops defined at this point.",
                    "Increase the property \"" + PROPERTY_NAME_MAX_POP_DEPTH + "\" from it's "
                            + "current value of " + PROPERTY_MAX_POPULATION_DEPTH}, section);
            return null;
        }

        // No terms: the activity decides what to produce from the context and override alone.
        if (remainingTerms == null || remainingTerms.length == 0) {
            return activity.process(section, populationContext, null, null, null);
        }

        ParsedField.NameTerm currentTerm = remainingTerms[0];
        ParsedField.NameTerm[] newTerms = null;

        boolean isLastTerm = (remainingTerms.length == 1);
        // A final literal null resolves to null and '' to the empty string, without touching the
        // data.
        if (isLastTerm && currentTerm.getLookupName().equals("null")) {
            return null;
        }
        if (isLastTerm && currentTerm.getLookupName().equals("''")) {
            return "";
        }

        if (!isLastTerm) {
            // newTerms holds the terms after the current one; it stays null on the last term.
            newTerms = new ParsedField.NameTerm[remainingTerms.length - 1];
            System.arraycopy(remainingTerms, 1, newTerms, 0, remainingTerms.length - 1);
        }

        if (currentTerm.isVariable()) {
            PopulationVariable popVar = getVariable(currentTerm, populationContext, fieldText, section);
            if (popVar == null) {
                return null;
            }

            ParsedField.NameTerm[] newTermsReplacingCurrenTerm = null;
            if (popVar.expression != null) { // expressions use data values only not field values and
                                             // they return a value not a boolean
                return activity.process(section, populationContext, null, null, popVar.expressionValue);
            } else if (popVar.valueTerms == null || popVar.valueTerms.length == 0) {
                // no value
            } else {
                ParsedField.NameTerm lastPopVarTerm = popVar.valueTerms[popVar.valueTerms.length - 1];
                // The use and the definition cannot both carry a range: $v[0-1] where $v was
                // defined as orders[2-3] is rejected.
                if (currentTerm.getRange() != null && lastPopVarTerm.getRange() != null) {
                    handleError(currentTerm.getFullTerm(), "Range over a range not supported.", null,
                            new String[]{"Try using the variable $current instead",
                                    "Use a repeating section to step into part of the data first"}, section);
                    return null;
                } else if (popVar.valueTerms.length == 1 && popVar.valueTerms[0].isLiteral()) {
                    return activity.process(section, populationContext, popVar.valueTerms[0], null, overrideValue);
                } else {

                    // replace the last term in the popVar with the current term
                    // temporarily, comprising of the last term in the popVar with the range in the
                    // current term

                    if (currentTerm.getRange() != null) {
                        // The use's range is copied onto a copy of the definition's last term, so
                        // the variable's own definition is left unchanged: with $o defined as
                        // customer.orders, $o[1-2].total becomes customer.orders[1-2].total.
                        lastPopVarTerm = new ParsedField.NameTerm(lastPopVarTerm);
                        lastPopVarTerm.setRange(currentTerm.getRange());
                        newTermsReplacingCurrenTerm = popVar.valueTerms.clone();
                        newTermsReplacingCurrenTerm[newTermsReplacingCurrenTerm.length - 1] = lastPopVarTerm;
                    } else {
                        // range applies to the current term defined in the popVariables
                        newTermsReplacingCurrenTerm = popVar.valueTerms;
                    }

                    // splice in the new term definition before any other terms
                    int newTermsLen = (newTerms == null) ? 0 : newTerms.length;
                    // The definition's terms come first, then the terms that followed the
                    // variable.
                    int replacingTermsLen = newTermsReplacingCurrenTerm == null ? 0 : newTermsReplacingCurrenTerm.length;
                    int len = replacingTermsLen + newTermsLen;
                    ParsedField.NameTerm[] tmpTerms = new ParsedField.NameTerm[len];
                    if (newTermsReplacingCurrenTerm != null) {
                        System.arraycopy(newTermsReplacingCurrenTerm, 0, tmpTerms, 0, replacingTermsLen);
                    }
                    if (newTerms != null) {
                        System.arraycopy(newTerms, 0, tmpTerms, replacingTermsLen, newTermsLen);
                    }
                    newTerms = tmpTerms;
                }
            }

            // if there are more terms, use the one from the $var definition, else repeat the
            // process using the new context specified in the $var definition operation
            if (newTerms != null && newTerms.length > 0) {
                // Resolution restarts in the context captured when the variable was set, one level
                // deeper.
                return processSection(isContainer, section, newTerms, popVar.ctx, activity, depth + 1, overrideValue);
            } else {
                // With nothing left to splice, the current term is resolved in the variable's
                // context below.
                populationContext = popVar.ctx;
            }
        }

        int len;
        
        // at this stage a range may not have been specified but is required, create a default range

        ParsedField.RangeSpecifier range = currentTerm.getRange();
        
        SteppableRangeIterator rangeIterator;
        String newOverrideValue = null;
        // Last term without a range: a container counts its items, while a plain field takes
        // exactly one value.
        if (isLastTerm && range == null) {
            len = (isContainer) ? populationContext.getDataProviderCount(currentTerm) : 1;
            if (DataProvisionMetaDataCollector.hasFailed()) {
                handleError(section);
                return null;
            }

            // On the last term there are no following terms, so an empty container returns
            // Boolean.FALSE here.
            if (len < 1
                    && (newTerms == null
                    || (newTerms.length != 1)
                    || (!DataProviderUtilities.isCallForSize(newTerms[0].getFullTerm()) &&
                            !DataProviderUtilities.isCallForIsEmpty(newTerms[0].getFullTerm())&&
                            !DataProviderUtilities.isCallForIndexOf(newTerms[0].getFullTerm())
                    ))) {
                return Boolean.FALSE;
            }

            try {
                // The iterator covers len items; a malformed range is reported and resolution
                // stops.
                rangeIterator = currentTerm.getRangeIterator(len);
            } catch (RangeIteratorException e) {
                handleError(fieldText, e.getMessage(), null, new String[]{"Make sure ranges are [low-high]"},
                        section);
                return null;
            }
        } else {
            // Middle term, or last term with a range: count the items the term points at.
            len = populationContext.getDataProviderCount(currentTerm);
            if (DataProvisionMetaDataCollector.hasFailed()) {
                handleError(section);
                return null;
            }
            // When the only remaining term asks for size, isEmpty or indexOf, the answer is
            // computed here and carried as the override value: 4 orders give "4" for size and
            // "false" for isEmpty.
            if (newTerms != null && newTerms.length == 1) {
                if (DataProviderUtilities.isCallForSize(newTerms[0].getFullTerm())) {
                    newOverrideValue = Integer.toString(len);
                } else if (DataProviderUtilities.isCallForIsEmpty(newTerms[0].getFullTerm())) {
                    newOverrideValue = Boolean.toString(len == 0);
                } else if (DataProviderUtilities.isCallForIndexOf(newTerms[0].getFullTerm())) {
                	// Called once to fill the collector's metadata, so the value's type can be
                	// checked before the real read.
                	populationContext.getString(currentTerm);
                	if (DataProvisionMetaDataCollector.get().getValue() == null
                			|| DataProvisionMetaDataCollector.get().getValue() instanceof String) {
	                	String sourceStr = populationContext.getString(currentTerm);
	                	if (sourceStr == null) {
	                		boolean javaPojoData = DataProvisionMetaDataCollector.get().getDelegateClass() != null;
	                		// A null source is silent by default. Only data backed by a Java
	                		// class, with lanrarix.populator.lookup.java.forgiving set to false,
	                		// reports an error.
	                		if (javaPojoData && ! DMProperties.getBoolean("lanrarix.populator.lookup.java.forgiving", true)) {
	                            handleError(fieldText, "Cannot get indexOf null for field " + fieldText, null, null, section);
	                            return null;
	                		}
	                		else {
	                			return null;
	                		}
	                	}
	                    String val = null;
	                    try {
	                    	// The indexOf term is looked up on a provider wrapping the source
	                    	// string, and its result becomes the override for the recursive call.
	                    	val = (String)activityLookupString.process(section, new PopulationContext(ReflectiveDataProvider
	                                .getWrappedInstance(sourceStr)), newTerms[0], null, newOverrideValue);
	                    } catch (DataProvisionNotFoundException e) {
	                            handleError(fieldText, "Unable to lookup data:"
	                            		+ e.getMessage(), e, null, section);
	                            return null;
	                    }
                        return processSection(isContainer, section, newTerms, populationContext, activity, depth + 1, val);
                	}
                }
            }

            // allow the size of data to be modified
            if (len < 1
                    && (newTerms == null
                    || (newTerms.length != 1)
                    || (!DataProviderUtilities.isCallForSize(newTerms[0].getFullTerm()) &&
                            !DataProviderUtilities.isCallForIsEmpty(newTerms[0].getFullTerm())&&
                            !DataProviderUtilities.isCallForIndexOf(newTerms[0].getFullTerm()
                    )))) {
                return null;
            }
            
          // handle a scenario where the range defaulted to [0-0] and step
            if (range == null) {
            	// Without a range, a value that is itself a collection, array or map becomes a new
            	// root context and the remaining terms are resolved inside it.
            	Object fetchedValue = DataProvisionMetaDataCollector.get().getValue();
            	// For size and isEmpty a missing value is replaced by an empty list, so the
            	// override computed above is still used.
            	if (fetchedValue == null && (DataProviderUtilities.isCallForSize(newTerms[0].getFullTerm())
                        || DataProviderUtilities.isCallForIsEmpty(newTerms[0].getFullTerm()))) {
            		// for size and is empty work on an artificial representation
            		fetchedValue = new ArrayList();
            	}

                if (fetchedValue instanceof Collection || fetchedValue instanceof Object[] ||
                		fetchedValue instanceof Map) {
                	populationContext = new PopulationContext(ReflectiveDataProvider.getInstance(fetchedValue));
                    return processSection(isContainer, section, newTerms, populationContext, activity, depth + 1,
                    		newOverrideValue);
                }
            }

            try {
                // without a range, step over the single current item only
            	if (range == null) {
                    // Without a range only the item at index 0 is visited.
                    rangeIterator = new NonSteppingRangeIterator(
                            new ParsedField.SimpleStartToEndRangeIterator(0, 0));
            	} else {
            		rangeIterator = currentTerm.getRangeIterator(len);
            	}
            } catch (RangeIteratorException e) {
                handleError(fieldText, e.getMessage(), null, new String[]{"Make sure ranges are [low-high]"},
                        section);
                return null;
            }
        }

        Object result = null;
        // Temporary step variables collected in one iteration are handed to the next, so $i1 set
        // on the first item of a step is still visible on the second.
        Map tempPopVariables = new HashMap();
        while (rangeIterator.hasNext()) {
            int dataIdx = rangeIterator.next();
            // Indices past the data are skipped, so a range of 0-9 over 4 items visits 0 to 3
            // only.
            if (dataIdx >= len) {
                continue;
            }

            // don't start section if on last term & not specified as repeating
            if (isLastTerm && (range == null || (section != null && section.isRepeatable()))) {
                if (section != null && section.isRepeatable()) {
                    populationContext = populationContext.startSection(section, currentTerm, dataIdx);
                    populationContext.addTempVariables(tempPopVariables);
                    // initializing $num, $idx at this point will not create the .field shorthand
                    // variables
                    // storing them as temp variables will allow later shorthand step creation
                    populationContext.setCurrentIndex(rangeIterator);
                }

                result = activity.process(section, populationContext, currentTerm, rangeIterator, overrideValue);

                if (section != null && section.isRepeatable()) {
                    // gather any temp variables
                    Map newTmpVars = populationContext.getTempVariables();
                    // An empty set means the step just finished and its variables were cleared, so
                    // the accumulation restarts.
                    if (newTmpVars.isEmpty()) {
                        tempPopVariables.clear();
                    } else {
                        tempPopVariables.putAll(populationContext.getTempVariables());
                    }
                    populationContext = populationContext.endSection(section);
                }
            } else {
                // Middle terms step into the item and resolve the remaining terms beneath it.
                populationContext = populationContext.startSection(section, currentTerm, dataIdx);
                populationContext.setCurrentIndex(rangeIterator);
                result = processSection(isContainer, section, newTerms, populationContext, activity, depth + 1,
                        overrideValue);
                populationContext = populationContext.endSection(section);
            }
        }

        return result;
    }

    /**
     * Activity for text fields: writes the resolved value through substitute and returns whether
     * anything was written.
     */
    final ProcessActivity activityPopulateField = new ProcessActivity() {
        public Object process(TemplateSection section, PopulationContext populationContext,
                ParsedField.NameTerm currentTerm, com.lanrarix.template.analysis.SteppableRangeIterator rangeIterator,
                String overrideValue) throws IOException {
            return substitute((TemplateField)section, currentTerm, populationContext, overrideValue);
        }
    };

    /**
     * Activity for images, forwarding the resolved term to the image substitute.
     */
    final ProcessActivity activityPopulateImage = new ProcessActivity() {
        public Object process(TemplateSection section, PopulationContext populationContext,
                ParsedField.NameTerm currentTerm, com.lanrarix.template.analysis.SteppableRangeIterator rangeIterator,
                String overrideValue) throws IOException {

            if (currentTerm == null && overrideValue != null) {
                // An override with no term becomes a literal term named "dynamic", used as the
                // image source and in error text.
                currentTerm = new ParsedField.NameTerm("dynamic"); // for error reporting
                currentTerm.setLiteral(true, overrideValue);
                // hack, term is ignored when using the literal hack
                currentTerm.setTerm("dynamic");
            }
            return substitute((SimpleTemplateImage)section, currentTerm, populationContext);
        }
    };

    /**
     * Activity for repeating sections, called once per item. Items are grouped into steps of
     * stepSize: each item is bound to $iN, where N is columnIdx() plus one, and the section body
     * is written only at the last entry of a step or after the last item. If the data ends on the
     * first entry of a step of 2, the body is written with $i2 null.
     */
    private class ActivityPopulateRepeatingSection implements ProcessActivity {
        public ActivityPopulateRepeatingSection() {
        }

        public Object process(TemplateSection section, PopulationContext populationContext,
                ParsedField.NameTerm currentTerm, com.lanrarix.template.analysis.SteppableRangeIterator rangeIterator,
                String overrideValue) throws IOException {
            Boolean result = Boolean.FALSE;
            if (rangeIterator == null) {
                // Without an iterator there is no item, so nothing is written.
                return result;
            }

            populationContext.setCurrentIndex(rangeIterator);
            // Dropped for each item, so every copy omits the preamble.
            if (section.skipPreAndPostAmble() && section.getPreAmbleEndIdx() > 0) {
                streamTransferer.skipTo(section.getPreAmbleEndIdx() + 1);
            }

            int varNum = rangeIterator.columnIdx() + 1;
            int stepSize = rangeIterator.stepSize(); // aids in creating variables for each entry

            // At the start of a step all $iN of the step are reset to null, so entries from the
            // previous step do not leak into a short final step.
            if (varNum == 1) {
                // create variables for the entries within the step
                for (int i = 1; i <= stepSize; i++) {
                    // Field text such as "$i1=null" is parsed and set as a temporary variable.
                    String newVarFieldText = PROPERTY_REPEATING_STEP_VARIABLE_PREFIX + i + "=null";
                    try {
                        ParsedField nullField = FieldParser.parse(newVarFieldText);
                        // Cloned so the variable keeps the context as it is now, not as it changes
                        // later.
                        PopulationContext pointInTimeDataContext = PopulationContext.cloneIt(populationContext);
                        setVariable(nullField, populationContext, pointInTimeDataContext, true, section);

                        if (PROPERTY_CREATE_SHORTHAND_VARIABLES) {
                            // create shorthand variables
                            for (int shVarIdx = 0; shVarIdx < SHORTHAND_VARIABLES.length; shVarIdx++) {
                                String varName = SHORTHAND_VARIABLES[shVarIdx].getName();

                                // Builds text such as "$idx1=$i1.$idx", so $idx1 gives the index
                                // of the first entry of the step.
                                String idxShorthandFieldTxt = "$" + varName + i + "=" + PROPERTY_REPEATING_STEP_VARIABLE_PREFIX
                                        + i + "." + "$" + varName;
                                ParsedField idxShorthandField = FieldParser.parse(idxShorthandFieldTxt);
                                setVariable(idxShorthandField, populationContext, pointInTimeDataContext, true, section);
                            }
                        }
                    } catch (TemplateParseException e) {
                        handleError("Internal Error - cannot set variable", "Internal Error - cannot set variable",
                                e, new String[]{"Contact Lanrarix Support to have this error corrected"}, section);
                    }
                }
            }

            // stepping - if not stepping then all data will be processed immediately
            // because a SteppableRangeIterator only has one element - the start value
            // last item in the step or last in the list
            boolean processChildren = (varNum == stepSize) || (!rangeIterator.hasNext());
            String varName = PROPERTY_REPEATING_STEP_VARIABLE_PREFIX + varNum;
            // Binds this entry, for example "$i2=" followed by the current-item reference, in a
            // cloned context.
            String newVarFieldText = varName + "=" + TEMP_STEP_VARIABLE_LOOKUP_REFERENCES;

            try {
                ParsedField varField = FieldParser.parse(newVarFieldText);
                // need a clone of the data context here - this defines the context of the section
                // to be processed
                PopulationContext pointInTimeDataContext = PopulationContext.cloneIt(populationContext);

                // which the variable currently (at this logical point in time) references
                setVariable(varField, populationContext, pointInTimeDataContext, true, section);

                // make sure all created temp variables also reference up to the latest entry in
                // the step
                if (processChildren) {
                    // getVariable takes the name without its dollar sign.
                    varName = (varName.startsWith("$") ? varName.substring(1) : varName);
                    PopulationContext latestContext = populationContext.getVariable(varName).ctx;
                    // Each temp variable created earlier in the step receives the latest temp
                    // variables, so $i1's context can also see $i2.
                    for (Iterator it = populationContext.getTempVariables().entrySet().iterator(); it.hasNext();) {
                        Map.Entry entry = (Map.Entry)it.next();
                        PopulationVariable pv = (PopulationVariable)entry.getValue();
                        if (pv.ctx != latestContext) {
                            pv.ctx.addTempVariables(latestContext.getTempVariables());
                        }

                    }
                }
            } catch (TemplateParseException e) {
                handleError("Internal Error - cannot set variable", "Internal Error - cannot set variable", e,
                        new String[]{"Contact Lanrarix Support to have this error corrected"}, section);
            }

            if (DataProvisionMetaDataCollector.hasFailed()) {
                handleError(section);
            } else if (processChildren) {
                result = processSections(section.getSubSections(), populationContext);
                // no longer required after end of list
                populationContext.clearTempVariables();
            } else {
                // Entries before the end of a step write nothing; their template text is skipped.
                streamTransferer.skipTo(section.getEndIndex() + 1);
            }

            // push out the post amble
            if (section.skipPreAndPostAmble() && section.getPostAmbleStartIdx() > 0) {
                streamTransferer.streamTo(section.getPostAmbleStartIdx());
                streamTransferer.skipTo(section.getEndIndex() + 1);
            } else {
                // write out remaining data until end of section
                streamTransferer.streamTo(section.getEndIndex() + 1);
            }

            // Rewinds the transferer to the section start for the next item.
            streamTransferer.restartSection();
            return result;
        }
    }

    // added to do a lookup and return a String
    public final ProcessActivity activityLookupString = new ProcessActivity() {
        public Object process(TemplateSection section, PopulationContext populationContext,
                ParsedField.NameTerm currentTerm, com.lanrarix.template.analysis.SteppableRangeIterator rangeIterator,
                String overrideValue) throws IOException {
            // Returns a literal as is, then a variable's value, then the override, then the string
            // at the term; failures are reported but the value is still returned.
            if ((currentTerm != null) && currentTerm.isLiteral()) {
                return currentTerm.getLiteral();
            }
            Object data;
            if ((currentTerm != null) && currentTerm.isVariable()) {
                String origFieldText = "";
                if ((section != null) && (section.getParsedFieldDetails() != null)) {
                    origFieldText = section.getParsedFieldDetails().getOriginalFieldText();
                }
                data = getVariableValue(currentTerm, populationContext, origFieldText, section).value;
            } else {
                if (overrideValue != null) {
                    data = overrideValue;
                } else {
                    data = populationContext.getString(currentTerm);
                }
            }
            if (DataProvisionMetaDataCollector.hasFailed()) {
                handleError(section);
            }
            return data;
        }
    };

    final ProcessActivity activityLookupBoolean = new ProcessActivity() {
        public Object process(TemplateSection section, PopulationContext populationContext,
                ParsedField.NameTerm currentTerm, com.lanrarix.template.analysis.SteppableRangeIterator rangeIterator,
                String overrideValue) throws IOException {

            // Literals are read as booleans by their text, so only "true" in any case gives true.
            if ((currentTerm != null) && currentTerm.isLiteral()) {
                return Boolean.valueOf(String.valueOf(currentTerm.getLiteral()));
            }

            // Non-literal terms go to the data provider's boolean lookup.
            Object data = populationContext.getBoolean(currentTerm);
            if (DataProvisionMetaDataCollector.hasFailed()) {
                handleError(section);
            }
            return data;
        }
    };

    /**
     * Callback at the end of term resolution; currentTerm and rangeIterator are null when there
     * were no terms, and overrideValue carries a computed size, isEmpty, indexOf or expression
     * result.
     */
    private interface ProcessActivity {
        public Object process(TemplateSection section, PopulationContext populationContext,
                ParsedField.NameTerm currentTerm, SteppableRangeIterator rangeIterator, String overrideValue)
                throws IOException;
    }

    /**
     * Defines the styles population may reference later, namely the bold, italic and underline
     * spans, error text and page and column breaks, plus the analysis' static new styles, at the
     * start of the automatic styles section.
     */
    private void writeStaticStyles(TemplateSection section) throws IOException {
        streamTransferer.streamTo(section.getStartIndex());

        // insert the styles used during population
        streamTransferer.write(SPAN_FONT_STYLES_RENDERER_ALL);
        streamTransferer.write(SPAN_FONT_STYLE_TEMPLATE_ERROR);
        streamTransferer.write(STYLE_PARAGRAPH_PAGE_BREAK_AFTER);
        streamTransferer.write(STYLE_PARAGRAPH_COLUMN_BREAK_AFTER);
        if (analysis.getStaticNewStyles() != null) {
            streamTransferer.write(analysis.getStaticNewStyles());
        }
    }

    /**
     * Evaluates a condition field: an expression is evaluated directly and a parse error counts as
     * false; a variable holding an expression uses its stored value; anything else is looked up as
     * a boolean, where only Boolean.TRUE counts, so a missing value is false.
     */
    private boolean evaluateCondition(ParsedField field, PopulationContext populationContext,
            TemplateSection section) throws IOException {
        boolean isTrue = false;
        if (field.isExpression()) {
            LanrarixExpression dexp = new LanrarixExpression(populationContext, this);
            try {
                return dexp.evaluateBoolean(field.getExpression().getExpressionString());
            } catch (TemplateParseException e) {
                handleError(field.getExpression().getExpressionString(),
                        "Error in expression:" + e.getMessage(), null, new String[]{"Correct the expression"},
                        section);
                return isTrue;
            }
        } else {
            // a variable holding an expression is evaluated directly
            ParsedField.NameTerm[] terms = field.getTerms();
            if (terms != null && terms.length > 0 && terms[0].isVariable()) {
                ParsedField.NameTerm variable = terms[0];
                PopulationVariable popVar = getVariable(variable, populationContext, field.getOriginalFieldText(), section);
                if (popVar == null) {
                    return false;
                } else if (popVar.expression != null) {
                    return LanrarixExpression.evaluateBooleanValue(popVar.expressionValue);
                }
            }
            
            // With no section passed, errors raised here use "??" as the field text.
            Object result = processSection(false, null, terms, populationContext, activityLookupBoolean,  0, null);
            
            isTrue = Boolean.TRUE.equals(result);
            return isTrue;
        }
    }

    /**
     * Writes one field's value in place of its template text and returns true when something was
     * written. It works out the text, blanks it when the class check failed, runs any renderer,
     * then writes it with span styles, chunking, hyperlink or markup handling.
     */
    private boolean substitute(TemplateField field, ParsedField.NameTerm lookupTerm, PopulationContext populationContext,
            String overrideValue) throws IOException {
        boolean substitutionFound = false;

        // Without bookmark retention the field's opening bookmark markup is skipped.
        if (!RETAIN_BOOKMARKS) {
            streamTransferer.skipTo(field.getBookmarkStartEndIdx() + 1);
        }

        String lookupVal = null;
        // Dump fields write a readable dump of the data rather than one value.
        if (field.getParsedFieldDetails().isDumpField()) {
            if (overrideValue != null) {
                lookupVal = overrideValue;
            } else if (lookupTerm != null && lookupTerm.isLiteral()) {
                           lookupVal =  String.valueOf(lookupTerm.getLiteral());
                        } else if (lookupTerm != null && lookupTerm.isVariable()) {
                            String fieldText = field.getParsedFieldDetails().getOriginalFieldText();
                            // Built-in variables that refer to the data hierarchy dump the whole
                            // context instead of a variable value.
                            TemplateVariable tv = BUILT_IN_VARIABLES.getByName(field.getParsedFieldDetails().getVariableName());
                            ValueAndContext vc = getVariableValue(lookupTerm,
                                    populationContext, fieldText, field);

                            if (tv != null && tv.isDataHierarchyRef()) {
                                // dump the data hierarchy itself rather than the variable value
                                lookupVal = populationContext.toStringPretty();
                            } else {
                                populationContext = vc.populationContext;
                                lookupVal = vc.value;
                            }
                        } else {
                            // Plain terms are pretty-printed from the context.
                            lookupVal = populationContext.toStringPretty(lookupTerm);
                        }
        } else if (lookupTerm != null) {
            if (lookupTerm.isLiteral()) {
                lookupVal = (lookupTerm.getLiteral() == null) ? null : String.valueOf(lookupTerm.getLiteral());
            } else if (lookupTerm.isVariable()) {
                String fieldText = field.getParsedFieldDetails().getOriginalFieldText();
                ValueAndContext vc = getVariableValue(lookupTerm, populationContext, fieldText, field);
                populationContext = vc.populationContext;
                lookupVal = vc.value;
            } else if ("dummy".equals(lookupTerm.getLookupName())) {
                lookupVal = populationContext.getString(null);
                if (lookupVal == null) {
                    lookupVal = "";
                }
            } else if (overrideValue != null) {
                lookupVal = overrideValue;
            } else {
                lookupVal = populationContext.getString(lookupTerm);
            }
        } else if (field.getParsedFieldDetails().isVariableLookup() && overrideValue != null) {
            lookupVal = overrideValue;
        } else if (field.getParsedFieldDetails().isExpression()) {
            // Expression fields are evaluated against the current context; a parse error is
            // reported and nothing is written.
            ParsedField.Expression e = field.getParsedFieldDetails().getExpression();
            LanrarixExpression dexp = new LanrarixExpression(populationContext, this);
            try {
                lookupVal = dexp.evaluate(e.getExpressionString());
            } catch (TemplateParseException e1) {
                String shortErrorMessage = "Unable to evaluate field expression [" + e.getExpressionString() + "]:"
                        + e1.getMessage();
                handleError(field.getParsedFieldDetails().getOriginalFieldText(), shortErrorMessage, null, null,
                        field);
                return false;
            }
        } else {
            lookupVal = populationContext.getString(lookupTerm);
        }

        // From here on the value is not null; renderers see an empty string for missing data.
        if (lookupVal == null) {
            lookupVal = "";
        }
        
        // When the class check at load time failed, field content is blanked.
        if (!HASH_FOR_SENSITIVE_CLASSES_OK) {
            lookupVal = "";
        }

        String rendererName = field.getRendererName();
        RenderedField renderedField = null;
        FieldRenderer renderer = null;
        boolean renderBold = false;
        boolean renderItalic = false;
        boolean renderUnderline = false;

        // get the renderer if there is one
        if (DataProvisionMetaDataCollector.hasFailed()) {
            // A data failure during lookup is reported instead of rendering.
            handleError(field);
        } else {
            if (rendererName != null) {
                // A named renderer wins; otherwise one is chosen by the class of the looked-up
                // value.
                renderer = rendererRegistry.findByName(rendererName);
            }
            DataProvisionMetaDataCollector metaData = DataProvisionMetaDataCollector.get();
            Class valueClass = (metaData == null) ? null : metaData.getValueClass();
            if (renderer == null && valueClass != null) {
                renderer = rendererRegistry.findByClass(valueClass);
            }

            if (renderer != null) {
                Object valueObject = (metaData == null) ? null : metaData.getValue();
                Class containerClass = (metaData == null) ? null : metaData.getDelegateClass();
                Object containerObject = (metaData == null) ? null : metaData.getContainer();
                // Row number is -1 outside a repeating table row.
                FieldDetails fieldDetails = new FieldDetails(field.getFieldName(), lookupVal, rendererName,
                        populationContext.getTableRepeatingIndex() == null ? -1 : populationContext
                                .getTableRepeatingIndex().getRowNumber(), valueClass, valueObject, containerClass,
                        containerObject, field.getId(), field.getRendererParams(), populationContext
                                .getDataProviderLineage(), new PopulationContextTemplateVariablesAccessor(
                                populationContext, this, field));
                try {
                    RenderedField newField = new RenderedField();
                    newField.setValue(lookupVal);
                    // The renderer receives a field preset with the value; it may change the
                    // value, text styles and cell colour.
                    renderedField = renderer.render(fieldDetails, newField);
                } catch (FieldRendererException e) {
                    // Renderer exceptions are recorded in the collector, not thrown, and reported
                    // below as field errors.
                    String message = "Cannot render field \"" + field.getFieldName() + "\":" + e.getMessage();
                    DataProvisionMetaDataCollector.failRendererError(valueObject, valueClass, containerClass,
                            containerObject, message, null, e);
                } catch (RuntimeException e) {
                    String message = "Cannot render field \"" + field.getFieldName() + "\":" + e.getMessage();
                    DataProvisionMetaDataCollector
                            .failRendererError(valueObject, valueClass, containerClass, containerObject, message,
                                    new String[]{"Look into the Renderer implementation for the cause"}, e);
                }

                // A renderer returning null is treated as a failure.
                if (!DataProvisionMetaDataCollector.hasFailed() && renderedField == null) {
                    lookupVal = null;
                    String message = "Renderer (name=\"" + rendererName + "\", class=" + renderer.getClass()
                            + ") returned a null Field when trying to render field \"" + field.getFieldName()
                            + "\".";
                    DataProvisionMetaDataCollector.failRendererError(valueObject, valueClass, containerClass,
                            containerObject, message, null, null);
                }

                if (!DataProvisionMetaDataCollector.hasFailed()) {
                    renderBold = renderedField.getBold();
                    renderItalic = renderedField.getItalic();
                    renderUnderline = renderedField.getUnderline();

                    if (field.getContainingCell() != null && deferredTableCellWriterManager != null) {
                        String colour = renderedField == null ? null : renderedField.getTableCellBackgroundColour();
                        if (colour != null) {
                            // Only #RRGGBB with hexadecimal digits is accepted: "#1A2b3C" passes,
                            // while "#12345" (too short) and "red" fail.
                            boolean colourOk = (colour.startsWith("#") && colour.length() == 7);
                            if (colourOk) {
                                for (int i = 1; i < 7; i++) {
                                    char ch = Character.toLowerCase(colour.charAt(i));
                                    if (!(Character.isDigit(ch) || ch == 'a' || ch == 'b' || ch == 'c' || ch == 'd'
                                            || ch == 'e' || ch == 'f')) {
                                        colourOk = false;
                                        break;
                                    }
                                }
                            }
                            if (!colourOk) {
                                String message = "Colour produced by renderer \"" + rendererName + "\" is invalid: \""
                                        + colour + "\"";
                                DataProvisionMetaDataCollector.failRendererError(valueObject, valueClass,
                                        containerClass, containerObject, message, new String[]{"Colour strings must be "
                                                + "of the format #RRGGBB where each character must be between 0(zero)-9 or A-F"}, null);
                            } else {
                                // Stored for the containing cell and applied when the cell's style
                                // is derived after its contents.
                                deferredTableCellWriterManager
                                        .registerCellRenderedColour(field.getContainingCell(), colour);
                            }
                        }
                    }
                }
                if (DataProvisionMetaDataCollector.hasFailed()) {
                    handleError(field);
                }
            }
        }

        if (!DataProvisionMetaDataCollector.hasFailed()) {
            if ((renderedField != null) && (renderedField.getValue() != null)) {
                // A rendered value replaces the looked-up one.
                lookupVal = renderedField.getValue();
            }

            if (lookupVal != null) {
                // Span openings are written bold, italic, underline; the closings are identical
                // tags, so writing them in the same order still nests correctly.
                if (renderBold) {
                    streamTransferer.write(SPAN_FONT_STYLE_BOLD_NAME_REF_OPEN);
                }
                if (renderItalic) {
                    streamTransferer.write(SPAN_FONT_STYLE_ITALIC_NAME_REF_OPEN);
                }
                if (renderUnderline) {
                    streamTransferer.write(SPAN_FONT_STYLE_UNDERLINE_NAME_REF_OPEN);
                }

                // Long values are split near MAX_CHUNK_SIZE, preferring a newline within the last
                // 1000 characters, then a space, else a hard cut; the field's close and open
                // paragraph sequences go between chunks.
                if (lookupVal.length() > MAX_CHUNK_SIZE) {
                    // add the string in chunks
                    String remainder = lookupVal;
                    while (remainder.length() > 0) {
                        if (remainder.length() > MAX_CHUNK_SIZE) {
                            boolean foundAppropriateCutOff = false;
                            int cutOffPoint = MAX_CHUNK_SIZE;
                            int cutOffOffset = 0;
                            while (cutOffPoint > MAX_CHUNK_SIZE - MAX_CUTOFF_DIFF && !foundAppropriateCutOff) {
                                 // look for a newline, which is dropped at the cut
                                if (Equivalence.equivalentObjects(remainder.substring(cutOffPoint-1, cutOffPoint), "\n")) {
                                    // If index 65534 holds a newline, the chunk is the first 65534
                                    // characters and the next starts at 65535, so the newline
                                    // itself is not written.
                                    foundAppropriateCutOff = true;
                                    cutOffPoint--;
                                    cutOffOffset =1;
                                } else {
                                    cutOffPoint--;
                                }
                            }
                            
                            if (!foundAppropriateCutOff) {
                                cutOffPoint = MAX_CHUNK_SIZE;
                                 // look for a space
                                while (cutOffPoint > MAX_CHUNK_SIZE - MAX_CUTOFF_DIFF && !foundAppropriateCutOff) {
                                    // A space at the cut index starts the next chunk rather than
                                    // ending this one.
                                    if (remainder.charAt(cutOffPoint) == ' ') {
                                        foundAppropriateCutOff = true;
                                    } else {
                                        cutOffPoint--;
                                    }
                                }
                            }
                            if (!foundAppropriateCutOff) {
                                // With no newline or space found, the cut falls at exactly 65535
                                // characters, possibly mid-word.
                                cutOffPoint = MAX_CHUNK_SIZE;
                            }
                            
                            String nextChunk = remainder.substring(0, cutOffPoint);
                            streamTransferer.write(prepareStringForInsertIntoXMLDocument(nextChunk, field, badCharFilter,
                                    streamTransferer.lastCharWrittenWasSpace()).toCharArray());
                            // Each chunk ends the current paragraph and opens another, when the
                            // field has those sequences.
                            if (field.getCloseParaHeadingSequence() != null) {
                                streamTransferer.write(field.getCloseParaHeadingSequence().toCharArray());                          
                            }
                            if (field.getOpenParaHeadingSequence() != null) {
                                streamTransferer.write(field.getOpenParaHeadingSequence().toCharArray());
                            }
                            remainder = remainder.substring(cutOffPoint + cutOffOffset);
                        } else {
                            streamTransferer.write(prepareStringForInsertIntoXMLDocument(remainder, field, badCharFilter,
                                    streamTransferer.lastCharWrittenWasSpace()).toCharArray());
                            remainder = "";
                        }
                    }
                } else {
                    if (field.getParsedFieldDetails().isHyperlink()) {
                        // A non-empty override is preferred as the link text.
                        String linkText = StringUtilities.isEmpty(overrideValue) ? lookupVal : overrideValue;
                        if (!StringUtilities.isEmpty(linkText)) {
                            String hyperlinkDisplayText = "";
                            // scan for pipe to split link text:hyperlink
                            int pipeIdx = linkText.indexOf('|');
                            String hyperlink;
                            if (pipeIdx != -1) {
                                hyperlinkDisplayText = linkText.substring(0, pipeIdx);
                                hyperlinkDisplayText = prepareStringForInsertIntoXMLDocument(hyperlinkDisplayText,
                                        field, badCharFilter, streamTransferer.lastCharWrittenWasSpace());
                                hyperlink = linkText.substring(pipeIdx + 1);
                                hyperlink = prepareStringForInsertIntoXMLDocument(hyperlink, field, badCharFilter,
                                        streamTransferer.lastCharWrittenWasSpace());
                            } else {
                                hyperlink = prepareStringForInsertIntoXMLDocument(linkText, field, badCharFilter,
                                        streamTransferer.lastCharWrittenWasSpace());
                                hyperlinkDisplayText = hyperlink;
                            }
                            // An empty display text, as in "|target", writes no link.
                            if (!StringUtilities.isEmpty(hyperlinkDisplayText)) {
                                streamTransferer.write(HYPERLINK_PREFIX);
                                streamTransferer.write(hyperlink.toCharArray());
                                streamTransferer.write(HYPERLINK_INFIX);
                                streamTransferer.write(hyperlinkDisplayText.toCharArray());
                                streamTransferer.write(HYPERLINK_SUFFIX);
                            }
                        }
                    } else {
                        if (processStringMarkup) {
                            // A leading bgcolor tag is taken off and its colour registered for the
                            // cell before markup is processed.
                            lookupVal = extractTableBgColour(lookupVal, field);
                        }

                        writeStyledString(lookupVal, processStringMarkup, field);
                    }
                }

                substitutionFound = true;
                
                if (renderBold) {
                    streamTransferer.write(SPAN_FONT_STYLE_BOLD_NAME_REF_CLOSE);
                }
                if (renderItalic) {
                    streamTransferer.write(SPAN_FONT_STYLE_ITALIC_NAME_REF_CLOSE);
                }
                if (renderUnderline) {
                    streamTransferer.write(SPAN_FONT_STYLE_UNDERLINE_NAME_REF_CLOSE);
                }
            }
        }
        // The closing bookmark is skipped or copied to match the handling of the opening one.
        if (!RETAIN_BOOKMARKS) {
            streamTransferer.skipTo(field.getBookmarkEndEndIdx() + 1);
        } else {
            streamTransferer.streamTo(field.getBookmarkEndEndIdx() + 1);
        }

        return substitutionFound;
    }

    /**
     * Strips a bgcolor tag from the start of a value and registers the colour between its first
     * two quotes for the field's cell: "<bgcolor="#ccffcc"/>Paid" gives colour "#ccffcc" and text
     * "Paid". The colour is registered only when a cell with fields created the manager; the tag
     * is stripped either way.
     */
    private String extractTableBgColour(String lookupVal, TemplateField field) {
        if (lookupVal == null) {
            return null;
        }

        Matcher m = HTML_TABLE_CELL_BG_COLOUR.matcher(lookupVal);
        if (m.find()) {
            String colourSection = lookupVal.substring(m.start(), m.end());
            String remainder = lookupVal.substring(m.end());
            if (deferredTableCellWriterManager != null) {
                int firstQuote = colourSection.indexOf('"');
                String colour = colourSection.substring(firstQuote+1, colourSection.indexOf('"', firstQuote+1));
                deferredTableCellWriterManager.registerCellRenderedColour(field.getContainingCell(), colour);
            }
            return remainder;
        } else {
            return lookupVal;
        }
    }

    /**
     * Overload without extra open tags.
     */
    private static String prepareStringForInsertIntoXMLDocument(String text, TemplateField field, Pattern badCharFilter,
            boolean lastCharWrittenWasSpace) {
        return prepareStringForInsertIntoXMLDocument(text, field, badCharFilter, lastCharWrittenWasSpace, null);
    }

    /**
     * Turns a data value into XML text: escape special characters, rewrite newlines, encode
     * spaces, then apply the bad character filter. Escaping comes first so the markup added
     * afterwards is not escaped; the filter comes last, so it also runs over that markup. Null
     * stays null.
     */
    private static String prepareStringForInsertIntoXMLDocument(String text, TemplateField field, Pattern badCharFilter,
            boolean lastCharWrittenWasSpace, XMLTagPairs openedExtraTags) {
        if (text != null) {
            text = StringUtilities.escapeParsedXmlChars(text);
             
            if (NEWLINE_REPLACE) {
                // A fixed replacement, when configured, applies even without a field.
                if (NEWLINE_REPLACE_SPECIFIED_ACTIVE) {
                    text = NEWLINE_SPECIFIED_REPLACER.replaceAll(text);
                } else if (field != null) {
                    // Newlines end the field's paragraph and start a new one; spans opened by
                    // markup are closed before and reopened after, so with bold open a newline
                    // becomes bold close, paragraph close, paragraph open and bold open.
                    if (field.getCloseParaHeadingSequence() != null && field.getOpenParaHeadingSequence() != null) {
                    // newlines close the current paragraph and open a new one
                    String openSequence;
                    String closeSequence;
                    if (openedExtraTags == null) {
                        openSequence = field.getOpenParaHeadingSequence();
                        closeSequence = field.getCloseParaHeadingSequence();
                    } else {
                        openSequence = field.getOpenParaHeadingSequence() + openedExtraTags.getOpenSequence();
                        closeSequence = openedExtraTags.getCloseSequence() + field.getCloseParaHeadingSequence();
                    }
                    
                    MultipleStringReplacer newlineReplacer = null;
                    // cache for perf
                    SoftReference ref;
                    synchronized (NEWLINE_REPLACER_CACHE) {
                        // The cache key is the open sequence; a missing entry or a cleared
                        // reference leads to a new replacer being built and stored.
                        ref = (SoftReference)(NEWLINE_REPLACER_CACHE.get(openSequence));
                    }
                    if (ref != null) {
                        newlineReplacer = (MultipleStringReplacer)ref.get();
                    }
                    if (newlineReplacer == null) {
                        String closeOpenSeq = (closeSequence + openSequence);
                        newlineReplacer = new MultipleStringReplacer(new String[][]{
                        {"\r\n", closeOpenSeq}, {"\r", closeOpenSeq},
                                {"\n", closeOpenSeq}});
                        ref = new SoftReference(newlineReplacer);
                        synchronized (NEWLINE_REPLACER_CACHE) {
                            NEWLINE_REPLACER_CACHE.put(openSequence, ref);
                        }
                    }
                    text = newlineReplacer.replaceAll(text);
                    } else if (field.isFormField()) {
                        // Form field values keep their line breaks as the character reference
                        // &#x0a; instead of paragraph markup.
                        text = text.replaceAll("\r\n", "&#x0a;");
                        text = text.replaceAll("\r", "&#x0a;");
                        text = text.replaceAll("\n", "&#x0a;");
                    }
                }
            }
            if (REPLACE_MULTIPLE_SPACES) {
                // insert multiple spaces
                Pattern pattern = Pattern.compile("  +");
                // Each run of two or more spaces becomes one text:s element carrying its length:
                // "a   b" becomes a, <text:s text:c="3"/>, b.
                Matcher m = pattern.matcher(text);
                if (m.find()) {
                    StringBuffer sb = new StringBuffer(128);
                    String prefix = "<text:s text:c=\"";
                    int prefixLen = prefix.length();
                    WritableCharArray replacement = new WritableCharArray(100);
                    replacement.append(prefix);
                    do {
                        int len = m.end() - m.start();
                        replacement.append(len).append("\"/>");
                        m.appendReplacement(sb, replacement.toString());
                        // Keeps the reusable buffer's prefix and clears the previous count.
                        replacement.setLength(prefixLen);
                    } while (m.find());
                    m.appendTail(sb);
                    text = sb.toString();
                }

                // a single leading or trailing space is written as <text:s text:c="1"/>
                if (text.startsWith(" ")) {
                    text = "<text:s text:c=\"1\"/>" + text.substring(1);
                }
                if (text.endsWith(" ")) {
                    text = text.substring(0, text.length() - 1) + "<text:s text:c=\"1\"/>";
                }
            }
            if (badCharFilter != null) {
                text = badCharFilter.matcher(text).replaceAll("");
            }
        }
        return text;
    }

    /**
     * Builds the error from a section: error sections carry their own text, message and
     * suggestions; otherwise the field text, field name or section name is shown, and the message,
     * cause and suggestions come from the collector's recorded failure.
     */
    private void handleError(TemplateSection section) throws IOException {

        errorsDetected = true;
        String docString = "????";
        String shortErrorMessage = null;
        String[] suggestions = null;
        Throwable cause = null;
        if (section instanceof TemplateErrorSection) {
            TemplateErrorSection errorSection = (TemplateErrorSection)section;
            docString = errorSection.getDocText();
            shortErrorMessage = errorSection.getMessage();
            suggestions = errorSection.getSuggestions();
        } else {
            if (section instanceof TemplateField) {
                if (section.getParsedFieldDetails() == null
                        || StringUtilities.isEmpty(section.getParsedFieldDetails().getOriginalFieldText())) {
                    docString = ((TemplateField)section).getFieldName();
                } else {
                    docString = section.getParsedFieldDetails().getOriginalFieldText();
                }
            } else if (section instanceof TemplateNamedSection) {
                docString = ((TemplateNamedSection)section).getSectionName();
            }
            shortErrorMessage = DataProvisionMetaDataCollector.get().getShortErrorMessage();
            cause = DataProvisionMetaDataCollector.get().getFailureException();
            suggestions = DataProvisionMetaDataCollector.get().getErrorSuggestions();
        }
        handleError(docString, shortErrorMessage, cause, suggestions, section);
    }

    /**
     * Marks the document as having errors, then either throws with the field text, message,
     * suggestions and cause, or writes the error into the output.
     */
    private void handleError(String docString, String shortErrorMessage, Throwable cause, String[] suggestions,
            TemplateSection currentSection) throws IOException {

        errorsDetected = true;

        if (populationErrorsFatal) {
            throw new RuntimeException("Field " + PROPERTY_FIELD_PREFIX + docString + PROPERTY_FIELD_SUFFIX
                    + " " + shortErrorMessage + getFormattedErrorSuggestions(suggestions, false), cause);
        } else {
            writeErrorToDocument(docString, shortErrorMessage, cause, suggestions, currentSection);
        }
    }

    /**
     * Writes <<field text>> in the error style at the current output position, or at the next
     * writable place within the section, followed by the message inline or as a footnote. A
     * footnote is used only in a writable area outside frames and shapes in the content stream;
     * with no writable area, a Standard paragraph is wrapped round the error.
     */
    private void writeErrorToDocument(String docErrorString, String shortErrorMessage, Throwable cause,
            String[] suggestions, TemplateSection currentSection) throws IOException {
        TextWritableSafeAreas.ParagraphMapItem safeArea = analysis.getWritableSafeAreas().getWritableLocation(
                streamTransferer.getCurrentPosition());

        boolean streamToEndOfSection = false;
        // Not writable here: look for a place before the section ends, copying template text up to
        // it; the rest of the section is copied after the error.
        if (safeArea == null && currentSection != null) {
        	// look for the next writable location within the current section
        	safeArea = analysis.getWritableSafeAreas().getNextWritableLocation(
        			streamTransferer.getCurrentPosition(), currentSection.getEndIndex());
        	if (safeArea != null) {
	        	if (currentSection instanceof TemplateErrorSection || 
	        			currentSection.getEndIndex() > safeArea.getStartIdx()) {
	        		streamTransferer.streamTo(safeArea.getStartIdx());
	        		streamToEndOfSection = true;
	        	} else { 
	        		// A location beyond the end of a non-error section is not used.
	        		safeArea = null;
	        	}
        	}
        }

        boolean safeToWriteHere = (safeArea != null);
        boolean inSafeAreaSpan = (safeArea != null && safeArea.isInSpan());
        boolean writeFootnote = safeToWriteHere && !safeArea.hasFrameAncestor() && !safeArea.hasShapeAncestor()
                && !processingStylesDocument;
        boolean generateArtificialParagraph = !safeToWriteHere
                || (safeArea != null && safeArea.requiresArtificialParagraph());
        if (generateArtificialParagraph) {
            streamTransferer.write("<text:p text:style-name=\"Standard\">".toCharArray());
        }
        // An error written inside a span closes that span first and reopens it afterwards, so the
        // error span is not nested.
        if (inSafeAreaSpan) { // close out the span if we are writing inside a span
            streamTransferer.write(SPAN_FONT_STYLE_TEMPLATE_ERROR_NAME_REF_CLOSE.toCharArray());
        }
        streamTransferer.write(SPAN_FONT_STYLE_TEMPLATE_ERROR_NAME_REF_OPEN.toCharArray());
        streamTransferer.write("&lt;&lt;".toCharArray());

        streamTransferer.write(StringUtilities.escapeParsedXmlChars(docErrorString).toCharArray());

        streamTransferer.write("&gt;&gt;".toCharArray());

        if (errorCount < PROPERTY_MAX_ERRORS) {
            // The trailing newline goes through the same newline handling as field values.
            String shortErrorMessageCleansed = prepareStringForInsertIntoXMLDocument(shortErrorMessage + '\n', null,
                    badCharFilter, streamTransferer.lastCharWrittenWasSpace());

            if (writeFootnote) {
                errorCount++;
                // Footnote ids run dmftn1, dmftn2 and so on, with matching labels Lanrarix1,
                // Lanrarix2.
                String footNoteId = "dmftn" + errorCount;
                String footNoteName = "Lanrarix" + errorCount;

                String rootCauseString = getRootCauseString(cause);
                String errorSuggestionsString = getFormattedErrorSuggestions(suggestions, true);

                streamTransferer.write(("<text:note text:id=\"" + footNoteId + "\" text:note-class=\"footnote\">"
                        + "<text:note-citation text:label=\"" + footNoteName + "\">" + footNoteName + '\n'
                        + "</text:note-citation>" + "<text:note-body>" + "<text:p text:style-name=\"Footnote\">"
                        + "<text:s/>" + SPAN_FONT_STYLE_TEMPLATE_ERROR_NAME_REF_OPEN + shortErrorMessageCleansed
                        + rootCauseString + errorSuggestionsString + SPAN_FONT_STYLE_TEMPLATE_ERROR_NAME_REF_CLOSE
                        + "</text:p>" + "</text:note-body>" + "</text:note>").toCharArray());
            } else {
                // Without a footnote, the message follows the marker inline.
                streamTransferer.write(shortErrorMessageCleansed.toCharArray());

            }

        }

        streamTransferer.write(SPAN_FONT_STYLE_TEMPLATE_ERROR_NAME_REF_CLOSE.toCharArray());
        if (inSafeAreaSpan) {
            streamTransferer.write(SPAN_FONT_STYLE_TEMPLATE_ERROR_NAME_REF_OPEN.toCharArray());
        }
        if (generateArtificialParagraph) {
            streamTransferer.write("</text:p>".toCharArray());
        }
        if (streamToEndOfSection) {
        	// Copies the rest of the section after the error when the error was moved forward.
        	streamTransferer.streamTo(currentSection.getEndIndex() + 1);
        }
    }

    /**
     * Numbers each suggestion: {"Check the name"} gives "  Suggestion 1:Check the name" ending
     * with a newline for the document or a space for exception text; no suggestions give an empty
     * string.
     */
    private static String getFormattedErrorSuggestions(String[] suggestions, boolean forXMLStream) {
        String suggestionString = "";
        if (suggestions != null && suggestions.length > 0) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < suggestions.length; i++) {
                sb.append("  Suggestion ").append(i + 1).append(":").append(suggestions[i]);
                sb.append((forXMLStream) ? '\n' : ' ');
            }
            if (forXMLStream) {
                suggestionString = prepareStringForInsertIntoXMLDocument(sb.toString(), null, null, false);
            } else {
                suggestionString = sb.toString();
            }
        }
        return suggestionString;
    }

    /**
     * One-line summary of the deepest cause: its message, class and top stack frame, prepared for
     * XML; empty when there is no cause or no stack trace.
     */
    private static String getRootCauseString(Throwable rootCause) {
        if (rootCause != null) {
            rootCause = ExceptionUtils.getRootCause(rootCause);
            StringBuffer sb = new StringBuffer();
            StackTraceElement[] trcLines = rootCause.getStackTrace();
            if (trcLines != null && trcLines.length > 0) {
                sb.append("Cause:").append(rootCause.getMessage());
                sb.append("  ").append(rootCause.getClass().getName()).append(":").append(trcLines[0].toString()).append(
                        '\n');
                return prepareStringForInsertIntoXMLDocument(sb.toString(), null, null, false);
            }
        }

        return "";
    }

    /**
     * Writes an image. A static image only gets a unique frame name. A dynamic one is fetched,
     * copied to a temporary file, inspected for size when the aspect ratio is kept, and has its
     * file name, frame name, width and height attributes rewritten in document order; the picture
     * is registered under a unique path.
     */
    private boolean substitute(SimpleTemplateImage templateImage, ParsedField.NameTerm lookupTerm,
            PopulationContext populationContext) throws IOException {
        boolean substitutionFound = false;

        InputStream imageStream = null;
        if (templateImage.isStaticImage()) {
            String uniqueImageFrameName = null;
            // stop the default frame name from being repeated
            IndexedAttribute frameNameAttr = new IndexedAttribute("frameName", templateImage.getFrameNameStartIdx(),
                    templateImage.getFrameNameEndIdx());
            // A repeated frame name would clash between copies of the image, so a unique one
            // replaces the attribute's text.
            uniqueImageFrameName = getUniqueImageFrameName(templateImage.getFrameName());
            streamTransferer.streamTo(frameNameAttr.startIdx);
            streamTransferer.write(uniqueImageFrameName.toCharArray());
            streamTransferer.skipTo(frameNameAttr.endIdx + 1);

        } else {
            try {
                imageStream = populationContext.getImage(lookupTerm, this.imageSupplier, templateImage);
            } catch (ImageSupplier.ImageSupplierException e) {
                log.error("Unable to get image", e);
                // A supplier failure stops population with an IOException.
                throw new IOException(e.getMessage());
            } catch (BarcodeException e) {
                log.error("Barcode problem", e);
                // A barcode problem is reported; the stream stays null, so the image is skipped
                // below.
                handleError("Barcode problem", e.getMessage(), null, e.getSuggestions(), templateImage);
            }

            if (DataProvisionMetaDataCollector.hasFailed()) {
                handleError(templateImage);
                return false;
            }

            if (imageStream == null) {
                // no image so skip to the end
                streamTransferer.skipTo(templateImage.getEndIndex() + 1);
                return false;
            }

            // determine the image properties
            String newImageWidthStr = null;
            String newImageHeightStr = null;

            // Aspect ratio is kept for FIT on the image, for SYSTEM_SETTINGS on the image with FIT
            // as the task default, or for SYSTEM_SETTINGS on both with FIT from system properties.
            ImageScalingDefault isd = ImageScalingDefault.valueOf(templateImage.getImageScalingDefault());
            boolean preserveAspectRatio = ImageScalingDefault.FIT.equals(isd)
                    || ((ImageScalingDefault.SYSTEM_SETTINGS.equals(isd) && ImageScalingDefault.FIT.equals(imageScalingDefault))
                            || (ImageScalingDefault.SYSTEM_SETTINGS.equals(isd)
                                    && ImageScalingDefault.SYSTEM_SETTINGS.equals(imageScalingDefault) && ImageScalingDefault.FIT
                                        .equals(SystemImageScalingDefault)));

            // create the image inspector on first use
            if (imageInfo == null) {
                // Built once and reused; setInput points it at each new image.
                imageInfo = new PdfAwareImageInfo(new SvgAwareImageInfo(new MetafileImageInfo(
                        new ImageInfo())));
            }

            // guard against closing of the imageStream - create a local file and point it at that
            // instead
            File imageStreamTmpFile = new FileUtilities.FileCleanupOnFinalize(FileUtilities.createTempFile("dmpop",
                        "imgclone"));
            // The whole image is copied to the file; inspection reads a separate stream on it, and
            // the output later reads another.
            FileUtilities.streamOut(imageStream, imageStreamTmpFile);
            InputStream tmpStream = new FileInputStream(imageStreamTmpFile);

            try {
                imageInfo.setInput(tmpStream);
                // A failed check is reported against the image's parent section, but the image is
                // still written, without resizing when the sizes are unusable.
                if (!imageInfo.check()) {
                    log.warn("Unable to get image properties for image at key:" + lookupTerm.getFullTerm());
                    handleError(lookupTerm.getFullTerm(), "Unable to get image properties for image", null,
                            new String[]{"Check the image source"}, templateImage.getParentSection());
                }
                if (preserveAspectRatio) {
                    int imageWidth = imageInfo.getWidth();
                    int imageHeight = imageInfo.getHeight();
                    if (imageHeight > 0 && imageWidth > 0) {
                        float wRatio = (templateImage.getWidth() / imageWidth);
                        float hRatio = (templateImage.getHeight() / imageHeight);
                        // The smaller ratio scales both sides, so the image fits within the
                        // template frame without distortion.
                        float minRatio = Math.min(wRatio, hRatio);

                        float newImageWidth = -1;
                        float newImageHeight = -1;

                        // no distortion
                        newImageWidth = imageWidth * minRatio;
                        newImageHeight = imageHeight * minRatio;

                        // Rounded to three decimals: 2.34567 becomes 2.346.
                        newImageWidthStr = Double.toString(Math.round(newImageWidth * 1000) / 1000D);
                        newImageHeightStr = Double.toString(Math.round(newImageHeight * 1000) / 1000D);

                    } else {
                        log.warn("image width/height computed as zero");
                    }
                }

            } finally {
                FileUtilities.close(tmpStream);
            }

            // make sure the file is removed when we've finished with it
            imageStream = new FileInputStreamDeleteFileOnClose(imageStreamTmpFile);

            if ((templateImage.getBookmarkStartEndIdx() > 0) && !RETAIN_BOOKMARKS) {
                streamTransferer.skipTo(templateImage.getBookmarkStartEndIdx() + 1);
            }

            String imageLookup = lookupTerm.getLookupName();

            if (imageLookup != null && imageStream != null) {
                // Attributes are handled in the order they appear because the transferer only
                // moves forward; a start index of 0 means the attribute is absent.
                ImageAttributeOrder[] orderedAtts = ImageAttributeOrder.getOrder(templateImage);
                String uniqueImagePath = getUniqueImageFileName(imageLookup);
                String uniqueImageFrameName = getUniqueImageFrameName(templateImage.getFrameName());
                for (int i = 0; i < orderedAtts.length; i++) {
                    if (orderedAtts[i].startIdx != 0) {
                        streamTransferer.streamTo(orderedAtts[i].startIdx);
                        if (orderedAtts[i].isFileName()) {
                            // The picture path is always rewritten, so each inserted image has its
                            // own file.
                            streamTransferer.write(uniqueImagePath.toCharArray());
                        } else {
                            if (orderedAtts[i].isFrameName() && uniqueImageFrameName != null) {
                                streamTransferer.write(uniqueImageFrameName.toCharArray());

                            } else if (newImageWidthStr != null && orderedAtts[i].isWidth()) {
                                streamTransferer.write(newImageWidthStr.toCharArray());

                            } else if (newImageHeightStr != null && orderedAtts[i].isHeight()) {
                                streamTransferer.write(newImageHeightStr.toCharArray());

                            } else { // write the original text
                                // Attributes with no new value are copied unchanged.
                                streamTransferer.streamTo(orderedAtts[i].endIdx + 1);
                            }
                        }
                        streamTransferer.skipTo(orderedAtts[i].endIdx + 1);
                    }
                }

                // The picture is registered under the same path written into the attribute.
                populationInfo.addPicture(uniqueImagePath, imageStream);
                substitutionFound = true;
            }
        }

        // Children such as caption fields are populated in the image's context.
        if (templateImage.getSubSections() != null) {
            processSections(templateImage.getSubSections(), populationContext);
        }

        // With a bookmark end, copy up to it and then skip or keep it; otherwise copy to the image
        // end.
        if (templateImage.getBookmarkEndEndIdx() > 0) {
            streamTransferer.streamTo(templateImage.getBookmarkEndStartIdx());
            if (!RETAIN_BOOKMARKS) {
                streamTransferer.skipTo(templateImage.getBookmarkEndEndIdx() + 1);
            } else {
                streamTransferer.streamTo(templateImage.getBookmarkEndEndIdx() + 1);
            }
        } else {
            streamTransferer.streamTo(templateImage.getEndIndex() + 1);
        }

        return substitutionFound;
    }

    /**
     * The three numbers are added, not concatenated: time plus hash code plus counter forms one
     * long placed before the lookup name, giving for example "Pictures/1234567890logo".
     */
    private String getUniqueImageFileName(String picName) {
        StringBuffer sb = new StringBuffer(32);
        sb.append("Pictures/");
        // can be shared across threads - need a counter too
        sb.append(System.currentTimeMillis() + this.hashCode() + counter++);
        sb.append(picName);
        return sb.toString();
    }

    /**
     * Appends "-DM-", a random capital letter and the instance counter: 65 plus random times 26
     * truncates to a code from 65 to 90, 'A' to 'Z', so "Image1" may become "Image1-DM-Q0"; a null
     * name stays null.
     */
    private String getUniqueImageFrameName(String frameName) {
        if (frameName == null) {
            return null;
        }
        StringBuffer sb = new StringBuffer(32);
        sb.append(frameName);
        sb.append("-DM-");
        sb.append((char)(65 + Math.random() * 26));
        sb.append(imageUniquerCounter++);
        return sb.toString();
    }

    /**
     * Leaf substitution: set-variable fields define a variable in the current context and write
     * nothing; other fields and images resolve their terms through the matching activity; plain
     * text sections write their stored content.
     */
    private boolean substitute(TemplateSection section, PopulationContext populationContext) throws IOException {
        boolean substitutionMade = false;

        if (section instanceof TemplateField) {
            TemplateField field = (TemplateField)section;
            ParsedField parsedField = field.getParsedFieldDetails();
            if (parsedField.isSetVariable()) {
                setVariable(parsedField, populationContext, populationContext, false, section);
            } else {
                ParsedField.NameTerm[] terms = parsedField.getTerms();
                Object result = processSection(field.isContainer(), field, terms, populationContext,
                        activityPopulateField, 0, null);
                substitutionMade = Boolean.TRUE.equals(result);
            }

        } else if (section instanceof SimpleTemplateImage) {
            ParsedField.NameTerm[] terms = ((section.getParsedFieldDetails() == null) ? null : section
                    .getParsedFieldDetails().getTerms());
            Object result = processSection(false, section, terms, populationContext, activityPopulateImage, 0, null);
            substitutionMade = Boolean.TRUE.equals(result);

        } else if (section instanceof SimpleTemplatePlainTextSection) {
            streamTransferer.write(((SimpleTemplatePlainTextSection)section).getContent().toCharArray());
            substitutionMade = false;
        }

        return substitutionMade;
    }

    /**
     * Sets the variable specified in the <code>ParsedField</code> to the result of the parsed
     * lookup. Variables can reference variables defined higher up the hierarchy tree, therefore the
     * population context within which it is to be added is specified as is the population context
     * which is to be inherited. Note that a re-assigned variable should reuse the data context of
     * the variable it is to replace.
     * 
     * @param field the parsed field containing the variable and lookup statements.
     * @param addToContext the context to add the state of the variable to.
     * @param dataContext the context against which lookups and thereby the inherited value will be
     *        made.
     * @param temporary whether the variable is to be set as temporary. Temporary variables are only
     *        temporary in the scope of a particular repeating section.
     * @param currentSection the section which is being operated on to indicate the location of any
     *        errors
     * @throws IOException
     */
    void setVariable(ParsedField field, PopulationContext addToContext, PopulationContext dataContext, boolean temporary,
            TemplateSection currentSection) throws IOException {

        // Refuses to assign built-in names that cannot be overridden. Permanent assignments from a
        // step variable are first re-pointed at that step's item; otherwise an expression or term
        // list is stored together with dataContext, the context its lookups will use.
        if (BUILT_IN_VARIABLES.containsVariableName(field.getVariableName())) {
            TemplateVariable tv = BUILT_IN_VARIABLES.getByName(field.getVariableName());
            if (!tv.canBeOverridden()) {
                handleError(field.getOriginalFieldText(), "Cannot set built in variable $" + tv.getName(), null,
                        new String[]{"Choose new variable name"}, currentSection);
                return;

            }
        }

        // only permanent variables are de-referenced from temporary step variables
        if (!temporary && deReferenceTempVariablesAndSet(field, addToContext, currentSection)) {
            // de-ref was possible
        } else {
            try {
                if (field.isExpression()) {
                    addToContext.setVariable(field.getVariableName(), new PopulationVariable(field.getExpression(),
                            dataContext, this), temporary);
                } else {
                    addToContext.setVariable(field.getVariableName(), new PopulationVariable(field.getTerms(),
                            dataContext, this), temporary);
                }
            } catch (TemplateParseException e) {
                // Parse errors carry their own suggestions, or a generic one when they have none.
                String[] suggestions = e.getSuggestions();
                if (suggestions == null || suggestions.length == 0) {
                    suggestions = new String[]{"check your expression"};
                }
                handleError(field.getOriginalFieldText(), e.getMessage(), null, suggestions, currentSection);
            }
        }
    }

    /**
     * A permanent assignment such as $first=$i1, where $i1 is a temp step variable holding only
     * the current-item reference, is rewritten to assign that reference directly in the context
     * $i1 captured. The variable then keeps pointing at that item after the step's temp variables
     * are cleared. Returns true when the rewrite was made.
     */
    private boolean deReferenceTempVariablesAndSet(ParsedField field, PopulationContext populationContext,
            TemplateSection currentSection) throws IOException {
        // resolve a variable assigned from a temporary step variable which just references
        // the current step entry

        ParsedField.NameTerm[] terms = field.getTerms();
        if (terms != null && terms.length > 0) {
            ParsedField.NameTerm possibleTmpVarTerm = terms[0];
            if (possibleTmpVarTerm.isVariable()) {
                PopulationVariable tempVar = populationContext.isTempVariable(possibleTmpVarTerm.getLookupName());

                if (tempVar != null
                        && (tempVar.valueTerms.length == 1)
                        && tempVar.valueTerms[0].getFullTerm().equals(TEMP_STEP_VARIABLE_LOOKUP_REFERENCES)) {
                    // found a match and it just references the content of another
                    // temporary variable
                    String newVarFieldText = field.getOriginalFieldText().replaceFirst("=\\s*\\$" + possibleTmpVarTerm.getLookupName(),
                            "=" + TEMP_STEP_VARIABLE_LOOKUP_REFERENCES.replaceAll("\\$", "\\\\\\$"));
                    try {
                        ParsedField newField = FieldParser.parse(newVarFieldText);
                        setVariable(newField, populationContext, tempVar.ctx, false, currentSection);
                        return true; // successful dereferencing
                    } catch (TemplateParseException e) {
                        handleError("Internal Error - cannot set variable", "Internal Error - cannot set variable", e,
                                new String[]{"Contact Lanrarix Support to have this error corrected"},
                                currentSection);
                    }
                }
            }
        }
        return false;
    }

    /*
     * Returns the <code>PopulationVariable</code> of the specified name if one exists or creates a
     * new <code>PopulationVariable</code> referencing the context selected by a built in variable.
     */
    public PopulationVariable getVariable(ParsedField.NameTerm currentTerm, PopulationContext populationContext,
            String fieldText, TemplateSection currentSection)
            throws IOException {
        // A ".field" suffix is dropped from the variable name before lookup.
        String variableName = currentTerm.getLookupName();
        if (variableName.indexOf('.') != -1) {
            // they wanted the .field value (or just the variableName was a temp variable with
            // same name)
            variableName = variableName.substring(0, variableName.indexOf('.'));
        }
        ParsedField.NameTerm[] popVarTerms = null;

        // $this and $current keep the current context; $top and $root climb to the outermost;
        // $parent climbs one level and returns null at the top; index variables need no lookup;
        // any other name is a user variable whose definition and context are used.
        if (!VARIABLE_THIS.nameEquals(variableName) && !VARIABLE_CURRENT.nameEquals(variableName)) {
            if (VARIABLE_TOP.nameEquals(variableName) || VARIABLE_ROOT.nameEquals(variableName)) {
                while (populationContext.getParentContext() != null) {
                    populationContext = populationContext.getParentContext();
                }
            } else if (VARIABLE_PARENT.nameEquals(variableName)) {
                populationContext = populationContext.getParentContext();
                if (populationContext == null) {
                    return null;
                }
            } else if (VARIABLE_IDX.nameEquals(variableName) || VARIABLE_NUM.nameEquals(variableName)
                    || VARIABLE_ITEMNUM.nameEquals(variableName) || VARIABLE_ITEMIDX.nameEquals(variableName)
                    || VARIABLE_ROWNUM.nameEquals(variableName) || VARIABLE_ROWIDX.nameEquals(variableName)
                    || VARIABLE_SIZE.nameEquals(variableName)) {
                // don't actually lookup a variable - indicates the variable is provided
                // through another mechanism eg _num is initialized during a table repeat

            } else {
                PopulationVariable popVar = populationContext.getVariable(variableName);
                boolean isBuiltInVariable = BUILT_IN_VARIABLES.isOverridableVariable(variableName);
                // Overridable built-in names not yet set fall through without an error and resolve
                // against the current context.
                if (popVar == null && !isBuiltInVariable) {
                    handleError(fieldText, "Variable not found \"$" + variableName + "\"", null, new String[]{
                            "Check the variable name", "Make sure there are no spaces in your field"},
                            currentSection);
                    return null;

                }

                if (popVar != null) {
                    if (popVar.expression != null) {
                        return popVar;
                    }

                    popVarTerms = popVar.valueTerms;

                    // A variable set to the literal null resolves to null.
                    if (popVar.valueTerms != null && popVar.valueTerms.length > 0
                            && popVar.valueTerms[0].isLiteral()
                            && "null".equals(popVar.valueTerms[0].getFullTerm())) {
                        return null;
                    }
                    populationContext = popVar.ctx;
                }
            }
        }
        try {
            // Wraps the terms and chosen context; null terms mean the context itself.
            return new PopulationVariable(popVarTerms, populationContext, this);
        } catch (TemplateParseException e) {
            handleError(fieldText, e.getMessage(), null, new String[]{"Check the expression"}, currentSection);
            return null;
        }
    }

    public ValueAndContext getVariableValue(ParsedField.NameTerm lookupTerm,
            PopulationContext populationContext, String origFieldText, TemplateSection currentSection)
            throws IOException {
        // Gives a variable's text and the context it was read in. Index variables read the context
        // counters: at current index 2, $idx is "2" and $num "3"; $itemidx is $itemnum minus 1.
        String lookupVal;
        PopulationContext newContext = null;
        if (VARIABLE_IDX.nameEquals(lookupTerm.getLookupName())) {
            lookupVal = String.valueOf(populationContext.getCurrentIndex());
        } else if (VARIABLE_NUM.nameEquals(lookupTerm.getLookupName())) {
            lookupVal = String.valueOf(populationContext.getCurrentIndex() + 1);
        } else if (VARIABLE_SIZE.nameEquals(lookupTerm.getLookupName())) {
            lookupVal = String.valueOf(populationContext.getSize());
        } else if (VARIABLE_ITEMNUM.nameEquals(lookupTerm.getLookupName())) {
            lookupVal = String.valueOf(populationContext.getItemNumber());
        } else if (VARIABLE_ITEMIDX.nameEquals(lookupTerm.getLookupName())) {
            lookupVal = String.valueOf(populationContext.getItemNumber() - 1);
        } else if (VARIABLE_ROWNUM.nameEquals(lookupTerm.getLookupName())) {
            lookupVal = String.valueOf(populationContext.getRowNumber());
        } else if (VARIABLE_ROWIDX.nameEquals(lookupTerm.getLookupName())) {
            lookupVal = String.valueOf(populationContext.getRowIndex());
        } else if (VARIABLE_CURRENT.nameEquals(lookupTerm.getLookupName())
                || VARIABLE_THIS.nameEquals(lookupTerm.getLookupName())) {
            // With a range, the item at the first range's start is read, so $this[1] reads item 1.
            if (lookupTerm.getRange() != null && lookupTerm.getRange().getRanges() != null
                    && lookupTerm.getRange().getRanges().length > 0) {
                DataProvider dp = populationContext.getDataProvider(null, lookupTerm.getRange().getRanges()[0]
                        .getStartIdx());
                lookupVal = dp.getString("");
            } else {
                lookupVal = populationContext.getString(null);
            }

        } else if (VARIABLE_TOP.nameEquals(lookupTerm.getLookupName())
                || VARIABLE_ROOT.nameEquals(lookupTerm.getLookupName())) {
            newContext = populationContext;
            while (newContext.getParentContext() != null) {
                newContext = newContext.getParentContext();
            }

            if (lookupTerm.getRange() != null && lookupTerm.getRange().getRanges() != null
                    && lookupTerm.getRange().getRanges().length > 0) {
                DataProvider dp = newContext.getDataProvider(null, lookupTerm.getRange().getRanges()[0]
                        .getStartIdx());
                lookupVal = dp.getString("");
            } else {
                lookupVal = newContext.getString(null);
            }

        } else if (VARIABLE_PARENT.nameEquals(lookupTerm.getLookupName())) {
            newContext = populationContext.getParentContext();
            // At the top, $parent falls back to the current context.
            PopulationContext parentCtx = (newContext == null) ? populationContext : newContext;
            if (lookupTerm.getRange() != null && lookupTerm.getRange().getRanges() != null
                    && lookupTerm.getRange().getRanges().length > 0) {
                DataProvider dp = parentCtx.getDataProvider(null, lookupTerm.getRange().getRanges()[0]
                        .getStartIdx());
                lookupVal = dp.getString("");
            } else {
                lookupVal = parentCtx.getString(null /* Dummy Data Provider ok */);
            }

        } else if (VARIABLE_NEWLINE.nameEquals(lookupTerm.getLookupName())) {
            // Fixed values follow: a newline, the start time in milliseconds, the start time
            // formatted in UTC, its format pattern and a single quote.
            lookupVal = "\n";

        } else if (VARIABLE_NOW_MS.nameEquals(lookupTerm.getLookupName())) {
            lookupVal = String.valueOf(startTimeMillis);
        } else if (VARIABLE_NOW_UTC.nameEquals(lookupTerm.getLookupName())) {
            lookupVal = startTimeGMTDateString;
        } else if (VARIABLE_NOW_UTC_FORMAT.nameEquals(lookupTerm.getLookupName())) {
            lookupVal = NOW_UTC_FORMAT_STRING;
        } else if (VARIABLE_QUOTE_PLAIN.nameEquals(lookupTerm.getLookupName())) {
            lookupVal = "'";

        } else if (VARIABLE_TEMPLATE_NAME.nameEquals(lookupTerm.getLookupName())) {
            lookupVal = currentTemplateId.getName();

        } else if (VARIABLE_TEMPLATE_PATH.nameEquals(lookupTerm.getLookupName())) {
            // Path without the store's root: root "/store" and path "/store/sales/letter" give
            // "/sales/letter"; a leading slash is ensured before and after.
            String fullPath = currentTemplateId.getFullPath();
            if (!fullPath.startsWith("/")) {
                fullPath = "/" + fullPath;
            }

            if (templateStore instanceof TemplateRootContextSupplier) {
                String rootContext = ((TemplateRootContextSupplier)templateStore).getRootContext();
                if (!rootContext.startsWith("/")) {
                    rootContext = "/" + rootContext;
                }
                if (fullPath.startsWith(rootContext)) {
                    fullPath = fullPath.substring(rootContext.length());
                }
            }
            if (!fullPath.startsWith("/")) {
                fullPath = "/" + fullPath;
            }
            lookupVal = fullPath;

        } else if (VARIABLE_TEMPLATE_FOLDER.nameEquals(lookupTerm.getLookupName())) {
            // Folder relative to the store root, ending in a slash when the store has a root:
            // context "/store/sales" with root "/store" gives "/sales/"; no context gives "/".
            String folder = (currentTemplateId.getContext() != null) ? currentTemplateId.getContext().getPath() : "/";
            if (!folder.startsWith("/")) {
                folder = "/" + folder;
            }

            if (templateStore instanceof TemplateRootContextSupplier) {
                String rootContext = ((TemplateRootContextSupplier)templateStore).getRootContext();
                if (!rootContext.startsWith("/")) {
                    rootContext = "/" + rootContext;
                }
                if (!folder.endsWith("/")) {
                    folder = folder + "/";
                }
                if (!rootContext.endsWith("/")) {
                    rootContext = rootContext + "/";
                }

                if (folder.startsWith(rootContext)) {
                    folder = folder.substring(rootContext.length());
                }
            }
            if (!folder.startsWith("/")) {
                folder = "/" + folder;
            }
            lookupVal = folder;

        } else {
            // User variables: expressions give their stored value; otherwise the definition is
            // resolved as a string in the variable's context at depth 1. A missing variable is
            // reported and yields an empty string.
            PopulationVariable popVar = populationContext.getVariable(lookupTerm.getLookupName());
            if (popVar == null) {
                handleError(origFieldText, "Variable not found \"$" + lookupTerm.getLookupName() + "\"", null,
                        new String[]{"Check the variable name",
                                "Make sure there are no spaces in your field"}, currentSection);
                lookupVal = "";
            } else {
                if (popVar.expression != null) {
                    lookupVal = popVar.expressionValue;
                } else {
                    Object luObject = processSection(false, currentSection, popVar.valueTerms, popVar.ctx, activityLookupString,
                            1, null);
                    if (luObject == null) {
                        lookupVal = "";
                    } else {
                        lookupVal = luObject.toString();
                    }
                }
            }
        }
        if (newContext == null) {
            newContext = populationContext;
        }
        // Null becomes empty; the context returned is the one climbed to for $top, $root or
        // $parent, else the input.
        return new ValueAndContext((lookupVal == null) ? "" : lookupVal, newContext);
    }

    /**
     * Gets the full context of a sub template by comparing it to the context of the templateId
     * relative to which it is specified. If the sub template's context is not fully specified the
     * context of the relative template is prepended.
     * 
     * @param contextString the context part of the sub template reference.
     * @param currentTemplate the template relative to which the context is to be derived.
     * @param templateStore the store supplying the root context, if any.
     * @return the context of the sub template
     */
    private static TemplateContext calculateSubTemplateContext(String contextString,
            TemplateIdentifier currentTemplate, TemplateStore templateStore) {
        // Backslashes become slashes. An empty string means the current template's context; a
        // leading slash is absolute within the store root when the store supplies one; anything
        // else is appended to the current context path, for example "common" under "/forms" gives
        // "/forms/common" before FileUtilities.relativePathToAbsolute is applied.
        TemplateContext templateContext;
        contextString = contextString.replace('\\', '/');

        if (contextString == null || contextString.equals("")) {
            templateContext = currentTemplate.getContext();

        } else if (contextString.startsWith("/")) {
            if (templateStore instanceof TemplateRootContextSupplier) {
                String rootContext = ((TemplateRootContextSupplier)templateStore).getRootContext();
                templateContext = new TemplateContext(rootContext + contextString);
            } else {
                templateContext = new TemplateContext(contextString);
            }
        } else {
            StringBuffer sb = new StringBuffer();
            if (currentTemplate.getContext() != null) {
                sb.append(currentTemplate.getContext().getPath());
            }

            int secondLastIdx = sb.length() - 2;
            // Doubled slashes just before the end are removed one at a time: "/a//" becomes "/a/".
            while (sb.length() > 1 && sb.charAt(secondLastIdx) == '/') {
                sb.deleteCharAt(secondLastIdx);
                secondLastIdx = sb.length() - 2;
            }

            // A separator is added when the path is empty or has no trailing slash.
            if (sb.length() == 0 || sb.charAt(sb.length() - 1) != '/') {
                sb.append('/');
            }
            sb.append(contextString);
            String contextStr = FileUtilities.relativePathToAbsolute(sb.toString());
            templateContext = new TemplateContext(contextStr);
        }
        return templateContext;
    }

    /**
     * Reads the system scaling default, STRETCH when unset; a null result or SYSTEM_SETTINGS also
     * gives STRETCH, so the result is a concrete mode.
     */
    private static ImageScalingDefault getSystemImageScalingDefault() {
        ImageScalingDefault isd = ImageScalingDefault.valueOf(DMProperties.getString(
                "lanrarix.analyzer.image.scaling.default", ImageScalingDefault.STRETCH.getValue()));
        if (isd == null || ImageScalingDefault.SYSTEM_SETTINGS.equals(isd)) {
            isd = ImageScalingDefault.STRETCH;
        }
        return isd;
    }

    /**
     * Names an attribute by its start and end offsets in the template; compareTo orders by start
     * offset only.
     */
    private static class IndexedAttribute implements Comparable {
        private final String label;
        private final long startIdx;
        private final long endIdx;

        private IndexedAttribute(String label, long startIdx, long endIdx) {
            super();
            this.label = label;
            this.startIdx = startIdx;
            this.endIdx = endIdx;
        }

        public int compareTo(Object o) {
            IndexedAttribute other = (IndexedAttribute)o;
            if (startIdx < other.startIdx) {
                return -1;
            } else if (startIdx > other.startIdx) {
                return 1;
            } else {
                return 0;
            }
        }
    }

    /**
     * One image attribute with a type label, produced in sorted order by getOrder.
     */
    private static class ImageAttributeOrder {
        private static final String FRAME_NAME_STRING = "frameName";
        private static final String FILENAME_STRING = "fileName";
        private static final String WIDTH_STRING = "width";
        private static final String HEIGHT_STRING = "height";

        private final String attribute;
        private final long startIdx;
        private final long endIdx;

        private ImageAttributeOrder(IndexedAttribute att) {
            this.attribute = att.label;
            this.startIdx = att.startIdx;
            this.endIdx = att.endIdx;
        }

        public boolean isFileName() {
            return FILENAME_STRING.equals(attribute);
        }

        public boolean isWidth() {
            return WIDTH_STRING.equals(attribute);
        }

        public boolean isHeight() {
            return HEIGHT_STRING.equals(attribute);
        }

        public boolean isFrameName() {
            return FRAME_NAME_STRING.equals(attribute);
        }

        /**
         * Collects the four attributes and sorts them by start offset so callers can write them in
         * document order.
         */
        private static ImageAttributeOrder[] getOrder(SimpleTemplateImage image) {
            ArrayList attributeList = new ArrayList();

            IndexedAttribute ia = new IndexedAttribute(FRAME_NAME_STRING, image.getFrameNameStartIdx(), image
                    .getFrameNameEndIdx());
            attributeList.add(ia);
            ia = new IndexedAttribute(FILENAME_STRING, image.getImagePathStartIdx(), image.getImagePathEndIdx());
            attributeList.add(ia);
            ia = new IndexedAttribute(WIDTH_STRING, image.getWidthStartIdx(), image.getWidthEndIdx());
            attributeList.add(ia);
            ia = new IndexedAttribute(HEIGHT_STRING, image.getHeightStartIdx(), image.getHeightEndIdx());
            attributeList.add(ia);

            Collections.sort(attributeList);

            ImageAttributeOrder[] array = new ImageAttributeOrder[attributeList.size()];
            for (int i = 0; i < array.length; i++) {
                ia = (IndexedAttribute)attributeList.get(i);
                array[i] = new ImageAttributeOrder(ia);
            }
            return array;
        }
    }

    /**
     * A writer which diverts content into a temporary file until it is written back out.
     */
    private static class DivertedWriter extends Writer {

        /**
         * Temporary file holding everything written while this writer is pushed; deleted by close.
         */
        private final File tmpFile;
        private final BufferedWriter out;

        /**
         * Creates the file at once and writes to it as UTF-8 through a buffer.
         */
        public DivertedWriter() throws IOException {
            super();
            tmpFile = FileUtilities.createTempFile("dm_", "div");
            FileOutputStream fout = new FileOutputStream(tmpFile);
            this.out = new BufferedWriter(new OutputStreamWriter(fout, Charset.forName("UTF-8")));
        }

        /**
         * Closing also deletes the file, so writeDivertedContent must run before it.
         */
        public void close() throws IOException {
            FileUtilities.close(out);
            FileUtilities.delete(tmpFile);
        }

        public void flush() throws IOException {
            out.flush();
        }

        public void write(char[] cbuf, int off, int len) throws IOException {
            out.write(cbuf, off, len);
        }

        /**
         * Closes the file writer to flush it, then copies the file back through a UTF-8 reader
         * into the given writer; nothing more can be written to this writer afterwards.
         */
        public void writeDivertedContent(Writer w) throws IOException {
            FileUtilities.close(out);
            FileInputStream fin = new FileInputStream(tmpFile);
            BufferedReader r = new BufferedReader(new InputStreamReader(fin, Charset.forName("UTF-8")));
            try {
                FileUtilities.streamOut(r, w, new char[4096], tmpFile.length());
            } finally {
                FileUtilities.close(r);
            }
        }

        protected void finalize() throws Throwable {
            // Deletes the file if the writer is dropped without being closed.
            close();
            super.finalize();
        }
    }

    /**
     * Derives and remembers table cell styles that differ from a base style in background colour
     * or borders, and writes their definitions.
     */
    private static class DynamicStyleManager {

        /**
         * Key made of the base name and full values, mapped to the DerivedStyle it produced.
         */
        private final HashMap dynamicStyles = new HashMap();

        /**
         * Reused buffer; zero() empties it at the start of each build.
         */
        private WritableCharArray sb = new WritableCharArray(32);

        public String deriveColouredCellStyle(String bgColour, String topBottomBorder, String newRightBorder,
                String newLeftBorder, SimpleTemplateTableCell cell) {
            String styleName;
            // Returns the style name for a combination, creating it on first use. The name keeps
            // the colour but replaces each border with the number of styles existing at creation:
            // with no styles yet, base "T1.A1", colour "#ccffcc" and a top/bottom border give
            // "T1.A1.c#ccffcc.b0".
            String baseStyleName = cell.getStyle().getBaseStyleName();

            sb.zero();
            sb.append(baseStyleName);
            if (bgColour != null) {
                sb.append(".c").append(bgColour);
            }
            if (topBottomBorder != null) {
                sb.append(".b").append(topBottomBorder);
            }
            if (newRightBorder != null) {
                sb.append(".r").append(newRightBorder);
            }
            if (newLeftBorder != null) {
                sb.append(".l").append(newLeftBorder);
            }
            String newStyleKey = sb.toString();
            DerivedStyle style = (DerivedStyle)dynamicStyles.get(newStyleKey);
            String newStyleName;
            if (style == null) {
                int newStyleNameIdx = dynamicStyles.size();

                sb.zero();
                sb.append(baseStyleName);
                if (bgColour != null) {
                    sb.append(".c").append(bgColour);
                }
                if (topBottomBorder != null) {
                    sb.append(".b").append(String.valueOf(newStyleNameIdx));
                }
                if (newRightBorder != null) {
                    sb.append(".r").append(String.valueOf(newStyleNameIdx));
                }
                if (newLeftBorder != null) {
                    sb.append(".l").append(String.valueOf(newStyleNameIdx));
                }
                newStyleName = sb.toString();

                dynamicStyles.put(newStyleKey, new DerivedStyle(cell.getStyle(), newStyleName, bgColour,
                        topBottomBorder, newRightBorder, newLeftBorder));
            } else {
                newStyleName = style.getStyleName();
            }

            styleName = newStyleName;
            return styleName;
        }

        public void writeStyles(StreamTransferer writer) throws IOException {
            // Writes every derived style, in the HashMap's unspecified order.
            for (Iterator it = dynamicStyles.values().iterator(); it.hasNext();) {
                ((DerivedStyle)it.next()).writeOut(writer);
            }
        }

        private class DerivedStyle {

            /**
             * Characters of one derived style, kept as arrays for writing.
             */
            private final String styleName;
            private final char[] styleNameChars;
            private final char[] bgColour;
            private final TableCellStyle cellStyle;
            private final char[] topBottomBorder;
            private final char[] newRightBorder;
            private final char[] newLeftBorder;

            public DerivedStyle(TableCellStyle cellStyle, String styleName, String bgColour, String topBottomBorder,
                    String newRightBorder, String newLeftBorder) {
                super();
                this.cellStyle = cellStyle;
                this.styleName = styleName;
                this.styleNameChars = styleName.toCharArray();
                this.bgColour = (bgColour == null) ? null : bgColour.toCharArray();
                this.topBottomBorder = (topBottomBorder == null) ? null : topBottomBorder.toCharArray();
                this.newRightBorder = (newRightBorder == null) ? null : newRightBorder.toCharArray();
                this.newLeftBorder = (newLeftBorder == null) ? null : newLeftBorder.toCharArray();
            }

            public String getStyleName() {
                return styleName;
            }

            /**
             * Rebuilds the style element from the original's text around its name, then adds the
             * background colour, the top/bottom border text as stored, right and left border
             * attributes, and the remainder of the original.
             */
            public void writeOut(StreamTransferer writer) throws IOException {
                writer.write(cellStyle.getPreStyleName());
                writer.write(styleNameChars);
                writer.write(cellStyle.getPostStyleName());

                if (bgColour != null) {
                    writer.write(TableCellStyle.ATTRIBUTE_BACKGROUND_COLOUR_CHARS);
                    writer.write("=\"".toCharArray());
                    writer.write(bgColour);  
                    writer.write("\" ".toCharArray());
                }

                if (topBottomBorder != null) {
                    writer.write(topBottomBorder);
               }
                
                if (newRightBorder != null) {
                    writer.write(" ".toCharArray());                
                    writer.write("fo:border-right".toCharArray());
                    writer.write("=\"".toCharArray());
                    writer.write(newRightBorder);
                    writer.write("\" ".toCharArray());
                }
                
                if (newLeftBorder != null) {
                    writer.write(" ".toCharArray());                
                    writer.write("fo:border-left".toCharArray());
                    writer.write("=\"".toCharArray());
                    writer.write(newLeftBorder);
                    writer.write("\" ".toCharArray());
                }

                writer.write(cellStyle.getRemainder());
            }
        }
    }

    private static class DeferredTableCellWriterManager {

        /**
         * Holds at most one colour per cell; a later registration replaces an earlier one.
         */
        private HashMap cellColourChanges = new HashMap();

        public DeferredTableCellWriterManager() {
            super();
        }

        public String popCellRenderedColour(SimpleTemplateTableCell cell) {
            // Removes and returns the colour, or null when none was registered.
            return (String)cellColourChanges.remove(cell);
        }

        public void registerCellRenderedColour(SimpleTemplateTableCell cell, String colour) {
            cellColourChanges.put(cell, colour);
        }
    }

    /**
     * Just used to store the value processed in looking up the value and the PopulationContext
     * reached when looking up the value.
     * 
     */
    public static class ValueAndContext {
        /**
         * Set by getVariableValue, which does not pass null.
         */
        final String value;
        final PopulationContext populationContext;

        public ValueAndContext(String value, PopulationContext populationContext) {
            this.value = value;
            this.populationContext = populationContext;
        }

        public String getValue() {
            return value;
        }

        public PopulationContext getPopulationContext() {
            return populationContext;
        }

    }

    /**
     * A wrapper for a <code>FileInputStream</code> which deletes a file when the stream is closed.
     * 
     */
    public static class FileInputStreamDeleteFileOnClose extends FileInputStream {

        /**
         * Set to null after close; the file is deleted once the stream has been closed.
         */
        private File file;

        public FileInputStreamDeleteFileOnClose(File file) throws FileNotFoundException {
            super(file);
            this.file = file;
        }

        public void close() throws IOException {
            super.close();
            FileUtilities.delete(file);
            file = null;
        }
    }

    /**
     * Writes a value, turning <b>, <i> and <u> markup into the matching span styles when enabled.
     * "Total <b>12</b> due" splits into text, tag, text, tag, text; text parts are prepared with
     * the open spans, so newlines inside bold text close and reopen the span. Opening a style
     * already open and closing one not open are ignored, and spans left open are closed at the
     * end.
     */
    private void writeStyledString(String text, boolean stylingEnabled, TemplateField field) throws IOException {
        if (!stylingEnabled) {
            streamTransferer.write(prepareStringForInsertIntoXMLDocument(text, field, badCharFilter,
                    streamTransferer.lastCharWrittenWasSpace()).toCharArray());
        } else {
            // efficiency - use upper and lower case characters only and avoid regular expressions
            boolean boldOpen = false;
            boolean italicsOpen = false;
            boolean underlineOpen = false;
            // separate "<b>" etc blocks from content to allow rewriting of regular content
            StringUtilities.StringToken[] textParts = StringUtilities.tokenize(text, PATTERN_HTML_MARKUP, true);
            
            if (textParts.length > 1) {
            	XMLTagPairs openedTags = new XMLTagPairs();
                for (int i = 0; i < textParts.length; i++) {
                    // < b > character content section
                    if (textParts[i].isToken) {
                        // The character after '<' tells an open tag from a close and which style
                        // it is.
                        char ch = textParts[i].text.charAt(1);
                        if (ch == '/') {
                            char ch2 = textParts[i].text.charAt(2);
                            // Italic and bold closes are exclusive branches; underline is tested
                            // separately.
                            if (italicsOpen && (ch2 == HTML_CHAR_ITALICS || ch2 == HTML_CHAR_ITALICS_LC)) {
                                // found close </I>
                                italicsOpen = false;
                                streamTransferer.write(SPAN_FONT_STYLE_ITALIC_NAME_REF_CLOSE);
                                openedTags.pop();
                            } else if (boldOpen && (ch2 == HTML_CHAR_BOLD || ch2 == HTML_CHAR_BOLD_LC)) {
                                // found close </B>
                                boldOpen = false;
                                streamTransferer.write(SPAN_FONT_STYLE_BOLD_NAME_REF_CLOSE);
                                openedTags.pop();
                            }                            
                            if (underlineOpen && (ch2 == HTML_CHAR_UNDERLINE || ch2 == HTML_CHAR_UNDERLINE_LC)) {
                                // found close </U>
                                underlineOpen = false;
                                streamTransferer.write(SPAN_FONT_STYLE_UNDERLINE_NAME_REF_CLOSE);
                                openedTags.pop();
                             }
                        } else if (!italicsOpen && (ch == HTML_CHAR_ITALICS || ch == HTML_CHAR_ITALICS_LC)) {
                            // found open <i>
                            italicsOpen = true;
                            streamTransferer.write(SPAN_FONT_STYLE_ITALIC_NAME_REF_OPEN);
                            openedTags.push(SPAN_FONT_STYLE_ITALIC_NAME_REF_OPEN, SPAN_FONT_STYLE_ITALIC_NAME_REF_CLOSE);
                        } else if (!boldOpen && (ch == HTML_CHAR_BOLD || ch == HTML_CHAR_BOLD_LC)) {
                            // found open <b>
                            boldOpen = true;
                            streamTransferer.write(SPAN_FONT_STYLE_BOLD_NAME_REF_OPEN);
                            openedTags.push(SPAN_FONT_STYLE_BOLD_NAME_REF_OPEN, SPAN_FONT_STYLE_BOLD_NAME_REF_CLOSE);
                        } else if (!underlineOpen && (ch == HTML_CHAR_UNDERLINE || ch == HTML_CHAR_UNDERLINE_LC)) {
                            // found open <u>
                            underlineOpen = true;
                            streamTransferer.write(SPAN_FONT_STYLE_UNDERLINE_NAME_REF_OPEN);
                            openedTags.push(SPAN_FONT_STYLE_UNDERLINE_NAME_REF_OPEN, SPAN_FONT_STYLE_UNDERLINE_NAME_REF_CLOSE);
                        }
                    } else {
                        // write the regular content
                        streamTransferer.write(prepareStringForInsertIntoXMLDocument(textParts[i].text,
                                field, badCharFilter, streamTransferer.lastCharWrittenWasSpace(), openedTags).toCharArray());
                    }
                }
                // check for open markup which was never closed
                if (italicsOpen) {
                    streamTransferer.write(SPAN_FONT_STYLE_ITALIC_NAME_REF_CLOSE);
                }
                if (boldOpen) {
                    streamTransferer.write(SPAN_FONT_STYLE_BOLD_NAME_REF_CLOSE);
                }
                if (underlineOpen) {
                    streamTransferer.write(SPAN_FONT_STYLE_UNDERLINE_NAME_REF_CLOSE);
                }
            } else {
                streamTransferer.write(prepareStringForInsertIntoXMLDocument(text, field, badCharFilter,
                        streamTransferer.lastCharWrittenWasSpace()).toCharArray());
            }
        }
    }

    /**
     * Used to keep track of which html tags have been used so that they can be closed properly when
     * replacing a linefeed with two different tag pairs. Used to support linefeeds being replaced
     * with /text:p>&lt;/text:p&gt;&lt;text:p text:style-name=&quot;Text Body&quot;&gt;
     * 
     * 
     */
    private static class XMLTagPairs {
    	/**
    	 * Parallel stacks of open and close tags for the spans currently open in
    	 * writeStyledString.
    	 */
    	private List openedTags;
    	private List matchingCloseTags;
    	
    	public void push(char[] openTag, char[] matchingCloseTag) {
    		if (openedTags == null) {
    			openedTags = new ArrayList();
    			matchingCloseTags = new ArrayList();
    		}
    		openedTags.add(openTag);
    		matchingCloseTags.add(matchingCloseTag);
    	}
    	
    	public void pop() {
    		// Removes the most recent pair; an empty stack is left alone.
    		if (openedTags != null && !openedTags.isEmpty()) {
    			openedTags.remove(openedTags.get(openedTags.size()-1));
    			matchingCloseTags.remove(matchingCloseTags.get(matchingCloseTags.size()-1));
    		}
    	}
    	
    	public String getOpenSequence() {
    		return getSequence(openedTags, false);
    	}
    	
    	public String getCloseSequence() {
    		return getSequence(matchingCloseTags, true);
    	}
    	
    	/**
    	 * Concatenates tags; close tags are reversed so the last opened span is closed first: bold
    	 * then italic gives italic close then bold close.
    	 */
    	private static String getSequence(List tags, boolean reverseOrder) {
    		String result = "";
    		if (tags != null) {
    			StringBuffer sb = new StringBuffer();
    			if (reverseOrder) {
	    			tags = new ArrayList(tags);
	    			Collections.reverse(tags);
	    		}
	    		for (Iterator it = tags.iterator(); it.hasNext();) {
	    			char[] tag = (char[])it.next();
	    			sb.append(tag);
	    		}
	    		result = sb.toString();
    		}
    		return result;
    	}
    }

    /**
     * Set when processSection injects a blank paragraph ahead of a master page correction section.
     */
    private boolean injectedSubTemplateBlankLeadPara=false;

    /**
     * Set when processSection injects a blank paragraph ahead of a single-line correction section.
     */
    private boolean injectedSubTemplateBlankTrailPara=false;

    // whether a blank paragraph was injected ahead of the sub-template content for master page styles
    public boolean injectedLeadingParaForMasterStyles() {
        return injectedSubTemplateBlankLeadPara;
    }

    // only non-inline sub-templates need a compensating single line style
    public boolean injectedTrailingParaForSingleLineStyle() {
        return injectedSubTemplateBlankTrailPara;
    }

    // checks the class signatures of the licence sensitive classes; returns true when the
    // signatures cannot be computed
    public static boolean md5sForSensitiveClassesOk(Boolean checkPlainCompileToo) {
        // Computes a digest over four classes and compares it with fixed values; two of them are
        // accepted only when the argument is TRUE, one in any case.
        try {
            Class[] classes = new Class[]{SystemManager.class, VersionKeyDecoder.class, KeyedFeatures.class,
                    KeyedFeatureSet.class};
            String result = MD5Utilities.getMd5ForClasses(classes);
            return (Boolean.TRUE.equals(checkPlainCompileToo) &&
                    "b5e19e26c5d73b697436a2fd2b6a02f6f7f61cc4a497961702369bfa1c4eabf94da1054aced74a185b53c641b69f09b34086f620da5ae99786b483c472af37f0"
                            .equals(result))
                    || (Boolean.TRUE.equals(checkPlainCompileToo) && 
                    "1f7441cbea1c42f02d5ec92f2388943790a4fcdabb7ff9ec9c42ca768a065fbdbaa01ce74829a80fe45cf8e62d98daafbe19b4f7146a3173d18d1d1f7e118ab7"
                            .equals(result))
                    || "e79c87b881226d99d84ef5a0fdcf8c46bcbf3a5f15bf05c0a3075536f4f8e9d943b8af1a6d1c56fe9418775b4be57c57c54096dc9ae750f7f8777c06dd1b6bd2"
                            .equals(result);
        } catch (IOException e) {
            log.info("Class signature detection disabled");
            return true;
        }
    }
 
    private static String getStartTimeGMTString(long time) {
        // Formats the given time with NOW_UTC_FORMAT_STRING in UTC, independent of the JVM's
        // default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat(NOW_UTC_FORMAT_STRING);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date(time));
    }
}
