package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

@JsonData
public abstract class AbstractData {

    /**
     * The GUID is held as its string form and parsed back on each get; null stays null both ways.
     */
    private String guid;

    /**
     * No-argument constructor for JSON deserialization; leaves guid null.
     */
    @SuppressWarnings("unused")
    private AbstractData() {

    }

    /**
     * @param guid guid of the session, may be null
     */
    public AbstractData( GUID guid ) {
        this.guid = guid == null ? null : guid.toString();
    }

    /**
     * @return the guid
     */
    public GUID getGuid() {
        return guid == null ? null : GUID.valueOf( guid );
    }

}
