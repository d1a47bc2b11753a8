package com.lanrarix.example;

import com.lanrarix.SystemManager;
import com.lanrarix.document.DocumentProcessor;
import com.lanrarix.document.ProcessingException;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.ConversionFormat;
import com.lanrarix.document.converter.ConversionInstruction;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.population.Cleanable;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.template.store.DropStoreHelper;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStoreFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URISyntaxException;

/**
 * In this example we add data to a template and generate a document using the
 * directories in the current directory. If an argument is specified (n), create
 * n unique documents and time the complete process.
 */
public class Example6 {
	private static void printUsageAndExit() {
		System.err.println("usage: java " + Example6.class.getName() + " [-h] <n> ");
		System.err.println("  -h  : print this usage");
		System.err.println("  <n> : create n documents each distinctly numbered");
		System.err
				.println("Each document render takes the mainTemplate.doc template and the sampleData.txt file and creates result.pdf.");
		System.exit(1);
	}

	/**
	 * Render the template named "mainTemplate.doc" to PDF using the data in
	 * sampleData.txt.
	 * 
	 * @throws IOException
	 * @throws ConversionException
	 * @throws ConverterPoolException
	 * @throws TemplateStoreException
	 * @throws ProcessingException
	 * @throws URISyntaxException
	 * @throws NoConvertersRunningException
	 */
	public static void main(String[] args) throws IOException, ConversionException, ConverterPoolException,
			TemplateStoreException, ProcessingException, URISyntaxException, NoConvertersRunningException {
		// Shows the usage text for more than one argument or for -h.
		if (args.length > 1 || args.length > 0 && "-h".equals(args[0])) {
			printUsageAndExit();
			System.exit(1);
		}

		int runs = 1;
		if (args.length > 0) {
			try {
				// A non-number exits. A number is then checked against the range below.
				runs = Integer.parseInt(args[0]);
			} catch (NumberFormatException e) {
				System.err.println("The argument must be an integer between 1 and 1000");
				System.exit(1);
			}
		}
		// The accepted range is 1 to 1000. The default of 1 also passes this check.
		if (runs > 1000 || runs < 1) {
			System.err.println("The argument must be an integer between 1 and 1000");
			System.exit(1);
		}

		SystemManager.initialise();

		// Prepare the data to be added to the template.
		// The DataProviderBuilder uses the fields in the sampleData.txt file
		// to populate the fields in the supplied template.
		DataProviderBuilder dpb = new DataProviderBuilder();
		// Important to cleanup the data provider, also controlled by
		// ConversionInstruction setCleanupDataProvider(false).
		// See finally block below.
		try {

			// Load the templates directory into the template store under this context.
			TemplateContext context = new TemplateContext("myTemplates");
			// The templates directory is stored under the "myTemplates" context. The template
			// identifier below must use the same context to find mainTemplate.doc.
			new DropStoreHelper(TemplateStoreFactory.getStore()).process(new File("templates"), context);

			// Pick up the data definition from a separate data file.
			dpb.addFile(new File("sampleData.txt"), '|');

			// Identify the template to use for the generation of the document
			// Note: context used to qualify the 'mainTemplate.doc' template identifier
			TemplateIdentifier templateId = new TemplateIdentifier("mainTemplate.doc", context);

			// Prepare the conversion instruction that turns our merged word doc
			// into a format of our choice.
			ConversionInstruction instruction = new ConversionInstruction();
			instruction.setConversionFormats(new ConversionFormat[] { ConversionFormat.FORMAT_PDF });
			// The same data provider is reused for every run, so it must survive each render. It
			// is cleaned up once in the finally block below.
			instruction.setCleanupDataProvider(false);

			// In this example output a pdf file named result.pdf
			System.out.println("About to generate " + runs + " document(s).");
			long start = System.currentTimeMillis();
			for (int i = 0; i < runs; i++) {
				FileOutputStream outStream = null;
				try {
					// A single run writes result.pdf. Several runs write result0.pdf, result1.pdf
					// and so on, overwriting any existing files.
					String fileName = runs == 1 ? "result.pdf" : "result" + i + ".pdf";
					outStream = new FileOutputStream(fileName);
					DocumentProcessor.renderDoc(templateId, dpb.getDataProvider(), instruction, outStream);
				} finally {
					if (outStream != null) {
						// The stream is closed on every iteration, even when the render throws.
						outStream.close();
						outStream = null;
					}
				}
			}
			long end = System.currentTimeMillis();
			// The average uses integer division, so 1050 ms over 4 runs reports 262.
			System.out.println(runs + " document(s) produced in " + (end - start) + " millis (avg = "
					+ ((end - start) / runs) + ").");

		} finally {
			// Cleanup is only possible when the provider is Cleanable.
			if (dpb.getDataProvider() instanceof Cleanable)
				((Cleanable) dpb.getDataProvider()).cleanup();

			// Runs whether or not the renders succeed.
			SystemManager.release();
		}
	}
}
