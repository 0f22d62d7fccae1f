package com.inet.report.config.structure.model.properties;

import com.inet.config.ConfigKey;

import java.io.Serializable;
import java.util.List;

/**
 * A property which also holds the known users and groups.
 */
public abstract class PermissionsPropertyWithKnownUsers<T extends Serializable> extends ConfigProperty<T>
{
    /**
     * Null until set, and the list passed in is stored and returned as it is, so callers share it.
     */
    private List<String> knownUsers;

    private List<String> knownGroups;

    protected PermissionsPropertyWithKnownUsers()
    {
    }

    /**
     * Standard constructor
     * 
     * @param configKey
     *            The config key
     */
    public PermissionsPropertyWithKnownUsers( ConfigKey configKey )
    {
        super( configKey );
    }

    /**
     * Sets the known users that can be combined with the {@link PermissionsPropertyWithKnownUsers}
     * 
     * @param knownUsers
     *            The known users that can be combined with the {@link PermissionsPropertyWithKnownUsers}
     */
    public void setKnownUsers( List<String> knownUsers )
    {
        // The list is kept by reference, so later changes to it by the caller show through
        // getKnownUsers.
        this.knownUsers = knownUsers;
    }

    /**
     * Gets the known Users
     * 
     * @return the known users
     */
    public List<String> getKnownUsers()
    {
        return knownUsers;
    }

    /**
     * Sets the known groups that can be combined with the {@link PermissionsPropertyWithKnownUsers}
     * 
     * @param knownGroups
     *            The known groups
     */
    public void setKnownGroups( List<String> knownGroups )
    {
        // Kept by reference like the known users; null is allowed and is returned unchanged.
        this.knownGroups = knownGroups;
    }

    /**
     * Gets the known groups
     * 
     * @return the known groups
     */
    public List<String> getKnownGroups()
    {
        return knownGroups;
    }

}
