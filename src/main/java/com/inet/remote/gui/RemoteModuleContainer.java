package com.inet.remote.gui;

import java.util.HashSet;
import java.util.Set;

/**
 * A container for additional remote-modules.
 */
public class RemoteModuleContainer
{

    /**
     * A HashSet, so a factory that is equal to one already present is not added twice.
     */
    private Set<RemoteModuleFactory> remoteModules;

    /**
     * Creates a new RemoteModuleContainer.
     */
    public RemoteModuleContainer()
    {
        remoteModules = new HashSet<RemoteModuleFactory>();
    }

    /**
     * Add a new (GWT-)module from an {@link RemoteModuleFactory}.
     * 
     * @param remoteModuleFactory the factory to create a remote-gui for this module
     */
    public void addModuleFactory(RemoteModuleFactory remoteModuleFactory)
    {
        remoteModules.add(remoteModuleFactory);
    }

    /**
     * Remove a (GWT-)module from an {@link RemoteModuleFactory}.
     * 
     * @param remoteModuleFactory the factory to remove
     */
    public void removeModuleFactory(RemoteModuleFactory remoteModuleFactory)
    {
        remoteModules.remove(remoteModuleFactory);
    }

    /**
     * @return the modules
     */
    public Set<RemoteModuleFactory> getRemoteModules()
    {
        // The live set is returned, so callers see later additions and removals.
        return remoteModules;
    }

}
