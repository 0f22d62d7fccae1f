package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.pdfc.plugin.persistence.PersistenceObserver;

import java.util.List;

/**
 * Data structure for sending visibility changes per active polling to the configuration UI.
 */
@JsonData
public class VisibilityChangeResponse
{
    /**
     * The list is stored as passed, not copied, so changes made to it by the caller later also
     * appear in this response.
     */
    private List<PersistenceObserver.VisiblityUpdate> changes;

    /**
     * @param changes the visibility changes
     */
    public VisibilityChangeResponse( List<PersistenceObserver.VisiblityUpdate> changes )
    {
        this.changes = changes;
    }

}
