package com.lanrarix.web.documentation.codesamples;

import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.documentation.codesamples.implementations.CodeSampleBuilderCurlImpl;
import com.lanrarix.web.documentation.codesamples.implementations.CodeSampleBuilderJavaApacheImpl;

import io.swagger.v3.oas.models.OpenAPI;
import io.swagger.v3.oas.models.media.Schema;
import io.swagger.v3.oas.models.servers.Server;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Provides a tool to build code sample extensions on open api
 */
public class CodeSamplesGenerator {
    private static final Logger log = LogManager.getLogger(CodeSamplesGenerator.class);

    private static final String LANG_KEY = "lang";
    private static final String LABEL_KEY = "label";
    private static final String SOURCE_KEY = "source";

    /**
     * Generates code samples for this openAPI definition and inserts into
     * x-code extensions
     * 
     * @param openAPI
     */
    public static void appendCodeSamples(OpenAPI openAPI) {
        // A null output location selects extension mode: samples are attached to the operations in
        // this OpenAPI model instead of written to files.
        generateCodeSamples(openAPI, null);
    }

    /**
     * Generates each code sample for this openAPI definition and writes to the
     * specified folder
     * 
     * @param openAPI
     * @throws IOException
     */
    public static void exportCodeSamples(OpenAPI openAPI, File outputLocation) throws IOException {
        // This is checked before any generation, so export never starts with an invalid target.
        if (!outputLocation.isDirectory()) {
            throw new IOException("outputLocation must be a directory");
        }
        generateCodeSamples(openAPI, outputLocation);
    }

    /**
     * Generates the code samples for this operation (appends to open api if output location is null or
     * exports to the outputlocation)
     * 
     * @param openAPI the apidoc
     * @param outputLocation the output location
     */
    private static void generateCodeSamples(OpenAPI openAPI, File outputLocation) {
        // Get the server url as we need this to generate the correct endpoint
        String url = getUrl(openAPI.getServers());

        // Determine valid parameter datatypes for this operation
        Map<String, Schema> schemas = openAPI.getComponents().getSchemas();

        // One LanrarixApiOperation is made per path and HTTP method. An operation that fails
        // validation is logged and skipped while the rest continue.
        openAPI.getPaths().forEach((path, pathItem) -> {
            // Build command line doc from the pathItem
            pathItem.readOperationsMap().forEach((method, operation) -> {

                try {
                    // Get the build generator operation
                LanrarixApiOperation apiOperation = new LanrarixApiOperation(path, url, method.name(), operation,
                        schemas);
                
                ArrayList<CodeSample> sampleCodes = build(apiOperation);
                if (sampleCodes != null && sampleCodes.size() > 0) {
                    // Add code samples as x-codeSamples extension
                    if (outputLocation == null) {
                        operation.addExtension("x-codeSamples", buildSampleCodeExtension(sampleCodes));
                    } else {
                        export(sampleCodes, outputLocation);
                    }
                }
                } catch (LanrarixApiOperation.OperationValidationException e) {
                    log.error("Invalid operation definition:",e);
                }
            });
        });
    }

    private static ArrayList<CodeSample> build(LanrarixApiOperation apiOperation) {
        CodeSampleBuilder[] builders = getBuilders(apiOperation);
        
        ArrayList<CodeSample> sampleCode = new ArrayList<CodeSample>();
        for (CodeSampleBuilder builder : builders) {
            sampleCode.add(builder.build());
        }

        return sampleCode;
    }

    private static CodeSampleBuilder[] getBuilders(LanrarixApiOperation apiOperation) {
        // Array order sets the order of samples in the extension, with cURL first.
        CodeSampleBuilder[] builders = {
            new CodeSampleBuilderCurlImpl(apiOperation),
            new CodeSampleBuilderJavaApacheImpl(apiOperation)
        };
        
        return builders;
    }

    /**
     * Builds the x-codeSamples extension json
     */
    private static Object[] buildSampleCodeExtension(ArrayList<CodeSample> sampleCodes) {
        ArrayList<Object> sampleCodeList = new ArrayList<Object>();
        sampleCodes.forEach((sampleCode) -> {
            // LinkedHashMap keeps lang, label and source in the order shown in the CodeSample
            // class comment.
            LinkedHashMap<String, Object> sampleCodeProps = new LinkedHashMap<String, Object>();
            sampleCodeProps.put(LANG_KEY, sampleCode.getLanguage().getValue());
            sampleCodeProps.put(LABEL_KEY, sampleCode.getLabel());
            sampleCodeProps.put(SOURCE_KEY,sampleCode.getCodeSample());
            sampleCodeList.add(sampleCodeProps);
        });
        return sampleCodeList.toArray(); 
    }

    /**
     * Exports each code sample to a new file in the output location
     */
    private static void export(ArrayList<CodeSample> sampleCodes, File outputLocation) {
        sampleCodes.forEach((sampleCode -> {
            try {
                // The file name is the generated name plus the language extension, e.g.
                // "render_Java.java". A failed write is logged and the remaining samples are still
                // exported.
                File output = new File(outputLocation, sampleCode.getName() + "." + sampleCode.getLanguage().getExtension());
                FileUtilities.storeToFile(sampleCode.getCodeSample(), output);
            } catch (IOException e) {
                log.error("Error exporting sample code:", e);
            }
        }));
    }

    /**
     * Gets the server if there is one then this will be the first one in that
     * list (if multiple are configured) otherwise it will default to an arbitrary
     * localhost address
     * 
     * @param servers
     * @return the url
     */
    private static String getUrl(List<Server> servers) {
        // Only the first server is used. A null list, an empty list or an empty first URL falls
        // back to localhost.
        if (servers != null && servers.size() > 0) {
            String serverUrl = servers.get(0).getUrl();
            if (!StringUtilities.isEmpty(serverUrl)) {
                return serverUrl;
            }
        }

        // No valid servers take a stab in the dark and go with localhost
        return "http://localhost:8080/api";
    }
}
