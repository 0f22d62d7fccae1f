package com.inet.plugin;

/**
 * This object can influence the first connect between a client and the server.
 */
public interface PluginClientConnect
{

    /**
     * Returns the first message for each session connection after a session was established.
     * 
     * @param bundleId the id of the bundle
     * @return a list of arguments 
     */
    String[] getMessageForSession( int bundleId );


}
