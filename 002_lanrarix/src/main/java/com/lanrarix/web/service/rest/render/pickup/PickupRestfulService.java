/*
 * Serves, at GET /pickup/{path}, a document stored in the pickup bucket under the key path,
 * streamed from a temporary local copy. A path that cannot be decoded, or whose environment id
 * matches no environment, gets a 404 that no statistic records. A missing object gets a 404 and a
 * read failure gets a 500; both add to the environment's failure count. After a successful
 * download the success count goes up, and the response body is produced later by a StreamingOutput
 * that deletes the temporary file and, on request, the bucket object.
 */
package com.lanrarix.web.service.rest.render.pickup;

import com.amazonaws.services.s3.model.GetObjectRequest;
import com.lanrarix.aws.s3.AWSConnection;
import com.lanrarix.aws.s3.S3ReliabilityLayer.AmazonFailedException;
import com.lanrarix.aws.s3.S3ReliabilityLayer.S3InterfacingException;
import com.lanrarix.aws.s3.S3ReliabilityLayer.S3NotFoundException;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.service.stats.Stat;
import com.lanrarix.service.stats.StatsManager;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.common.destination.PickupStoreDestLocation;
import com.lanrarix.web.service.init.ServerProperties;
import com.lanrarix.web.service.rest.DWSResponse;
import com.lanrarix.web.service.rest.LanrarixRestService;
import com.lanrarix.web.service.rest.RestUtils;
import com.lanrarix.web.service.util.HttpUtils;

import java.io.File;
import java.io.IOException;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;
import javax.ws.rs.core.UriInfo;

/**
 * REST endpoint at /pickup/{path}: serves a document that a render stored for pickup, at the link
 * PickupStoreDestination made. The path is the object's key in the pickup bucket, and
 * PickupStoreDestLocation.decode reads the environment and file name from it. A link with the query
 * parameter "delete" has its object deleted once it has been streamed.
 */
@LanrarixRestService(ApplicationArea.RENDER_PICKUP)
@Path("/pickup")
public class PickupRestfulService {
	private static final ApplicationArea APPLICATION_AREA = ApplicationArea.RENDER_PICKUP;
	private static final Logger log = LogManager.getLogger(PickupRestfulService.class);

	@GET
	@Path("{path: .+}")
	public Response pickup(@PathParam("path") String path, @Context UriInfo uriInfo) {
		// Both start as null so that an IllegalArgumentException from decode leaves accountEnv
		// null and reaches the 404 below.
		PickupStoreDestLocation location = null;
		AccountEnvironment accountEnv = null;
		try {
			location = PickupStoreDestLocation.decode(path);
			accountEnv = WebServerContext.getAccountEnvironmentById(location.getAccountEnvId());
		} catch (IllegalArgumentException e) {
			// not a path that PickupStoreDestination made
		}
		// Covers both a path that decode rejects and a decoded environment id that matches no
		// environment.
		if (accountEnv == null) {
			// With a null environment, notFound records no statistic.
			return notFound(null, path);
		}

		File file = null;
		try {
			// The object goes to a local file because the body is written after this method
			// returns, and the Content-Length header needs the size.
			file = FileUtilities.createTempFile("pickup", "doc");
			AWSConnection.getS3Connection().getObject(new GetObjectRequest(ServerProperties.getBucketNamePickup(), path), file);
		} catch (S3NotFoundException e) {
			// The temporary file is removed on each error path; on success the streaming lambda
			// removes it.
			FileUtilities.delete(file);
			return notFound(accountEnv, path);
		} catch (IOException | S3InterfacingException | AmazonFailedException e) {
			FileUtilities.delete(file);
			log.error("Pickup of [" + path + "] failed", e);
			StatsManager.setValueAddDelta(accountEnv, Stat.RENDER_PICKUP_FAILURE_COUNT, 1L);
			return DWSResponse.status(Response.Status.INTERNAL_SERVER_ERROR).shortMsg("Pickup document could not be read")
					.recordAnyErrors(accountEnv, APPLICATION_AREA, null).buildJSON();
		}
		// Counted as soon as the download finishes, so a later failure while streaming still
		// counts as a success.
		StatsManager.setValueAddDelta(accountEnv, Stat.RENDER_PICKUP_SUCCESS_COUNT, 1L);

		// Copy for the lambda, which can only capture effectively final variables.
		final File finalFile = file;
		// Only the presence of the key matters, so "?delete" and "?delete=false" both delete.
		final boolean delete = uriInfo.getQueryParameters().containsKey("delete");
		// Runs when the JAX-RS runtime writes the entity, after pickup has returned.
		StreamingOutput out = output -> {
			try {
				FileUtilities.streamOut(finalFile, output);
				if (delete) {
					// Reached only if streamOut returned normally; an IOException skips the delete
					// but the finally block still removes the temporary file.
					AWSConnection.getS3Connection().deleteObject(ServerProperties.getBucketNamePickup(), path);
				}
			} catch (S3InterfacingException | AmazonFailedException e) {
				log.error("Delete of picked up [" + path + "] failed", e);
			} finally {
				FileUtilities.delete(finalFile);
			}
		};
		// location is non-null here, since a non-null accountEnv means decode succeeded.
		String fileName = location.getFileName();
		// Content-Length is read from the temporary file now, before the lambda deletes it.
		return DWSResponse.ok()
				.extraHeaders(new String[][] {
						{"Content-Disposition", HttpUtils.getAttachmentDispositionWithExtendableFilename(fileName)},
						{"Content-Type", RestUtils.getContentTypeWithOctetDefault(fileName)},
						{"Content-Length", String.valueOf(file.length())}})
				.entityOverride(out)
				.buildJSON();
	}

	/** 404 for a path that names no stored pickup document; counted when its environment is known. */
	private static Response notFound(AccountEnvironment accountEnv, String path) {
		log.info("Pickup document not found [" + path + "]");
		// The environment is null when the path could not be decoded; then nothing is counted.
		if (accountEnv != null) {
			StatsManager.setValueAddDelta(accountEnv, Stat.RENDER_PICKUP_FAILURE_COUNT, 1L);
		}
		return DWSResponse.status(Response.Status.NOT_FOUND).shortMsg("Pickup document not found")
				.recordAnyErrors(accountEnv, APPLICATION_AREA, null).buildJSON();
	}
}
