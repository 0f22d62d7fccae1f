package com.inet.report.config.structure.model.properties;

import com.inet.report.config.structure.model.ConfigKey;

import java.io.Serializable;
import java.util.Set;

/**
 * An predefined implementation of {@link ConfigProperty}, used for permissions with a set of known users
 */
public abstract class PermissionsPropertyWithKnownUsers<T extends Serializable> extends ConfigProperty<T>
{

    /**
     * Holds the given set as is, with no copy, so later changes to that set by the caller show
     * through getKnownUsers. Stays null until setKnownUsers is called.
     */
    private Set<String> knownUsers;

    /**
     * This constructor is only for the serialization..
     */
    protected PermissionsPropertyWithKnownUsers()
    {
        //
    }

    /**
     * Constructor for a permission property
     * 
     * @param configKey the config key
     */
    public PermissionsPropertyWithKnownUsers( ConfigKey configKey )
    {
        super( configKey );
    }

    /**
     * Fill the known users
     * 
     * @param knownUsers all users, that can be in the permission settings
     */
    public void setKnownUsers( Set<String> knownUsers )
    {
        // Null is accepted and is then returned by getKnownUsers.
        this.knownUsers = knownUsers;
    }

    /**
     * @return get a set of known users
     */
    public Set<String> getKnownUsers()
    {
        return knownUsers;
    }

}
