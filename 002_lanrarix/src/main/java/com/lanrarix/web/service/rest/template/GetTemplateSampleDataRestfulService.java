/*
 * Serves POST /getSampleData, which builds JSON or XML sample data from a stored template's
 * structure. The url-encoded and multipart entry points log the request and hand their form fields
 * to getSampleData. That method sanitizes the inputs, rejects oversized payloads and unknown
 * access keys, and picks a dummy-data processor from the format. It then maps the template name to
 * a local identifier and, under a template read lock, makes sure the template is available before
 * extracting its structure into the processor. Each failure returns a 400 JSON response; a success
 * adds one to a per-format counter and returns the processor's text.
 */
package com.lanrarix.web.service.rest.template;

import com.lanrarix.aws.s3.InvalidParamException;
import com.lanrarix.aws.s3.S3FileId;
import com.lanrarix.aws.s3.S3FileIdFactory;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.service.stats.Stat;
import com.lanrarix.service.stats.StatsManager;
import com.lanrarix.template.Template;
import com.lanrarix.template.TemplateNotFoundException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.analysis.structure.JSONDummyDataTemplateStructureProcessor;
import com.lanrarix.template.analysis.structure.TemplateStructureExtractor;
import com.lanrarix.template.analysis.structure.TemplateStructureProcessor;
import com.lanrarix.template.analysis.structure.XMLDummyDataTemplateStructureProcessor;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStore;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.documentation.models.GetSampleDataRequestModel;
import com.lanrarix.web.documentation.models.GetSampleDataResponseModel;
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

@LanrarixRestService(value = AccountEnvironmentError.ApplicationArea.TEMPLATE_GET_SAMPLE_DATA, docVisibility = AccountEnvironmentError.DocumentationVisibility.PUBLIC)
@Path("/getSampleData")
public class GetTemplateSampleDataRestfulService {
	/**
	 * Same area as the class annotation; passed to the payload checks, error recording and payload
	 * stats so they are all attributed to this service.
	 */
	private static final ApplicationArea APPLICATION_AREA = ApplicationArea.TEMPLATE_GET_SAMPLE_DATA;
	private static final Logger log = LogManager
			.getLogger(GetTemplateSampleDataRestfulService.class);

	/**
	 * URL-encoded variant; it and the multipart variant both delegate to getSampleData, so they
	 * differ only in how Jersey binds the fields and in the log prefix.
	 */
	@POST
	@Consumes(MediaType.APPLICATION_FORM_URLENCODED)
	@Operation(

			summary = "Get Template Sample Data",

			description = "The get sample data service allows sample data to be generated for a template " +
			"based on the current structures in the template.   The sample data can be created in " +
			"JSON or XML format which can then be fed back to the render service to generate " +
			"populated documents.\n\n" +
			"The service creates values like “value1”, “value2” for each field element.\n\n" +
			"If the template has an error in it, Lanrarix will generate a blank data set.\n\n",

			method = "POST",

			tags = {
					"Templates"
			},

			operationId = "getSampleData",

			requestBody = @io.swagger.v3.oas.annotations.parameters.RequestBody(content = {
					@Content(
						mediaType = MediaType.APPLICATION_FORM_URLENCODED,
						schema = @Schema(
								implementation = GetSampleDataRequestModel.class
						),
						encoding = @io.swagger.v3.oas.annotations.media.Encoding(
								contentType = MediaType.APPLICATION_FORM_URLENCODED
						)),
					@Content(
						mediaType = MediaType.MULTIPART_FORM_DATA,
						schema = @Schema(
								implementation = GetSampleDataRequestModel.class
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
											implementation = GetSampleDataResponseModel.class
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
	public Response render(
			@FormParam("accessKey") String accessKey,
			@FormParam("templateName") String templateName,
			@FormParam("format") String format,
			@Context HttpServletRequest request,
			@Context HttpHeaders headers,
			MultivaluedMap<String, String> paramMap
			) {
		log.info("UrlEncoded Form getTemplateSampleData [templateName=" + templateName + ", format=" + format + "]");

		return getSampleData(accessKey, templateName, format, headers, request);
	}

	/**
	 * Multipart variant; the three fields are bound from the form-data parts of the same names.
	 */
	@POST
	@Consumes(MediaType.MULTIPART_FORM_DATA)
	public Response render(
			@FormDataParam("accessKey") String accessKey,
			@FormDataParam("templateName") String templateName,
			@FormDataParam("format") String format,
			FormDataMultiPart mp,
			@Context HttpHeaders headers,
			@Context HttpServletRequest request
			) {
		log.info("Multipart Form getTemplateSampleData [templateName=" + templateName + ", format=" + format + "]");
		return getSampleData(accessKey, templateName, format, headers, request);
	}

	private Response getSampleData(String accessKey,
			String templateName,
			String format,
			@Context HttpHeaders headers,
			@Context HttpServletRequest request) {

		templateName = RestUtils.sanitize(templateName);
		// The key may be supplied through headers via headerValue; it is sanitized after it is
		// resolved, so either source passes through sanitize.
		accessKey = RestUtils.headerValue("accessKey", accessKey, headers);
		accessKey = RestUtils.sanitize(accessKey);
		log.info("Get template sample data:templateName=\"" + templateName + "\", format=\""+format+"\"");

		// check payload is not oversized
		if (RestPayloadUtils.checkPayloadOversized(headers, APPLICATION_AREA, log)) {
			// The size check runs before the account lookup, so an oversized request is rejected
			// with whatever key was sent, known or not.
			return DWSResponse.payloadOversized(true, accessKey, APPLICATION_AREA, headers);
		}


		// check parameters ...
		AccountEnvironment accountEnv = WebServerContext.getAccountEnvironment(accessKey);
		// An unknown key gives a 400, and recordAnyErrors is handed the null environment.
		if (accountEnv == null) {
			log.info("Bad request for getTemplateSampleData:templateName=\"" + templateName + "\"");
			return DWSResponse.status(Response.Status.BAD_REQUEST)
				.shortMsg("Cannot identify environment").recordAnyErrors(accountEnv, APPLICATION_AREA, null)
				.buildJSON();
		}

		if (templateName == null) {
			String msg = "templateName not specified";
			log.error("templateName not specified");
			return DWSResponse.status(Response.Status.BAD_REQUEST).shortMsg("templateName not specified")
					.recordAnyErrors(accountEnv, APPLICATION_AREA, null).buildJSON();
		}


		// JSON is the default: a null or empty format, "json" or "application/json" (any case)
		// keeps json true. Any other value selects XML, e.g. format="xml" or format="text/csv"
		// gives json=false, while "Application/JSON" stays JSON.
		boolean json = true;
		if (!StringUtilities.isEmpty(format)
			&& !"json".equalsIgnoreCase(format) && !"application/json".equalsIgnoreCase(format)) {
			json = false;
		}
		TemplateStructureProcessor processor = null;
		if (json) {
			processor = new JSONDummyDataTemplateStructureProcessor();
		} else {
			processor = new XMLDummyDataTemplateStructureProcessor();
		}

		// deal with the template identifier
		TemplateIdentifier localTemplateId;
		// A name the resolver rejects becomes a 400 naming the template, before any lock is taken.
		try {
			localTemplateId = templateNameToIdentifier(templateName, accountEnv);
		} catch (InvalidParamException e1) {
			String msg = "templateName not valid[" + templateName + "]";
			log.error(msg, e1);
			return DWSResponse.status(Response.Status.BAD_REQUEST).shortMsg(msg)
				.recordAnyErrors(accountEnv, APPLICATION_AREA, null).buildJSON();
		}

		try {

			// The read lock covers both the availability check and the extraction; the inner
			// finally releases it on every exit, including when either step throws one of the
			// exceptions caught below. ensureDownloaded takes its own read lock on the same
			// identifier while this one is held.
			TemplateLock.readLock(localTemplateId);	try { // lock required .. go for it

				ensureDownloaded(localTemplateId, templateName, accountEnv);
				// Extraction fills the processor in place; its output is read only later through
				// toString.
				TemplateStructureExtractor.process(processor, localTemplateId);

			} finally { TemplateLock.readUnLock(localTemplateId); }

		} catch (TemplateNotFoundException e) {
			String msg = "template not found [" + templateName + "]";
			log.error(msg);
			return DWSResponse.status(Response.Status.BAD_REQUEST).shortMsg(msg).recordAnyErrors(accountEnv, APPLICATION_AREA, null).buildJSON();
		} catch (TemplateStoreException e) {
			String msg = "Could not generate sample data for template [" + templateName
			+ "]. The template probably contains errors which must be fixed first";
			log.error(msg);
			return DWSResponse.status(Response.Status.BAD_REQUEST).shortMsg(msg).recordAnyErrors(accountEnv, APPLICATION_AREA, null).buildJSON();
		} catch (IOException e) {
			String msg = "IO Error reading template [" + templateName + "]";
			log.error(msg, e);
			return DWSResponse.status(Response.Status.BAD_REQUEST).shortMsg(msg).recordAnyErrors(accountEnv, APPLICATION_AREA, null).buildJSON();
		} catch (TemplateLockException e) {
			String msg = "Unable to acquire lock on ["+templateName+"] - template busy";
			log.error(msg, e);
			return DWSResponse.status(Response.Status.BAD_REQUEST).shortMsg(msg).recordAnyErrors(accountEnv, APPLICATION_AREA, null).buildJSON();
		}

		// Counters are updated only after a successful extraction, one increment per request, on
		// the counter matching the chosen format.
		Stat stat = json ?
				Stat.TEMPLATE_GET_SAMPLE_DATA_JSON_COUNT : Stat.TEMPLATE_GET_SAMPLE_DATA_XML_COUNT;
		StatsManager.setValueAddDelta(accountEnv, stat, 1L);
		RestUtils.recordPayloadStats(accountEnv, APPLICATION_AREA, headers);

		// The response is always built with the JSON media type; when XML was chosen, the XML text
		// travels as the templateSampleData value.
		String dataSample = processor.toString();
		return DWSResponse.ok().templateSampleData(dataSample).build(MediaType.APPLICATION_JSON_TYPE);
	}

	/**
	 * In cloud mode the name is resolved through S3FileIdFactory for this account and the local
	 * identifier is taken from the resulting S3 file id; otherwise the name is treated directly as
	 * a local path. InvalidParamException from the factory propagates to the caller.
	 */
	private static TemplateIdentifier templateNameToIdentifier(String templateName,
			AccountEnvironment accountEnv) throws InvalidParamException {
		TemplateIdentifier localTemplateId;
		final boolean isCloudService = WebServerContext.isCloud();
		if (isCloudService) {
			S3FileId templateId = S3FileIdFactory.getS3TemplateFileId(accountEnv, templateName, false);
			localTemplateId = templateId.getLocalTemplateId();
		} else {
			localTemplateId = TemplateIdentifier.fromPath(templateName);
		}
		return localTemplateId;
	}

	/**
	 * In cloud mode, downloads the template into the store when needed; in both modes it then
	 * loads the template from the store so that missing or unloadable templates raise their
	 * exceptions here, before extraction. The returned identifier is the one passed in, and the
	 * caller ignores it.
	 */
	private static TemplateIdentifier ensureDownloaded(TemplateIdentifier localTemplateId,
			String templateName, AccountEnvironment accountEnv)
	throws TemplateNotFoundException, IOException, TemplateStoreException,
		TemplateLockException {
		TemplateStore store = WebServerContext.getTemplateStore();
		final boolean isCloudService = WebServerContext.isCloud();

		if (isCloudService) {
			new WebServicesTemplateDownloader(
				accountEnv,
				accountEnv.isAllowTemplatePaddedFields(),
				false).ensureDownloaded(localTemplateId, store);
		}

		Template template = null;
		// A second read lock is taken on the same identifier just for the load, and it is released
		// in the finally below.
		TemplateLock.readLock(localTemplateId);
		try {
			template = store.getTemplate(localTemplateId);
		} finally {
			// template stays null if getTemplate throws, so cleanup is skipped then, but the lock
			// is still released; on success the loaded template is cleaned up at once, since only
			// its presence was needed.
			if (template != null) template.cleanup();
			TemplateLock.readUnLock(localTemplateId);
		}


		return localTemplateId;
	}
}
