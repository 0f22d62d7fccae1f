/*
 * Stand-in for the plugin "gwtruntime" that the server ships as plugins/gwtruntime.zip: it packages the server runtime of
 * Google Web Toolkit (gwt-servlet) for the plugins that serve GWT RPC services. In this build the runtime is the Maven
 * dependency com.google.gwt:gwt-user, so the plugin only has to exist for the plugins that name it as dependency.
 */
package com.inet.gwt.runtime;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;

/**
 * The GWT server runtime as plugin; its classes come from the class path.
 */
@PluginInfo( id = "gwtruntime", version = "2.8.2", group = "system", packages = "com.inet.gwt.runtime" )
public class GwtRuntimeServerPlugin implements ServerPlugin
{
    /**
     * The runtime registers no extensions.
     */
    @Override
    public void registerExtension( ServerPluginManager spm )
    {
        // the classes of the runtime need no registration
    }

    /**
     * The runtime needs no initialization.
     */
    @Override
    public void init( ServerPluginManager spm )
    {
        // nothing to initialize
    }

    /**
     * Nothing to reset.
     */
    @Override
    public void reset()
    {
        // nothing to reset
    }

    /**
     * Nothing to restart.
     */
    @Override
    public void restart()
    {
        // nothing to restart
    }
}
