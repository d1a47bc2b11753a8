/*
 * Exercises a running service end to end as a client. It builds a proxy from the service's WSDL
 * address and qualified name, starts the converters, sends a template document and JSON text to
 * renderDoc, and saves any returned document. It then stops the converters. The calls follow the
 * service's lifecycle: start first, render, stop last. The time taken by each render is printed.
 */
package com.lanrarix.web.service.xml.test;

import com.lanrarix.util.FileUtilities;
import com.lanrarix.web.service.xml.LanrarixService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.xml.namespace.QName;
import javax.xml.ws.Holder;
import javax.xml.ws.Service;

public class LanrarixServiceTest
{
   public static void testBasicRender() throws Exception
   {
      URL serviceURL = new URL ("http://localhost:8080/LanrarixServiceImplService");
      // The namespace and local name must match the published endpoint, or Service.create cannot
      // find the service in the WSDL.
      QName qName = new QName ("http://xml.service.web.lanrarix.com/", "LanrarixServiceImplService");

      Service service = Service.create (serviceURL, qName);
      LanrarixService lanrarixService = service.getPort (LanrarixService.class);

      String startResult = lanrarixService.startConverters (null);
      System.out.println ("Start up result: " + startResult);

      File jsonFile = new File ("C:/Projects/docmagnet/src/WebService/src/com/lanrarix/web/service/xml/test/data_provider.json");
      ByteArrayOutputStream outStream = new ByteArrayOutputStream ();
      FileUtilities.streamOut (jsonFile, outStream);
      outStream.close ();
      // The bytes are decoded with the platform default charset, so non-ASCII JSON text depends on
      // the machine running the test.
      String jsonString = new String (outStream.toByteArray ());
      
      for (int i = 0; i < 1; i++)
      {
         // The timing covers building the request, the remote render and saving the reply.
         long start = System.currentTimeMillis ();
         String url = "C:/Projects/docmagnet/src/WebService/src/com/lanrarix/web/service/xml/test/template.doc";
         DataSource dataSource = new FileDataSource (new File (url));
         DataHandler inDataHandler = new DataHandler (dataSource);
         Holder<String> result = new Holder<String> ();
         DataHandler outDataHandler = lanrarixService.renderDoc (inDataHandler, jsonString, result);
         // A null handler means the render failed, and the service's error text is then in
         // result.value.
         if (outDataHandler != null)
         {
            // The returned attachment is streamed from the reply and written to output.doc.
            InputStream inputStream = outDataHandler.getInputStream ();
            FileUtilities.storeToFile (inputStream, new File ("C:/Projects/docmagnet/src/WebService/src/com/lanrarix/web/service/xml/test/output.doc"));
         }
         long end = System.currentTimeMillis ();
         System.out.println ("Render took:" + (end - start) + " millis");
      }

      String stopResult = lanrarixService.stopConverters (null);
      System.out.println ("Shut down result: " + stopResult);
   }

   public static void main (String[] args) throws Exception
   {
      testBasicRender ();
   }

}
