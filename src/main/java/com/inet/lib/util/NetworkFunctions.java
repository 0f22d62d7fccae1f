package com.inet.lib.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.InitialDirContext;

import javax.annotation.Nonnull;

/**
 * Small helper for network without external dependencies
 */
public class NetworkFunctions {

    /**
     * Get local host name without throwing ugly exceptions.
     *
     * @return name if it is available or "localhost"
     */
    public static String getLocalHostName() {
        try {
            // Resolution can fail when the host's own name has no address mapping; the exception
            // message often still carries the name.
            return InetAddress.getLocalHost().getHostName();
        } catch( UnknownHostException ex ) {
            ex.printStackTrace( System.err );
            return getLocalHostNameFromMessage( ex );
        }
    }

    /**
     * Get the fully qualified name of the local host without throwing ugly exceptions.
     *
     * @return the canonical name if it is available, else the plain host name or "localhost"
     */
    public static String getCanonicalLocalHostName() {
        try {
            return InetAddress.getLocalHost().getCanonicalHostName();
        } catch( UnknownHostException ex ) {
            return getLocalHostNameFromMessage( ex );
        }
    }

    /**
     * Get the DNS servers that this machine asks: the servers the Java DNS provider reads from the system
     * configuration, else the name servers of /etc/resolv.conf.
     *
     * @return the addresses of the servers, empty if none are known
     */
    @Nonnull
    public static Set<String> getDnsServers() {
        Set<String> servers = new LinkedHashSet<>();
        Hashtable<String, String> env = new Hashtable<>();
        env.put( Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.dns.DnsContextFactory" );
        try {
            InitialDirContext context = new InitialDirContext( env );
            try {
                Object urls = context.getEnvironment().get( Context.PROVIDER_URL );
                if( urls != null ) {
                    // "dns://192.168.0.1 dns://10.0.0.1/example.com"
                    for( String url : urls.toString().split( "\\s+" ) ) {
                        String host = url.isEmpty() ? null : URI.create( url ).getHost();
                        if( host != null ) {
                            servers.add( host.startsWith( "[" ) ? host.substring( 1, host.length() - 1 ) : host );
                        }
                    }
                }
            } finally {
                context.close();
            }
        } catch( NamingException | IllegalArgumentException ex ) {
            // no DNS provider: read the system file below
        }
        Path resolvConf = Paths.get( "/etc/resolv.conf" );
        if( servers.isEmpty() && Files.isReadable( resolvConf ) ) {
            try {
                for( String line : Files.readAllLines( resolvConf, StandardCharsets.UTF_8 ) ) {
                    String[] parts = line.trim().split( "\\s+" );
                    if( parts.length >= 2 && "nameserver".equals( parts[0] ) ) {
                        servers.add( parts[1] );
                    }
                }
            } catch( IOException ex ) {
                // unreadable: no servers known
            }
        }
        return servers;
    }

    /**
     * Try to deduce the host name from an exception.
     * <br>
     * In case of a general error of processing the problem can still be, that name resolution failed and therefore
     * processing is not possible, but we throw a general error. Therefore we first try to extract the name from
     * the exception. And if it fails we use default "localhost".
     *
     * @param ex the exception that was thrown
     * @return the localhost name or a default name.
     */
    private static String getLocalHostNameFromMessage( @Nonnull UnknownHostException ex ) {
        String msg = ex.getMessage();
        if( msg != null ) {
            int idx;
            if( ( idx = msg.indexOf( ':' ) ) > 0 ) {
                // A message like "myhost: Name or service not known" gives "myhost"; an index of 0
                // is not cut, so a leading colon keeps the whole text.
                msg = msg.substring( 0, idx );
            }
            // A remaining space means the text is prose rather than a host name, so the default is
            // used.
            if( !StringFunctions.isEmpty( msg ) && msg.indexOf( ' ' ) < 0 ) {
                return msg;
            }
        }
        // Also reached when the message is null or empty.
        return "localhost";
    }

}
