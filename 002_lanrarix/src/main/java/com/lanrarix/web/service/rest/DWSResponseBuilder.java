/*
 * Collects the fields of a REST service reply through chained setters, then turns them into a
 * JAX-RS Response whose body is JSON, XML or HTML depending on the requested media type. The
 * status must be set before build or buildResponseToFile runs, because each body builder reads it
 * to work out the succeeded flag. When an entity is set, build returns it as the body and ignores
 * all the other fields. buildResponseToFile writes the same JSON or XML body to disk and splices a
 * base64 copy of a rendered file in just before the body's final closing brace or tag.
 * recordAnyErrors can be chained before building to log non-OK replies against an account, and the
 * public static NestedDetails helpers convert trees of details into JSON recursively.
 */
package com.lanrarix.web.service.rest;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.service.account.error.AccountEnvironmentErrorManager;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.init.ServerProperties;
import com.lanrarix.web.service.rest.render.webhook.RenderWebHookResults;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;
import javax.ws.rs.core.Response.Status;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * Builds a response to calls to the REST service in XML, JSON or HTML format.
 */
public class DWSResponseBuilder {

    /**
     * Used to log failures when the template structure, job status or webhook results cannot be
     * turned into output, and when an account environment cannot be found for an access key.
     */
    private static final Logger log = LogManager.getLogger(DWSResponseBuilder.class);

    /**
     * Name of the server header that addStandardHeaders adds to every response built here, and to
     * any builder passed in by other callers; its value is the services version name.
     */
    public static final String FIELD_HEADER_X_LANRARIX_SVR = "X-Lanrarix-Server";

    // --------------------------------------------------------------------------
    //
    // Fields/keys used in response
    //
    // --------------------------------------------------------------------------
    private static final String KEY_SUCCEEDED = "succeeded";
    /**
     * These keys serve as JSON property names, as XML attribute or element names, and as
     * first-column labels in the HTML tables, so renaming one changes all three formats.
     */
    private static final String KEY_SHORT_MSG = "shortMsg";
    private static final String KEY_LONG_MSG = "longMsg";
    private static final String KEY_ACCESS_KEY = "accessKey";
    private static final String KEY_PUBLIC_ID = "publicId";
    private static final String KEY_TEMPLATE_LIST = "templateList";

    /**
     * This flag is written as the string "true" or "false", and only when a template list is set.
     */
    private static final String KEY_TEMPLATE_LIST_INCONSISTENT_ITEMS_REMOVED = "templateListStale";

    /**
     * Written only alongside a template list; a null token is left out of the output.
     */
    private static final String KEY_NEXT_PAGE_TOKEN = "nextPageToken";
    private static final String KEY_TEMPLATE_DETAILS = "templateDetails";
    private static final String KEY_IMAGE_DETAILS = "imageDetails";
    private static final String KEY_TEMPLATE_STRUCTURE = "templateStructure";
    private static final String KEY_TEMPLATE_SAMPLE_DATA = "templateSampleData";
    private static final String KEY_STORED_FILE_LIST_INCONSISTENT_ITEMS_REMOVED = "storedFileListStale";
    private static final String KEY_STORED_FILE_LIST = "storedFileList";
    private static final String KEY_IMAGE_LIST_INCONSISTENT_ITEMS_REMOVED = "imageListStale";
    private static final String KEY_IMAGE_LIST = "imageList";
    private static final String KEY_ADMIN_AUTH = "adminAuth";
    private static final String KEY_REQUEST_ID = "requestId";
    private static final String KEY_DELETED_COUNT = "deletedCount";

    private static final String KEY_SYNC_SUMMARY = "syncSummary";
    private static final String KEY_JOB_STATUS = "jobStatus";
    private static final String KEY_RENDER_TAGS = "renderTags";
    private static final String KEY_RESULT_FILE = "resultFile";
    private static final String KEY_PICKUP_DOCUMENTS = "pickupDocuments";
    /**
     * The webhook results object is converted through org.json's bean constructor, so its getters
     * decide which properties appear under this key.
     */
    private static final String KEY_WEBHOOK_RESULTS = "webHooks";

    /**
     * buildXMLBody always appends this tag last, and buildResponseToFile looks for its last
     * occurrence to place the result file just in front of it.
     */
    private static final String XML_RESPONSE_CLOSE = "</response>";

    /**
     * Response fields
     */
    private String shortMsg, longMsg;
    /**
     * Every field stays null, false or 0 until its setter is called, and the body builders skip
     * null values, so an unset field is left out rather than written as null.
     */
    private String accessKey;
    private String publicId;
    private boolean templateListHasInconsistentItemsRemoved;
    private String nextPageToken;
    /**
     * In JSON each map becomes one object, in XML one self-closing template element with the map
     * entries as attributes, and in HTML one table row whose columns are the union of all keys.
     */
    private List<Map<String, String>> templateList;
    private Map<String, String> templateDetails;
    private Map<String, String> imageDetails;
    private String templateStructure;
    private String templateSampleData;
    private boolean storedFileListHasInconsistentItemsRemoved;
    private List<Map<String, String>> storedFileList;
    private boolean imageListHasInconsistentItemsRemoved;
    private List<Map<String, String>> imageList;
    /**
     * Rendered recursively: as nested objects in JSON, as nested elements in XML, and as nested
     * tables in HTML.
     */
    private NestedDetails syncSummary;
    /**
     * Kept as a live JSONObject and inserted as-is into JSON output, while XML and HTML use its
     * string form.
     */
    private JSONObject jobStatus;
    /**
     * When non-null, build sends this object as the body unchanged and renders none of the other
     * fields; entityOverride and entityExtended both write here, so the last call wins.
     */
    private Object entity;
    private List<NestedDetails> renderTagStats;
    /**
     * When getList() is non-null, the list entries are rendered; otherwise this single details
     * object is rendered as the only entry.
     */
    private NestedDetails pickupDocuments;
    private RenderWebHookResults webHookResults;

    /**
     * Required by build, which throws IllegalStateException if it is null; succeeded is true only
     * when this equals OK.
     */
    private Status status;
    private String requestId;
    /**
     * Boxed so that "never set" (null) can be told apart from false; the key is written only after
     * adminAuth has been called.
     */
    private Boolean adminAuth;
    /**
     * Written only when greater than zero, so a count of 0 looks the same as an unset count.
     */
    private int deletedCount;

    /**
     * Each row is read as [name, value], so only indexes 0 and 1 are used; build applies these
     * after the requestId and standard headers.
     */
    private String[][] extraResponseHeaders;

    /**
     * HTTP status (eg. 200)
     */
    public DWSResponseBuilder status(Response.Status status) {
        this.status = status;
        return this;
    }

    /**
     * A short message describing the success or failure of the request
     */
    public DWSResponseBuilder shortMsg(String msg) {
        this.shortMsg = msg;
        return this;
    }

    /**
     * A longer more descriptive message describing the success or failure of the request
     */
    public DWSResponseBuilder longMsg(String msg) {
        this.longMsg = msg;
        return this;
    }

    /**
     * A counter of number of entities deleted
     */
    public DWSResponseBuilder deletedCount(int count) {
        // Zero or negative counts are not written to any body format.
        this.deletedCount = count;
        return this;
    }

    /**
     * The access key of the user who made the request
     */
    public DWSResponseBuilder accessKey(String accessKey) {
        this.accessKey = accessKey;
        return this;
    }

    /**
     * The id for the account used in the admin website
     */
    public DWSResponseBuilder publicId(String publicId) {
        this.publicId = publicId;
        return this;
    }

    /**
     * for list requests. Returns a list of templates
     */
    public DWSResponseBuilder templateList(List<Map<String, String>> templateList) {
        this.templateList = templateList;
        return this;
    }

    /**
     * Has an effect only when templateList is also set, because every body builder writes this
     * flag inside the template-list branch.
     */
    public DWSResponseBuilder templateListHasInconsistentItemsRemoved(boolean hasInconsistentItemsRemoved) {
        this.templateListHasInconsistentItemsRemoved = hasInconsistentItemsRemoved;
        return this;
    }

    /**
     * for list requests. Returns a token which can be used to continue a list request over multiple requests
     */
    public DWSResponseBuilder nextPageToken(String nextPageToken) {
        // Written only when a template list is present, in JSON and XML as a property or
        // attribute, and in HTML as a row.
        this.nextPageToken = nextPageToken;
        return this;
    }

    /**
     * If the call was for a single template then this specifies a map of attributes
     */
    public DWSResponseBuilder templateDetails(Map<String, String> templateDetails) {
        this.templateDetails = templateDetails;
        return this;
    }

    /**
     * If the call was for a single image then this specifies a map of attributes
     */
    public DWSResponseBuilder imageDetails(Map<String, String> imageDetails) {
        this.imageDetails = imageDetails;
        return this;
    }

    /**
     * For JSON output the string must parse as a JSON array, for example "[{...}]"; anything else,
     * including a JSON object, is logged and the key is left out.
     */
    public DWSResponseBuilder templateStructure(String templateStructure) {
        this.templateStructure = templateStructure;
        return this;
    }

    /**
     * Passed through to JSON as a plain string value, without parsing.
     */
    public DWSResponseBuilder templateSampleData(String templateSampleData) {
        this.templateSampleData = templateSampleData;
        return this;
    }

    public DWSResponseBuilder storedFileList(List<Map<String, String>> storedFileList) {
        this.storedFileList = storedFileList;
        return this;
    }

    public DWSResponseBuilder storedFileListHasInconsistentItemsRemoved(boolean hasInconsistentItemsRemoved) {
        this.storedFileListHasInconsistentItemsRemoved = hasInconsistentItemsRemoved;
        return this;
    }

    public DWSResponseBuilder imageList(List<Map<String, String>> imageList) {
        this.imageList = imageList;
        return this;
    }

    public DWSResponseBuilder imageListHasInconsistentItemsRemoved(boolean hasInconsistentItemsRemoved) {
        this.imageListHasInconsistentItemsRemoved = hasInconsistentItemsRemoved;
        return this;
    }

    public DWSResponseBuilder requestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    /**
     * The primitive is autoboxed into the Boolean field, so once this has been called adminAuth is
     * written even when it is false.
     */
    public DWSResponseBuilder adminAuth(boolean adminAuth) {
        this.adminAuth = adminAuth;
        return this;
    }

    public DWSResponseBuilder syncResourcesSummary(NestedDetails details) {
        this.syncSummary = details;
        return this;
    }

    /**
     * In JSON this becomes a nested object, while HTML gets its toString text escaped into a table
     * row.
     */
    public DWSResponseBuilder jobStatus(JSONObject jobStatus) {
        this.jobStatus = jobStatus;
        return this;
    }

    /**
     * Allows any supplementary HTTP headers to be added. These are specified as an array of pairs, each holding the
     * name and value of an HTTP header.
     */
    public DWSResponseBuilder extraHeaders(String[][] headers) {
        // A pair whose name is Content-Type in any letter case replaces the content type set from
        // the media type instead of adding a second value.
        this.extraResponseHeaders = headers;
        return this;
    }

    /**
     * Statistics on usage of render tags during a render.
     */
    public DWSResponseBuilder renderTagsStats(List<NestedDetails> stats) {
        this.renderTagStats = stats;
        return this;
    }

    /**
     * Details of the pickup documents to include in the response.
     */
    public DWSResponseBuilder pickupDocuments(NestedDetails documentResults) {
        this.pickupDocuments = documentResults;
        return this;
    }

    public DWSResponseBuilder webHookResults(RenderWebHookResults results) {
        this.webHookResults = results;
        return this;
    }

    /**
     * Use this method to override the body of the response. If specified the entity will be returned instead of the
     * main response body
     */
    public DWSResponseBuilder entityOverride(Object entity) {
        // Shares the entity field with entityExtended, so the later of the two calls decides the
        // body.
        this.entity = entity;
        return this;
    }

    /**
     * Use this method to provide the entity body as an extension of DWSResponseBaseEntity. If specified the entity
     * will be returned instead of the main response body
     */
    public DWSResponseBuilder entityExtended(DWSResponseBaseEntity entity) {
        this.entity = entity;
        return this;
    }

    /**
     * Convenience to build as JSON
     */
    public Response buildJSON() {
        // Always builds the JSON body, unless an entity has been set.
        return build(MediaType.APPLICATION_JSON_TYPE);
    }

    /**
     * Assembles a JSONObject in a fixed order: succeeded as a real boolean, then scalar strings,
     * lists, details and nested structures; almost every other scalar, including counts and flags,
     * goes in as a string, and the object is returned in compact toString form.
     */
    private String buildJSONBody() {
        JSONObject json = new JSONObject();
        try {
            // Only exactly 200 OK counts as success, so 201 CREATED or 204 NO_CONTENT give
            // succeeded=false; the status must not be null here.
            json.put(KEY_SUCCEEDED, (status.equals(Status.OK)));
        } catch (JSONException e) {
            /* nowt */
        }
        put(json, KEY_SHORT_MSG, shortMsg);
        put(json, KEY_LONG_MSG, longMsg);
        put(json, KEY_ACCESS_KEY, accessKey);
        put(json, KEY_PUBLIC_ID, publicId);

        if (templateList != null) {
            // The flag is a string such as "false" and not a JSON boolean, which keeps it in line
            // with the XML and HTML outputs.
            put(json, KEY_TEMPLATE_LIST_INCONSISTENT_ITEMS_REMOVED, String.valueOf(this.templateListHasInconsistentItemsRemoved));
            put(json, KEY_NEXT_PAGE_TOKEN, nextPageToken);
            JSONArray array = new JSONArray();
            // Each map is copied entry by entry; entries with null values are dropped by put, so
            // one template can have fewer keys than another.
            for (Map<String, String> template : templateList) {
                JSONObject jsonTemplate = new JSONObject();
                for (Map.Entry<String, String> entry : template.entrySet()) {
                    put(jsonTemplate, entry.getKey(), entry.getValue());
                }
                array.put(jsonTemplate);
            }
            put(json, KEY_TEMPLATE_LIST, array);
        }

        if (templateDetails != null) {
            JSONObject jsonTemplate = new JSONObject();
            for (Map.Entry<String, String> entry : templateDetails.entrySet()) {
                put(jsonTemplate, entry.getKey(), entry.getValue());
            }
            put(json, KEY_TEMPLATE_DETAILS, jsonTemplate);
        }

        if (imageDetails != null) {
            JSONObject jsonImage = new JSONObject();
            for (Map.Entry<String, String> entry : imageDetails.entrySet()) {
                put(jsonImage, entry.getKey(), entry.getValue());
            }
            put(json, KEY_IMAGE_DETAILS, jsonImage);
        }

        if (this.templateStructure != null) {
            try {
                // Parsing can throw JSONException, for example on an object "{...}" or on text
                // that is not JSON; the catch logs both the error and the raw data and carries on
                // with the rest of the body.
                JSONArray templateStructureData = new JSONArray(this.templateStructure);
                put(json, KEY_TEMPLATE_STRUCTURE, templateStructureData);
            } catch (JSONException e) {
                log.error("Unable to return template structure info in JSON", e);
                log.error("The data was [" + templateStructure + "]");
            }
        }

        if (this.templateSampleData != null) {
            // just return raw data
            put(json, KEY_TEMPLATE_SAMPLE_DATA, templateSampleData);
        }
        if (storedFileList != null) {
            put(json, KEY_STORED_FILE_LIST_INCONSISTENT_ITEMS_REMOVED, String.valueOf(this.storedFileListHasInconsistentItemsRemoved));
            JSONArray array = new JSONArray();
            for (Map<String, String> storedFile : storedFileList) {
                JSONObject jsonStoredFile = new JSONObject();
                for (Map.Entry<String, String> entry : storedFile.entrySet()) {
                    put(jsonStoredFile, entry.getKey(), entry.getValue());
                }
                array.put(jsonStoredFile);
            }
            put(json, KEY_STORED_FILE_LIST, array);
        }
        if (imageList != null) {
            put(json, KEY_IMAGE_LIST_INCONSISTENT_ITEMS_REMOVED, String.valueOf(this.imageListHasInconsistentItemsRemoved));
            JSONArray array = new JSONArray();
            for (Map<String, String> image : imageList) {
                JSONObject jsonImage = new JSONObject();
                for (Map.Entry<String, String> entry : image.entrySet()) {
                    put(jsonImage, entry.getKey(), entry.getValue());
                }
                array.put(jsonImage);
            }
            put(json, KEY_IMAGE_LIST, array);
        }

        // Written whenever it is non-null, whatever the status, so failed replies also carry the
        // request id.
        put(json, KEY_REQUEST_ID, requestId);
        if (adminAuth != null) {
            put(json, KEY_ADMIN_AUTH, String.valueOf(adminAuth));
        }

        if (deletedCount > 0) {
            put(json, KEY_DELETED_COUNT, String.valueOf(deletedCount));
        }
        if (syncSummary != null) {
            JSONObject summary = new JSONObject();
            // The summary's key/value pairs, sub-details and sub-lists are flattened into a fresh
            // object, which is stored under syncSummary.
            nestedDetailsToJsonObject(syncSummary, summary);
            put(json, KEY_SYNC_SUMMARY, summary);
        }

        if (jobStatus != null) {
            // The same JSONObject instance is inserted, not a copy.
            put(json, KEY_JOB_STATUS, jobStatus);
        }

        // Each stats entry becomes one object in an array, in list order.
        if (renderTagStats != null) {
            JSONArray summary = new JSONArray();
            for (NestedDetails item : renderTagStats) {
                JSONObject obj = new JSONObject();
                nestedDetailsToJsonObject(item, obj);
                summary.put(obj);
            }
            put(json, KEY_RENDER_TAGS, summary);
        }

        if (pickupDocuments != null) {
            // With a list, each entry becomes one object in the pickupDocuments array; without a
            // list, the single details object is wrapped in a one-element array, so clients see an
            // array in both cases.
            if (pickupDocuments.getList() != null) {
                nestedDetailsToJsonObject(pickupDocuments.getList(), json, KEY_PICKUP_DOCUMENTS);
            } else {
                JSONArray pickups = new JSONArray();
                JSONObject obj = new JSONObject();
                nestedDetailsToJsonObject(pickupDocuments, obj);
                pickups.put(obj);
                put(json, KEY_PICKUP_DOCUMENTS, pickups);
            }
        }

        if (webHookResults != null) {
            // The JSONObject bean constructor reflects the results object's public getters into
            // properties.
            put(json, KEY_WEBHOOK_RESULTS, new JSONObject(webHookResults));
        }

        // buildResponseToFile depends on the last '}' of this string being the closing brace of
        // this top-level object.
        return json.toString();
    }

    /**
     * Builds a table of the scalar fields, then one heading and table per list or details map, and
     * finally wraps everything in an html/body document that declares UTF-8.
     */
    private String buildHTMLBody() {

        StringBuilder sb = new StringBuilder();

        sb.append("<h1>response</h1>\n");
        sb.append("<table>\n");

        // Uses the same rule as the JSON body: true only for 200 OK.
        tdput(sb, KEY_SUCCEEDED, String.valueOf(status.equals(Status.OK)));
        tdput(sb, KEY_SHORT_MSG, shortMsg);
        tdput(sb, KEY_LONG_MSG, longMsg);
        tdput(sb, KEY_ACCESS_KEY, accessKey);
        tdput(sb, KEY_PUBLIC_ID, publicId);
        tdput(sb, KEY_REQUEST_ID, requestId);
        if (adminAuth != null) {
            tdput(sb, KEY_ADMIN_AUTH, String.valueOf(adminAuth));
        }
        if (templateList != null) {
            tdput(sb, KEY_TEMPLATE_LIST_INCONSISTENT_ITEMS_REMOVED, String.valueOf(this.templateListHasInconsistentItemsRemoved));
            tdput(sb, KEY_NEXT_PAGE_TOKEN, nextPageToken);
        }
        if (storedFileList != null) {
            tdput(sb, KEY_STORED_FILE_LIST_INCONSISTENT_ITEMS_REMOVED, String.valueOf(this.storedFileListHasInconsistentItemsRemoved));
        }
        if (imageList != null) {
            tdput(sb, KEY_IMAGE_LIST_INCONSISTENT_ITEMS_REMOVED, String.valueOf(this.imageListHasInconsistentItemsRemoved));
        }
        if (deletedCount > 0) {
            tdput(sb, KEY_DELETED_COUNT, String.valueOf(deletedCount));
        }

        sb.append("</tr></table>");

        if (templateList != null) {
            sb.append("<h1>").append(KEY_TEMPLATE_LIST).append("</h1>");
            sb.append("<table>");
            // Gathers the union of keys across all templates in first-seen order so that every row
            // has the same columns; for example, templates with keys {a,b} and {b,c} give headings
            // a, b, c.
            Set<String> headings = new LinkedHashSet<>();

            for (Map<String, String> template : templateList) {
                for (String key : template.keySet()) {
                    headings.add(key);
                }
            }

            sb.append("<tr>");
            for (String heading : headings) {
                // Headings are appended without escaping; only the cell values pass through
                // escapeParsedXmlChars.
                sb.append("<th>").append(heading).append("</th>");
            }
            sb.append("</tr>");

            for (Map<String, String> template : templateList) {
                sb.append("<tr>");
                for (String heading : headings) {
                    sb.append("<td>").append(StringUtilities.escapeParsedXmlChars(template.get(heading))).append("</td>");
                }
                sb.append("</tr>\n");
            }
            sb.append("</table>");
        }

        if (templateDetails != null) {
            sb.append("<h1>").append(KEY_TEMPLATE_DETAILS).append("</h1>");
            sb.append("<table>");
            for (Map.Entry<String, String> entry : templateDetails.entrySet()) {
                // Keys are written raw and values are escaped, one row for each attribute.
                sb.append("<tr><td>").append(entry.getKey()).append("</td><td>").append(StringUtilities.escapeParsedXmlChars(entry.getValue())).append("</td></tr>");
            }
            sb.append("</table>");
        }

        if (imageDetails != null) {
            sb.append("<h1>").append(KEY_IMAGE_DETAILS).append("</h1>");
            sb.append("<table>");
            for (Map.Entry<String, String> entry : imageDetails.entrySet()) {
                sb.append("<tr><td>").append(entry.getKey()).append("</td><td>").append(StringUtilities.escapeParsedXmlChars(entry.getValue())).append("</td></tr>");
            }
            sb.append("</table>");
        }

        if (this.templateStructure != null) {
            // FIXME: handle templateStructure for HTML response
        }

        if (this.templateSampleData != null) {
            // FIXME: handle templateSampleData for HTML response
        }

        if (storedFileList != null) {
            sb.append("<h1>").append(KEY_STORED_FILE_LIST).append("</h1>");
            sb.append("<table>");
            for (Map<String, String> storedFile : storedFileList) {
                for (Map.Entry<String, String> entry : storedFile.entrySet()) {
                    sb.append("<tr><td>").append(entry.getKey()).append("</td><td>").append(StringUtilities.escapeParsedXmlChars(entry.getValue())).append("</td></tr>");
                }
                // Each stored file is shown as several key/value rows, so this blank full-width
                // row separates one file from the next.
                sb.append("<tr><td colspan=\"2\">&nbsp;</td></tr>");
            }
            sb.append("</table>");
        }

        if (imageList != null) {
            sb.append("<h1>").append(KEY_IMAGE_LIST).append("</h1>");
            sb.append("<table>");
            for (Map<String, String> image : imageList) {
                for (Map.Entry<String, String> entry : image.entrySet()) {
                    sb.append("<tr><td>").append(entry.getKey()).append("</td><td>").append(StringUtilities.escapeParsedXmlChars(entry.getValue())).append("</td></tr>");
                }
                // The spacer row works as in the stored-file table, separating one image's rows
                // from the next image's rows.
                sb.append("<tr><td colspan=\"2\">&nbsp;</td></tr>");
            }
            sb.append("</table>");
        }

        if (syncSummary != null) {
            // Renders the summary as a bold heading followed by nested tables for its sub-details.
            nestedDetailsToHTML(syncSummary, KEY_SYNC_SUMMARY, sb);
        }
        if (jobStatus != null) {
            // The job status JSON text is escaped and added as a key/value row.
            tdput(sb, KEY_JOB_STATUS, jobStatus.toString());
        }
        if (renderTagStats != null) {
            // FIXME: handle renderTagStats for HTML response
        }
        if (pickupDocuments != null) {
            // FIXME: handle pickupDocuments for HTML response
        }

        if (webHookResults != null) {
            // FIXME: handle webHookResults for HTML response
        }

        // The document prefix is inserted at position 0 only after the body is complete, which
        // copies the whole buffer once.
        sb.insert(0, "<html><head><meta charset=\"UTF-8\"></head><body>");
        sb.append("</body></html>");

        return sb.toString();
    }

    /**
     * Adds one table row with the key written raw and the value escaped; a null value adds
     * nothing, which is how unset fields are left out of HTML.
     */
    private static void tdput(StringBuilder sb, String key, String val) {
        if (val != null) {
            sb.append("<tr><td>")
                    .append(key)
                    .append("</td><td>")
                    .append(StringUtilities.escapeParsedXmlChars(val))
                    .append("</td></tr>\n");

        }
    }

    /**
     * Converts a set of nested details as a JSON object.
     *
     * @param details nested details to convert
     * @param addTo   JSON object to append nested details to
     */
    public static void nestedDetailsToJsonObject(NestedDetails details, JSONObject addTo) {
        // Merges details into addTo recursively: key/value pairs become strings, sub-details
        // become nested objects, and sub-lists become arrays of objects. For example, pairs
        // {count:"3"} with sub-detail a={x:"1"} give {"count":"3","a":{"x":"1"}}. When a key is
        // repeated, the later put replaces the earlier value.
        if (details == null) {
            return;
        }
        // getKVPairs is iterated without a null check, so it must return a map, even if that map
        // is empty.
        for (Map.Entry<String, String> entry : details.getKVPairs().entrySet()) {
            put(addTo, entry.getKey(), entry.getValue());
        }
        if (details.getSubDetails() != null) {
            for (Map.Entry<String, NestedDetails> entry : details.getSubDetails().entrySet()) {
                JSONObject obj = new JSONObject();
                nestedDetailsToJsonObject(entry.getValue(), obj);
                put(addTo, entry.getKey(), obj);
            }
        }
        if (details.getSubLists() != null) {
            for (Map.Entry<String, List<NestedDetails>> entry : details.getSubLists().entrySet()) {
                JSONArray array = new JSONArray();
                for (NestedDetails sublistEntry : entry.getValue()) {
                    // Each sub-list entry is wrapped in its own new object by the JSONArray
                    // overload.
                    nestedDetailsToJsonObject(sublistEntry, array);
                }
                put(addTo, entry.getKey(), array);
            }
        }
    }

    /**
     * Converts one details object into a new JSONObject and appends it; null details add nothing,
     * so the array never gets a null element.
     */
    public static void nestedDetailsToJsonObject(NestedDetails details, JSONArray addTo) {
        if (details == null) {
            return;
        }
        JSONObject newObj = new JSONObject();
        nestedDetailsToJsonObject(details, newObj);
        addTo.put(newObj);
    }

    /**
     * A null list leaves addTo unchanged, while an empty list writes an empty array under the key.
     */
    public static void nestedDetailsToJsonObject(List<NestedDetails> details, JSONObject addTo, String key) {
        if (details == null) {
            return;
        }
        JSONArray jsonArray = new JSONArray();
        for (NestedDetails detail : details) {
            nestedDetailsToJsonObject(detail, jsonArray);
        }
        put(addTo, key, jsonArray);
    }

    /**
     * Writes the response to the output file with the rendered file embedded as base64 content.
     */
    public void buildResponseToFile(MediaType mediaType, File outputFile, File renderedFile) throws IOException {

        // Splits the body at insertionIndex, writes the part before it, adds a resultFile entry
        // holding the base64 text, then writes the remainder. For the JSON body
        // {"succeeded":true}, the last '}' is at index 17, so the file holds {"succeeded":true,
        // then ,"resultFile":" followed by the base64 text, then " and finally }.
        String body;
        int insertionIndex;
        if (MediaType.APPLICATION_XML_TYPE.equals(mediaType)) {
            body = buildXMLBody();
            // The XML body ends with </response>, so the index points at its '<' and the result
            // becomes the root element's last child.
            insertionIndex = body.lastIndexOf(XML_RESPONSE_CLOSE);
        } else {
            body = buildJSONBody();
            insertionIndex = body.lastIndexOf('}');
        }

        // FileWriter encodes with the platform default charset.
        Writer w = new FileWriter(outputFile);

        File base64Result = null;
        try {
            // Writes characters 0 up to but not including insertionIndex.
            w.write(body, 0, insertionIndex);

            // The base64 text is written to a temporary file so that streamOut can append it
            // straight onto the output; the finally block deletes that temporary file.
            base64Result = FileUtilities.createTempFile("dmResult", ".b64");
            FileUtilities.toBase64(renderedFile, base64Result);

            if (MediaType.APPLICATION_XML_TYPE.equals(mediaType)) {
                // XML requires an open and close tag rather than the simple tag
                w.write("<");
                w.write(KEY_RESULT_FILE);
                w.write(">");
                // The writer must be closed, which flushes it, before streamOut appends to the
                // same file; otherwise buffered text could end up after the base64 content.
                w.close();

                // then append the base64
                FileUtilities.streamOut(base64Result, outputFile, true);
                // Reopened in append mode so that the closing tag follows the base64 text already
                // in the file.
                w = new FileWriter(outputFile, true);
                w.write("</");
                w.write(KEY_RESULT_FILE);
                w.write(">");
            } else {
                // JSON
                // then a comma and call the new property
                w.write(",\"");
                w.write(KEY_RESULT_FILE);
                w.write("\":\"");
                w.close();

                // then append the base64
                FileUtilities.streamOut(base64Result, outputFile, true);
                w = new FileWriter(outputFile, true);
                w.write("\"");
            }
            // add back the closing tag etc
            w.write(body, insertionIndex, body.length() - insertionIndex);

        } finally {
            // Closes whichever writer instance is currently open and removes the temporary file
            // even when a step fails; base64Result is still null if creating the temporary file
            // threw.
            FileUtilities.close(w);
            FileUtilities.delete(base64Result);
        }
    }


    /**
     * Builds and returns a response in JSON, XML or HTML format depending on the media type requested. If no or
     * unknown media type is requested then JSON is used.
     */
    public Response build(MediaType mediaType) {

        // Checked first because every body builder dereferences the status.
        if (status == null) {
            throw new IllegalStateException("Status must be set");
        }

        Object body;

        // When an entity is set, the caller's mediaType is used as it is, even when it is null.
        if (entity == null) {
            // MediaType.equals compares parameters too, so for example
            // application/xml;charset=UTF-8 does not match here and falls through to JSON.
            if (MediaType.APPLICATION_XML_TYPE.equals(mediaType)) {
                body = buildXMLBody();
            } else if (MediaType.TEXT_HTML_TYPE.equals(mediaType)) {
                body = buildHTMLBody();
            } else {
                body = buildJSONBody();
                // Any type other than XML or HTML, including null, gets a JSON body, and the
                // declared type is switched to match it.
                mediaType = MediaType.APPLICATION_JSON_TYPE; // override return type to JSON
            }
        } else {
            body = this.entity;
        }

        ResponseBuilder builder = Response.status(status).entity(body);
        builder.type(mediaType);
        if (requestId != null) {
            // The request id is sent both as this header and inside the body.
            builder.header("requestId", requestId);
        }
        // The standard header is added before the caller's extra headers.
        addStandardHeaders(builder);

        if (this.extraResponseHeaders != null) {
            for (int i = 0; i < extraResponseHeaders.length; i++) {
                // The name is compared in lower case; under JAX-RS, header(name, null) removes the
                // earlier values, so the extra Content-Type replaces the one set from the media
                // type. Other repeated names get several values.
                if ("content-type".equals(extraResponseHeaders[i][0].toLowerCase())) {
                    builder.header(extraResponseHeaders[i][0], null);
                }
                builder.header(extraResponseHeaders[i][0], extraResponseHeaders[i][1]);
            }
        }
        return builder.build();
    }

    /**
     * Helper method to add on standard servername header to response builders
     */
    public static ResponseBuilder addStandardHeaders(ResponseBuilder responseBuilder) {
        // Adds the server header with the version name from ServerProperties and returns the same
        // builder, so calls can be chained.
        responseBuilder.header(FIELD_HEADER_X_LANRARIX_SVR, ServerProperties.getServicesVersionName());
        return responseBuilder;
    }

    /**
     * For cloud deployments, records any error in this response against the account of the given access key. NoOp
     * otherwise.
     *
     * @return this builder for chained calls
     */
    public DWSResponseBuilder recordAnyErrors(String accessKey,
                                              ApplicationArea appArea,
                                              String uniqueId) {
        // Outside cloud deployments nothing is looked up or recorded. A null access key, or one
        // with no account environment (which is also logged), falls back to the environment found
        // under a fixed placeholder key.
        if (WebServerContext.isCloud()) {

            AccountEnvironment accountEnvironment = null;
            if (accessKey == null) {
                accountEnvironment = WebServerContext.getAccountEnvironment("dummyAccessKey");
            }else{
                accountEnvironment = WebServerContext.getAccountEnvironment(accessKey);
                if(accountEnvironment == null){
                    log.error("Unable to get account environment for accessKey [" + accessKey + "] to record an error.  Area=" + appArea);
                    accountEnvironment = WebServerContext.getAccountEnvironment("dummyAccessKey");
                }
            }

            // If even the fallback lookup returns null, nothing is recorded and the builder comes
            // back unchanged.
            if (accountEnvironment != null) {
                return recordAnyErrors(accountEnvironment, appArea, uniqueId);
            }
        }

        return this;
    }

    /**
     * Records the details of this response as an error when the status is not OK.
     *
     * @return this builder for chained calls
     */
    public DWSResponseBuilder recordAnyErrors(AccountEnvironment accountEnv,
                                              ApplicationArea appArea,
                                              String uniqueId) {

        // Substituting DUMMY_ACCOUNT_ENV means the error is still recorded when no account is
        // known.
        if (accountEnv == null) {
            accountEnv = AccountEnvironment.DUMMY_ACCOUNT_ENV;
        }

        // Any status other than 200 OK is recorded, including other 2xx codes and a null status;
        // with a null status isClientError returns false.
        if (!Status.OK.equals(status)) {
            String javaClass = null;
            String rootCauseErrorMessage = null;
            String rootCauseJavaClass = null;
            // The timestamp is the time this method runs, not the time of the request; the
            // class-name and root-cause fields are left null.
            AccountEnvironmentError environmentError = new AccountEnvironmentError(accountEnv,
                    System.currentTimeMillis(), shortMsg, longMsg,
                    isClientError(status),
                    uniqueId,
                    requestId, appArea, javaClass, rootCauseErrorMessage, rootCauseJavaClass);

            AccountEnvironmentErrorManager.recordError(environmentError);
        }
        return this;
    }

    /**
     * Only these five 4xx statuses count as client errors; for example, 409 CONFLICT returns false
     * and is recorded as a server-side error.
     */
    private static boolean isClientError(Status status) {
        return Status.BAD_REQUEST.equals(status)
                || Status.FORBIDDEN.equals(status)
                || Status.NOT_ACCEPTABLE.equals(status)
                || Status.NOT_FOUND.equals(status)
                || Status.UNAUTHORIZED.equals(status);
    }

    /**
     * Convenience method to build XML
     */
    public Response buildXML() {
        // Builds the XML body unless an entity has been set.
        return build(MediaType.APPLICATION_XML_TYPE);
    }

    /**
     * Builds a <response> root element with the scalar fields as attributes and the lists, details
     * and nested structures as child elements, then closes it with XML_RESPONSE_CLOSE.
     */
    private String buildXMLBody() {

        StringBuilder sb = new StringBuilder();

        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
        // The start tag is left open: each xmlput call adds key="value" followed by a space, so
        // for example succeeded and requestId give <response succeeded="true" requestId="r1" >
        // once '>' is appended.
        sb.append("<response ");

        xmlput(sb, KEY_SUCCEEDED, String.valueOf(status.equals(Status.OK)));
        xmlput(sb, KEY_SHORT_MSG, shortMsg);
        xmlput(sb, KEY_LONG_MSG, longMsg);
        xmlput(sb, KEY_ACCESS_KEY, accessKey);
        xmlput(sb, KEY_PUBLIC_ID, publicId);
        xmlput(sb, KEY_REQUEST_ID, requestId);
        if (adminAuth != null) {
            xmlput(sb, KEY_ADMIN_AUTH, String.valueOf(adminAuth));
        }
        if (templateList != null) {
            xmlput(sb, KEY_TEMPLATE_LIST_INCONSISTENT_ITEMS_REMOVED, String.valueOf(this.templateListHasInconsistentItemsRemoved));
            xmlput(sb, KEY_NEXT_PAGE_TOKEN, nextPageToken);
        }
        if (storedFileList != null) {
            xmlput(sb, KEY_STORED_FILE_LIST_INCONSISTENT_ITEMS_REMOVED, String.valueOf(this.storedFileListHasInconsistentItemsRemoved));
        }
        if (imageList != null) {
            xmlput(sb, KEY_IMAGE_LIST_INCONSISTENT_ITEMS_REMOVED, String.valueOf(this.imageListHasInconsistentItemsRemoved));
        }

        sb.append('>');

        if (templateList != null) {
            sb.append('<').append(KEY_TEMPLATE_LIST).append('>');
            for (Map<String, String> template : templateList) {
                sb.append("<template");
                for (Map.Entry<String, String> entry : template.entrySet()) {
                    // Map keys become attribute names as they are, and values are escaped; for
                    // example {id:"7"} gives <template id="7"/>.
                    sb.append(' ').append(entry.getKey()).append("=\"").append(StringUtilities.escapeParsedXmlChars(entry.getValue())).append('"');
                }
                sb.append("/>");
            }
            sb.append("</").append(KEY_TEMPLATE_LIST).append('>');
        }

        if (templateDetails != null) {
            // A single template is written directly under the root element, not inside a
            // templateList element.
            sb.append("<template");
            for (Map.Entry<String, String> entry : templateDetails.entrySet()) {
                sb.append(' ').append(entry.getKey()).append("=\"").append(StringUtilities.escapeParsedXmlChars(entry.getValue())).append('"');
            }
            sb.append("/>");
        }

        if (imageDetails != null) {
            sb.append("<image");
            for (Map.Entry<String, String> entry : imageDetails.entrySet()) {
                sb.append(' ').append(entry.getKey()).append("=\"").append(StringUtilities.escapeParsedXmlChars(entry.getValue())).append('"');
            }
            sb.append("/>");
        }

        if (this.templateStructure != null) {
            // FIXME: handle template structure for XML response
        }

        if (this.templateSampleData != null) {
            // FIXME: handle template sample data for XML response
        }

        if (storedFileList != null) {
            sb.append('<').append(KEY_STORED_FILE_LIST).append('>');
            for (Map<String, String> storedFile : storedFileList) {
                sb.append("<file");
                for (Map.Entry<String, String> entry : storedFile.entrySet()) {
                    sb.append(' ').append(entry.getKey()).append("=\"").append(StringUtilities.escapeParsedXmlChars(entry.getValue())).append('"');
                }
                sb.append("/>");
            }
            sb.append("</").append(KEY_STORED_FILE_LIST).append('>');
        }

        if (imageList != null) {
            sb.append('<').append(KEY_IMAGE_LIST).append('>');
            for (Map<String, String> image : imageList) {
                sb.append("<image");
                for (Map.Entry<String, String> entry : image.entrySet()) {
                    sb.append(' ').append(entry.getKey()).append("=\"").append(StringUtilities.escapeParsedXmlChars(entry.getValue())).append('"');
                }
                sb.append("/>");
            }
            sb.append("</").append(KEY_IMAGE_LIST).append('>');
        }
        if (deletedCount > 0) {
            xmlput(sb, KEY_DELETED_COUNT, String.valueOf(deletedCount));
        }
        if (syncSummary != null) {
            // Written as a syncSummary element with the key/value pairs as attributes and the
            // sub-details as child elements.
            nestedDetailsToXml(syncSummary, KEY_SYNC_SUMMARY, sb);
        }
        if (jobStatus != null) {
            try {
                xmlput(sb, KEY_JOB_STATUS, XML.toString(jobStatus.toString()));
            } catch (JSONException e) {
                log.error("Can't represent jobStatus as xml [" + jobStatus.toString() + "]", e);
            }
        }
        if (renderTagStats != null) {
            // Each stats entry becomes its own renderTags element, so the tag repeats once for
            // each entry.
            for (NestedDetails details : renderTagStats) {
                nestedDetailsToXml(details, KEY_RENDER_TAGS, sb);
            }
        }

        if (pickupDocuments != null) {
            if (pickupDocuments.getList() != null) {
                // Each list entry becomes its own pickupDocuments element.
                for (NestedDetails entry : pickupDocuments.getList()) {
                    nestedDetailsToXml(entry, KEY_PICKUP_DOCUMENTS, sb);
                }
            } else {
                nestedDetailsToXml(pickupDocuments, KEY_PICKUP_DOCUMENTS, sb);
            }
        }

        if (webHookResults != null) {
            try {
                // The results go bean to JSONObject to XML under a webHooks root, and are then
                // re-indented by asXml; any exception is logged and the section is left out.
                sb.append(asXml(new JSONObject(webHookResults), KEY_WEBHOOK_RESULTS));
            } catch (Exception e) {
                log.error("Unable to respresent webhook response in XML");
            }
        }

        // Must remain the final append, because buildResponseToFile inserts the result file before
        // the last occurrence of this tag.
        sb.append(XML_RESPONSE_CLOSE);

        return sb.toString();

    }

    /**
     * Writes a bold heading and a table of escaped key/value rows, then one full-width cell that
     * holds the tables of each sub-detail, built recursively with their map keys as headings.
     */
    private static void nestedDetailsToHTML(NestedDetails details, String rootname, StringBuilder sb) {
        sb.append("<b>" + rootname + "</b>");
        sb.append("<table>");
        for (Map.Entry<String, String> entry : details.getKVPairs().entrySet()) {
            sb.append("<tr><td>").append(entry.getKey()).append("</td><td>").append(StringUtilities.escapeParsedXmlChars(entry.getValue())).append("</td></tr>");
        }
        sb.append("<tr><td colspan=\"2\">");
        if (details.getSubDetails() != null) {
            for (Map.Entry<String, NestedDetails> entry : details.getSubDetails().entrySet()) {
                nestedDetailsToHTML(entry.getValue(), entry.getKey(), sb);
            }
        }
        sb.append("</td></tr></table>");
    }

    /**
     * Writes an element named rootname with the key/value pairs as escaped attributes and each
     * sub-detail as a child element named by its map key. For example, rootname syncSummary with
     * pairs {added:"2"} and sub-detail errors={count:"0"} gives <syncSummary added="2"><errors
     * count="0"></errors></syncSummary>.
     */
    private static void nestedDetailsToXml(NestedDetails details, String rootname, StringBuilder sb) {
        sb.append('<').append(rootname);
        for (Map.Entry<String, String> entry : details.getKVPairs().entrySet()) {
            sb.append(' ').append(entry.getKey()).append("=\"").append(StringUtilities.escapeParsedXmlChars(entry.getValue())).append("\"");
        }
        sb.append('>');
        if (details.getSubDetails() != null) {
            for (Map.Entry<String, NestedDetails> entry : details.getSubDetails().entrySet()) {
                nestedDetailsToXml(entry.getValue(), entry.getKey(), sb);
            }
        }
        sb.append("</").append(rootname).append('>');
    }

    /**
     * Appends one escaped attribute and a trailing space that separates it from the next one; a
     * null value adds nothing.
     */
    private static void xmlput(StringBuilder sb, String key, String val) {
        if (val != null) {
            sb.append(key).append("=\"").append(StringUtilities.escapeParsedXmlChars(val)).append("\" ");
        }
    }

    /**
     * Skips null values and discards any JSONException, so a failing put simply leaves the key
     * out; the three overloads differ only in value type, which chooses the matching
     * JSONObject.put.
     */
    private static void put(JSONObject json, String key, String val) {
        if (val != null) {
            try {
                json.put(key, val);
            } catch (JSONException e) {
                /* nowt */
            }
        }
    }

    private static void put(JSONObject json, String key, JSONArray val) {
        if (val != null) {
            try {
                json.put(key, val);
            } catch (JSONException e) {
                /* nowt */
            }
        }
    }

    private static void put(JSONObject json, String key, JSONObject val) {
        if (val != null) {
            try {
                json.put(key, val);
            } catch (JSONException e) {
                /* nowt */
            }
        }
    }

    /**
     * XML.toString wraps the object in a <key> element; an identity transform then re-parses that
     * text and pretty-prints it with a two-space indent and no XML declaration, so it can sit
     * inside <response>.
     */
    private static String asXml(JSONObject jsonObj, String key) throws TransformerFactoryConfigurationError, UnsupportedEncodingException, TransformerException, JSONException {

        String xml = XML.toString(jsonObj, key);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();

        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        // Processor-specific output property that sets the indent step to two spaces.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        // Every URI the transformer resolves through this resolver is replaced by empty content.
        transformer.setURIResolver(new NoExternalEntitiesAllowedResolver());

        StreamResult result = new StreamResult(new StringWriter());
        // Encoded as UTF-8 bytes, the same encoding the XML text declares by default.
        Source source = new StreamSource(new ByteArrayInputStream(xml.getBytes("UTF-8")));
        transformer.transform(source, result);
        String xmlString = result.getWriter().toString();
        return xmlString;
    }

    /**
     * Returns an empty stream source for every href and base, so references resolved through it
     * read no data instead of loading the target.
     */
    private static class NoExternalEntitiesAllowedResolver implements URIResolver{
        @Override
        public Source resolve(String href, String base) throws TransformerException {
            Source blankSource = new StreamSource(new ByteArrayInputStream("".getBytes()));
            return blankSource;
        }
    }
}
