/*
 * Builds a plain-text support report for license requests and returns it as a UTF-8 download named
 * support-information.txt. The report starts with the application name, version, support contact,
 * the configured server URL and the request's Host header. It then lists the local host names,
 * detected IP addresses, known FQDNs and DNS servers, one per tab-indented line. A note follows
 * when a container environment is detected, and the trial license URL comes last. Everything is
 * collected in one StringBuilder and encoded only at the end.
 */
package com.inet.report.plugins.config.server.handler;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigKeyParser;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.core.CoreSystemStructureProvider;
import com.inet.lib.util.NetworkFunctions;
import com.inet.plugin.ApplicationDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.DownloadServiceMethod;
import com.inet.shared.servlet.ServletUtils;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * The ActionHandler to send all available support information of the sever to the client.
 */
public class SupportInfoHandler extends DownloadServiceMethod<Void>
{

    @Override
    public byte[] invokeDownload( HttpServletRequest request, HttpServletResponse response, Void inputObject )
        throws IOException
    {
        ApplicationDescription applicationDescription =
            ServerPluginManager.getInstance().getSingleInstance( ApplicationDescription.class );

        // 1024 is only the starting capacity, and the builder grows for longer reports.
        StringBuilder result = new StringBuilder( 1024 );
        result.append( "Trial license request information\n" );
        result.append( "=================================\n\n" );

        result.append( "Application: " ).append( applicationDescription.getApplicationName() ).append( "\n" );
        result.append( "Version: " ).append( applicationDescription.getVersion() ).append( "\n" );
        result.append( "Support Contact: " ).append( applicationDescription.getDefaultSupportAddress() ).append( "\n" );
        // The current server URL setting is cast to String, and a null value is appended as
        // "null".
        result.append( "External Visible URL: " ).append( (String)ConfigKey.SERVER_URL.getCurrent() ).append( "\n" );
        // The Host header shows the host name the client used, and it reads "null" when the header
        // is absent.
        result.append( "HTTP host parameter: " ).append( request.getHeader( "host" ) ).append( "\n\n" );
        result.append( "Hostname:\n" );
        // Both the plain and the canonical local host name are listed, each on its own
        // tab-indented line.
        result.append( '\t' ).append( NetworkFunctions.getLocalHostName() ).append( '\n' );
        result.append( '\t' ).append( NetworkFunctions.getCanonicalLocalHostName() ).append( "\n\n" );
        // Addresses come from the configuration manager and are written one per line in the order
        // returned.
        InetAddress[] detectedIpAddresses = ConfigurationManager.getInstance().getAvailableIPAddresses();
        result.append( "Detected IP Addresses:\n" );
        for( InetAddress address : detectedIpAddresses )
        {
            result.append( '\t' ).append( address.getHostAddress() ).append( '\n' );
        }
        result.append( '\n' );
        result.append( "Detected FQDNs for a Site / Private Cloud license:\n" );
        // The raw sets are cast to sets of strings so the loop can read each element as text,
        // which expects every element to be a String.
        for( String fqdn : (Set<String>)(Set)ConfigKeyParser.getKnownFQDNs() )
        {
            result.append( '\t' ).append( fqdn ).append( '\n' );
        }
        result.append( '\n' );
        result.append( "DNS servers:\n" );
        for( String dnsServer : (Set<String>)(Set)NetworkFunctions.getDnsServers() )
        {
            result.append( '\t' ).append( dnsServer ).append( '\n' );
        }
        result.append( '\n' );
        // The container section appears only when a container environment is detected, and it
        // shows the message the detection returns.
        if( CoreSystemStructureProvider.isDocker() )
        {
            result.append( "Virtual Environment detected: " ).append( CoreSystemStructureProvider.getMessageFromIsDockerMethod() ).append( "\n\n" );
        }
        result.append( "Trial license URL: " ).append( applicationDescription.getTrialLicenseBrowserURL() ).append( "\n\n" );

        // The file name header is set before the bytes are returned for the download.
        ServletUtils.setContentDisposition( response, "support-information.txt", false );
        // The text is encoded as UTF-8 to match the charset declared by getMimeType.
        return result.toString().getBytes( StandardCharsets.UTF_8 );
    }

    @Override
    public String getMimeType()
    {
        return "text/plain; charset=utf-8";
    }

    @Override
    public String getMethodName()
    {
        return "license_support_info";
    }

    @Override
    public short getMethodType()
    {
        return 2;
    }

}
