/*
 * Connect payload that carries only the session GUID, which AbstractData keeps as a string; the
 * no-arg constructor gives a null GUID.
 */
package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public class ConnectData extends AbstractData {

    @SuppressWarnings("unused")
    private ConnectData() {
        super( null );
    }

    /**
     * @param guid guid of the session
     */
    public ConnectData( GUID guid ) {
        super( guid );
    }

}
