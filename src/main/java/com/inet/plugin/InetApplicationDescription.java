/*
 * Supplies fixed application metadata to the plugin system: a constant version, the application
 * name, default port 80 and remote GUI settings. getRemoteGuiInformation builds a new
 * RemoteGuiInformation on every call, combining a module priority list with a logo from getLogoURL
 * and a favicon. Both images are resolved as classpath resources through
 * CoreSystemStructureProvider's class loader.
 */
package com.inet.plugin;

import com.inet.config.ModulePriority;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.shared.utils.Version;

import java.net.URL;
import java.util.ArrayList;

/**
 * Application description for i-net Enterprise.
 */
public class InetApplicationDescription implements ApplicationDescription
{
    /**
     * Parsed once per instance, so every getVersion call returns this same object.
     */
    private final Version version = new Version( "22.10.584 (2023-10-27)" );

    @Override
    public Version getVersion()
    {
        return version;
    }

    @Override
    public String getApplicationName()
    {
        return "i-net Enterprise";
    }

    @Override
    public int getDefaultPort()
    {
        return 80;
    }

    @Override
    public RemoteGuiInformation getRemoteGuiInformation()
    {
        // A new priority object and list are built on each call, so callers never share or alter
        // one another's settings.
        ModulePriority modulePriority = new ModulePriority();
        ArrayList<String> priorityModules = new ArrayList<String>();
        {
            // The paths are handed to ModulePriority in exactly this insertion order.
            priorityModules.add( "/licensetool" );
            priorityModules.add( "/cowork" );
            priorityModules.add( "/testmonitor" );
            priorityModules.add( "/repo" );
            priorityModules.add( "/store" );
            priorityModules.add( "/pluginstoremanagement" );
        }
        modulePriority.setPriorityModules( priorityModules );
        RemoteGuiInformation info = new RemoteGuiInformation( modulePriority );
        // The size 96 has no effect, because getLogoURL returns the same resource for any size.
        info.setLogoURL( getLogoURL( 96 ) );
        info.setFaviconURL( CoreSystemStructureProvider.class.getResource( "/com/inet/plugin/image/enterprise.ico" ) );
        return info;
    }

    @Override
    public URL getLogoURL( int widthHeight )
    {
        // widthHeight is ignored, so every requested size resolves to this single image.
        return CoreSystemStructureProvider.class.getResource( "/com/inet/plugin/image/enterprise_48.png" );
    }

    @Override
    public String getDefaultSupportAddress()
    {
        // No default support address is defined, so callers receive null.
        return null;
    }

    /**
     * Adds nothing and leaves the given URL builder unchanged.
     */
    @Override
    public void appendTrialLicenseParameters( StringBuilder url, ConfigStructureSettings settings )
    {
    }

}
