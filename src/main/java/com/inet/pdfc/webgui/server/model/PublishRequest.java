package com.inet.pdfc.webgui.server.model;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.pdfc.plugin.persistence.ComparePersistence;
import com.inet.remote.gui.angular.usersorgroupsselection.UsersOrGroupsSelection;

/**
 * Request to publish a comparison.
 */
@JsonData
public class PublishRequest {

    private GUID guid;

    private UsersOrGroupsSelection groups;

    /**
     * Create a new instance
     */
    public PublishRequest() {
        // JSON deserializer constructor
    }

    /**
     * Create a new instance.
     * 
     * @param guid of the comparison
     * @param groups groups for the publication
     */
    public PublishRequest( GUID guid, UsersOrGroupsSelection groups ) {
        this.guid = guid;
        this.groups = groups;
    }

    /**
     * The guid o the comparison
     * 
     * @return the guid
     */
    public GUID getGuid() {
        return guid;
    }

    /**
     * The reference to the publication group.
     * 
     * @return the groups
     */
    public UsersOrGroupsSelection getGroups() {
        return groups;
    }

    /**
     * Get the {@link ComparePersistence.PUBLICATION_MODE}
     * 
     * @return the publish mode
     */
    public ComparePersistence.PUBLICATION_MODE getMode() {
        // Throws a NullPointerException if groups or its preselection is null. Reverses the
        // mapping in the Comparison constructor.
        switch( groups.getPreselection() )
        {
            case "private":
                return ComparePersistence.PUBLICATION_MODE.none;
            case "public":
                return ComparePersistence.PUBLICATION_MODE.persistent_hidden;
            case "custom":
                return ComparePersistence.PUBLICATION_MODE.persistent_public;
        }
        // Any unknown string falls back to private.
        return ComparePersistence.PUBLICATION_MODE.none;
    }
}
