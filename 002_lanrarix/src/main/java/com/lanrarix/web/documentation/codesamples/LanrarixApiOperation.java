/*
 * Reduces one OpenAPI operation to plain fields that the sample builders read: the full URL,
 * method, operation id, request and response media types, and an ordered map of request
 * parameters. The public constructor checks its inputs, then process() reads the request body
 * schemas and the "200" response, validate() rejects operations without the media types they need,
 * and postProcess() adds default form values for renderForm. Param makes a sample value for each
 * parameter from an override, an example, or its type and format. The protected copy constructor
 * lets builders subclass an operation and share its lists and map.
 */
package com.lanrarix.web.documentation.codesamples;

import com.lanrarix.util.StringUtilities;

import io.swagger.v3.oas.models.Operation;
import io.swagger.v3.oas.models.media.ArraySchema;
import io.swagger.v3.oas.models.media.Content;
import io.swagger.v3.oas.models.media.MediaType;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.responses.ApiResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the details of an API operation that are needed to build a codesample
 */
public class LanrarixApiOperation {
    protected final static boolean INCLUDE_OPTIONAL_PARAMS = false;

    /**
     * These property names are picked up even when the schema does not list them as required.
     * Without an example, they get the value "XXX".
     */
    private final static String[] OPTIONAL_PARAMS_OVERRIDES = {"accessKey", "adminToken" };


    public final String path;
    public final String url;
    public final String fullUrl;
    public final String method;
    public final String operationID;
    public ArrayList<String> requestMediaTypes;
    public ArrayList<String> responseMediaTypes;
    /**
     * Filled by process and postProcess. Key order is the insertion order: required names, then
     * "data", then override names, then the renderForm defaults.
     */
    public Map<String, Param> params;

    /**
     * The order of the steps matters. method and operationID must be set before process, because
     * process calls isRender and hasBody. validate reads the lists that process fills.
     */
    public LanrarixApiOperation(String path, String url, String method, Operation operation, Map<String, Schema> schemas) throws OperationValidationException {
        // Validate incoming parameters are valid 
        if (operation == null) {
            throw new OperationValidationException("Operation cannot be null");
        }
        
        if (schemas == null) {
            throw new OperationValidationException("Schemas cannot be null");
        }

        if (StringUtilities.isEmpty(path)) {
            throw new OperationValidationException("Path cannot be null");
        }
        
        if (StringUtilities.isEmpty(url)) {
            throw new OperationValidationException("URL cannot be null");
        }

        if (StringUtilities.isEmpty(method)) {
            throw new OperationValidationException("Method cannot be null");
        }

        this.path = path;
        this.url = url;
        this.method = method;
        // Collapse repeated slashes, but keep the "//" after the scheme
        this.fullUrl = (url + path).replaceAll("(?<!:)/+", "/");
        this.operationID = operation.getOperationId();

        // For the moment we can not support unnamed operations
        if (StringUtilities.isEmpty(operationID)) {
            // The operation id is needed for the sample names and for the render checks, so an
            // operation without one is rejected.
            throw new OperationValidationException("No operation id found for this operation");
        }

        this.requestMediaTypes = new ArrayList<String>();
        this.responseMediaTypes = new ArrayList<String>();
        // A LinkedHashMap keeps parameters in the order they are added, and that order is the
        // order the generated payloads use.
        this.params = new LinkedHashMap<String, Param>();
        
        // Now process the operation detail
        process(operation, schemas);
        // Validate that all of the standard properties have been completed
        validate();
        // Run the post processor
        postProcess();
    }

    /**
     * References are copied, not contents. Any change a subclass makes to the lists or the map is
     * seen by the source operation and by every other copy of it.
     */
    protected LanrarixApiOperation(LanrarixApiOperation otherApiOperation) {
        this.path = otherApiOperation.path;
        this.url = otherApiOperation.url;
        this.fullUrl = otherApiOperation.fullUrl;
        this.method = otherApiOperation.method;
        this.operationID = otherApiOperation.operationID;
        this.requestMediaTypes = otherApiOperation.requestMediaTypes;
        this.responseMediaTypes = otherApiOperation.responseMediaTypes;
        this.params = otherApiOperation.params;
    }

    /**
     * Validates that the operation is complete
     * @throws OperationValidationException
     */
    private void validate() throws OperationValidationException {
        // If this has a body then we need to have request media types
        if (hasBody() && requestMediaTypes.size() == 0) {
            // Only POST and PUT count as having a body, so only they need a request media type.
            throw new OperationValidationException("No Request Media Types found for Operation:" + operationID);
        }

        // Every operation must have response media types
        if (responseMediaTypes.size() == 0) {
            // process adds application/json for any operation with a "200" response and no body.
            // So in practice this fails when there is no "200" response, or when a POST or PUT has
            // a "200" response without content or $ref.
            throw new OperationValidationException("No Response Media Types found for Operation:" + operationID);
        }
    }

    /**
     * A post processor that adds some mock data that makes the renderForm documentation 
     * correctly rendered so that the sample code does something
     */
    private void postProcess() {
        if (isRenderForm()) {
            if (!params.containsKey("title")) {
                // Each default is a string Param with an example, so getValue returns the text.
                // Names the operation already declares keep their own definitions.
                params.put("title", new Param(false, "string", null, "Hello from OpenApi", false));
            }
            if (!params.containsKey("messages.0.msg")) {
                params.put("messages.0.msg", new Param(false, "string", null, "This cloud experience is better than I thought.", false));
            }
            if (!params.containsKey("messages.1.msg")) {
                params.put("messages.1.msg", new Param(false, "string", null, "The sun is shining.", false));
            }
            if (!params.containsKey("messages.2.msg")) {
                params.put("messages.2.msg", new Param(false, "string", null, "Right, now back to work.", false));
            }
        }
    }

    /**
     * Maps the responses, requests and parameter values to avoid selecting many different pojos
     * @param operation
     * @param schemas
     * @throws OperationValidationException
     */
    private void process(Operation operation, Map<String, Schema> schemas) throws OperationValidationException{
        // Any runtime error while reading the model, such as a null or a failed cast, becomes an
        // OperationValidationException. The generator then logs the operation and skips it.
        try {
            // Determine the request type and parameters
            // Process the request schema
            if (operation.getRequestBody() != null && operation.getRequestBody().getContent() != null) {
                Content content = operation.getRequestBody().getContent();
                for (Map.Entry<String, MediaType> entry : content.entrySet()) {
                    String mediaType = entry.getKey();
                    MediaType mediaTypeSchema = entry.getValue();
                    // Each request media type is recorded, even when it has no schema.
                    requestMediaTypes.add(mediaType);
                    if (mediaTypeSchema.getSchema() != null) {
                        String ref = mediaTypeSchema.getSchema().get$ref();
                        if (ref != null) {
                            // Only the last path segment of the reference is kept, for example
                            // "#/components/schemas/Foo" becomes "Foo", which is the key in the
                            // components schema map.
                            ref = ref.substring(ref.lastIndexOf("/") + 1);
                            Schema requestSchema = schemas.get(ref);

                            if (requestSchema != null && requestSchema.getProperties() != null) {
                                // Marry up the properties
                                List<String> required = requestSchema.getRequired() != null
                                        ? requestSchema.getRequired()
                                        : new ArrayList<String>();

                                // Optional properties other than "data" and the override names are
                                // never added, because INCLUDE_OPTIONAL_PARAMS is not read here.
                                ArrayList<String> keyArray = new ArrayList<String>();

                                for (int i = 0; i < required.size(); i++) {
                                    keyArray.add(required.get(i));
                                }

                                // The render operation always sends its data property, even when
                                // it is optional.
                                if (isRender() && requestSchema.getProperties().keySet().contains("data") && !keyArray.contains("data")) {
                                    keyArray.add("data");
                                }
                                
                                // Search for optional params too
                                Object[] allKeys = requestSchema.getProperties().keySet().toArray();
                                for (Object key : allKeys) {
                                    for (String keyOverride : OPTIONAL_PARAMS_OVERRIDES) {
                                        if (keyOverride.equals(key) && !keyArray.contains(keyOverride)) {
                                            keyArray.add(keyOverride);
                                        }
                                    }
                                }
                            
                                Object[] objectArray = keyArray.toArray();
                                String[] keyset = Arrays.copyOf(objectArray, objectArray.length, String[].class);
                                for (String paramName : keyset) {
                                    // A required name with no matching property gives null and is
                                    // skipped.
                                    Object paramO = requestSchema.getProperties().get(paramName);

                                    if (paramO != null && paramO instanceof Schema) {
                                        Schema param = (Schema) paramO;

                                        String paramRef = param.get$ref();

                                        // Determine if we should replace this object with a real type
                                        if (paramRef != null) {
                                            paramRef = paramRef.substring(paramRef.lastIndexOf("/") + 1);
                                            // A property that points at another schema is replaced
                                            // by that named schema. If the name cannot be found,
                                            // the property is dropped.
                                            param = schemas.get(paramRef);
                                            
                                            // Skip this one as we couldnt find it in the schemas
                                            if (param == null) {
                                                continue;
                                            }
                                        }

                                        // When several media types declare the same property, the
                                        // first one seen defines it and later ones are ignored.
                                        if (!params.containsKey(paramName)) {

                                            // Special handling for array types
                                            if (param instanceof ArraySchema) {
                                                // An array keeps the array schema's own type, but
                                                // takes its format and example from the item schema.
                                                // An array without items gets no entry.
                                                ArraySchema arrayParam = (ArraySchema)param;
                                                if(arrayParam.getItems() != null) {                                                   
                                                    Schema subParam = (Schema)arrayParam.getItems();
                                                    params.put(paramName, new Param(true, param.getType(), subParam.getFormat(),
                                                        subParam.getExample() != null ? subParam.getExample().toString() : null,
                                                        required.contains(paramName)));
                                                }
                                            } else {
                                                // The value rule is: the example as text, else "XXX"
                                                // for override names, else null so getValue works
                                                // the value out from the type and format.
                                                params.put(paramName, new Param(false, param.getType(), param.getFormat(), param.getExample() != null ? param.getExample().toString() : Arrays.stream(OPTIONAL_PARAMS_OVERRIDES).anyMatch(paramName::equals) ? "XXX" : null,
                                                    required.contains(paramName)));
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Determine the response type 
            if (operation.getResponses() != null && operation.getResponses().containsKey("200")) {
                // Only the "200" response is read; other success codes add no media types.
                ApiResponse response200 = operation.getResponses().get("200");

                if (response200 != null) {
                    // A referenced response, or any method other than POST or PUT, is assumed to
                    // return JSON without reading its content. So a GET whose 200 response is
                    // image/png is still recorded as application/json.
                    if (response200.get$ref() != null || !hasBody()) {
                        if (!responseMediaTypes.contains("application/json")) {
                            responseMediaTypes.add("application/json");
                        }
                    } else {
                        if (response200.getContent() != null) {
                            response200.getContent().forEach((mediaType, mediaTypeSchema) -> {
                                if (!responseMediaTypes.contains(mediaType)) {
                                    responseMediaTypes.add(mediaType);
                                }
                            });
                        }
                    }
                }
            }
                
        } 
        catch (Exception e) {//assume we have an issue
            throw new OperationValidationException("Error parsing api operation:", e);
        }
    }

    public boolean hasBody() {
        // The comparison ignores case. PATCH and DELETE do not count as having a body.
        return method.toLowerCase().equals("post") || method.toLowerCase().equals("put");
    }

    public boolean isRender() {
        // Both render checks are exact, case-insensitive matches on the whole operation id.
        return operationID.toLowerCase().equals("render");
    }

    public boolean isRenderForm() {
        return operationID.toLowerCase().equals("renderform");
    }

    public String getResponseFileName() {
        String fileName = null;
        
        // Lets try and find an output name
        if (params != null && params.size() > 0 && params.containsKey("outputName")) {
            // A non-empty outputName value wins, whether it came from an example, "XXX" or a type
            // default.
            fileName = params.get("outputName").getValue();
        }

        if (StringUtilities.isEmpty(fileName)) {
            // Determine an appropriate filename based on the operationID
            if (operationID.toLowerCase().contains("image")) { 
                fileName = "MyImage.png";
            } else if (operationID.toLowerCase().contains("template")) {
                fileName = "MyTemplate.docx";
            } else {
                fileName = "ResponseFile";
            }
        }

        return fileName;
    }

    /**
     * Represents a request parameter of the API operation
     */
    public class Param {
        /**
         * Param is an inner class, so getValue can read the enclosing operation's operationID.
         */
        public boolean isArray;
        public String type;
        public String format;
        public String example;
        public String overrideValue;
        public boolean required;

        public Param(boolean isArray, String type, String format, String example, boolean required) {
            this(isArray, type, format, example, required, null);
        }

        public Param(boolean isArray, String type, String format, String example, boolean required, String overrideValue) {
            this.isArray = isArray;
            // A null type or format becomes "", because a switch on a null String throws a
            // NullPointerException and isFile and isObject call equals on these fields.
            this.type = type != null ? type : "";
            this.format = format != null ? format : "";
            this.example = example;
            this.required = required;
            this.overrideValue = overrideValue;
        }

        @Override
        public String toString() {
            return "Param [type=" + type + ", format=" + format + ", example=" + example
                    + ", overrideValue=" + overrideValue + ", required=" + required + ", value=" + getValue() 
                    + "]";
        }

        /**
         * The order of precedence is override, then example, then a default chosen by type and
         * format. For example, an integer without an example gives "123", and a number with any
         * format other than "float" gives "123.456".
         */
        public String getValue() {
            if (overrideValue != null) {
                return overrideValue;
            } else if (example != null) {
                return example;
            }
            
            switch (type) {
                case "string":
                    switch (format) {
                        case "date":
                            return "2021-07-21";
                        case "date-time":
                            return "2021-07-21T17:32:28Z";
                        case "password":
                            return "#############";
                        case "byte":
                            return "U3dhZ2dlciByb2Nrcw==";
                        case "binary":
                            // "batch" is checked before "image" and "template", so an id such as
                            // "batchTemplate" gives MyTemplates.zip.
                            if (operationID.toLowerCase().contains("batch")) {
                                return "MyTemplates.zip";
                            }
                            if (operationID.toLowerCase().contains("image")) {
                                return "MyImage.png";
                            }
                            if (operationID.toLowerCase().contains("template")) {
                                return "MyTemplate.docx";
                            }
                            return "MyFile.docx";
                        default:
                            return "";
                    }
                case "number":
                    switch (format) {
                        case "float":
                            return "123.456f";
                        case "double":
                        default:
                            return "123.456";
                    }
                case "integer":
                    return "123";
                case "boolean":
                    return "true";
                case "object":
                    return "{}";
                default:
                    return "";
            }
        }

        public boolean isFile() {
            // Binary-format parameters are the ones treated as files.
            return this.format.equals("binary");
        }

        public boolean isArray() {
            return this.isArray;
        }

        public boolean isObject() {
            return this.type.equals("object");
        }
    }

    /**
     * Thrown by the constructor and process for missing inputs or an unreadable model. The
     * generator catches it for each operation.
     */
    public class OperationValidationException extends Exception {
        public OperationValidationException() {
        }

        public OperationValidationException(String message) {
            super(message);
        }

        public OperationValidationException(Throwable cause) {
            super(cause);
        }

        public OperationValidationException(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
