package com.inet.remote.gui;

/**
 * A factory to create a remote-module (IModule).
 */
public interface RemoteModuleFactory
{

    /**
     * Creates the remote-module.
     * 
     * @return the module
     */
    public IModule getRemoteModule();

}
