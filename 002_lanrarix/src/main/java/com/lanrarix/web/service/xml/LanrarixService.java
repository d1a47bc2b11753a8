/*
 * Declares a web service for starting and stopping document converters and for rendering a
 * template document against JSON data.
 */
package com.lanrarix.web.service.xml;

import javax.activation.DataHandler;
import javax.jws.WebParam;
import javax.xml.ws.Holder;

public interface LanrarixService
{
   public String startConverters(@WebParam(name="password") String password);
   public String stopConverters(@WebParam(name="password") String password);
   /**
    * The Holder returns a status string to the caller alongside the rendered document.
    */
   public DataHandler renderDoc(@WebParam(name="templateDataHandler") DataHandler templateDataHandler,  @WebParam(name="jsonDataProviderString") String jsonDataProviderString, Holder<String> result);
}
