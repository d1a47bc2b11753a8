/*
 * A StoreDestination that calls a named webhook after rendering. The constructor builds a
 * PrioritisedFieldLookup, with render-instruction settings as the parameter source and the data
 * provider as the data source. It feeds that lookup to a value processor that replaces <<...>>
 * fields, and loads the webhook definition by name, recording code 9001 or 1001 when loading
 * fails. execute adds the rendered files and request headers to the lookup and generates pickup
 * files when a parameter needs the pickup URL. It then runs the invocation and stores a
 * RenderWebHookResult, which getWebHookResult returns. setWebHookManager has to be called before
 * any instance is built.
 */
package com.lanrarix.web.service.common.destination.webhook;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.webhook.WebHookExecutor;
import com.lanrarix.service.webhook.WebHookInvocation;
import com.lanrarix.service.webhook.WebHookManagerAccessor;
import com.lanrarix.service.webhook.WebHookParameterException;
import com.lanrarix.service.webhook.defn.ImmutableWebHookDefinition;
import com.lanrarix.service.webhook.defn.ImmutableWebHookParam;
import com.lanrarix.service.webhook.defn.WebHookDefinitionParam;
import com.lanrarix.service.webhook.preparation.FieldDefinitionTokenizer;
import com.lanrarix.service.webhook.preparation.FieldSubstitutingValueProcessor;
import com.lanrarix.service.webhook.preparation.HttpRequestHeadersFieldLookup;
import com.lanrarix.service.webhook.preparation.PrioritisedFieldLookup;
import com.lanrarix.service.webhook.preparation.WebHookParameterValueProcessor;
import com.lanrarix.service.webhook.preparation.WebHookResultsCollector;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.PickupResult;
import com.lanrarix.web.service.common.RenderInstruction;
import com.lanrarix.web.service.common.ServiceResultFailure;
import com.lanrarix.web.service.common.destination.StoreDestination;
import com.lanrarix.web.service.common.destination.StoreDestinationHelper;
import com.lanrarix.web.service.common.util.NamedFile;
import com.lanrarix.web.service.rest.render.webhook.RenderWebHookResult;

import java.sql.SQLException;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

/**
 * StoreDestination for invoking a web hook
 *
 */
public class WebHookStoreDestination implements StoreDestination {

    private static final Logger log = LogManager.getLogger(WebHookStoreDestination.class);

    /**
     * Shared by all instances and set only through setWebHookManager; the constructor dereferences
     * it, so it has to be set first.
     */
    private static WebHookManagerAccessor webHookManager;
    /**
     * Field references in webhook parameter values look like "<<OUTPUT_NAME>>".
     */
    private static final String DELIM_OPEN = "<<";
    private static final String DELIM_CLOSE = ">>";


    private ServiceResultFailure epicFail;

    private final String originalStoreToString;

    /**
     * Shared by execute and documentPickupIsRequired: execute adds rendered files, header lookups
     * and the pickup URL to it before the value processor reads it.
     */
    private final PrioritisedFieldLookup fieldLookup;
    private final WebHookParameterValueProcessor valueProcessor;

    private final ImmutableWebHookDefinition prototype;


	/**
	 * Set by execute on some paths and read through getWebHookResult.
	 */
	private RenderWebHookResult webHookResult;

    /**
     * The lookups are built before the definition is loaded, so they exist even when the
     * constructor ends early with a failure.
     */
    public WebHookStoreDestination(AccountEnvironment accountEnv, String webHookName, List<WebHookDefinitionParam> webHookParams, WebHookResultsCollector webHookResultsCollector, String requestId, String originalStoreToString, RenderInstruction renderInstruction) {
        this.originalStoreToString = originalStoreToString;

        fieldLookup = new PrioritisedFieldLookup();
        fieldLookup.addParametersLookup(new RenderInstructionSettingsFieldLookup(renderInstruction));
        fieldLookup.addDataLookup(new DataProviderFieldLookup(renderInstruction.getDataProvider()));

        valueProcessor = new FieldSubstitutingValueProcessor(fieldLookup, DELIM_OPEN, DELIM_CLOSE);

        ImmutableWebHookDefinition proto = null;
        try {
            proto = webHookManager.getByName(accountEnv, webHookName);
        } catch (SQLException e) {
            String publicMsg = "Web hook not found \"" + webHookName + "\"";

            log.error(publicMsg + " for env " + accountEnv.getId(), e);
            // A database error while loading the definition is reported with code 9001, unlike the
            // not-found case, which uses 1001.
            epicFail = new ServiceResultFailure(null, publicMsg, "9001", true, requestId);
            return;
        } finally {
            // Runs on every path, including the early return, so the final field is always
            // assigned.
            prototype = proto;
        }


        // A lookup that completes without finding a webhook leaves prototype null, which records a
        // failure with code 1001.
        if (prototype == null) {

            String publicMsg = "Web hook not found \"" + webHookName + "\"";

            log.error(publicMsg + " for env " + accountEnv.getId());
            epicFail = new ServiceResultFailure(null, publicMsg, "1001", true, requestId);

            return;
        }

        log.info("Render web hook ready:" + webHookName);

    }

    public ServiceResultFailure getInvalidDetails() {
        return epicFail;
    }

    public boolean isValid() {
        return epicFail == null;
    }

    public boolean isStream() {
        return false;
    }

    public boolean isEmail() {
        return false;
    }

    @Override
    public ServiceResultFailure execute(List<NamedFile> filesWithNames,
                                        RenderInstruction instruction,
                                        AccountEnvironment accountEnv,
                                        List<PickupResult> pickupFiles,
                                        HttpServletRequest request) {
    	// The start time is used only in the parameter-error result below; executeWebhook takes
    	// its own start time.
    	long startTime = System.currentTimeMillis();
    	
    	this.fieldLookup.setRenderedFiles(filesWithNames);
    	// Request headers become another source of field values for this call.
    	this.fieldLookup.addheadersLookup(new HttpRequestHeadersFieldLookup(request));

        try {
            // check to see if a pickup is needed
            if (documentPickupIsRequired()) {
                pickupFiles=StoreDestinationHelper.ensurePickupFilesGenerated(filesWithNames, pickupFiles, accountEnv, instruction, request);
                // Only the URL of the first pickup is used; with two rendered files, that is the
                // first entry in the order ensurePickupFilesGenerated returns.
                fieldLookup.setDocumentPickupUrl(pickupFiles.get(0).getUrl()); // take first in list...
            }
        } catch (StoreDestinationHelper.PickupOnDemandException e) {
            log.error("Unable to create document pickup url:", e);
            // The pickup failure is returned unchanged, and no webhook result is recorded on this
            // path.
            return e.causingFailure;
        } catch (WebHookParameterException e) {
            String msg = "Error loading render webhook params [" + originalStoreToString + "]";
            log.error(msg, e);

            // A parameter error is reported with code 5001, together with a failed result using
            // HTTP status 500.
            ServiceResultFailure serviceResult = new ServiceResultFailure(e, msg, "5001", false, instruction.getRequestId());
            webHookResult = RenderWebHookResult.failed(prototype.getName(), Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage(), startTime, System.currentTimeMillis());
            return serviceResult;
        }

        // Receives the pickup list produced above when a pickup was required, otherwise the
        // caller's list.
        return executeWebhook(filesWithNames, instruction, accountEnv, pickupFiles, request);
    }

    /**
     * Uses a fresh results collector on each call. The local result is copied into the field at
     * the end, so after this method the field always holds a success or failure result. It returns
     * null on success.
     */
    private ServiceResultFailure executeWebhook(List<NamedFile> filesWithNames,
                                                RenderInstruction instruction,
                                                AccountEnvironment accountEnv,
                                                List<PickupResult> pickupFiles,
                                                HttpServletRequest request){

        ServiceResultFailure serviceResult = null;

        WebHookInvocation webHookInvocation = null;

        //the result collector
        WebHookResultsCollector webHookResultsCollector = new WebHookResultsCollector();
		long startTime = System.currentTimeMillis();
		RenderWebHookResult webHookResult = null;
        try {
            webHookInvocation = new WebHookInvocation(prototype, valueProcessor, webHookResultsCollector);

            log.info("Executing render webhook:" + webHookInvocation.getPreparedWebHook().getName());

            WebHookExecutor.execute(webHookInvocation);

            // A failed collector yields a result with the remote HTTP status, message and response
            // headers and params. The method then throws so that the shared catch builds the
            // ServiceResultFailure, while the result built here is kept.
            if (webHookInvocation.getResultsCollector().failed()) {
            	webHookResult = RenderWebHookResult.failed(prototype.getName(), webHookInvocation.getResultsCollector().getHttpStatus(), webHookInvocation.getResultsCollector().getMsg(),startTime, System.currentTimeMillis());
            	webHookResult.setResponseHeaders(webHookInvocation.getPreparedWebHook().getResponseHeaders());
				webHookResult.setResponseParams(webHookInvocation.getPreparedWebHook().getResponseParams());
				throw new Exception(webHookResult.getMsg());
            } else {
            	webHookResult = RenderWebHookResult.succeeded(webHookInvocation.getPreparedWebHook().getName(), startTime, System.currentTimeMillis());
            	webHookResult.setResponseHeaders(webHookInvocation.getPreparedWebHook().getResponseHeaders());
				webHookResult.setResponseParams(webHookInvocation.getPreparedWebHook().getResponseParams());
            }
        } catch (Exception e) {

            String msg = "Error executing render webhook [" + originalStoreToString + "]";
            if (e.getMessage() != null) {
                msg += ":" + e.getMessage();
            }
            log.error(msg, e);

            serviceResult = new ServiceResultFailure(e, msg, "5001", false, instruction.getRequestId());
            // The result is still null only when something failed before a result was built, such
            // as creating or executing the invocation; those cases are recorded with status 500.
            if (webHookResult == null){
	            webHookResult = RenderWebHookResult.failed(prototype.getName(), Response.Status.INTERNAL_SERVER_ERROR.getStatusCode(), e.getMessage(), startTime, System.currentTimeMillis());

            }
        }
        this.webHookResult = webHookResult;

        return serviceResult;

    }
    public ConversionFormat[] getOverridingFormats() {
        return null;
    }

    public String getOverrideFileName() {
        return null;
    }

    public String getOriginalStoreToString() {
        return originalStoreToString;
    }

    @Override
    public String getShortTypeDesc() {
        return "webhook";
    }

    @Override
    public List<PickupResult> getPickupArtifacts() {
        return null;
    }

    @Override
    public boolean isPickup() {
        return false;
    }
    
    /**
     * Static setter for the manager shared by all instances; it must run before the constructor is
     * used.
     */
    public static void setWebHookManager(WebHookManagerAccessor manager){
    	webHookManager=manager;
    }
    @Override
    public RenderWebHookResult getWebHookResult() {
    	return webHookResult;
    }

    /**
     * check to see if any parameter of this webhook needs the document pickup url
     * @return true if required
     * @throws WebHookParameterException
     */
    private boolean documentPickupIsRequired() throws WebHookParameterException{
    	// Tokenises each parameter value with the << >> delimiters and returns true at the first
    	// parameter that needs the pickup URL. A null parameter list gives false.
    	List<ImmutableWebHookParam> params = prototype.getParams();
    	if (params!=null){
	        for (ImmutableWebHookParam p : params){
	        	List<FieldDefinitionTokenizer.Token> tokens = FieldDefinitionTokenizer.tokenize(p.getValue(), DELIM_OPEN, DELIM_CLOSE);
	        	if (this.fieldLookup.isDocumentPickupUrlRequired(tokens)){
	        		return true;
	        	}
	        }
    	}
        return false;
    }
}
