package com.lanrarix.web.service.rest.template;

import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

import com.lanrarix.aws.s3.InvalidParamException;
import com.lanrarix.aws.s3.S3FileId;
import com.lanrarix.aws.s3.S3FileIdFactory;
import com.lanrarix.aws.s3.S3ReliabilityLayer.AmazonFailedException;
import com.lanrarix.aws.s3.S3ReliabilityLayer.S3InterfacingException;
import com.lanrarix.aws.s3.S3ReliabilityLayer.S3NotFoundException;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.structure.SimpleJSONTemplateStructureProcessor;
import com.lanrarix.template.analysis.structure.TemplateStructureExtractor;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.documentation.models.GetTemplateStructureRequestModel;
import com.lanrarix.web.documentation.models.GetTemplateStructureResponseModel;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.common.WebServicesTemplateDownloader;
import com.lanrarix.web.service.rest.DWSResponse;
import com.lanrarix.web.service.rest.LanrarixRestService;
import com.lanrarix.web.service.rest.RestPayloadUtils;
import com.lanrarix.web.service.rest.RestUtils;
import com.lanrarix.web.service.rest.template.lock.TemplateLock;
import com.lanrarix.web.service.rest.template.lock.TemplateLockException;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.IOException;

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

import org.glassfish.jersey.media.multipart.FormDataMultiPart;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.json.JSONException;

/**
 * Retrieves template structure from Lanrarix. This is used to discover the
 * structure of a template so that application developers may generate import
 * data.
 */
@LanrarixRestService(value = ApplicationArea.TEMPLATE_GET_STRUCTURE, docVisibility = AccountEnvironmentError.DocumentationVisibility.PUBLIC)
@Path("/getTemplateStructure")
public class GetTemplateStructureRestfulService {
	private static final ApplicationArea APPLICATION_AREA = ApplicationArea.TEMPLATE_GET_STRUCTURE;
	private static final Logger log = LogManager.getLogger(GetTemplateStructureRestfulService.class);

	/**
	 * JAX-RS creates this resource through the public no-argument constructor.
	 */
	public GetTemplateStructureRestfulService() {
	}

	/**
	 * Entry point for multipart posts. The form fields are extracted into a map so that both entry
	 * points pass doGetStructure the same arguments.
	 */
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response getTemplateStructureMP(@FormDataParam("templateName") String templateName,
			@FormDataParam("accessKey") String accessKey,
			@Context HttpServletRequest request,
			@Context HttpHeaders headers,
			FormDataMultiPart fdmp) {

		// Extract the HTTP parameters from the input data.
		MultivaluedMap<String,String> paramMap = RestUtils.extractParams(fdmp);
		return doGetStructure(accessKey, templateName,
				request, headers, paramMap);
	}

	/**
	 * Returns the structure of the named template as JSON.
	 * 
	 * @param templateName Template retrieved based on this name
	 * @param accessKey Account authentication key
	 * @param request CGI information about the request
	 * @param headers HTTP headers of the request
	 * @param paramMap data submitted as url-encoded form data
	 * @return Response
	 */
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Operation(

			summary = "Get Template Structure",

			description = "Get Template Structure retrieves the structure of a template that has been uploaded.  " +
			"The structure returned describes fields, repeating and conditional sections etc.  " +
			"The primary purpose of this method is to allow automated processing based on what is currently " +
			"in a template (such as creating dynamic data forms etc).",

			method = "POST",

			tags = {
					"Templates"
			},

			requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(content = {
					@Content(
						mediaType = MediaType.APPLICATION_FORM_URLENCODED,
						schema = @Schema(
								implementation = GetTemplateStructureRequestModel.class
						),
						encoding = @io.swagger.v3.oas.annotations.media.Encoding(
								contentType = MediaType.APPLICATION_FORM_URLENCODED
						)),
					@Content(
						mediaType = MediaType.MULTIPART_FORM_DATA,
						schema = @Schema(
								implementation = GetTemplateStructureRequestModel.class
						),
						encoding = @io.swagger.v3.oas.annotations.media.Encoding(
								contentType = MediaType.MULTIPART_FORM_DATA
						))
			}),
			responses = {
					@ApiResponse(
						responseCode = "200",
						description = "Request succeeded",
						content = {
								@Content(
									schema = @Schema(
											implementation = GetTemplateStructureResponseModel.class
									),
									mediaType = MediaType.APPLICATION_JSON
								)
						},
						headers = {
								@io.swagger.v3.oas.annotations.headers.Header(name = "X-Lanrarix-Server",
										ref = "X-Lanrarix-Server")
						}
					)
		}
	)
	public Response getTemplateStructure(@FormParam("templateName") String templateName,
			@FormParam("accessKey") String accessKey,
			@Context HttpServletRequest request,
			@Context HttpHeaders headers,
			MultivaluedMap<String, String>paramMap
			) {
		return doGetStructure(accessKey, templateName,
				request, headers, paramMap);
	}

	/**
	 * The order is: access key, HTTPS check, size check, account lookup, cloud payload stats,
	 * identifier, then the structure build under a read lock. Not-found and lock failures return
	 * 400; other read failures return 500.
	 */
	private Response doGetStructure(String accessKey, String templateName,
			HttpServletRequest request, HttpHeaders headers,
			MultivaluedMap<String, String> paramMap) {

		// Extract accessKey
		accessKey = RestUtils.headerValue("accessKey", accessKey, headers);
		accessKey = RestUtils.sanitize(accessKey);

		// Secure web requests
		if (RestUtils.requestRequiresSecuring(request)) {
			// Insecure requests are rejected before the payload size or the account is examined.
			log.warn("Non secure request getTemplateStructure() rejected");
			return DWSResponse.httpsRequiredResponse(true, accessKey, APPLICATION_AREA);
		}

		// Check the payload isn't infeasibly big
		if (RestPayloadUtils.checkPayloadOversized(headers, APPLICATION_AREA, log)) {
			return DWSResponse.payloadOversized(true, accessKey, APPLICATION_AREA, headers);
		}

		final boolean isRunningInCloud = WebServerContext.isCloud();

		// find the AccountEnvironment
		AccountEnvironment accountEnv = WebServerContext.getAccountEnvironment(accessKey);
		if (accountEnv == null) {
			log.info("Bad request for template structure: unknown accessKey");
			return DWSResponse.status(Response.Status.BAD_REQUEST)
				.shortMsg("Cannot identify environment").recordAnyErrors(accountEnv, APPLICATION_AREA, null)
				.buildJSON();
		}

		// Payload stats are recorded only in cloud mode, and before the template is resolved.
		// Requests that fail later are still counted.
		if (isRunningInCloud) {
			RestUtils.recordPayloadStats(accountEnv, APPLICATION_AREA, headers);
		}


		TemplateIdentifier localTemplateId;
		try {
			// Unlike the not-found cases below, an unusable template name is reported as 500
			// INTERNAL_SERVER_ERROR.
			localTemplateId = templateNameToIdentifier(templateName, accountEnv);
		} catch (InvalidParamException e1) {
			log.error("unable to read template", e1);
			return DWSResponse.status(INTERNAL_SERVER_ERROR)
					.shortMsg("Error reading templates:" + e1.getMessage())
					.recordAnyErrors(accountEnv, APPLICATION_AREA, null)
					.buildJSON();
		}

		try {

			// The structure is always returned as JSON.
			final MediaType responseType = MediaType.APPLICATION_JSON_TYPE;
			// The response is built while the lock is held. The finally block releases it after
			// the return value is computed and on every exception.
			TemplateLock.readLock(localTemplateId);	try { // lock required .. go for it

				return DWSResponse
					.ok()
					.templateStructure(buildTemplateStructureResponse(
							localTemplateId, accountEnv, templateName))
					.build(responseType);

			} finally { TemplateLock.readUnLock(localTemplateId); }

		} catch (S3NotFoundException e) {
			// S3NotFoundException and TemplateNotFoundException give the same 400 message. Only
			// the latter logs the stack trace.
			final String msg = "Template not found:[" + templateName + "].";
			log.error(msg);
			return DWSResponse.status(Response.Status.BAD_REQUEST).shortMsg(msg).recordAnyErrors(accountEnv, APPLICATION_AREA, null).buildJSON();
		} catch (TemplateNotFoundException e) {
			final String msg = "Template not found:[" + templateName + "].";
			log.error(msg, e);
			return DWSResponse.status(Response.Status.BAD_REQUEST).shortMsg(msg).recordAnyErrors(accountEnv, APPLICATION_AREA, null).buildJSON();
		} catch (S3InterfacingException e) {
			log.error("unable to read template", e);
			return DWSResponse.status(INTERNAL_SERVER_ERROR)
					.shortMsg("Error reading templates:" + e.getMessage())
					.recordAnyErrors(accountEnv, APPLICATION_AREA, null)
					.buildJSON();
		} catch (AmazonFailedException e) {
			log.error("unable to read template", e);
			return DWSResponse.status(INTERNAL_SERVER_ERROR)
					.shortMsg("Error reading templates:" + e.getMessage())
					.recordAnyErrors(accountEnv, APPLICATION_AREA, null)
					.buildJSON();
		} catch (JSONException e) {
			log.error("unable to read template", e);
			return DWSResponse.status(INTERNAL_SERVER_ERROR)
					.shortMsg("Error reading templates:" + e.getMessage())
					.recordAnyErrors(accountEnv, APPLICATION_AREA, null)
					.buildJSON();
		} catch (TemplateStoreException e) {
			log.error("unable to read template", e);
			return DWSResponse.status(INTERNAL_SERVER_ERROR)
				.shortMsg("Error reading templates:" + e.getMessage())
				.recordAnyErrors(accountEnv, APPLICATION_AREA, null)
				.buildJSON();
		} catch (IOException e) {
			log.error("unable to read template", e);
			return DWSResponse.status(INTERNAL_SERVER_ERROR)
				.shortMsg("Error reading templates:" + e.getMessage())
				.recordAnyErrors(accountEnv, APPLICATION_AREA, null)
				.buildJSON();
		} catch (TemplateLockException e) {
			String msg = "Unable to acquire lock on ["+templateName+"] - template busy";
			log.error(msg, e);
			return DWSResponse.status(Response.Status.BAD_REQUEST).shortMsg(msg).recordAnyErrors(accountEnv, APPLICATION_AREA, null).buildJSON();
		}

	}


	/**
	 * Extract details about the template identified by templateName.
	 * <p>
	 * This constructs the JSON content of a response to a
	 * getTemplateStructure() web service call.
	 * <p>
	 * The caller needs to have been granted (and release) readLock on
	 * localTemplateId before invoking this method.
	 * 
	 * @param localTemplateId Local to the app-server instance
	 * @param accountEnv Current account
	 * @param templateName Template retrieved based on this name
	 * @return String
	 * @throws S3InterfacingException S3 access failure
	 * @throws AmazonFailedException S3 request failure
	 * @throws JSONException Parser
	 * @throws IOException Disk I/O
	 * @throws TemplateStoreException Unable to populate template
	 * @throws TemplateLockException Lock acquirement failure
	 */
	private static String buildTemplateStructureResponse(TemplateIdentifier localTemplateId,
			AccountEnvironment accountEnv, String templateName)
			throws S3InterfacingException, AmazonFailedException,
					JSONException, IOException, TemplateStoreException,
					TemplateLockException {

		final TemplateStore store = WebServerContext.getTemplateStore();
		final boolean isCloudService = WebServerContext.isCloud();

		if (isCloudService) {
			// First stage is to download the template from S3 to
			// the local file system based on information in localTemplateId.
			new WebServicesTemplateDownloader(
				accountEnv,
				accountEnv.isAllowTemplatePaddedFields(),
				false).ensureDownloaded(localTemplateId, store);
		}

		// We'll need to access the template as a file, so if we're running
		// in cloud mode, the file is the locally downloaded copy of the
		// remote (S3) template file.
		store.getTemplate(localTemplateId).cleanup(); // save memory
		// Loading the template through the store above surfaces missing or broken templates as
		// exceptions before extraction runs. Extraction reads the local copy, so the download must
		// come first.
		final SimpleJSONTemplateStructureProcessor processor;
		processor = new SimpleJSONTemplateStructureProcessor(null);
		TemplateStructureExtractor.process(processor, localTemplateId);
		// toString yields the JSON text accumulated by the processor during extraction.
		final String json = processor.toString();

		return json;
	}


	/**
	 * Converts the supplied template name to a local template identifier.
	 * <p>
	 * When running in the cloud the name is taken as a path relative to the
	 * account's S3 allocation and an {@link S3FileId} is built from it;
	 * otherwise the name is used as a local path.
	 * 
	 * @param templateName Template retrieved based on this name
	 * @param accountEnv Current account
	 * @return TemplateIdentifier
	 * @throws InvalidParamException Arises from web-service parameters
	 */
	private static TemplateIdentifier templateNameToIdentifier(String templateName,
			AccountEnvironment accountEnv) throws InvalidParamException {

		TemplateIdentifier localTemplateId;
		final boolean isCloudService = WebServerContext.isCloud();
		if (isCloudService) {

			// pull out as is supposed to be a relative path somewhere on S3
			S3FileId templateId =
				S3FileIdFactory.getS3TemplateFileId(accountEnv, templateName, false);

			// and now get the local version off the path.
			localTemplateId = templateId.getLocalTemplateId();

		} else {
			// Outside the cloud the name is used unchanged as a local path.
			localTemplateId = TemplateIdentifier.fromPath(templateName);
		}

		return localTemplateId;
	}

}
