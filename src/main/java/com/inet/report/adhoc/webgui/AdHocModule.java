/*
 * Describes the ad hoc web application module: localized name and description, the /adhoc path, a
 * size-matched icon, a color, and the permission required to use it. When the class loads, its
 * static fields add two permissions in the reports category. The static block then registers the
 * service permission under the extra name interface_adhoc. getRequiredPermission hands back that
 * same service permission.
 */
package com.inet.report.adhoc.webgui;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.permissions.SystemPermissionManager;
import com.inet.remote.gui.AngularModule;
import com.inet.report.adhoc.AdHocServerPlugin;
import com.inet.report.adhoc.structure.AdHocConfigPage;

import java.net.URL;

import javax.annotation.Nonnull;

/**
 * This is the UI Module for the ad hoc reporting
 */
public class AdHocModule extends AngularModule
{
    /**
     * The permission to use the ad hoc service
     */
    @Nonnull
    public static final Permission servicePermission =
            SystemPermissionManager.add( "adhoc_service", "reports",
                                              null, 5300, false, AdHocServerPlugin.class );

    /**
     * The permission to open a remote datasource
     */
    @Nonnull
    public static final Permission remoteDataSourcesPermission =
            SystemPermissionManager.add( "interface_remotedatasources", "reports",
                                              null, 5400, false, AdHocServerPlugin.class );

    static
    {
        // Static initializers run in source order, so both permission fields are already assigned
        // when this runs.
        SystemPermissionChecker.registerSharedPermission( "interface_adhoc", servicePermission );
    }

    @Override
    public String getName()
    {
        return AdHocConfigPage.messages.getMsg( "plugin.id" );
    }

    @Override
    public String getPath()
    {
        // Same path that AdHocServlet passes to its superclass constructor.
        return "/adhoc";
    }

    @Override
    public String getDescription()
    {
        return AdHocConfigPage.messages.getMsg( "plugin.description" );
    }

    @Override
    public URL getBigIconUrl( int size )
    {
        // Rounds the requested size up to the next available icon size. For example, 40 becomes 48
        // and 200 becomes 256. Anything above 256 becomes 512, and zero or negative sizes fall
        // into the 32 branch.
        int targetSize;
        // get the next bigger icons.
        if( size <= 32 )
        {
            targetSize = 32;
        }
        else if( size <= 48 )
        {
            targetSize = 48;
        }
        else if( size <= 128 )
        {
            targetSize = 128;
        }
        else if( size <= 256 )
        {
            targetSize = 256;
        }
        else
        {
            targetSize = 512;
        }
        // Builds names such as adhoc_48.png; getResource returns null if that file is not on the
        // classpath.
        return getClass().getResource( "/com/inet/report/adhoc/server/images/adhoc_" + targetSize + ".png" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isInternal()
    {
        return false;
    }

    @Override
    public Permission getRequiredPermission()
    {
        // Same object registered under interface_adhoc in the static block.
        return servicePermission;
    }

    @Override
    public String getColor()
    {
        return "#238199";
    }
}
