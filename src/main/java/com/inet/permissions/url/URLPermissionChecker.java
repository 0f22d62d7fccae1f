/*
 * Decides whether a report URL may be loaded, and throws AccessDeniedException when no rule admits
 * it. checkReportLocation passes every URL when the repository check is switched off. Otherwise it
 * asks each plugin checker first, turns a jar URL into the URL of its archive, and accepts file,
 * persistence, jndi or local-host URLs when their config flags allow them. Any other URL must lie
 * under one of the configured repository entries. The lazily built static set of local names is
 * shared by checkReportLocation and isLocalHost.
 */
package com.inet.permissions.url;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.BaseErrorCode;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.NetworkFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;

import java.io.File;
import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.JarURLConnection;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.SuppressFBWarnings;

/**
 * Checks the given URL
 *
 */
@InternalApi
public class URLPermissionChecker {
    /** all registered plugin permission checkers */
    private static final List<PluginPermissionChecker> checkers = ServerPluginManager.getInstance().get( PluginPermissionChecker.class );

    /**
     * Lowercase host names and addresses that count as local. It stays null until initLocalHosts
     * fills it on first use.
     */
    private static HashSet<String> localHosts;

    private static final ConfigValue<Boolean> repositoryEnabled =
        new ConfigValue<Boolean>( ConfigKey.REPOSITORY_ENABLED );

    private static final ConfigValue<Boolean> fileLocationEnabled =
        new ConfigValue<Boolean>( ConfigKey.FILELOCATION_ENABLED );

    private static final ConfigValue<Boolean> jndiLocationEnabled =
        new ConfigValue<Boolean>( ConfigKey.JNDILOCATION_ENABLED );

    private static final ConfigValue<Boolean> localhostEnabled =
        new ConfigValue<Boolean>( ConfigKey.LOCALHOST_ENABLED );

    private static final ConfigValue<String[]> repositories = new ConfigValue<String[]>( ConfigKey.REPOSITORY )
    {
        @Override
        protected String[] convert( @Nonnull String strValue ) throws IllegalArgumentException
        {
            if( strValue.length() > 0 )
            {
                return strValue.split( "[;,]" );
            }
            else
            {
                return new String[0];
            }
        }
    };

    /**
     * Runs its body only while localHosts is null. The set is assigned before any lookup, so if a
     * lookup fails, the error is logged and the names added so far are kept without a later retry.
     */
    private static void initLocalHosts()
    {
        if( localHosts == null )
        {
            try
            {
                localHosts = new HashSet<String>();
                localHosts.add( "localhost" );
                localHosts.add( "127.0.0.1" );
                localHosts.add( "127.0.1.1" );
                localHosts.add( "0:0:0:0:0:0:0:1" );
                localHosts.add( "[0:0:0:0:0:0:0:1]" );

                String localHostName = NetworkFunctions.getLocalHostName();
                localHosts.add( localHostName.toLowerCase() );
                for( InetAddress address : InetAddress.getAllByName( localHostName ) )
                {
                    String s = address.getHostAddress().toLowerCase();
                    localHosts.add( s );

                    if( address instanceof Inet6Address )
                    {
                        // Strips the IPv6 zone suffix, e.g. "fe80:0:0:0:0:0:0:1%eth0" becomes
                        // "fe80:0:0:0:0:0:0:1". The bracketed form is added because URL.getHost
                        // returns IPv6 literals in brackets.
                        int lastIndexOf = s.lastIndexOf( "%" );
                        if( lastIndexOf > 0 )
                        {
                            s = s.substring( 0, lastIndexOf );
                        }
                        localHosts.add( s );
                        // Ipv6 have more formats
                        localHosts.add( "[" + s + "]" );
                    }
                    // getHostName may do a reverse lookup, so the resolved name is added as well.
                    localHosts.add( address.getHostName().toLowerCase() );
                }
            }
            catch( Exception e )
            {
                LogManager.getApplicationLogger().error( e );
            }
        }
    }

    /**
     * Check if the given URL is on a allowed resource folder.
     *
     * @param url to check
     * @throws AccessDeniedException if the location is not allowed
     */
    @SuppressFBWarnings(value = { "URLCONNECTION_SSRF_FD", "PATH_TRAVERSAL_IN" }, justification = "This is the security check")
    public static void checkReportLocation( URL url ) throws AccessDeniedException
    {
        // When the repository check is off, every URL is admitted.
        if( !repositoryEnabled.get() )
        {
            return; // checks are disabled
        }

        // test the access with all registered PluginPermissionCheckers
        for( PluginPermissionChecker checker : checkers )
        {
            // The first plugin checker that returns true admits the URL, and all later tests are
            // skipped.
            if( checker.checkReportLocation( url ) )
            {
                return;
            }
        }

        // test for file
        initLocalHosts();
        try
        {
            // For a jar URL, the remaining tests run on the archive URL, e.g.
            // "jar:file:/r/a.jar!/x.rpt" is checked as "file:/r/a.jar". If opening the connection
            // fails, the failure is only logged and the original URL is checked.
            URLConnection connection = url.openConnection();
            if( connection instanceof JarURLConnection )
            {
                url = ( ( JarURLConnection )connection ).getJarFileURL();
            }
        }
        catch( Throwable e )
        {
            LogManager.getApplicationLogger().error( e.getMessage() + "- while checking Report Location of " + url );
            LogManager.getApplicationLogger().error( e );
        }
        final String protocol = url.getProtocol();
        // The "persistence" protocol counts as a file for both the file flag and the "file:"
        // repository entries.
        final boolean isFile = protocol.equals( "file" ) || protocol.equals( "persistence" );
        if( fileLocationEnabled.get() && isFile )
        {
            return; // local files are enabled
        }
        if( jndiLocationEnabled.get() && protocol.equals( "jndi" ) )
        {
            return; // jndi objects are enabled
        }
        // A file URL usually has an empty host, which isLocalHost rejects.
        if( localhostEnabled.get() && isLocalHost( url.getHost() ) )
        {
            return; // localhost is enabled
        }

        // check the registered paths
        final String[] repositories = URLPermissionChecker.repositories.get();
        if( repositories.length > 0 )
        {
            final String path = url.toString();
            final int len = repositories.length;
            for( int i = 0; i < len; i++ )
            {
                try
                {
                    final String repositoryPath = repositories[i];
                    // check if the repository path is a file
                    if( isFile && repositoryPath.startsWith( "file:" ) )
                    {
                        // substring(5) drops the "file:" prefix. A file entry never goes on to the
                        // prefix test, even when it does not match.
                        if( isInDirectory( new File( EncodingFunctions.decodeUrlPath( url.getFile() ) ), new File( repositoryPath.substring( 5 ) ) ) )
                        {
                            return;
                        }
                        continue;
                    }
                    // Any other entry is a path prefix of the normalized URL string, case
                    // sensitive.
                    if( isPrefixPath( url.toURI().normalize().toString(), repositoryPath ) )
                    {
                        return;
                    }
                }
                catch( IOException | URISyntaxException ex )
                {
                    // A failing canonical path or URI conversion skips only this entry, and the
                    // loop goes on.
                    LogManager.getApplicationLogger().error( ex );
                }
            }
            // try the URL again without the user info
            if( url.getUserInfo() != null )
            {
                try
                {
                    int offset = path.indexOf( url.getUserInfo() );
                    checkReportLocation( new URL(
                        path.substring( 0, offset ) + path.substring( offset + url.getUserInfo().length() + 1 ) ) );
                    return;
                }
                catch( MalformedURLException ex )
                {
                    LogManager.getApplicationLogger().error( ex );
                }
            }
        }
        if( LogManager.getApplicationLogger().isDebug() )
        {
            LogManager.getApplicationLogger().debug( "Report location invalid!" );
        }
        // Reached when no rule admitted the URL, including when no repositories are configured.
        throw new AccessDeniedException( BaseErrorCode.IllegalPath, url );
    }

    /**
     * Check if the given file is inside the other directory.
     * <p>
     *
     * @param file The file to test.
     * @param directory The root directory.
     * @return True if the file is in the directory.
     * @throws IOException If a canonical path could not obtained.
     */
    static boolean isInDirectory( File file, File directory ) throws IOException
    {
        // Canonical paths resolve ".." and symbolic links before comparing. The added separator
        // keeps "/r/rep" from admitting "/r/reports/x". The directory itself does not count as
        // inside.
        String filePath = file.getCanonicalPath();
        String directoryPath = directory.getCanonicalPath();
        if( !directoryPath.endsWith( File.separator ) )
        {
            directoryPath = directoryPath + File.separator;
        }
        return filePath.startsWith( directoryPath );
    }

    private static boolean isPrefixPath( String location, String prefix )
    {
        return location.startsWith( prefix )
            && ( prefix.endsWith( "/" ) || location.length() == prefix.length() || location.charAt( prefix.length() ) == '/' );
    }

    /**
     * @param host the host name or address to test
     * @return true, if the host is identified as a local host
     */
    public static boolean isLocalHost( String host )
    {
        // Comparison is case-insensitive against the lowercase set, and an empty host always
        // returns false.
        initLocalHosts();
        host = host.toLowerCase();
        return !StringFunctions.isEmpty( host ) && localHosts.contains( host );
    }

}
