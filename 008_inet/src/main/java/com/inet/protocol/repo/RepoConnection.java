/*
 * Serves a report repository item through a URL connection. connect decodes the URL path, and in a
 * closed repository it resolves the item's folder and briefly grants right 4 on the item. It then
 * loads the item, requires right 1 and buffers its bytes, sniffing them as zip or XML for the
 * content type. getInputStream and getHeaderField both trigger connect, and the connected flag
 * makes later calls no-ops.
 */
package com.inet.protocol.repo;

import com.inet.lib.util.IOFunctions;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.permissions.RemoteWebUserInfo;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.repository.CcRepositoryRegistry;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryFolder;
import com.inet.report.repository.RepositoryItem;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

/**
 * URL connection for report repository access.
 *
 */
public class RepoConnection extends URLConnection
{
    private InputStream stream;

    private String contentType;

    /**
     * @see URLConnection#URLConnection( URL )
     * @param url the URL to connect to
     */
    protected RepoConnection( URL url )
    {
        super( url );
    }

    /** {@inheritDoc} */
    @Override
    public void connect() throws IOException
    {
        if( connected )
        {
            return;
        }
        String file = url.getFile();
        // in a closed repository the rights of the folder of the requested item are checked
        RepositoryFolder folder = null;
        boolean addedExecuteLock = false;
        // Fallbacks used for the temporary lock when no session user or item name is known.
        String accessUser = "*";
        String lockItem = "*.rpt";
        // Connections are serialised class-wide because the temporary lock changes shared folder
        // permissions; otherwise one connection's removal could undo another's grant mid-check.
        synchronized( RepoConnection.class )
        {
        try
        {
            Repository repo = CcRepositoryRegistry.getInstance().getActiveLocation();
            if( repo == null )
            {
                throw new IllegalStateException( "no active repository!" );
            }
            String decodedPath = URLDecoder.decode( file, "ISO-8859-1" );
            String[] tokens = PathUtils.splitPath( decodedPath, false );
            if( tokens == null || tokens.length == 0 )
            {
                throw new IllegalArgumentException( "no file specified." );
            }
            // The last path token is the item name; resolveFolder walks only the tokens before it.
            lockItem = tokens[tokens.length - 1];
            if( repo.isClosed() )
            {
                folder = resolveFolder( repo, tokens );
                if( folder == null )
                {
                    throw new FileNotFoundException( decodedPath );
                }
                WebUserInfo userInfo = RemoteWebUserInfo.getSessionWebUserInfo();
                if( userInfo != null )
                {
                    String user = userInfo.getWebUserName();
                    if( user != null )
                    {
                        accessUser = user;
                    }
                }
                // grant the right 4 temporarily if it is not set yet
                int index = folder.getItemIndex( lockItem );
                if( (index & 4) == 0 )
                {
                    folder.getPermissions().addLock( 4, lockItem, accessUser, false );
                    // Recorded so the finally block removes only a lock this call added, leaving
                    // pre-existing rights untouched.
                    addedExecuteLock = true;
                }
            }
            RepositoryItem item = repo.getItem( decodedPath );
            if( item == null )
            {
                throw new FileNotFoundException( decodedPath );
            }
            if( repo.isClosed() && folder != null )
            {
                // The execute check happens after the temporary grant and before the content is
                // read.
                if( (folder.getItemIndex( item.getName() ) & 1) == 0 )
                {
                    throw new PermissionDeniedException( "Access denied. Execute right not set." );
                }
            }
            byte[] data = item.getContent();
            stream = new BufferedInputStream( new ByteArrayInputStream( data ) );
            if( IOFunctions.isZipFile( (BufferedInputStream)stream ) )
            {
                contentType = "application/zip";
            }
            else
            {
                contentType = "text/xml";
            }
            // Set only on success, so a failed connect is retried on the next call rather than
            // leaving stream and contentType null for good.
            connected = true;
        }
        catch( PermissionDeniedException e )
        {
            // Attaches the requested URL to the denial so callers can report which resource was
            // refused.
            e.setUrl( url );
            throw e;
        }
        finally
        {
            // remove the temporarily granted right
            if( addedExecuteLock && folder != null )
            {
                // Runs on every exit path, including thrown exceptions, so the granted right never
                // outlives the call.
                folder.getPermissions().removeLock( 4, lockItem, accessUser, false );
            }
        }
        }
    }

    /** {@inheritDoc} */
    @Override
    public InputStream getInputStream() throws IOException
    {
        connect();
        return stream;
    }

    /** {@inheritDoc} */
    @Override
    public String getHeaderField( String name )
    {
        try
        {
            connect();
        }
        catch( IOException e )
        {
            // ignore here. the exception is thrown by the caller with the getInputStream method
        }
        // If connect failed above, this returns null for the content type.
        if( "content-type".equalsIgnoreCase( name ) )
        {
            return contentType;
        }
        return super.getHeaderField( name );
    }

    /**
     * resolve the folder
     * 
     * @param repo the repository
     * @param tokens  the path segments
     * @return the folder
     */
    private RepositoryFolder resolveFolder( Repository repo, String[] tokens )
    {
        if( repo == null )
        {
            return null;
        }
        // For tokens ["a", "", "b", "x.rpt"] the loop goes root → a → b, skips the empty segment
        // and ignores "x.rpt".
        int len = tokens.length;
        RepositoryFolder folder = repo.getRoot();
        for( int i = 0; i < len - 1; i++ )
        {
            String segment = tokens[i];
            if( segment.trim().length() == 0 )
            {
                continue; // ignore empty segments like for /this//is/a/path
            }
            folder = folder.getFolder( segment );
            if( folder == null )
            {
                return null;
            }
        }
        return folder;
    }

}
