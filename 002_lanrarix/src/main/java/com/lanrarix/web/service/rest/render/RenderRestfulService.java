/*
 * Serves POST /render for url-encoded forms, multipart forms, JSON bodies and XML bodies, turning
 * each into a data provider and answering with a JSON/XML status document or the rendered file.
 * The two form methods normalise their parameters and delegate to renderForm, while renderJSON and
 * renderXML parse the body themselves. Each path checks payload size and transport security,
 * records client stats, may capture the raw request to S3, validates access key and template name,
 * then calls renderCheckMultipleTemplates. That method renders through the queue defence, combines
 * multi-template and coordinated results, and passes them to processRenderResult, which delivers,
 * records stats and builds the response.
 */
package com.lanrarix.web.service.rest.render;

import com.lanrarix.aws.s3.S3Helper;
import com.lanrarix.document.DocumentRenderResult;
import com.lanrarix.service.account.Account;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.service.account.error.AccountEnvironmentErrorManager;
import com.lanrarix.service.stats.Stat;
import com.lanrarix.service.stats.StatsManager;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.population.Cleanable;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.template.population.MemoryDataProvider;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.JSONUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.documentation.models.RenderResponseModel;
import com.lanrarix.web.documentation.models.ResponseModel;
import com.lanrarix.web.service.common.RenderDocumentDelivery;
import com.lanrarix.web.service.common.RenderInstruction;
import com.lanrarix.web.service.common.RenderRequest;
import com.lanrarix.web.service.common.RenderResultWithFile;
import com.lanrarix.web.service.common.ServiceRenderRequest;
import com.lanrarix.web.service.common.ServiceResult;
import com.lanrarix.web.service.common.ServiceResultFailure;
import com.lanrarix.web.service.common.ServiceResultRenderIntermediateSuccess;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.common.WebServicesDataProviderBuilder;
import com.lanrarix.web.service.init.ServerProperties;
import com.lanrarix.web.service.init.ServiceProperties;
import com.lanrarix.web.service.rest.DWSResponse;
import com.lanrarix.web.service.rest.DWSResponseBuilder;
import com.lanrarix.web.service.rest.LanrarixApplicationEndpoints;
import com.lanrarix.web.service.rest.LanrarixRestService;
import com.lanrarix.web.service.rest.RestPayloadUtils;
import com.lanrarix.web.service.rest.RestUtils;
import com.lanrarix.web.service.rest.render.defence.RenderJobQueueDefence;
import com.lanrarix.web.service.rest.render.integrations.ExtraDataInfoException;
import com.lanrarix.web.service.util.HttpUtils;
import com.lanrarix.web.service.util.ServicesNotificationUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Encoding;
import io.swagger.v3.oas.annotations.media.ExampleObject;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.xml.parsers.ParserConfigurationException;

import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONException;
import org.xml.sax.SAXException;

@Path("/render")
@LanrarixRestService(value = AccountEnvironmentError.ApplicationArea.RENDER, docVisibility = AccountEnvironmentError.DocumentationVisibility.PUBLIC)
public class RenderRestfulService {
    /**
     * Taken from the LanrarixRestService annotation on this class and used to tag every recorded
     * error.
     */
    protected static final AccountEnvironmentError.ApplicationArea APPLICATION_AREA = LanrarixApplicationEndpoints.getApplicationArea(RenderRestfulService.class);
    private static final Logger log = LogManager.getLogger(RenderRestfulService.class);

    /**
     * Size in bytes of the copy buffer allocated each time the streaming writer in
     * processRenderResult copies the rendered file to the response.
     */
    public static final int BUFFER_SIZE = 8192;

    /**
     * Result of turning a request into a data provider. On success dataProviderBuilder is set and
     * extractFailure is null; on failure the builder is null and extractFailure holds the error.
     * Callers must test extractFailure before calling the getters below, because every getter
     * reads through the builder.
     */
    public static class ExtractInfo {
        /**
         * Holds the request fields as top-level keys; renderForm nests the template data under the
         * key data, while the JSON and XML paths keep the parsed body as it came.
         */
        protected final DataProviderBuilder dataProviderBuilder;
        /**
         * Non-null only for a failed extraction; renderJSON, renderXML and renderForm turn it into
         * a 400 or 500 response depending on whether it is flagged as a client error.
         */
        protected final ServiceResult extractFailure;
        /**
         * The client's requestId, kept on failure as well so error responses can echo it; it is
         * null when the payload carried none or could not be read for one.
         */
        protected final String requestId;
        /**
         * Key to use when the parsed data has no accessKey of its own; renderJSON and renderXML
         * pass the accessKey header value here, and the three-argument constructor leaves it null.
         */
        protected final String accessKeyFallback;

        public ExtractInfo(final DataProviderBuilder dataProviderBuilder, final ServiceResult extractFailure, final String requestId) {
            this.dataProviderBuilder = dataProviderBuilder;
            this.extractFailure = extractFailure;
            this.requestId = requestId;
            this.accessKeyFallback = null;
        }

        public ExtractInfo(final DataProviderBuilder dataProviderBuilder,
                           final ServiceResult extractFailure, final String requestId, final String accessKeyFallback) {
            this.dataProviderBuilder = dataProviderBuilder;
            this.extractFailure = extractFailure;
            this.requestId = requestId;
            this.accessKeyFallback = accessKeyFallback;
        }

        public DataProviderBuilder getDataProviderBuilder() {
            return dataProviderBuilder;
        }

        public ServiceResult getExtractFailure() {
            return extractFailure;
        }

        public String getRequestId() {
            return requestId;
        }

        /**
         * Prefers the sanitized accessKey found at the top level of the parsed data and falls back
         * only when that has no value. For example a JSON body without accessKey sent with an
         * accessKey header yields the header value, while a body that does carry a key is used
         * even when a header is also present.
         */
        public String getAccessKey() {
            String key = RestUtils.sanitize(dataProviderBuilder.getDataProvider().getString("accessKey"));
            if (!StringUtilities.hasValue(key)) {
                key = accessKeyFallback;
            }
            return key;
        }

        /**
         * Reads the top-level templateName; renderCheckMultipleTemplates passes this value to
         * MultiRenderValidator.splitName, so it may name several templates at once.
         */
        public String getTemplateName() {
            return RestUtils.sanitize(dataProviderBuilder.getDataProvider().getString("templateName"));
        }

        /**
         * Checked by renderCheckMultipleTemplates with a case-sensitive endsWith(".pdf") when
         * deciding whether a coordinated render is merged into one PDF.
         */
        public String getOutputName() {
            return RestUtils.sanitize(dataProviderBuilder.getDataProvider().getString("outputName"));
        }

        /**
         * Compared with pdf ignoring case in renderCheckMultipleTemplates; together with the
         * output name it decides whether a coordinated render is merged into one PDF.
         */
        public String getOutputFormat() {
            return RestUtils.sanitize(dataProviderBuilder.getDataProvider().getString("outputFormat"));
        }
    }

    public static final String FIELD_USERNAME = "user";

    /**
     * Field names wrapped in literal double quotes, in the form they take as keys inside JSON
     * text.
     */
    public static final String FIELD_TEMPLATE_NAME_QUOTED = "\"templateName\"";
    public static final String FIELD_OUTPUT_NAME_QUOTED = "\"outputName\"";
    public static final String FIELD_OUTPUT_FORMAT_QUOTED = "\"outputFormat\"";
    public static final String FIELD_SOURCE_ID_QUOTED = "\"sourceId\"";
    public static final String FIELD_TAGS_QUOTED = "\"tags\"";

    /**
     * Header names for the values processRenderResult passes with each response it builds: the
     * request id and pages rendered go into the headers array on every path, while the
     * errors-detected header is only added to streamed responses in dev mode.
     */
    public static final String FIELD_HEADER_X_LANRARIX_REQUEST_ID = "X-Lanrarix-RequestId";
    public static final String FIELD_HEADER_X_LANRARIX_PAGES_RENDERED = "X-Lanrarix-PagesRendered";
    public static final String FIELD_HEADER_X_LANRARIX_DOCUMENT_ERRORS_DETECTED = "X-Lanrarix-Document-Errors-Detected";

    /**
     * Set to true on a streamed response whose rendered file name ends in .zip, so a client can
     * tell a zip of several documents from a single document.
     */
    public static final String FIELD_HEADER_X_LANRARIX_ZIP_CREATED = "X-Lanrarix-Zip-Created";

    /**
     * A requestId starting with this prefix turns on request capture in captureRequestConfigured,
     * though only when the server runs in the cloud.
     */
    private static final String FIELD_REQUEST_ID_COLLECT_RENDER_DATA_PREFIX = "dm_capture_data"; // collect all render data on certain requests

    // request ID prefix forcing internal DOCX template processing
    public static final String FIELD_REQUEST_ID_FORCE_DOCX_TEMPLATE_INTERNAL = "dm_docx-template-internal=";

    public static final String FIELD_REQUEST_ID_ALLOW_TEMPLATE_PADDED_FIELDS = "dm_template-allow-padding=";

    /**
     * Service property read by storeCapture; when true or absent, an internal notification is sent
     * after each capture upload.
     */
    private static final String PREF_NOTIFY_DATA_CAPTURE = "render.dataCapture.notifyAdmin";
    /**
     * Preference key passed as the first argument of sendInternalNotification, next to a default
     * recipient address.
     */
    private static final String PREF_ADMIN_NOTIFY_EMAIL = "render.dataCapture.notifyAdminEmail";

    /**
     * Package-private so that other classes in this package can refer to the same property keys.
     */
    static final String PROP_SET_PDF_PRODUCER_ENABLED = "render.pdf.setProducer.enabled";
    static final String PROP_SET_PDF_PRODUCER_STRING = "render.pdf.setProducer.string";

    /**
     * Written into ignoreUnknownParams when provider-specific data is present, so the later
     * unknown-parameter check treats unknown names as allowed.
     */
    private static final String VALUE_AFFIRMATIVE = "true";

    /**
     * One static instance shared by every request and thread; renderWithQueueDefence consults it
     * before each individual render and hands its result back to cleanup afterwards.
     */
    private static final RenderJobQueueDefence renderJobQueueDefence = new RenderJobQueueDefence();

    /**
     * Tags the client statistics with the entry point that received the request, so JSON, XML,
     * multipart and url-encoded calls can be told apart.
     */
    enum PayloadType {JSON, XML, MULTIPART, ENCODED_FORM}

    /**
     * Read once when the class loads and passed to every validateUnexpectedParams call, deciding
     * whether parameter names must match RenderRequest fields in exact case; a changed property
     * only takes effect after the class is loaded again.
     */
    private static final boolean DATA_PROVIDER_IS_CASE_SENSITIVE = DMProperties.getBoolean("lanrarix.data.provider.case.sensitive");

    /**
     * The property is in seconds and is multiplied by 1000; the default -1 gives -1000, and any
     * negative setting disables the multi-template timeout, which tests for a value above -1. For
     * example a setting of 30 gives a limit of 30000 ms.
     */
    private static final int REQUEST_TIMEOUT_MILLISECONDS = 1000 * ServiceProperties.getInt("service.enviroment.requestTimeout.approx.seconds", -1); // negative values disable the check

    // The url encoded form and the multipart form are declared as separate methods; both delegate to renderForm.
    @POST
    @Consumes({"application/x-www-form-urlencoded"})
    @Operation(summary = "Render",
            description = "The render service is the document production ‘work-horse’, and it is typically the main service you " +
                    "need to call from your application, " +
                    "since template operations may also be carried out via the Cloud Console.  " +
                    "You can call the Render service with data and instructions indicating: which template to use, the formats you " +
                    "require, where to send the result, and more.\n\n" +
                    "Render works in production mode by default, meaning that any errors in the template or data supply are considered " +
                    "fatal and the render call will fail.  You may override this with the devMode flag.\n\n" +
                    "“/render” is the primary endpoint. Use “/renderForm” when data items are posted as key/value pairs in the API call, " +
                    "rather than in a “data” element",
            method = "POST",
            tags = "Render",
            requestBody = @RequestBody(
                    content = {
                            @Content(
                                    mediaType = MediaType.APPLICATION_FORM_URLENCODED,
                                    schema = @Schema(implementation = RenderRequest.class),
                                    encoding = {@Encoding(contentType = MediaType.APPLICATION_FORM_URLENCODED)}
                            ),
                            @Content(
                                    mediaType = MediaType.MULTIPART_FORM_DATA,
                                    schema = @Schema(implementation = RenderRequest.class),
                                    encoding = {@Encoding(contentType = MediaType.MULTIPART_FORM_DATA)}
                            ),
                            @Content(
                                    mediaType = MediaType.APPLICATION_JSON,
                                    schema = @Schema(implementation = RenderRequest.class),
                                    examples = {
                                            @ExampleObject(name = "JSON Render to File",
                                                    description = "Example JSON Render Request which returns a file",
                                                    value = "{" +
                                                            "\"accessKey\":\"XXX\",\n" +
                                                            " \"templateName\":\"/samples/WelcomeTemplate.docx\",\n" +
                                                            " \"outputName\":\"output.pdf\",\n" +
                                                            " \"data\":    {\n" +
                                                            "      \"title\": \"Hello from OpenApi\",\n" +
                                                            "      \"messages\": [\n" +
                                                            "        {\"msg\": \"This cloud experience is better than I thought.\"},\n" +
                                                            "        {\"msg\": \"The sun is shining.\"},\n" +
                                                            "        {\"msg\": \"Right, now back to work.\"}\n" +
                                                            "      ]\n" +
                                                            "    }" +
                                                            "}"
                                            ),
                                            @ExampleObject(name = "JSON Render to S3 Bucket",
                                                    description = "Example JSON Render Request which stores the result in an S3 Bucket",
                                                    value = "{" +
                                                            "\"accessKey\":\"XXX\",\n" +
                                                            " \"templateName\":\"/samples/WelcomeTemplate.docx\",\n" +
                                                            " \"outputName\":\"output.pdf\",\n" +
                                                            " \"storeTo\":\"s3:my.amazon.bucket,mydocument1.pdf\",\n" +
                                                            " \"data\":    {\n" +
                                                            "      \"title\": \"Hello from OpenApi\",\n" +
                                                            "      \"messages\": [\n" +
                                                            "        {\"msg\": \"This cloud experience is better than I thought.\"},\n" +
                                                            "        {\"msg\": \"The sun is shining.\"},\n" +
                                                            "        {\"msg\": \"Right, now back to work.\"}\n" +
                                                            "      ]\n" +
                                                            "    }" +
                                                            "}"
                                            ),
                                            @ExampleObject(name = "JSON Render to Email",
                                                    description = "Example JSON Render Request which sends the result via email",
                                                    value = "{" +
                                                            "\"accessKey\":\"XXX\",\n" +
                                                            " \"templateName\":\"/samples/WelcomeTemplate.docx\",\n" +
                                                            " \"outputName\":\"output.pdf\",\n" +
                                                            " \"storeTo\":\"mailto:email@example.com\",\n" +
                                                            " \"mailSubject\":\"Email from Lanrarix Web Services\",\n" +
                                                            " \"mailBodyText\":\"Hi You,\\n\\nPlease find attached you rendered Document from Lanrarix Web Services.\\n\\nHave a nice day!\\n\\nRegards,\\nLanrarix\",\n" +
                                                            " \"data\":    {\n" +
                                                            "      \"title\": \"Hello from OpenApi\",\n" +
                                                            "      \"messages\": [\n" +
                                                            "        {\"msg\": \"This cloud experience is better than I thought.\"},\n" +
                                                            "        {\"msg\": \"The sun is shining.\"},\n" +
                                                            "        {\"msg\": \"Right, now back to work.\"}\n" +
                                                            "      ]\n" +
                                                            "    }" +
                                                            "}"
                                            )
                                    }
                            ),
                            @Content(
                                    mediaType = MediaType.APPLICATION_XML,
                                    schema = @Schema(implementation = RenderRequest.class),
                                    examples = {
                                            @ExampleObject(name = "XML Render to File",
                                                    description = "Example XML Render Request which returns a file",
                                                    value = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                                                            "<render accessKey=\"XXX\" templateName=\"/samples/WelcomeTemplate.docx\" outputName=\"output.pdf\">\n" +
                                                            "  <data>\n" +
                                                            "    <title>Hello from OpenApi</title>\n" +
                                                            "    <messages>\n" +
                                                            "      <msg>This cloud experience is better than I thought.</msg>\n" +
                                                            "    </messages>\n" +
                                                            "    <messages>\n" +
                                                            "      <msg>The sun is shining.</msg>\n" +
                                                            "    </messages>\n" +
                                                            "    <messages>\n" +
                                                            "      <msg>Right, now back to work.</msg>\n" +
                                                            "    </messages>\n" +
                                                            "  </data>\n" +
                                                            "</render>"
                                            ),
                                            @ExampleObject(name = "XML Render to S3 Bucket",
                                                    description = "Example XML Render Request which stores the result in an S3 Bucket",
                                                    value = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                                                            "<render accessKey=\"XXX\" templateName=\"/samples/WelcomeTemplate.docx\" outputName=\"output.pdf\" storeTo=\"s3:my.amazon.bucket,mydocument1.pdf\">\n" +
                                                            "  <data>\n" +
                                                            "    <title>Hello from OpenApi</title>\n" +
                                                            "    <messages>\n" +
                                                            "      <msg>This cloud experience is better than I thought.</msg>\n" +
                                                            "    </messages>\n" +
                                                            "    <messages>\n" +
                                                            "      <msg>The sun is shining.</msg>\n" +
                                                            "    </messages>\n" +
                                                            "    <messages>\n" +
                                                            "      <msg>Right, now back to work.</msg>\n" +
                                                            "    </messages>\n" +
                                                            "  </data>\n" +
                                                            "</render>"
                                            ),
                                            @ExampleObject(name = "XML Render to Email",
                                                    description = "Example XML Render Request which sends the result via email",
                                                    value = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" +
                                                            "<render accessKey=\"XXX\" templateName=\"/samples/WelcomeTemplate.docx\" outputName=\"output.pdf\" storeTo=\"mailto:email@example.com\" mailSubject=\"Email from Lanrarix Web Services\">" +
                                                            "<mailBodyText>Hi You,\n\nPlease find attached you rendered Document from Lanrarix Web Services.\n\nHave a nice day!\n\nRegards,\nLanrarix</mailBodyText>\n" +
                                                            "  <data>\n" +
                                                            "    <title>Hello from OpenApi</title>\n" +
                                                            "    <messages>\n" +
                                                            "      <msg>This cloud experience is better than I thought.</msg>\n" +
                                                            "    </messages>\n" +
                                                            "    <messages>\n" +
                                                            "      <msg>The sun is shining.</msg>\n" +
                                                            "    </messages>\n" +
                                                            "    <messages>\n" +
                                                            "      <msg>Right, now back to work.</msg>\n" +
                                                            "    </messages>\n" +
                                                            "  </data>\n" +
                                                            "</render>"
                                            )
                                    }
                            )
                    }
            ),
            responses = {
                    @ApiResponse(responseCode = "200",
                            description = "If storeTo includes \"stream\" then the body of the response is the binary document stream. " +
                                    "If storeTo excludes \"stream\" then the body of the response is a JSON or XML object.",
                            content = {
                                    @Content(
                                            schema = @Schema(type = "string", format = "binary"),
                                            mediaType = MediaType.APPLICATION_OCTET_STREAM
                                    ),
                                    @Content(
                                            schema = @Schema(oneOf = {
                                                    ResponseModel.class,
                                                    RenderResponseModel.class
                                            }),
                                            mediaType = MediaType.APPLICATION_JSON
                                    ),
                                    @Content(
                                            schema = @Schema(oneOf = {
                                                    ResponseModel.class,
                                                    RenderResponseModel.class
                                            }),
                                            mediaType = MediaType.APPLICATION_XML
                                    )
                            },
                            headers = {
                                    @Header(
                                            name = "X-Lanrarix-Server",
                                            ref = "X-Lanrarix-Server"
                                    ),
                                    @Header(
                                            name = FIELD_HEADER_X_LANRARIX_REQUEST_ID,
                                            ref = "X-Lanrarix-RequestId"
                                    ),
                                    @Header(
                                            name = FIELD_HEADER_X_LANRARIX_PAGES_RENDERED,
                                            ref = "X-Lanrarix-PagesRendered"
                                    ),
                                    @Header(
                                            name = FIELD_HEADER_X_LANRARIX_DOCUMENT_ERRORS_DETECTED,
                                            ref = "X-Lanrarix-Document-Errors-Detected"
                                    ),
                                    @Header(
                                            name = FIELD_HEADER_X_LANRARIX_ZIP_CREATED,
                                            ref = "X-Lanrarix-Zip-Created"
                                    )
                            }
                    ),
                    @ApiResponse(responseCode = "400",
                            description = "Bad Request.",
                            content = {
                                    @Content(
                                            schema = @Schema(oneOf = {
                                                    ResponseModel.class,
                                                    RenderResponseModel.class
                                            }),
                                            mediaType = MediaType.APPLICATION_JSON
                                    ),
                                    @Content(
                                            schema = @Schema(oneOf = {
                                                    ResponseModel.class,
                                                    RenderResponseModel.class
                                            }),
                                            mediaType = MediaType.APPLICATION_XML
                                    )
                            },
                            headers = {
                                    @Header(
                                            name = "X-Lanrarix-Server",
                                            ref = "X-Lanrarix-Server"
                                    ),
                                    @Header(
                                            name = FIELD_HEADER_X_LANRARIX_REQUEST_ID,
                                            ref = "X-Lanrarix-RequestId"
                                    )
                            }
                    )
            }
    )
    public Response render(@FormParam("accessKey") final String accessKey,
                           @FormParam("templateName") final String templateName,
                           @FormParam("outputName") final String outputName,
                           @FormParam("storeTo") final String storeTo,
                           @FormParam("data") final String data,
                           @FormParam("outputFormat") final String outputFormat,
                           @FormParam("isSystemTemplate") final String isSystemTemplate,
                           @FormParam("compressSingleFormat") final String compressSingleFormat,
                           @FormParam("billingKey") final String billingKey,
                           @FormParam("devMode") final String devMode,
                           @FormParam("requestId") final String requestId,
                           @FormParam("mailSubject") final String mailSubject,
                           @FormParam("mailBodyHtml") final String mailBodyHtml,
                           @FormParam("mailBodyText") final String mailBodyText,
                           @FormParam("mailNoZipAttachments") final String mailNoZipAttachments,
                           @FormParam("sourceId") final String sourceId,
                           @FormParam("stylesInText") final String stylesInText,
                           @FormParam("passwordProtect") final String passwordProtectString,
                           @FormParam("pdfArchiveMode") final String pdfArchiveMode,
                           @FormParam("pdfWatermark") final String pdfWatermark,
                           @FormParam("pdfTagged") final String pdfTagged,
                           @FormParam("pdfRestrictPassword") final String pdfRestrictPassword,
                           @FormParam("pdfRestrictPrinting") final String pdfRestrictPrinting,
                           @FormParam("pdfRestrictEditing") final String pdfRestrictEditing,
                           @FormParam("pdfRestrictCopy") final String pdfRestrictCopy,
                           @FormParam("pdfRestrictAllowAccessibilty") final String pdfRestrictAllowAccessibilty,
                           @FormParam("ignoreUnknownParams") String ignoreUnknownParams,
                           @FormParam("tags") final String tags,
                           @FormParam("streamResultInResponse") final String streamResultInResponse,
                           @Context HttpServletRequest request,
                           @Context HttpHeaders headers,
                           MultivaluedMap<String, String> paramMap) {


        // The access key is copied into a local, and ignoreUnknownParams is left non-final,
        // because provider data and headers may replace them before everything is passed on to
        // renderForm.
        String accessKeyLocal = accessKey;
        // Every form parameter is logged except the two passwords, which appear only as null or a
        // mask, so their values never reach the log.
        log.info("UrlEncoded Form Render [accessKey=" + accessKeyLocal + ", " +
                "compressSingleFormat=" + compressSingleFormat + ", " +
                "devMode=" + devMode + ", " +
                "outputFormat=" + outputFormat + ", " +
                "isSystemTemplate=" + isSystemTemplate + ", " +
                "mailBodyHtml=" + mailBodyHtml + ", " +
                "mailBodyText=" + mailBodyText + ", " +
                "mailNoZipAttachments=" + mailNoZipAttachments + ", " +
                "mailSubject=" + mailSubject + ", " +
                "outputName=" + outputName + ", " +
                "requestId=" + requestId + ", " +
                "storeToString=" + storeTo + ", " +
                "templateName=" + templateName + ", " +
                "sourceId=" + sourceId + ", " +
                "stylesInText=" + stylesInText + ", " +
                "passwordProtectString=" + (passwordProtectString == null ? null : "******") + ", " +
                "pdfArchiveMode=" + pdfArchiveMode + ", " +
                "pdfWatermark=" + pdfWatermark + ", " +
                "pdfTagged=" + pdfTagged + ", " +
                "pdfRestrictPassword=" + (pdfRestrictPassword == null ? null : "******") + ", " +
                "pdfRestrictPrinting=" + pdfRestrictPrinting + ", " +
                "pdfRestrictEditing=" + pdfRestrictEditing + ", " +
                "pdfRestrictCopy=" + pdfRestrictCopy + ", " +
                "pdfRestrictAllowAccessibilty=" + pdfRestrictAllowAccessibilty + ", " +
                "ignoreUnknownParams=" + ignoreUnknownParams + ", " +
                "tags=" + tags + ", " +
                "streamResultInResponse=" + streamResultInResponse +
                "]");

        // Raw data is logged only when the lanrarix.service.render.logPayload property is true.
        if (DMProperties.getBoolean("lanrarix.service.render.logPayload")) {
            log.info("payload:" + data);
        }

        // we need at least the access key in order to determine the account and the account
        // environment being used.
        ExtraDataInfo providerSpecificData = null;
        // Provider-specific data is read first because it can supply the access key. In this class
        // both extraction hooks return null, so this block only takes effect when a subclass
        // overrides extractProviderSpecificData.
        try {
            providerSpecificData = extractProviderSpecificData(paramMap);
            // if we have provider specific data we'll ignore unknown params
            if (providerSpecificData != null) {
                // Provider data brings fields of its own, so unknown parameters are allowed for
                // the rest of this request; a non-empty posted accessKey still takes precedence
                // over the provider's key.
                ignoreUnknownParams = VALUE_AFFIRMATIVE;
                if (StringUtilities.isEmpty(accessKeyLocal)) {
                    accessKeyLocal = providerSpecificData.getAccessKey();
                    log.info("accessKey provided by provider specific data:" + accessKeyLocal);
                }
            }
        } catch (ExtraDataInfoException e) {
            // A failed extraction leaves no usable key, so a placeholder key is used for stats and
            // error recording. The reply is always JSON because the data format has not been
            // sniffed yet, and it echoes the requestId as posted, before sanitizing.
            accessKeyLocal = "dummyAccessKey";
            captureClientInfoAndStats(accessKeyLocal, headers, request, data, PayloadType.ENCODED_FORM, providerSpecificData);

            final String msg = "Extraction of form data failed:" + e.getMessage();
            log.warn(msg);
            return DWSResponse
                    .status(Response.Status.BAD_REQUEST)
                    .shortMsg(msg)
                    .requestId(requestId)
                    .recordAnyErrors(accessKeyLocal, APPLICATION_AREA, null)
                    .build(MediaType.APPLICATION_JSON_TYPE);
        }

        // Sniffs the data format from the first non-whitespace character: '<' means XML, anything
        // else means JSON. For example "  <render>" selects XML, while null, empty or
        // all-whitespace data stays JSON. The flag decides both how renderForm parses data and the
        // media type of every error and status body.
        boolean isJsonFormatData = true;
        if (data != null) {
            for (int cCount = 0; cCount < data.length(); ++cCount) {
                final char ch = data.charAt(cCount);
                if (!Character.isWhitespace(ch)) {
                    if (ch == '<') {
                        // data is XML
                        isJsonFormatData = false;
                    }
                    break;
                }
            }
        }
        final boolean respondInJson = isJsonFormatData;

        // RestUtils.headerValue chooses between the accessKey header and the value found so far;
        // the outcome is sanitized before it feeds the render id and all account lookups.
        accessKeyLocal = RestUtils.headerValue("accessKey", accessKeyLocal, headers);
        accessKeyLocal = RestUtils.sanitize(accessKeyLocal);
        // The sanitized requestId is what both the rejection below and renderForm receive.
        final String requestIdSanitized = RestUtils.sanitize(requestId);
        // Built from the key as it stands now and used to tag every error recorded from here on,
        // including the unknown-parameter rejection.
        String uniqueRenderId = getUniqueRenderId(accessKeyLocal);
        // paramMap holds every submitted form field name, so any name RenderRequest does not
        // recognise is rejected with 400 unless ignoreUnknownParams is affirmative; the error body
        // follows the sniffed data format.
        if (paramMap != null) {
            final ServiceResultFailure paramFailure = validateUnexpectedParams(paramMap.keySet(), requestIdSanitized, respondInJson,
                    ignoreUnknownParams, DATA_PROVIDER_IS_CASE_SENSITIVE);
            if (paramFailure != null) {
                // Stats are recorded before returning, since this request never reaches renderForm
                // where they would otherwise be captured.
                captureClientInfoAndStats(accessKeyLocal, headers, request, data, PayloadType.ENCODED_FORM, providerSpecificData);
                final String msg = "url-encoded render failed:" + paramFailure.getErrorMessage();
                log.info(msg);
                return DWSResponse
                        .status(Response.Status.BAD_REQUEST)
                        .shortMsg(paramFailure.getErrorMessage())
                        .requestId(requestIdSanitized)
                        .recordAnyErrors(accessKeyLocal, APPLICATION_AREA, uniqueRenderId)
                        .build(respondInJson ?
                                MediaType.APPLICATION_JSON_TYPE :
                                MediaType.APPLICATION_XML_TYPE);
            }
        }
        // Each value falls back to provider form data only when the posted value is null. The
        // payload type tags stats as url-encoded, and the sniffed format travels along so parsing
        // and replies agree.
        return renderForm(accessKeyLocal,
                formDataToParam(templateName, providerSpecificData, "templateName"),
                formDataToParam(outputName, providerSpecificData, "outputName"),
                formDataToParam(storeTo, providerSpecificData, "storeTo"),
                formDataToParam(data, providerSpecificData, "data"),
                formDataToParam(outputFormat, providerSpecificData, "outputFormat"),
                formDataToParam(isSystemTemplate, providerSpecificData, "isSystemTemplate"),
                formDataToParam(compressSingleFormat, providerSpecificData, "compressSingleFormat"),
                formDataToParam(billingKey, providerSpecificData, "billingKey"),
                formDataToParam(devMode, providerSpecificData, "devMode"),
                formDataToParam(requestIdSanitized, providerSpecificData, "requestId"),
                formDataToParam(mailSubject, providerSpecificData, "mailSubject"),
                formDataToParam(mailBodyHtml, providerSpecificData, "mailBodyHtml"),
                formDataToParam(mailBodyText, providerSpecificData, "mailBodyText"),
                formDataToParam(mailNoZipAttachments, providerSpecificData, "mailNoZipAttachments"),
                formDataToParam(sourceId, providerSpecificData, "sourceId"),
                formDataToParam(stylesInText, providerSpecificData, "stylesInText"),
                formDataToParam(passwordProtectString, providerSpecificData, "passwordProtect"),
                formDataToParam(pdfArchiveMode, providerSpecificData, "pdfArchiveMode"),
                formDataToParam(pdfWatermark, providerSpecificData, "pdfWatermark"),
                formDataToParam(pdfTagged, providerSpecificData, "pdfTagged"),
                formDataToParam(pdfRestrictPassword, providerSpecificData, "pdfRestrictPassword"),
                formDataToParam(pdfRestrictPrinting, providerSpecificData, "pdfRestrictPrinting"),
                formDataToParam(pdfRestrictEditing, providerSpecificData, "pdfRestrictEditing"),
                formDataToParam(pdfRestrictCopy, providerSpecificData, "pdfRestrictCopy"),
                formDataToParam(pdfRestrictAllowAccessibilty, providerSpecificData, "pdfRestrictAllowAccessibilty"),
                formDataToParam(ignoreUnknownParams, providerSpecificData, "ignoreUnknownParams"),
                formDataToParam(tags, providerSpecificData, "tags"),
                formDataToParam(streamResultInResponse, providerSpecificData, "streamResultInResponse"),
                providerSpecificData, respondInJson, uniqueRenderId, PayloadType.ENCODED_FORM, headers, request);
    }

    /**
     * Returns the posted value whenever it is non-null, so only a null value lets provider data
     * fill it. For example, with provider data holding outputName=a.pdf and no posted outputName,
     * the result is a.pdf; without provider data the null is returned as is.
     */
    private static String formDataToParam(String paramValue, ExtraDataInfo providerData, String paramName) {
        if (providerData != null && paramValue == null) {
            return providerData.getFormData().get(paramName);
        } else {
            return paramValue;
        }
    }

    /**
     * Multipart counterpart of the url-encoded render. It follows the same steps, except that
     * provider-data extraction from the multipart body declares no exception, and unknown
     * parameters are taken from the multipart field names rather than a form map.
     */
    @POST
    @Consumes({"multipart/form-data"})
    public Response render(@FormDataParam("accessKey") final String accessKey,
                           @FormDataParam("templateName") final String templateName,
                           @FormDataParam("outputName") final String outputName,
                           @FormDataParam("storeTo") final String storeTo,
                           @FormDataParam("data") final String data,
                           @FormDataParam("outputFormat") final String outputFormat,
                           @FormDataParam("isSystemTemplate") final String isSystemTemplate,
                           @FormDataParam("compressSingleFormat") final String compressSingleFormat,
                           @FormDataParam("billingKey") final String billingKey,
                           @FormDataParam("devMode") final String devMode,
                           @FormDataParam("requestId") final String requestId,
                           @FormDataParam("mailSubject") final String mailSubject,
                           @FormDataParam("mailBodyHtml") final String mailBodyHtml,
                           @FormDataParam("mailBodyText") final String mailBodyText,
                           @FormDataParam("mailNoZipAttachments") final String mailNoZipAttachments,
                           @FormDataParam("sourceId") final String sourceId,
                           @FormDataParam("stylesInText") final String stylesInText,
                           @FormDataParam("passwordProtect") final String passwordProtectString,
                           @FormDataParam("pdfArchiveMode") final String pdfArchiveMode,
                           @FormDataParam("pdfWatermark") final String pdfWatermark,
                           @FormDataParam("pdfTagged") final String pdfTagged,
                           @FormDataParam("pdfRestrictPassword") final String pdfRestrictPassword,
                           @FormDataParam("pdfRestrictPrinting") final String pdfRestrictPrinting,
                           @FormDataParam("pdfRestrictEditing") final String pdfRestrictEditing,
                           @FormDataParam("pdfRestrictCopy") final String pdfRestrictCopy,
                           @FormDataParam("pdfRestrictAllowAccessibilty") final String pdfRestrictAllowAccessibilty,
                           @FormDataParam("ignoreUnknownParams") String ignoreUnknownParams,
                           @FormDataParam("tags") final String tags,
                           @FormDataParam("streamResultInResponse") final String streamResultInResponse,
                           FormDataMultiPart mp,
                           @Context HttpHeaders headers,
                           @Context HttpServletRequest request) {

        String accessKeyLocal = accessKey;
        log.info("Multipart Render [accessKey=" + accessKeyLocal + ", " +
                "compressSingleFormat=" + compressSingleFormat + ", " +
                "devMode=" + devMode + ", " +
                "outputFormat=" + outputFormat + ", " +
                "isSystemTemplate=" + isSystemTemplate + ", " +
                "mailBodyHtml=" + mailBodyHtml + ", " +
                "mailBodyText=" + mailBodyText + ", " +
                "mailNoZipAttachments=" + mailNoZipAttachments + ", " +
                "mailSubject=" + mailSubject + ", " +
                "outputName=" + outputName + ", " +
                "requestId=" + requestId + ", " +
                "storeToString=" + storeTo + ", " +
                "templateName=" + templateName + ", " +
                "sourceId=" + sourceId + ", " +
                "stylesInText=" + stylesInText + ", " +
                "passwordProtectString=" + (passwordProtectString == null ? null : "******") +
                " pdfArchiveMode=" + pdfArchiveMode + ", " +
                "pdfWatermark=" + pdfWatermark + ", " +
                "pdfTagged=" + pdfTagged + ", " +
                "pdfRestrictPassword=" + (pdfRestrictPassword == null ? null : "******") + ", " +
                "pdfRestrictPrinting=" + pdfRestrictPrinting + ", " +
                "pdfRestrictEditing=" + pdfRestrictEditing + ", " +
                "pdfRestrictCopy=" + pdfRestrictCopy + ", " +
                "pdfRestrictAllowAccessibilty=" + pdfRestrictAllowAccessibilty + ", " +
                "ignoreUnknownParams=" + ignoreUnknownParams + ", " +
                "tags=" + tags + ", " +
                "streamResultInResponse=" + streamResultInResponse +
                "]");

        if (DMProperties.getBoolean("lanrarix.service.render.logPayload")) {
            log.info("payload:" + data);
        }

        // we need at least the access key in order to determine the account and the
        // account environment being used.
        ExtraDataInfo providerSpecificData = extractProviderSpecificData(mp);

        // if we have provider specific data we'll ignore unknown params
        if (providerSpecificData != null) {
            // Same rule as the url-encoded path: provider data switches off the unknown-parameter
            // check and only fills accessKey when none was posted.
            ignoreUnknownParams = VALUE_AFFIRMATIVE;
            if (StringUtilities.isEmpty(accessKeyLocal)) {
                accessKeyLocal = providerSpecificData.getAccessKey();
                log.info("accessKey provided by provider specific data:" + accessKeyLocal);
            }
        }

        // allow for JSON format...
        boolean isJsonFormatData = true;
        // Same first-character sniff as the url-encoded path, deciding JSON versus XML for parsing
        // the data and for every reply.
        if (data != null) {
            for (int cCount = 0; cCount < data.length(); ++cCount) {
                final char ch = data.charAt(cCount);
                if (!Character.isWhitespace(ch)) {
                    if (ch == '<') {
                        // data is XML
                        isJsonFormatData = false;
                    }
                    break;
                }
            }
        }
        final boolean respondInJson = isJsonFormatData;

        // Header lookup and sanitizing happen after the provider fallback, in the same order as
        // the url-encoded path, so both form paths derive the key identically.
        accessKeyLocal = RestUtils.headerValue("accessKey", accessKeyLocal, headers);
        accessKeyLocal = RestUtils.sanitize(accessKeyLocal);
        final String requestIdSanitized = RestUtils.sanitize(requestId);
        String uniqueRenderId = getUniqueRenderId(accessKeyLocal);
        // Both the multipart object and its field map are null-checked; the keys of getFields are
        // the part names, each checked against the RenderRequest fields.
        if (mp != null && mp.getFields() != null) {
            // check unknown params
            ServiceResultFailure paramFailure = validateUnexpectedParams(mp.getFields().keySet(),
                    requestIdSanitized, respondInJson, ignoreUnknownParams, DATA_PROVIDER_IS_CASE_SENSITIVE);
            if (paramFailure != null) {
                // Counted here because this rejection returns before renderForm, where stats are
                // normally recorded.
                captureClientInfoAndStats(accessKeyLocal, headers, request, data, PayloadType.MULTIPART, providerSpecificData);
                final String msg = "multipart render failed:" + paramFailure.getErrorMessage();
                log.info(msg);
                return DWSResponse
                        .status(Response.Status.BAD_REQUEST)
                        .shortMsg(paramFailure.getErrorMessage())
                        .requestId(requestIdSanitized)
                        .recordAnyErrors(accessKeyLocal, APPLICATION_AREA, uniqueRenderId)
                        .build(respondInJson ?
                                MediaType.APPLICATION_JSON_TYPE :
                                MediaType.APPLICATION_XML_TYPE);
            }
        }

        // Delegates exactly as the url-encoded path does, tagging stats with the multipart payload
        // type.
        return renderForm(accessKeyLocal,
                formDataToParam(templateName, providerSpecificData, "templateName"),
                formDataToParam(outputName, providerSpecificData, "outputName"),
                formDataToParam(storeTo, providerSpecificData, "storeTo"),
                formDataToParam(data, providerSpecificData, "data"),
                formDataToParam(outputFormat, providerSpecificData, "outputFormat"),
                formDataToParam(isSystemTemplate, providerSpecificData, "isSystemTemplate"),
                formDataToParam(compressSingleFormat, providerSpecificData, "compressSingleFormat"),
                formDataToParam(billingKey, providerSpecificData, "billingKey"),
                formDataToParam(devMode, providerSpecificData, "devMode"),
                formDataToParam(requestIdSanitized, providerSpecificData, "requestId"),
                formDataToParam(mailSubject, providerSpecificData, "mailSubject"),
                formDataToParam(mailBodyHtml, providerSpecificData, "mailBodyHtml"),
                formDataToParam(mailBodyText, providerSpecificData, "mailBodyText"),
                formDataToParam(mailNoZipAttachments, providerSpecificData, "mailNoZipAttachments"),
                formDataToParam(sourceId, providerSpecificData, "sourceId"),
                formDataToParam(stylesInText, providerSpecificData, "stylesInText"),
                formDataToParam(passwordProtectString, providerSpecificData, "passwordProtect"),
                formDataToParam(pdfArchiveMode, providerSpecificData, "pdfArchiveMode"),
                formDataToParam(pdfWatermark, providerSpecificData, "pdfWatermark"),
                formDataToParam(pdfTagged, providerSpecificData, "pdfTagged"),
                formDataToParam(pdfRestrictPassword, providerSpecificData, "pdfRestrictPassword"),
                formDataToParam(pdfRestrictPrinting, providerSpecificData, "pdfRestrictPrinting"),
                formDataToParam(pdfRestrictEditing, providerSpecificData, "pdfRestrictEditing"),
                formDataToParam(pdfRestrictCopy, providerSpecificData, "pdfRestrictCopy"),
                formDataToParam(pdfRestrictAllowAccessibilty, providerSpecificData, "pdfRestrictAllowAccessibilty"),
                formDataToParam(ignoreUnknownParams, providerSpecificData, "ignoreUnknownParams"),
                formDataToParam(tags, providerSpecificData, "tags"),
                formDataToParam(streamResultInResponse, providerSpecificData, "streamResultInResponse"),
                providerSpecificData, respondInJson, uniqueRenderId, PayloadType.MULTIPART, headers, request);
    }

    /**
     * Shared back half of both form renders: rejects oversized or insecure requests, records
     * stats, optionally captures the request, validates access and template, sanitizes control
     * fields and builds a DataProviderBuilder with request fields at the top level and parsed data
     * nested under data, then renders via renderCheckMultipleTemplates.
     */
    @SuppressWarnings("MethodLength")
    private Response renderForm(final String rawAccessKey,
                                final String rawTemplateName,
                                final String rawOutputName,
                                final String rawStoreTo,
                                final String data,
                                final String rawOutputFormat,
                                final String rawIsSystemTemplate,
                                final String rawCompressSingleFormat,
                                final String rawBillingKey,
                                final String rawDevMode,
                                final String rawRequestId,
                                final String rawMailSubject,
                                final String rawMailBodyHtml,
                                final String rawMailBodyText,
                                final String rawMailNoZipAttachments,
                                final String rawSourceId,
                                final String rawStylesInText,
                                final String rawPasswordProtectString,
                                final String rawPdfArchiveMode,
                                final String rawPdfWatermark,
                                final String rawPdfTagged,
                                final String rawPdfRestrictPassword,
                                final String rawPdfRestrictPrinting,
                                final String rawPdfRestrictEditing,
                                final String rawPdfRestrictCopy,
                                final String rawPdfRestrictAllowAccessibilty,
                                final String rawIgnoreUnknownParams,
                                final String rawTags,
                                final String rawStreamResultInResponse,
                                final ExtraDataInfo providerSpecificData,
                                final boolean respondInJson,
                                final String uniqueRenderId,
                                final PayloadType payloadType,
                                @Context HttpHeaders headers,
                                @Context HttpServletRequest request
    ) {
        // Sanitized again here because formDataToParam may have replaced a null requestId with a
        // provider value that was never sanitized.
        final String requestId = RestUtils.sanitize(rawRequestId);
        // Oversize is judged from the request headers; this early return records no client stats,
        // unlike the later rejections.
        if (RestPayloadUtils.checkPayloadOversized(headers, APPLICATION_AREA, log)) {
            return DWSResponse.payloadOversized(respondInJson, rawAccessKey, APPLICATION_AREA, headers);
        }

        // Requests that need securing are refused before any capture or validation, but their
        // stats are still recorded so the refused call is counted.
        if (RestUtils.requestRequiresSecuring(request)) {
            log.warn("Non secure request render (form) rejected");
            captureClientInfoAndStats(rawAccessKey, headers, request, data, payloadType, providerSpecificData);
            return DWSResponse.httpsRequiredResponse(respondInJson,
                    rawAccessKey,
                    RenderRestfulService.APPLICATION_AREA);
        }

        // check whether the request data should be captured
        boolean captureRequestConfigured = captureRequestConfigured(rawAccessKey, requestId);

        log.info("RenderForm instruction uid=[" + uniqueRenderId + "]");

        // Client stats are recorded here once for requests that got this far; every earlier stats
        // call in the entry methods is followed by a return, so a request is never counted twice.
        captureClientInfoAndStats(rawAccessKey, headers, request, data, payloadType, providerSpecificData);

        // Capture only happens when configured, and a configured capture that the account may not
        // store fails the whole request with 400 instead of rendering without capture.
        if (captureRequestConfigured) {
            // check the capture is permitted

            if (!captureAllowed(rawAccessKey)) {
                String msg = "Capture request rejected - not permmitted"; // no trailing '.' on msg
                log.info("Capture request rejected - not permmitted");
                DWSResponseBuilder rb = DWSResponse.status(Response.Status.BAD_REQUEST).
                        shortMsg("Capture request rejected - not permmitted").
                        requestId(requestId);
                rb.recordAnyErrors(rawAccessKey, APPLICATION_AREA, uniqueRenderId);
                // The reply format follows the sniffed data format, like every other reply from
                // renderForm.
                return rb.build(respondInJson ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
            }

            // capture to local file - collect data on AWS S3 storage
            captureRequest(uniqueRenderId, WebServerContext.getHostnameFriendly(), data,
                    rawAccessKey,
                    rawTemplateName,
                    rawOutputName,
                    rawStoreTo,
                    rawOutputFormat,
                    rawIsSystemTemplate,
                    rawCompressSingleFormat,
                    rawBillingKey,
                    rawDevMode,
                    requestId,
                    rawMailSubject,
                    rawMailBodyHtml,
                    rawMailBodyText,
                    rawMailNoZipAttachments,
                    rawSourceId,
                    rawStylesInText,
                    rawPasswordProtectString,
                    rawPdfArchiveMode,
                    rawPdfWatermark,
                    rawPdfTagged,
                    rawPdfRestrictPassword,
                    rawPdfRestrictPrinting,
                    rawPdfRestrictEditing,
                    rawPdfRestrictCopy,
                    rawPdfRestrictAllowAccessibilty,
                    rawIgnoreUnknownParams,
                    rawTags,
                    rawStreamResultInResponse,
                    providerSpecificData
            );
        }

        // validate access

        Response failResponse = validateAccess(rawAccessKey, requestId, respondInJson, uniqueRenderId);
        // validateAccess returns null when the key maps to an enabled account and environment
        // within quota; any other value is already a complete error response.
        if (failResponse != null) {
            return failResponse;
        }

        // Looked up after validation succeeded, so it is non-null from here on.
        AccountEnvironment accountEnv = WebServerContext.getAccountEnvironment(rawAccessKey);

        // validate input

        final String templateName = RestUtils.sanitize(rawTemplateName);
        // Checked after access, so an invalid key is reported before an absent template; the name
        // is sanitized first, so a value that sanitizes to null or empty is rejected as well.
        failResponse = validateTemplateName(templateName, rawAccessKey, requestId, respondInJson, uniqueRenderId);
        if (failResponse != null) {
            return failResponse;
        }

        // Control fields are sanitized, while free-text fields such as the mail subject and
        // bodies, sourceId, tags and both passwords are passed through unchanged so their content
        // reaches the renderer intact.
        final String outputName = RestUtils.sanitize(rawOutputName);
        final String storeTo = RestUtils.sanitize(rawStoreTo);
        final String outputFormat = RestUtils.sanitize(rawOutputFormat);
        final String isSystemTemplate = RestUtils.sanitize(rawIsSystemTemplate);
        final String compressSingleFormat = RestUtils.sanitize(rawCompressSingleFormat);
        final String billingKey = RestUtils.sanitize(rawBillingKey);
        final String devMode = RestUtils.sanitize(rawDevMode);
        final String mailSubject = rawMailSubject;
        final String mailBodyHtml = rawMailBodyHtml;
        final String mailBodyText = rawMailBodyText;
        final String mailNoZipAttachments = RestUtils.sanitize(rawMailNoZipAttachments);
        final String accessKey = rawAccessKey;
        final String sourceId = rawSourceId;
        final String stylesInText = RestUtils.sanitize(rawStylesInText);
        final String passwordProtectString = rawPasswordProtectString;
        final String pdfArchiveMode = RestUtils.sanitize(rawPdfArchiveMode);
        final String pdfWatermark = RestUtils.sanitize(rawPdfWatermark);
        final String pdfTagged = RestUtils.sanitize(rawPdfTagged);
        final String pdfRestrictPassword = rawPdfRestrictPassword;
        final String pdfRestrictPrinting = RestUtils.sanitize(rawPdfRestrictPrinting);
        final String pdfRestrictEditing = RestUtils.sanitize(rawPdfRestrictEditing);
        final String pdfRestrictCopy = RestUtils.sanitize(rawPdfRestrictCopy);
        final String pdfRestrictAllowAccessibilty = RestUtils.sanitize(rawPdfRestrictAllowAccessibilty);
        final String tags = rawTags;
        final String streamResultInResponse = RestUtils.sanitize(rawStreamResultInResponse);

        // The top-level keys added here are what ExtractInfo's getters read later, for example
        // templateName, outputName and outputFormat in renderCheckMultipleTemplates.
        DataProviderBuilder dpb = new DataProviderBuilder();
        dpb.add("accessKey", accessKey);
        dpb.add("templateName", templateName);
        dpb.add("outputName", outputName);
        dpb.add("storeTo", storeTo);
        dpb.add("outputFormat", outputFormat);
        dpb.add("isSystemTemplate", isSystemTemplate);
        dpb.add("compressSingleFormat", compressSingleFormat);
        dpb.add("billingKey", billingKey);
        dpb.add("devMode", devMode);
        dpb.add("requestId", requestId);
        dpb.add("mailSubject", mailSubject);
        dpb.add("mailBodyHtml", mailBodyHtml);
        dpb.add("mailBodyText", mailBodyText);
        dpb.add("mailNoZipAttachments", mailNoZipAttachments);
        dpb.add("sourceId", sourceId);
        dpb.add("stylesInText", stylesInText);
        dpb.add("passwordProtect", passwordProtectString);
        dpb.add("pdfArchiveMode", pdfArchiveMode);
        dpb.add("pdfWatermark", pdfWatermark);
        dpb.add("pdfTagged", pdfTagged);
        dpb.add("pdfRestrictPassword", pdfRestrictPassword);
        dpb.add("pdfRestrictPrinting", pdfRestrictPrinting);
        dpb.add("pdfRestrictEditing", pdfRestrictEditing);
        dpb.add("pdfRestrictCopy", pdfRestrictCopy);
        dpb.add("pdfRestrictAllowAccessibilty", pdfRestrictAllowAccessibilty);
        dpb.add("tags", tags);
        dpb.add("streamResultInResponse", streamResultInResponse);

        // add data as JSON or XML
        WebServicesDataProviderBuilder dataDPB = new WebServicesDataProviderBuilder();
        // addJSONData and addXMLData return null on success, so a non-null dataExtract always
        // means the data could not be parsed.
        ExtractInfo dataExtract;
        if (respondInJson) {
            dataExtract = addJSONData(dataDPB, data, requestId);
        } else {
            dataExtract = addXMLData(dataDPB, data, requestId);
        }
        // Provider form fields are added to the template data as well as serving as parameter
        // fallbacks, after the parsed data has been added.
        Map<String, String> extraData = providerSpecificData == null ? null : providerSpecificData.getFormData();
        if (extraData != null) {
            for (String k : extraData.keySet()) {
                String v = extraData.get(k);
                dataDPB.add(k, v);
            }
        }
        // A parse failure becomes 400 when flagged as a client error and 500 otherwise; malformed
        // JSON or XML is flagged as a client error, while an XML reader or parser set-up problem
        // is not.
        if (dataExtract != null) {
            ServiceResult dataExtractFailure = dataExtract.extractFailure;

            // extraction failed
            log.error(dataExtractFailure.getErrorMessage(), dataExtractFailure.getErrorException());

            final Response.Status failStatus = dataExtractFailure.isClientError() ? Response.Status.BAD_REQUEST : Response.Status.INTERNAL_SERVER_ERROR;
            DWSResponseBuilder rb = DWSResponse.status(failStatus).
                    shortMsg(dataExtractFailure.getErrorMessage()).
                    requestId(requestId);
            rb.recordAnyErrors(rawAccessKey, APPLICATION_AREA, uniqueRenderId);
            return rb.build(
                    respondInJson ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
        }

        // The parsed data becomes a nested provider under the key data, keeping request fields and
        // template data in separate namespaces.
        dpb.add(dataDPB.getDataProvider(), "data");
        // No fallback key is given, since accessKey was already added to the builder directly.
        final ExtractInfo extractInfo = new ExtractInfo(dpb, null, requestId);

        // Form renders pass their provider data on, so processRenderResult can let a provider
        // shape the final response.
        return renderCheckMultipleTemplates(extractInfo, respondInJson, accountEnv, uniqueRenderId, providerSpecificData, request);
    }

    /**
     * JSON entry point: the whole body is the instruction, with request fields as top-level keys,
     * so no form parameters are involved and every reply is JSON.
     */
    @POST
    @Consumes({MediaType.APPLICATION_JSON})
    // MediaType.APPLICATION_JSON=="application/json";
    public Response renderJSON(String data, @Context HttpHeaders headers, @Context HttpServletRequest request) throws Exception {

        log.info("JSON Render");
        if (DMProperties.getBoolean("lanrarix.service.render.logPayload")) {
            log.info("payload:" + data);
        }

        // Starts from a placeholder key so stats and errors can be attributed before the body is
        // parsed; a non-empty accessKey header replaces it.
        String accessKey = "dummyAccessKey";
        String accessKeyFromHeader = RestUtils.headerValue("accessKey", null, headers);
        if (!StringUtilities.isEmpty(accessKeyFromHeader)) {
            accessKey = accessKeyFromHeader;
        }

        // An oversized body is scanned for an accessKey so the error can be attributed to it; the
        // header or placeholder key is kept when none is found.
        if (RestPayloadUtils.checkPayloadOversized(headers, APPLICATION_AREA, log)) {
            final String extractedAccessKey = RestUtils.attemptToExtractFieldFromJsonOrXML(
                    data, "accessKey");
            if (!StringUtilities.isEmpty(extractedAccessKey)) {
                accessKey = extractedAccessKey;
            }
            return DWSResponse.payloadOversized(true,
                    accessKey,
                    RenderRestfulService.APPLICATION_AREA,
                    headers);
        }

        // Provisional render id from the header or placeholder key; it is rebuilt once the parsed
        // key is known.
        String uniqueRenderId = getUniqueRenderId(accessKey);

        // Refused before parsing; the call is still counted in the client stats.
        if (RestUtils.requestRequiresSecuring(request)) {
            log.warn("Non secure request render(JSON) rejected");
            captureClientInfoAndStats(accessKey, headers, request, data, PayloadType.JSON, null);

            return DWSResponse.httpsRequiredResponse(true,
                    accessKey,
                    RenderRestfulService.APPLICATION_AREA);
        }

        // Parses the body and checks its keys for unknown parameters; the header key is stored as
        // the fallback for a body without accessKey.
        final ExtractInfo extractInfo = extractJSONInstruction(data, accessKeyFromHeader);
        final ServiceResult dataExtractFailure = extractInfo.extractFailure;
        // On failure the key is re-read from the raw body because a failed ExtractInfo has no
        // builder to read from; the failed call is then counted once and answered in JSON.
        if (dataExtractFailure != null) {
            // extraction failed
            log.error(dataExtractFailure.getErrorMessage(), dataExtractFailure.getErrorException());

            final Response.Status failStatus = dataExtractFailure.isClientError() ? Response.Status.BAD_REQUEST : Response.Status.INTERNAL_SERVER_ERROR;
            DWSResponseBuilder rb = DWSResponse.status(failStatus).
                    shortMsg(dataExtractFailure.getErrorMessage()).
                    requestId(extractInfo.requestId);

            final String maybeAccessKey = RestUtils.attemptToExtractFieldFromJson(data, "accessKey");
            if (!StringUtilities.isEmpty(maybeAccessKey)) {
                accessKey = maybeAccessKey;
            }

            captureClientInfoAndStats(accessKey, headers, request, data, PayloadType.JSON, null);

            rb.recordAnyErrors(accessKey, APPLICATION_AREA, uniqueRenderId);
            return rb.buildJSON();
        }
        // From here the key comes from the parsed body or the header fallback, and the render id
        // is regenerated so it reflects that key.
        accessKey = extractInfo.getAccessKey();
        uniqueRenderId = getUniqueRenderId(accessKey);
        // The parsed instruction is logged next to the uid so later log lines for this render can
        // be matched to it.
        log.info("JSON Render instruction=[" +
                new RenderInstruction(extractInfo.dataProviderBuilder.getDataProvider()) +
                "] uid=[" + uniqueRenderId + "]");

        // Counted once on the success path; the failure branch above records its own stats and
        // returns.
        captureClientInfoAndStats(accessKey, headers, request, data, PayloadType.JSON, null);

        // check whether the request data should be captured
        boolean captureRequestConfigured = captureRequestConfigured(accessKey, extractInfo.requestId);

        // For JSON the raw body is captured as received, rather than a rebuilt document as in
        // renderForm.
        if (captureRequestConfigured) {
            // check the capture is permitted

            if (!captureAllowed(accessKey)) {
                String msg = "Capture request rejected - not permmitted"; // no trailing '.' on msg
                log.info("Capture request rejected - not permmitted");
                DWSResponseBuilder rb = DWSResponse.status(Response.Status.BAD_REQUEST).
                        shortMsg("Capture request rejected - not permmitted").
                        requestId(extractInfo.requestId);
                rb.recordAnyErrors(accessKey, APPLICATION_AREA, uniqueRenderId);
                return rb.buildJSON();
            }

            // capture in S3
            captureJSONRequest(accessKey, uniqueRenderId, WebServerContext.getHostnameFriendly(), data);
        }

        // validate access

        Response validateResponse = validateUserAndTemplate(extractInfo.getAccessKey(), extractInfo.getTemplateName(), extractInfo.requestId,
                true, uniqueRenderId);
        // Access is checked before the template name, and both use the values from the parsed
        // instruction.
        if (validateResponse != null) {
            return validateResponse;
        }

        // Both branches resolve the environment for the key that validateUserAndTemplate has just
        // accepted.
        boolean isRunningInCloud = WebServerContext.isCloud();
        AccountEnvironment accountEnv;
        if (isRunningInCloud) {
            accountEnv = WebServerContext.getAccountEnvironment(extractInfo.getAccessKey());
        } else {
            accountEnv = WebServerContext.getAccountEnvironment(accessKey);
        }

        // JSON requests always reply in JSON and carry no provider-specific data.
        return renderCheckMultipleTemplates(extractInfo, true, accountEnv, uniqueRenderId, null, request);
    }

    /**
     * XML entry point mirroring renderJSON step for step, but parsing with the XML builder,
     * extracting fallback keys with the XML helpers and replying in XML.
     */
    @POST
    @Consumes({MediaType.APPLICATION_XML})
    // MediaType.APPLICATION_XML=="application/xml";
    public Response renderXML(String data, @Context HttpHeaders headers, @Context HttpServletRequest request)
            throws Exception {

        log.info("XML Render");
        if (DMProperties.getBoolean("lanrarix.service.render.logPayload")) {
            log.info("payload:" + data);
        }

        String accessKey = "dummyAccessKey";
        String accessKeyFromHeader = RestUtils.headerValue("accessKey", null, headers);
        if (!StringUtilities.isEmpty(accessKeyFromHeader)) {
            accessKey = accessKeyFromHeader;
        }

        // As in renderJSON, the oversized body is scanned for an accessKey only to attribute the
        // error; the reply is XML.
        if (RestPayloadUtils.checkPayloadOversized(headers, APPLICATION_AREA, log)) {
            final String extractedAccessKey = RestUtils.attemptToExtractFieldFromJsonOrXML(
                    data, "accessKey");
            if (!StringUtilities.isEmpty(extractedAccessKey)) {
                accessKey = extractedAccessKey;
            }
            return DWSResponse.payloadOversized(false,
                    accessKey,
                    RenderRestfulService.APPLICATION_AREA,
                    headers);
        }

        // Provisional id, rebuilt after parsing once the instruction's key is known.
        String uniqueRenderId = getUniqueRenderId(accessKey);

        if (RestUtils.requestRequiresSecuring(request)) {
            log.warn("Non secure request render(XML) rejected");
            captureClientInfoAndStats(accessKey, headers, request, data, PayloadType.XML, null);
            return DWSResponse.httpsRequiredResponse(false,
                    accessKey,
                    RenderRestfulService.APPLICATION_AREA);
        }

        // Its failures follow addXMLData: malformed XML gives 400, while a reader or parser set-up
        // error gives 500.
        final ExtractInfo extractInfo = extractXMLInstruction(data, accessKeyFromHeader);
        final ServiceResult dataExtractFailure = extractInfo.extractFailure;
        if (dataExtractFailure != null) {
            // extraction failed
            log.error(dataExtractFailure.getErrorMessage(), dataExtractFailure.getErrorException());

            final Response.Status failStatus = dataExtractFailure.isClientError() ? Response.Status.BAD_REQUEST : Response.Status.INTERNAL_SERVER_ERROR;
            DWSResponseBuilder rb = DWSResponse.status(failStatus).
                    shortMsg(dataExtractFailure.getErrorMessage()).
                    requestId(extractInfo.requestId);

            // The key is re-read from the raw XML since a failed ExtractInfo carries no builder.
            final String maybeAccessKey = RestUtils.attemptToExtractFieldFromXML(data, "accessKey");
            if (!StringUtilities.isEmpty(maybeAccessKey)) {
                accessKey = maybeAccessKey;
            }

            captureClientInfoAndStats(accessKey, headers, request, data, PayloadType.XML, null);

            rb.recordAnyErrors(accessKey, APPLICATION_AREA, uniqueRenderId);
            return rb.buildXML();
        }
        // From here the parsed or fallback key is used and the render id is rebuilt from it.
        accessKey = extractInfo.getAccessKey();
        uniqueRenderId = getUniqueRenderId(accessKey);
        log.info("XML Render instruction=[" + new RenderInstruction(extractInfo.dataProviderBuilder.getDataProvider()) + "] uid=["
                + uniqueRenderId + "]");

        captureClientInfoAndStats(accessKey, headers, request, data, PayloadType.XML, null);

        // check whether the request data should be captured
        boolean captureRequestConfigured = captureRequestConfigured(accessKey, extractInfo.requestId);

        // When capture is configured and permitted, the raw XML body is what gets stored.
        if (captureRequestConfigured) {
            // check the capture is permitted

            if (!captureAllowed(accessKey)) {
                String msg = "Capture request rejected - not permmitted";
                log.info("Capture request rejected - not permmitted");
                DWSResponseBuilder rb = DWSResponse.status(Response.Status.BAD_REQUEST).
                        shortMsg("Capture request rejected - not permmitted").
                        requestId(extractInfo.requestId);
                rb.recordAnyErrors(accessKey, APPLICATION_AREA, uniqueRenderId);
                return rb.buildXML();
            }

            // capture to S3
            captureXMLRequest(accessKey, uniqueRenderId, WebServerContext.getHostnameFriendly(), data);
        }

        // validate access

        Response validateResponse = validateUserAndTemplate(extractInfo.getAccessKey(), extractInfo.getTemplateName(), extractInfo.requestId,
                false, uniqueRenderId);
        // Access is validated before the template name, each error replied in XML.
        if (validateResponse != null) {
            return validateResponse;
        }

        boolean isRunningInCloud = WebServerContext.isCloud();
        AccountEnvironment accountEnv;
        if (isRunningInCloud) {
            accountEnv = WebServerContext.getAccountEnvironment(extractInfo.getAccessKey());
        } else {
            accountEnv = WebServerContext.getAccountEnvironment(accessKey);
        }

        // Always replies in XML, with no provider-specific data.
        return renderCheckMultipleTemplates(extractInfo, false, accountEnv, uniqueRenderId, null, request);
    }

    // Render support methods

    private static Response validateAccess(String accessKey, String requestId, boolean respondInJson, String uniqueRenderId) {
        // Returns null when the request may render, otherwise a ready 400 response. Checks run in
        // order: unknown key, disabled account, disabled environment, page quota. Clients get a
        // generic message, while the detailed one with key and reason only goes to the log.
        Response response = null;
        AccountEnvironment accountEnv = WebServerContext.getAccountEnvironment(accessKey);
        if (accountEnv == null) {
            final String privateMsg = "Bad request for render. accessKey=\"" + accessKey + "\"";
            final String nonPrivateMsg = "Invalid accessKey.";
            log.info(privateMsg);
            response = DWSResponse.status(Response.Status.BAD_REQUEST).
                    shortMsg(nonPrivateMsg).
                    requestId(requestId).
                    recordAnyErrors(accountEnv, APPLICATION_AREA, uniqueRenderId).
                    build(respondInJson ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
        } else {
            // check account
            Account account = WebServerContext.getAccount(accountEnv.getAccountId());

            // The account is checked before its environment, so a disabled account is reported
            // even when its environment is disabled too.
            if (account.isDisabled()) {
                String privateMsg = "Account for accessKey=\"" + accessKey + "\" is disabled";
                String nonPrivateMsg = "Account is disabled.";
                // The disable reason is only appended to the logged message, never to the
                // client's.
                if (account.getDisabledReason() != null) {
                    privateMsg += ".  Reason:" + account.getDisabledReason();
                }
                log.info(privateMsg);
                response = DWSResponse.status(Response.Status.BAD_REQUEST).
                        shortMsg(nonPrivateMsg).
                        requestId(requestId).
                        recordAnyErrors(accountEnv, APPLICATION_AREA, uniqueRenderId).
                        build(respondInJson ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
            } else if (accountEnv.isDisabled()) {
                String privateMsg = "Environment for accessKey=\"" + accessKey + "\" is disabled";
                String nonPrivateMsg = "Environment is disabled.";
                if (accountEnv.getDisabledReason() != null) {
                    privateMsg += ".  Reason:" + accountEnv.getDisabledReason();
                }
                log.info(privateMsg);
                response = DWSResponse.status(Response.Status.BAD_REQUEST).
                        shortMsg(nonPrivateMsg).
                        requestId(requestId).
                        recordAnyErrors(accountEnv, APPLICATION_AREA, uniqueRenderId).
                        build(respondInJson ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
            } else {
                // render allowed ...
                // check the page quota is valid
                if (accountEnv.isPageQuotaEnforced()) {
                    // Quota applies only when enforced. A negative hard limit means no limit;
                    // otherwise rendering stops once the page count reaches the limit. Example:
                    // limit 1000 with 999 pages used passes, 1000 used is refused, a limit of 0
                    // refuses every render, and -1 always passes.
                    final long hardLimit = accountEnv.getPageQuota();
                    final long pageCount = StatsManager.getStatValue(accountEnv, Stat.COUNT_PAGES);

                    if ((hardLimit >= 0) && (pageCount >= hardLimit)) {
                        final String privateMsg = "Account Environment for accessKey=\"" +
                                accessKey + "\" has exceeded its page hard limit. Hard limit=" + hardLimit + " used=" + pageCount;
                        log.info(privateMsg);
                        response = DWSResponse.status(Response.Status.BAD_REQUEST).
                                shortMsg("Account Environment has exceeded its hard-limit page quota.").
                                requestId(requestId).
                                recordAnyErrors(accountEnv, APPLICATION_AREA, uniqueRenderId).
                                build(respondInJson ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
                    }
                } // Env page limit check
                // Runs after the quota branch, so quota stats are recorded for any cloud request
                // that passed the disabled checks, including one just refused for quota.
                if (WebServerContext.isCloud()) {
                    RenderStatsCollector.recordQuotaStats(accountEnv);
                }
            } // Env disabled check
        } // Account disabled check
        // Null means every check passed; callers return any non-null value directly.
        return response;
    }

    /**
     * Rejects a null or empty name with 400; a non-empty name is not checked further here, so a
     * template that cannot be found surfaces later as a render failure.
     */
    private static Response validateTemplateName(String templateName, String accessKey, String requestId, boolean respondInJson, String uniqueRenderId) {
        Response response = null;
        if (templateName == null || "".equals(templateName)) {
            final String msg = "You must specify templateName";
            log.info("Bad request for render. accessKey=\"" + accessKey + "\":" + "You must specify templateName");
            response = DWSResponse.status(Response.Status.BAD_REQUEST).
                    shortMsg(msg).
                    requestId(requestId).
                    recordAnyErrors(accessKey, APPLICATION_AREA, uniqueRenderId).
                    build(respondInJson ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE);
        }
        return response;
    }

    /**
     * Runs access validation, then template-name validation, returning the first error response or
     * null when both pass.
     */
    private static Response validateUserAndTemplate(String accessKey, String templateName, String requestId, boolean respondInJson,
                                                    String uniqueRenderId) {
        // Validate access
        Response r = validateAccess(accessKey, requestId, respondInJson, uniqueRenderId);
        if (r != null) {
            return r;
        }

        // Validate template name
        r = validateTemplateName(templateName, accessKey, requestId, respondInJson, uniqueRenderId);
        if (r != null) {
            return r;
        }

        // OK
        return null;
    }

    /**
     * Renders one or many templates from the instruction data and always cleans up the data
     * provider afterwards. Validation failures, single renders and multi-template renders all end
     * in processRenderResult, which turns the outcome into the HTTP response.
     */
    private Response renderCheckMultipleTemplates(ExtractInfo extractInfo, boolean respondInJson, AccountEnvironment accountEnv,
                                                  String uniqueRenderId, ExtraDataInfo providerSpecificData,
                                                  HttpServletRequest request) {

        DataProvider dp = extractInfo.getDataProviderBuilder().getDataProvider();
        // startTime covers validation, every sub-render and merging; it drives the multi-template
        // timeout and all duration stats.
        long startTime = System.currentTimeMillis();
        Response response = null;


        final String rawTemplateName = extractInfo.getTemplateName();
        // splitName separates a combined templateName into its parts; exactly one part counts as a
        // single-template render for stats, and anything else, including a null result for a
        // non-null name, counts as multiple.
        String[] templateNames = MultiRenderValidator.splitName(rawTemplateName);
        if (rawTemplateName != null) {
            if (templateNames != null && templateNames.length == 1) {
                RenderStatsCollector.recordAboutToRenderTemplateName(accountEnv, templateNames[0]);
            } else {
                RenderStatsCollector.recordAboutToRenderMultipleTemplates(accountEnv);
            }
        }

        // On validation failure the service result goes straight to processRenderResult with no
        // individual results, so it is counted as a single failure.
        MultiRenderValidator.RenderInstructionsOrServiceResult validationResult = MultiRenderValidator.createRenderInstructions(dp, accountEnv);
        if (!validationResult.success()) {
            return processRenderResult(validationResult.serviceResult, startTime,
                    validationResult.masterInstruction, extractInfo.getRequestId(),
                    respondInJson, accountEnv, uniqueRenderId, providerSpecificData, request, null);
        }

        try {
            // One template with one output takes this branch; coordinated renders also come
            // through here and are post-processed below.
            if (validationResult.singleTemplateSingleOutput()) {
                RenderStatsCollector.recordValidatedInstructionStats(
                        validationResult.masterInstruction, accountEnv);
                ServiceResult renderResult = renderWithQueueDefence(
                        validationResult.masterInstruction, extractInfo.getRequestId(),
                        respondInJson, accountEnv, uniqueRenderId, providerSpecificData, request);
                if (!renderResult.hasFailed()) {
                    // Only reached for a non-failed result, which doRender returns as a
                    // ServiceResultRenderIntermediateSuccess.
                    RenderResultWithFile rrwf = ((ServiceResultRenderIntermediateSuccess) renderResult).getRenderResult();
                    //This is when a combination document was requested
                    if (rrwf.getResult().isCoordinatedRender()) {
                        // When the coordinated document has errors its parts are not merged and
                        // the page count is reported as 0.
                        if (rrwf.getResult().isErrorsDetectedInDocument()) {
                            //errors were detected so the results are not merged
                            renderResult = new ServiceResultRenderIntermediateSuccess(rrwf,
                                    extractInfo.getRequestId(),
                                    0,
                                    extractInfo.getTemplateName());
                        } else {
                            try {
                                // Merges into one PDF when outputFormat equals pdf ignoring case,
                                // or outputName ends with .pdf exactly. For example outputName
                                // report.PDF without outputFormat is not merged, because endsWith
                                // compares case-sensitively. The first conversion format names the
                                // merged file.
                                if ((!StringUtilities.isEmpty(extractInfo.getOutputFormat()) && extractInfo.getOutputFormat().equalsIgnoreCase("pdf"))
                                        || (!StringUtilities.isEmpty(extractInfo.getOutputName()) && extractInfo.getOutputName().endsWith(".pdf"))) {
                                    // we have a merged PDF
                                    RenderResultWithFile combinedFile = MultiRenderMerger.mergePDFRenderResults(
                                            new MultiRenderPdfMergeInstruction(rrwf,
                                                    validationResult.masterInstruction.getConversionInstruction().compressSingleDocument()),
                                            new MultiRenderMergeZipFileNameGenerator(
                                                    validationResult.masterInstruction.getOutputName(),
                                                    validationResult.masterInstruction.getConversionInstruction().getConversionFormats()[0]
                                            ));
                                    // The merged file takes over the list of coordinated results,
                                    // so the coordinated success stats can count the parts.
                                    combinedFile.getResult().setCoordinatedResults(rrwf.getResult().getCoordinatedResults());

                                    renderResult = new ServiceResultRenderIntermediateSuccess(combinedFile,
                                            renderResult.getRequestId(),
                                            combinedFile.getResult().getDocumentPageCount(),
                                            extractInfo.getTemplateName());
                                    // The unmerged file is deleted only after the merge has
                                    // produced the combined one.
                                    FileUtilities.delete(rrwf.getFile()); // clean up the non merged file
                                } else {
                                    // otherwise the coordinated result is used as it is
                                    renderResult = new ServiceResultRenderIntermediateSuccess(rrwf,
                                            extractInfo.getRequestId(),
                                            rrwf.getResult().getDocumentPageCount(),
                                            extractInfo.getTemplateName());
                                }
                            } catch (IOException e) {
                                log.error("Failed to combine files", e);
                                // Merge failures use error code 3000 and pass false where the JSON
                                // and XML input errors pass true, so they are answered as server
                                // errors.
                                renderResult = new ServiceResultFailure(
                                        e,
                                        "Failed to combine files", "3000", false, extractInfo.getRequestId());
                            }
                        }
                    }
                }

                //Single Template Single Document Result
                response = processRenderResult(renderResult, startTime,
                        validationResult.masterInstruction, extractInfo.getRequestId(),
                        respondInJson, accountEnv, uniqueRenderId, providerSpecificData, request, null);
            } else {
                // We are to perform a multi render
                log.info("Multi-template render of templates:" + templateNames.length);

                // Builds a comma-separated list of template names only for the log line below.
                StringBuilder sb = new StringBuilder();
                for (String tn : templateNames) {
                    if (sb.length() > 0) {
                        sb.append(", ");
                    }
                    sb.append(tn);
                }
                log.info("template names:" + sb.toString());

                // LinkedHashMap keeps the sub-results in instruction order, which is the order the
                // zip and PDF merge receive them in.
                Map<RenderInstruction, ServiceResultRenderIntermediateSuccess> results =
                        new LinkedHashMap<>();
                // collectiveResult stays null until either a sub-render fails or the combination
                // step produces a result or failure.
                boolean subRenderFailureDetected = false;
                ServiceResult collectiveResult = null;
                for (RenderInstruction renderInstruction :
                        validationResult.individualTemplateInstructions) {
                    // Checked before each sub-render, not during one, so a render started just
                    // under the limit runs to completion. For example with a 30000 ms limit, a
                    // template started at 29 s still renders while the next one, reached at 31 s,
                    // is refused.
                    if (REQUEST_TIMEOUT_MILLISECONDS > -1 && (System.currentTimeMillis() - startTime) > REQUEST_TIMEOUT_MILLISECONDS) {
                        // Finished sub-results are cleaned before returning, since they will be
                        // neither combined nor delivered.
                        for (ServiceResultRenderIntermediateSuccess result : results.values()) {
                            result.cleanup();
                        }
                        // The timeout is passed as a client-flagged failure with code 4000 and
                        // null individual results, so processRenderResult records it as a single
                        // failure rather than a multi-template one.
                        return processRenderResult(
                                new ServiceResultFailure(null, "Maximum request duration timeout", "4000",
                                        true, extractInfo.getRequestId()),
                                startTime,
                                validationResult.masterInstruction,
                                extractInfo.getRequestId(),
                                respondInJson, accountEnv, uniqueRenderId, providerSpecificData,
                                request,
                                null);
                    }
                    // Stats are recorded per template here, and for the multi-render as a whole in
                    // processRenderResult.
                    RenderStatsCollector.recordAboutToRenderTemplateName(accountEnv,
                            renderInstruction.getTemplateName());
                    RenderStatsCollector.recordValidatedInstructionStats(
                            renderInstruction, accountEnv);

                    // Each template goes through the queue defence separately, so the defence is
                    // consulted once per sub-render.
                    ServiceResult renderResult = renderWithQueueDefence(
                            renderInstruction, extractInfo.getRequestId(), respondInJson,
                            accountEnv, uniqueRenderId, providerSpecificData, request);
                    // The first failed sub-render ends the loop. The successes so far are passed
                    // as a list, possibly empty, which marks the failure as multi-template; the
                    // response is built before those successes are cleaned.
                    if (renderResult.hasFailed()) {
                        // The results list marks the failure as multi-template, so the multi-template
                        // failure stats are recorded here, once.
                        response = processRenderResult(renderResult, startTime,
                                renderInstruction, extractInfo.getRequestId(), respondInJson,
                                accountEnv, uniqueRenderId, providerSpecificData, request,
                                new ArrayList<>(results.values()));
                        subRenderFailureDetected = true;
                        collectiveResult = renderResult;
                        for (ServiceResultRenderIntermediateSuccess result : results.values()) {
                            result.cleanup();
                        }
                        break;
                    } else {
                        // Successful sub-results keep their files until the combination step below
                        // has used them.
                        results.put(renderInstruction,
                                (ServiceResultRenderIntermediateSuccess) renderResult);
                    }
                }
                // Only runs when every sub-render succeeded; compressSingleDocument cannot be
                // combined across templates and produces a failure instead of a file.
                if (!subRenderFailureDetected) {
                    try {
                        // We need to create the combination.
                        if (validationResult.masterInstruction.getConversionInstruction().compressSingleDocument()) {
                            String msg = "Multiple Templates with Compress Single Format not supported";
                            log.error(
                                    "Multiple Templates with Compress Single Format not supported");
                            collectiveResult = new ServiceResultFailure(null,
                                    "Multiple Templates with Compress Single Format not supported",
                                    "3000", false, extractInfo.getRequestId());

                        } else {
                            final RenderResultWithFile combinedFile;
                            // A single requested output merges all results into one PDF named from
                            // the master output name and first format; otherwise each result goes
                            // into a zip.
                            if (validationResult.multiTemplateSingleOutput()) {
                                combinedFile = MultiRenderMerger.mergePDFRenderResults(
                                        new MultiRenderPdfMergeInstruction(
                                                results.values(),
                                                validationResult.masterInstruction.getConversionInstruction().compressSingleDocument()
                                        ),
                                        new MultiRenderMergeZipFileNameGenerator(
                                                validationResult.masterInstruction.getOutputName(),
                                                validationResult.masterInstruction.getConversionInstruction().getConversionFormats()[0]
                                        ));
                            } else {
                                combinedFile = MultiRenderMerger.zipRenderResults(results);
                            }
                            // The combined result carries the combined page count and the raw
                            // template name, so it looks like one render to delivery.
                            collectiveResult = new ServiceResultRenderIntermediateSuccess(
                                    combinedFile,
                                    extractInfo.getRequestId(),
                                    combinedFile.getResult().getDocumentPageCount(),
                                    extractInfo.getTemplateName());
                        }
                    } catch (IOException e) {
                        log.error("Failed to combine files", e);
                        // A failed merge or zip yields a non-client failure with code 3000.
                        collectiveResult = new ServiceResultFailure(
                                e,
                                "Failed to combine files", "3000", false, extractInfo.getRequestId());
                    } finally {
                        // Clean up individual results
                        if (results != null) {
                            for (ServiceResultRenderIntermediateSuccess result : results.values()) {
                                result.cleanup();
                            }
                        }
                    }
                }
                // A sub-render failure already produced its response inside the loop, so only the
                // combined result is processed here.
                if (!subRenderFailureDetected) {
                    response = processRenderResult(collectiveResult, startTime,
                            validationResult.masterInstruction, extractInfo.getRequestId(),
                            respondInJson, accountEnv, uniqueRenderId, providerSpecificData, request,
                            new ArrayList<>(results.values()));
                }
            }
            return response;
        } finally {
            // Every data provider built on these paths must implement Cleanable, because this cast
            // runs on every exit, including exceptions.
            if (dp != null) {
                ((Cleanable) dp).cleanup();
            }
        }
    }

    /**
     * Asks the shared queue defence whether this host and environment may render now; a refusal
     * becomes a client-flagged failure carrying the defence's message and code, otherwise
     * ServiceRenderRequest.doRender runs. The defence result is handed to cleanup on every exit,
     * so each runQueueDefence call is paired with a cleanup even when doRender throws.
     */
    private ServiceResult renderWithQueueDefence(
            final RenderInstruction instruction, final String requestId,
            final boolean respondInJson, final AccountEnvironment accountEnv,
            final String uniqueRenderId, final ExtraDataInfo providerSpecificData, final HttpServletRequest request) {
        RenderJobQueueDefenceResult defenceResult = renderJobQueueDefence.runQueueDefence(
                accountEnv, WebServerContext.getHostnameFriendly());
        try {
            if (defenceResult != null && defenceResult.getFailMsg() != null) {
                return new ServiceResultFailure(null, defenceResult.getFailMsg(), defenceResult.getFailErrorCode(), true, instruction.getRequestId());
            }
            return ServiceRenderRequest.doRender(accountEnv, instruction, uniqueRenderId, request);
        } finally {
            renderJobQueueDefence.cleanup(defenceResult);
        }
    }

    /**
     * Process the render result: deliver the documents, record stats and build the response.
     *
     * @param localFileRenderResult The outcome of the render request.
     * @param startTime             The time the operation started.
     * @param instruction           The instruction which drove the render.
     * @param requestId             The original request identifier if one was supplied.
     * @param respondInJson         If true, respond in json, otherwise respond in xml.
     * @param accountEnv            The environment being used for the render.
     * @param uniqueRenderId        The unique rendering request identifier.
     * @param providerSpecificData  Any provider specific extra data, may be null.
     * @param individualResults     In the case of a multi-template render, the individual
     *                              results used for recording stats; otherwise null.
     * @return A fully formatted response to the client for file deliver, a zip or error.
     */
    private Response processRenderResult(final ServiceResult localFileRenderResult,
                                         final long startTime,
                                         final RenderInstruction instruction,
                                         final String requestId,
                                         final boolean respondInJson,
                                         final AccountEnvironment accountEnv,
                                         final String uniqueRenderId,
                                         final ExtraDataInfo providerSpecificData,
                                         final HttpServletRequest request,
                                         List<ServiceResultRenderIntermediateSuccess>
                                                 individualResults) {
        // Headers attached to every response built here: the request id echoed back and the page
        // count this result reports.
        String[][] headers = {
                {FIELD_HEADER_X_LANRARIX_REQUEST_ID, requestId},
                {FIELD_HEADER_X_LANRARIX_PAGES_RENDERED, String.valueOf(localFileRenderResult.getPageCount())}
        };

        // A non-null list marks a multi-template render even when empty; a coordinated render is
        // recognised from the render result itself, with the type and null checks guarding the
        // casts.
        boolean isMultiTemplateRender = individualResults != null;
        boolean isCoordinatorRender = localFileRenderResult instanceof
                ServiceResultRenderIntermediateSuccess &&
                ((ServiceResultRenderIntermediateSuccess) localFileRenderResult)
                        .getRenderResult().getResult() != null &&
                ((ServiceResultRenderIntermediateSuccess) localFileRenderResult)
                        .getRenderResult().getResult().isCoordinatedRender();
        // Failure branch: a template that cannot be found only earns a warning without a stack
        // trace, other errors are logged with their exception; stats are recorded and the
        // failure's own toResponse builds the reply.
        if (localFileRenderResult.hasFailed()) {
            if (localFileRenderResult.getErrorException() instanceof TemplateNotFoundException) {
                //just a short warning for missing templates
                log.warn("Render complete requestId=[" + localFileRenderResult.getRequestId() +
                        "] uid=[" + uniqueRenderId + "] " + localFileRenderResult.getErrorMessage(), null);
            } else {
                log.error("Render complete requestId=[" + localFileRenderResult.getRequestId() +
                                "] uid=[" + uniqueRenderId + "] " + localFileRenderResult.getErrorMessage(),
                        localFileRenderResult.getErrorException());
            }

            // record the stats
            String templateName = instruction == null ? "" : instruction.getTemplateName();
            // Post-render stats are recorded even for failures, with an empty template name when
            // no instruction is available.
            RenderStatsCollector.recordPostRenderStats(localFileRenderResult,
                    accountEnv, instruction, System.currentTimeMillis() - startTime, templateName);
            // Multi-template failures are counted as such and take precedence over the coordinated
            // count.
            if (isMultiTemplateRender) {
                final long duration = System.currentTimeMillis() - startTime;
                RenderStatsCollector.recordMultipleTemplateRenderFail(accountEnv, duration);
            } else if (isCoordinatorRender) {
                final long duration = System.currentTimeMillis() - startTime;
                RenderStatsCollector.recordCoordinatorTemplateRenderFail(accountEnv, duration);
            }
            return localFileRenderResult.toResponse(respondInJson, accountEnv, APPLICATION_AREA, uniqueRenderId, headers);
        } else if (instruction.isMailNoZipAttachments() && instruction.storeToIncludesEmail() &&
                (isMultiTemplateRender || isCoordinatorRender)) {
            // Email delivery of a multi-template or coordinated result with mailNoZipAttachments
            // is refused with 400 before any delivery is attempted, and the rendered result is
            // cleaned up first.
            String msg = "eMail multi-template/coordinated render with mailNoZipAttachments is not supported";
            log.error("eMail multi-template/coordinated render with mailNoZipAttachments is not supported");
            ServiceResult.cleanup(localFileRenderResult);
            return DWSResponse
                    .status(Response.Status.BAD_REQUEST)
                    .shortMsg("eMail multi-template/coordinated render with mailNoZipAttachments is not supported")
                    .requestId(requestId)
                    .recordAnyErrors(instruction.getAccessKey(), APPLICATION_AREA, uniqueRenderId)
                    .build(respondInJson ?
                            MediaType.APPLICATION_JSON_TYPE :
                            MediaType.APPLICATION_XML_TYPE);
        }

        // Only non-failed results reach this point, and each one is a
        // ServiceResultRenderIntermediateSuccess; its rendered file and the instruction go to
        // RenderDocumentDelivery.
        final ServiceResult deliveryResult = RenderDocumentDelivery.deliverDocuments(((
                ServiceResultRenderIntermediateSuccess) localFileRenderResult).getRenderResult(),
                instruction, accountEnv, request);

        // Delivery failures record only the multi-template or coordinated fail stats, not
        // post-render stats, and reply through the delivery result's own toResponse.
        if (deliveryResult.hasFailed()) {
            log.error("Render complete but delivery failed requestId=[" + deliveryResult.getRequestId() +
                    "] uid=[" + uniqueRenderId + "] " + deliveryResult.getErrorMessage(), deliveryResult.getErrorException());
            //record the stats
            if (isMultiTemplateRender) {
                final long duration = System.currentTimeMillis() - startTime;
                RenderStatsCollector.recordMultipleTemplateRenderFail(accountEnv, duration);
            } else if (isCoordinatorRender) {
                final long duration = System.currentTimeMillis() - startTime;
                RenderStatsCollector.recordCoordinatorTemplateRenderFail(accountEnv, duration);
            }
            return deliveryResult.toResponse(respondInJson, accountEnv, APPLICATION_AREA, uniqueRenderId, headers);
        }

        // Successful multi-template renders record post-render stats for each sub-result with its
        // own duration and name, then one summary with the template count and summed pages.
        // Example: sub-results of 2, 3 and 5 pages give combinedPages 10 for 3 templates.
        if (isMultiTemplateRender) {
            // post the multi-template results...
            int combinedPages = 0;
            for (ServiceResultRenderIntermediateSuccess iresult : individualResults) {
                RenderStatsCollector.recordPostRenderStats(iresult,
                        accountEnv, instruction, iresult.getDuration(), iresult.getTemplateName());
                combinedPages += iresult.getPageCount();
            }
            final long duration = System.currentTimeMillis() - startTime;
            RenderStatsCollector.recordMultipleTemplateRenderSuccess(accountEnv, duration,
                    instruction.getListOfOutputFormats(), individualResults.size(), combinedPages);

        } else if (isCoordinatorRender) {
            // Coordinated renders record one post-render entry plus a summary with the number of
            // coordinated parts and the final document's page count.
            final long duration = System.currentTimeMillis() - startTime;
            // post the coordinated render results...
            RenderStatsCollector.recordPostRenderStats(localFileRenderResult,
                    accountEnv, instruction, System.currentTimeMillis() - startTime,
                    instruction.getTemplateName());
            DocumentRenderResult drr = ((ServiceResultRenderIntermediateSuccess)
                    localFileRenderResult).getRenderResult().getResult();
            RenderStatsCollector.recordCoordinatorTemplateRenderSuccess(accountEnv, duration,
                    instruction.getListOfOutputFormats(), drr.getCoordinatedResults().size(),
                    drr.getDocumentPageCount());

        } else {
            // post the stats for a single template...
            RenderStatsCollector.recordPostRenderStats(localFileRenderResult,
                    accountEnv, instruction, System.currentTimeMillis() - startTime,
                    instruction.getTemplateName());
        }
        // Without stream in storeTo the client gets a JSON or XML status body, and the delivered
        // files are cleaned up once the response object has been built.
        if (!instruction.storeToIncludesStream()) {
            final long endTime = System.currentTimeMillis();
            log.info("Render complete requestId=[" + deliveryResult.getRequestId() +
                    "] uid=[" + uniqueRenderId + "] duration=" + (endTime - startTime) +
                    " ms - no stream back requested");

            // if the provider has a custom response provider then allow the provider to take on the responsibility
            // of finalising the rendering response.
            if (providerSpecificData != null && providerSpecificData.getCustomResponseProvider() != null) {
                // A provider's custom response replaces the standard one only when it is non-null;
                // otherwise the standard body is built.
                Response customResponse = providerSpecificData.getCustomResponseProvider().getCustomisedResponse(deliveryResult,
                        accountEnv, uniqueRenderId);
                if (customResponse != null) {
                    ServiceResult.cleanup(deliveryResult);
                    return customResponse;
                }
            }

            // the delivered files are not needed once the response is built
            Response response = deliveryResult.toResponse(respondInJson, accountEnv, APPLICATION_AREA, uniqueRenderId, headers);
            // Cleanup comes after toResponse because the response is built from the delivery
            // result.
            ServiceResult.cleanup(deliveryResult);
            return response;
        }

        // otherwise get ready to stream
        final File fileToStream;
        // With streamResultInResponse the file is wrapped in a JSON or XML body written to a temp
        // file, so the streamed file is that body and Content-Length comes from it.
        final boolean returnStreamAsBase64InPayload = instruction.isStreamResultInResponse();
        if (returnStreamAsBase64InPayload) {
            log.info("Returning base64 encoded render result");
            // build the base64 encoded response into a temp file
            File base64Temp = null;
            try {
                base64Temp = FileUtilities.createTempFile("dmr", ".rsp");
                DWSResponseBuilder builder = DWSResponse.status(Response.Status.OK).
                        requestId(requestId).
                        pickupDocuments(deliveryResult.getPickupDocuments()).
                        webHookResults(deliveryResult.getWebHookResults());
                builder.buildResponseToFile(
                        (respondInJson ? MediaType.APPLICATION_JSON_TYPE : MediaType.APPLICATION_XML_TYPE),
                        base64Temp, deliveryResult.getRenderedFile());
                fileToStream = base64Temp;
            } catch (IOException e) {
                // On failure both the delivered files and the partial temp file are removed and a
                // 500 is returned instead of a stream.
                final String errorMessage = "An error occurred base64 encoding the result to return";
                log.error(errorMessage, e);
                ServiceResult.cleanup(deliveryResult);
                if (base64Temp != null) {
                    FileUtilities.delete(base64Temp);
                }
                return DWSResponse.status(Response.Status.INTERNAL_SERVER_ERROR).
                        shortMsg(errorMessage).
                        requestId(requestId).
                        recordAnyErrors(instruction.getAccessKey(), APPLICATION_AREA, uniqueRenderId).
                        build(respondInJson ?
                                MediaType.APPLICATION_JSON_TYPE :
                                MediaType.APPLICATION_XML_TYPE);
            }
        } else {
            // For a raw stream the delivered file itself is sent.
            fileToStream = deliveryResult.getRenderedFile();
        }
        // write runs later, when the container sends the entity, so cleanup lives in its finally
        // block and the files must stay in place until then.
        StreamingOutput outStreamer = new StreamingOutput() {
            @Override
            public void write(OutputStream out) throws FileNotFoundException, IOException {

                InputStream in = null;
                try {
                    in = new FileInputStream(fileToStream);
                    // A fresh 8192-byte buffer is used for each write call.
                    FileUtilities.streamOut(in, out, new byte[RenderRestfulService.BUFFER_SIZE]);
                    // The size is read here, before the finally block deletes the file.
                    final long endTime = System.currentTimeMillis();
                    log.info("Render streaming complete requestId=[" + deliveryResult.getRequestId() +
                            "] uid=[" + uniqueRenderId +
                            "] duration (including stream)=" + (endTime - startTime) + " ms size=" +
                            fileToStream.length());
                } catch (IOException e) {
                    // A streaming failure is recorded as an account environment error carrying
                    // both ids and the exception text, then rethrown so the container sees the
                    // write fail.
                    final String errorMessage = "An error occurred streaming back the result";
                    log.error(errorMessage, e);

                    AccountEnvironmentError ue = AccountEnvironmentError.basicClientError(accountEnv, errorMessage, APPLICATION_AREA);
                    ue.setCustomerRequestId(requestId);
                    ue.setUniqueId(uniqueRenderId);
                    ue.setErrorMessageLong(e.getClass() + ":" + e.getMessage());
                    AccountEnvironmentErrorManager.recordError(ue);

                    throw e;
                } finally {
                    FileUtilities.close(in);

                    // clean up
                    ServiceResult.cleanup(deliveryResult); // note this will probably delete file to stream
                    // The streamed file is deleted directly as well, which also covers the base64
                    // temp file created above, as it is not part of deliveryResult.
                    FileUtilities.delete(fileToStream); // just in case
                }
            }
        };

        // The duration logged here is measured before any bytes are streamed; the writer logs the
        // total including the stream afterwards.
        final long endTime = System.currentTimeMillis();
        log.info("Render complete requestId=[" + deliveryResult.getRequestId() + "] uid=[" +
                uniqueRenderId + "] duration=" + (endTime - startTime) + " ms - streaming back result");
        final String responseType;
        // A base64 payload is labelled JSON or XML like the status bodies; a raw stream goes out
        // as octet-stream.
        if (returnStreamAsBase64InPayload) {
            responseType = respondInJson ? MediaType.APPLICATION_JSON : MediaType.APPLICATION_XML;
        } else {
            responseType = MediaType.APPLICATION_OCTET_STREAM;
        }
        // The placeholder entity given to ok is replaced by the streaming writer.
        Response.ResponseBuilder response = Response.ok("ok").entity(outStreamer).type(responseType);
        DWSResponseBuilder.addStandardHeaders(response);
        deliveryResult.addHeaders(response);
        // Adds the request id and pages-rendered headers built at the top of this method.
        for (int cCount = 0; cCount < headers.length; ++cCount) {
            response.header(headers[cCount][0], headers[cCount][1]);
        }
        // The errors-detected header is only added in dev mode.
        if (instruction.isDevMode()) {
            response.header(FIELD_HEADER_X_LANRARIX_DOCUMENT_ERRORS_DETECTED, String.valueOf(deliveryResult.getDocumentErrorsDetected()));
        }

        // The attachment file name is set only for raw streams, because a base64 body is a JSON or
        // XML document rather than the file itself.
        if (!returnStreamAsBase64InPayload) {
            // we only set the filename when we are not returning a base64 encoded payload
            final String filename = deliveryResult.getRenderedFileName();
            final String contentDisposition = HttpUtils.getAttachmentDispositionWithExtendableFilename(filename);
            response.header("Content-Disposition", contentDisposition);
        }
        // Length of the file being streamed, which for base64 is the wrapped body's temp file
        // rather than the rendered document; a null file gives 0.
        response.header("Content-Length", fileToStream == null ? 0 : fileToStream.length());
        // The check on the name ending in .zip is case-sensitive.
        if (deliveryResult.getRenderedFileName().endsWith(".zip")) {
            response.header(FIELD_HEADER_X_LANRARIX_ZIP_CREATED, "true");
        }
        return response.build();
    }

    /**
     * Parses the whole JSON body into top-level keys, then rejects unknown keys unless the body's
     * own ignoreUnknownParams allows them. Returns either a failure ExtractInfo with no builder or
     * a success one carrying the header key as fallback.
     */
    private static ExtractInfo extractJSONInstruction(final String data, final String accessKeyFallback) {
        WebServicesDataProviderBuilder dpb = new WebServicesDataProviderBuilder();
        // jsonInfo is null unless something went wrong
        final ExtractInfo jsonInfo = addJSONData(dpb, data, null);

        // return the failure indicator if there is one
        if (jsonInfo != null) {
            return jsonInfo;
        }
        // validate unexpected parameters
        Set<String> paramsToValidate = getKeysFromData(dpb);
        // requestId and ignoreUnknownParams are read from the parsed body without sanitizing; the
        // requestId is echoed in any failure.
        final String requestId = dpb.getDataProvider().getString("requestId");
        final String ignoreUnkParams = dpb.getDataProvider().getString("ignoreUnknownParams");

        // check for any parameters that the server is not aware of
        ServiceResultFailure paramFailure = validateUnexpectedParams(paramsToValidate, requestId,
                true, ignoreUnkParams, DATA_PROVIDER_IS_CASE_SENSITIVE);
        if (paramFailure != null) {
            // The failure carries no builder and no fallback key.
            return new ExtractInfo(null, paramFailure, requestId);
        }
        return new ExtractInfo(dpb, null, requestId, accessKeyFallback);
    }

    /**
     * Returns null on success and a failure ExtractInfo otherwise. A JSONException becomes a
     * client-flagged failure with code 2000, labelled truncated when JSONUtilities detects a
     * cut-off body and invalid otherwise, with the parser's message appended when there is one.
     */
    private static ExtractInfo addJSONData(DataProviderBuilder dpb, String data, String requestId) {
        ExtractInfo extractInfo = null;
        try {
            dpb.addJSONString(data);
        } catch (JSONException e) {
            final boolean isTruncated = JSONUtilities.isJSONTruncated(data);
            String msgPrefix = isTruncated ? "JSON data truncated" : "JSON data format is invalid";
            String msg = msgPrefix + ((e.getMessage() != null) ? ":" + e.getMessage() : "");
            // we need to try and extract the requestId from the payload if it's not already landed
            requestId = (requestId != null) ? requestId : RestUtils.attemptToExtractFieldFromJson(data, "requestId");
            extractInfo = new ExtractInfo(null, new ServiceResultFailure(e, msg, "2000", true, requestId), requestId);
            log.info("Bad JSON in request.");
        }
        return extractInfo;
    }

    /**
     * Only a MemoryDataProvider exposes its keys; any other provider gives null, and
     * validateUnexpectedParams then checks nothing.
     */
    private static Set<String> getKeysFromData(DataProviderBuilder dpb) {
        Set<String> keys = null;
        if (dpb.getDataProvider() instanceof MemoryDataProvider) {
            keys = ((MemoryDataProvider) dpb.getDataProvider()).getStringKeys();
        }
        return keys;
    }

    /**
     * XML twin of extractJSONInstruction: the same key check, with requestId and
     * ignoreUnknownParams read from the parsed XML and unknown-parameter failures flagged for an
     * XML reply.
     */
    private static ExtractInfo extractXMLInstruction(String data, String accessKeyFallback) {
        WebServicesDataProviderBuilder dpb = new WebServicesDataProviderBuilder();
        // dataAddInfo is null unless something went wrong
        final ExtractInfo dataAddInfo = addXMLData(dpb, data, null);

        // return the failure indicator if there is one
        if (dataAddInfo != null) {
            return dataAddInfo;
        }
        // validate unexpected parameters
        Set<String> paramsToValidate = getKeysFromData(dpb);
        final String requestId = dpb.getDataProvider().getString("requestId");
        final String ignoreUnkParams = dpb.getDataProvider().getString("ignoreUnknownParams");

        // check for any parameters that the server is not aware of
        ServiceResultFailure paramFailure = validateUnexpectedParams(paramsToValidate, requestId,
                false, ignoreUnkParams, DATA_PROVIDER_IS_CASE_SENSITIVE);
        if (paramFailure != null) {
            return new ExtractInfo(null, paramFailure, requestId);
        }
        return new ExtractInfo(dpb, null, requestId, accessKeyFallback);
    }

    /**
     * Null data counts as success with nothing added. Parse errors map to distinct codes: an
     * IOException gives 3000, malformed XML gives 2000, and a parser set-up problem gives 3001;
     * only the malformed case is flagged as a client error.
     */
    private static ExtractInfo addXMLData(DataProviderBuilder dpb, String data, String requestId) {
        ExtractInfo extractInfo = null;
        if (data != null) {
            try {
                // The text is encoded as UTF-8 bytes for the stream-based parser.
                dpb.addXMLStream(new ByteArrayInputStream(data.getBytes("utf-8")), null, false);
            } catch (IOException e) { // this shouldn't happen
                String userMsg = "Unable to process XML data " +
                        ((e.getMessage() != null) ? ":" + e.getMessage() : "");
                // we need to try and extract the requestId from the XML if it's not already landed
                requestId = (requestId != null) ? requestId : RestUtils.attemptToExtractFieldFromXML(data, "requestId");
                extractInfo = new ExtractInfo(null, new ServiceResultFailure(e, userMsg, "3000", false, requestId), requestId);
                log.info(userMsg, e);
            } catch (SAXException e) { // bad XML - bad user input
                String userMsg = "XML data format is invalid " +
                        ((e.getMessage() != null) ? ":" + e.getMessage() : "");
                // we need to try and extract the requestId from the XML if it's not already landed
                requestId = (requestId != null) ? requestId : RestUtils.attemptToExtractFieldFromXML(data, "requestId");
                extractInfo = new ExtractInfo(null, new ServiceResultFailure(e, userMsg, "2000", true, requestId), requestId);

                String logMsg = "Bad XML data";
                // Bad XML is logged without the payload unless payload logging is switched on.
                if (DMProperties.getBoolean("lanrarix.service.render.logPayload")) {
                    logMsg += ":" + data;
                }
                log.info(logMsg);
            } catch (ParserConfigurationException e) { // this shouldn't happen
                String userMsg = "Unable to process XML data " +
                        ((e.getMessage() != null) ? ":" + e.getMessage() : "");
                // we need to try and extract the requestId from the XML if it's not already landed
                requestId = (requestId != null) ? requestId : RestUtils.attemptToExtractFieldFromXML(data, "requestId");
                extractInfo = new ExtractInfo(null, new ServiceResultFailure(e, userMsg, "3001", false, requestId), requestId);
                log.info(userMsg, e);
            }
        }
        return extractInfo;
    }

    /**
     * Checks that the given render parameter names are known to the service, unless
     * unknown parameters are to be ignored.
     *
     * @return a failure naming the first unknown parameter and listing the valid ones, or null
     * if all parameters are known or unknown parameters are ignored.
     */
    private static ServiceResultFailure validateUnexpectedParams(Collection<String> paramNames,
                                                                 String requestId,
                                                                 boolean jsonFormat,
                                                                 String ignoreUnkParamsValue,
                                                                 boolean caseSensitiveKeys) {

        // allow unknown parameters to be passed in if requested
        if (RestUtils.isAffirmative(ignoreUnkParamsValue)) {
            // An affirmative ignoreUnknownParams short-circuits the whole check, so any names
            // pass.
            return null;
        }

        // validate the request objects keys are known
        if (paramNames != null) {
            // Stops at the first unknown name; the message lists every valid field in the order
            // RenderRequest.getFields returns them. Example: a parameter tempalteName yields
            // Unknown render parameter: "tempalteName". followed by the quoted valid names, with
            // error code 1001.
            for (final String param : paramNames) {
                if (!RenderRequest.fieldIsKnown(param, caseSensitiveKeys)) {
                    StringBuilder msg = new StringBuilder();
                    msg.append("Unknown render parameter: \"").append(param).append("\". ");
                    msg.append("Valid params:[");
                    Set<String> validParams = RenderRequest.getFields();
                    boolean prependComma = false;
                    for (String validParam : validParams) {
                        if (prependComma) {
                            msg.append(", ");
                        } else {
                            prependComma = true;
                        }
                        msg.append("\"").append(validParam).append("\"");
                    }
                    msg.append(']');
                    return new ServiceResultFailure(null, msg.toString(), "1001", true, requestId);
                }
            }
        }
        // A null name collection or an all-known set of names both yield null.
        return null;
    }

    /**
     * Joins the back half of the key, the current time in milliseconds and a random number from 0
     * up to 10000 with its decimals. Example: key ABCDEF at time 1000 gives something like
     * DEF_1000_4821.77; a null key appears as the text null, as string concatenation prints it.
     */
    protected static String getUniqueRenderId(final String rawAccessKey) {
        return getBackHalfOfAccessKey(rawAccessKey) + "_" + System.currentTimeMillis() + "_" + (Math.random() * 10000);
    }

    /**
     * Keeps the characters from index length/2 onward, so an odd length keeps the longer half:
     * ABCDEFG (length 7) starts at index 3 and gives DEFG.
     */
    private static String getBackHalfOfAccessKey(final String rawAccessKey) {
        if (rawAccessKey == null) {
            return null;
        }
        return rawAccessKey.substring(rawAccessKey.length() / 2);
    }

    // capture only on cloud: when requested, when the requestId has the capture prefix,
    // or when capture is set for the account environment
    private boolean captureRequestConfigured(String rawAccessKey, String requestId) {
        // Always false outside the cloud; inside it any one of the three triggers is enough, and
        // the account check runs last.
        return WebServerContext.isCloud() &&
                (isCaptureRequested() ||
                        (requestId != null && requestId.startsWith(FIELD_REQUEST_ID_COLLECT_RENDER_DATA_PREFIX)) ||
                        isCaptureSetForAccountEnv(rawAccessKey));
    }

    /**
     * A key that matches no environment means no capture rather than an error.
     */
    private boolean isCaptureSetForAccountEnv(String rawAccessKey) {
        final String accessKey = RestUtils.sanitize(rawAccessKey);
        final AccountEnvironment accountEnv = WebServerContext.getAccountEnvironment(accessKey);
        if (accountEnv == null) {
            return false;
        }
        return accountEnv.isCaptureRenderData();
    }

    /**
     * Permission comes from WebServerContext.lanrarixInfrastructureStoragePermitted. The
     * environment passed may be null when the key matches none.
     */
    private boolean captureAllowed(String rawAccessKey) {
        // The sanitized key may match no environment, in which case null is passed to the
        // permission check.
        boolean allowed = false;
        final String accessKey = RestUtils.sanitize(rawAccessKey);
        final AccountEnvironment accountEnv = WebServerContext.getAccountEnvironment(accessKey);

        allowed = WebServerContext.lanrarixInfrastructureStoragePermitted(accountEnv);
        return allowed;
    }

    /**
     * Always false here; being protected, it can be overridden to capture every request.
     */
    protected boolean isCaptureRequested() {
        return false;
    }

    /**
     * Rebuilds the form request as JSON-like text, one quoted string per field, with provider data
     * as a nested object, and stores it with the type text.json. Values only have their double
     * quotes escaped, and a null value is written as the text null between quotes, as
     * StringBuilder prints a null string.
     */
    private void captureRequest(String urid, String serverName, String data,
                                String accessKey,
                                String templateName,
                                String outputName,
                                String storeTo,
                                String outputFormat,
                                String isSystemTemplate,
                                String compressSingleFormat,
                                String billingKey,
                                String devMode,
                                String requestId,
                                String mailSubject,
                                String mailBodyHtml,
                                String mailBodyText,
                                String mailNoZipAttachments,
                                String sourceId,
                                String stylesInText,
                                String passwordProtectString,
                                String pdfArchiveMode,
                                String pdfWatermark,
                                String pdfTagged,
                                String pdfRestrictPassword,
                                String pdfRestrictPrinting,
                                String pdfRestrictEditing,
                                String pdfRestrictCopy,
                                String pdfRestrictAllowAccessibilty,
                                String ignoreUnknownParams,
                                String tags,
                                String streamResultInResponse,
                                ExtraDataInfo providerSpecificData
    ) {
        StringBuilder sb = new StringBuilder();
        sb.append('{');
        sb.append('"').append("accessKey").append("\":\"").append(escapeQuotes(accessKey))
                .append("\",");
        sb
                .append('"').append("templateName").append("\":\"")
                .append(escapeQuotes(templateName)).append("\",");
        sb.append('"').append("outputName").append("\":\"").append(escapeQuotes(outputName)).append("\",");
        sb.append('"').append("storeTo").append("\":\"").append(escapeQuotes(storeTo)).append("\",");
        sb.append('"').append("data").append("\":\"").append(escapeQuotes(data)).append("\",");
        sb.append('"').append("outputFormat").append("\":\"").append(escapeQuotes(outputFormat))
                .append("\",");
        sb.append('"').append("isSystemTemplate").append("\":\"")
                .append(escapeQuotes(isSystemTemplate)).append("\",");
        sb.append('"').append("compressSingleFormat").append("\":\"")
                .append(escapeQuotes(compressSingleFormat)).append("\",");
        sb.append('"').append("billingKey").append("\":\"").append(escapeQuotes(billingKey)).append("\",");
        sb.append('"').append("devMode").append("\":\"").append(escapeQuotes(devMode)).append("\",");
        sb.append('"').append("requestId").append("\":\"").append(escapeQuotes(requestId))
                .append("\",");
        sb.append('"').append("mailSubject").append("\":\"")
                .append(escapeQuotes(mailSubject)).append("\",");
        sb.append('"').append("mailBodyHtml").append("\":\"")
                .append(escapeQuotes(mailBodyHtml)).append("\",");
        sb.append('"').append("mailBodyText").append("\":\"")
                .append(escapeQuotes(mailBodyText)).append("\",");
        sb.append('"').append("mailNoZipAttachments").append("\":\"")
                .append(escapeQuotes(mailNoZipAttachments)).append("\",");
        sb.append('"').append("sourceId").append("\":\"").append(escapeQuotes(sourceId)).append("\",");
        sb.append('"').append("stylesInText").append("\":\"").append(escapeQuotes(stylesInText))
                .append("\",");
        sb.append('"').append("passwordProtect").append("\":\"").append(escapeQuotes(passwordProtectString))
                .append("\",");
        sb.append('"').append("pdfArchiveMode").append("\":\"").append(escapeQuotes(pdfArchiveMode))
                .append("\",");
        sb.append('"').append("pdfWatermark").append("\":\"").append(escapeQuotes(pdfWatermark))
                .append("\",");
        sb.append('"').append("pdfTagged").append("\":\"").append(escapeQuotes(pdfTagged))
                .append("\",");
        sb.append('"').append("pdfRestrictPassword").append("\":\"").append(escapeQuotes(pdfRestrictPassword))
                .append("\",");
        sb.append('"').append("pdfRestrictPrinting").append("\":\"").append(escapeQuotes(pdfRestrictPrinting))
                .append("\",");
        sb.append('"').append("pdfRestrictEditing").append("\":\"").append(escapeQuotes(pdfRestrictEditing))
                .append("\",");
        sb.append('"').append("pdfRestrictCopy").append("\":\"").append(escapeQuotes(pdfRestrictCopy))
                .append("\",");
        sb.append('"').append("pdfRestrictAllowAccessibilty").append("\":\"").append(escapeQuotes(pdfRestrictAllowAccessibilty))
                .append("\",");
        sb.append('"').append("ignoreUnknownParams").append("\":\"").append(escapeQuotes(ignoreUnknownParams))
                .append("\",");
        sb.append('"').append("tags").append("\":\"")
                .append(escapeQuotes(tags)).append("\",");
        sb.append('"').append("streamResultInResponse").append("\":\"")
                .append(escapeQuotes(streamResultInResponse)).append("\",");
        // Provider-specific data is nested under its own key, with the provider id first and each
        // provider form entry after it.
        if (providerSpecificData != null) {
            sb.append('"').append("providerSpecificData").append("\":{");
            sb.append("\"")
                    .append("providerId").append("\":\"")
                    .append(escapeQuotes(providerSpecificData.getProviderId())).append("\",");
            Map<String, String> extraData = providerSpecificData.getFormData();
            if (extraData != null) {
                for (Map.Entry<String, String> e : extraData.entrySet()) {
                    sb.append('"').append((e.getKey())).append("\":\"").append(escapeQuotes(e.getValue())).append("\",");
                }
            }
            sb.append("}");
        }
        sb.append('}');
        // The key is sanitized again before storeCapture looks up the environment for tagging.
        storeCapture(RestUtils.sanitize(accessKey), urid, serverName, sb.toString(), "text.json");
    }

    /**
     * Escapes only double quotes, leaving backslashes and all other characters as they are; null
     * stays null. Example: a"b becomes a\"b.
     */
    private static String escapeQuotes(String data) {
        if (data == null) {
            return null;
        }
        return data.replace("\"", "\\\"");
    }

    /**
     * Stores the JSON body exactly as received.
     */
    private void captureJSONRequest(String accessKey, String urid, String serverName, String request) {
        storeCapture(accessKey, urid, serverName, request, "json");
    }

    /**
     * Stores the XML body exactly as received.
     */
    private void captureXMLRequest(String accessKey, String urid, String serverName, String request) {
        storeCapture(accessKey, urid, serverName, request, "xml");
    }

    /**
     * Uploads the captured text to the capture bucket under render.<envId>.<urid>.<type>, using
     * environment id 1 when the key matches no environment. Example: environment 42, urid
     * DEF_1000_12.5 and type json give render.42.DEF_1000_12.5.json.
     */
    private static void storeCapture(String accessKey, String urid, String serverName,
                                     String request, String type) {
        // get the account environment ID for tagging
        final AccountEnvironment accountEnv = WebServerContext.getAccountEnvironment(accessKey);
        final long accountEnvId = accountEnv != null ? accountEnv.getId() : 1L;
        log.info("capturing data for accountEnvId=" + accountEnvId + " urid=[" + urid + "]");
        File tmpFile = null;
        try {
            // The text goes through a temp file because the upload helper takes a file; the text
            // length is passed along as its size.
            tmpFile = FileUtilities.createTempFile("dmcapture", ".txt");
            FileUtilities.storeToFile(new StringReader(request), tmpFile, request.length());
            final String bucket = ServerProperties.getBucketNameCapture();
            String key = "render." + accountEnvId + "." + urid + "." + type;
            S3Helper.uploadFile(bucket, key, tmpFile, true, false);

            // Notification is on unless the property is set to false. The environment is described
            // as its id plus account and environment names, for example 42 (Sales:Live), or as
            // unknown when the key matched none.
            if (ServiceProperties.getBoolean(PREF_NOTIFY_DATA_CAPTURE, true)) {
                String accountEnvNiceName = "unknown";
                if (accountEnv != null) {
                    Account account = WebServerContext.getAccount(accountEnv.getAccountId());
                    String accountName = (account == null) ? "" : account.getName() + ":";
                    accountEnvNiceName = accountEnvId + " (" + accountName + accountEnv.getName() + ")";
                }
                ServicesNotificationUtils.sendInternalNotification(
                        PREF_ADMIN_NOTIFY_EMAIL, "techadmin@notify.example",
                        "Lanrarix User Created Data Capture",
                        "Hello Support.\n\n" +
                                "User " + accountEnvNiceName + " created a data capture which has been stored in the S3 capture bucket.\n\n" +
                                "Unique Identifier: [" + urid + "]" +
                                "\n\nRegards,\nLanrarix" +
                                " Cloud Services",
                        null
                );
            }
        } catch (Exception e) {
            // Any failure, including upload or notification, is logged and swallowed so a capture
            // problem does not fail the request; the temp file is deleted here.
            log.error("Unable to capture data for uid=[" + urid + "]", e);
            if (tmpFile != null) {
                FileUtilities.delete(tmpFile);
            }
        }
    }

    /**
     * Cloud-only: logs the data length, the content-length header and the X-Lanrarix-Payload-Size
     * header, then hands everything to RenderStatsCollector. A key that matches no environment is
     * attributed to AccountEnvironment.DUMMY_ACCOUNT_ENV, so the call is still counted.
     */
    private static void captureClientInfoAndStats(final String accessKey, final HttpHeaders headers, final HttpServletRequest request,
                                                  final String data, final PayloadType payloadType,
                                                  final ExtraDataInfo providerSpecificData) {
        if (!WebServerContext.isCloud()) {
            return;
        }
        // Length in characters of the data string, which can differ from the byte sizes in the
        // headers.
        final long dataSize = data == null ? 0 : data.length();
        // content-length comes from the servlet request, while the payload-size header is read
        // through the JAX-RS headers; an absent or non-numeric content-length counts as 0.
        final long statedPayloadSize = getLong("content-length", request.getHeader(
                "content-length"));
        final Long rawPayloadSize = RestUtils.getLongFromHeader(headers, "X-Lanrarix-Payload-Size");
        log.info("render data size:" + dataSize + ", request raw size:" + rawPayloadSize + ", request stated size:" + statedPayloadSize);

        AccountEnvironment accountEnv = WebServerContext.getAccountEnvironment(accessKey);
        if (accountEnv == null) {
            accountEnv = AccountEnvironment.DUMMY_ACCOUNT_ENV;
        }
        RenderStatsCollector.captureClientStats(accountEnv, headers, request, data, payloadType, providerSpecificData);
    }

    /**
     * Empty or null values give 0 silently; non-numeric values also give 0 but log an error naming
     * the key. Example: "12a" logs and returns 0, while "512" returns 512.
     */
    private static long getLong(String key, final String val) {
        if (StringUtilities.isEmpty(val)) {
            return 0;
        } else {
            try {
                return Long.valueOf(val);
            } catch (NumberFormatException e) {
                log.error("Unable to get long value for key [" + key + "], value was [" +
                        val + "]");
            }
        }
        return 0;
    }

    /**
     * Hook for pulling provider-specific data from a multipart request; returning null, as here,
     * means none, and the render then uses only the posted fields.
     */
    protected ExtraDataInfo extractProviderSpecificData(final FormDataMultiPart formData) {
        return null;
    }

    /**
     * Url-encoded counterpart of the hook; unlike the multipart one it may throw
     * ExtraDataInfoException, which the url-encoded render turns into a 400 JSON reply.
     */
    protected ExtraDataInfo extractProviderSpecificData(final MultivaluedMap<String, String> formData)
            throws ExtraDataInfoException {
        return null;
    }
}
