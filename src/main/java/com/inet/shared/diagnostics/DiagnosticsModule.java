/*
 * Supplies the diagnostics entry of the web GUI module menu. It has a fixed name and path and no
 * description, icon or colour of its own, and the diagnostics permission is what opening it
 * requires.
 */
package com.inet.shared.diagnostics;

import com.inet.permissions.Permission;
import com.inet.remote.gui.AngularModule;

import java.net.URL;

/**
 * The module of the diagnostics in the module menu: its page lists the registered widgets and benchmarks.
 */
public class DiagnosticsModule extends AngularModule
{
    @Override
    public String getName()
    {
        return "Diagnostics";
    }

    @Override
    public String getPath()
    {
        // DiagnosticsServerPlugin hands this path to the DiagnosticsServlet constructor, so the
        // page and its service methods live under it.
        return "/diagnostics";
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
        return DiagnosticsServerPlugin.PERMISSION_DIAGNOSTICS;
    }
}
