package com.lanrarix.web.service.rest;

import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registry of REST service endpoints - i.e. the URL suffix that will be consumed through each. This allows code that
 * does not have access to the class it is running under (e.g. headers, endpoint determination) to know what {@link com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea} is mapped to this particular
 * request.
 */
public class LanrarixApplicationEndpoints {

    private static final Logger log = LogManager.getLogger( LanrarixApplicationEndpoints.class );

    /**
     * Entries are keyed by URL suffix, so registering a suffix again replaces the earlier
     * endpoint. The synchronized wrapper covers single calls; iterating it needs its lock, as
     * getEndPoints shows.
     */
    private static final Map<String, LanrarixApplicationEndpoint> REGISTRY =
            Collections.synchronizedMap( new HashMap<>() );

    /**
     * appArea must not be null, because its name is logged.
     */
    public static void register( String urlPathSuffix, ApplicationArea appArea, String className, String shortClassName ) {
        log.info( "End point registered:" + urlPathSuffix + " appArea=" + appArea.name() + " [" + className + "]" );
        REGISTRY.put( urlPathSuffix, new LanrarixApplicationEndpoint( className, shortClassName, urlPathSuffix, appArea ) );
    }

    /** Get the application area for the supplied REST service suffix 
     * 
     * @param urlPathSuffix The (relative) URL that is invoking the REST service, e.g. "render.json"
     * @return The application area for the URL suffix, or null if there is no match for the suffix
     */
    public static ApplicationArea getApplicationArea( String urlPathSuffix ) {
        // An unknown suffix is only logged, and the caller receives null.
        LanrarixApplicationEndpoint endPoint = REGISTRY.get( urlPathSuffix );
        ApplicationArea area = null;
        if( endPoint == null ) {
            log.warn( "Requested end point does not exist for urlSuffix:[" + urlPathSuffix + "]" );
        }
        else {
            area = endPoint.appArea;
        }

        return area;
    }

    public static ApplicationArea getApplicationArea( Class<?> theClass ) {
        String theClassName = theClass.getName();
        // This is a linear search by fully qualified class name. If several suffixes map to the
        // same class, whichever the hash map yields first wins.
        Collection<LanrarixApplicationEndpoint> applicationEndpoints = getEndPoints();
        ApplicationArea area = null;
        for( LanrarixApplicationEndpoint endPoint : applicationEndpoints ) {
            if( theClassName.equals( endPoint.className ) ) {
                area = endPoint.appArea;
                break;
            }
        }

        // Unlike the suffix lookup, an unmapped class throws instead of returning null.
        if( area == null ) {
            throw new IllegalStateException( "No ApplicationArea mapped for class [" + theClassName + "]" );
        }
        return area;
    }

    public static class LanrarixApplicationEndpoint {

        private final String className;
        private final String shortClassName;
        private final String urlPathSuffix;
        /**
         * Not final: setAppArea can change the area after registration, and later lookups return
         * the new value.
         */
        private ApplicationArea appArea;

        /**
         * Private, so instances come only from register.
         */
        private LanrarixApplicationEndpoint( String className, String shortClassName, String urlPathSuffix,
                ApplicationArea appArea ) {
            this.className = className;
            this.shortClassName = shortClassName;
            this.urlPathSuffix = urlPathSuffix;
            this.appArea = appArea;
        }

        public ApplicationArea getAppArea() {
            return appArea;
        }

        public void setAppArea( ApplicationArea appArea ) {
            this.appArea = appArea;
        }

        public String getClassName() {
            return className;
        }

        public String getShortClassName() {
            return shortClassName;
        }

        public String getUrlPathSuffix() {
            return urlPathSuffix;
        }

        @Override
        public String toString() {
            return urlPathSuffix + " [" + appArea + "] mapped to " + shortClassName;
        }
    }

    public static List<LanrarixApplicationEndpoint> getEndPoints() {
        List<LanrarixApplicationEndpoint> list;
        // Copied under the map's own lock, because iterating a synchronized map's values requires
        // it. The returned list is a snapshot that later registrations do not change.
        synchronized( REGISTRY ) {
            list = new ArrayList<>( REGISTRY.values() );
        }
        return list;
    }

}
