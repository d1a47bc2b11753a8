/*
 * Implements the service by handing converter start and stop to SystemManager and rendering to
 * DocumentProcessor. In startConverters and renderDoc, exceptions are caught rather than thrown:
 * startConverters returns the exception text and stack trace as its reply, and renderDoc puts them
 * in the Holder and returns null. Rendering copies the incoming template to a temporary file,
 * renders into a second temporary file and returns that file as the reply.
 */
package com.lanrarix.web.service.xml;

import com.lanrarix.SystemManager;
import com.lanrarix.document.DocumentProcessor;
import com.lanrarix.template.population.JSONDataProvider;
import com.lanrarix.util.FileUtilities;

import java.io.File;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.xml.ws.Holder;

public class LanrarixServiceImpl implements LanrarixService
{
   public LanrarixServiceImpl()
   {
      super();
   }

   public String startConverters (String password)
   {
      String result = "Converters successfully started.";
      try
      {
         SystemManager.initialise ();
      }
      catch (Exception e)
      {
         e.printStackTrace();
         // The reply is the exception text followed by one stack frame per line, so a remote
         // caller sees the full trace.
         StringBuffer buffer = new StringBuffer (e.toString ());
         StackTraceElement[] traces = e.getStackTrace();
         for (int i = 0; i < traces.length; i++)
         {
            buffer.append ("\n" + traces[i]);
         }
         result = buffer.toString ();
      }
      return result;
   }

   public String stopConverters (String password)
   {
      String result = "Converters successfully stopped.";
      SystemManager.release();
      return result;
   }

   public DataHandler renderDoc (DataHandler templateDataHandler, String jsonDataProviderString, Holder<String> result)
   {
      // This is preset to the success text, and only the catch block below overwrites it.
      result.value = "Success";
      DataHandler dataHandler = null;
      File templateFile = null;
      try
      {
         JSONDataProvider dp = new JSONDataProvider (jsonDataProviderString, null);
         templateFile = FileUtilities.createTempFile ("dmws_", ".doc");
         FileUtilities.storeToFile (templateDataHandler.getInputStream (), templateFile);
         // This file is not deleted here, because the returned FileDataSource reads it after this
         // method returns.
         File outputFile = FileUtilities.createTempFile ("dmws_", ".doc");
         DocumentProcessor.renderDoc (templateFile, outputFile, dp);
         DataSource dataSource = new FileDataSource (outputFile);
         dataHandler = new DataHandler (dataSource);
      }
      catch (Exception e)
      {
         e.printStackTrace ();
         StringBuffer buffer = new StringBuffer (e.toString ());
         StackTraceElement[] traces = e.getStackTrace();
         for (int i = 0; i < traces.length; i++)
         {
            buffer.append ("\n" + traces[i]);
         }
         result.value = buffer.toString ();
      }
      finally
      {
         // Only the template copy is removed. templateFile is still null if creating it failed, so
         // the check prevents a null dereference.
         if (templateFile != null)
         {
            templateFile.delete ();
         }
      }
      // This is null when any step threw, and the Holder then carries the trace.
      return dataHandler;
   }

}
