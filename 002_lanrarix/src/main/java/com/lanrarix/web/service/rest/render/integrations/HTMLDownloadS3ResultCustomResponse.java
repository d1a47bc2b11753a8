package com.lanrarix.web.service.rest.render.integrations;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.web.service.common.ServiceResult;
import com.lanrarix.web.service.rest.DWSResponse;
import com.lanrarix.web.service.rest.render.RenderCustomResponseProvider;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

/**
 * Allows the Render link to be provided in an HTML "OK" response HTML, a renderer
 * variant which provides a simpler end user experience in contrast to the default output.
 * 
 * <br/>
 * 
 * The output link can be obtained after the Render has completed via {@link DownloadableS3RenderResult}
 */
public class HTMLDownloadS3ResultCustomResponse implements RenderCustomResponseProvider {

    private final DownloadableS3RenderResult result;
    
    public HTMLDownloadS3ResultCustomResponse(DownloadableS3RenderResult result) {
        super();
        this.result = result;
    }
    
    @Override
    public Response getCustomisedResponse(ServiceResult renderResult,
                                          AccountEnvironment accountEnv,
                                          String uniqueRenderId)
    {
        // A failed render produces an HTML error page instead of a link. The error text is escaped
        // before it is inserted.
        if (renderResult.hasFailed()) {
            String htmlMessage = HTML_BEG + "Document production failed:" + escapeHtml(renderResult.getErrorMessage()) + HTML_END;

            // Client errors map to 400 and every other failure maps to 500.
            Response.Status failStatus = renderResult.isClientError() ? Response.Status.BAD_REQUEST : Response.Status.INTERNAL_SERVER_ERROR;
            return DWSResponse.status(failStatus).entityOverride(htmlMessage).build( MediaType.TEXT_HTML_TYPE );
            
        } else {
            // return a quick and dirty HTML hyperlink rendering the rendered document(s)
            String outputName = result.getOutputName();
            // Only valid once the render has finished. An empty URL still yields a link, with an
            // empty href.
            String downloadUrl = result.getDownloadUrl(renderResult);
            
            String htmlMessage = HTML_BEG + "Your document is ready:<br/>" + 
                                 "<a href=\"" + escapeHtml(downloadUrl) + "\">" + escapeHtml(outputName) + "</a>" + HTML_END;
            
            return DWSResponse.ok().entityOverride(htmlMessage).build( MediaType.TEXT_HTML_TYPE );
        }
    }

    /**
     * Escapes HTML special characters so user supplied values cannot inject markup.
     */
    private static String escapeHtml(String value) {
        // A null value is written as the text "null" by String.valueOf, so null input never throws
        // here.
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                // Quotes are escaped because the URL is placed inside a double-quoted href
                // attribute.
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    private final static String HTML_BEG = "<html><body>";
    
    private final static String HTML_END = "</body></html>";

}
