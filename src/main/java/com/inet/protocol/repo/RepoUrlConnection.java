/*
 * Resolves a repo: URL against the active repository and exposes the matching resource as a
 * buffered stream with a guessed content type. connect does all the work: it decodes the URL path,
 * splits it into segments, walks the folders from the repository root with findFolder, checks
 * access, then opens the resource data and tells zip from XML. getInputStream and getHeaderField
 * both call connect first, and the connected flag makes later calls reuse what the first
 * successful call opened.
 */
package com.inet.protocol.repo;

import com.inet.lib.io.FastBufferedInputStream;
import com.inet.lib.util.EncodingFunctions;
import com.inet.lib.util.IOFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.Utils;
import com.inet.report.repository.VirtualHomeInfo;
import com.inet.report.repository.abstracts.AbstractFolderChecks;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * URL Connection that loads a resource from the active repository. The url looks like
 * "repo:/folder/report.rpt"
 */
public class RepoUrlConnection extends URLConnection
{

    /**
     * Buffered stream over the resource data; it is assigned only on a connect that gets past
     * every check.
     */
    private InputStream dataStream;

    /**
     * Set to application/zip or text/xml when connect succeeds; it stays null if connect failed.
     */
    private String contentType;

    protected RepoUrlConnection( URL url )
    {
        super( url );
    }

    @Override
    public void connect() throws IOException
    {
        // The flag is set only at the end of a successful run, so an attempt that threw is retried
        // in full on the next call.
        if( connected )
        {
            return;
        }
        // The path is URL-decoded first so that escaped characters in folder or file names match
        // the names stored in the repository.
        String path = EncodingFunctions.decodeUrlPath( url.getPath() );
        String filename = null;

        // unused
        String parameters = "*.rpt";

        try
        {
            Repository repository = RepositoryManager.getInstance().getActiveRepository();
            if( repository == null )
            {
                throw new NoActiveRepositoryException();
            }
            String[] pathSegments = Utils.getPathSegments( path, false );
            if( pathSegments == null || pathSegments.length == 0 )
            {
                throw new IllegalArgumentException( "no file specified. Usage: repo:/folder/report.rpt" );
            }

            // The last segment is always the file name and all earlier segments are folders: for
            // segments [sales, 2020, r.rpt] the file is r.rpt and findFolder walks sales, then
            // 2020.
            filename = pathSegments[pathSegments.length - 1];
            if( pathSegments.length > 0 && pathSegments[0] != null )
            {
                // The first segment may name a user directory; a logged-in account is demanded
                // only when user directories are enabled and that root folder really is one.
                String userName = pathSegments[0];
                if( VirtualHomeInfo.isUserDirectoriesEnabled()
                    && AbstractFolderChecks.isUserDirectory( repository.getRoot().getFolder( userName ), userName ) )
                {
                    if( UserManager.getInstance().getCurrentUserAccount() == null )
                    {
                        throw new AccessDeniedException( "Must be authorized for user directory." );
                    }
                }
            }
            CCFolder folder = findFolder( repository, pathSegments );
            if( folder == null )
            {
                throw new FileNotFoundException( path );
            }

            CCResource file = folder.getResource( filename );
            if( file == null )
            {
                throw new FileNotFoundException( path );
            }
            if( FolderPermissions.isPermissionsActivated() )
            {
                // Reports and data views are checked against the execute bit, any other file
                // against the read bit: with permissions 4 a .rpt file is refused but an .xml file
                // passes, with 5 both pass.
                int permissions = folder.getPermission( file.getName() );
                String name = file.getName().toLowerCase();
                if( name.endsWith( ".rpt" ) || name.endsWith(".dataview"))
                {
                    // execute permission
                    if( ( permissions & 1 ) != 1 )
                    {
                        throw new AccessDeniedException( "Execute permission not set." );
                    }
                }
                else
                {
                    // read permission
                    if( ( permissions & 4 ) != 4 )
                    {
                        throw new AccessDeniedException( "Read permission not set." );
                    }
                }
            }

            InputStream is = file.getDataStream( false );
            dataStream = new FastBufferedInputStream( is );
            // The cast holds because dataStream was assigned a FastBufferedInputStream on the line
            // before; the result picks one of exactly two content types.
            if( IOFunctions.isZipFile( (FastBufferedInputStream)dataStream ) )
            {
                contentType = "application/zip"; //$NON-NLS-1$
            }
            else
            {
                contentType = "text/xml"; //$NON-NLS-1$
            }

            connected = true;
        }
        catch( AccessDeniedException ade )
        {
            // The requested URL is attached to the exception before it is rethrown, so the denial
            // carries the resource that was refused.
            ade.setUrl( url );
            throw ade;
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see java.net.URLConnection#getInputStream()
     */
    @Override
    public InputStream getInputStream() throws IOException
    {
        connect();

        return dataStream;
    }

    @Override
    public String getHeaderField( String name )
    {
        try
        {
            // An IOException from connect is swallowed here, so a content-type query after a
            // failed connect returns the still-null contentType.
            connect();
        }
        catch( IOException e )
        {
            // ignore
        }
        if( "content-type".equalsIgnoreCase( name ) ) //$NON-NLS-1$
        {
            return contentType;
        }
        return super.getHeaderField( name );
    }

    /**
     * Resolve folder in repository.
     */
    private CCFolder findFolder( Repository repository, String[] pathElements )
    {
        if( repository == null )
        {
            return null;
        }
        int len = pathElements.length;

        CCFolder startFolder = repository.getRoot();
        CCFolder folder = startFolder;
        // The loop stops before the last element because that element is the file name; blank
        // elements from doubled slashes are skipped, and with a single segment the root folder
        // itself is returned.
        for( int i = 0; i < len - 1; i++ )
        {
            String elem = pathElements[i];
            if( elem.trim().length() == 0 )
            {
                continue; // ignore "//"
            }

            folder = folder.getFolder( elem );

            if( folder == null )
            {
                // A missing intermediate folder ends the walk with null, which connect turns into
                // a FileNotFoundException for the whole path.
                return null;
            }
        }
        return folder;
    }
}
