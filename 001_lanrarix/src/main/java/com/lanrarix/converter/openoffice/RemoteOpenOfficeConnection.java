/*
 * Attaches to an office that is already running by resolving its component context over a UNO
 * socket bridge, then gives the base class that office's desktop as a component loader. The
 * constructor works in a fixed order: it creates a local bootstrap context, resolves the remote
 * context, creates the Desktop service and queries its loader, and finally reads the engine
 * version. If any step throws, the finally block calls shutdown(), so a half-built connection is
 * not left behind.
 */
package com.lanrarix.converter.openoffice;

import com.lanrarix.document.converter.ConversionException;
import com.lanrarix.util.BootstrapUtilities;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import java.io.IOException;

/**
 * OpenOfficeConnection implementation that attaches to an office already
 * listening on a socket (started elsewhere with
 * --accept=socket,host=H,port=P;urp;). The office is not started or
 * terminated by this connection.
 */
public class RemoteOpenOfficeConnection extends AbstractOpenOfficeConnection {

    private static final Logger log = LogManager.getLogger(RemoteOpenOfficeConnection.class);

    private XComponentLoader xComponentLoader;

    private BootstrapUtilities.EngineVersion engineVersion;

    /**
     * Connects to the office listening at host:port.
     *
     * @throws ConversionException if the office cannot be reached
     */
    public RemoteOpenOfficeConnection(String host, int port) throws ConversionException {
        // Set only as the last step of the try, so shutdown() runs on every exception path,
        // including a ConversionException that is rethrown unchanged.
        boolean initialised = false;
        try {
            // This local context is used only to create the URL resolver; the remote context comes
            // from resolving the connect string.
            XComponentContext xLocalContext = Bootstrap.createInitialComponentContext(null);
            XUnoUrlResolver urlResolver = UnoUrlResolver.create(xLocalContext);
            // For host localhost and port 8100 this gives
            // uno:socket,host=localhost,port=8100;urp;StarOffice.ComponentContext.
            String connectString = "uno:socket,host=" + host + ",port=" + port + ";urp;StarOffice.ComponentContext";
            log.debug("Connecting to a running office at " + host + ":" + port);
            XComponentContext xContext = (XComponentContext) UnoRuntime.queryInterface(XComponentContext.class,
                    urlResolver.resolve(connectString));
            // queryInterface yields null when the resolved object does not offer
            // XComponentContext, and this case gets its own message.
            if (xContext == null) {
                throw new ConversionException("Unable to obtain a connection to Open Office at " + host + ":" + port);
            }
            Object desktop = xContext.getServiceManager().createInstanceWithContext("com.sun.star.frame.Desktop",
                    xContext);
            // The desktop is kept only as this loader, which getComponentLoader hands to the base
            // class.
            xComponentLoader = (XComponentLoader) UnoRuntime.queryInterface(XComponentLoader.class, desktop);

            // A failure to read the version is only logged, so the connection still counts as
            // initialised and getEngineVersionInfo then returns null.
            try {
                engineVersion = BootstrapUtilities.getEngineVersionInfo();
            } catch (IllegalStateException e) {
                log.warn("Unable to determine engine version info.  Lanrarix not initialized");
            } catch (IOException e) {
                log.warn("Unable to determine engine version info.  IO error:" + e.getMessage());
            }
            initialised = true;
        } catch (ConversionException e) {
            throw e;
        } catch (Exception e) {
            throw new ConversionException("Unable to connect to Open Office at " + host + ":" + port, e);
        } finally {
            if (!initialised) {
                shutdown();
            }
        }
    }

    @Override
    protected XComponentLoader getComponentLoader() {
        return xComponentLoader;
    }

    @Override
    public BootstrapUtilities.EngineVersion getEngineVersionInfo() {
        return engineVersion;
    }
}
