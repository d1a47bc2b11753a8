package com.lanrarix.template.analysis.openoffice;
import com.lanrarix.template.TemplateParseException;
import com.lanrarix.template.analysis.MasterPageStyleSubTemplateCorrectionSection;
import com.lanrarix.template.analysis.ParsedField;
import com.lanrarix.template.analysis.PopulationTemplateCoordinateInjectionSection;
import com.lanrarix.template.analysis.SimpleHtmlInjectSection;
import com.lanrarix.template.analysis.SimpleTemplateConditionalSection;
import com.lanrarix.template.analysis.SimpleTemplateEndOfBodySection;
import com.lanrarix.template.analysis.SimpleTemplateField;
import com.lanrarix.template.analysis.SimpleTemplateImage;
import com.lanrarix.template.analysis.SimpleTemplateListItem;
import com.lanrarix.template.analysis.SimpleTemplatePlainTextSection;
import com.lanrarix.template.analysis.SimpleTemplateReferenceSection;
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
import com.lanrarix.template.analysis.TemplateBreakField;
import com.lanrarix.template.analysis.TemplateListSection;
import com.lanrarix.template.analysis.TemplateSection;
import com.lanrarix.template.analysis.TemplateTableColumn;
import com.lanrarix.template.analysis.barcode.BarcodeException;
import com.lanrarix.template.analysis.barcode.BarcodeInfoFactory;
import com.lanrarix.template.analysis.barcode.BarcodeType;
import com.lanrarix.template.analysis.list.ListStyles;
import com.lanrarix.template.analysis.list.ListTree;
import com.lanrarix.template.analysis.parsing.FieldParserCommon;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.Equivalence;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.WritableCharArray;
import com.lanrarix.util.xml.XMLIndexedAttribute;
import com.lanrarix.util.xml.XMLIndexedTag;
import com.lanrarix.util.xml.XMLIndexedTagParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class ODFHandlerObfImpl extends ODFHandler implements XMLComponentHandler {

	static final String DM_PREFIX = StringUtilities.coalesce(

			DMProperties.getString("lanrarix.analyzer.field.prefix"), "");

	static final String FORM_FIELD_PREFIX = DMProperties.getString(
			"lanrarix.analyzer.formfield.prefix", "fld_");
	private static final boolean FORM_FIELD_PROCESSING_ENABLED = DMProperties
			.getBoolean("lanrarix.analyzer.formfield.process", true);
	private final boolean propPromoteListNumberingStyleToStylesXml = DMProperties
			.getBoolean("lanrarix.analyzer.list.numbering.promoteListStylesToStylesXml");
	private static final String DM_BOOKMARK_QRCODE_PREFIX = StringUtilities
			.coalesce(

			DMProperties.getString("lanrarix.analyzer.bookmark.prefix.qrcode"),
					"qrcode_");

	// Upper bound on the elements gathered for a single style before the
	// analysis is aborted as a runaway.
	private static final int PROPERTY_MAX_STYLE_ELEMENTS = DMProperties
			.getInt("lanrarix.analyzer.style.elements.max", 50);

	/**
	 * When set, the names of image frames are recorded so that they can be
	 * replaced.
	 */
	private final boolean replaceImageNames = DMProperties
			.getBoolean("lanrarix.analyzer.image.replaceNames");

	/**
	 * Each pair lists the table: and loext: spelling of the same tag.
	 */
	private static final StringOption TAG_TABLE_ROW_START = new StringOption(
			"<table:table-row", "<loext:table-row");
	private static final StringOption TAG_TABLE_ROW_END = new StringOption(
			"</table:table-row>", "</loext:table-row>");
	public static final StringOption TAG_TABLE_START = new StringOption(
			"<table:table", "<loext:table");
	private static final StringOption TAG_TABLE_END = new StringOption(
			"</table:table>", "</loext:table>");
	private static final StringOption TAG_TABLE_CELL_START = new StringOption(
			"<table:table-cell", "<loext:table-cell");
	private static final StringOption TAG_TABLE_CELL_END = new StringOption(
			"</table:table-cell>", "</loext:table-cell>");
	private static final StringOption TAG_TABLE_COLUMN_START = new StringOption(
			"<table:table-column", "<loext:table-column");
	private static final StringOption TAG_TABLE_ROW_HEADERS_START = new StringOption(
			"<table:table-header-rows", "<loext:table-header-rows");
	private static final StringOption TAG_TABLE_ROW_HEADERS_END = new StringOption(
			"</table:table-header-rows", "</loext:table-header-rows");

	private final boolean uniqueStyleDisplayNames;
	private final boolean injectParaToAbsorbSubTemplateMasterPageStyle;
	private final boolean injectParaToAbsorbSubTemplateSingleLineStyle;
	private final boolean stripDefaultParaStyleFromSubTemplate;

	private final StyleRegistry styleRegistry = new StyleRegistry();
	private GatheredStyle gatheredStyle;

	private final SectionManager sectionManager = new SectionManager();
	/**
	 * Tracks the XML context of sections across the structure.
	 */
	private XMLContextTracker sectionTracker = new XMLContextTracker(
			styleRegistry, derivedStyles);

	/**
	 * Deferred action run on the first end tag matching tagStart, which holds an end tag.
	 * attributeName and attributeVal, when set, also require that attribute value on the tag.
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
	 * Registered callbacks, triggered by end tags.
	 */

	private List callbackRegistry = new ArrayList();

	/**
	 * The current context.
	 */
	private XMLContext xmlContext;

	/**
	 * True if any table has dynamic styling.
	 * 
	 */
	private boolean hasStylingTable;

	/**
	 * True if any table contains fields.
	 */
	private boolean hasTableWithFields;

	/**
	 * True if any table has merged non-breaking rows.
	 * 
	 */
	private boolean hasTableWithMergedNonBreakingRows;

	/**
	 * The styling used in table cells, keyed by style name.
	 */
	private HashMap tableCellStyles;
	/**
	 * The stream offset just after the first paragraph or heading tag.
	 */
	private long rootTextInsertionIdx;
	/**
	 * True if the root text insertion point lies outside a paragraph.
	 */
	private boolean rootTextInsertionIdxOutsidePara;
	/**
	 * Position of the opening table or paragraph in the doc
	 */

	private long openingTableOrParaIndex;

	private final ODFTemplateAnalysis analysis;

	private final boolean processingStylesDocument;

	private final String plainTextFieldPrefix;
	private final String plainTextFieldSuffix;
	private final int plainTextFieldPrefixLen;
	private final int plainTextFieldSuffixLen;

	private final boolean plainTextMarkupActive;

	private boolean noAlternatingTables;
	/**
	 * Id of the most recent list that had an xml:id; the target for continue-numbering.
	 */
	private String previousListId;

	private final PlainTextFieldCollector plainTextFieldCollector;

	private final ListTree listTree = new ListTree();
	private WritableCharArray stylesToTransferToStylesXml;
	private ListStyles listStylesOfInterest;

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
				return;
			}

			// Only the first paragraph, heading, list, table or table of contents of the content
			// document is considered; openingTableOrParaIndex stays 0 until then. A leading table
			// is recorded but gets no correction section.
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
					// Ends just before the tag so the correction precedes it.
					sectionManager.addSection(
							masterPageStyleSubTemplateCorrectionSection,
							tagStartIdx - 1, history);
				}
				openingTableOrParaIndex = tagStartIdx;
			}

			// Set once, just after the first paragraph or heading tag.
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

			XMLIndexedTag indexedTag = XMLIndexedTagParser.parse(tag,
					tagStartIdx);

			if (stripDefaultParaStyleFromSubTemplate) {
				// A paragraph-family default style opens a section that is closed at its end tag
				// only if it is still the current section.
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

			if (plainTextMarkupActive) {
				// Returning here skips everything below, including the end tag callbacks; context
				// tracking has already run, so the XML context stays in step inside comments.
				if (plainTextFieldCollector.inComment()) {
					// commented mark up is always ignored
					return;
				}
				// Inline tags that may sit inside a plain-text field (spans, soft page breaks,
				// bookmarks) leave the collected text alone; any other tag ends the field being
				// collected.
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

				XMLIndexedAttribute desc = indexedTag
						.getAttribute("text:description");
				// The field starts at the enclosing bookmark, not at the text input, and its name
				// loses DM_PREFIX.
				if (desc != null) {
					String lookupKey = desc.getValue();
					ParsedField parsedField = FieldParser.parse(lookupKey);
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
				// User fields are keyed by text:description, database fields by text:column-name;
				// a tag with neither is ignored.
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

				// A bookmark enclosing the image (found in history) wins. Otherwise a bookmark
				// right after it (found in future) is used and treated as standalone, which moves
				// the section start from the bookmark to the frame.
				ODFContentAnalyzer.BufferedElement bookmarkElement = getContainingBookmark(history);
				boolean bookmarkIsStandalone = false;
				if (bookmarkElement == null) {
					bookmarkElement = getAdjacentBookmark(future);
					bookmarkIsStandalone = true;
				}
				if (bookmarkElement != null) {
					// Same start calculation as tagStartIdx, from the buffered element's end index
					// and length.
					long bookmarkStartIdx = bookmarkElement.endIdx
							- bookmarkElement.data.length() + 1;
					XMLContext parentBookmark = new XMLContext(
							bookmarkElement.data, bookmarkStartIdx);

					XMLIndexedAttribute bookmarkNameAtt = parentBookmark
							.getIndexedTag().getAttribute("text:name");
					String bookmarkName = bookmarkNameAtt == null ? null
							: bookmarkNameAtt.getValue();

					ImageSubstitutionInfo info = ImageSubstitutionInfo.extract(bookmarkName);
					boolean currentSectionIsImage = sectionManager
							.getCurrentSection() instanceof SimpleTemplateImage;
					// A substitution image found while an image section is still open means the
					// bookmark covers more than one image; this is fatal.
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
						// A standalone bookmark does not enclose the frame, so the section starts
						// at the frame tag, which is either the current context or its parent.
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
						imageSection.setStartIndex(imageStartIdx);
						imageSection.setImageTagStartIdx(indexedTag
								.getStartIdx());
						imageSection.setImageTagEndIdx(indexedTag.getEndIdx());
						imageSection.setImageScalingDefault(info.getImageScalingDefault().getValue());

						addBookmarkDetailsToSection(imageSection,
								parentBookmark.getIndexedTag(), true,
								info.getPrefix(),
								!bookmarkIsStandalone);
						String sectionName = bookmarkNameAtt.getValue()
								.substring(info.getPrefix().length());
						imageSection.setLookupName(sectionName);
						imageSection.setParsedFieldDetails(FieldParser
								.parse(sectionName));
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

						// sizing information comes from the frame
						XMLIndexedTag frameTag = this.contextIsFrame() ?
								xmlContext.getIndexedTag() :
								xmlContext.getParent().getIndexedTag();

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
							// The end index is pulled back by the unit length so the recorded
							// range covers just the number, e.g. back by 2 for "2.5cm".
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
						// The image section stays open until the next </draw:frame>. The callback
						// has no attribute filter, so the first frame end tag closes it. history
						// is copied to a final local because the anonymous class captures it.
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
						sectionManager.startSection(imageSection);
					}
				} else if (xmlContext != null
						&& xmlContext.getIndexedTag().getAttribute(
								"draw:name") != null) {
					// the image is named through its frame

					XMLIndexedAttribute drawNameAtt = xmlContext
							.getIndexedTag().getAttribute("draw:name");
					String drawName = drawNameAtt == null ? null : drawNameAtt
							.getValue();
					ImageSubstitutionInfo info = ImageSubstitutionInfo.extract(drawName);


					boolean insideTable = findAncestor(SimpleTemplateTable.class) != null;

					// Without a substitution prefix, an image is still recorded when name
					// replacement is on and the image sits in a repeating section or a table; it
					// is then marked static.
					boolean replaceStaticImageName = replaceImageNames
							&& !info.isImageToSubstitute()
							&& ((this.insideRepeatingSection()) || insideTable);

					if ((info.isImageToSubstitute() || replaceStaticImageName)) {

						// The next buffered element being another <draw:image> means two images in
						// one frame, which is fatal for a substitution image. The suggestion
						// mentions SVG when either image has an SVG mime type, checking
						// loext:mime-type before draw:mime-type.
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
							// The error is placed at the enclosing paragraph or heading when there
							// is one, else at the image tag; the last argument is true only in
							// that fallback.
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
						// With no bookmark the section starts at the frame itself, the current
						// context.
						imageSection.setStartIndex(xmlContext.getIndexedTag()
								.getStartIdx());
						imageSection.setImageTagStartIdx(indexedTag
								.getStartIdx());
						imageSection.setImageTagEndIdx(indexedTag.getEndIdx());
						// Substituted images drop their prefix from the frame name; static images
						// keep the whole name. Both are unbracketed.
						String sectionName = FieldParserCommon
								.unbracket(info.isImageToSubstitute() ?
										drawName.substring(info.getPrefix().length())
										: drawName);
						imageSection.setLookupName(sectionName);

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
							// As for bookmarked images, the end index excludes the unit.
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
				// The switch is queried on every list start and end tag and defaults to true;
				// turning it off disables start and end handling together.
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
					boolean continueNumbering = continueNumberingAttr == null ? false : "true".equals(continueNumberingAttr.getValue());
					String styleName = styleNameAttr == null ? null : styleNameAttr.getValue();

					// An explicit text:continue-list target takes precedence;
					// text:continue-numbering="true" links to the most recent list that had an
					// xml:id. Lists without an xml:id are never linked and leave previousListId
					// unchanged.
					if (listId != null) {
						if (continueListId != null) {
							listTree.addChild(listId, continueListId);
						} else if (continueNumbering && previousListId != null) {
							listTree.addChild(listId, previousListId);
						}
					}

					// Nesting level is the count of <text:list entries in the current tag lineage.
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

					if (listId != null) {
						previousListId = listId;
					}

				}
			} else if (isEndTagOf(tag, "</text:list")) {
				if (DMProperties
						.getBoolean("lanrarix.analyzer.list.numbering.continueAnalysis.enabled",
								true)) {

					// An unmatched list end is only logged when the section manager already holds
					// errors, so one earlier mistake does not cascade into list errors.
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

				SimpleTemplateListItem listItem = new SimpleTemplateListItem();
				listItem.setStartIndex(indexedTag.getStartIdx());
				sectionManager.startSection(listItem);

			} else if (isEndTagOf(tag, "</text:list-item>")) {
				// The current section should be the list item; otherwise an
				// unmatched section is reported.
				if ((sectionManager.getCurrentSection() instanceof SimpleTemplateListItem)) {

					SimpleTemplateListItem listItem = (SimpleTemplateListItem) sectionManager
							.getCurrentSection();
					if (!processListSection(listItem, listItem
							.getSubSections())
							&& sectionManager.getCurrentSection().isPopulable()) {
						// When processListSection declines the item and the current section is
						// populable, the item is unwrapped: removed from its parent, with each of
						// its sub sections re-added there in order at its own end index.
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
					// Another open section here means a start marker inside this list item was not
					// closed before the item ended. Only sections with parsed field details are
					// reported; conditional sections get a list-specific suggestion.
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
				boolean promoteToStylesXml = !processingStylesDocument && propPromoteListNumberingStyleToStylesXml;

				XMLIndexedAttribute styleNameAtt = indexedTag.getAttribute("style:name");

				String styleName = styleNameAtt == null ? "" : styleNameAtt.getValue();
				boolean isListStyleOfInterest = promoteToStylesXml ||
						(listStylesOfInterest != null && listStylesOfInterest.containsKey(styleName));

				List styleComponents = new ArrayList();
				styleComponents.add(tag.toString());

				boolean endFound = false;
				// The complete style, through </text:list-style>, is read ahead from the future
				// buffer; if the buffer ends first the analysis fails.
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

				// Collected text accumulates in stylesToTransferToStylesXml, which is inserted
				// before </office:styles> only when processingStylesDocument is set.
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

					// Value offsets are made relative to the tag so they index into it; a tag
					// starting at stream index 100 whose name value starts at 129 gives offset 29.
					// preNameText ends before the value and postNameText starts one past its end
					// index, followed by the rest of the style.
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

					if (listStylesOfInterest == null) {
						listStylesOfInterest = new ListStyles();
					}
					listStylesOfInterest.add(styleName, preNameText, postNameText);
				}

			} else if (isStartTagOf(tag, TAG_TABLE_ROW_START)) {
				SimpleTemplateTableRow tableRow = new SimpleTemplateTableRow();
				tableRow.setStartIndex(indexedTag.getStartIdx());
				XMLIndexedAttribute rowStyleAttr = indexedTag
						.getAttribute("table:style-name");
				if (rowStyleAttr != null) {
					// A row keeps together when any element of its registered style has
					// fo:keep-together="always"; an unregistered style name leaves the flag unset.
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
				SimpleTemplateTable tableSection = new SimpleTemplateTable();
				// Unlike rows and cells, the table section starts just after the opening tag's
				// '>', not at its '<'.
				tableSection.setStartIndex(streamIdx + 1);
				sectionManager.startSection(tableSection);
			} else if (isEndTagOf(tag, TAG_TABLE_END)) {
				SimpleTemplateTable table = (SimpleTemplateTable) sectionManager
						.endSection(SimpleTemplateTable.class, streamIdx,
								history);

				if (table != null) {
					TableAnalyzer.analyze(table, tableCellStyles,
							noAlternatingTables);
					// These flags are only ever set, so one qualifying table marks the whole
					// analysis.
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
				// Links the cell's XML context to its section.
				xmlContext.relatedSection = cell;
				sectionManager.startSection(cell);

				XMLIndexedAttribute cellStyleName = indexedTag
						.getAttribute("table:style-name");
				// When cell styles are known, every styled cell must name one of them; an unknown
				// name aborts the analysis. With no style map the lookup is skipped.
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
				XMLIndexedAttribute colsSpanned = indexedTag
						.getAttribute("table:number-columns-spanned");
				// Column span defaults to 1; row span is set only when the attribute is present. A
				// non-numeric value throws NumberFormatException.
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
				// A self-closing cell has no end tag, so it is closed at once at its own end
				// index.
				if (isOpenAndCloseTag(tag)) {
					sectionManager.endSection(SimpleTemplateTableCell.class,
							indexedTag.getEndIdx(), history);
				}
			} else if (isEndTagOf(tag, TAG_TABLE_CELL_END)) {
				sectionManager.endSection(SimpleTemplateTableCell.class,
						streamIdx, true, history);

			} else if (tag.startsWith("</office:styles>")) {
				if (processingStylesDocument
						&& stylesToTransferToStylesXml != null) {
					// Promoted list styles are added first, ending just before the closing tag, so
					// they precede the style insertion point at the same position.
					SimpleTemplatePlainTextSection promotedStylesInsertion = new SimpleTemplatePlainTextSection(
							stylesToTransferToStylesXml.toString(), true);
					promotedStylesInsertion.setStartIndex(tagStartIdx);
					sectionManager.addSection(promotedStylesInsertion,
							tagStartIdx - 1, history);
				}

				StyleInsertionSection section = new StyleInsertionSection();
				// The insertion point is the '<' of the closing tag: with '>' at 500 the
				// 16-character "</office:styles>" starts at 485. An end index one below the start
				// makes the section empty, so it inserts without replacing.
				long insertionPoint = streamIdx
						- ("</office:styles>".length() - 1);
				section.setStartIndex(insertionPoint);
				section.setEndIndex(insertionPoint - 1);
				section.setAutomaticStylesSection(false);

				sectionManager.startSection(section);

				sectionManager.endSection(StyleInsertionSection.class,
						section.getEndIndex(), true, history);
			} else if (tag.startsWith("</office:automatic-styles>")) {
				StyleInsertionSection section = new StyleInsertionSection();
				// Same calculation with the 26-character tag: '>' at 500 gives 475.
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
				// The skip section removes the empty element; the open tag, insertion point and
				// close tag are then added at its end index, in that order.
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
				// Family is found by plain substring search, so only the double-quoted attribute
				// form matches. A paragraph style with a master page is typed 2 before the plain
				// paragraph test; other families are not gathered.
				boolean isTableCellStyle = tag.indexOf(
						"style:family=\"table-cell\"") != -1;
				boolean
						isTableRowStyle = tag.indexOf(
								"style:family=\"table-row\"") != -1;
				boolean
						isParagraphStyle = tag.indexOf(
								"style:family=\"paragraph\"") != -1;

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
					// A self-closing style has no children and no end tag, so it is completed at
					// once.
					if (isOpenAndCloseTag(tag, "<style:style")) {

						completeGatheredStyle();
					}
				}
				if (uniqueStyleDisplayNames
						&& indexedTag.getAttribute("style:display-name") != null) {
					XMLIndexedAttribute displayNameAtt = indexedTag
							.getAttribute("style:display-name");
					// The injection point is one past the display name value's end index.
					long injectionPoint = displayNameAtt.getValueEndIdx() + 1L;
					PopulationTemplateCoordinateInjectionSection templateCoordSection = new PopulationTemplateCoordinateInjectionSection(
							injectionPoint);
					sectionManager.addSection(templateCoordSection,
							templateCoordSection.getEndIndex(), history);
				}

			} else if (isEndTagOf(tag, "</style:style>") && gatheredStyle != null) {

				gatheredStyle.add(indexedTag);
				completeGatheredStyle();

			} else if (isEndTagOf(tag, "</manifest:manifest")) {
				ODFManifestAnalysis manifestAnalysis = new ODFManifestAnalysis();
				// New picture entries go at the start of the closing manifest tag, before it.
				manifestAnalysis.setPictureInsertionPoint(tagStartIdx);
				this.analysis.setManifestAnalysis(manifestAnalysis);

			} else if (isStartTagOf(tag, "<text:table-of-content")) {
				analysis.setHasTOC(true);
			} else if (isOpenParaTag(tag)) {
				// Off by default. Inside a cell that spans rows of a non-breaking row, the problem
				// goes to handleError just after the paragraph tag.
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

				XMLIndexedAttribute formFieldName = indexedTag
						.getAttribute("form:name");

				String lookupKey = null;
				// A form:name with the form field prefix supplies the key, but form:current-value
				// replaces it when present. The key counts only when wrapped in the plain-text
				// prefix and suffix, which are cut by length: a 12-character key with a
				// 2-character prefix and 2-character suffix keeps the middle 8.
				if (formFieldName.getValue().trim().startsWith(FORM_FIELD_PREFIX)) {
					lookupKey = formFieldName.getValue().trim()
							.substring(FORM_FIELD_PREFIX.length());
				}

				XMLIndexedAttribute formFieldValue = indexedTag
						.getAttribute("form:current-value");
				if (formFieldValue != null) {
					lookupKey = formFieldValue.getValue();
				}

				if (lookupKey != null && lookupKey != null) {
					lookupKey = lookupKey.trim();
					if (lookupKey.startsWith(plainTextFieldPrefix)
							&& lookupKey.endsWith(plainTextFieldSuffix)) {
						lookupKey = lookupKey.substring(plainTextFieldPrefixLen);
						lookupKey = lookupKey.substring(0,
								lookupKey.length() - plainTextFieldSuffixLen);
						ParsedField parsedField = FieldParser.parse(lookupKey);
						if (lookupKey.startsWith(DM_PREFIX)) {
							// must be the prefix
							SimpleTemplateField field = new SimpleTemplateField();
							// The field spans only the attribute value, so only the value text is
							// replaced.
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

				XMLIndexedAttribute checkboxLabel = indexedTag
						.getAttribute("form:label");
				if (checkboxLabel != null) {

					String labelLookupKey = checkboxLabel.getValue();

					if (labelLookupKey != null) {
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
								// As for text form fields, the field spans only the label's value.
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

				// A name with the form field prefix makes the checked state conditional on the
				// rest of the name.
				if (formFieldName.getValue().trim().startsWith(FORM_FIELD_PREFIX)) {
					lookupKey = formFieldName.getValue().trim()
							.substring(FORM_FIELD_PREFIX.length());
					XMLIndexedAttribute checkboxValue = indexedTag
							.getAttribute("form:current-state");
					if (checkboxValue != null) {
						// drop the existing state attribute
						SimpleTemplateSkipSection skip = new SimpleTemplateSkipSection();
						// The range runs from the attribute key to one past the value end, taking
						// the closing quote with it.
						skip.setStartIndex(checkboxValue.getKeyStartIdx());
						skip.setEndIndex((checkboxValue.getValueEndIdx() + 1));
						sectionsToAdd.add(skip);

					}

					SimpleTemplateConditionalSection section = new SimpleTemplateConditionalSection();
					// Zero-length conditional section at the start of form:name; when the
					// condition holds, its plain text writes the checked state there. The
					// surrounding spaces keep it apart from neighbouring attributes.
					section.setStartIndex(formFieldName.getKeyStartIdx());
					section.setEndIndex(section.getStartIndex());
					section.setSkipPreAndPostAmble(false);
					section.setSectionName(lookupKey);
					section.setDepth(xmlContext.getDepth());

					// Parsing with the conditional start prefix makes the name act as a
					// conditional section start.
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
				// The label field and the state and condition sections come from different
				// attributes, so they are sorted into stream order before being added.
				// Collections.sort is stable, so equal starts keep insertion order.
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

				if (injectParaToAbsorbSubTemplateSingleLineStyle
						&& !processingStylesDocument) {

					// When the body ends in a paragraph or heading with content, a correction
					// section goes just before </office:text>, ahead of the end-of-body section
					// added at the same point.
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
				// Always added, ending just before the closing body tag.
				sectionManager.addSection(endOfBodySection, tagStartIdx - 1,
						history);

			} else {
				if (gatheredStyle != null) {

					// Tags not taken by any branch above are collected into the open style; more
					// than PROPERTY_MAX_STYLE_ELEMENTS aborts the analysis.
					gatheredStyle.add(indexedTag);
					if (gatheredStyle.getStyleAsIndexedTags().size() > PROPERTY_MAX_STYLE_ELEMENTS) {
						throw new RuntimeException(
								"Runaway style.  Aborting analysis.");
					}

				}
			}

			// Callbacks fire only on the end tag they wait for and, when an attribute name is set,
			// only if that attribute's value matches. A fired callback is removed through the
			// iterator. Any callback it returns is held apart and added after the loop, because
			// adding to callbackRegistry while iterating would throw
			// ConcurrentModificationException and could fire the new callback on this same tag.
			if (callbackRegistry.size() != 0) {
				List deferredCallbacks = null;

				for (Iterator it = callbackRegistry.iterator(); it.hasNext();) {
					CallBack callback = (CallBack) it.next();
					CallBack deferredCallback = null;
					if (isEndTagOf(tag, callback.tagStart)) {
						try {
							if (callback.attributeName != null) {
								XMLIndexedAttribute att = indexedTag
										.getAttribute(callback.attributeName);
								if (att != null
										&& Equivalence.equivalentObjects(
												callback.attributeVal,
												att.getValue())) {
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
							// Wrapped unchecked, so a parse failure inside the callback loop
							// escapes both outer catch clauses.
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
			// An unparsable tag becomes a TemplateParseException thrown from this catch clause, so
			// the sibling clause below never sees it: callbacks are kept and handleError is not
			// called.
			throw new TemplateParseException(e);
		} catch (TemplateParseException e) {
			// Pending callbacks are dropped on a template error so no later end tag tries to close
			// a section belonging to the failed structure; the error is then handed to handleError
			// at this tag's start.
			callbackRegistry.clear(); // clear stored call backs
			handleError(e, tagStartIdx);
		}
	}

	/**
	 * Strips trailing letters (a unit) from a length value, e.g. "2.5cm" gives "2.5" and "10in"
	 * gives "10". Null and "" come back unchanged. The first character is never removed, and a
	 * suffix that is not letters is kept.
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

}
