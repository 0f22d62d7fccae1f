package com.inet.report.repository.filechooser.search;

import com.inet.lib.swing.progress.DefaultProgressTask;
import com.inet.report.repository.davclient.DavFolder;
import com.inet.report.repository.davclient.DavResource;
import com.inet.report.repository.davclient.PostableWebdavResource;
import com.inet.report.repository.davclient.WebDavConnector;
import com.inet.report.repository.davclient.WebDavUtils;
import com.inet.report.util.BinaryCodec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.httpclient.HttpException;
import org.apache.webdav.lib.WebdavResource;

/**
 * A progress task that collects the data from the search service.
 */
public class SearchTask extends DefaultProgressTask {

    private String query;

    private final WebDavConnector connector;

    private boolean cancelled;

    /**
     * The Constructor.
     * 
     * @param query the search query term.
     * @param connector the current {@link WebDavConnector}.
     */
    public SearchTask( String query, WebDavConnector connector ) {
        this.query = query;
        this.connector = connector;
        this.cancelled = false;
    }

    /**
     * Execute the search on server and parse the server result.
     * 
     * @return the list of {@link DavResource}s or null if the task was cancelled.
     * @throws Exception if an error happen on search execution and/or the parsing of the result.
     */
    public List searchServer() throws Exception {
        // Progress is 0 while the server works, 10 once the response is read, and the remaining 90
        // is split evenly over the entries. For example, 3 entries give 40, 70 and 100.
        setCurrentMessage( "Generating search result on server" );
        setCurrentValue( 0 );

        List results = new ArrayList();
        DavFolder root = connector.getRootFolder();
        // Only a root that can post parameters supports the search. Otherwise the result is an
        // empty list, not null.
        if( root == null || !( root.getFolder() instanceof PostableWebdavResource ) ) {
            return results;
        }
        try {
            // The query is URL-encoded as UTF-8 before BinaryCodec encodes its bytes.
            query = URLEncoder.encode( query, "UTF8" );

            String value = BinaryCodec.encode( query.getBytes() );

            Map parameter = new HashMap();
            parameter.put( "search", value );
            InputStream is = ( (PostableWebdavResource)root.getFolder() ).postParameters( parameter );

            int c;
            ByteArrayOutputStream response = new ByteArrayOutputStream();
            // The bytes are collected and decoded as UTF-8. Reading stops at end of stream or at
            // the first zero byte.
            try {
                while( ( c = is.read() ) > 0 ) {
                    response.write( c );
                }
            } finally {
                is.close();
            }

            String resultString = new String( response.toByteArray(), "UTF-8" );

            // Cancellation is checked between steps and returns null, never a partial list.
            if( cancelled ) {
                return null;
            }
            setCurrentValue( 10 );
            if( resultString != null && resultString.trim().length() > 0 ) {
                // Each line is a path relative to the root. Every segment but the last must
                // resolve to a folder, and the last names the file. An unresolvable entry is
                // skipped, but progress still advances.
                String[] resultEntries = resultString.split( "\n" );
                double load = 10;
                double add = 90.0d / (double)resultEntries.length;
                for( String resultEntry : resultEntries ) {
                    if( cancelled ) {
                        return null;
                    }
                    DavFolder currentFolder = root;
                    boolean conneact = true;
                    String[] folders = resultEntry.split( "/" );
                    for( int u = 0; u < folders.length - 1; u++ ) {
                        if( cancelled ) {
                            return null;
                        }
                        currentFolder = currentFolder.getFolder( folders[u] );
                        if( currentFolder == null ) {
                            conneact = false;
                            break;
                        }
                    }

                    if( conneact ) {
                        if( cancelled ) {
                            return null;
                        }
                        WebdavResource file = WebDavUtils.getResource( currentFolder.getFolder(),
                                                                       folders[folders.length - 1] );
                        // Only resources that exist on the server are added.
                        if( file != null && file.exists() ) {
                            results.add( new DavResource( file, currentFolder ) );
                        }
                    }
                    load += add;
                    setCurrentValue( (int)Math.round( load ) );
                }
            }
            // HTTP and I/O errors are swallowed, and the results collected so far are returned,
            // possibly empty.
            return results;
        } catch( HttpException exc ) {
            // nothing to do
        } catch( IOException exc ) {
            // nothing to do
        }
        return results;
    }

    /**
     * Cancel the task execution.
     */
    public void cancel() {
        cancelled = true;
    }

    @Override
    public Object call() throws Exception {
        // Returns null when the task was cancelled.
        return searchServer();
    }
}
