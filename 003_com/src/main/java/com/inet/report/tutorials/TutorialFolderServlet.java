/*
 * Serves a folder of the web application under a fixed first path segment, either running a report
 * or listing the folder. service strips the context path and the leading slash, keeps only paths
 * that start with folderName plus a slash, and hands any path the filter accepts to
 * ReportServletHelper. A path the filter rejects is answered with a plain-text, newline-separated
 * listing built by listEntries, or with a 404 page from sendNotFound. The three final fields are
 * set once in the constructor and only read afterwards.
 */
package com.inet.report.tutorials;

import com.inet.report.ReportServletHelper;
import com.inet.report.i18n.LocalizedMessages;
import com.inet.report.servlet.ProxyHttpServletRequest;
import com.inet.report.util.ServletConfigLoader;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Configurable servlet that displays reports in a folder
 */
public class TutorialFolderServlet extends HttpServlet {

    /**
     * First path segment, after the context path, that a request must start with to be handled at
     * all.
     */
    private final String folderName;

    /**
     * When false, only the folder root itself can be listed and subdirectories are left out of
     * listings.
     */
    private final boolean includeSubdirs;

    /**
     * Decides both which paths are run as reports and which files appear in a listing.
     */
    private final FileFilter fileFilter;

    /**
     * Create a servlet that can show files in a folders and optional subfolders.
     * 
     * @param folderName the folder within the web application
     * @param includeSubFolder if true directory listings are allowed for any path and contain the sub folders
     * @param filter the filter to use for showing
     */
    public TutorialFolderServlet( String folderName, boolean includeSubFolder, FileFilter filter )
    {
        this.folderName = folderName;
        this.includeSubdirs = includeSubFolder;
        fileFilter = filter;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void service( HttpServletRequest request, HttpServletResponse response )
            throws ServletException,
            IOException
    {
        LocalizedMessages.setLocaleFromRequest( request );
        // Wrapped before any request data is read, so every later read and the report handler go
        // through the proxy.
        request = new ProxyHttpServletRequest( request );

        boolean processed = false;
        String path = request.getRequestURI();
        String contextPath = request.getContextPath();
        File file = null;
        String subpath = null;
        if( path != null )
        {
            if( contextPath != null && path.startsWith( contextPath ) )
            {
                path = path.substring( contextPath.length() );
            }

            if( path.startsWith( "/" ) )
            {
                path = path.substring( 1 );
                if( path.startsWith( folderName + "/" ) )
                {
                    file = new File( path );
                    // Example: "tutorials/a.tut" gives "a.tut", and "tutorials/" gives "", which
                    // marks the folder root.
                    subpath = path.substring( ( folderName + "/" ).length() );
                }
            }
        }
        if( file != null )
        {
            if( fileFilter.accept( file ) )
            {
                Properties properties = ServletConfigLoader.getRequestProperties( request );
                ServletConfigLoader.putRequestServer( request, properties );

                String reportPath = request.getPathInfo();
                if( reportPath == null )
                {
                    reportPath = "";
                }
                // Drops the leading slash of the servlet path, so servlet path "/tutorials" with
                // path info "/a.tut" gives "tutorials/a.tut".
                properties.put( "report", ( request.getServletPath() + reportPath ).substring( 1 ) );
                ReportServletHelper.handleReport( this, request, response, properties );
                processed = true;
            }
            if( !processed )
            {
                // Without subfolders, only the root request, with an empty subpath, may fall
                // through to a listing.
                if( ( subpath == null || subpath.length() != 0 ) && !includeSubdirs )
                {
                    sendNotFound( response, path );
                    return;
                }
                if( !file.isDirectory() )
                {
                    //maybe a nested subdir but absolute folder,try real path
                    String real = getServletContext().getRealPath( "/" + path );
                    if( real != null )
                    {
                        file = new File( real );
                    }
                }

                ArrayList<String> entries = null;
                if( file.isDirectory() )
                {
                    entries = listEntries( file, file );
                }
                if( entries != null )
                {
                    StringBuilder text = new StringBuilder();
                    for( String entry : entries )
                    {
                        if( text.length() > 0 )
                        {
                            text.append( "\n" );
                        }
                        text.append( entry );
                    }
                    response.setContentType( "text/plain" );
                    byte[] textBytes = text.toString().getBytes();
                    // The length is taken from the same byte array that is written, so header and
                    // body match.
                    response.setContentLength( textBytes.length );
                    response.getOutputStream().write( textBytes );
                }
                else
                {
                    sendNotFound( response, path );
                }
            }
        }
        else
        {
            sendNotFound( response, path );
        }
    }

    /**
     * Find all files within the given folder with the filter
     * 
     * @param folder the folder to list files in
     * @param root the folder the returned names are relative to
     * @return the tutorial files names relative to the root folder.
     */
    private ArrayList<String> listEntries( File folder, final File root )
    {
        // Only one level is listed: subdirectories are added as names but never descended into.
        ArrayList<String> result = new ArrayList<String>();
        File[] files = folder.listFiles( fileFilter );
        if( files != null )
        {
            for( File file : files )
            {
                // Strips the root URI prefix to get a relative name, e.g. root file:/x/tutorials/
                // and file file:/x/tutorials/a.tut give "a.tut". Directory URIs end with a slash,
                // so subfolder names keep a trailing slash.
                String name = file.toURI().toString().replace( root.toURI().toString(), "" );
                if( name.startsWith( "/" ) )
                {
                    name = name.substring( 1 );
                }
                result.add( name );
            }
        }
        if( includeSubdirs )
        {
            // Folders are added in a second pass, after the filtered files, so files come first in
            // the listing.
            files = folder.listFiles( new FileFilter() {

                @Override
                public boolean accept( File pathname )
                {
                    return pathname.isDirectory();
                }
            } );
            if( files != null )
            {
                for( File file : files )
                {
                    String name = file.toURI().toString().replace( root.toURI().toString(), "" );
                    if( name.startsWith( "/" ) )
                    {
                        name = name.substring( 1 );
                    }
                    result.add( name );
                }
            }
        }
        return result;
    }

    /**
     * Send 404 for the given path to the response
     */
    private void sendNotFound( HttpServletResponse response, String path )
            throws IOException
    {
        // The path comes from the request, so it is escaped before being placed in the HTML body.
        byte[] dataBytes = ( "<h1>404 NOT FOUND " + escapeHtml( path ) + "</h1>" ).getBytes();
        response.setContentType( "text/html" );
        response.setContentLength( dataBytes.length );
        response.setStatus( 404 );
        response.getOutputStream().write( dataBytes );
        return;
    }

    /**
     * Escape the HTML special characters of the given text.
     * 
     * @param text the text, can be null
     * @return the escaped text
     */
    private static String escapeHtml( String text )
    {
        // String.valueOf turns a null path into the text "null" instead of failing.
        String value = String.valueOf( text );
        StringBuilder builder = new StringBuilder( value.length() );
        for( int i = 0; i < value.length(); i++ )
        {
            char ch = value.charAt( i );
            // Each of the five HTML-sensitive characters becomes an entity, e.g. "<a>" becomes
            // "&lt;a&gt;"; all other characters are copied unchanged.
            switch( ch )
            {
                case '<':
                    builder.append( "&lt;" );
                    break;
                case '>':
                    builder.append( "&gt;" );
                    break;
                case '&':
                    builder.append( "&amp;" );
                    break;
                case '"':
                    builder.append( "&quot;" );
                    break;
                case '\'':
                    builder.append( "&#39;" );
                    break;
                default:
                    builder.append( ch );
            }
        }
        return builder.toString();
    }
}
