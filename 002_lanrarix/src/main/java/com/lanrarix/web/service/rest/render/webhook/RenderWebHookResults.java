package com.lanrarix.web.service.rest.render.webhook;

import java.util.ArrayList;
import java.util.List;

/**
 * Aggregates a series of web hook results for the 
 * Render-related invocations. Useful to include with the restful service's response.<br/>
 * 
 * <br/>
 * 
 * Usage {@link #add(RenderWebHookResult)}
 */
public class RenderWebHookResults {

    /**
     * Web hook results. Can be <code>null</code> for processing
     * which does not invoke web hooks.
     */
    private List<RenderWebHookResult> webHookResults;
    
    /**
     * Accepts null and creates the container on first use, so callers must keep the returned
     * reference.
     */
    public static RenderWebHookResults add(RenderWebHookResults addTo, RenderWebHookResult result) {
        if (addTo==null) {
            addTo = new RenderWebHookResults();
        }
        
        addTo.add(result);
        return addTo;
    }
    
    public void add(RenderWebHookResult result) {
        // The list stays null until the first add, so getWebHookResults can return null.
        if (webHookResults==null) {
            webHookResults = new ArrayList<>();
        }
        webHookResults.add(result);
    }
    
    public List<RenderWebHookResult> getWebHookResults() {
        return webHookResults;
    }

    public void setWebHookResults(List<RenderWebHookResult> webHookResults) {
        this.webHookResults = webHookResults;
    }
}
