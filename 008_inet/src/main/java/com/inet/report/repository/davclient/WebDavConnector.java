package com.inet.report.repository.davclient;

import com.inet.lib.swing.progress.ProgressRunner;
import com.inet.report.repository.filechooser.search.SearchTask;

import java.awt.Component;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.URIException;
import org.apache.webdav.lib.WebdavResource;

/**
 * Connector for the server and port of the webdav interface.
 */
public class WebDavConnector {

    /**
     * Host
     */
    private final String host;

    /**
     * Port
     */
    private final int port;

    /**
     * root path to that repobrowser interface
     */
    private final String path;

    /**
     * The URL
     */
    private HttpURL httpUrl;

    /**
     * User for that server connection
     */
    private final String user;

    /**
     * Password for that server connection
     */
    private final String password;

    /**
     * The root resource for that repobrowser webdav context
     */
    private WebdavResource rootResource;

    /**
     * Creates a new webdav connector
     * 
     * @param host server
     * @param port port
     * @param path webdav path
     * @param user the authencation user
     * @param password the matching password
     */
    public WebDavConnector( String host, int port, String path, String user, String password )
    {
        this.host = host;
        this.port = port;
        this.path = path;

        this.user = user;
        this.password = password;
    }

    /**
     * Gets the host
     * 
     * @return host
     */
    public String getHost()
    {
        return this.host;
    }

    /**
     * Gets the path
     * 
     * @return path
     */
    public String getPath()
    {
        return this.path;
    }

    /**
     * Gets the port
     * 
     * @return port
     */
    public int getPort()
    {
        return this.port;
    }

    /**
     * Gets the user
     * 
     * @return user
     */
    public String getUser()
    {
        return this.user;
    }

    /**
     * Gets the password
     * 
     * @return password
     */
    public String getPassword()
    {
        return this.password;
    }

    /**
     * Init the http url
     */
    private void initHttpUrl()
    {
        // The URL is built only once. If building fails it stays null, and the next call tries
        // again.
        if( getHttpUrl() == null )
        {
            try
            {
                httpUrl = new HttpURL( host, port, path );
                if( user != null && user.length() > 0 )
                {
                    getHttpUrl().setUserinfo( user, password );
                }
            }
            catch( URIException e )
            {
                e.printStackTrace();
                httpUrl = null;
            }
        }
    }

    /**
     * @return {@code true} if this connector is connected
     */
    public boolean isConnected()
    {
        return this.rootResource != null;
    }

    /**
     * Do a webdav connection to that server
     * 
     * @return a wrapped root folder
     */
    public DavFolder getRootFolder()
    {
        initHttpUrl();

        if( getHttpUrl() == null )
        {
            return null;
        }
        try
        {
            // The connection is cleared first, so isConnected reports false during the attempt and
            // after any failure.
            rootResource = null;
            // Every call creates a new server connection and a new root wrapper; nothing is reused
            // from the last call.
            rootResource = new PostableWebdavResource( getHttpUrl() );
            
            if( !rootResource.exists() )
            {
                rootResource = null;
                return null;
            }
            return new DavFolder( rootResource, null );
        }
        catch( HttpException e )
        {
            e.printStackTrace();
        }
        catch( IOException e )
        {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Gets the URL string for this connector
     * 
     * @return see {@link URL#toString()}
     */
    public String getURLString()
    {
        try
        {
            // The scheme is always http. The URL holds no user info.
            return new URL( "http", getHost(), getPort(), getPath() ).toURI().toString();
        }
        catch( IOException e )
        {
            return null;
        }
        catch( URISyntaxException e )
        {
            return null;
        }
    }

    /**
     * Webdav will save a resource in the given location. It is like a file-name.
     * 
     * @param file file path
     * @param data data to store on this resource
     * @throws HttpException see {@link WebdavResource#putMethod(String)}
     * @throws IOException see {@link WebdavResource#putMethod(String)}
     * @return see {@link WebdavResource#putMethod(String)}
     * @see WebdavResource#putMethod(String)
     */
    public boolean saveResource( String file, InputStream data ) throws HttpException, IOException
    {
        // The file is appended to the path with nothing in between, so it must start with "/"
        // unless the path ends with one.
        HttpURL dest = new HttpURL( host, port, getPath() + file );
        if( user != null && user.length() > 0 )
        {
            dest.setUserinfo( user, password );
        }

        WebdavResource webdavResource = new WebdavResource( dest );
        return webdavResource.putMethod( data );
    }

    /**
     * search on the server by the given search string
     * 
     * @param parent the parent component
     * @param search search string
     * @return a list with all found resources
     */
    public List search( Component parent, String search )
    {
        List list = new ArrayList();

        SearchTask task = new SearchTask( search, this );
        ProgressRunner pr = new ProgressRunner( parent, task );
        try
        {
            // Runs the search with a progress display. An interrupt or a failure gives an empty
            // list rather than an error.
            List result = (List)pr.call();
            if( result != null )
            {
                list.addAll( result );
            }
        }
        catch( InterruptedException e )
        {
            // ignore
        }
        catch( ExecutionException e )
        {
            // ignore
        }
        return list;
    }

    /**
     * @return a list with all possible tags, splitted with "\n"
     */
    public List getAvailableTags()
    {
        List list = new ArrayList();
        // request the tags from the server with a POST request
        DavFolder rootFolder = getRootFolder();
        if( rootFolder != null && rootFolder.getFolder() instanceof PostableWebdavResource )
        {
            try
            {
                HashMap params = new HashMap();
                params.put( "tags", "" );
                InputStream result = ( (PostableWebdavResource)rootFolder.getFolder() ).postParameters( params );
                int data = 0;
                StringBuilder str = new StringBuilder();
                // Reads single bytes until end of stream (-1), but a 0 byte also stops the loop.
                // Each byte is taken as one char, so only single-byte text comes through
                // unchanged.
                while( 0 < ( data = result.read() ) )
                {
                    str.append( (char)data );
                }
                String listFromServer = str.toString();
                if( listFromServer != null && listFromServer.trim().length() > 0 )
                {
                    // The server sends one tag per line. The result is an empty list when the
                    // connection or the request fails.
                    String[] tags = listFromServer.split( "\n" );
                    
                    for( String cur : tags )
                    {
                        list.add( cur.trim() );
                    }
                }
            }
            catch( HttpException e )
            {
                // ignore
            }
            catch( IOException e )
            {
                // ignore
            }
        }

        return list;
    }

    public HttpURL getHttpUrl()
    {
        return httpUrl;
    }
}
