/*
 * Describes the configuration module to the remote GUI: its texts from the plugin messages, its
 * icons by size, its colour, path and guarding permission. Access is granted by the superclass
 * check, or failing that when at least one registered ConfigPage allows access.
 */
package com.inet.report.plugins.config.server;

import com.inet.config.structure.model.ConfigPage;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.AngularModule;

import java.net.URL;
import java.util.List;

/**
 * Client Module providing the configuration page.
 */
public class ConfigModule extends AngularModule
{

    @Override
    public URL getBigIconUrl( int size )
    {
        // Picks the first bundled icon whose size is at least the requested one: 40 gives the 48
        // pixel image, and anything above 256 gives the 512 one.
        if( size <= 32 )
        {
            return getClass().getResource( "/com/inet/report/plugins/config/client/images/config_32.png" );
        }
        if( size <= 48 )
        {
            return getClass().getResource( "/com/inet/report/plugins/config/client/images/config_48.png" );
        }
        if( size <= 128 )
        {
            return getClass().getResource( "/com/inet/report/plugins/config/client/images/config_128.png" );
        }
        if( size <= 256 )
        {
            return getClass().getResource( "/com/inet/report/plugins/config/client/images/config_256.png" );
        }
        return getClass().getResource( "/com/inet/report/plugins/config/client/images/config_512.png" );
    }

    @Override
    public String getColor()
    {
        return "#992340";
    }

    @Override
    public String getDescription()
    {
        return ConfigServerPlugin.MSG.getMsg( "config.moduleDescription" );
    }

    @Override
    public String getIconUrl()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return ConfigServerPlugin.MSG.getMsg( "config.moduleName" );
    }

    @Override
    public String getPath()
    {
        // This is the same path as the servlet that ConfigServerPlugin creates, which serves this
        // module's page.
        return "/configmanager";
    }

    @Override
    public boolean isInternal()
    {
        return false;
    }

    @Override
    public Permission getRequiredPermission()
    {
        return Permission.CONFIGURATION;
    }

    @SuppressWarnings( "unchecked" )
    @Override
    public boolean isAccessAllowed()
    {
        if( super.isAccessAllowed() )
        {
            return true;
        }
        // Try some special configurations pages
        List<ConfigPage> configPages = ServerPluginManager.getInstance().get( ConfigPage.class );
        // Keeps only the pages whose own access check passes. A user who fails the superclass
        // check still reaches the module if one page remains.
        configPages.removeIf( e -> !e.isAccessAllowed() );
        return !configPages.isEmpty();
    }

    @Override
    public boolean availableInRecovery()
    {
        return true;
    }

    @Override
    public boolean blockableByVeto()
    {
        return false;
    }
}
