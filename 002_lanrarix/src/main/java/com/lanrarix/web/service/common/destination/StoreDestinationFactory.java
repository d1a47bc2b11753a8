/*
 * Turns a storeTo string into a StoreDestination by splitting it on unescaped colons and choosing
 * a class from the first field, matched case-insensitively. The remaining fields give the bucket
 * and key, path, addresses, formats or pickup parameters, depending on the type. Storage and
 * pickup pass through an infrastructure permission check, pickup also through a bypass property,
 * and a refusal yields NotPermittedStoreDestination. An unrecognised type, or any type except
 * stream that has no second field, yields UnknownStoreDestination.
 */
package com.lanrarix.web.service.common.destination;

import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.webhook.defn.WebHookDefinitionParam;
import com.lanrarix.service.webhook.preparation.WebHookResultsCollector;
import com.lanrarix.web.service.common.RenderInstruction;
import com.lanrarix.web.service.common.WebServerContext;
import com.lanrarix.web.service.common.destination.webhook.WebHookStoreDestination;
import com.lanrarix.web.service.init.ServiceProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class StoreDestinationFactory {
	/**
	 * Matches a colon that has no backslash before it, so "\:" survives the split.
	 */
	private static final Pattern REGEX_COLON = Pattern.compile("(?<!\\\\):");
	/**
	 * Matches a backslash-colon pair that is not itself preceded by a backslash, so "\:" can be
	 * turned back into ":" after the split.
	 */
	private static final String REGEX_REPAIR_ESCAPED_COLON = "(?<!\\\\)\\\\:";

	public static final String FIELD_STORETO_ATTR_MAILTO_PREFIX = "mailto";
	public static final String FIELD_STORETO_ATTR_S3_PREFIX = "s3";
	public static final String FIELD_STORETO_ATTR_STORAGE_PREFIX = "storage";

	public static final String FIELD_STORETO_ATTR_STREAM_PREFIX = "stream";
	public static final String FIELD_STORETO_ATTR_LOCAL_FILE_PREFIX = "file";
	public static final String FIELD_STORETO_ATTR_PICKUP_PREFIX = "pickup";
    public static final String FIELD_STORETO_ATTR_WEBHOOK_PREFIX = "webhook";

    public static StoreDestination getStoreDest(RenderInstruction renderInstruction, String originalStoreToString, String overrideFromAddr, AccountEnvironment accountEnv) {
        String requestId = renderInstruction.getRequestId();

        // typical
        //  mailto:first@mail.example,second@mail.example[:pdf,doc,rtf]
        //  stream:[pdf,doc,rtf]
        //  s3:bucket:path[:pdf,doc,rtf] 
        //  storage:path[:pdf,doc,rtf] 
        //  file:path[:pdf,doc,rtf]
        //  pickup:params
        
        String[] fields = REGEX_COLON.split(originalStoreToString);
        // Pattern.split returns at least one element and drops trailing empty fields, so "pickup:"
        // gives just ["pickup"] and ends up as an unknown destination.
        if (fields == null || fields.length == 0) return new UnknownStoreDestination(originalStoreToString, requestId);
        
        // fix up the fields array so the each element's colons replaces any escaped version (mostly for stream:, file:, s3: path)
        for (int i = 0; i < fields.length; i++) {
            // For "file:C\:/out:pdf", the split gives ["file", "C\:/out", "pdf"], and this step
            // turns the middle field into "C:/out".
            fields[i] = fields[i].replaceAll(REGEX_REPAIR_ESCAPED_COLON, ":");
        }

        String type = fields[0].toLowerCase();
        if (FIELD_STORETO_ATTR_STREAM_PREFIX.equals(type)) {
            ConversionFormat[] formats = null;
            // For stream, the second field is an optional format list.
            if (fields.length > 1) formats = ConversionFormat.getFormatArray(fields[1]);
            return new StreamStoreDestination(formats, requestId, originalStoreToString);
        } else if (FIELD_STORETO_ATTR_S3_PREFIX.equals(type) && fields.length > 1) {
            // Bucket and key share the second field and are separated by a comma, as in
            // "s3:mybucket,out/report:pdf,doc". A field with no comma leaves the key null.
            String[] split = fields[1].split(",");
            String bucket = (split.length > 0 ? split[0] : null);
            String key = (split.length > 1 ? split[1] : null);
            ConversionFormat[] formats = null;
            if (fields.length > 2) formats = ConversionFormat.getFormatArray(fields[2]);
            return new AmazonS3StoreDestination(formats, bucket, key, requestId, false, originalStoreToString, accountEnv);
        } else if (FIELD_STORETO_ATTR_STORAGE_PREFIX.equals(type) && fields.length > 1) {
			// Both storage and pickup require lanrarixInfrastructureStoragePermitted. Only pickup
			// can also be allowed by the bypass property.
			if (!WebServerContext.lanrarixInfrastructureStoragePermitted(accountEnv)) {
	             return new NotPermittedStoreDestination(originalStoreToString, requestId);	
			}
			
            String key = fields[1];
            ConversionFormat[] formats = null;
            if (fields.length > 2) formats = ConversionFormat.getFormatArray(fields[2]);
            // Uses the same class as s3, but with no bucket and the flag set to true.
            return new AmazonS3StoreDestination(formats, null, key, requestId, true, originalStoreToString, accountEnv);
        } else if (FIELD_STORETO_ATTR_MAILTO_PREFIX.equals(type) && fields.length > 1) {
            ConversionFormat[] formats = null;
            if (fields.length > 2) formats = ConversionFormat.getFormatArray(fields[2]);
            // The second field is passed unchanged as the address text, together with the render
            // instruction and the override sender address.
            StoreDestination result = new MailStoreDestination(formats, fields[1], requestId, renderInstruction, overrideFromAddr, originalStoreToString);
            return result;
        } else if (FIELD_STORETO_ATTR_LOCAL_FILE_PREFIX.equals(type) && fields.length > 1) {
            String key = fields[1];
            ConversionFormat[] formats = null;
            if (fields.length > 2) formats = ConversionFormat.getFormatArray(fields[2]);
            return new LocalFileStoreDestination(formats, key, requestId, originalStoreToString);
        } else if (FIELD_STORETO_ATTR_PICKUP_PREFIX.equals(type) && fields.length > 1) {
			// Refused only when infrastructure storage is not permitted and the bypass property,
			// which defaults to false, is not set.
			if (!WebServerContext.lanrarixInfrastructureStoragePermitted(accountEnv)
			   && !ServiceProperties.getBoolean("security.lanrarix.storage.pickup.bypass", false)) {
	             return new NotPermittedStoreDestination(originalStoreToString, requestId);	
			}
			
            // Every field after the type goes to the parameter parser, which removes the
            // emailLinks and expire= entries and reads the rest as file name and formats, as in
            // "pickup:emailLinks:expire=5d:report.pdf".
            List<String> paramList = new ArrayList<String>();
            for (int i=1; i<fields.length; i++) {
            	paramList.add(fields[i]);
            }
            PickupStoreDestParameters params = PickupStoreDestParameters.extract(paramList);
            return new PickupStoreDestination(params, requestId, originalStoreToString, accountEnv);
        }
        else if (FIELD_STORETO_ATTR_WEBHOOK_PREFIX.equals(type) && fields.length > 1) {
            // Only the hook name is read. Any further fields are ignored, and the hook starts with
            // an empty parameter list and a new results collector.
            String webHookName = fields[1];
            List<WebHookDefinitionParam> webHookParams = new ArrayList<WebHookDefinitionParam>();
            WebHookResultsCollector webHookResultsCollector = new WebHookResultsCollector();
            return new WebHookStoreDestination(accountEnv, webHookName, webHookParams, webHookResultsCollector, requestId, originalStoreToString, renderInstruction);
        }
        else return new UnknownStoreDestination(originalStoreToString, requestId);
    }

    /**
     * An instance method that only delegates to ConversionFormat.getFormatArray.
     */
    public ConversionFormat[] extractFormats(String formatString) {
        return ConversionFormat.getFormatArray(formatString);
    }


}
