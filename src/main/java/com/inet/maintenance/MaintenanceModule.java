package com.inet.maintenance;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;

import java.net.URL;

/**
 * The module of the maintenance center in the module menu: its page lists the registered caches with their actions.
 */
public class MaintenanceModule extends AngularModule
{
    @Override
    public String getName()
    {
        return "Maintenance";
    }

    @Override
    public String getPath()
    {
        return "/maintenance";
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public URL getBigIconUrl( int size )
    {
        return null;
    }

    @Override
    public String getColor()
    {
        return null;
    }

    @Override
    public boolean isInternal()
    {
        return false;
    }

    @Override
    public Permission getRequiredPermission()
    {
        // the maintenance help of the reporting plugins asks for the same permission
        return Permission.CONFIGURATION;
    }
}
