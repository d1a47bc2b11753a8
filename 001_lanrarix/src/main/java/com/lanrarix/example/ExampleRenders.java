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
import com.lanrarix.template.population.DataProvider;
import com.lanrarix.template.population.DataProviderBuilder;
import com.lanrarix.template.population.render.FieldDetails;
import com.lanrarix.template.population.render.FieldRenderer;
import com.lanrarix.template.population.render.RenderedField;
import com.lanrarix.template.store.DropStoreHelper;
import com.lanrarix.template.store.TemplateContext;
import com.lanrarix.template.store.TemplateIdentifier;
import com.lanrarix.template.store.TemplateStoreFactory;
import com.lanrarix.util.FileUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * This class provides some rendering examples for you to try out.
 */
public class ExampleRenders {

    /**
     * Shared by the render threads as well as the main thread.
     */
    private static final Logger log = LogManager.getLogger(ExampleRenders.class);
    
    /**
     * used for performance statistics tracking
     */
    private static final File STATS_FILE = new File("./stats/stats.csv");
    /**
     * Opened only by createStatsFile and closed when runConcurrentRenders ends. It stays null when
     * statistics are off.
     */
    private static BufferedWriter statsWriter;
    

    /**
     * Ensure that the template gets put into the DropStore.
     * 
     * @throws NoConvertersRunningException if no converters are running
     * @throws TemplateStoreException if a problem occurs overwriting the templates
     * @throws ConverterPoolException if there is a problem with the converter pool
     * @throws IOException if a problem occurs writing the data
     * @throws ConversionException if there is an error converting the data
     */
    private static void prepareTemplates() throws IOException, ConversionException, ConverterPoolException,
            TemplateStoreException, NoConvertersRunningException {
        // The store comes from the factory, so the templates loaded here are the ones the later
        // renders look up by TemplateIdentifier.
        DropStoreHelper storeHelper = new DropStoreHelper(TemplateStoreFactory.getStore());

        // make all files in the current directory available to
        // templates
        storeHelper.process(new File("."), false);
        log.info("Template(s) loaded into store");
    }

    /**
     * Render exampleTemplate.doc out to newDocuments.zip.
     * 
     * @param dp
     *            the DataProvider with the data to put into the template
     * @throws IOException
     *             if a problem happens
     * @throws ProcessingException
     *             if a problem happens
     * @throws ConverterPoolException
     *             if there is a problem with the converter pool
     * @throws ConversionException
     *             if the conversion fails
     * @throws TemplateStoreException
     *             if the template cannot be loaded
     */
    private static void runExampleRender(DataProvider dp) throws IOException, ConversionException,
            ConverterPoolException, TemplateStoreException, ProcessingException {
        log.info("Performing a test render");
        TemplateIdentifier templateId = new TemplateIdentifier("exampleTemplate.doc", new TemplateContext(""));

        ConversionInstruction instruction = new ConversionInstruction();
        instruction.setConversionFormats(new ConversionFormat[] { ConversionFormat.FORMAT_ODT,
                ConversionFormat.FORMAT_WORD, ConversionFormat.FORMAT_PDF });
        instruction.setOutputFileName("exampleTemplate");

        // The stream is opened before the try block, so if the file cannot be created there is
        // nothing to close.
        FileOutputStream streamTo = new FileOutputStream("newDocuments.zip");
        try {
            long start = System.currentTimeMillis();
            DocumentProcessor.renderDoc(templateId, dp, instruction, streamTo);
            log.info("newDocuments.zip generated in " + (System.currentTimeMillis() - start)
                    + " milliseconds (including wait time)");
        }
        finally {
            FileUtilities.close(streamTo);
        }
    }

    /**
     * Creates the stats output file and its directory if necessary.
     * 
     * @throws IOException
     *             if the file and dir cannot be created
     */
    private static void createStatsFile() throws IOException {
        String dirName = "./stats";
        File root = new File(dirName);
        if (!root.exists() && !root.mkdir()) {
            throw new IOException("Unable to create dir:" + dirName);
        }
        // Any results from an earlier run are discarded, so the file only ever holds the current
        // run's timings.
        STATS_FILE.delete();
        STATS_FILE.createNewFile();
        statsWriter = new BufferedWriter(new FileWriter(STATS_FILE));        
    }
    
    /**
     * Writes some statistics to the output file
     * @param timeTaken the time taken on this render
     * @throws IOException if the statistics cannot be recorded
     */
    private static synchronized void recordStatistics(long timeTaken) throws IOException {
        // Each value is written with a trailing comma and no line break, so the whole run becomes
        // one line, e.g. "812,790,655,".
        statsWriter.write(String.valueOf(timeTaken));
        statsWriter.write(',');
    }

    /**
     * Render exampleTemplate.doc out to the given file.
     * 
     * @param outputTo
     *            the File to output to
     * @param outputStats
     *            indicates if we are doing performance stats tracking
     * @param dp
     *            the DataProvider with the data to put into the template
     * @param instruction
     *            the conversion instruction to render with
     * @throws IOException
     *             if a problem happens
     * @throws ProcessingException
     *             if a problem happens
     * @throws TemplateStoreException
     *             if the template cannot be loaded
     */
    private static void renderDoc(File outputTo, boolean outputStats, DataProvider dp, ConversionInstruction instruction)
            throws IOException, ProcessingException, TemplateStoreException {
        TemplateIdentifier templateId = new TemplateIdentifier("exampleTemplate.doc", new TemplateContext(""));
        FileOutputStream streamTo = new FileOutputStream(outputTo);
        try {
            long start = System.currentTimeMillis();
            DocumentProcessor.renderDoc(templateId, dp, instruction, streamTo);
            long timeTaken = System.currentTimeMillis() - start;
            // Every thread calls this, so the log lines from different threads interleave.
            log.info("newDocuments.zip generated in " + timeTaken + " milliseconds (including wait time)");
            
            // Timings are written only when the -s option was given.
            if (outputStats) {
                recordStatistics(timeTaken);
            }
        }
        finally {
            FileUtilities.close(streamTo);
        }
    }
    
    /**
     * Run a stress test that creates multiple threads that each render multiple
     * documents.
     * 
     * @param nThreads
     *            number of threads to create
     * @param nRendersPerThread
     *            number of renders that each thread will do
     * @param outputStats
     *            indicates if we are doing performance stats tracking
     * @param dp
     *            the DataProvider with the data to put into the template
     * @throws IOException
     *             if a problem occurs
     */
    private static void runConcurrentRenders(int nThreads, int nRendersPerThread, boolean outputStats, DataProvider dp)
            throws IOException {
        try {
            long start = System.currentTimeMillis();

            Thread[] threads = new Thread[nThreads];
            String dirName = "./renders";
            final File root = new File(dirName);
            if (!root.exists() && !root.mkdir()) {
                throw new IOException("Unable to create dir:" + dirName);
            }
            
            if (outputStats) {
                createStatsFile();
            }

            // If we are writing more than 1000 documents
            // we will use a daemon thread to clean up the
            // ./renders directory for us.
            DirectoryCleaner dirCleaner = null;
            // Worked example: 4 threads × 300 renders = 1200 documents, which is more than 1000,
            // so the cleaner starts. With 10 × 100 = 1000 it does not start.
            if ((nThreads * nRendersPerThread) > 1000) {
                long threeMins = 1000L * 60L * 3L;
                System.out.println("A cleaner thread is being launched "
                        + "to clean up files greater than 3 minutes old " + "since this kind of test is assumed to be "
                        + "a stamina test rather than a disk filler test.");
                dirCleaner = new DirectoryCleaner(root, threeMins);
                Thread t = new Thread(dirCleaner, "directoryCleaner");
                t.setDaemon(true);
                t.start();
            }

            ConversionInstruction instruction = new ConversionInstruction();
            // This one instruction object is shared by every render on every thread.
            instruction.setConversionFormats(new ConversionFormat[] { ConversionFormat.FORMAT_ODT,
                    ConversionFormat.FORMAT_WORD, ConversionFormat.FORMAT_PDF });
            instruction.setOutputFileName("exampleTemplate");
            // the data provider is shared by all renders and cleaned up by main
            instruction.setCleanupDataProvider(false);

            // build our threads
            for (int i = 0; i < nThreads; i++) {
                int idx = i;
                // The name is used by the thread body to build its output file names, which are
                // unique per thread and iteration, e.g. parallelRender2.7.zip.
                final String threadName = "parallelRender" + i;
                threads[idx] = new Thread(threadName) {
                    public void run() {
                        try {
                            for (int j = 0; j < nRendersPerThread; j++) {
                                renderDoc(new File(root, threadName + "." + j + ".zip"), outputStats, dp, instruction);
                                log.info("render completed.  Iteration " + j);
                            }
                        }
                        catch (Exception e) {
                            // This ends only this thread, and its remaining iterations are
                            // skipped. The main thread still joins it and then goes on to report
                            // totals.
                            throw new RuntimeException(e);
                        }
                    }
                };
            }

            // launch our threads
            for (int i = 0; i < threads.length; i++) {
                threads[i].start();
            }

            // wait for all threads to complete
            for (int i = 0; i < threads.length; i++) {
                try {
                    // If the main thread is interrupted, it stops waiting for this thread and
                    // moves on to the next, so that render thread may still be running.
                    threads[i].join();
                }
                catch (InterruptedException e) {
                    // ignore
                }
            }

            long millis = System.currentTimeMillis() - start;

            // stop the daemon thread if it exists
            if (dirCleaner != null) {
                // This blocks for a full SLEEP_DURATION. The elapsed time is measured before this
                // call, so it excludes that minute.
                dirCleaner.shutdown();
                System.out.println("cleaner cleaned up files:" + dirCleaner.getFilesRemoved());
                System.out.println("cleaner failed to clean up files:" + dirCleaner.getFilesUnableToRemove());
            }

            int nRenders = (nThreads * nRendersPerThread);
            // The division is done in double precision. Example: 1200 renders in 60000 ms gives
            // 20.0 per second. If millis is 0, the result is Infinity rather than an exception.
            double nDocsPerSec = nRenders / (millis / 1000d);
            log.info("Rendered " + nRenders + " in " + millis + " millis (" + nDocsPerSec + " per sec)");
        } finally {
            // This runs whether or not rendering succeeded, so the stats file is flushed and
            // closed even on failure.
            if (statsWriter != null) {
                statsWriter.close();
            }
        }
    }

    /**
     * Construct a DataProvider containing some static data.
     * 
     * @return the DataProvider with the data information.
     */
    private static DataProvider buildDataProvider() {
        // This data is used only when sampleData.txt is not found on the classpath.
        final DataProviderBuilder builder = new DataProviderBuilder();
        builder.addAll(new String[][] { { "projectName", "Super Demo Project" }, { "name", " Freddy James" },
                { "addr", " my home pad" }, { "DOB", " 10 July 1990" }, { "name.1", " Paul Stuo" },
                { "addr.1", " 10 the lane" }, { "DOB.1", " 10 Jan 1956" }, { "name.2", " Sam Wells" },
                { "addr.2", "" }, { "DOB.2", " 1 Apr 2000" }, { "name.3", " Superman" },
                { "addr.3", " Level 28, The Daily Planet" }, { "DOB.3", " 23 June 1964" }, { "name.4", " Freddy Kruger" },
                { "addr.4", " 10 Alexander Heights" }, { "DOB.4", " 28 May 2001" }, { "list.funThings.0", " touch rugby" },
                { "list.funThings.1", " golf" }, { "list.funThings.2", " ice cream" }, { "show1", "[[true]]" },
                { "repeat1.messages.0", "This is the first of a few messages." },
                { "repeat1.messages.1", "Here's a second just for the fun of it." },
                { "repeat1.messages.2", "Phew, this is getting boring." }, { "repeat1.messages.3", "Right that's enough." } });

        return builder.getDataProvider();
    }

    /**
     * Program entry point.
     * 
     * @param args
     *            run arguments, may be null
     * @throws IOException
     *             on errors
     * @throws ConversionException
     *             if there is an error in the conversion
     * @throws ConverterPoolException
     *             if there is a problem with the converters
     * @throws TemplateStoreException
     *             if a template cannot be loaded
     * @throws ProcessingException
     *             if a problem occurs
     * @throws URISyntaxException if the location of the sample data cannot be parsed
     * @throws NoConvertersRunningException if no converters are running
     */
    public static void main(String[] args) throws IOException, ConversionException, ConverterPoolException,
            TemplateStoreException, ProcessingException, URISyntaxException, NoConvertersRunningException {
        // Accepted forms are: no arguments, "n m", or "-s n m". A single argument, including -h,
        // prints the usage. More than three arguments also prints the usage.
        if (args == null || args.length > 3 || args.length == 1 || (args.length == 3 && !"-s".equals(args[0]))) {
            printUsageAndExit();
            System.exit(1);
        }

        // first step, initialise the SystemManager
        SystemManager.initialise();

        DataProvider dp = null;
        URL dataUrl = ClassLoader.getSystemResource("sampleData.txt");
        if (dataUrl == null) {
            // didnt find the url so build the data in code
            log.info("Unable to locate sampleData.txt in the classpath, creating data in code");
            dp = buildDataProvider();
        }
        else {
            // found data in a text file in the classpath, align
            // with the desired render data format here:
            File dataFile = new File(new URI(dataUrl.toString()).getPath());
            // The sample data file is read using '|' as its delimiter.
            dp = new DataProviderBuilder().addFile(dataFile, '|').getDataProvider();
        }

        // not necessary to do this but shows a way to control
        // how doc processor automatically renders content
        DocumentProcessor.setDefaultRenderer("alt1", new FieldRenderer() {
            public RenderedField render(final FieldDetails details, final RenderedField field) {

                // Only a field named "value" whose value is exactly "Beta" is changed. Every other
                // field is returned unaltered.
                if ("value".equals(details.getFieldName()) && "Beta".equals(details.getFieldValue())) {
                    field.setBold(true);
                    field.setItalic(true);
                    field.setUnderline(true);
                    field.setCellBackgroundColour("#ffdddd");
                    field.setValue("Beta (with rendering changes)");
                }
                return field;
            }
        });

        try {
            // This must run before either render path, because both look up exampleTemplate.doc in
            // the store.
            prepareTemplates();

            if (args.length == 0) {
                // no args passed in, so assume the default run
                runExampleRender(dp);
            }
            else {
                // run concurrent renders
                // this is a simple stress test
                try {
                    int index = 0;
                    boolean outputStats = false;
                    // With "-s", the numbers start at args[1] instead of args[0].
                    if (args.length == 3) {
                        outputStats = true;
                        index++;
                    }
                    
                    int nThreads = Integer.parseInt(args[index++]);
                    int nDocsPerThread = Integer.parseInt(args[index++]);

                    // Example: 1000 threads × 1001 documents = 1,001,000, which exceeds the limit
                    // and prints the usage.
                    if ((nThreads * nDocsPerThread) > 1000000) {
                        System.out.println("This test case is limited to " + "1,000,000 documents total.");
                        printUsageAndExit();
                    }
                    
                    runConcurrentRenders(nThreads, nDocsPerThread, outputStats, dp);
                }
                catch (NumberFormatException e) {
                    // Reached for non-numeric input such as "-s x 10". The usage is printed and
                    // the program exits with status 1.
                    System.out.println("Unknown number encountered.");
                    printUsageAndExit();
                }
            }
        }
        finally {
            // release the underlying environment
            // after we're finished.
            SystemManager.release();

            // cleaup the data provider just in case
            if (dp instanceof Cleanable) {
                ((Cleanable) dp).cleanup();
            }
        }
    }

    /**
     * Writes the program usage to System.err.
     */
    private static void printUsageAndExit() {
        // This never returns: it always exits with status 1, even for -h.
        System.err.println("usage: java " + ExampleRenders.class.getName() + " [-h] [nThreads nDocsPerThread]");
        System.err.println("  -h        : print this usage");
        System.err.println("  <no args> : run a simple test render (creates newDocuments.zip)");
        System.err.println("  n m       : run a load test of n threads rendering m "
                + "documents per thread (creates renders directory)");
        System.err.println("            : (you may want to change your converterPool.xml "
                + "configuration for this test).");
        System.err.println("  -s n m    : Run the same load test with statistics");
        System.err.println("Each document render takes the exampleTemplate.doc template "
                + "and the sampleData.txt file and creates ");
        System.err.println("a zip file containing the resulting document in "
                + "PDF, DOC and ODF formats.");
        System.exit(1);
    }

    /**
     * A class that runs a daemon thread that cleans up old temp
     * files produced by the parallel test. 
     * This code demonstrates how you might house keep
     * rendered documents from your applications.
     */
    private static class DirectoryCleaner implements Runnable {
        /** sleep once per minute */
        private static final long SLEEP_DURATION = 1000L * 60L;
        /**
         * The directory is scanned only at its top level, and every entry in it is a candidate for
         * deletion.
         */
        private File dir;
        /**
         * This is an age in milliseconds. Files last modified more than this long ago are deleted.
         */
        private long maxAge;
        /**
         * These counters are only changed by the cleaner thread. They are read by the main thread
         * after shutdown.
         */
        private volatile int filesRemoved;
        private volatile int filesUnableToRemove;

        private volatile boolean running;

        public DirectoryCleaner(File dir, long maxAge) {
            this.dir = dir;
            this.maxAge = maxAge;
        }

        public int getFilesRemoved() {
            return filesRemoved;
        }

        public int getFilesUnableToRemove() {
            return filesUnableToRemove;
        }

        public void shutdown() {
            // Clearing the flag stops the loop only after its current sleep ends. The sleep below
            // gives that pass time to finish.
            running = false;
            try {
                // sleep for a duration to let the cleaner
                // finish up if it needs to.
                Thread.sleep(SLEEP_DURATION);
            }
            catch (InterruptedException e1) {
                // ignore
            }
        }

        public void run() {
            this.running = true;

            try {
                while (running) {
                    // This is recomputed on every pass. With maxAge at 3 minutes, a file written
                    // at 10:00 becomes eligible on the first pass after 10:03.
                    long maxAgeTime = System.currentTimeMillis() - maxAge;

                    // remove all files written before maxAgeTime
                    dir.listFiles(new FileFilter() {
                        public boolean accept(File pathname) {
                            // Files still being written keep getting a newer lastModified, so they
                            // are not removed while in use.
                            if (pathname.lastModified() < maxAgeTime) {
                                if (pathname.delete()) {
                                    filesRemoved++;
                                }
                                else {
                                    filesUnableToRemove++;
                                }
                            }
                            // Returning false means listFiles collects nothing. The filter is used
                            // only for its delete side effect.
                            return false;
                        }
                    });

                    // Passes run once per SLEEP_DURATION, so a file may survive up to maxAge plus
                    // one minute.
                    Thread.sleep(SLEEP_DURATION);
                }
            }
            catch (InterruptedException e) {
                // ignore
            }
        }
    }

}
