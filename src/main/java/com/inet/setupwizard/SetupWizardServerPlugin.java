package com.inet.setupwizard;

import com.inet.plugin.PluginInfo;
import com.inet.plugin.ServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManagerListener;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.setupwizard.api.SetupStep;
import com.inet.setupwizard.api.SetupStepsRunner;

/**
 * The plugin of the setup: the other plugins register their {@link SetupStep}s; when all plugins are
 * initialized, the pending steps are executed in the order of their priority.
 */
@PluginInfo( id = "setupwizard", packages = "com.inet.setupwizard", group = "system", version = "1.0.0" )
public class SetupWizardServerPlugin implements ServerPlugin
{
    private final SetupStepsRunner runner = new SetupStepsRunner();

    @Override
    public void registerExtension( ServerPluginManager manager )
    {
        manager.register( ServerPluginManagerListener.class, new ServerPluginManagerListener()
        {
            @Override
            public void initFinished()
            {
                // the steps may wait for other parts of the server, which start after the plugins
                Thread thread = new Thread( () -> {
                    try
                    {
                        runner.run( manager );
                    }
                    catch( Throwable th )
                    {
                        SetupLogger.LOGGER.error( "[Setup] The setup failed", th );
                    }
                }, "Setup" );
                thread.start();
            }
        } );
    }

    @Override
    public void init( ServerPluginManager manager )
    {
        // the steps are executed when all plugins are initialized
    }

    @Override
    public void reset()
    {
        // nothing to reset
    }

    @Override
    public void restart()
    {
        // the setup runs once per start of the plugins
    }
}
