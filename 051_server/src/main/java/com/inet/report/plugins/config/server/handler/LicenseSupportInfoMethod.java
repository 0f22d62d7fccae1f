/*
 * Produces a plain-text download named support-information.txt with details for a trial license
 * request: application name, version and support contact, the configured server URL, the request's
 * host header and URL, local host names, detected IP addresses, FQDNs, DNS servers, a note when
 * Docker is detected, and the trial license URL. invokeDownload passes the request to
 * buildSupportInfo, which writes the text into one builder, sets the download file name on the
 * response and returns the text as UTF-8 bytes. Those bytes match the charset that getMimeType
 * declares.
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

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Support information for a trial license request.
 */
public class LicenseSupportInfoMethod extends DownloadServiceMethod<Void>
{

    public byte[] buildSupportInfo(HttpServletRequest request, HttpServletResponse response, Void r) throws IOException
    {
        ApplicationDescription description =
                (ApplicationDescription)ServerPluginManager.getInstance()
                                                           .getSingleInstance( ApplicationDescription.class );

        // 1024 is only the starting capacity; the builder grows as the lists of addresses and
        // servers get longer.
        StringBuilder sb = new StringBuilder( 1024 );

        sb.append( "Trial license request information\n" );
        sb.append( "=================================\n\n" );
        sb.append( "Application: " ).append( description.getApplicationName() ).append( "\n" );
        sb.append( "Version: " ).append( description.getVersion() ).append( "\n" );
        sb.append( "Support Contact: " ).append( description.getDefaultSupportAddress() ).append( "\n" );
        sb.append( "External Visible URL: " ).append( (String)ConfigKey.SERVER_URL.getCurrent() ).append( "\n" );
        // If the request has no host header, StringBuilder appends the literal text "null".
        sb.append( "HTTP host parameter: " ).append( request.getHeader( "host" ) ).append( "\n" );
        sb.append( "\n" );
        sb.append( "HTTP Request URL: ").append( request.getRequestURL() ).append( "\n");
        sb.append( "\n" );
        sb.append( "Hostname:\n" );
        sb.append( '\t' ).append( NetworkFunctions.getLocalHostName() ).append( '\n' );
        sb.append( '\t' ).append( NetworkFunctions.getCanonicalLocalHostName() ).append( "\n\n" );

        InetAddress[] ips = ConfigurationManager.getInstance().getAvailableIPAddresses();
        sb.append( "Detected IP Addresses:\n" );
        for( InetAddress address : ips )
        {
            sb.append( '\t' ).append(address.getHostAddress()).append('\n');
        }
        sb.append( '\n' );
        sb.append( "Detected FQDNs for a Site / Private Cloud license:\n" );
        // The double cast through the raw Set treats the returned elements as strings; an element
        // of another type would fail with a ClassCastException inside the loop.
        for( String fqdn : (Set<String>)(Set)ConfigKeyParser.getKnownFQDNs() )
        {
            sb.append( '\t' ).append(fqdn).append('\n');
        }
        sb.append( '\n' );
        sb.append( "DNS servers:\n" );
        for( String server : (Set<String>)(Set)NetworkFunctions.getDnsServers() )
        {
            sb.append( '\t' ).append( server ).append('\n');
        }
        sb.append( '\n' );
        // The virtual-environment line appears only when Docker is detected, so reports from other
        // hosts contain no such section.
        if(CoreSystemStructureProvider.isDocker())
        {
            sb.append( "Virtual Environment detected: " ).append(CoreSystemStructureProvider.getMessageFromIsDockerMethod()).append( "\n\n" );
        }

        sb.append( "Trial license URL: ").append( description.getTrialLicenseBrowserURL() ).append("\n\n");

        // The file name is set on the response here, before the bytes are returned to the caller.
        ServletUtils.setContentDisposition( response, "support-information.txt", false );

        // The bytes are encoded as UTF-8 to agree with the charset declared in getMimeType.
        return sb.toString().getBytes( StandardCharsets.UTF_8);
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

    @Override
    public String getMimeType()
    {
        return "text/plain; charset=utf-8";
    }

    @Override
    public byte[] invokeDownload( HttpServletRequest request, HttpServletResponse response, Void data ) throws IOException
    {
        return buildSupportInfo( request, response, (Void)data );
    }
}
