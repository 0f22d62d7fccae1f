package com.inet.shared.statistics;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;

import java.net.URL;

/**
 * The module of the statistics in the module menu: its page lists the registered entries with the data of their containers.
 */
public class StatisticsModule extends AngularModule
{
    @Override
    public String getName()
    {
        return "Statistics";
    }

    @Override
    public String getPath()
    {
        return "/statistics";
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
        return StatisticsServerPlugin.PERMISSION_STATISTICS;
    }
}
