/*
 * Decides whether a report URL may be loaded, throwing PermissionException when the access
 * properties forbid it. Checks run only when repository.enabled is true. The URL then passes if
 * its protocol is file, jndi or repo and that protocol's toggle is on (each defaults to true), if
 * localhost.enabled is true and its host is a local name or address, or if it lies under one of
 * the semicolon-separated repository entries. Local host names and addresses are gathered by init
 * into static fields and reused on later calls.
 */
package com.inet.report.permissions;

import com.inet.report.BaseUtils;
import com.inet.report.i18n.ErrorCode;
import com.inet.lib.util.EncodingFunctions;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;

/**
 * This class is used to evaluate if the given report location is valid
 * according to the access properties.
 */
public class ReportLocationChecker
{
    /**
     * Lower-case host names treated as this machine; filled by init together with localAddresses.
     */
    private static ArrayList<String> localHostNames;

    private static InetAddress[] localAddresses;

    private static final String URL_DELIMETER = ";";

    private static void init()
    {
        // Runs when either field is still null; if resolving the local host fails, localAddresses
        // stays null and the next call rebuilds both from scratch.
        if ( ( localHostNames == null ) || ( localAddresses == null ) )
        {
            try
            {
                localHostNames = new ArrayList<String>();
                localHostNames.add( "localhost" );
                localHostNames.add( "127.0.0.1" );
                localHostNames.add( "127.0.1.1" );

                String fullHostName = InetAddress.getLocalHost().getHostName();

                localHostNames.add( fullHostName.toLowerCase() );

                localAddresses = java.net.InetAddress.getAllByName( fullHostName );
            }
            catch( Exception e )
            {
                BaseUtils.error( e );
            }
        }
    }

    /**
     * Check if the report location is valid
     * 
     * @param path the url to the report
     * @param accessProperties the properties contain the report locations
     * @throws PermissionException if the report location is not allowed
     */
    public static void checkLocation( URL path, Properties accessProperties )
        throws PermissionException
    {
        // With the repository check disabled, which is the default, every location is accepted.
        if( Boolean.parseBoolean( accessProperties.getProperty( "repository.enabled", "false" ) ) )
        {
            if( BaseUtils.isParanoid() ) BaseUtils.paranoid( "Checking report location..." );

            ReportLocationChecker.init();

            // An enabled protocol toggle accepts that protocol at once; with a toggle off, such
            // URLs go on to the localhost and repository checks.
            boolean isLocalFile = path.getProtocol().equals( "file" );
            if( Boolean.parseBoolean( accessProperties.getProperty( "filelocation.enabled", "true" ) ) )
            {
                if( BaseUtils.isParanoid() ) BaseUtils.paranoid( "Checking file location..." );
                if( isLocalFile ) return;
            }
            if( Boolean.parseBoolean( accessProperties.getProperty( "jndilocation.enabled", "true" ) ) )
            {
                if( BaseUtils.isParanoid() ) BaseUtils.paranoid( "Checking jndi location..." );
                if( path.getProtocol().equals( "jndi" ) ) return;
            }
            if( Boolean.parseBoolean( accessProperties.getProperty( "repolocation.enabled", "true" ) ) )
            {
                if( BaseUtils.isParanoid() ) BaseUtils.paranoid( "Checking repo location..." );
                if( path.getProtocol().equals( "repo" ) ) return;
            }
            int i;
            if( Boolean.parseBoolean( accessProperties.getProperty( "localhost.enabled", "false" ) ) )
            {
                if( BaseUtils.isParanoid() ) BaseUtils.paranoid( "Checking localhost location..." );
                // The host is compared in lower case against the fixed loopback names and the
                // local host name, then against each local IP address in literal form.
                String host = path.getHost().toLowerCase();
                if( ( host != null ) && ( host.length() > 0 ) )
                {
                    for( i = 0; i < localHostNames.size(); i++ )
                    {
                        if( localHostNames.get( i ).equals( host ) ) return;
                    }
                    for( i = 0; i < localAddresses.length; i++ )
                    {
                        // compares the literal ip address
                        if( localAddresses[i].getHostAddress().equalsIgnoreCase( host ) ) return;
                    }
                }
            }

            String urls = accessProperties.getProperty( "repository", "" );
            if( urls.length() > 0 )
            {
                // Each entry is tried on its own; one that fails with an I/O or URI error is
                // logged and skipped.
                String[] urlList = urls.split( URL_DELIMETER );
                for( i = 0; i < urlList.length; i++ )
                {
                    try
                    {
                        String url = urlList[i];
                        // file entries allow any file below the given directory
                        if( isLocalFile && url.startsWith( "file:" ) )
                        {
                            if( isSubDirectory( new File( EncodingFunctions.decodeUrlPath( path.getFile() ) ), new File( url.substring( 5 ) ) ) ) return;
                        }
                        else if( URLPermissionChecker.isPrefixPath( path.toURI().normalize().toString(), url ) )
                        {
                            return;
                        }
                    }
                    catch( IOException | URISyntaxException ex )
                    {
                        BaseUtils.printStackTrace( ex );
                    }
                }
            }
            // No rule accepted the URL, so it is rejected.
            if( BaseUtils.isParanoid() ) BaseUtils.paranoid( "Report location invalid!" );
            throw new PermissionException( ErrorCode.IllegalPath, path );
        }
    }

    static boolean isSubDirectory( File file, File parent ) throws IOException
    {
        // Canonical paths resolve .. and symbolic links before comparing, and the added trailing
        // separator stops /reports from matching /reports2/x.
        String fileName = file.getCanonicalPath();
        String parentName = parent.getCanonicalPath();
        if( !parentName.endsWith( File.separator ) ) parentName += File.separator;
        return fileName.startsWith( parentName );
    }
}
