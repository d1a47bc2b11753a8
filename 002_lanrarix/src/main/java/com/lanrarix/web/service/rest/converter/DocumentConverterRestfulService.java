/*
 * Takes a multipart upload on POST /convert and converts it into the format named by the extension
 * of outputName, streaming the result back. convertFile resolves the access key, preferring the
 * header over the form field. It rejects insecure or oversized requests and missing file or output
 * names, then hands off to doConvert. doConvert finds the account environment, checks the
 * extension and spools the upload to a temp file. It converts that file into a temp file with the
 * requested extension and records stats in the cloud. It then returns a StreamingOutput that
 * deletes the output file once sent. IllegalArgumentException maps to 400 and the other caught
 * failures map to 500; the temp input file is deleted in all cases.
 */
package com.lanrarix.web.service.rest.converter;

import com.lanrarix.document.DocumentConversionResult;
import com.lanrarix.document.DocumentConverter;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.environment.AccountManagementBean;
import com.lanrarix.service.account.error.AccountEnvironmentError;
import com.lanrarix.service.account.error.AccountEnvironmentErrorManager;
import com.lanrarix.service.stats.Stat;
import com.lanrarix.service.stats.StatsManager;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.documentation.models.ConvertRequestModel;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.rest.DWSResponse;
import com.lanrarix.web.service.rest.LanrarixRestService;
import com.lanrarix.web.service.rest.RestPayloadUtils;
import com.lanrarix.web.service.rest.RestUtils;
import com.lanrarix.web.service.util.HttpUtils;

import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.headers.Header;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Encoding;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.parameters.RequestBody;
import io.swagger.v3.oas.annotations.responses.ApiResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;

/**
 * Web Service to the server functionality
 */

@Path("/convert")
@Stateless
@LanrarixRestService(value=AccountEnvironmentError.ApplicationArea.CONVERT_FILE, docVisibility=AccountEnvironmentError.DocumentationVisibility.PUBLIC)
public class DocumentConverterRestfulService
{
    private static final AccountEnvironmentError.ApplicationArea APPLICATION_AREA = AccountEnvironmentError.ApplicationArea.CONVERT_FILE;
    private static final Logger log = LogManager.getLogger(DocumentConverterRestfulService.class);
    /**
     * Public so that the same header name appears in both the OpenAPI annotation and the response
     * headers built in doConvert.
     */
    public static final String FIELD_HEADER_X_LANRARIX_BYTES_OUTPUT = "X-Lanrarix-BytesOutput";
    /**
     * Static, so every instance shares it; it is read and bumped only inside the synchronized
     * static getUniqueConvertId, which locks on the class.
     */
    private static long uniqueCounter=0l;

    /**
     * The container's injection replaces this field after construction; the initializer only
     * leaves a usable instance when no injection takes place.
     */
    @EJB
    private AccountManagementBean accountManager = new AccountManagementBean();

    @POST
    @Consumes({MediaType.MULTIPART_FORM_DATA})
    @Operation(
            summary="Convert",
            description="The convert service allows files to be converted between formats.  The process is a simple conversion with no concept of templates and data.  It applies to spreadsheet, presentation and drawing types of document.",
            method="POST",
            tags={"Convert"},
            operationId = "convert",
            requestBody= @RequestBody(
                    content = @Content( mediaType="multipart/form-data",
                            schema=@Schema(implementation=ConvertRequestModel.class),
                            encoding = @Encoding(contentType = MediaType.MULTIPART_FORM_DATA)
                    )
            ),
            responses=@ApiResponse(
                    responseCode="200", description="Request succeeded",
                    content = @Content(schema=@Schema(type="string", format="binary"))
                    , headers = {
                        @Header(name="X-Lanrarix-Server",  ref="X-Lanrarix-Server"),
                        @Header(name=FIELD_HEADER_X_LANRARIX_BYTES_OUTPUT,
                                description="Number of bytes output.",
                                schema = @Schema(type="string")),
                        @Header(name="X-Lanrarix-PagesRendered",  ref="X-Lanrarix-PagesRendered")
            }
            )
    )
    public Response convertFile(
            @FormDataParam("file") InputStream fileStream,
            @FormDataParam("file") FormDataContentDisposition fileDisposition,
            @FormDataParam("outputName") String outputName,
            @FormDataParam("accessKey") String accessKey,
            @Context HttpHeaders headers,
            @Context HttpServletRequest request)
    {
        // Take the access key if it is in the header, otherwise use the form field.
        accessKey = RestUtils.headerValue("accessKey", accessKey, headers);
        // Sanitizing after the header lookup covers both possible sources of the key.
        accessKey = RestUtils.sanitize(accessKey);

        // Security and size checks come first and use only the request and its headers, so a
        // rejected request is answered before any of the uploaded stream is read.
        if (RestUtils.requestRequiresSecuring(request))
        {
            //REJECT REQUEST AS NOT SECURE
            log.warn("Non secure request convert() rejected");
            return DWSResponse.httpsRequiredResponse(true, accessKey, APPLICATION_AREA);
        }

        if (RestPayloadUtils.checkPayloadOversized(headers, APPLICATION_AREA, log))
        {
            return DWSResponse.payloadOversized(true, accessKey, APPLICATION_AREA, headers);
        }

        // No environment has been looked up yet, so errors at this stage are recorded against the
        // raw access key rather than an AccountEnvironment.
        if ((fileDisposition == null) || (fileDisposition.getFileName() == null) || "".equals(fileDisposition.getFileName().trim()))
        {
            String msg = "Unable to determine input file name";
            log.info("Unable to determine input file name");
            return DWSResponse.status(Response.Status.BAD_REQUEST)
                    .shortMsg(msg)
                    .recordAnyErrors(accessKey, APPLICATION_AREA, null)
                    .buildJSON();
        }

        if ((outputName != null) && (! "".equals(outputName.trim())))
        {
            // Both names are trimmed here; doConvert trims outputName again because it is public
            // and may be called without this validation.
            return doConvert(fileStream, fileDisposition.getFileName().trim(), outputName.trim(), accessKey, headers);
        }

        String msg = "outputName not specified";
        log.info(msg);

        return DWSResponse.status(Response.Status.BAD_REQUEST)
                .shortMsg(msg)
                .recordAnyErrors(accessKey, APPLICATION_AREA, null)
                .buildJSON();
    }


    public Response doConvert(InputStream inputStream, String inputName, String outputName, String accessKey, HttpHeaders headers)
    {
        final AccountEnvironment accountEnv = WebServerContext.getAccountEnvironment(accessKey);
        outputName = outputName == null ? null : outputName.trim();

        // An unknown or missing access key gives 400 "cannot identify environment", and the error
        // is recorded with a null environment.
        if (accountEnv == null)
        {
            log.info("Bad request for convert:" + "outputName=\"" + outputName + "\"");
            return DWSResponse.status(Response.Status.BAD_REQUEST)
                    .shortMsg("cannot identify environment")
                    .recordAnyErrors(accountEnv, APPLICATION_AREA,null)
                    .buildJSON();
        }

        if ((outputName == null) || ("".equals(outputName)))
        {
            String msg = "outputName not specified";
            log.info("Bad request for convert:" + "outputName=\"" + outputName + "\":" + msg);
            return DWSResponse.status(Response.Status.BAD_REQUEST)
                    .shortMsg(msg)
                    .recordAnyErrors(accountEnv, APPLICATION_AREA,null)
                    .buildJSON();
        }

        // The name must contain a dot and must not end with one. "report" and "report." are
        // rejected, while "report.pdf", "a.b.xlsx" and even ".pdf" (dot at index 0) pass.
        if ((outputName.indexOf('.') == -1) || (outputName.charAt(outputName.length() - 1) == '.') )
        {
            String msg = "outputName must have a recognisable extension (eg .pdf)";
            log.info("Bad request for convert:" + "outputName=\"" + outputName + "\":" + msg);
            return DWSResponse.status(Response.Status.BAD_REQUEST)
                    .shortMsg(msg)
                    .recordAnyErrors(accountEnv, APPLICATION_AREA,null)
                    .buildJSON();
        }

        // Logged with every step and attached to streaming errors, so a client report can be
        // matched to server log lines.
        final String uid = getUniqueConvertId();
        log.info("Convert file:" + "outputName=\"" + outputName + "\""+" uniqueId="+uid);

        // Having done some basic validation, we get to the real work.
        Response response = null;
        File tmpInputFile = null;
        File tmpOutputFile = null;

        // Becomes true once responsibility for deleting tmpOutputFile passes to the streaming
        // callback; until then the finally block deletes it.
        boolean outputFileDeletedLater = false;

        try
        {
            tmpInputFile = FileUtilities.createTempFile("dmc", "conv");
            int dotIdx = outputName.lastIndexOf('.');
            // Uses the last dot, so "a.b.xlsx" gives ".xlsx", including the dot. The temp output
            // file takes this as its suffix, and convert receives only the two files, so this
            // suffix is the only place the requested format reaches it.
            String extension = outputName.substring(dotIdx, outputName.length());
            tmpOutputFile = FileUtilities.createTempFile("dmc", extension);

            log.info("Converter:["+inputName+"] to ["+outputName+"]");
            // The whole upload is copied to disk before conversion starts.
            FileUtilities.streamOut(inputStream, tmpInputFile);

            final DocumentConversionResult result = DocumentConverter.convert(tmpInputFile, tmpOutputFile);

            log.info("Conversion Complete:["+inputName+"] to ["+outputName+"] resultBytes="+result.getLength()+" uniqueId="+uid);

            // update stats for converted document
            if (WebServerContext.isCloud())
            {
                // Only in the cloud context: billing and stats count one document plus the pages
                // the converter reported. The page quota is stored as an absolute value, not added
                // as a delta.
                accountManager.recordBillableStats(accountEnv, result.getPageCount(), 1L);

                StatsManager.setValueAddDelta(accountEnv, Stat.CONVERT_DOCUMENT_COUNT, 1L);
                StatsManager.setValueAddDelta(accountEnv, Stat.CONVERT_PAGES_COUNT, result.getPageCount());
                StatsManager.setValueAbsolute(accountEnv, Stat.PAGE_QUOTA_LATEST,   accountEnv.getPageQuota());

                RestUtils.recordPayloadStats(accountEnv, APPLICATION_AREA, headers);
            }

            // A final copy is needed because tmpOutputFile is reassigned above and so cannot be
            // captured by the anonymous class.
            final File finalOutputFile = tmpOutputFile;

            StreamingOutput out = new StreamingOutput()
            {
                // Runs when the container writes the response body, after doConvert has returned
                // and its finally block has run. That is why deleting the output file is left to
                // this method.
                @Override
                public void write(OutputStream out) throws FileNotFoundException, IOException
                {
                    InputStream in = null;

                    try
                    {
                        in = new FileInputStream(finalOutputFile);
                        FileUtilities.streamOut(in, out, new byte[8192]);

                        log.info("Conversion streaming complete uid=["+uid+"] size="+result.getLength());
                    }
                    catch (IOException e)
                    {
                        String errorMessage="An error occurred streaming back the conversion result";
                        log.error(errorMessage, e);
                        // The error is recorded with the conversion id and the exception class and
                        // message, then rethrown so the container sees the write failed.
                        AccountEnvironmentError ue = AccountEnvironmentError.basicClientError(accountEnv, errorMessage, APPLICATION_AREA);
                        ue.setUniqueId(uid);
                        ue.setErrorMessageLong(e.getClass()+":"+e.getMessage());
                        AccountEnvironmentErrorManager.recordError(ue);
                        throw e;
                    }
                    finally
                    {
                        FileUtilities.close(in);
                        // On success this is the only place the output file is deleted; it also
                        // runs when streaming fails.
                        FileUtilities.delete(finalOutputFile);
                    }
                }
            };

            outputFileDeletedLater=true;

            String contentDisposition = HttpUtils.getAttachmentDispositionWithExtendableFilename(outputName);

            // The byte and page headers come from the conversion result, and Content-Type and
            // Content-Disposition are derived from outputName. The StreamingOutput is passed as
            // the entity override for the body.
            response = DWSResponse.ok()
                    .extraHeaders(new String[][]{
                            {FIELD_HEADER_X_LANRARIX_BYTES_OUTPUT, String.valueOf(result.getLength())},
                            {"X-Lanrarix-PagesRendered",      String.valueOf(result.getPageCount())},
                            {"Content-Disposition", contentDisposition},
                            {"Content-Type", RestUtils.getContentTypeWithOctetDefault(outputName)}
                    })
                    .shortMsg(inputName+" converted.")
                    .entityOverride(out)
                    .buildJSON();
        }
        catch (IllegalArgumentException e)
        {
            // IllegalArgumentException must be caught before RuntimeException, its superclass, or
            // Java rejects the later catch as unreachable; it is treated as a client error (400).
            response = getUserArgErrorResponse(e, accountEnv, inputName, tmpInputFile.getName(), outputName, tmpOutputFile.getName());
        }
        catch (RuntimeException e)
        {
            response = getUnexpectedExceptionResponse(e, accountEnv);
        }
        catch(IOException e)
        {
            response = getUnexpectedExceptionResponse(e, accountEnv);
        }
        catch (ConverterPoolException e)
        {
            response = getUnexpectedExceptionResponse(e, accountEnv);
        }
        finally
        {
            // delete the input file
            FileUtilities.delete(tmpInputFile);

            // if we haven't done so, we should delete the output file
            if (!outputFileDeletedLater)
            {
                FileUtilities.delete(tmpOutputFile);
            }
        }

        return response;
    }

    /**
     * Each conversion gets a unique ID, simply in case there is an issue that we need to give the client
     * a process for matching a file with a server log
     */
    private synchronized static String getUniqueConvertId()
    {
        // Post-increment returns the old value, so the first call yields "0-" followed by the
        // current milliseconds and the next "1-…". The time part keeps ids distinct after the
        // counter restarts with the JVM.
        return uniqueCounter++ +"-"+System.currentTimeMillis();
    }

    /**
     * Swaps temp file names back to the caller's names, so a message such as "<tmp input name> is
     * not supported" becomes "report.docx is not supported". A null message becomes empty, and the
     * result is a 400 with no long message.
     */
    private static Response getUserArgErrorResponse(Exception e, AccountEnvironment accountEnv, String inputName, String tmpInputName, String outputName, String tmpOutputName)
    {
        String message = e.getMessage();
        message = message == null ? "" : message;
        message = message.replace(tmpInputName, inputName);
        message = message.replace(tmpOutputName, outputName);

        log.error("Unable to convert file", e);
        String longMsg = null;
        Response.Status status = Response.Status.BAD_REQUEST;
        return DWSResponse.status(status)
                .shortMsg(message)
                .longMsg(longMsg)
                .recordAnyErrors(accountEnv, APPLICATION_AREA, null)
                .buildJSON();
    }

    /**
     * Any other caught failure becomes a 500 prefixed "Unexpected error:". Unlike the 400 path, no
     * temp-name substitution is applied to the message.
     */
    private static Response getUnexpectedExceptionResponse(Exception e, AccountEnvironment accountEnv)
    {
        log.error("Unable to convert file", e);
        String msg = null;
        String longMsg = null;
        msg = "Unexpected error:" + e.getMessage();
        Response.Status status = Response.Status.INTERNAL_SERVER_ERROR;
        return DWSResponse.status(status)
                .shortMsg(msg)
                .longMsg(longMsg)
                .recordAnyErrors(accountEnv, APPLICATION_AREA, null)
                .buildJSON();
    }
}
