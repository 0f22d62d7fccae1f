/*
 * Disconnect payload holding the session GUID through AbstractData plus an isSearchActive flag;
 * neither constructor sets the flag, so objects built with them report false.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class DisconnectData extends AbstractData {

    @SuppressWarnings("unused")
    private boolean isSearchActive = false;

    @SuppressWarnings("unused")
    private DisconnectData() {
        super( null );
    }

    /**
     * @param guid guid of the session
     */
    public DisconnectData( GUID guid ) {
        super( guid );
    }

    /**
     * @return the isSearchActive
     */
    public boolean isSearchActive() {
        return isSearchActive;
    }

}
