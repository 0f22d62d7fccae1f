package com.inet.report.servlets;

import com.inet.lib.util.IOFunctions;
import com.inet.report.BaseUtils;
import com.inet.config.ConfigKey;
import com.inet.report.util.ReportParsingUtils;
import com.inet.shared.servlet.ServletUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;
import javax.servlet.ServletContext;

/**
 * Class to resolve repository and file urls.
 */
public class ReportUrlResolver {
    /** width of the padding used to align the property names */
    private static final int paddingWidth = "                                 ".length();

    /** Report extensions */
    final static HashSet<String> reportExtensions = new HashSet<String>();

    static {
        reportExtensions.add( "java" );
        reportExtensions.add( "pdf" );
        reportExtensions.add( "htm" );
        reportExtensions.add( "html" );
        reportExtensions.add( "rtf" );
        reportExtensions.add( "xls" );
        reportExtensions.add( "xlsx" );
        reportExtensions.add( "svg" );
        reportExtensions.add( "csv" );
        reportExtensions.add( "data" );
        reportExtensions.add( "txt" );
        reportExtensions.add( "ps" );
        reportExtensions.add( "ps2" );
        reportExtensions.add( "ps3" );
        reportExtensions.add( "ods" );
    }

    /**
     * Splits the extension of the "report" property.
     * <p>
     * If "context" is specified instead, this applies to "report".
     *
     * @param properties the properties to modify
     * @return the extension of "report" or an empty String
     */
    static String splitReportExtension( Properties properties ) {
        String name = properties.getProperty( "report" );
        if( name == null ) {
            name = properties.getProperty( "context" );
            if( name == null ) {
                return "";
            }
            // this is a jsp style property which is not started with a slash we need to fix this before use
            if( name.startsWith( "/" ) ) {
                name = name.substring( 1 );
            }
            properties.put( "report", name );
            properties.remove( "context" );
        }
        int i = name.lastIndexOf( '.' );
        if( i < 0 ) { // no extension
            return "";
        }
        String op = name.substring( i + 1 ).toLowerCase();
        if( !reportExtensions.contains( op ) ) {
            return op;
        }
        properties.put( "init", op ); // the extension is the init operation
        properties.put( "report", name.substring( 0, name.length() - op.length() ) + "rpt" );
        return "rpt";
    }

    /**
     * Prints properties
     *
     * @param properties the properties to log
     * @param message the message to show before the list
     */
    public static void logProperties( @Nonnull Properties properties, String message ) {
        if( !BaseUtils.isInfo() ) {
            return;
        }
        BaseUtils.info( "Listing " + message );
        List<String> lines = new ArrayList<String>();
        Enumeration<?> keys = properties.propertyNames();
        while( keys.hasMoreElements() ) {
            String key = (String)keys.nextElement();
            // don't show the password, the license key or the cookies
            if( key.equals( "password" ) || key.equals( ConfigKey.LICENSEKEY.getKey() ) || key.equals( "cookie" ) ) {
                continue;
            }
            String value = properties.getProperty( key );
            lines.add( key + "                                 ".substring( Math.min( key.length(), paddingWidth ) )
                    + "::= " + value );
        }
        String[] sorted = new String[lines.size()];
        lines.toArray( sorted );
        Arrays.sort( sorted, String.CASE_INSENSITIVE_ORDER );
        for( String line : sorted ) {
            BaseUtils.info( line );
        }
        BaseUtils.info( "End of listing " + message );
    }

    /**
     * Resolve a url to a valid java URL.
     *
     * @param url the url to be processed, if it is not a complete URL it is handled as relative path to the current
     *            report.
     * @return the URL or null
     */
    private static URL resolveUrl( String url ) {
        if( url.indexOf( ':' ) <= 2 ) { // relative path start with the report name.
            try {
                if( url.length() == 0 ) {
                    // the report name is the servlet entry name and can be ignored.
                    return null;
                }
                // the report jsp path is relative to the jsp that runs the report.
                String urlAbsolute = url.startsWith( "/" ) ? url : "/" + url;
                ServletContext context = ServletUtils.getServletContext();

                URL reportURL = context != null ? context.getResource( urlAbsolute ) : null;

                if( reportURL != null ) {
                    String cd = IOFunctions.getFileURL( (new File( "" )).getAbsolutePath() ).toString();
                    String path = reportURL.toString();
                    if( path.startsWith( cd ) ) {
                        // return a path inside the current directory as relative file URL
                        reportURL = new URL( "file", null, path.substring( cd.length() ) );
                    }
                    return reportURL;
                }
                String path = context != null ? context.getRealPath( urlAbsolute ) : null;
                if( path != null ) {
                    URL resolved = ReportParsingUtils.resolveUrl( "file:", path );
                    if( resolved != null ) {
                        return resolved;
                    }
                }
                if( BaseUtils.isDebug() ) {
                    BaseUtils.debug( "Could not find Resource from '" + urlAbsolute + "'" );
                }
            } catch( MalformedURLException ex ) {
                // cannot create url, try the repository URL
            }
            URL resolved = ReportParsingUtils.resolveUrl( "repo:/", url );
            if( resolved != null ) {
                return resolved;
            }
            return null;
        }
        URL resolved = ReportParsingUtils.resolveUrl( null, url );
        if( resolved != null ) {
            return resolved;
        }
        return null;
    }

    /**
     * Set the absolute "report" or each of the "reports" as URL
     *
     * @param properties where the changes are applied.
     */
    public static void resolveReportUrls( Properties properties ) {
        String report = properties.getProperty( "report" );
        if( report == null ) {
            String reports = properties.getProperty( "reports" );
            if( reports != null ) {
                String[] reportList = reports.split( ";" );
                StringBuilder complied = new StringBuilder();
                for( String rep : reportList ) {
                    if( complied.length() > 0 ) {
                        complied.append( ';' );
                    }
                    properties.setProperty( "report", rep );
                    resolveReportUrls( properties );
                    complied.append( properties.getProperty( "report" ) );
                }
                properties.setProperty( "reports", complied.toString() );
                properties.remove( "report" );
            }
            return;
        }
        URL reportURL = getReportUrl( report );
        if( reportURL == null ) {
            return;
        }
        if( BaseUtils.isDebug() ) {
            BaseUtils.debug( "Found report URL " + report + " maps to:" + reportURL );
        }
        properties.put( "report", reportURL.toString() );
    }

    /** cache of the resolved report URLs */
    private static final HashMap<String, URL> urlCache = new HashMap<String, URL>();

    /**
     * Resolves an URL from a report absolute or relative path.
     * <ul>
     * <li><code>
     * file:C:/abs.rpt</code> resolves to <code>file:/C:/abs.rpt</code></li>
     * <li><code>
     * C:/abs.rpt</code> resolves to a file URL</li>
     * <li><code>
     * log.rpt</code> resolves to a resource of the web application or to the repository</li>
     * <li><code>
     * repo:/log.rpt</code> resolves to repository <code>log.rpt</code></li>
     * </ul>
     *
     * @param report the string path of the report to be resolved.
     * @return the URL of the report or null
     */
    public static @Nonnull URL getReportUrl( String report ) {
        URL reportURL;
        synchronized( urlCache ) {
            reportURL = urlCache.get( report );
        }
        if( reportURL == null ) {
            try {
                String url = report;
                if( url.startsWith( "file:" ) && url.indexOf( ':', 5 ) == 6 ) {
                    // a drive letter directly follows "file:", so the missing slash is inserted
                    String path = url.substring( 0, 5 ) + '/' + url.substring( 5 );
                    reportURL = new URL( path );
                } else {
                    int nameStart = url.indexOf( ':' );
                    if( nameStart == 1 ) {
                        // drive can not be used as URL
                        reportURL = IOFunctions.getFileURL( url );
                    } else if( nameStart > 1 ) {
                        // valid URL name found
                        reportURL = new URL( url );
                    } else {
                        reportURL = resolveUrl( report );
                    }
                }
            } catch( MalformedURLException e ) {
                // no URL could be created
            }
            if( reportURL == null ) {
                return null;
            }
            synchronized( urlCache ) {
                urlCache.put( report, reportURL );
            }
        }
        return reportURL;
    }
}
