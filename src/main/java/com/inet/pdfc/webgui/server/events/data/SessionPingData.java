package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Ping data of a session.
 */
@JsonData

public class SessionPingData extends AbstractData {

    /**
     * Private constructor for the JSON reader; the GUID is filled in by the reader.
     */
    private SessionPingData() {
        super( null );
    }

    /**
     * @param guid
     */
    public SessionPingData( GUID guid ) {
        super( guid );
    }
}
