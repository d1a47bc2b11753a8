/*
 * Holds the fixed text used to build API documentation: request parameter descriptions, response
 * header and status descriptions, long Markdown introduction pages, endpoint summaries and one
 * extension key name. The text is grouped into nested classes that serve only as namespaces. Every
 * member is a public static final String and there are no methods or mutable state, so nothing
 * runs here and no call order applies. Many entries come in pairs: a base constant and a twin
 * ending in _TORNADO describe the same item for two variants of the service and differ only in
 * variant-specific details. Several strings name headings, headers or parameters held in other
 * constants, so their wording has to change together.
 */
package com.lanrarix.web.documentation.models;

/**
 * Serves only as an outer namespace. The nested classes are inner classes, but their fields are
 * static compile-time constants, so callers read them as ApiDefinitions.Parameters.NAME and never
 * create an instance of the outer class or of any inner class.
 */
public class ApiDefinitions {

    /**
     * Describes request parameters, one constant per parameter and variant. Each value is a
     * compile-time constant, so the compiler copies the text into every class that reads it. After
     * the wording changes here, those classes must be recompiled or they keep the old text.
     * Because the values are constants, they can also be used as annotation attribute values.
     */
    public class Parameters {

        /**
         * The base and _TORNADO access-key texts differ in what the key means. The base text says
         * the key identifies an environment and is found in a console area. The twin says the key
         * is checked only when one is configured. Both end with the same sentence about the header
         * alternative.
         */
        public static final String ACCESS_KEY_DESC = "The unique API key identifying the Environment. " +
                "This can be found in the API Keys area in the Cloud Console.\n\n" +
                "Note the accessKey can be alternatively provided using a http header.";
        public static final String ACCESS_KEY_DESC_TORNADO = "The API key authorizing access (if configured) to " +
                "ensure only authorized clients can access the API.\n\n" +
                "Note the accessKey can be alternatively provided using a http header.";
        /**
         * This pair describes the same key from the header side. It says header and body are both
         * accepted, which agrees with the closing sentence of the two constants above; keep the
         * four in step.
         */
        public static final String ACCESS_KEY_HEADER_DESC = "The unique API key identifying the Environment. " +
                "This can be found in the API Keys area in the Cloud Console.  This can be provided in either " +
                "the Request Header or the Request Body.";
        public static final String ACCESS_KEY_HEADER_DESC_TORNADO = "The API key authorizing access (if configured) to " +
                "ensure only authorized clients can access the API.  This can be provided in either " +
                "the Request Header or the Request Body.";
        public static final String ACCESS_KEY_EXAMPLE = "";
        /**
         * The example constants hold sample values, not descriptions. The template and image
         * examples are paths that start with a slash and include a folder. The output example is a
         * bare file name whose .pdf extension selects the format, as RENDER_OUTPUT_NAME_DESC
         * explains.
         */
        public static final String WELCOME_TEMPLATE_EXAMPLE = "/WelcomeTemplate.docx";
        public static final String PERSONAL_TEMPLATE_EXAMPLE = "/MyFolder/MyTemplate.docx";
        public static final String IMAGE_EXAMPLE = "/MyImageFolder/MyImage.png";
        public static final String OUTPUT_EXAMPLE = "output.pdf";

        /**
         * Tells clients that ';' separates several template names. For example, templates
         * a.docx;b.docx with one outputName ending in .pdf give a single combined PDF. The same
         * two templates with a DOCX output, or with two output names, fall into the other cases
         * and give a ZIP of separate documents.
         */
        public static final String RENDER_TEMPLATE_NAME_DESC = "The name of the template to use.  The template must have been uploaded previously " +
                "with the Upload Template service or via the Cloud Console.\n\n" +
                "Multiple templates can be specified using the ; character to separate the templates. With multiple template " +
                "names, a single outputName for PDF output results in a single combined PDF. In all other cases, " +
                "a ZIP file will be returned containing each rendered document.";
        /**
         * Differs from the base text only in where the template must already be: a templates area
         * instead of an upload service or console. The multi-template paragraph is identical and
         * must be edited in both copies.
         */
        public static final String RENDER_TEMPLATE_NAME_DESC_TORNADO = "The name of the template to use. The template must have been " +
                "loaded to the templates area.\n\n" +
                "Multiple templates can be specified using the ; character to separate the templates. With multiple template " +
                "names, a single outputName for PDF output results in a single combined PDF. In all other cases, " +
                "a ZIP file will be returned containing each rendered document.";
        /**
         * Per this text, the extension of outputName decides the format only when outputFormat is
         * absent. For example, resume1.pdf alone yields a PDF, while resume1 with outputFormat
         * DOCX yields DOCX. STORE_TO and STORE_TO_TORNADO state the same override rule, so all
         * three must agree.
         */
        public static final String RENDER_OUTPUT_NAME_DESC =
                "The name to give the rendered document.  If no format is specified (see outputFormat), " +
                        "the format of the resulting document is derived from the extension of this name.  " +
                        "For example, \"resume1.pdf\" implies a PDF format document.    The name may be supplied " +
                        "without an extension (eg \"resume1\") and the outputFormat parameter will specify " +
                        "the format(s) to return.\n\n" +
                        "If multiple template names are specified, multiple (matching) output names can be specified to create a zip of named outputs.";
        /**
         * Describes a flag that only matters when one output document results. For example,
         * outputName report with outputFormat PDF gives report.zip holding a PDF named from
         * report. With outputFormat PDF;DOCX the flag is ignored, because several formats already
         * produce a zip under RENDER_OUTPUT_FORMAT_DESC. The listed true values are y, yes and
         * true in any case, and the default is false.
         */
        public static final String RENDER_COMPRESS_SINGLE_FORMAT_DESC =
                "Optionally choose to zip the result when a single output document is produced.  The zip " +
                        "archive will contain a document in the specified format with a name based on outputName " +
                        "+ outputFormat.  The resulting zip file name will be the outputName with the .zip " +
                        "extension appended as required.  This option is ignored if more than one outputFormat " +
                        "is specified.  Positive values are \"y\", \"yes\" and \"true\" (case-insensitive). Default = false.";
        /**
         * The closing sentence points to the Document Delivery heading inside STORE_TO, so
         * renaming that heading breaks the reference. The valid destinations here list s3 where
         * the twin lists file, matching the delivery sections of STORE_TO and STORE_TO_TORNADO.
         * The curly quotes around the semicolon are non-ASCII, so the source must be compiled with
         * the encoding it is saved in.
         */
        public static final String RENDER_STORE_TO_DESC = "Specify where to send the resulting document.  " +
                "If no specification is given, \"stream\" is assumed and the result will be streamed back to the requester, " +
                "otherwise the ‘;’ semi-colon delimited list of destinations will receive the result.\n\n" +
                "Valid options are stream, mailto, s3.  Default = stream.\n\nSee the \"Document Delivery\" above for more details.";
        /**
         * Refers to the Document Delivery heading in STORE_TO_TORNADO. The worked example there,
         * stream:pdf;file:/documents/letter.pdf, shows the file destination that this text lists
         * in place of s3.
         */
        public static final String RENDER_STORE_TO_DESC_TORNADO = "Specify where to send the resulting document.  " +
                "If no specification is given, \"stream\" is assumed and the result will be streamed back to the requester, " +
                "otherwise the ‘;’ semi-colon delimited list of destinations will receive the result.\n\n" +
                "Valid options are stream, mailto, file.  Default = stream.\n\nSee the \"Document Delivery\" above for more details.";
        /**
         * The header said to be "described below" is documented by
         * ResponseHeaders.FIELD_HEADER_X_LANRARIX_ZIP_CREATED_DESC. The header name written in
         * this text must match that entry.
         */
        public static final String RENDER_OUTPUT_FORMAT_DESC = "The format(s) of the rendered document.  This " +
                "can be a single format, or a ‘;’ semi-colon delimited list.  Multiple formats imply a zip " +
                "file and outputName will have .zip appended as required.  Files inside zip will be named " +
                "using outputName and will have the format-specific extension appended as required.  Valid options are PDF, DOCX, ODT, TXT.\n\n" +
                "Note that the header X-Lanrarix-Zip-Created (described below) will indicate if a zip file has been created and returned.";
        /**
         * Per this text, dev mode turns on only for y, yes or true; an absent value keeps
         * production mode, matching the stated default of false. In production mode,
         * RENDER_DEV_MODE_DESC and FIELD_HEADER_X_LANRARIX_DOCUMENT_ERRORS_DETECTED_DESC together
         * imply that a rendering error yields a failure and no document.
         */
        public static final String RENDER_DEV_MODE_DESC = "Document generation can be used in development mode or production mode.  " +
                "If set to \"y\", \"yes\" or \"true\" this operation will work in \"dev\" mode, meaning that if something is incorrect " +
                "in the template, data or instructions, Lanrarix will do its best to produce a document.  " +
                "Such a document may contain errors such as missing images and data, " +
                "and wherever possible, Lanrarix will highlight problems to indicate the failure.\n\n" +
                "In production mode, errors in document rendering will result in a failure result only, and " +
                "no document will be produced. The production mode is to ensure that a bad document is never " +
                "produced/delivered to a recipient. The default mode is production (that is, devMode is off).  Default = false.";
        /**
         * Keep this paragraph identical to RENDER_DEV_MODE_DESC except for the product name in the
         * prose, since both describe the same flag.
         */
        public static final String RENDER_DEV_MODE_DESC_TORNADO = "Document generation can be used in development mode or production mode.  " +
                "If set to \"y\", \"yes\" or \"true\" this operation will work in \"dev\" mode, meaning that if something is incorrect " +
                "in the template, data or instructions, Tornado will do its best to produce a document.  " +
                "Such a document may contain errors such as missing images and data, " +
                "and wherever possible, Tornado will highlight problems to indicate the failure.\n\n" +
                "In production mode, errors in document rendering will result in a failure result only, and " +
                "no document will be produced. The production mode is to ensure that a bad document is never " +
                "produced/delivered to a recipient. The default mode is production (that is, devMode is off).  Default = false.";
        /**
         * The string ends with two newlines, which is a paragraph break in Markdown. The text ties
         * the response format to the data type: XML data gives an XML response and JSON data gives
         * a JSON one.
         */
        public static final String RENDER_DATA_DESC = "The Data that will populate the document.  " +
                "This may be either XML or JSON format.  The type of data given determines the format of the response.\n\n";
        /**
         * The two requestId constants hold identical text but are kept separate so either can
         * change alone. FIELD_HEADER_X_LANRARIX_REQUEST_ID_DESC describes the response header that
         * echoes this value.
         */
        public static final String RENDER_REQUEST_ID_DESC = "Any string to identify this job. This string will be returned in responses.";
        public static final String RENDER_REQUEST_ID_DESC_TORNADO = "Any string to identify this job. This string will be returned in responses.";
        /**
         * The subject and the two body texts below apply, per their wording, only when a mailto
         * destination is present in storeTo. The body is described twice, once for HTML and once
         * for plain text.
         */
        public static final String RENDER_MAIL_SUBJECT_DESC = "If sending email, this will be used as the subject line of the email.";
        public static final String RENDER_MAIL_BODY_HTML_DESC = "If sending email, this will be used as the body of the email " +
                "and will be sent as html format.";
        public static final String RENDER_MAIL_BODY_TEXT_DESC = "If sending email, this will be used as the body of the email " +
                "and will be sent as text.";
        /**
         * Works with RENDER_OUTPUT_FORMAT_DESC. When several formats would normally be zipped,
         * true attaches each format to the email as its own file. The default of false keeps the
         * single zip attachment.
         */
        public static final String RENDER_MAIL_NO_ZIP_ATTACHMENTS_DESC = "If this is set to true, any email attachments will be " +
                "attached as individual files rather than as a single zip (when multiple formats are being used).  Default = false.";
        /**
         * The 150-character limit exists only in this sentence; nothing in this class checks it.
         * If the limit changes where it is enforced, this text must be edited to match.
         */
        public static final String RENDER_SOURCE_ID_DESC = "Any ID to associate with this render.  This could be a device id, " +
                "a project code or any meaningful piece of data to associate with this render.  This value can be reported later " +
                "with associated monthly counts.  Limited to 150 characters.";
        /**
         * The doubled backslash before each angle bracket leaves a single backslash in the string.
         * Markdown treats that as an escape, so readers see the bold, italic and underline mark-up
         * as literal text instead of HTML. Each list item is a hyphen, then a tab, with blank
         * lines between items. The bgcolor example contains double quotes written as escaped
         * quotes in Java.
         */
        public static final String RENDER_STYLES_IN_TEXT_DESC = "If set to \"y\", \"yes\" or \"true\", data will be parsed looking for html-like mark-up." +
                "   The following mark-up is supported:\n\n" +
                "-	Bold eg \"this is \\<b\\>bold\\</b\\>\".\n\n" +
                "-	Italics eg \"this is \\<i\\>italics\\</i\\>\".\n\n" +
                "-	Underline eg \"this is \\<u\\>underline\\</u\\>\".\n\n" +
                "-	Cell Colouring  e.g. \"\\<bgcolor=\"#ff0000\"/\\>\".\n\n" +
                "The bgcolor mark-up must be at the beginning of the data value and " +
                "the template field must be inside a table-cell to take effect.";
        /**
         * States that pdfArchiveMode cancels any PDF password. The same conflict appears in
         * RENDER_PDF_ARCHIVEMODE_DESC and in the archive-version note of RENDER_PDF_VERSION_DESC,
         * so the three texts must change together.
         */
        public static final String RENDER_PASSWORD_PROTECT_DESC = "If specified, this parameter will set the password for PDF and DOCX files created by the render.  " +
                "The password is used when opening the document.  " +
                "Use with care as setting the password means the recipient must know the password to read the document.  " +
                "Note: pdfArchiveMode will disable any password setting for PDF documents.";
        /**
         * The color, font size, font name and rotation descriptions below each begin by saying
         * they apply only when this watermark text is given.
         */
        public static final String RENDER_PDF_WATERMARK_DESC = "If specified, PDF documents will have the specified text added as a watermark across the document.";
        /**
         * The example #FF0000 is a six-digit hexadecimal RGB value: full red, no green, no blue.
         */
        public static final String RENDER_PDF_WATERMARK_COLOR_DESC = "If a watermark is specified, this font color will be used. " +
                "Must be a valid hexadecimal color, eg \"#FF0000\" for red.";
        public static final String RENDER_PDF_WATERMARK_FONT_SIZE_DESC = "If a watermark is specified, this font size will be used.";
        /**
         * The two font-name texts differ on a missing font. Here the default watermark font is
         * used; in the _TORNADO twin an unnamed substitute is used.
         */
        public static final String RENDER_PDF_WATERMARK_FONT_NAME_DESC = "If a watermark is specified, this font will be used. " +
                "If the font doesn’t exist on the server then the default watermark font will be used.";
        public static final String RENDER_PDF_WATERMARK_FONT_NAME_DESC_TORNADO = "If a watermark is specified, this font will be used. " +
                "If the font is not installed on the server, then a substitute will be used.";
        /**
         * The 0 to 360 range is stated only in this text; this class does not enforce it.
         */
        public static final String RENDER_PDF_WATERMARK_ROTATION_DESC = "If a watermark is specified, " +
                "this rotation angle will be used. This must be a value between 0 and 360.";
        /**
         * Its own text marks it as deprecated in favour of pdfVersion. The archive versions A-1b,
         * A-2b and A-3b listed in RENDER_PDF_VERSION_DESC carry the same loss of passwords and
         * external hyperlinks.
         */
        public static final String RENDER_PDF_ARCHIVEMODE_DESC = "Create pdf documents in PDF-A mode for long term storage.  " +
                "Note this setting disables certain PDF features such as password protection and external hyperlinks.  " +
                "Default = false.  Deprecated - use pdfVersion instead.";
        /**
         * The two version texts share the archive list and differ only in how the default is
         * worded: a system normal level here, the highest level the engine supports in the twin,
         * both with PDF 1.6 as the example. A-3b is the version that
         * RENDER_PDF_EINVOICE_SPECIFICATION_DESC requires.
         */
        public static final String RENDER_PDF_VERSION_DESC = "Create pdf documents in a specified version.  " +
                "Archive versions available are A-1b, A-2b, A-3b (Note:features such as password protection and external hyperlinks are disabled by archivemode versions).  " +
                "Default = system normal level (eg PDF 1.6).";
        public static final String RENDER_PDF_VERSION_DESC_TORNADO = "Create pdf documents in a specified version.  " +
                "Archive versions available are A-1b, A-2b, A-3b (Note:features such as password protection and external hyperlinks are disabled by archivemode versions).  " +
                "Default = highest available depending on underlying engine (eg PDF 1.6).";
        /**
         * Per the text, setting this true still produces a document even when the template has
         * accessibility problems. The checklist therefore names what template authors should
         * verify themselves. Unlike most descriptions here, its items are separated by single
         * newlines.
         */
        public static final String RENDER_PDF_UNIVERSAL_ACCESSIBILITY_DESC = "Create pdf documents with universal accessibility settings.  " +
                "Default = false.\n" +
                "Note that when set to true, a document will be generated even if there are accessibility problems within the template. Items to check include:\n" +
                "- The document title is set.\n" +
                "- The document language is set, or all styles in use have the language property set.\n" +
                "- All images, graphics, OLE objects have an alternate (alt) text or a title.\n" +
                "- Tables do not contain split or merged cells.\n" +
                "- Only integrated numbering is used, no manual numbering. For example, do not type \"1.\", \"2.\", \"3.\" at the beginning of paragraphs.\n" +
                "- Hyperlink texts without the underlying hyperlinks.\n" +
                "- The contrast between text and the background meets the WCAG specification.\n" +
                "- No blinking text.\n" +
                "- No footnotes or endnotes.\n" +
                "- Headings must increase sequentially with no skips, for example, there cannot be a Heading 1, Heading 3, and no Heading 2.\n" +
                "- Text does not convey additional meaning with (direct) formatting.";
        /**
         * This is a separate flag from universal accessibility above. The text links it to image
         * alt-text becoming readable by low-vision tools, and its curly quotes are non-ASCII
         * characters.
         */
        public static final String RENDER_PDF_TAGGED_DESC = "If specified, the PDF documents will have extra information inserted to assist with low-vision readability tools.  " +
                "The alt-text for images in particular becomes “readable”.  " +
                "Default = false.";
        /**
         * With the default of false, a blank page caused by an odd/even page break stays in the
         * PDF; only true removes it.
         */
        public static final String RENDER_PDF_SKIP_EMPTY_PAGES_DESC = "If false, blank pages due to odd/even breaks will be included in the PDF.  " +
                "Default = false.";
        /**
         * With the default of false, form controls are fixed in the PDF; true makes them editable
         * where possible.
         */
        public static final String RENDER_PDF_CREATE_FORM_DESC = "If true, form controls will be be modifiable in the result pdf (where possible).  " +
                "Default = false.";
        /**
         * The default of true is what STORE_TO and STORE_TO_TORNADO call strict mode. With false,
         * an unknown parameter such as customerName=Ann becomes template data and overrides a
         * customerName value inside the data parameter.
         */
        public static final String RENDER_STRICT_PARAMS_DESC = "If false, unknown parameters in the request are allowed and will " +
                "be added to the data available to the template (taking precedence over matching values passed via the " +
                "data parameter).  If true, the Render service will return an error if a parameter is specified that " +
                "is not expected.  Default = true.";
        /**
         * Tags are separated by ';', the same separator used for templates, formats and
         * destinations elsewhere in this class. The text names the endpoint that reports on them.
         */
        public static final String RENDER_TAGS_DESC = "A semi-colon delimited list of tags to record against this render.  " +
                "The tags can be later queried (using the getRenderTags end point) to retrieve stats such as " +
                "page-counts and document-counts related to the tags.";
        /**
         * This only matters for a stream result, which storeTo implies when it is empty. The words
         * storeTo parameter above assume storeTo appears earlier on the rendered page. Per the
         * text, the base64 file is placed under resultFile in the JSON or XML response.
         */
        public static final String RENDER_STREAM_RESULT_IN_RESPONSE_DESC = "If set to \"y\", \"yes\" or \"true\", " +
                "the streamed result will be base64 encoded and included in the JSON or XML response under " +
                "the key “resultFile”.  Note this only applies if the request includes (or implies) a “stream” " +
                "result (see the storeTo parameter above).  Default = false.";
        /**
         * Setting this password is what turns on the printing, editing, copy and accessibility
         * restrictions below; each of those texts says it requires this value first.
         */
        public static final String RENDER_PDF_RESTRICT_PASSWORD_DESC = "Set the password for further security restrictions.  " +
                "Setting this also enables the further restrictions.";
        /**
         * Codes run from 0, most restrictive, to 2, least restrictive. If only the password is
         * set, the default of 2 still allows full-quality printing, so printing is limited only
         * when a lower code is sent.
         */
        public static final String RENDER_PDF_RESTRICT_PRINTING_DESC = "Restrict printing of the created PDF:\n\n" +
                "-	0 = cannot be printed\n\n" +
                "-	1 = print only low resolution\n\n" +
                "-	2 = print in full quality\n\n" +
                "Requires that “pdfRestrictPassword” has been set.  Default = 2.";
        /**
         * Codes run from 0 to 4, and code 4 is the default. It grants the permissions of codes 1
         * to 3 but blocks page extraction, so setting only the password leaves everything allowed
         * except extraction.
         */
        public static final String RENDER_PDF_RESTRICT_EDITING_DESC = "Restrict editing of the created PDF:\n\n" +
                "-	0 = no edits allowed\n\n" +
                "-	1 = pages can be inserted and rotated\n\n" +
                "-	2 = form fields can be filled in\n\n" +
                "-	3 = form fields can be filled and comments can be added\n\n" +
                "-	4 = above 1-3 enabled, but page extraction disabled\n\n" +
                "Requires that “pdfRestrictPassword” has been set.  Default = 4.";
        /**
         * The sense of true is reversed here: true or y turns copying off rather than on.
         */
        public static final String RENDER_PDF_RESTRICT_COPY_DESC = "Set whether copy of PDF content is disabled.\n" +
                "“true” or “y” disables the copy.\n\n" +
                "Requires that “pdfRestrictPassword” has been set.";
        /**
         * Uses the same reversed sense as the copy flag: true turns off extraction by
         * accessibility applications. It adds a second prerequisite, pdfRestrictCopy, on top of
         * the restriction password.
         */
        public static final String RENDER_PDF_RESTRICT_ALLOW_ACCESSIBILITY_DESC = "Set whether content can be extracted by accessibility applications.\n" +
                "“true” or “y” disables the accessibility access.\n\n" +
                "Requires that “pdfRestrictPassword” has been set and also pdfRestrictCopy must be set.";
        /**
         * The value is a string so one field can hold either a number or a keyword. From the text:
         * 10 gives low quality, 90 equals the default, 100 may enlarge the file, lossless turns
         * compression off, and blank or default falls back to the system setting of about 90.
         */
        public static final String RENDER_PDF_IMAGE_COMPRESSION_DESC = "Set the pdf output image compression quality from a string value. " +
                " Any of:\n\n" +
                "-	1 to 100 = image quality as a percentage.  10 is low, 90 default, 100 often increases PDF size.\n\n" +
                "- \"lossless\" = don't apply image compression. Note: enabling this may drastically increase PDF size.\n\n" +
                "-	\"default\" (or blank) = apply system default (normally 90%).";
        /**
         * Accepts only the listed DPI values or the keywords disabled and default. Blank behaves
         * like default, which the text gives as normally 300 DPI.
         */
        public static final String RENDER_PDF_IMAGE_RESOLUTION_DESC = "Set the pdf output image resolution to the given DPI setting:\n\n" +
                "-	75, 150, 300, 600,1200 = resolution DPI.\n\n" +
                "- \"disabled\" = don't change the image resolution.\n\n" +
                "-	\"default\" (or blank) = apply system default (normally 300).\n\n" +
                "Note: adjusting this setting may greatly increase the size of the output PDF, depending on the images used.";
        /**
         * Unlike its neighbours, this name has a FIELD_ prefix and no _DESC suffix, so a search
         * for RENDER_ constants will not find it. It describes the gateway used for mailto entries
         * in storeTo.
         */
        public static final String FIELD_MAIL_GATEWAY_NAME = "Nominate the custom mail gateway to use for mailTo directives.";
        /**
         * Lists example specification names, each followed by the profile it uses. The closing
         * sentence sets two prerequisites: the XML must be supplied in the parameter described by
         * RENDER_PDF_EINVOICE_ATTACHMENT_DESC, and pdfVersion must be PDF/A-3B, one of the archive
         * versions in RENDER_PDF_VERSION_DESC.
         */
        public static final String RENDER_PDF_EINVOICE_SPECIFICATION_DESC = "The eInvoice Specification to use if creating an eInvoice.  For example:\n" +
                "- ZUGFeRDv2 (Uses EN 16931 profile)\n\n" +
                "- ZUGFeRDv1 (Uses COMFORT profile)\n\n" +
                "- Order-Xv1 (Uses COMFORT profile)\n\n" +
                "- Factur-X-v1-EN16931\n\n" +
                "The pdfEInvoiceAttachment must also be provided and pdfVersion must be set to PDF/A-3B.";
        /**
         * The attachment is XML encoded as base64 and must match the specification named in
         * pdfEInvoiceSpec. Per the text, validity is the caller's responsibility.
         */
        public static final String  RENDER_PDF_EINVOICE_ATTACHMENT_DESC = "The xml eInvoice file in base64 format. The provided xml is expected to be valid and conforming to the specification provided in pdfEInvoiceSpec.";
    }

    /**
     * Describes response headers. Each constant name is FIELD_HEADER_ followed by the header name
     * in upper case, with underscores for hyphens; the header names themselves are not stored
     * here. Two constants elsewhere in this class name headers from this group literally in their
     * prose.
     */
    public class ResponseHeaders {

        public static final String FIELD_HEADER_X_LANRARIX_SVR_DESC = "An identifier for this service.";
        /**
         * Per the text, this header is sent only when the request included a requestId, so clients
         * must not expect it on every response.
         */
        public static final String FIELD_HEADER_X_LANRARIX_REQUEST_ID_DESC = "Returned if the original request provided a requestId.";
        public static final String FIELD_HEADER_X_LANRARIX_PAGES_RENDERED_DESC = "The number of pages rendered";
        /**
         * Mostly useful in dev mode. In production mode, RENDER_DEV_MODE_DESC says an error fails
         * the request, so no document is returned to carry this flag.
         */
        public static final String FIELD_HEADER_X_LANRARIX_DOCUMENT_ERRORS_DETECTED_DESC = "Whether or not errors were detected in the document rendering.  " +
                "This is useful in “dev mode” to be able to quickly determine whether the document created is known to have errors.";
        /**
         * This is the header that RENDER_OUTPUT_FORMAT_DESC refers to; for example, a request for
         * PDF;DOCX returns a zip, and this header reports it.
         */
        public static final String FIELD_HEADER_X_LANRARIX_ZIP_CREATED_DESC = "Set to true if the result being returned is a zip file.";
        public static final String FIELD_HEADER_X_LANRARIX_BYTES_OUTPUT_DESC = "Number of bytes output.";
        /**
         * The three queue headers report capacity: whether a request was rejected, how much of the
         * queue is free, and a back-off time. The delay value is the one
         * FIELD_HEADER_RETRY_AFTER_DESC says is repeated.
         */
        public static final String FIELD_HEADER_X_LANRARIX_QUEUE_REJECTED_DESC = "Set to true if queue rejection has occurred (because queue is at capacity)";
        /**
         * An estimated percentage; for example, 25 means about a quarter of the queue is free.
         */
        public static final String FIELD_HEADER_X_LANRARIX_QUEUE_AVAILABLE_PERCENT_DESC = "Estimated % of queue available.";
        public static final String FIELD_HEADER_X_LANRARIX_QUEUE_DELAY_SECONDS_DESC = "A suggested back off time in seconds.";
        /**
         * This header is documented as carrying the same value as the queue delay header. Keep the
         * text matching FIELD_HEADER_X_LANRARIX_QUEUE_DELAY_SECONDS_DESC.
         */
        public static final String FIELD_HEADER_RETRY_AFTER_DESC = "A suggested back off time in seconds. Identical to header:X-Lanrarix-Queue-Delay-Seconds";
    }

    /**
     * Holds short descriptions for HTTP status codes, with the code written into each constant
     * name. They are separate from the status tables in the two introductions, which word the same
     * codes differently, so editing one does not change the other.
     */
    public class Responses {

        public static final String RESPONSE_200_DESC = "Request succeeded";
        public static final String RESPONSE_400_DESC = "Bad Request.";
        public static final String RESPONSE_404_DESC = "Check the url.";
        public static final String RESPONSE_415_DESC = "The content type is unsupported.";
        public static final String RESPONSE_500_DESC = "An unexpected error has occurred. The error has been logged and is being investigated.";
    }

    /**
     * Holds long Markdown pages rather than one-line descriptions. Inside the strings, two
     * newlines separate paragraphs, pipe-delimited rows form tables and leading # signs set
     * heading levels. Spacing and pipe characters are therefore part of the layout, and dropping a
     * newline can merge a table row into the text before it.
     */
    public class Introduction {

        /**
         * "4\\*\\*" yields "4\*\*" in the string, so the asterisks display literally instead of
         * opening emphasis. The "&quot;" entities display as quote marks wherever the Markdown is
         * turned into HTML. The status-code and response-field tables are duplicated in
         * TORNADO_INTRODUCTION and have to be edited in both places.
         */
        public static final String CLOUD_INTRODUCTION =
                "# Introduction\n\n" +
                        "## Overview\n\n" +
                        "Lanrarix Cloud Service provides an easy way to generate dynamic documents from virtually any application.\n\n" +
                        "This Cloud API documentation contains details of all available endpoints and allows live requests to the API to be executed.\n\n" +
                        "### Related Reading\n\n" +
                        "Read more about _[features of the Lanrarix Cloud](https://www.lanrarix.com/products/cloud/)_. \n\n" +
                        "Download the full _[Cloud Documentation](https://resources.lanrarix.com/documentation/cloud/latest)_. \n\n" +
                        "## Key Concepts\n\n" +
                        "### HTTP Methods\n\n" +
                        "All requests to the Cloud API should be made using the HTTPS POST method.\n\n" +
                        "### Content-Type\n\n" +
                        "The content-type varies depending on the service being used.  All services accept multi-part/form-data.  " +
                        "The Render service is the most versatile and can also accept application/json, application/xml and application/x-www-form-urlencoded.\n\n" +
                        "### Parameters\n\n" +
                        "Requests must include the API access key in either the header or body parameters.  " +
                        "All other parameters should be body parameters.  " +
                        "The API does not use query string parameters.\n\n" +
                        "### Character Encoding\n\n" +
                        "All data passed to the Cloud API should be UTF-8 encoded. " +
                        "If data is passed containing special characters, it must be UTF-8 encoded, otherwise " +
                        "unexpected characters may appear in resulting documents.\n\n" +
                        "### Fonts in Templates\n\n" +
                        "Templates should only use fonts that are available on the Cloud Service. " +
                        "If fonts are used which are not installed, unexpected font substitutions may occur in PDF documents or inaccurate page references when using indexes or tables of content.\n\n" +
                        "Please see _[DWS4 Font List](https://resources.lanrarix.com/content/faq/is-there-a-list-of-fonts-for-lanrarix-cloud-dws4)_ for a list of available fonts.\n\n" +
                        "### Production vs Development Mode\n\n" +
                        "Some API endpoints provide the option to operate in a forgiving manner (development mode) " +
                        "or in a very strict manner (production mode).\n\n" +
                        "The intention is that, in development mode, requests to the endpoints will succeed even if errors are detected, " +
                        "helping users to locate the error and make the necessary adjustments.\n\n" +
                        "In production mode, requests will fail with diagnostic information returned in the response to the calling application.\n\n\n" +
                        "# The Service API\n\n" +
                        "## Endpoint URLs and Processing Locations\n\n" +
                        "When calling the API the Base URL determines the location that will process the request.\n\n" +
                        "The available locations are:\n\n" +
                        "| **Location** | **Base URL** |\n" +
                        "| --- | --- |\n" +
                        "| United States | https://<area>us1.dws4.lanrarix.com/api/ |\n" +
                        "| Europe | https://<area>eu1.dws4.lanrarix.com/api/ |\n" +
                        "| Australia | https://<area>au1.dws4.lanrarix.com/api/ |\n\n" +
                        "Each processing location is independent of the others and each Cloud Account has access to all locations.\n\n" +
                        "Each location has its own templates and all processing is confined to that location " +
                        "to support data-sovereignty and privacy requirements as well as optimizing performance.\n\n" +
                        "For example, to upload a template to the Cloud Service in the US and then render it, " +
                        "these two API URLs would be used:\n\n" +
                        "https://**us1**.dws4.lanrarix.com/api/**uploadTemplate**\n\n" +
                        "https://**us1**.dws4.lanrarix.com/api/**render**\n\n" +
                        "Since each Lanrarix location is independent of the others the templates must be stored in the same location " +
                        "as the location being used for rendering.\n\n" +
                        "## Response Codes and Messages\n\n" +
                        "For every request made to the Cloud API, the first action should be to check the response status code to determine " +
                        "whether the call succeeded or failed. The choice can then be made whether to check for further information in the response body.\n\n" +
                        "The API returns status codes as follows:\n\n" +
                        "| **Status Code** | **Definition** |\n" +
                        "| --- | --- |\n" +
                        "| 200 | Successful operation |\n" +
                        "| 400 | The request is not valid or indicates a not-ready status. |\n" +
                        "| 500 | A server error has occurred |\n" +
                        "| 404 | Invalid URL (not found) |\n" +
                        "| 429 | Too many requests |\n\n" +
                        "Other 4\\*\\* and 5\\*\\* response codes may also occur. " +
                        "Applications should always confirm that they received a 200 response before assuming success and processing the result.\n\n" +
                        "The Cloud Service also returns information about the result in JSON or XML as follows:\n\n" +
                        "| **Field** | **Value** |\n" +
                        "| --- | --- |\n" +
                        "| Succeeded | &quot;true&quot; or &quot;false&quot;. |\n" +
                        "| shortMsg | A short message about the result. " +
                        "In the case of an error this will be a short error message. " +
                        "It may be blank in the case of a successful operation. |\n" +
                        "| longMsg | A more descriptive message about the result. " +
                        "In the case of an error this will be a long error message. " +
                        "It may be blank. |\n\n" +
                        "Each service may also return additional information in the response information, as indicated in the sections to follow.\n\n" +
                        "In the case of some errors, the response body will NOT include the data structure containing &quot;succeeded&quot;, &quot;shortMsg&quot; etc. " +
                        "This is because some errors indicate the call failed to even reach the Cloud Service. " +
                        "For example, a status code 404 indicates a bad URL in which case the status code alone is enough to indicate the nature of the problem.\n\n" +
                        "\n" +
                        "## Troubleshooting\n\n" +
                        "There are many resources available on the [Lanrarix Resources website](https://resources.lanrarix.com) " +
                        "including FAQs, examples and tutorials that may help with troubleshooting problems.\n";

        /**
         * Follows the same heading order as CLOUD_INTRODUCTION with these differences: it allows
         * GET as well as POST, makes the access key depend on configuration, and replaces the
         * location table with one example render address. Its link text wraps words in inline
         * italic HTML tags, which Markdown passes through to the rendered HTML.
         */
        public static final String TORNADO_INTRODUCTION = "# Introduction\n\n" +
                "## Overview\n\n" +
                "Tornado provides an easy way to generate dynamic documents from virtually any application.\n\n" +
                "This API documentation contains details of all available endpoints and allows live requests to the API to be executed.\n\n" +
                "### Related Reading\n\n" +
                "Download the latest [<i>Tornado software</i>](https://resources.lanrarix.com/software-downloads/tornado/latest).\n\n" +
                "Read more about [<i>downloading and installing Tornado</i>](https://resources.lanrarix.com/documentation/tornado/installation-guide/latest).\n\n" +
                "## Key Concepts\n\n" +
                "### HTTP Methods\n\n" +
                "During the initial setup and free trial, without SSL configured, API requests may use the HTTP GET or POST methods. " +
                "For production use, users are encouraged to configure SSL, after which all API communication should transition exclusively to the HTTPS GET or POST methods.\n\n" +
                "### Content-Type\n\n" +
                "The content-type varies depending on the service being used.  All services accept multi-part/form-data.  " +
                "The Render service is the most versatile and can also accept application/json, application/xml and application/x-www-form-urlencoded.\n\n" +
                "### Parameters\n\n" +
                "All parameters should be body parameters. " +
                "The API does not use query string parameters.\n\n" +
                "If an API access key is specified in the Tornado configuration, all requests must include the access key in either the header or body parameters." +
                "\n\n" +
                "### Character Encoding\n\n" +
                "All data passed to the API should be UTF-8 encoded. " +
                "If data is passed containing special characters, it must be UTF-8 encoded, otherwise " +
                "unexpected characters may appear in resulting documents.\n\n" +
                "### Fonts in Templates\n\n" +
                "Templates should only use fonts that are available on the server running Tornado. " +
                "If fonts are used which are not installed, unexpected font substitutions may occur in PDF documents or inaccurate page references when using indexes or tables of content.\n\n" +
                "### Production vs Development Mode\n\n" +
                "Some API endpoints provide the option to operate in a forgiving manner (development mode) " +
                "or in a very strict manner (production mode).\n\n" +
                "The intention is that, in development mode, requests to the endpoints will succeed even if errors are detected, " +
                "helping users to locate the error and make the necessary adjustments.\n\n" +
                "In production mode, requests will fail with diagnostic information returned in the response to the calling application.\n\n\n" +
                "# The Service API\n\n" +
                "## Endpoint URLs\n\n" +
                "When calling the API, the URL will depend on how and where Tornado is hosted.\n\n" +
                "An example Render service URL is visible in the Tornado web console on the Generate tab.\n\n" +
                "Example: [http://localhost:8080/api/render](http://localhost:8080/api/render)\n\n" +
                "## Response Codes and Messages\n\n" +
                "For every request made to the API, the first action should be to check the response status code to determine " +
                "whether the call succeeded or failed. The choice can then be made whether to check for further information in the response body.\n\n" +
                "The API returns status codes as follows:\n\n" +
                "| **Status Code** | **Definition** |\n" +
                "| --- | --- |\n" +
                "| 200 | Successful operation |\n" +
                "| 400 | The request is not valid or indicates a not-ready status. |\n" +
                "| 500 | A server error has occurred |\n" +
                "| 404 | Invalid URL (not found) |\n" +
                "| 429 | Too many requests |\n\n" +
                "Other 4\\*\\* and 5\\*\\* response codes may also occur. " +
                "Applications should always confirm that they received a 200 response before assuming success and processing the result.\n\n" +
                "Tornado also returns information about the result in JSON or XML as follows:\n\n" +
                "| **Field** | **Value** |\n" +
                "| --- | --- |\n" +
                "| Succeeded | &quot;true&quot; or &quot;false&quot;. |\n" +
                "| shortMsg | A short message about the result. " +
                "In the case of an error this will be a short error message. " +
                "It may be blank in the case of a successful operation. |\n" +
                "| longMsg | A more descriptive message about the result. " +
                "In the case of an error this will be a long error message. " +
                "It may be blank. |\n\n" +
                "Each service may also return additional information in the response information, as indicated in the sections to follow.\n\n" +
                "In the case of some errors, the response body will NOT include the data structure containing &quot;succeeded&quot;, " +
                "&quot;shortMsg&quot; etc. This is because some errors indicate the call failed to even reach Tornado. " +
                "For example, a status code 404 indicates a bad URL in which case the status code alone is enough to indicate the nature of the problem.\n\n" +
                "\n" +
                "## Troubleshooting\n\n" +
                "There are many resources available on the [Lanrarix Resources website](https://resources.lanrarix.com) " +
                "including FAQs, examples and tutorials that may help with troubleshooting problems.\n";

        /**
         * Provides the parameter notes that RENDER_DESC calls notes above and that
         * RENDER_STORE_TO_DESC refers to through its Document Delivery heading. A bullet glyph
         * followed by a tab is not a Markdown list marker, so each such line renders as its own
         * paragraph starting with the glyph, kept apart by the blank lines. It restates the
         * strictParams default and the outputFormat override, which must stay consistent with
         * RENDER_STRICT_PARAMS_DESC and RENDER_OUTPUT_NAME_DESC.
         */
        public static final String STORE_TO = "# Important Render Parameters\n" +
                "## Sending Data\n\n" +
                "The “data” parameter should contain the data, that will be merged with the template, in JSON or XML format.\n\n" +
                "## Sending Data as Parameters\n\n" +
                "By default, only the parameters listed below should be included when calling the Render service. " +
                "This is known as “strict” mode and sending unknown parameters to the service will result in an error.\n\n" +
                "The parameter \"strictParams\" can be set to \"false\" to disable this behavior.\n\n" +
                "In this case unknown parameters will be treated as data and will be merged with the template.\n\n" +
                "## Output Format\n\n" +
                "The format of the generated document will be determined by:\n\n" +
                "•	The parameter \"outputName\" and the file extension used in the file name. Eg “resume.pdf” will result in a PDF file being generated.\n\n" +
                "•	The parameter \"outputFormat\".\n\n" +
                "Note: the parameter \"outputFormat\" will override any format implied by \"outputName\".\n\n" +
                "## Dev/Prod Mode\n\n" +
                "The Render service works in production mode by default.  Any errors that occur during the document generation process are considered fatal and the call will fail.\n\n" +
                "This may be overridden by setting the “devMode” parameter to “true”.  In this case the service will do its best to generate a document " +
                "and where possible errors will be highlighted in the generated document.\n\n" +
                "## Sending Images\n\n" +
                "Inserting an image in to a document requires two things:\n\n" +
                "•	The template requires a “placeholder image”, that controls where the image will appear.\n\n" +
                "•	The data determines what image is to appear.\n\n" +
                "Please refer to the [sending image data FAQ](https://resources.lanrarix.com/content/faq/how-to-send-image-data-or-retrieve-images-from-a-file-or-url) for more information.\n\n" +
                "## Document Delivery\n\n" +
                "The “storeTo” parameter controls how the generated document will be delivered.\n\n" +
                "If no value is provided for “storeTo”, the default behavior is “stream”. " +
                "In this case the document will be returned in the response to the calling application. " +
                "The calling application can read the returned binary or base64 encoded stream to obtain the document.\n\n" +
                "The service can deliver the generated document: via email; to an AWS S3 bucket; or to several destinations at once, " +
                "and optionally send different formats for delivery to each destination.\n\n" +
                "As a simple example try setting “storeTo” to: “mailto:bob@example.com”. " +
                "This indicates the generated document should be sent to the email address provided.\n";

        /**
         * Matches STORE_TO up to Document Delivery, except that it uses curly quotes throughout
         * where STORE_TO escapes straight ones. Its delivery example splits on ';' into two
         * destinations: stream:pdf returns a PDF to the caller, and file:/documents/letter.pdf
         * writes the file on the server into a folder that must already exist.
         */
        public static final String STORE_TO_TORNADO = "# Important Render Parameters\n" +
                "## Sending Data\n\n" +
                "The “data” parameter should contain the data, that will be merged with the template, in JSON or XML format.\n\n" +
                "## Sending Data as Parameters\n\n" +
                "By default, only the parameters listed below should be included when calling the Render service. " +
                "This is known as “strict” mode and sending unknown parameters to the service will result in an error.\n\n" +
                "The parameter “strictParams” can be set to “false” to disable this behavior.\n\n" +
                "In this case unknown parameters will be treated as data and will be merged with the template.\n\n" +
                "## Output Format\n\n" +
                "The format of the generated document will be determined by:\n\n" +
                "•	The parameter “outputName” and the file extension used in the file name. Eg: “resume.pdf” will result in a PDF file being generated.\n\n" +
                "•	The parameter “outputFormat”.\n\n" +
                "Note: the parameter “outputFormat” will override any format implied by “outputName”.\n\n" +
                "## Dev/Prod Mode\n\n" +
                "The Render service works in production mode by default.  Any errors that occur during the document generation process are considered fatal and the call will fail.\n\n" +
                "This may be overridden by setting the “devMode” parameter to “true”.  In this case the service will do its best to generate a document " +
                "and where possible errors will be highlighted in the generated document.\n\n" +
                "## Sending Images\n\n" +
                "Inserting an image in to a document requires two things:\n\n" +
                "•	The template requires a “placeholder image”, that controls where the image will appear.\n\n" +
                "•	The data determines what image is to appear.\n\n" +
                "Please refer to the [sending image data FAQ](https://resources.lanrarix.com/content/faq/how-to-send-image-data-or-retrieve-images-from-a-file-or-url) for more information.\n\n" +
                "## Document Delivery\n\n" +
                "The “storeTo” parameter controls how the generated document will be delivered.\n\n" +
                "The default behavior is “stream”. " +
                "In this case the document will be returned in the HTTP Response to the calling application.\n\n" +
                "The calling application should read the returned binary or base64 encoded stream to obtain the document.\n\n" +
                "The service can deliver the generated document to several destinations at once, " +
                "and optionally send different formats for delivery to each destination. " +
                "As a simple example:\n\n" +
                "stream:pdf;file:/documents/letter.pdf\n\n" +
                "This indicates a PDF document should be streamed back to the caller, and a file called letter.pdf " +
                "will also be saved to the server in the /documents folder (the folder must already exist).\n";
    }

    /**
     * Holds one summary per service endpoint, with a _TORNADO twin for the render, ping and status
     * summaries.
     */
    public class Endpoints {

        /**
         * Both render summaries end by pointing to notes above, which assumes STORE_TO or
         * STORE_TO_TORNADO appears before the render endpoint on the generated page. The two texts
         * are identical, so an edit to one usually belongs in both.
         */
        public static final String RENDER_DESC = "The Render service is the document generation ‘work-horse’, " +
                "and it is expected to be the main service that will be used. \n" +
                "Applications call the Render service with data and instructions indicating: " +
                "which template to use, the formats required, where to send the result, and more.\n\n" +
                "See notes above for more details on important parameters.\n";
        public static final String RENDER_DESC_TORNADO = "The Render service is the document generation ‘work-horse’, " +
                "and it is expected to be the main service that will be used. \n" +
                "Applications call the Render service with data and instructions indicating: " +
                "which template to use, the formats required, where to send the result, and more.\n\n" +
                "See notes above for more details on important parameters.\n";
        public static final String CONVERT_DESC = "The Convert service allows files to be converted between formats.  " +
                "The process is a simple conversion with no concept of templates and data." +
                "  It applies to spreadsheet, presentation and drawing types of document.";
        /**
         * Says field values are generated as value1, value2 and so on, and that a template with an
         * error produces a blank data set. A client that feeds this output back into render should
         * therefore be ready for an empty set.
         */
        public static final String GET_SAMPLE_DATA_DESC = "The Get Sample Data service allows sample data to be generated for a template based on the current structures in the " +
                "template. The sample data can be created in JSON or XML format which can then be fed back to the Render service to generate populated documents.\n\n" +
                "The service creates values like “value1”, “value2” for each field element.\n\n" +
                "If the template has an error in it, Lanrarix will generate a blank data set.\n\n" +
                "";
        public static final String GET_TEMPLATE_STRUCTURE_DESC = "The Get Template Structure service retrieves the structure of a template that has been uploaded. " +
                "The structure returned describes fields, repeating and conditional sections etc. " +
                "The primary purpose of this method is to allow automated processing based on what is currently " +
                "in a template (such as creating dynamic data forms etc).";
        /**
         * Directs monitoring to a service by name in the prose, so that name must match the
         * endpoint that carries it. The _TORNADO twin drops that pointer and describes only a
         * check that the server has started.
         */
        public static final String PING_DESC = "The Ping service provides a direct check that the Lanrarix Cloud services are online and there is at least one " +
                "Lanrarix server listening. This is useful for diagnosing reachability issues. For automated monitoring purposes " +
                "see the Environment Ready service.";
        public static final String PING_DESC_TORNADO = "The Ping service allows monitoring systems to detect whether the Tornado server has been started.";
        /**
         * Status differs from ping in reporting readiness to render, not just that a server
         * answers. The two status texts differ only in the subject they name.
         */
        public static final String STATUS_DESC = "The Status service allows monitoring systems to determine the operational status of the system, " +
                "including whether it is ready to render documents.";
        public static final String STATUS_DESC_TORNADO = "The Status service allows monitoring systems to determine the operational status of Tornado, " +
                "including whether it is ready to render documents.";
    }

    /**
     * Holds key names used in the generated specification, not display text.
     */
    public class Extensions {

        /**
         * Unlike every other constant, this value is a key name rather than prose, so its exact
         * spelling and case matter to whatever looks it up.
         */
        public static final String CODE_SAMPLES_KEY = "x-codeSamples";
    }

}
