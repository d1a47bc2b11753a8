package com.lanrarix.example;

import com.lanrarix.SystemManager;
import com.lanrarix.document.DocumentProcessor;
import com.lanrarix.document.ProcessingException;
import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.document.converter.NoConvertersRunningException;
import com.lanrarix.document.converter.pool.ConverterPoolException;
import com.lanrarix.template.TemplateStoreException;
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URISyntaxException;

/**
 * This class provides an example of inserting HTML into a template.
 */
public class HtmlExample {
    private static final Logger log = LogManager.getLogger(HtmlExample.class);

    /**
     * Render template.doc out to a specified output file.
     * 
     * @param outputTo
     *            the file to write to
     * @param dp
     *            the DataProvider with the data to put into the template
     * @throws IOException
     *             if a problem happens
     * @throws ProcessingException
     *             if a problem happens
     * @throws TemplateStoreException
     *             if the template cannot be loaded
     * @throws ConversionException
     *             if there is an error in the conversion process
     * @throws NoConvertersRunningException if no converters are running
     */
    private static void render(File outputTo, DataProvider dp) throws IOException, ProcessingException,
            TemplateStoreException, ConversionException, NoConvertersRunningException {

        // Opening this stream creates or truncates outputTo before the render runs.
        FileOutputStream streamTo = new FileOutputStream(outputTo);
        try {
            long start = System.currentTimeMillis();
            // The template is read directly from template.doc in the working directory, not from a
            // template store, so no store preparation is needed.
            DocumentProcessor.renderDoc(new File("template.doc"), outputTo, dp);
            long timeTaken = System.currentTimeMillis() - start;
            log.info(outputTo.getName() + " generated in " + timeTaken + " milliseconds");
        }
        finally {
            FileUtilities.close(streamTo);
        }
    }

    private static DataProvider getData() throws IOException {
        DataProviderBuilder builder = new DataProviderBuilder();
        builder.add("title", "HTML Injection Example");
        BufferedReader reader = null;
        StringBuffer sb = new StringBuffer();
        try {
            // data.html is read from the working directory and decoded as UTF-8.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("data.html"), "utf-8"));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine strips line terminators, so the lines are joined with no separator
                // between them.
                sb.append(line);
            }
        }
        finally {
            if (reader != null) reader.close();
        }
        builder.add("myHtmlData", sb.toString());
        return builder.getDataProvider();
    }

    public static void main(String[] args) throws IOException, ConversionException, ConverterPoolException,
            TemplateStoreException, ProcessingException, URISyntaxException, NoConvertersRunningException {
        // Runs only with no arguments or with one argument that is not -h, checked
        // case-insensitively. Anything else prints the usage and exits with status 1.
        if (args.length > 1 || (args.length == 1 && "-h".equalsIgnoreCase(args[0]))) {
            printUsageAndExit();
        }

        SystemManager.initialise();
        try {
            // Surrounding whitespace is removed from the file name. Without an argument, the
            // output goes to result.pdf.
            String fileName = args.length == 1 ? args[0].trim() : "result.pdf";
            render(new File(fileName), getData());
        }
        finally {
            // The environment is released even when reading the data or rendering throws.
            SystemManager.release();
        }

    }

    private static void printUsageAndExit() {
        System.err.println("usage: java " + HtmlExample.class.getName() + " [-h] [outputFile]");
        System.err.println("  -h        : print this usage");
        System.err.println("  <no args> : run a simple test render (creates result.pdf)");
        System.err.println("  outputFile: an output file to create");
        System.exit(1);
    }

}
