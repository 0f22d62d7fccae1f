/*
 * Serves files under one URL prefix. A request path that lies below the prefix and passes the file
 * filter is handed to ServletDispatcher as the report to run. The prefix directory itself, or any
 * directory when listing is enabled, is answered with a plain-text list of relative entries, and
 * every other request gets an HTML 404 page. The prefix, listing flag and filter are fixed per
 * instance and read by both service and listFiles.
 */
package com.inet.report.tutorials;

import com.inet.report.i18n.Msg;
import com.inet.report.util.ApplicationLocator;
import com.inet.report.util.RequestProperties;
import com.inet.report.util.ServletDispatcher;
import com.inet.shared.servlet.ContextPathRequestWrapper;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Executes the files below a URL prefix that are accepted by the file filter and lists the content of directories.
 */
public class TutorialServlet2 extends HttpServlet {

    /**
     * Compared against the request path with "/" appended, and resolved as a File against the
     * working directory for the containment check.
     */
    private final String urlPrefix;

    /**
     * Enables listing of every directory below the prefix and adds subdirectories to each listing.
     */
    private final boolean listDirectories;

    /**
     * Decides both which files are dispatched and which files appear in listings.
     */
    private final FileFilter fileFilter;

    /**
     * Create new {@link TutorialServlet2}
     *
     * @param urlPrefix the prefix of the URLs handled by this servlet. Other paths are answered with 404.
     * @param listDirectories true if sub directories are listed and shown. false if only the files of the prefix
     *            directory are listed.
     * @param fileFilter the filter for the shown files.
     */
    public TutorialServlet2( String urlPrefix, boolean listDirectories, FileFilter fileFilter )
    {
        this.urlPrefix = urlPrefix;
        this.listDirectories = listDirectories;
        this.fileFilter = fileFilter;
    }

    @Override
    public void init( ServletConfig config ) throws ServletException
    {
        super.init( config );
        // The configuration is read here, before any request calls RequestProperties.
        RequestProperties.initConfiguration( config );
    }

    @Override
    protected void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException,
                                                                                       IOException
    {
        Msg.setThreadLocale( request );
        request = new ContextPathRequestWrapper( request );
        boolean resourceFound = false;
        String resourceName = request.getRequestURI();
        String context = request.getContextPath();
        File file = null;
        String filePath = null;
        if( resourceName != null )
        {
            if( context != null )
            {
                if( resourceName.startsWith( context ) )
                {
                    resourceName = resourceName.substring( context.length() );
                }
            }
            // Example: context "/app" and URI "/app/tut/sub/a.rpt" with prefix "tut" give
            // "tut/sub/a.rpt", and then filePath "sub/a.rpt".
            if( resourceName.startsWith( "/" ) )
            { // strip the leading slash
                resourceName = resourceName.substring( 1 );
                // The prefix test works on the raw string, while the canonical check stops ".."
                // segments such as "tut/../x" from resolving outside the prefix directory.
                // Canonicalizing may throw IOException, which leaves service.
                if( resourceName.startsWith( this.urlPrefix + "/" )
                    && isInside( new File( resourceName ), new File( this.urlPrefix ) ) )
                { // the path is below the URL prefix
                    file = new File( resourceName );
                    // Empty when the request is exactly the prefix plus "/", which permits the
                    // listing below even when listDirectories is false.
                    filePath = resourceName.substring( ( this.urlPrefix + "/" ).length() );
                }
            }
        }
        if( file != null )
        {
            // When the filter rejects the path, it falls through to listing or 404.
            if( fileFilter.accept( file ) )
            {
                Properties conf = RequestProperties.getRequestProperties( request );
                RequestProperties.fillServerProperties( request, conf );

                String pathInfo = request.getPathInfo();
                if( pathInfo == null )
                {
                    pathInfo = "";
                }
                // Example: servlet path "/tut" and path info "/a.rpt" give "tut/a.rpt". A null
                // path info counts as "".
                String path = ( request.getServletPath() + pathInfo ).substring( 1 );
                conf.put( "report", path );
                resourceFound = true;
                ServletDispatcher.serve( this, request, response, conf );
            }
            if( !resourceFound )
            {
                // && binds before ||, so this lists when the request names the prefix directory
                // itself, or whenever listing is enabled.
                if( filePath != null && filePath.length() == 0 || listDirectories )
                {
                    // A relative path that is not a directory from the working directory is
                    // retried below the application directory, or through the servlet context's
                    // real path when no application directory is known. A null real path keeps the
                    // previous file.
                    if( !file.isDirectory() )
                    {// resolve the path against the application directory or the servlet context
                        File appDirectory = ApplicationLocator.getApplicationDirectory();
                        String absolute = null;
                        if( appDirectory != null )
                        {
                            absolute = new File( appDirectory, file.getPath() ).getAbsolutePath();
                        }
                        else
                        {
                            ServletContext servletContext = getServletContext();
                            absolute = servletContext.getRealPath( "/" + resourceName );
                        }
                        if( absolute != null )
                        {
                            file = new File( absolute );
                        }
                    }
                    ArrayList<String> resources = null;
                    // Only directories are listed; any other rejected path ends in 404.
                    if( file.isDirectory() )
                    {
                        resources = listFiles( file, file );
                    }
                    if( resources != null )
                    {
                        StringBuilder builder = new StringBuilder();
                        for( String url : resources )
                        {
                            if( builder.length() > 0 )
                            {
                                builder.append( "\n" );
                            }
                            builder.append( url );
                        }
                        response.setContentType( "text/plain" );
                        // getBytes uses the platform default charset, and the content length is
                        // the byte count, not the character count.
                        byte[] bytes = builder.toString().getBytes();
                        response.setContentLength( bytes.length );
                        response.getOutputStream().write( bytes );
                    }
                    else
                    {
                        sendNotFound( response, resourceName );
                    }
                }
                else
                {
                    sendNotFound( response, resourceName );
                }
            }
        }
        else
        {
            sendNotFound( response, resourceName );
        }
    }

    /**
     * Compares canonical paths. Appending the separator keeps a sibling such as "tut2" from
     * matching base "tut", and the equality test accepts the base itself.
     */
    private static boolean isInside( File file, File base ) throws IOException
    {
        String basePath = base.getCanonicalPath();
        String path = file.getCanonicalPath();
        return path.equals( basePath ) || path.startsWith( basePath.endsWith( File.separator ) ? basePath : basePath + File.separator );
    }

    /**
     * Returns entries relative to root: files accepted by the filter first, then subdirectories
     * when listing is enabled. Example: root file:/srv/tut/ and child file:/srv/tut/a.rpt give
     * "a.rpt", and a subdirectory gives "sub/" because File.toURI ends directory URIs with a
     * slash. File.listFiles returns null on an I/O error, which leaves that group empty.
     */
    private ArrayList<String> listFiles( File location, File root )
    {
        ArrayList<String> resources = new ArrayList<String>();
        File[] children = location.listFiles( fileFilter );
        if( children != null )
        {
            for( File child : children )
            {
                String path = child.toURI().toString();
                path = path.replace( root.toURI().toString(), "" );
                // If the root URI lacked a trailing slash, the remainder would start with one; it
                // is stripped.
                if( path.startsWith( "/" ) )
                {
                    path = path.substring( 1 );
                }
                resources.add( path );
            }
        }
        if( listDirectories )
        {
            children = location.listFiles( new FileFilter() {

                @Override
                public boolean accept( File pathname )
                {
                    return pathname.isDirectory();
                }
            } );
            if( children != null )
            {
                for( File child : children )
                {
                    String path = child.toURI().toString();
                    path = path.replace( root.toURI().toString(), "" );
                    if( path.startsWith( "/" ) )
                    {
                        path = path.substring( 1 );
                    }
                    resources.add( path );
                }
            }
        }
        return resources;
    }

    /**
     * String.valueOf turns a null name into "null", so a request without a URI still gets a page.
     */
    private void sendNotFound( HttpServletResponse response, String resourceName ) throws IOException
    {
        // escape the requested name before writing it into the HTML page
        String escapedName = String.valueOf( resourceName ).replace( "&", "&amp;" ).replace( "<", "&lt;" )
                                   .replace( ">", "&gt;" ).replace( "\"", "&quot;" ).replace( "'", "&#39;" );
        String message = "<h1>404 NOT FOUND " + escapedName + "</h1>";
        byte[] bytes = message.getBytes();
        response.setContentType( "text/html" );
        response.setContentLength( bytes.length );
        response.setStatus( HttpServletResponse.SC_NOT_FOUND );
        response.getOutputStream().write( bytes );
    }

}
