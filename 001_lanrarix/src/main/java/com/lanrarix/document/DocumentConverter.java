package com.lanrarix.document;

import com.lanrarix.SystemManager;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.DocumentFormatConverter;
import com.lanrarix.document.converter.pool.ConverterPool;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.BasicDocument;
import com.lanrarix.template.population.PopulatedFilesCollection;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Static helpers that convert one file into other formats using pooled converters. The output
 * format comes from the output file's name.
 */
public class DocumentConverter {

	private static final Logger log = LogManager.getLogger(DocumentConverter.class);
	
	/**
	 * The size comes from lanrarix.stream.buffer.size and defaults to 8192 bytes. One buffer is
	 * allocated per single-file conversion.
	 */
	private static final int BUFFER_SIZE
		= DMProperties.getInt("lanrarix.stream.buffer.size", 8192);
	
	/**
	 * Convert the input file to the output files, where the format
	 * is determined from the output file extension.  Conversion
	 * services are called as required.
	 * @param inputFile the file to convert
	 * @param outputFiles the files to create
	 * @return the size and page count of the output file
	 * @throws IOException on IO related errors
	 * @throws ConverterPoolException on Converter instance related errors
	 */
	public static DocumentConversionResult convert(File inputFile, File[] outputFiles) throws IOException, ConverterPoolException {
		// An empty array is rejected rather than returning a zero result.
		if (outputFiles == null || outputFiles.length == 0)
			throw new IllegalArgumentException("No output files specified");
		long totLen = 0;
		int totPages = 0;
		// Each output is converted separately from the same input, and lengths and page counts are
		// summed. For example, a 3-page PDF plus a 3-page Word file gives 6 pages. A failure on a
		// later output throws, and files already written stay on disk.
		for (int i = 0; i < outputFiles.length; i++) {
			DocumentConversionResult res = convert(inputFile, outputFiles[i]);
			totLen += res.getLength();
			totPages += res.getPageCount();
		}
		return new DocumentConversionResult(totLen, totPages);
	}
	
	/**
	 * Convert the input file to the output file, where the format
	 * is determined from the output file extension.  Conversion
	 * services are called as required.
	 * @param inputFile the file to convert
	 * @param outputFile the file to create
	 * @return the size and page count of the output file
	 * @throws IOException on IO related errors
	 * @throws ConverterPoolException on Converter instance related errors
	 */
	public static DocumentConversionResult convert(File inputFile, File outputFile) throws IOException, ConverterPoolException {
		return convert(inputFile, outputFile, null);
	}
	
	/**
	 * Convert the input file to the output file, where the format
	 * is determined from the output file extension.  Conversion
	 * services are called as required.
	 * @param inputFile the file to convert
	 * @param outputFile the file to create
	 * @param conversionInstruction the conversion instruction; if null
	 * 				  a default instruction is used
	 * @return the size and page count of the output file
	 * @throws IOException on IO related errors
	 * @throws ConverterPoolException on Converter instance related errors
	 */
	public static DocumentConversionResult convert(File inputFile, File outputFile, ConversionInstruction conversionInstruction) throws IOException, ConverterPoolException {
		if (inputFile == null)
			throw new IllegalArgumentException("The input file must be specified");
		if (!inputFile.canRead())
			throw new IllegalArgumentException("Unable to read input file \"" + inputFile.getName() + "\"");
		if (outputFile == null)
			throw new IllegalArgumentException("The output file must be specified");
		// The format is resolved before any work, so an unrecognised name fails before the output
		// file is created or truncated.
		ConversionFormat outputFormat = ConversionFormat.getFormatForFileName(outputFile.getName());
		if (outputFormat == null)
			throw new IllegalArgumentException("Cannot determine output format for file name \"" + outputFile.getName() + "\"");
		PopulatedFilesCollection pfc = new PopulatedFilesCollection();
         DocumentConversionResult result;
		try {
			pfc.add(null, inputFile, true, null, null, null);
			// The caller's instruction is copied, so filling in the output name and format below
			// never alters the caller's object.
			ConversionInstruction ci = conversionInstruction == null ?
					new ConversionInstruction()
					: new ConversionInstruction(conversionInstruction);
			// The output file's name and format are applied only when the instruction has no
			// output name. Otherwise the instruction's own formats stand, while the bytes still go
			// to outputFile.
			if (StringUtilities.isEmpty(ci.getOutputFileName())) {
				ci.setOutputFileName(outputFile.getName());
				ci.setConversionFormats(new ConversionFormat[]{outputFormat});
			}
			boolean serviceFailed = false;
        	// Opening the stream creates or truncates outputFile before a converter is taken. The
        	// inner finally closes it, or it is closed at once if taking a converter fails.
        	OutputStream streamTo = new FileOutputStream(outputFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            BasicDocument document = null;
            // From here on, the converter must go back to the pool on every path, which the
            // finally below guarantees.
            DocumentFormatConverter converter = null;
            try {
                converter = ConverterPool.getConverter();
            } finally {
                if (converter == null)
                    FileUtilities.close(streamTo);
            }
            try {
                document = converter.convert(pfc, ci);
            	FileUtilities.streamOut(document.getInputStream(), streamTo, buffer);
                result = new DocumentConversionResult(document.getLength(), document.getDocumentPageCount());
            } catch (ConversionException e) {
            	// The flag is handed to the pool on return, so the pool knows this converter hit a
            	// service failure.
            	if (e.isDueToServiceFailure())
            		serviceFailed = true;
            	log.error("Conversion failed :", e);
            	// Callers see conversion failures as IOException. Only the message is carried
            	// over, not the original exception as cause.
            	throw new IOException("Conversion failed :" + e.getMessage());
            } finally {
                // The converter is returned first, then the stream is closed, then the document is
                // cleaned up. On failure, document may still be null here.
                ConverterPool.returnConverter(converter, serviceFailed);
                FileUtilities.close(streamTo);
                BasicDocument.cleanup(document, true);
            }
		} finally {
			// Runs even when opening the output file or taking a converter fails, so the
			// populated-file collection is always cleaned up.
			pfc.cleanup();
		}
		return result;
	}
	
	/** Simple force exit on error with usage display */
	private static void printUsageAndExit() {
		System.err.println("usage: java " + DocumentConverter.class.getName() + " <infile> <outfile> [<outfile2> [<outfile3>...]]");
		System.err.println("  <infile> : the input file");
		System.err.println("  <outfile> : the file to create");
		System.err.println("  <outfile2> <outfile3>... : other files to create");
		System.err.println("Convert the given input file and store it in the given outfile(s).  The format of the result file is determined from the outfile name");
		System.exit(1);
	}
	
	/**
	 * The first argument is the input and each later one is an output. Fewer than two arguments
	 * prints usage and exits with status 1.
	 */
	private static TemplateAndOutputFiles processArgs(String[] args) {
		if (args == null || args.length < 2)
			printUsageAndExit();
		File[] outFiles = new File[args.length - 1];
		for (int i = 0; i < outFiles.length; i++)
			outFiles[i] = new File(args[i + 1]);
		return new TemplateAndOutputFiles(new File(args[0]), outFiles);
	}
	
	/** 
	 * Commandline interface for convenience and trial purposes.  
	 * See {@link DocumentConverter#convert(File, File[])}
	 * @param args the above named arguments
	 */
	public static void main(String[] args) throws Exception {
		TemplateAndOutputFiles processedArgs = processArgs(args);
		File inFile = processedArgs.templateFile;
		File[] outFile = processedArgs.outputFiles;
		// Initialisation happens after the arguments are parsed, so a usage error exits without
		// starting the system.
		SystemManager.initialise();
		try {
			convert(inFile, outFile);
		} catch (IllegalArgumentException e) {
			System.err.println(e.getMessage());
			printUsageAndExit();
		}
	}
	
	private static class TemplateAndOutputFiles {
		public TemplateAndOutputFiles(File templateFile, File[] outputFiles) {
			this.templateFile = templateFile;
			this.outputFiles = outputFiles;
		}

		final File templateFile;
		final File[] outputFiles;
	}
}
