package com.lanrarix.document.converter;

import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.util.pipeline.impl.BasicStreamDataTask;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * A document conversion task that an be passed into an automatic conversion.
 * 
 */
public class ConversionDataTask extends BasicStreamDataTask
{

    /**
     * a conversion instruction object
     */
    private ConversionInstruction conversionInstruction;

    /**
     * A collection of files that might be expected during a conversion
     */
    private PopulatedFilesCollection filesToConvert;

    /**
     * The result of the conversion.
     */
    private BasicDocument result;

    /**
     * Create a new conversion data task
     * 
     * @param inputStream for the generated document to convert
     * @param filesToConvert a collection of supporting files for the document
     * @param outputStream for the converted document
     */
    public ConversionDataTask(InputStream inputStream,
            PopulatedFilesCollection filesToConvert,
            OutputStream outputStream)
    {
        // The conversion instruction and the result stay null until their setters are called.
        super(inputStream, outputStream);
        this.filesToConvert = filesToConvert;
    }

    /**
     * Get a conversion instrunction
     * 
     * @return the instruction
     */
    public ConversionInstruction getConversionInstruction()
    {
        // Null until setConversionInstruction is called.
        return conversionInstruction;
    }

    /**
     * Set the conversion instruction
     * 
     * @param conversionInstruction the instruction
     */
    public void setConversionInstruction(ConversionInstruction conversionInstruction)
    {
        this.conversionInstruction = conversionInstruction;
    }

    /**
     * Get a collection of files to convert
     * 
     * @return the collection
     */
    public PopulatedFilesCollection getFilesToConvert()
    {
        return filesToConvert;
    }

    /**
     * Set the collection of files to convert
     * 
     * @param filesToConvert the collection
     */
    public void setFilesToConvert(PopulatedFilesCollection filesToConvert)
    {
        // Replaces the collection given to the constructor.
        this.filesToConvert = filesToConvert;
    }

    /**
     * Get the result of the conversion
     * 
     * @return the result
     */
    public BasicDocument getResult()
    {
        // Null until setResult is called, so a caller reading it before the conversion has been
        // recorded gets null.
        return result;
    }

    /**
     * Set the result of the conversino
     * 
     * @param result the result
     */
    public void setResult(BasicDocument result)
    {
        // Overwrites any earlier result; passing null clears it.
        this.result = result;
    }

}
