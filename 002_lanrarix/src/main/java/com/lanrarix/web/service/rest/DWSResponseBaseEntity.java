package com.lanrarix.web.service.rest;

import javax.json.bind.annotation.JsonbVisibility;

/**
 * Standard REST service response data - a base level ..to be extended
 */
@JsonbVisibility( AllFieldAccessStrategy.class )
public class DWSResponseBaseEntity {
    /**
     * JSON-B binds these public fields directly through AllFieldAccessStrategy. longMsg stays null
     * unless a caller sets it.
     */
    public boolean succeeded;
    public String shortMsg;
    public String longMsg;

    public DWSResponseBaseEntity() {
        // NOOP
    }

    public DWSResponseBaseEntity( boolean succeeded, String shortMsg ) {
        this.succeeded = succeeded;
        this.shortMsg = shortMsg;
    }
}
