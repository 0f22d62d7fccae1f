/*
 * Builds a map of system facts for the license step, keyed by localized labels: local IP
 * addresses, processor count and public domain. In a Docker setup the IP and processor entries are
 * left out, and the domain value gets a Docker note appended instead.
 */
package com.inet.report.setupwizard.steps.license;

import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.setupwizard.basicsteps.license.SystemInformationProvider;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Map;

/**
 * Get information about the current system.
 */
public class LicenseSystemInformationProvider implements SystemInformationProvider
{
    /**
     * Supplies the localized texts used as map keys, so the keys depend on the active locale.
     */
    private static final I18nMessages messages =
        new I18nMessages( "com.inet.report.plugins.structure.i18n.ConfigStructure", LicenseSystemInformationProvider.class );

    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, String> getSystemInformations()
    {
        // A HashMap, so the order in which entries are iterated is not fixed.
        Map<String, String> result = new HashMap<>();
        //If app runs in a docker setup the tables should not show any ip or processors
        boolean isdocker = CoreSystemStructureProvider.isDocker();
        
        
        
        
        // get the local (not public) ip address

        StringBuilder ips = new StringBuilder();
        for( InetAddress addr : ConfigurationManager.getInstance().getAvailableIPAddresses() )
        {
            // Adds a separator before every address but the first: two addresses give "a, b", and
            // no addresses give an empty string.
            if( ips.length() > 0 )
            {
                ips.append( ", " );
            }
            ips.append( addr.getHostAddress() );
        }
        
        String domain = CoreSystemStructureProvider.getPublicDomain();

        if(!isdocker)
        	{
		        result.put( messages.getMsg( "license.systeminfo.ips" ), ips.toString() );
		        result.put( messages.getMsg( "license.systeminfo.processors" ),
		                    String.valueOf( Runtime.getRuntime().availableProcessors() ) );
        	}else {domain=domain+" ("+CoreSystemStructureProvider.getMessageFromIsDockerMethod()+")";}
        
        // Added in both branches, so the domain is the only entry a Docker setup returns.
        result.put( messages.getMsg( "license.systeminfo.domain" ), domain);

        return result;
    }

}
