/*
 * Runs a repository search on the server and turns the reply into resource objects, as a progress
 * task whose call returns the list. The search text is URL-encoded, then Base64-encoded, and
 * posted as the "search" parameter to the root folder's query resource; the reply is read as one
 * path per line. Each path is then resolved folder by folder from the root, reusing folders
 * already looked up during the same call, and only resources that exist are returned. cancel sets
 * a flag that call checks between steps, making it return null. HTTP and I/O failures end the
 * search with the resources found so far.
 */
package com.inet.report.repository.filechooser.search;

import com.inet.lib.swing.progress.DefaultProgressTask;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.davclient.WebDavQueryResource;
import com.inet.report.repository.filechooser.i18n.Msg;
import com.inet.report.util.Base64Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpException;

/**
 * Creates a result from the server for a document search
 */
public class SearchTask extends DefaultProgressTask<List<DavResource>>
{

    private String searchText;

    private final WebDavConnector connector;

    /**
     * Set by cancel and polled by call; once it is true, call returns null at the next check.
     */
    private boolean cancelled;

    /**
     * Constructor of the search task
     *
     * @param searchText the search string
     * @param con the connector to the server for search request
     */

    public SearchTask( String searchText, WebDavConnector con )
    {
        this.searchText = searchText;
        this.connector = con;
        this.cancelled = false;
    }

    @Override
    public List<DavResource> call() throws Exception
    {
        // Maps relative folder paths such as "sales/2020" to resolved folders for this call only.
        // A path that did not resolve is stored as null, so later lines under it stop at once.
        Map<String, DavFolder> folderCache = new HashMap<String, DavFolder>();
        setCurrentMessage( Msg.getMsg( "SearchTask.generatingSearchResult" ) );
        setCurrentValue( 0 );

        List<DavResource> result = new ArrayList<DavResource>();

        DavFolder rootFolder = connector.getRootFolder();
        // Without a root folder backed by a query resource, no request is made and the empty list
        // is returned.
        if( rootFolder != null && rootFolder.getFolder() instanceof WebDavQueryResource )
        {
            WebDavQueryResource searchResource = (WebDavQueryResource)rootFolder.getFolder();
            try
            {
                this.searchText = URLEncoder.encode( this.searchText, "UTF8" );
                final String s = Base64Util.encodeBytes( searchText.getBytes() );
                final Map<String, String> parameters = new HashMap<String, String>();
                parameters.put( "search", s );

                InputStream input = searchResource.postQuery( parameters );
                InputStreamReader reader = new InputStreamReader( input, "UTF-8" );
                BufferedReader br = new BufferedReader( reader );
                String line = null;
                ArrayList<String> pathList = new ArrayList<String>();
                try
                {
                    // Reads the whole reply before resolving anything, with each trimmed line as
                    // one path. Closing in finally releases the stream even when the loop is left
                    // because of a cancel.
                    do
                    {
                        line = br.readLine();
                        if( line == null )
                        {
                            break;
                        }
                        pathList.add( line.trim() );
                        if( cancelled )
                        {
                            return null;
                        }
                    }
                    while( !cancelled );
                }
                finally
                {
                    try
                    {
                        br.close();
                    }
                    catch( IOException e )
                    {
                        // ignore, the response has already been read
                    }
                }
                if( cancelled )
                {
                    return null;
                }
                // Reading the reply counts as the first 10 percent, and the remaining 90 are
                // shared equally among the paths. Example with 4 paths: each adds 22.5, reported
                // after rounding as 33, 55, 78 and 100.
                setCurrentValue( 10 );
                if( pathList.size() > 0 )
                {
                    double add = 90D / pathList.size();
                    double doubleProgress = 10D;
                    for( String string : pathList )
                    {
                        if( cancelled )
                        {
                            return null;
                        }
                        DavFolder folder = rootFolder;
                        String[] split = string.split( "/" );
                        String path = "";
                        // Every segment but the last names a folder, and empty segments from
                        // leading or doubled slashes are skipped. Example: "/sales/2020/q1.rpt"
                        // walks "sales", then "sales/2020", and looks up "q1.rpt" in the folder
                        // reached.
                        for( int i = 0; i < split.length - 1; i++ )
                        {
                            if( cancelled )
                            {
                                return null;
                            }
                            String name = split[i];
                            if( name.length() == 0 )
                            {
                                continue;
                            }
                            if( path.length() > 0 )
                            {
                                path += "/";
                            }
                            path += name;
                            if( folderCache.containsKey( path ) )
                            {
                                folder = folderCache.get( path );
                            }
                            else
                            {
                                folder = folder.getFolder( name );
                                folderCache.put( path, folder );
                            }
                            if( folder == null )
                            {
                                break;
                            }
                        }
                        if( folder != null )
                        {
                            if( cancelled )
                            {
                                return null;
                            }
                            // A resource that is missing, or that reports it does not exist, is
                            // left out, but progress still advances for its line.
                            DavResource resource = folder.getResource( split[split.length - 1] );
                            if( resource != null && resource.exists() )
                            {
                                result.add( resource );
                            }
                        }
                        doubleProgress += add;
                        setCurrentValue( (int)Math.round( doubleProgress ) );
                    }
                }
            }
            catch( HttpException e )
            {
                // Resources collected before the failure are still returned.
                return result;
            }
            catch( IOException e )
            {
                return result;
            }
        }

        return result;
    }

    @Override
    public void cancel()
    {
        cancelled = true;
    }
}
