package com.lanrarix.example;

import com.lanrarix.SystemManager;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.Document;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.util.FileUtilities;

import java.io.File;
import java.io.IOException;

/**
 * Demonstration of converting a document to PDF using a converter from the pool.
 */
public class ConversionExample {
    /**
     * @throws ConversionException - of an error occurs during conversion
     * @throws ConverterPoolException  - if this pool isn't initialised.
     * @throws IOException - if an error occurs accessing supplied files or writing the result
     */
    public static void main(String args[]) throws ConversionException, ConverterPoolException, IOException
    {    
        // 1. Initialise the system
        SystemManager.initialise();
        PopulatedFilesCollection documents = null;
        Document resultDoc = null;
        try
        {        
        // 2. Specify the files that contain the in-memory documents to be converted           
            File file = new File("exampleTemplate.doc");
            documents = new PopulatedFilesCollection();
            documents.add(null, file, true, true, null, null, null);
        
        // 3. Build the conversion instruction
            ConversionInstruction instruction = new ConversionInstruction();
            ConversionFormat format = ConversionFormat.FORMAT_PDF; 
            instruction.setConversionFormats(new ConversionFormat[] {format});

        // 4. Access a converter from the pool.  
            boolean serviceFailed = false;
            // Kept outside the inner try because if borrowing throws, there is no converter to
            // return.
            DocumentFormatConverter converter = ConverterPool.getConverter();        
            try
            {
                resultDoc = converter.convert(documents, instruction);
            }
            catch (ConversionException e)
            {
                // catch any conversion exceptions, setting serviceFailed if the conversion
                // couldn't be performed due to an error (rather than just invalid documents
                // being passed for conversion).
                if (e.isDueToServiceFailure())
                {
                    // Only a service failure marks the converter broken. Invalid input documents
                    // leave it usable for the next caller.
                    serviceFailed = true;            
                }
                throw new IOException("Conversion failed :"+e.getMessage());           
            }
            finally
            {
                // ALWAYS return the converter to the pool making 
                // sure that you identify if there were any problems.
                ConverterPool.returnConverter(converter, serviceFailed);
            }
            // Written only after the converter is back in the pool, so the converter is not held
            // during file output.
            FileUtilities.storeToFile(resultDoc.getInputStream(),new File("result"+format.getExtension()));           
        }
        finally
        {                   
            // Either value may still be null if an exception came before it was assigned.
            if (documents != null)
            {
                documents.cleanup();
            }
            if (resultDoc != null)
            {
                resultDoc.cleanup();
            }
            // Runs even when conversion fails, after the documents have been cleaned up.
            SystemManager.release();
        }       
    }
}
