package com.lanrarix.web.service.common;

import com.lanrarix.util.StringUtilities;
import com.lanrarix.web.documentation.models.DataModel;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Holds every render parameter as a string in one map keyed by the FIELD_ names. Typed setters
 * convert their values to strings and typed getters parse them back. toJsonString and toXMLString
 * write the entries in the order the keys were first set. The JsonPropertyOrder list does not
 * affect that order.
 */
@Schema(name = "RenderRequest", description = "Render Request Model")
@JsonPropertyOrder({ "accessKey", "templateName", "outputName", "data", "devMode",
				"storeTo", "isSystemTemplate", "outputFormat", "compressSingleFormat", "billingKey", "requestId",
				"mailSubject", "mailBodyHtml", "mailBodyText", "mailNoZipAttachments", "mailGatewayName", "sourceId",
				"stylesInText", "strictParams", "tags", "passwordProtect", "pdfWatermark", "pdfWatermarkColor",
				"pdfWatermarkFontSize", "pdfWatermarkFontName", "pdfWatermarkRotation", "pdfArchiveMode", "pdfVersion",
				"pdfUniversalAccessibility", "pdfTagged", "pdfSkipEmptyPages", "pdfCreateForm", "streamResultInResponse",
				"pdfRestrictPassword", "pdfRestrictPrinting", "pdfRestrictEditing", "pdfRestrictCopy",
				"pdfRestrictAllowAccessibilty", "pdfImageCompression", "pdfImageResolution",
				"pdfEInvoiceSpec", "pdfEInvoiceAttachment" })
public class RenderRequest {

	// These two sets must be declared above the static block. Static initialisers run in source
	// order, so if the sets were moved below it, register would run against null sets and class
	// loading would fail.
	private static final Set<String> fieldNames = new HashSet<>();
	private static final Set<String> lowercaseFieldNames = new HashSet<>();

	// Keeps the exact-case set and the lower-case set in step. fieldIsKnown reads one or the other
	// depending on caseSensitive, so a name added to only one set would give different answers for
	// the two modes.
	private static void register(final String fieldName) {
		fieldNames.add(fieldName);
		lowercaseFieldNames.add(fieldName.toLowerCase());
	}

	/**
	 * The unique API key identifying the Environment.
	 */
	public static final String FIELD_ACCESS_KEY = "accessKey";
	/**
	 * The name of the template to use. The template must have been uploaded
	 * previously with the Upload Template service or via the Cloud Console.
	 */
	public static final String FIELD_TEMPLATE_NAME = "templateName";
	public static final String FIELD_IS_SYSTEM_TEMPLATE = "isSystemTemplate";
	/**
	 * The name to give the rendered document. If no format is specified (see
	 * outputFormat), the format of the resulting document is derived from the
	 * extension of this name. For example, "resume1.pdf" implies a PDF format
	 * document. The name may be supplied without an extension (eg "resume1") and
	 * the outputFormat parameter will specify the format(s) to return.
	 */
	public static final String FIELD_OUTPUT_NAME = "outputName";
	/**
	 * The format(s) of the rendered document. This can be a single format, or a ';'
	 * semi-colon delimited list. Multiple formats imply a zip file and outputName
	 * will have .zip appended as required. Files inside zip will be named using
	 * outputName and will have the format-specific extension appended as required.
	 * Valid options are PDF, DOCX, ODT, TXT.
	 */
	public static final String FIELD_OUTPUT_FORMAT = "outputFormat";
	/**
	 * Optionally choose to zip the result when a single output document is
	 * produced. The zip archive will contain a document in the specified format
	 * with a name based on outputName + outputFormat. The resulting zip file name
	 * will be the outputName with the .zip extension appended as required. This
	 * option is ignored if more than one outputFormat is specified. Positive values
	 * are "y", "yes" and "true" (case-insensitive). Default = false.
	 */
	public static final String FIELD_COMPRESS_SINGLE_FORMAT = "compressSingleFormat";
	/**
	 * Specify where to send the resulting document. If no specification is given,
	 * "stream" is assumed and the result will be streamed back to the requester,
	 * otherwise the ‘;’ semi-colon delimited list of destinations will receive the
	 * result. Valid options are stream, mailto, s3. Default = stream.
	 */
	public static final String FIELD_STORE_TO = "storeTo";
	public static final String FIELD_BILLING_KEY = "billingKey";
	/**
	 * Document generation can be used in development mode or production mode. If
	 * set to "y", "yes" or "true" this operation will work in "dev" mode, meaning
	 * that if something is incorrect in the template, data or instructions,
	 * Lanrarix will do its best to produce a document. Such a document may contain
	 * errors such as missing images and data, and wherever possible, Lanrarix will
	 * highlight problems to indicate the failure. In production mode, errors in
	 * document rendering will result in a failure result only, and no document will
	 * be produced. The production mode is to ensure that a bad document is never
	 * produced/delivered to a recipient. The default mode is production (that is,
	 * devMode is off). Default = false.
	 */
	public static final String FIELD_DEV_MODE = "devMode";
	/**
	 * The Data that will populate the document. This may be either XML or JSON
	 * format. The type of data given determines the format of the response.
	 */
	public static final String FIELD_DATA = "data";
	/**
	 * Any string to identify this job. This string will be returned in responses.
	 */
	public static final String FIELD_REQUEST_ID = "requestId";
	/**
	 * If sending email, this will be used as the subject line of the email.
	 */
	public static final String FIELD_MAIL_SUBJECT = "mailSubject";
	/**
	 * If sending email, this will be used as the body of the email and will be sent
	 * as html format.
	 */
	public static final String FIELD_MAIL_BODY_HTML = "mailBodyHtml";
	/**
	 * If sending email, this will be used as the body of the email and will be sent
	 * as text.
	 */
	public static final String FIELD_MAIL_BODY_TEXT = "mailBodyText";
	/**
	 * If this is set to true, any email attachments will be attached as individual
	 * files rather than as a single zip (when multiple formats are being used).
	 * Default = false.
	 */
	public static final String FIELD_MAIL_NO_ZIP_ATTACHMENTS = "mailNoZipAttachments";
	/**
	 * Nominate the custom mail gateway to use for mailTo directives.
	 */
	public static final String FIELD_MAIL_GATEWAY_NAME = "mailGatewayName";
	/**
	 * Any ID to associate with this render. This could be a device id, a project
	 * code or any meaningful piece of data to associate with this render. This
	 * value can be reported later with associated monthly counts. Limited to 150
	 * characters.
	 */
	public static final String FIELD_SOURCE_ID = "sourceId";
	/**
	 * If set to "y", "yes" or "true", data will be parsed looking for html-like
	 * mark-up. The following mark-up is supported:
	 * - Bold eg "this is \<b\>bold\</b\>".
	 * - Italics eg "this is \<i\>italics\</i\>"
	 * - Underline eg "this is \<u\>underline\</u\>"
	 * - Cell Colouring eg "\<bgcolor="#ff0000"/\>".
	 * The bgcolor mark-up must be at the beginning of the data value and the
	 * template field must be inside a table-cell to take effect.
	 */
	public static final String FIELD_STYLES_IN_TEXT = "stylesInText";
	/**
	 * If specified, this parameter will set the password for PDF and DOCX files
	 * created by the render. The password is used when opening the document. Use
	 * with care as setting the password means the recipient must know the password
	 * to read the document. Note: pdfArchiveMode will disable any password setting
	 * for PDF documents.
	 */
	public static final String FIELD_PASSWORD_PROTECT = "passwordProtect";
	/**
	 * If specified, PDF documents will have the specified text added as a watermark
	 * across the document.
	 */
	public static final String FIELD_PDF_WATERMARK = "pdfWatermark";
	/**
	 * If a watermark is specified, this font color will be used. Must be a valid
	 * hexadecimal colour, eg "#FF0000" for red.
	 */
	public static final String FIELD_PDF_WATERMARK_COLOR = "pdfWatermarkColor";
	/**
	 * If a watermark is specified, this font size will be used.
	 */
	public static final String FIELD_PDF_WATERMARK_FONT_SIZE = "pdfWatermarkFontSize";
	/**
	 * If a watermark is specified, this font will be used. If the font doesn’t
	 * exist on the server then the default watermark font will be used.
	 */
	public static final String FIELD_PDF_WATERMARK_FONT_NAME = "pdfWatermarkFontName";
	/**
	 * If a watermark is specified, this rotation angle will be used. This must be a
	 * value between 0 and 360.
	 */
	public static final String FIELD_PDF_WATERMARK_ROTATION = "pdfWatermarkRotation";
	/**
	 * Create pdf documents in PDF-A mode for long term storage. Note this setting
	 * disables certain PDF features such as password protection and external
	 * hyperlinks. Default = false. Deprecated: use pdfVersion instead.
	 */
	public static final String FIELD_PDF_ARCHIVEMODE = "pdfArchiveMode";
	/**
	 * Create pdf documents in a specified version. Archive versions available are
	 * A-1b, A-2b, A-3b (Note:features such as password protection and external
	 * hyperlinks are disabled by archivemode versions). Default = system normal
	 * level (eg PDFv1.6).
	 */
	public static final String FIELD_PDF_VERSION = "pdfVersion";
	/**
	 * Create pdf documents with universal accessibility settings. Default = false.
	 */
	public static final String FIELD_PDF_UNIVERSAL_ACCESSIBILITY = "pdfUniversalAccessibility";
	/**
	 * If specified, the PDF documents will have extra information inserted to
	 * assist with low-vision readability tools. The alttext for images in
	 * particular becomes “readable”. Default = false.
	 */
	public static final String FIELD_PDF_TAGGED = "pdfTagged";
	/**
	 * If false, blank pages due to odd/even breaks will be included in the PDF.
	 * Default = false.
	 */
	public static final String FIELD_PDF_SKIP_EMPTY_PAGES = "pdfSkipEmptyPages";
	/**
	 * If true, form controls will be be modifiable in the result pdf (where
	 * possible). Default = false.
	 */
	public static final String FIELD_PDF_CREATE_FORM = "pdfCreateForm";
	/**
	 * If false, unknown parameters in the request are allowed and will be added to
	 * the data available to the template (taking precedence over matching values
	 * passed via the data parameter). If true, the Render service will return an
	 * error if a parameter is specified that is not expected. Default = true.
	 */
	public static final String FIELD_STRICT_PARAMS = "strictParams";
	/**
	 * If affirmative, parameters the Render service does not know are ignored instead of being
	 * refused.
	 */
	public static final String FIELD_IGNORE_UNKNOWN_PARAMS = "ignoreUnknownParams";
	/**
	 * A semi-colon delimited list of tags to record against this render. The tags
	 * can be later queried (using the getRenderTags endpoint) to retrieve stats
	 * such as page-counts and document-counts related to the tags.
	 */
	public static final String FIELD_TAGS = "tags";
	/**
	 * If set to "y", "yes" or "true", the streamed result will be base64 encoded
	 * and included in the JSON or XML response under the key “resultFile”. Note
	 * this only applies if the request includes (or implies) a “stream” result (see
	 * the storeTo parameter above). Default = false.
	 */
	public static final String FIELD_STREAM_RESULT_IN_RESPONSE = "streamResultInResponse";
	/**
	 * Set the password for further security restrictions. Setting this also enables
	 * the further restrictions.
	 */
	public static final String FIELD_PDF_RESTRICT_PASSWORD = "pdfRestrictPassword";
	/**
	 * Restrict printing of the created PDF:
	 * - 0 = cannot be printed
	 * - 1 = print only low resolution
	 * - 2 = print in full quality
	 * Requires that “pdfRestrictPassword” has been set. Default = 2.
	 */
	public static final String FIELD_PDF_RESTRICT_PRINTING = "pdfRestrictPrinting";
	/**
	 * Restrict editing of the created PDF:
	 * - 0 = no edits allowed
	 * - 1 = pages can be inserted and rotated
	 * - 2 = form fields can be filled in
	 * - 3 = form fields can be filled and comments can be added
	 * - 4 = above 1-3 enabled, but page extraction disabled
	 * Requires that “pdfRestrictPassword” has been set. Default = 4.
	 */
	public static final String FIELD_PDF_RESTRICT_EDITING = "pdfRestrictEditing";
	/**
	 * Set whether copy of PDF content is disabled.
	 * “true” or “y” disables the copy.
	 * Requires that “pdfRestrictPassword” has been set.
	 */
	public static final String FIELD_PDF_RESTRICT_COPY = "pdfRestrictCopy";
	/**
	 * Set whether content can be extracted by accessibility applications.
	 * “true” or “y” disables the accessibility access.
	 * Requires that “pdfRestrictPassword” has been set and also pdfRestrictCopy must be set.
	 */
	public static final String FIELD_PDF_RESTRICT_ALLOW_ACCESSIBILITY = "pdfRestrictAllowAccessibilty";
	/**
	 * Set the pdf output image compression quality from a string value.
	 * Any of:
	 * - 1 to 100 = image quality as a percentage. 10 is low, 90 default, 100 often increases PDF size.
	 * - “lossless” = don't apply image compression. Note: enabling this may drastically increase PDF size.
	 * - “default” (or blank) = apply system default (normally 90%).
	 */
	public static final String FIELD_PDF_IMAGE_COMPRESSION = "pdfImageCompression";
	/**
	 * Set the pdf output image resolution to the given DPI setting:
	 * - 75, 150, 300, 600, 1200 = resolution DPI.
	 * - “disabled” = don't change the image resolution.
	 * - “default” (or blank) = apply system default (normally 300).
	 * Note: adjusting this setting may greatly increase the size of the output PDF, depending on the images used.
	 */
	public static final String FIELD_PDF_IMAGE_RESOLUTION = "pdfImageResolution";
	/**
	 * The eInvoice Specification to use if creating an eInvoice. For example:
	 * - ZUGFeRDv2 (Uses EN 16931 profile)
	 * - ZUGFeRDv1 (Uses COMFORT profile)
	 * - Order-Xv1 (Uses COMFORT profile)
	 * - Factur-X-v1-EN16931
	 * The pdfEInvoiceAttachment must also be provided and pdfVersion must be set to PDF/A-3B.
	 */
	public static final String FIELD_PDF_EINVOICE_SPECIFICATION = "pdfEInvoiceSpec";
	/**
	 * The xml eInvoice file in base64 format. The provided xml is expected to be valid and conforming to the
	 * specification provided in pdfEInvoiceSpec.
	 */
	public static final String FIELD_PDF_EINVOICE_ATTACHMENT = "pdfEInvoiceAttachment";

	/**
	 * Prefix of a data value that holds a base64 encoded image.
	 */
	public static final String FIELD_IMAGE_BASE64_ENCODED_PREFIX = "image:base64:";


	static {
		// Each parameter name must be registered here, or fieldIsKnown and getFields will not
		// report it. FIELD_IMAGE_BASE64_ENCODED_PREFIX is a prefix for data values rather than a
		// parameter name and is not registered.
		register(FIELD_ACCESS_KEY);
		register(FIELD_TEMPLATE_NAME);
		register(FIELD_IS_SYSTEM_TEMPLATE);
		register(FIELD_OUTPUT_NAME);
		register(FIELD_OUTPUT_FORMAT);
		register(FIELD_COMPRESS_SINGLE_FORMAT);
		register(FIELD_STORE_TO);
		register(FIELD_BILLING_KEY);
		register(FIELD_DEV_MODE);
		register(FIELD_DATA);
		register(FIELD_REQUEST_ID);
		register(FIELD_MAIL_SUBJECT);
		register(FIELD_MAIL_BODY_HTML);
		register(FIELD_MAIL_BODY_TEXT);
		register(FIELD_MAIL_NO_ZIP_ATTACHMENTS);
		register(FIELD_MAIL_GATEWAY_NAME);
		register(FIELD_SOURCE_ID);
		register(FIELD_STYLES_IN_TEXT);
		register(FIELD_PASSWORD_PROTECT);
		register(FIELD_PDF_WATERMARK);
		register(FIELD_PDF_WATERMARK_COLOR);
		register(FIELD_PDF_WATERMARK_FONT_SIZE);
		register(FIELD_PDF_WATERMARK_FONT_NAME);
		register(FIELD_PDF_WATERMARK_ROTATION);
		register(FIELD_PDF_ARCHIVEMODE);
		register(FIELD_PDF_VERSION);
		register(FIELD_PDF_UNIVERSAL_ACCESSIBILITY);
		register(FIELD_PDF_TAGGED);
		register(FIELD_PDF_SKIP_EMPTY_PAGES);
		register(FIELD_PDF_CREATE_FORM);
		register(FIELD_STRICT_PARAMS);
		register(FIELD_IGNORE_UNKNOWN_PARAMS);
		register(FIELD_TAGS);
		register(FIELD_STREAM_RESULT_IN_RESPONSE);
		register(FIELD_PDF_RESTRICT_PASSWORD);
		register(FIELD_PDF_RESTRICT_PRINTING);
		register(FIELD_PDF_RESTRICT_EDITING);
		register(FIELD_PDF_RESTRICT_COPY);
		register(FIELD_PDF_RESTRICT_ALLOW_ACCESSIBILITY);
		register(FIELD_PDF_IMAGE_COMPRESSION);
		register(FIELD_PDF_IMAGE_RESOLUTION);
		register(FIELD_PDF_EINVOICE_SPECIFICATION);
		register(FIELD_PDF_EINVOICE_ATTACHMENT);
	}

	// Insertion order is what both serialisers emit. Putting an existing key again keeps its
	// original position. Only setPdfVersion(null) removes a key, and a later set then moves that
	// key to the end.
	private final LinkedHashMap<String, String> values = new LinkedHashMap<>();

	// With nothing set, both toJsonString and toXMLString return null rather than an empty
	// document.
	public RenderRequest() {

	}

	// Passes null data, which stores a data key with a null value. The serialisers skip that
	// entry, but it makes the map non-empty.
	public RenderRequest(final String templateName, final String outputName, final String accessKey) {
		this(templateName, outputName, accessKey, null);
	}

	// The setters run in this order, so the serialised output starts with templateName,
	// outputName, accessKey, then data, whatever order the arguments are given in.
	public RenderRequest(final String templateName, final String outputName, final String accessKey, final String data) {
		setTemplateName(templateName);
		setOutputName(outputName);
		setAccessKey(accessKey);
		setData(data);
	}

	public RenderRequest setAccessKey(final String accessKey) {
		// A null argument is stored as a key with a null value. Both serialisers skip it, but it
		// still counts toward their isEmpty check. So a request holding only nulls gives "{}" from
		// toJsonString rather than null.
		values.put(FIELD_ACCESS_KEY, accessKey);
		return this;
	}

	@Schema(name = "accessKey", description = "The unique API key identifying the Environment. "
			+ "This can be found in the API Keys area in the Cloud Console.\n"
			+ "\n"
			+ "Note the accessKey can be alternatively provided using a http header.")
	public String getAccessKey() {
		return values.get(FIELD_ACCESS_KEY);
	}

	@Schema(name = "templateName", required = true, example = "/WelcomeTemplate.docx", description = "The name of the template to use.  " + "The template must have been uploaded previously with the Upload Template service or via the Cloud Console.\n"
			+ "\n"
			+ "Multiple templates can be specified using the ; character to separate the templates. " + "With multiple template names, a single outputName for PDF output results in a single combined PDF. " + "In all other cases, a ZIP file will be returned containing each rendered document.")
	public String getTemplateName() {
		return values.get(FIELD_TEMPLATE_NAME);
	}

	public RenderRequest setTemplateName(final String templateName) {
		values.put(FIELD_TEMPLATE_NAME, templateName);
		return this;
	}

	@Schema(name = "outputName", required = true, example = "output.pdf", description = "The name to give the rendered document.  "
			+ "If no format is specified (see outputFormat), the format of the resulting document is derived from the extension of this name.  "
			+ "For example, \"resume1.pdf\" implies a PDF format document.  "
			+ "  The name may be supplied without an extension (eg \"resume1\") and the outputFormat parameter will specify the format(s) to return.\n" + "\n"
			+ "If multiple template names are specified, multiple (matching) output names can be specified to create a zip of named outputs.")
	public String getOutputName() {
		return values.get(FIELD_OUTPUT_NAME);
	}

	public RenderRequest setOutputName(final String outputName) {
		values.put(FIELD_OUTPUT_NAME, outputName);
		return this;
	}

	@Schema(name = "compressSingleFormat", description = "Optionally choose to zip the result when a single output document is produced."
			+ "  The zip archive will contain a document in the specified format with a name based on outputName + outputFormat."
			+ "  The resulting zip file name will be the outputName with the .zip extension appended as required."
			+ "  This option is ignored if more than one outputFormat is specified." + "  Positive values are \"y\", \"yes\" and \"true\" (case-insensitive)." + " Default = false.")
	public boolean getCompressingSingleFormat() {
		// Boolean.parseBoolean reads only "true", in any case, as true. A missing key, null, "y"
		// or "yes" all read as false here. The other boolean getters follow the same rule.
		return Boolean.parseBoolean(values.get(FIELD_COMPRESS_SINGLE_FORMAT));
	}

	public RenderRequest setCompressingSingleFormat(final boolean on) {
		// Stores "true" or "false", which the getter parses back to the same value.
		values.put(FIELD_COMPRESS_SINGLE_FORMAT, on ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
		return this;
	}

	@Schema(name = "storeTo", description = "Specify where to send the resulting document.  "
			+ "If no specification is given, \"stream\" is assumed and the result will be streamed back to the requester, "
			+ "otherwise the ‘;’ semi-colon delimited list of destinations will receive the result.\n" + "\n" + "Valid options are stream, mailto, s3.  Default = stream.\n" + "\n"
			+ "See the \"Document Delivery\" above for more details.")
	public String getStoreTo() {
		return values.get(FIELD_STORE_TO);
	}

	public RenderRequest setStoreTo(final String storeTo) {
		values.put(FIELD_STORE_TO, storeTo);
		return this;
	}

	public RenderRequest setOutputFormat(final String outputFormat) {
		values.put(FIELD_OUTPUT_FORMAT, outputFormat);
		return this;
	}

	@Schema(name = "outputFormat", description = "The format(s) of the rendered document.  " + "This can be a single format, or a ‘;’ semi-colon delimited list.  "
			+ "Multiple formats imply a zip file and outputName will have .zip appended as required.  " + "Files inside zip will be named using outputName and " + "will have the format-specific extension appended as required.  "
			+ "Valid options are PDF, DOCX, ODT, TXT.\n" + "\n" + "Note that the header X-Lanrarix-Zip-Created (described below) will indicate if a zip file has been created and returned.")
	public String getOutputFormat() {
		return values.get(FIELD_OUTPUT_FORMAT);
	}

	@Schema(name = "billingKey", hidden = true)
	public String getBillingKey() {
		return values.get(FIELD_BILLING_KEY);
	}

	public RenderRequest setBillingKey(final String billingKey) {
		values.put(FIELD_BILLING_KEY, billingKey);
		return this;
	}

	@Schema(name = "devMode", description = "Document generation can be used in development mode or production mode.  "
			+ "If set to \"y\", \"yes\" or \"true\" this operation will work in \"dev\" mode, "
			+ "meaning that if something is incorrect in the template, data or instructions, "
			+ "Lanrarix will do its best to produce a document.  Such a document may contain errors such as missing images and data, "
			+ "and wherever possible, Lanrarix will highlight problems to indicate the failure.\n"
			+ "\n"
			+ "In production mode, errors in document rendering will result in a failure result only, and no document will be produced. " + "The production mode is to ensure that a bad document is never produced/delivered to a recipient. "
			+ "The default mode is production (that is, devMode is off).  Default = false.")
	public String getDevMode() {
		// Returned as the raw string, unlike the parsed boolean getters, so "y" or "yes" pass
		// through unchanged.
		return values.get(FIELD_DEV_MODE);
	}

	public RenderRequest setDevMode(final String devMode) {
		values.put(FIELD_DEV_MODE, devMode);
		return this;
	}

	@Schema(name = "data", implementation = DataModel.class, description = "The Data that will populate the document.  " + "This may be either XML or JSON format.  " + "The type of data given determines the format of the response.\n" + "\n")
	public String getData() {
		return values.get(FIELD_DATA);
	}

	public RenderRequest setData(final String data) {
		// The value is written unescaped into both serialised forms. It must already be JSON or
		// XML text, or a plain string.
		values.put(FIELD_DATA, data);
		return this;
	}

	public RenderRequest setRequestId(final String requestId) {
		values.put(FIELD_REQUEST_ID, requestId);
		return this;
	}

	@Schema(name = "requestId", description = "Any string to identify this job. This string will be returned in responses.")
	public String getRequestId() {
		return values.get(FIELD_REQUEST_ID);
	}

	public RenderRequest setMailSubject(final String mailSubject) {
		values.put(FIELD_MAIL_SUBJECT, mailSubject);
		return this;
	}

	@Schema(name = "mailSubject", description = "If sending email, this will be used as the subject line of the email.")
	public String getMailSubject() {
		return values.get(FIELD_MAIL_SUBJECT);
	}

	public RenderRequest setMailBodyHtml(final String mailBodyHtml) {
		values.put(FIELD_MAIL_BODY_HTML, mailBodyHtml);
		return this;
	}

	@Schema(name = "mailBodyHtml", description = "If sending email, this will be used as the body of the email and will be sent as html format.")
	public String getMailBodyHtml() {
		return values.get(FIELD_MAIL_BODY_HTML);
	}

	public RenderRequest setMailBodyText(final String mailBodyText) {
		values.put(FIELD_MAIL_BODY_TEXT, mailBodyText);
		return this;
	}

	@Schema(name = "mailBodyText", description = "If sending email, this will be used as the body of the email and will be sent as text.")
	public String getMailBodyText() {
		return values.get(FIELD_MAIL_BODY_TEXT);
	}

	@Schema(name = "mailNoZipAttachments", description = "If this is set to true, any email attachments will be attached as individual files rather than as a single zip (when multiple formats are being used).  " + "Default = false.")
	public boolean getMailNoZipAttachments() {
		return Boolean.parseBoolean(values.get(FIELD_MAIL_NO_ZIP_ATTACHMENTS));
	}

	public RenderRequest setMailNoZipAttachments(final boolean on) {
		values.put(FIELD_MAIL_NO_ZIP_ATTACHMENTS, on ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
		return this;
	}

	public RenderRequest setMailGatewayName(final String mailGatewayName) {
		values.put(FIELD_MAIL_GATEWAY_NAME, mailGatewayName);
		return this;

	}

	@Schema(name = "mailGatewayName", description = "Nominate the custom mail gateway to use for mailTo directives.")
	public String getMailGatewayName() {
		return values.get(FIELD_MAIL_GATEWAY_NAME);
	}

	public RenderRequest setIsSystemTemplate(final boolean isSystemTemplate) {
		// String.valueOf(boolean) gives "true" or "false", the same strings the ternary form in
		// the other setters produces.
		values.put(FIELD_IS_SYSTEM_TEMPLATE, String.valueOf(isSystemTemplate));
		return this;
	}

	@Schema(name = "isSystemTemplate", hidden = true)
	public boolean getIsSystemTemplate() {
		// Boolean.valueOf(null) gives FALSE, so an unset value unboxes to false without a
		// NullPointerException.
		return Boolean.valueOf(values.get(FIELD_IS_SYSTEM_TEMPLATE));
	}

	public RenderRequest setSourceId(final String sourceId) {
		values.put(FIELD_SOURCE_ID, sourceId);
		return this;
	}

	@Schema(name = "sourceId", description = "Any ID to associate with this render.  " + "This could be a device id, a project code or any meaningful piece of data to associate with this render.  " + "This value can be reported later with associated monthly counts." + "  Limited to 150 characters.")
	public String getSourceId() {
		return values.get(FIELD_SOURCE_ID);
	}

	public RenderRequest setStylesInText(final boolean enabled) {
		values.put(FIELD_STYLES_IN_TEXT, enabled ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
		return this;
	}

	@Schema(name = "stylesInText", description = "If set to \"y\", \"yes\" or \"true\", data will be parsed looking for html-like mark-up.   " + "The following mark-up is supported:\n" + "\n" + "-\tBold eg "
			+ "\"this is \\<b\\>bold\\</b\\>\"." + "\n" + "\n" + "-\tItalics eg " + "\"this is \\<i\\>italics\\</i\\>\"." + "\n" + "\n" + "-\tUnderline eg " + "\"this is \\<u\\>underline\\</u\\>\"." + "\n"
			+ "\n" + "-\tCell Colouring  e.g. \"\\<bgcolor=\"#ff0000\"/\\>\"." + "\n" + "\n"
			+ "The bgcolor mark-up must be at the beginning of the data value and the template field must be inside a table-cell to take effect.")
	public boolean getSytlesInText() {
		// Same parse rule as the other boolean getters: only "true", in any case, gives true.
		return Boolean.parseBoolean(values.get(FIELD_STYLES_IN_TEXT));
	}

	public RenderRequest setPasswordProtect(final String pwd) {
		values.put(FIELD_PASSWORD_PROTECT, pwd);
		return this;
	}

	@Schema(name = "passwordProtect", description = "If specified, this parameter will set the password for PDF and DOCX files created by the render.  " + "The password is used when opening the document.  " + "Use with care as setting the password means the recipient must know the password to read the document.  " + "Note: pdfArchiveMode will disable any password setting for PDF documents.")
	public String getPasswordProtect() {
		return values.get(FIELD_PASSWORD_PROTECT);
	}

	public RenderRequest setPdfWatermark(final String text) {
		values.put(FIELD_PDF_WATERMARK, text);
		return this;
	}

	@Schema(name = "pdfWatermark", description = "If specified, PDF documents will have the specified text added as a watermark across the document.")
	public String getPdfWatermark() {
		return values.get(FIELD_PDF_WATERMARK);
	}

	public RenderRequest setPdfWatermarkColor(final String color) {
		values.put(FIELD_PDF_WATERMARK_COLOR, color);
		return this;
	}

	@Schema(name = "pdfWatermarkColor", description = "If a watermark is specified, this font color will be used. Must be a valid hexadecimal color, eg \"#FF0000\" for red.")
	public String getPdfWatermarkColor() {
		return values.get(FIELD_PDF_WATERMARK_COLOR);
	}

	public RenderRequest setPdfWatermarkFontSize(final int size) {
		// Stored as its decimal string, for example 48 becomes "48". The getter parses it back.
		values.put(FIELD_PDF_WATERMARK_FONT_SIZE, String.valueOf(size));
		return this;
	}

	@Schema(name = "pdfWatermarkFontSize", description = "If a watermark is specified, this font size will be used.")
	public int getPdfWatermarkFontSize() {
		// Integer.parseInt throws NumberFormatException when the field was never set, because the
		// map then returns null. Callers must set the value first. The same applies to the
		// rotation, printing and editing getters.
		return Integer.parseInt(values.get(FIELD_PDF_WATERMARK_FONT_SIZE));
	}

	public RenderRequest setPdfWatermarkFontName(final String font) {
		values.put(FIELD_PDF_WATERMARK_FONT_NAME, font);
		return this;
	}

	@Schema(name = "pdfWatermarkFontName", description = "If a watermark is specified, this font will be used. If the font doesn\u2019t exist on the server then the default watermark font will be used.")
	public String getPdfWatermarkFontName() {
		return values.get(FIELD_PDF_WATERMARK_FONT_NAME);
	}

	public RenderRequest setPdfWatermarkRotation(final int rotation) {
		values.put(FIELD_PDF_WATERMARK_ROTATION, String.valueOf(rotation));
		return this;
	}

	@Schema(name = "pdfWatermarkRotation", description = "If a watermark is specified, this rotation angle will be used. This must be a value between 0 and 360.")
	public int getPdfWatermarkRotation() {
		// No range check happens here. Any int stored by the setter is parsed back unchanged.
		return Integer.parseInt(values.get(FIELD_PDF_WATERMARK_ROTATION));
	}

	public RenderRequest setPdfArchiveMode(final boolean pdfArchiveMode) {
		values.put(FIELD_PDF_ARCHIVEMODE, pdfArchiveMode ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
		return this;
	}

	@Schema(name = "pdfArchiveMode", description = "Create pdf documents in PDF-A mode for long term storage.  "
			+ "Note this setting disables certain PDF features such as password protection and external hyperlinks.  "
			+ "Default = false.  Deprecated - use pdfVersion instead.")
	public boolean getPdfArchiveMode() {
		return Boolean.parseBoolean(values.get(FIELD_PDF_ARCHIVEMODE));
	}

	public RenderRequest setPdfVersion(final String pdfVersion) {
		// Unlike the other setters, null removes the key instead of storing a null value. An unset
		// pdfVersion therefore does not keep the map non-empty.
		if (pdfVersion == null) {
			values.remove(FIELD_PDF_VERSION);
		}
		else {
			values.put(FIELD_PDF_VERSION, pdfVersion);
		}
		return this;
	}

	@Schema(name = "pdfVersion", description = "Create pdf documents in a specified version.  Archive versions available are A-1b, A-2b, A-3b (Note:features such as password protection and external hyperlinks are disabled by archivemode versions).  "
			+ "Default = system normal level (eg PDF 1.6).")
	public String getPdfVersion() {
		return values.get(FIELD_PDF_VERSION);
	}

	public RenderRequest setPdfUniversalAccessibility(final boolean pdfUniversalAccessibility) {
		values.put(FIELD_PDF_UNIVERSAL_ACCESSIBILITY, pdfUniversalAccessibility ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
		return this;
	}

	@Schema(name = "pdfUniversalAccessibility", description = "Create pdf documents with universal accessibility settings.  "
			+ "Default = false.\n" + "Note that when set to true, a document will be generated even if there are accessibility problems within the template. "
			+ "Items to check include:\n" + "- The document title is set.\n" + "- The document language is set, or all styles in use have the language property set.\n"
			+ "- All images, graphics, OLE objects have an alternate (alt) text or a title.\n" + "- Tables do not contain split or merged cells.\n"
			+ "- Only integrated numbering is used, no manual numbering. For example, do not type \"1.\", \"2.\", \"3.\" at the beginning of paragraphs.\n"
			+ "- Hyperlink texts without the underlying hyperlinks.\n" + "- The contrast between text and the background meets the WCAG specification.\n" + "- No blinking text.\n"
			+ "- No footnotes or endnotes.\n" + "- Headings must increase sequentially with no skips, for example, there cannot be a Heading 1, Heading 3, and no Heading 2.\n"
			+ "- Text does not convey additional meaning with (direct) formatting.")
	public boolean getPdfUniversalAccessibility() {
		return Boolean.parseBoolean(values.get(FIELD_PDF_UNIVERSAL_ACCESSIBILITY));
	}

	public RenderRequest setPdfTagged(final boolean pdfTagged) {
		values.put(FIELD_PDF_TAGGED, pdfTagged ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
		return this;
	}

	@Schema(name = "pdfTagged", description = "If specified, the PDF documents will have extra information inserted to assist with low-vision readability tools.  "
			+ "The alt-text for images in particular becomes \u201creadable\u201d.  " + "Default = false.")
	public boolean getPdfTagged() {
		return Boolean.parseBoolean(values.get(FIELD_PDF_TAGGED));
	}

	@Schema(name = "pdfSkipEmptyPages", description = "If false, blank pages due to odd/even breaks will be included in the PDF.  " + "Default = false.")
	public RenderRequest setPdfSkipEmptyPages(final boolean pdfSkipEmptyPages) {
		values.put(FIELD_PDF_SKIP_EMPTY_PAGES, pdfSkipEmptyPages ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
		return this;
	}

	public boolean getPdfSkipEmptyPages() {
		return Boolean.parseBoolean(values.get(FIELD_PDF_SKIP_EMPTY_PAGES));
	}

	@Schema(name = "pdfCreateForm", description = "If true, form controls will be be modifiable in the result pdf (where possible).  " + "Default = false.")
	public RenderRequest setPdfCreateForm(final boolean pdfCreateForm) {
		values.put(FIELD_PDF_CREATE_FORM, pdfCreateForm ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
		return this;
	}

	public boolean getPdfCreateForm() {
		return Boolean.parseBoolean(values.get(FIELD_PDF_CREATE_FORM));
	}

	public RenderRequest setStrictParams(final boolean strictParams) {
		values.put(FIELD_STRICT_PARAMS, strictParams ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
		return this;
	}

	@Schema(name = "strictParams", description = "If false, unknown parameters in the request are allowed and will be added to the data available to the template (taking precedence over matching values passed via the data parameter).  "
			+ "If true, the Render service will return an error if a parameter is specified that is not expected.  " + "Default = true.")
	public boolean getStrictParams() {
		// An unset value reads as false here.
		return Boolean.parseBoolean(values.get(FIELD_STRICT_PARAMS));
	}

	public RenderRequest setTags(final String tags) {
		values.put(FIELD_TAGS, tags);
		return this;
	}

	@Schema(name = "tags", description = "A semi-colon delimited list of tags to record against this render.  "
			+ "The tags can be later queried (using the getRenderTags end point) to retrieve stats such as page-counts and document-counts related to the tags." + "")
	public String getTags() {
		return values.get(FIELD_TAGS);
	}

	@Schema(name = "streamResultInResponse", description = "If set to \"y\", \"yes\" or \"true\", the streamed result will be base64 encoded and included in the JSON or XML response under the key \u201cresultFile\u201d.  "
			+ "Note this only applies if the request includes (or implies) a \u201cstream\u201d result (see the storeTo parameter above).  "
			+ "Default = false.")
	public boolean getStreamResultInResponse() {
		return Boolean.parseBoolean(values.get(FIELD_STREAM_RESULT_IN_RESPONSE));
	}

	public RenderRequest setStreamResultInResponse(final boolean streamResultInResponse) {
		values.put(FIELD_STREAM_RESULT_IN_RESPONSE, streamResultInResponse ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
		return this;
	}

	public RenderRequest setPdfRestrictPassword(final String pwd) {
		values.put(FIELD_PDF_RESTRICT_PASSWORD, pwd);
		return this;
	}

	@Schema(name = "pdfRestrictPassword", description = "Set the password for further security restrictions.  " + "Setting this also enables the further restrictions.")
	public String getPdfRestrictPassword() {
		return values.get(FIELD_PDF_RESTRICT_PASSWORD);
	}

	public RenderRequest setPdfRestrictPrinting(final int printingLevel) {
		values.put(FIELD_PDF_RESTRICT_PRINTING, String.valueOf(printingLevel));
		return this;
	}

	@Schema(name = "pdfRestrictPrinting", defaultValue = "2", allowableValues = { "0", "1", "2" }, description = "Restrict printing of the created PDF:\n" + "\n" + "-\t0 = cannot be printed" + "\n" + "\n"
			+ "-\t1 = print only low resolution" + "\n" + "\n" + "-\t2 = print in full quality" + "\n" + "\n" + "Requires that \u201cpdfRestrictPassword\u201d has been set.  " + "Default = 2.")
	public int getPdfRestrictPrinting() {
		// No range check happens here. Any int stored by the setter is returned.
		return Integer.parseInt(values.get(FIELD_PDF_RESTRICT_PRINTING));
	}

	public RenderRequest setPdfRestrictEditing(final int editLevel) {
		values.put(FIELD_PDF_RESTRICT_EDITING, String.valueOf(editLevel));
		return this;
	}

	@Schema(name = "pdfRestrictEditing", defaultValue = "4", allowableValues = { "0", "1", "2", "3", "4" }, description = "Restrict editing of the created PDF:\n" + "\n" + "-\t0 = no edits allowed" + "\n"
			+ "\n" + "-\t1 = pages can be inserted and rotated" + "\n" + "\n" + "-\t2 = form fields can be filled in" + "\n" + "\n" + "-\t3 = form fields can be filled and comments can be added" + "\n"
			+ "\n" + "-\t4 = above 1-3 enabled, but page extraction disabled" + "\n" + "\n" + "Requires that \u201cpdfRestrictPassword\u201d has been set.  " + "Default = 4.")
	public int getPdfRestrictEditing() {
		return Integer.parseInt(values.get(FIELD_PDF_RESTRICT_EDITING));
	}

	public RenderRequest setPdfRestrictCopy(final boolean pdfRestrictCopy) {
		values.put(FIELD_PDF_RESTRICT_COPY, pdfRestrictCopy ? Boolean.TRUE.toString() : Boolean.FALSE.toString());
		return this;
	}

	@Schema(name = "pdfRestrictCopy", description = "Set whether copy of PDF content is disabled.\n" + "\u201ctrue\u201d or \u201cy\u201d disables the copy.\n\n"
			+ "Requires that \u201cpdfRestrictPassword\u201d has been set.")
	public boolean getPdfRestrictCopy() {
		return Boolean.parseBoolean(values.get(FIELD_PDF_RESTRICT_COPY));
	}

	public RenderRequest setPdfRestrictAllowAccessibilty(final boolean pdfRestrictAllowAccessibility) {
		values.put(FIELD_PDF_RESTRICT_ALLOW_ACCESSIBILITY, (pdfRestrictAllowAccessibility ? Boolean.TRUE.toString() : Boolean.FALSE.toString()));
		return this;
	}

	@Schema(name = "pdfRestrictAllowAccessibilty", description = "Set whether content can be extracted by accessibility applications.\n" + "\u201ctrue\u201d or \u201cy\u201d disables the accessibility access.\n"
			+ "\n" + "Requires that \u201cpdfRestrictPassword\u201d has been set and also pdfRestrictCopy must be set.")
	public boolean getPdfRestrictAllowAccessibilty() {
		return Boolean.parseBoolean(values.get(FIELD_PDF_RESTRICT_ALLOW_ACCESSIBILITY));
	}

	@Schema(name = "pdfImageCompression", hidden = true, description = "Set the pdf output image compression quality from a string value.  " + "Any of:\n" + "\n" + "-\t1 to 100 = image quality as a percentage.  "
			+ "10 is low, 90 default, 100 often increases PDF size." + "\n" + "\n" + "- \"lossless\" = don't apply image compression. " + "Note: enabling this may drastically increase PDF size." + "\n"
			+ "\n" + "-\t\"default\" (or blank) = apply system default (normally 90%).")
	public String getPdfImageCompression() {
		return values.get(FIELD_PDF_IMAGE_COMPRESSION);
	}

	@Schema(name = "pdfImageResolution", hidden = true, description = "Set the pdf output image resolution to the given DPI setting:\n" + "\n" + "-\t75, 150, 300, 600,1200 = resolution DPI.\n" + "\n"
			+ "- \"disabled\" = don't change the image resolution.\n" + "\n" + "-\t\"default\" (or blank) = apply system default (normally 300).\n" + "\n"
			+ "Note: adjusting this setting may greatly increase the size of the output PDF, depending on the images used.")
	public String getPdfImageResolution() {
		return values.get(FIELD_PDF_IMAGE_RESOLUTION);
	}

	public RenderRequest setPdfEInvoiceSpec(final String pdfEInvoiceSpec) {
		values.put(FIELD_PDF_EINVOICE_SPECIFICATION, pdfEInvoiceSpec);
		return this;
	}

	@Schema(name = "pdfEInvoiceSpec", description = "The eInvoice Specification to use if creating an eInvoice.  "
			+ "For example:\n" + "- ZUGFeRDv2 (Uses EN 16931 profile)\n\n" + "- ZUGFeRDv1 (Uses COMFORT profile)\n\n"
			+ "- Order-Xv1 (Uses COMFORT profile)\n\n" + "- Factur-X-v1-EN16931\n\n"
			+ "The pdfEInvoiceAttachment must also be provided and pdfVersion must be set to PDF/A-3B.")
	public String getPdfEInvoiceSpec() {
		return values.get(FIELD_PDF_EINVOICE_SPECIFICATION);
	}

	public RenderRequest setPdfEInvoiceAttachment(final String pdfEInvoiceAttachment) {
		values.put(FIELD_PDF_EINVOICE_ATTACHMENT, pdfEInvoiceAttachment);
		return this;
	}

	@Schema(name = "pdfEInvoiceAttachment", description = "The xml eInvoice file in base64 format. "
			+ "The provided xml is expected to be valid and conforming to the specification provided "
			+ "in pdfEInvoiceSpec.")
	public String getPdfEInvoiceAttachment() {
		return values.get(FIELD_PDF_EINVOICE_ATTACHMENT);
	}

	public String toJsonString() {
		// Nothing has been set, so there is no document to produce and null is returned instead of
		// "{}".
		if (values.isEmpty()) {
			return null;
		}
		StringBuilder jsonString = new StringBuilder();
		jsonString.append('{');
		// Becomes true once the first entry has been written. Until then no comma is emitted, so
		// skipped null entries never leave a leading or doubled comma. For example, a null
		// accessKey, a templateName of "t" and data of "{}" give {"templateName":"t","data":{}}.
		boolean firstValue = false;
		for (Map.Entry<String, String> e : values.entrySet()) {
			if (e.getValue() == null) {
				continue; // Skip any null values.
			}

			if (!firstValue) {
				firstValue = true;
			}
			else {
				jsonString.append(',');
			}
			// Keys only ever come from the FIELD_ constants, which are plain identifiers, so they
			// are written without escaping.
			jsonString.append('"').append(e.getKey()).append('"');
			jsonString.append(':');
			// This test must stay ahead of the charAt(0) tests below, which need at least one
			// character. An empty value is written as "".
			if(StringUtilities.isEmpty(e.getValue())) {
				jsonString.append("\"\"");
			}
			else if (FIELD_DATA.equals(e.getKey()) && (e.getValue().charAt(0) == '{' || e.getValue().charAt(0) == '[')) {
				jsonString.append(e.getValue()); //  it is already in json form - do not re-encode
			}
			else {
				// Every other value becomes a quoted JSON string. For example, a"b is written as
				// "a\"b".
				jsonString.append('"').append(escapeJson(e.getValue())).append('"');
			}
		}

		jsonString.append('}');
		return jsonString.toString();
	}

	/**
	 * Escape a value for use inside a JSON string literal.
	 */
	private static String escapeJson(final String value) {
		// Sized to the input length. Escapes only add characters, so the builder may still grow.
		StringBuilder escaped = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '"': escaped.append("\\\""); break;
			case '\\': escaped.append("\\\\"); break;
			case '\n': escaped.append("\\n"); break;
			case '\r': escaped.append("\\r"); break;
			case '\t': escaped.append("\\t"); break;
			default:
				if (c < 0x20) {
					escaped.append(String.format("\\u%04x", (int) c));
				}
				else {
					escaped.append(c);
				}
			}
		}
		return escaped.toString();
	}

	public String toXMLString() {
		// Nothing has been set, so null is returned instead of an empty <render/> element.
		if (values.isEmpty()) {
			return null;
		}
		StringBuilder xmlString = new StringBuilder();
		// The declaration names utf-8, so the caller must encode this string as UTF-8 when sending
		// it.
		xmlString.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xmlString.append("<render ");

		// Add all the fields, NOTE, for data, we can't expand the element now, so we
		// just grab it aside and deal with that later.
		String dataToMerge = null;
		for (Map.Entry<String, String> e : values.entrySet()) {
			if (e.getValue() == null) {
				continue; // Skip any null values.
			}
			// data is element content, not an attribute. It is held back and written after the
			// opening tag is closed.
			if (FIELD_DATA.equals(e.getKey())) {
				dataToMerge = e.getValue();
				continue;
			}
			// Each attribute adds its own leading space. Keys only come from the FIELD_ constants,
			// so they are valid attribute names without escaping.
			xmlString.append(' ').append(e.getKey()).append('=');
			if (e.getValue() == null) {
				xmlString.append("\"\"");
			}
			else {
				// Attribute values are escaped. The data element content below is not.
				xmlString.append('"').append(escapeXmlAttribute(e.getValue())).append('"');
			}
		}
		xmlString.append('>');
		// A data value that is empty or whitespace only produces no <data> element at all.
		if (dataToMerge != null && !"".equals(dataToMerge.trim())) {
			// The prefix test runs on the untrimmed value, so data must begin exactly with "<data"
			// to be used as is. Otherwise it is wrapped, and it is inserted unescaped either way,
			// so it must already be well-formed XML.
			if (dataToMerge.startsWith("<data")) {
				xmlString.append(dataToMerge);
			}
			else {
				xmlString.append("<data>");
				xmlString.append(dataToMerge);
				xmlString.append("</data>");
			}
		}

		xmlString.append("</render>");
		return xmlString.toString();
	}

	/**
	 * Escape a value for use inside a double-quoted XML attribute.
	 */
	private static String escapeXmlAttribute(final String value) {
		// & must be replaced first. Otherwise the & in the entities added by the later
		// replacements would be escaped a second time. For example, a<b&"c" becomes
		// a&lt;b&amp;&quot;c&quot;.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Test if this is a recognised field
	 *
	 * @param caseSensitive TRUE for exact case comparison; FALSE to ignore case.
	 * @return TRUE if the field is known by the API.
	 */
	public static boolean fieldIsKnown(final String fieldName, final boolean caseSensitive) {
		// fieldName must not be null, because trim is called on it. Surrounding whitespace is
		// ignored in both modes. For example, " AccessKey " is unknown when caseSensitive is true
		// and known when it is false.
		if (caseSensitive) {
			return fieldNames.contains(fieldName.trim());
		}
		else {
			// Compared against the set built by register, which holds each name lower-cased.
			return lowercaseFieldNames.contains(fieldName.toLowerCase().trim());
		}
	}

	/**
	 * Get the known field names
	 *
	 * @return A collection of the field names; never null.
	 */
	public static Set<String> getFields() {
		// A read-only view of the registered names. Callers cannot add to it, and it changes only
		// while the class initialises. The lower-case set is not exposed.
		return Collections.unmodifiableSet(fieldNames);
	}

}
