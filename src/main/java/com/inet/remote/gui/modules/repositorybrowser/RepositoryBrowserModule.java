/*
 * Describes the repository browser as a non-internal Angular module: its path, its name and
 * description from the plugin's message bundle, its icons and color, and the permission a user
 * needs to open it.
 */
package com.inet.remote.gui.modules.repositorybrowser;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;
import com.inet.report.repository.RepositoryServerPlugin;

import java.net.URL;

/**
 * The module for the RepositoryBrowser. This module is not internal.
 */
public class RepositoryBrowserModule extends AngularModule
{

    @Override
    public URL getBigIconUrl( int size )
    {
        // Sizes up to 32 get the 32 px image, 33 to 48 the 48 px one and anything larger the 128
        // px one, so a request for 40 yields the 48 px icon.
        if( size <= 32 )
        {
            return getClass().getResource( "/com/inet/remote/gui/angular/weblib/inet/img/repository_32.png" );
        }
        else if( size <= 48 )
        {
            return getClass().getResource( "/com/inet/remote/gui/angular/weblib/inet/img/repository_48.png" );
        }
        return getClass().getResource( "/com/inet/remote/gui/angular/weblib/inet/img/repository_128.png" );
    }

    @Override
    public String getColor()
    {
        return "#D8A720";
    }

    @Override
    public String getDescription()
    {
        return RepositoryServerPlugin.MODULE_MSG.getMsg( "gui.label.description" );
    }

    @Override
    public String getIconUrl()
    {
        return null;
    }

    @Override
    public String getName()
    {
        return RepositoryServerPlugin.MODULE_MSG.getMsg( "gui.label.moduletitle" );
    }

    @Override
    public String getPath()
    {
        return "/repositorybrowser";
    }

    @Override
    public boolean isInternal()
    {
        return false;
    }

    @Override
    public Permission getRequiredPermission()
    {
        return RepositoryServerPlugin.MODULE_REPOSITORYBROWSER;
    }

    @Override
    public boolean availableInRecovery()
    {
        // Returning false keeps this module from being offered in recovery mode.
        return false;
    }

}
