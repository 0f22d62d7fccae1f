package com.inet.pdfc.webgui.server.events.data;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * Data for the owner of a comparison
 */
@JsonData
public class OwnerData {

    private GUID ownerID;
    /**
     * Tells whether the current user may change the comparison, not only whether this is the
     * owner.
     */
    private boolean writeAccess;

    /**
     * Used only for JSON deserialization.
     */
    @SuppressWarnings("unused")
    private OwnerData() {
    }

    /**
     * @param ownerID the guid of the owner
     * @param writeAccess if the current user has write access
     */
    public OwnerData( GUID ownerID, boolean writeAccess ) {
        super();
        this.ownerID = ownerID;
        this.writeAccess = writeAccess;
    }

    /**
     * @return the guid of the owner
     */
    public GUID getOwnerID() {
        return ownerID;
    }

    /**
     * @return the writeAccess
     */
    public boolean isWriteAccess() {
        return writeAccess;
    }

}
