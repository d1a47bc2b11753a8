/*
 * Turns a shared API operation into one CodeSample for a fixed language and label. build() picks a
 * request style from the HTTP method, the operation id and the request media types, and passes the
 * text from buildGet, buildJson or buildMP to getCodeSample. getCodeSample wraps that text with a
 * name made from the operation id and the language. Subclasses override those three builders; the
 * defaults return placeholder text. buildJsonPayload and prettyPrintJson help subclasses write
 * request bodies. The copy constructor of the parent hands over the operation's lists and
 * parameter map as the same object references.
 */
package com.lanrarix.web.documentation.codesamples;

import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.util.Arrays;

/**
 * Provides a basic helper class to build a codesample
 */
public abstract class CodeSampleBuilderBaseImpl extends LanrarixApiOperation implements CodeSampleBuilder {
    
    /**
     * Used by prettyPrintJson to report payloads that fail to parse.
     */
    private static final Logger log = LogManager.getLogger(CodeSampleBuilderBaseImpl.class);

    /** The code sample implementation language to build for */
    public final CodeSample.Language lang;
    /** The implementation language label */
    public final String label; 

    public static final String NEW_LINE = "\n";

    /**
     * The parent copy constructor assigns references, so this builder reads the same params map
     * and media type lists as the operation it was built from.
     */
    public CodeSampleBuilderBaseImpl(LanrarixApiOperation apiOperation, CodeSample.Language language, String label) {
        super(apiOperation);
        this.lang = language;
        this.label = label;
    }

    @Override
    public CodeSample build() {
        // The checks run in a fixed order: any method other than POST or PUT goes to buildGet
        // whatever its media types are. JSON is chosen only for the render operation. Anything
        // else with multipart/form-data goes to buildMP. For example, a POST of a non-render
        // operation that accepts only application/json gets the fixed unsupported message.
        if (!hasBody()) {
            return getCodeSample(buildGet());
        } else if (isRender() && requestMediaTypes.contains("application/json")) {
            return getCodeSample(buildJson());
        } else if (this.requestMediaTypes.contains("multipart/form-data")){
            return getCodeSample(buildMP());
        } else {
            return getCodeSample("Media Type not supported yet");
        }
    }

    /**
     * Builds the actual code for a multipart form post
     */
    protected String buildMP() {
        return "multipart/form-data is not supported yet";
    }

    /**
     * Builds the actual code for a json post
     */
    protected String buildJson() {
        return "application/json is not supported yet";
    }

    /**
     * Builds the actual code for a get request
     */
    protected String buildGet() {
        return "get request is not supported yet";
    }

    protected CodeSample getCodeSample(String sample) {
        return new CodeSample(generateName(), sample, lang, label);
    } 

    protected String generateName() {
        // For example, operation id "render" with JAVA gives "render_Java", and "a/b" with SHELL
        // gives "ab_Shell". Forward and back slashes are removed because the name is also used as
        // a file name on export.
        return (this.operationID + "_" + lang.getValue()).replace("/", "").replace("\\", "");
    }

    protected boolean isFileResponse() {
        // A wildcard or octet-stream response is treated as a downloaded file.
        return responseMediaTypes.contains("*/*") || responseMediaTypes.contains("application/octet-stream");
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Request:" + method + " " + fullUrl + "\n");
        sb.append("Language:" + lang.getValue() + "(" + label + ")" + "\n");
        sb.append("operationID:" + operationID + "\n");
        sb.append("requestMediaTypes:" + Arrays.toString(requestMediaTypes.toArray()) + "\n");
        sb.append("responseMediaTypes:" + Arrays.toString(responseMediaTypes.toArray()) + "\n");
        sb.append("isFileResponse:" + isFileResponse() + "\n");
        sb.append("Params:\n");
        params.forEach((key, param) -> sb.append(key + ":" + param.toString() + "\n"));

        return sb.toString();
    }

    /**
     * Returns the body json
     */
    protected String buildJsonPayload() {
        // Entries follow the map's iteration order. For example, title (string, example "Hi") and
        // count (integer, no example) give {, then "title":"Hi", then "count":"123", then }, one
        // per line. Integers are quoted too, because only object and array types change the
        // format. With no params the result is "{", a newline, and "}".
        StringBuilder json = new StringBuilder("{");

        if (params.size() > 0) {
            Object[] objectArray = params.keySet().toArray();
            // An indexed array lets the loop tell which entry is last.
            String[] keys = Arrays.copyOf(objectArray, objectArray.length, String[].class);
            // cycle through all the parameters and add them to the json payload
            for (int i = 0; i < keys.length; i++) {
                json.append("\n");
                String key = keys[i];
                Param param = params.get(key);

                String format = "\"%s\":";
                if (!param.isFile()) {
                    // An object value is inserted raw. An array value is wrapped in brackets
                    // around one quoted value. Everything else becomes a quoted string.
                    if (param.isObject()) {
                        // no quotes will be put around the value that must be an honest to goodness json block
                        format = format + "%s";
                    } else if (param.isArray()) {
                        format = format + "[\"%s\"]";
                    } else {
                        format = format + "\"%s\"";
                    }
                }

                json.append(String.format(format, key, param.getValue()));

                // A comma follows every entry but the last, so the payload has no trailing comma.
                if (i != keys.length - 1) {
                    json.append(",");
                }
            }
        }

        json.append("\n");
        json.append("}");
        return json.toString();
    }

    /**
     * Returns the prettyprinted json
     */
    protected String prettyPrintJson(String json) {
        try {
            // The JSON is parsed and written out again with indentation. When parsing fails, the
            // warning is logged and the input comes back unchanged, so the sample still shows the
            // raw payload.
            Gson gson = new GsonBuilder().setPrettyPrinting().create();
            JsonParser jp = new JsonParser();
            JsonElement je = jp.parse(json);
            String jsonOutput = gson.toJson(je);
            return jsonOutput;
        } catch (JsonSyntaxException e) {
            log.warn("Failed to parse as json:", e);
            return json;
        }
    }
}
