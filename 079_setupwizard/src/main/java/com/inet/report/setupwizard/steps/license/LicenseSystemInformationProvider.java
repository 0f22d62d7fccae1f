/*
 * Builds the localized label-to-value map of system details shown in the license step. Outside
 * Docker it reports every available IP address, the processor count and the public domain; inside
 * Docker it reports only the domain, with the Docker message appended.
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
 *  The {@code LicenseSystemInformationProvider} is used to determine the system informations shown in the license step
 */
public class LicenseSystemInformationProvider implements SystemInformationProvider
{

    /**
     * Labels come from the shared config structure bundle, not from this plugin's own
     * translations.
     */
    private static final I18nMessages MESSAGES = new I18nMessages( "com/inet/report/plugins/structure/i18n/ConfigStructure", LicenseSystemInformationProvider.class );

    @Override
    public Map<String, String> getSystemInformations()
    {
        Map<String, String> sysinfo = new HashMap<>();
        boolean isDocker = CoreSystemStructureProvider.isDocker();
        InetAddress[] ips = ConfigurationManager.getInstance().getAvailableIPAddresses();
        StringBuilder sb = new StringBuilder();
        for( InetAddress ipAddress : ips )
        {
            // Adds a separator before every address except the first, so two addresses print as
            // "a, b"; an empty array gives an empty string.
            if( sb.length() > 0 )
            {
                sb.append( ", " );
            }
            sb.append( ipAddress.getHostAddress() );
        }
        String domain = CoreSystemStructureProvider.getPublicDomain();
        // The IP list is built in both cases but only stored outside Docker, along with the
        // processor count.
        if( !isDocker )
        {
            sysinfo.put( MESSAGES.getMsg( "license.systeminfo.ips" ), sb.toString() );
            sysinfo.put( MESSAGES.getMsg( "license.systeminfo.processors" ),
                String.valueOf( Runtime.getRuntime().availableProcessors() ) );
        }
        else
        {
            // In Docker the domain becomes, for example, "host (message)", where the message is
            // the text returned by getMessageFromIsDockerMethod.
            domain += " (" + CoreSystemStructureProvider.getMessageFromIsDockerMethod() + ")";
        }
        sysinfo.put( MESSAGES.getMsg( "license.systeminfo.domain" ), domain );
        return sysinfo;
    }
}
