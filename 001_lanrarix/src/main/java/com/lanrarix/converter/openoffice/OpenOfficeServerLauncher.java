/*
 * Starts an office process from a given executable that listens for remote connections on either a
 * named pipe or a localhost socket, using a private user installation directory. getServerCommand
 * builds the argument list, choosing a single or double dash prefix from configuration and from
 * the executable path. createInstance runs that command and attaches two daemon IOThreads that
 * keep reading the process's stdout and stderr into the log. The returned NonBlockingProcess ties
 * the process to those threads so that they can be silenced and then torn down together.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.util.DMProperties;
import com.lanrarix.util.StringUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * Launches office server processes that accept pipe or socket connections.
 */
public class OpenOfficeServerLauncher {
    public final static int CONNECT_TYPE_PIPE = 1;

    public final static int CONNECT_TYPE_SOCKET = 2;

    public static final String PROPERTY_OFFICE_LOCATION = "lanrarix.openoffice.location";

    private static final Logger log = LogManager.getLogger(OpenOfficeServerLauncher.class);

    /**
     * Loaded by name in the static block below so that its static initialisation runs before any
     * launch; a missing class is logged, not thrown.
     */
    private static final String DYNAMIC_CLASS_LOADER_CLASSNAME = "com.lanrarix.util.openoffice.OpenOfficeLibraryLoader";

    private static final boolean PARAM_DOUBLE_DASH_ENABLED = DMProperties.getBoolean("lanrarix.converter.engine.launchParams.doubleDash.enabled", true);

    /**
     * Case-insensitive substring of the executable path that selects the double-dash prefix; an
     * empty value or the text "null" makes the prefix apply to every path.
     */
    private static final String PARAM_DOUBLE_DASH_PATH_TRIGGER = DMProperties.getString("lanrarix.converter.engine.launchParams.doubleDash.pathContains");

    /**
     * Infixes from both properties, split on semicolons; process output lines containing any of
     * them are not logged.
     */
    private static final String[] PARAM_IGNORE_SOFFICE_MESSAGES = DMProperties.getStringArray(new String[]{"lanrarix.converter.engine.messages.safelyIgnoreInfixesBase", "lanrarix.converter.engine.messages.safelyIgnoreInfixes"}, ";");

    // LOAD the Dynamic Class Loader.
    static {
        try {
            Class.forName(DYNAMIC_CLASS_LOADER_CLASSNAME);
        } catch (ClassNotFoundException cnfe) {
            log.error("Unable to load the class : " + DYNAMIC_CLASS_LOADER_CLASSNAME, cnfe);
        }
    }

    private OpenOfficeServerLauncher() {
        //  deliberately empty
    }

    // launch an office process accepting connections on the named pipe
    public final static NonBlockingProcess createPipeInstance(File executableFile, String pipeName, String tempAreaUrl)
            throws ConversionException {
        return createInstance(executableFile, CONNECT_TYPE_PIPE, pipeName, tempAreaUrl);
    }

    // launch an office process accepting connections on the given port
    public static final NonBlockingProcess createSocketInstance(File executableFile, int port, String tempAreaUrl)
            throws ConversionException {
        return createInstance(executableFile, CONNECT_TYPE_SOCKET, Integer.toString(port), tempAreaUrl);
    }

    private static final NonBlockingProcess createInstance(File executableFile, int connectType, String identifier,
                                                           String tempAreaUrl) throws ConversionException {

        // The callers shown, createPipeInstance and createSocketInstance, each pass one of the two
        // valid types.
        if ((CONNECT_TYPE_SOCKET != connectType) && (CONNECT_TYPE_PIPE != connectType)) {
            throw new IllegalArgumentException("Invalid connect type");
        }

        // A missing executable fails before anything is launched, and the message names the
        // location property and its current value.
        if (!executableFile.exists()) {
            throw new ConversionException("Cannot find Open Office:" + executableFile.getPath() + ". Please check your setting for \""
                    + PROPERTY_OFFICE_LOCATION + "\" (currently \"" + DMProperties.getString(PROPERTY_OFFICE_LOCATION) + "\").");
        }

        //  build up a list of command line parameters

        String[] serverCommand = getServerCommand(executableFile, connectType, identifier, tempAreaUrl);

        if (log.isDebugEnabled()) {
            log.debug("------------------");
            log.debug(serverCommandToString(serverCommand));
            log.debug("------------------");
        }

        Process process = null;

        // An IOException from exec is rethrown as ConversionException.
        try {
            //  execute the Command given through this command line
            process = Runtime.getRuntime().exec(serverCommand);

            // pipe any output by the newly started process to our ouput
            // this is needed so the process can not block on some out put operations.
            IOThread outThread = pipe(process.getInputStream(), System.out, "process out> ");
            IOThread errThread = pipe(process.getErrorStream(), System.err, "process err> ");

            return new NonBlockingProcess(process, outThread, errThread);

        } catch (IOException ioe) {
            throw new ConversionException(ioe);
        }
    }

    /**
     * Joins the arguments with a space after each, and is used only for the debug log.
     */
    private static final String serverCommandToString(String[] serverCommand) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < serverCommand.length; i++) {
            buffer.append(serverCommand[i]);
            buffer.append(" ");
        }
        return buffer.toString();
    }

    /**
     * Example: with the option enabled, the trigger "suite" and the path "/opt/suite/soffice" give
     * "--", while the same trigger with "/opt/office/soffice" gives "-". With the option disabled,
     * the prefix is always "-" whatever the path.
     */
    private static final String[] getServerCommand(File executableFile, int connectType, String identifier, String tempAreaUrl) throws ConversionException {

        // the executable path containing the trigger text selects the '--' parameter prefix
        boolean libreOfficeDetected = !StringUtilities.isEmpty(PARAM_DOUBLE_DASH_PATH_TRIGGER) &&
                (executableFile.getPath().toLowerCase().indexOf(PARAM_DOUBLE_DASH_PATH_TRIGGER.toLowerCase()) != -1);

        String paramPrefix = "-";
        if (PARAM_DOUBLE_DASH_ENABLED) {
            if (StringUtilities.isEmpty(PARAM_DOUBLE_DASH_PATH_TRIGGER) || "null".equalsIgnoreCase(PARAM_DOUBLE_DASH_PATH_TRIGGER)) {
                // no trigger configured: always use the double dash
                paramPrefix = "--";
            } else if (libreOfficeDetected) {
                paramPrefix = "--";
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("LibreOffice detected:" + libreOfficeDetected);
        }

        // build the command list
        ArrayList commands = new ArrayList();
        commands.add(executableFile.getPath());
        commands.add(createAcceptString(connectType, identifier, paramPrefix));
        
        commands.add(paramPrefix + "norestore");
        commands.add(paramPrefix + "nologo");   // the splash screen
        commands.add(paramPrefix + "nolockcheck");
        commands.add(paramPrefix + "nodefault");
        commands.add(paramPrefix + "nofirststartwizard"); // do not show the first start wizard
        // The -env option keeps its single dash whatever prefix was chosen, and points the process
        // at tempAreaUrl as its user installation.
        commands.add("-env:UserInstallation=" + tempAreaUrl);

        String prop = DMProperties.getString("lanrarix.converter.launch.args");

        // Each whitespace-separated token gets the prefix, so "headless invisible" becomes
        // "--headless --invisible" under the double dash.
        if (prop != null && !"".equals(prop)) {
            StringTokenizer st = new StringTokenizer(prop);

            while (st.hasMoreTokens()) {
                String token = st.nextToken();
                commands.add(paramPrefix + token);
            }
        }

        //
        // Convert the command list to a String Array
        //
        String[] commandArray = new String[commands.size()];
        commands.toArray(commandArray);

        return commandArray;
    }

    private static final String createAcceptString(int connectMethod, String identifier, String paramPrefix) {
        StringBuffer buffer = new StringBuffer(paramPrefix + "accept=");

        if (connectMethod == CONNECT_TYPE_SOCKET) {
            buffer.append("socket,host=127.0.0.1,port=");
        } else if (connectMethod == CONNECT_TYPE_PIPE) {
            buffer.append("pipe,name=");
        }
        buffer.append(identifier);
        buffer.append(";urp;");
        return buffer.toString();
    }

    /**
     * Polls ready() and sleeps 50 ms when no line is waiting. A null line at end of stream ends
     * the thread, as does an interrupt during the sleep. Lines go to the logger at info level with
     * the prefix, unless the thread is silent or the line matches an ignore infix.
     */
    private static final IOThread pipe(final InputStream in, final PrintStream out, final String prefix) {
        final BufferedReader r = new BufferedReader(new InputStreamReader(in));

        IOThread t = new IOThread("OO Connection Pipe: " + prefix, r) {
            public void run() {
                try {
                    while (true) {
                        if (r.ready()) {
                            String s = r.readLine();
                            if (s == null) {
                                return;
                            }
                            if (!((IOThread) Thread.currentThread()).silent && !isProcessOutputToIgnore(s)) {
                                log.info(prefix + s);
                            }

                        } else {
                            sleep(50);
                        }
                    }
                } catch (IOException e) {
                    // Once the thread is silent, read errors, such as those from a reader closed
                    // by shutdown, are not logged.
                    if (!((IOThread) Thread.currentThread()).silent) {
                        log.error("Error launching process", e);
                    }
                } catch (InterruptedException ie) {
                    // ignore
                }
            }
        };
        // Daemon, so a draining thread never keeps the JVM alive.
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static boolean isProcessOutputToIgnore(String message) {
        boolean ignore = false;
        // With no infixes configured, or with a null line, nothing is ignored.
        if (PARAM_IGNORE_SOFFICE_MESSAGES != null && message != null) {
            for (int i = 0; i < PARAM_IGNORE_SOFFICE_MESSAGES.length; i++) {
                if (message.indexOf(PARAM_IGNORE_SOFFICE_MESSAGES[i]) != -1) {
                    ignore = true;
                    break;
                }
            }
        }
        return ignore;
    }

    /**
     * Named thread that keeps the reader it drains, so that shutdown can close it.
     */
    public static class IOThread extends Thread {
        /**
         * Volatile because goSilent is called from another thread while run reads the flag.
         */
        private volatile boolean silent = false;
        private final Reader reader;

        public IOThread(String title, Reader reader) {
            super(title);
            this.reader = reader;
        }

        public void goSilent(boolean silent) {
            this.silent = silent;
        }

        public void shutdown() {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException io) {
                    log.warn("Non-critical IO problem closing stream", io);
                }
            }
        }
    }

    /**
     * A launched process together with the threads draining its output.
     */
    public final static class NonBlockingProcess {
        private final Process process;
        private final IOThread outThread;
        private final IOThread errThread;

        public NonBlockingProcess(Process process, IOThread outThread, IOThread errThread) {
            this.process = process;
            this.outThread = outThread;
            this.errThread = errThread;
        }

        /**
         * Silences both drain threads, so that later output and read errors, such as those caused
         * by destroy, are not logged.
         */
        public void goSilent() {
            if (outThread != null) {
                outThread.goSilent(true);
            }
            if (errThread != null) {
                errThread.goSilent(true);
            }
        }

        /**
         * Kills the process and waits for it to exit, then interrupts each drain thread to end its
         * 50 ms sleep and closes its reader. An interrupt while waiting is logged, and the threads
         * are still stopped.
         */
        public void destroy() {
            if (process != null) {
                process.destroy();
                try {
                    process.waitFor();
                } catch (InterruptedException e) {
                    log.warn("interrupted whilst waiting for process to shutdown", e);
                }
            }
            if (outThread != null) {
                outThread.interrupt();
                outThread.shutdown();
            }
            if (errThread != null) {
                errThread.interrupt();
                errThread.shutdown();
            }
        }
    }

}
