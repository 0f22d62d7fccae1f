/*
 * Runs a server-side search in the background and turns the returned paths into IFile objects.
 * call posts the query to the root's WebDAV query resource and reads one result path per line. It
 * then resolves each path by walking its folders from the root, reusing folders already found, and
 * keeps each file that exists. Progress is indeterminate while the server works, then advances
 * from 0 to 100 over the paths. A cancel property change sets a flag that is checked between
 * steps, after which call returns null; an HTTP or I/O failure returns the files found so far.
 */
package com.inet.report.filechooser.search;

import com.inet.guilib.AsyncCallback;
import com.inet.guilib.AsyncWorker;
import com.inet.report.filechooser.model.IFile;
import com.inet.report.filechooser.model.IFolder;
import com.inet.report.filechooser.model.webdav.WebDavRootFolder;
import com.inet.report.repository.davclient.WebDavQueryResource;
import com.inet.report.util.Base64Util;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultBoundedRangeModel;

import org.apache.commons.httpclient.HttpException;

/**
 * SearchTask start a server side search
 */
public class SearchTask extends AsyncCallback<List<IFile>, Integer> {

    /**
     * Replaced in call by its URL-encoded form before being sent.
     */
    private String searchText;

    /**
     * Written by the property listener and read by call; once set, call returns null instead of a
     * partial list.
     */
    private boolean cancelled;

    private final WebDavRootFolder root;

    /**
     * @param searchText the search query string
     * @param root the current root folder
     */
    public SearchTask(String searchText, WebDavRootFolder root )
    {
        this.searchText = searchText;
        this.root = root;
        this.cancelled = false;
        addPropertyChangeListener( new PropertyChangeListener()
        {
            @Override
            public void propertyChange( PropertyChangeEvent evt )
            {
                if( "cancel".equals( evt.getPropertyName() ) )
                {
                    cancelled = true;
                }
            }
        } );
    }

    @Override
    public List<IFile> call() throws Exception
    {
        // Caches resolved folders by their slash-joined path, for example reports/sales, so
        // results in the same folder walk the tree once; only segments at index one and beyond use
        // it.
        Map<String, IFolder> folders = new HashMap<String, IFolder>();
        setMessage( "Generating search result on server" );
        setType( AsyncWorker.Type.INDETERMINATE );
        List<IFile> rFiles = new ArrayList<IFile>();
        // Without a root nothing is searched and an empty list is returned.
        if( root != null )
        {
            try {
                // The query is URL-encoded as UTF-8, those bytes are Base64-encoded, and the
                // result is sent as the single search parameter.
                searchText = URLEncoder.encode( searchText, "UTF8" );
                String base64String = Base64Util.encodeBytes( searchText.getBytes() );
                HashMap<String, String> parameters = new HashMap<String, String>();
                parameters.put( "search", base64String );
                // The root's DAV folder must be a WebDavQueryResource; any other type makes this
                // cast throw ClassCastException, which the catches below do not handle.
                WebDavQueryResource webDavQuery = (WebDavQueryResource)root.getDavFolder().getFolder();
                InputStream stream = webDavQuery.postQuery( parameters );

                InputStreamReader reader = new InputStreamReader( stream, "UTF-8" );
                BufferedReader bf = new BufferedReader( reader );

                String line = null;
                ArrayList<String> paths = new ArrayList<String>();
                try
                {
                    // The server sends one result path per line; each line is trimmed, and the
                    // flag is checked after it.
                    while( ( line = bf.readLine() ) != null )
                    {
                        paths.add( line.trim() );
                        if( cancelled )
                        {
                            return null;
                        }
                    }
                }
                finally
                {
                    // Closed in finally, so the stream is released even when a cancel returns
                    // early.
                    bf.close();
                }
                if( cancelled )
                {
                    return null;
                }

                // Once the number of paths is known, progress switches to a determinate bar from 0
                // to 100.
                DefaultBoundedRangeModel model = new DefaultBoundedRangeModel();
                setProgressModel( model );
                model.setMinimum( 0 );
                model.setMaximum( 100 );
                model.setValue( 0 );
                setType( AsyncWorker.Type.DETERMINATE );

                if( paths.size() > 0 )
                {
                    double val = 0;
                    // Each path advances the bar by an equal share of a running total that is then
                    // rounded; with 8 paths, delta is 12.5, giving 13, 25, 38, 50, 63, 75, 88,
                    // 100.
                    double delta = 100.0 / paths.size();
                    List<IFolder> rootFolders = root.getFolders();
                    for( String path : paths )
                    {
                        if( cancelled )
                        {
                            return null;
                        }
                        IFolder parent = root;
                        // All segments but the last are folders and the last is the file name;
                        // empty segments from leading or doubled slashes are skipped and do not
                        // extend currentPath.
                        String[] paths2 = path.split( "/" );
                        String currentPath = "";
                        for( int i = 0; i < paths2.length - 1; i++ )
                        {
                            if( cancelled )
                            {
                                return null;
                            }
                            String p = paths2[i];
                            if( p.length() != 0 )
                            {
                                if( currentPath.length() > 0 )
                                    currentPath += "/";
                                currentPath += p;
                                // Only index 0 is matched against the root's top-level folders,
                                // and an unmatched first segment leaves parent at the root. With a
                                // leading slash, segment 0 is empty, so the top-level folder is
                                // found through root.getFolder and the cache instead.
                                if( i == 0 )
                                {
                                    for( IFolder folder : rootFolders )
                                    {
                                        if( folder.getName().equals( currentPath ) )
                                        {
                                            parent = folder;
                                            break;
                                        }
                                    }
                                }
                                else
                                {
                                    IFolder match = folders.get( currentPath );
                                    if( match != null )
                                    {
                                        parent = match;
                                    }
                                    else
                                    {
                                        // On a cache miss, the segment is looked up in the current
                                        // parent and the result is remembered, null included.
                                        parent = parent.getFolder( p );
                                        folders.put( currentPath, parent );
                                    }
                                }
                                // A missing folder ends the walk; parent stays null and the path
                                // is skipped.
                                if( parent == null )
                                {
                                    break;
                                }
                            }
                        }
                        if( parent != null )
                        {
                            if( cancelled )
                            {
                                return null;
                            }
                            String name = paths2[paths2.length - 1];
                            // Only files that are found and report that they exist are kept.
                            IFile file = parent.getFile( name );
                            if( file != null && file.exists() )
                            {
                                rFiles.add( file );
                            }
                        }
                        // The bar advances for every path, skipped ones included, so it reaches
                        // 100 after the last.
                        val += delta;
                        model.setValue( (int)Math.round( val ) );
                    }
                }
            } catch( HttpException e1 ) {
                // return the files found so far
            } catch( IOException e1 ) {
                // return the files found so far
            }
        }
        // After an HTTP or I/O failure, control lands here with the files collected so far.
        return rFiles;
    }
}
