/*
 * Builds the Jersey application for the service and records every REST end point it exposes. The
 * constructor scans the com.lanrarix.web.service package and binds the WADL context. It then
 * requires each class found so far to carry @LanrarixRestService, recording each one's path,
 * application area and class name in LanrarixApplicationEndpoints, before adding the multipart,
 * cross-origin, size-limiting and JSON-B providers. The two static helpers read that registry
 * afterwards: dumpApplicationEndpoints logs it as an aligned table, and validateEndPoints refuses
 * an application area shared by two end points unless the area is RENDER.
 */
package com.lanrarix.web.service.init;

import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.filter.CrossOriginResourceFilter;
import com.lanrarix.web.service.init.filter.SizeLimitingRequestFilter;
import com.lanrarix.web.service.rest.LanrarixApplicationEndpoints;
import com.lanrarix.web.service.rest.LanrarixApplicationEndpoints.LanrarixApplicationEndpoint;
import com.lanrarix.web.service.rest.LanrarixRestService;
import com.lanrarix.web.service.rest.RestPayloadUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Singleton;
import javax.ws.rs.Path;

import org.glassfish.hk2.utilities.binding.AbstractBinder;
import org.glassfish.jersey.jsonb.JsonBindingFeature;
import org.glassfish.jersey.media.multipart.MultiPartFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.wadl.WadlApplicationContext;
import org.glassfish.jersey.server.wadl.internal.WadlApplicationContextImpl;

public class LanrarixApplication extends ResourceConfig {

    /** the logger we use for all our concerns */
    private static final Logger log = LogManager.getLogger(LanrarixApplication.class);

    public LanrarixApplication() {
        // ensure we scan for the classes in our app
        packages("com.lanrarix.web.service");

        configWadl();

        // now we check that we have the right annotations on the classes

        Set<Class<?>> endPoints = this.getClasses();
        // A single scanned class without the annotation aborts construction with
        // IllegalStateException, so every class the scan finds under the package, resource or not,
        // must be annotated.
        registerEndPoints(endPoints);

        // Registered after the check above: these are not end points and carry no
        // @LanrarixRestService annotation.
        register(MultiPartFeature.class);
        register(CrossOriginResourceFilter.class);
        register(SizeLimitingRequestFilter.class);
        register(JsonBindingFeature.class);
    }

    private static void registerEndPoints(Set<Class<?>> endPoints) {
        for (Class<?> endPointClass: endPoints) {
            Path path = endPointClass.getAnnotation(Path.class);
            String pathStr = path == null ? null : path.value();

            LanrarixRestService service = endPointClass.getAnnotation(LanrarixRestService.class);
            ApplicationArea appArea = service == null ? null : service.value();
            if (service == null) {
                String message = "Detected end point " + endPointClass.getSimpleName() + "[" + pathStr + "] without the @LanrarixRestService annotation.";
                log.error(message);
                throw new IllegalStateException(message);
            } else {
                // register it
                LanrarixApplicationEndpoints.register(pathStr, appArea, endPointClass.getName(), endPointClass.getSimpleName());
            }
        }
    }

    /**
     * Sorts the registry list by URL suffix, then measures the longest URL, area name and class
     * name so each column can be padded to a fixed width. With no end points, the width loop and
     * the formatting loop never run, and only the header line is logged.
     */
    public static void dumpApplicationEndpoints() {
        List<LanrarixApplicationEndpoint> endPointList = LanrarixApplicationEndpoints.getEndPoints();

        // sort them on the url
        Collections.sort(endPointList, new Comparator<LanrarixApplicationEndpoint>() {
            @Override
            public int compare(LanrarixApplicationEndpoint o1, LanrarixApplicationEndpoint o2) {
                return o1.getUrlPathSuffix().compareTo(o2.getUrlPathSuffix());
            }
        });

        StringBuilder sb = new StringBuilder();
        sb.append("Lanrarix end points:" + endPointList.size() + "\n");

        int maxUrlLen = 0;
        int maxAreaLen = 0;
        int maxClassNameLen = 0;
        for (LanrarixApplicationEndpoint dep: endPointList) {
            maxUrlLen = Math.max(maxUrlLen, dep.getUrlPathSuffix().length());
            maxAreaLen = Math.max(maxAreaLen, dep.getAppArea().name().length());
            maxClassNameLen = Math.max(maxClassNameLen, dep.getShortClassName().length());
        }
        Formatter formatter = new Formatter(sb);
        // Example: widths 10, 6 and 8 give "  %-10s [ %-6s ] mapped to %-8s maxPayload=%4sMb \n",
        // left-aligning the three text columns and right-aligning the payload in four characters.
        String format = "  %-" + maxUrlLen + "s [ %-" + maxAreaLen + "s ] mapped to %-" + maxClassNameLen + "s maxPayload=%4sMb \n";

        for (LanrarixApplicationEndpoint dep: endPointList) {
            // The payload limit is looked up per application area, so end points sharing an area
            // show the same limit.
            int maxPayloadMb = RestPayloadUtils.getMaxPayloadSizeMb(dep.getAppArea());
            formatter.format(format, dep.getUrlPathSuffix(), dep.getAppArea().name(), dep.getShortClassName(), maxPayloadMb);
        }

        log.info(sb.toString());

        // The formatter writes straight into sb, which was already turned into a string and
        // logged, so closing it afterwards loses nothing.
        formatter.close();
    }

    /**
     * Check all the end points for any potential errors of duplicated Application Areas
     */
    public static void validateEndPoints() {
        // Maps each area name to the first end point seen with it. For example, two RENDER end
        // points both pass, but a second end point with any other already-seen area throws
        // IllegalStateException.
        Map<String, String> mapped = new HashMap<String, String>();
        List<LanrarixApplicationEndpoint> endPointList = LanrarixApplicationEndpoints.getEndPoints();
        for (LanrarixApplicationEndpoint dap : endPointList) {
            if (mapped.containsKey(dap.getAppArea().name())) {
                if (!(ApplicationArea.RENDER.equals(dap.getAppArea()))) {
                    String msg = "Unexpected use of ApplicationArea:" + dap.getAppArea().name() +
                                 " for end point " + dap.getShortClassName() +
                                 ".  Only the Render ApplicationArea is currently allowed to be used for multiple end points";
                    log.error(msg);
                    throw new IllegalStateException(msg);
                }
            } else {
                // add it to the mapped list
                mapped.put(dap.getAppArea().name(), dap.getShortClassName());
            }
        }
    }

    /**
     * Configure bindings for WADL, binding WadlApplicationContextImpl
     * as the singleton WadlApplicationContext.
     */
    private void configWadl() {
        register(new AbstractBinder() {
            @Override
            protected void configure() {
                // Singleton scope makes the injector hand out one shared
                // WadlApplicationContextImpl for every WadlApplicationContext injection.
                bind(WadlApplicationContextImpl.class).to(WadlApplicationContext.class).in(Singleton.class);
            }
        });
    }

}
