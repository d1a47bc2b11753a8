/*
 * Reads payload limits from service properties and payload details from request headers, and
 * records per-area payload statistics. The size limit comes from an area-specific property,
 * falling back to a default property and then to 50 MB. The oversized check and the stats read
 * headers carrying the oversize flag, the measured size and the content length.
 */
package com.lanrarix.web.service.rest;

import com.lanrarix.service.account.environment.AccountEnvironment;
import com.lanrarix.service.account.error.AccountEnvironmentError.ApplicationArea;
import com.lanrarix.service.stats.Stat;
import com.lanrarix.service.stats.StatsManager;
import com.lanrarix.util.logging.LogManager;
import com.lanrarix.util.logging.Logger;
import com.lanrarix.web.service.init.ServiceProperties;

import java.util.List;

import javax.ws.rs.core.HttpHeaders;

public class RestPayloadUtils {
    private static final Logger log = LogManager.getLogger( RestPayloadUtils.class );

    public static int getMaxPayloadSizeMb( ApplicationArea area ) {
        int defaultPayloadMaxLenMb = getDefaultMaxPayloadMb();
        // With no area there is no area-specific property to look up, so the default applies.
        if( area == null ) {
            return defaultPayloadMaxLenMb;
        }
        int maxPayloadSizeMb = ServiceProperties.getInt( getMaxPayloadSizeProperty( area ), defaultPayloadMaxLenMb );
        return maxPayloadSizeMb;
    }

    public static String getMaxPayloadSizeProperty( ApplicationArea area ) {
        // For an area whose name is ABC this yields payload.incoming.ABC.maxLenMb.
        return "payload.incoming." + area.name() + ".maxLenMb";
    }

    public static int getDefaultMaxPayloadMb() {
        return ServiceProperties.getInt( "payload.incoming.default.maxLenMb", 50 );
    }

    /**
     * Check whether the incoming payload was marked as oversized via the request headers.
     * 
     * @return true if the payload was marked oversized...i.e. if it needs to be rejected
     */
    public static boolean checkPayloadOversized( HttpHeaders headers, ApplicationArea appArea, Logger log ) {
        boolean truncated = false;
        if( headers != null ) {
            List<String> values = headers.getRequestHeader( "X-Lanrarix-Payload-Oversized" );
            if( values != null && values.size() > 0 ) {
                // Boolean.valueOf accepts "true" in any case; any other text, an absent header or
                // null headers leave the result false.
                truncated = Boolean.TRUE.equals( Boolean.valueOf( values.get( 0 ) ) );
            }
        }
        return truncated;
    }

    public static Long getRequestPayloadSize( HttpHeaders headers ) {
        return RestUtils.getLongFromHeader( headers, "X-Lanrarix-Payload-Size" );
    }

    public static void recordPayloadStats( AccountEnvironment accountEnvironment, ApplicationArea appArea, HttpHeaders headers ) {
        // The request count goes up by one even when no size header is present.
        StatsManager.setValueAddDelta( accountEnvironment, Stat.dynamicStat( Stat.PAYLOAD_COUNT, appArea.name() ), 1L );

        Long payloadBytes = getRequestPayloadSize( headers );
        // These size stats are only touched when the size header yields a value; otherwise only
        // the count above changes and a warning is logged.
        if( payloadBytes != null ) {
            StatsManager.setValueLowWatermark( accountEnvironment, Stat.dynamicStat( Stat.PAYLOAD_BYTES_MIN, appArea.name() ), payloadBytes );
            StatsManager.setValueHighWatermark( accountEnvironment, Stat.dynamicStat( Stat.PAYLOAD_BYTES_MAX, appArea.name() ), payloadBytes );
            StatsManager.setValueAddDelta( accountEnvironment, Stat.dynamicStat( Stat.PAYLOAD_BYTES_TOTAL, appArea.name() ), payloadBytes );

            Long statedContentLenL = RestUtils.getLongFromHeader( headers, "content-length" );
            // A missing content-length header is recorded as 0, which is then passed to both the
            // stated minimum and the stated maximum.
            long statedContentLen = statedContentLenL == null ? 0 : statedContentLenL;
            StatsManager.setValueLowWatermark( accountEnvironment, Stat.dynamicStat( Stat.PAYLOAD_BYTES_STATED_MIN, appArea.name() ), statedContentLen );
            StatsManager.setValueHighWatermark( accountEnvironment, Stat.dynamicStat( Stat.PAYLOAD_BYTES_STATED_MAX, appArea.name() ), statedContentLen );

            String payloadSizeInformation = "payload details: appArea=" + appArea.name() + " payloadSize=" + payloadBytes
                    + " statedSize=" + statedContentLen;
            log.info( payloadSizeInformation );
        }
        else {
            log.warn( "no payload details for " + appArea + " request" );
        }
    }
}
