package com.inet.report.servlets;

import com.inet.lib.util.IOFunctions;
import com.inet.lib.util.StringFunctions;
import com.inet.report.BaseUtils;
import com.inet.report.util.ReportUtilities;
import com.inet.shared.servlet.ServletUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.ServletContext;

/**
 * Resolves report names to URLs and determines the export format from the report name.
 */
public class ReportUrlResolver
{

    private static final boolean servletApiAvailable;
    static
    {
        boolean servletApiFound = false;
        try
        {
            Class.forName( "javax.servlet.ServletContext" );
            servletApiFound = true;
        }
        catch( Throwable t )
        {
            // servlet API is not available
        }
        servletApiAvailable = servletApiFound;
    }

    private static final HashMap<String, String> formatExtensions = new HashMap<String, String>();
    static
    {
        // pairs of extension name and resulting format
        formatExtensions.put( "java", "java" );
        formatExtensions.put( "pdf", "pdf" );
        formatExtensions.put( "htm", "html" );
        formatExtensions.put( "html", "html" );
        formatExtensions.put( "htm.zip", "htm.zip" );
        formatExtensions.put( "rtf", "rtf" );
        formatExtensions.put( "xls", "xls" );
        formatExtensions.put( "xlsx", "xlsx" );
        formatExtensions.put( "svg", "svg" );
        formatExtensions.put( "csv", "csv" );
        formatExtensions.put( "data", "data" );
        formatExtensions.put( "txt", "txt" );
        formatExtensions.put( "ps", "ps" );
        formatExtensions.put( "ps2", "ps2" );
        formatExtensions.put( "ps3", "ps3" );
        formatExtensions.put( "ods", "ods" );
    }

    /**
     * Strips the application context from the report property and replaces a known export format extension
     * with "rpt", setting the export format as "init" property.
     *
     * @param list the request properties
     * @return the extension of the rpt file
     */
    public static String normalizeReportProperty( Properties list )
    {
        String context_path = list.getProperty( "application_context", "" );
        String reportName = list.getProperty( "report" );
        if( reportName != null && !context_path.isEmpty() && reportName.startsWith( context_path ) )
        {
            reportName = reportName.substring( context_path.length() + ( context_path.endsWith( "/" ) ? 0 : 1 ) );
            list.put( "report", reportName );
        }
        if( reportName == null )
        {
            if( list.getProperty( "reports" ) != null )
            {
                return "";
            }
            reportName = list.getProperty( "context" );
            if( reportName == null )
            {
                return "";
            }
            if( reportName.startsWith( "/" ) )
            {
                reportName = reportName.substring( 1 );
            }
            list.put( "report", reportName );
            list.remove( "context" );
        }

        // check if format name is present
        int pos;
        if( reportName.endsWith( ".htm.zip" ) )
        {
            pos = reportName.length() - 8;
        }
        else
        {
            pos = reportName.lastIndexOf( '.' );
        }

        if( pos >= 0 )
        {
            String ext = reportName.substring( pos + 1 ).toLowerCase();
            String format = formatExtensions.get( ext );
            if( format != null )
            {
                if( list.get( "cmd" ) == null && list.get( "export_fmt" ) == null )
                {
                    list.put( "init", format );
                }
                list.put( "report", reportName.substring( 0, reportName.length() - ext.length() ) + "rpt" );
                return "rpt";
            }
            else
            {
                return ext;
            }
        }
        else
        {
            // report name without extension
            return "";
        }
    }

    /**
     * Print out all given properties
     *
     * @param props the property list
     * @param head  heading message
     */
    public static void logProperties( @Nonnull Properties props, String head )
    {
        if( !BaseUtils.isInfo() )
        {
            return;
        }
        BaseUtils.info( StringFunctions.listProperties( props, head ) );
    }

    /**
     * Find the URL to resolve a resource on the server. The resource must be a file or under a valid resource root
     * directory like registered as WEB-INF directories.
     *
     * @param resource the name of the resource (use "/" as separator) or a absolute url to resolve
     * @return the url which must not resolve to a real File, or null if no resource could be found.
     */
    private static URL resolveResourceUrl( String resource )
    {
        if( resource.indexOf( ':' ) > 2 )
        {
            // resource is an absolute url
            URL url = ReportUtilities.resolveReportUrl( null, resource );
            if( url != null )
            {
                return url;
            }
            // file not found
            return null;
        }

        try
        {
            // search for existing file or directory
            if( resource.length() == 0 )
            {
                return null;
            }

            // propertly format the name
            String fileName = resource.startsWith( "/" ) ? resource : "/" + resource;
            URL url = null;

            if( servletApiAvailable )
            {
                // look up the resource in the servlet context
                ServletContext servletContext= ServletUtils.getServletContext();
                if( servletContext != null )
                {
                    url = servletContext.getResource( fileName );
                    // If the resource can not be resolved, try the real path with the file scheme
                    if( url == null )
                    {
                        String realFile = servletContext.getRealPath( fileName );
                        if( realFile != null )
                        {
                            url = ReportUtilities.resolveReportUrl( "file:", realFile );
                            if( url != null )
                            {
                                return url;
                            }
                        }
                    }
                }
            }
            if( url != null )
            {
                String wd = IOFunctions.getFileURL( new File( "" ).getAbsolutePath() ).toString();
                String file = url.toString();
                if( !file.startsWith( wd ) )
                {
                    // the resource is outside the current working directory
                    return url;
                }
                // build a file url relative to the working directory
                url = new URL( "file", null, file.substring( wd.length() ) );
            }
            else
            {
                // create a file URL relative to the current file system root
                url = ReportUtilities.resolveReportUrl( "file:", fileName );
                if( url != null )
                {
                    return url;
                }
            }

            // return the url
            if( url != null )
            {
                return url;
            }
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( "Could not find Resource from '" + fileName + "'" );
            }
        }
        catch( MalformedURLException e )
        {
            // no valid url
        }
        // find repository resource
        URL url = ReportUtilities.resolveReportUrl( "repo:/", resource );
        if( url != null )
        {
            return url;
        }
        return null;
    }

    private static final HashMap<String, URL> urlCache = new HashMap<String, URL>();

    /**
     * Find an URL to resolve the report name.
     *
     * @param reportName the name of the report
     * @return the URL of the report or null if it cannot be found
     */
    @Nullable
    public static URL findReportUrl( String reportName )
    {
        URL url;
        synchronized( urlCache )
        {
            url = urlCache.get( reportName );
        }
        if( url == null )
        {
            try
            {
                String name = reportName;
                if( name.startsWith( "file:" ) && name.indexOf( ':', 5 ) == 6 )
                {
                    // Preventive resolving of malformed file uri
                    String iniUrl = name.substring( 0, 5 ) + '/' + name.substring( 5 );
                    url = new URL( iniUrl );
                }
                else
                {
                    int p = name.indexOf( ':' );
                    if( p == 1 )
                    {
                        // Windows drive letter is present
                        url = IOFunctions.getFileURL( name );
                    }
                    else if( p > 1 )
                    {
                        url = new URL( name );
                    }
                    else
                    {
                        url = resolveResourceUrl( name );
                    }
                }
            }
            catch( MalformedURLException ex )
            {
                // no valid url
            }
            if( url == null )
            {
                return null;
            }
            synchronized( urlCache )
            {
                urlCache.put( reportName, url );
            }
        }
        if( BaseUtils.isDebug() )
        {
            BaseUtils.debug( "Found report URL " + reportName + " maps to:" + url );
        }
        return url;
    }
}
