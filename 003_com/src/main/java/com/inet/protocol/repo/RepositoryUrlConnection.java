/*
 * Serves repository resources through the URLConnection API: connect() decodes the URL file part
 * into a repository path, loads the matching resource from the active repository and exposes its
 * bytes as a buffered stream, choosing the content type by testing whether the data is a zip
 * archive. When the repository uses permissions, connect() walks the path to the parent folder and
 * temporarily grants right 4 on the resource name for the session user if it is missing. It then
 * requires right 1 before reading, and revokes any grant it made in a finally block.
 * getInputStream and getHeaderField both call connect first, which returns at once after the first
 * success.
 */
package com.inet.protocol.repo;

import com.inet.lib.util.IOFunctions;
import com.inet.report.ReportRuntimeException;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.repository.Folder;
import com.inet.report.repository.PathUtils;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.Resource2;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

/**
 * A {@link URLConnection} that gets the data from the repository behind the URL.
 */
public class RepositoryUrlConnection extends URLConnection
{
    /**
     * Holds the whole resource in memory; stays null until connect succeeds.
     */
    private InputStream contentStream;

    /**
     * Either application/zip or text/xml after a successful connect, otherwise null; reported only
     * through getHeaderField.
     */
    private String contentType;

    protected RepositoryUrlConnection( URL url )
    {
        super( url );
    }

    /**
     * @see java.net.URLConnection#connect()
     */
    @Override
    public void connect() throws IOException
    {
        // Makes connect idempotent: the flag is only set at the end of a successful load, so a
        // failed attempt is tried again on the next call.
        if( connected )
        {
            return;
        }

        String urlPath = url.getFile();

        Folder folder = null;
        boolean addRight = false;
        // Defaults used by the revoke in the finally block; userName stays * when there is no
        // session user or the user has no name.
        String userName = "*";
        String resourceName = "*.rpt";
        // Every connect on any instance runs under this class lock, so one connection's temporary
        // grant and its revoke never interleave with another connection's.
        synchronized( RepositoryUrlConnection.class )
        {
        try
        {
            Repository repository = RepositoryManager.getInstance().getActive();
            if( repository == null )
            {
                throw new ReportRuntimeException();
            }
            // Percent escapes are decoded as ISO-8859-1; the decoded path is used both for the
            // folder walk and for findResource.
            String requestPath = URLDecoder.decode( urlPath, "ISO-8859-1" ); 
            String[] splitPath = PathUtils.splitPath( requestPath, false );
            if( splitPath == null || splitPath.length == 0 )
            {
                throw new IllegalArgumentException( "no file specified." );
            }
            // The last path segment is the resource name, e.g. reports/sales/a.rpt gives a.rpt.
            resourceName = splitPath[splitPath.length - 1];

            if( repository.hasPermissions() )
            {
                folder = resolveFolder( repository, splitPath );
                if( folder == null )
                {
                    throw new FileNotFoundException( requestPath );
                }

                WebUserInfo webUserInfo = WebUserInfoFactory.getSessionWebUserInfo();
                if( webUserInfo != null )
                {
                    String webUserName = webUserInfo.getWebUserName();
                    if( webUserName != null )
                    {
                        userName = webUserName;
                    }
                }

                // ensure access rights, the right is revoked again at the end
                int permission = folder.getPermission( resourceName );
                // Grants only when bit 4 is missing and records that in addRight, so the finally
                // block revokes exactly what was added here and nothing that was already set.
                if( (permission & 4) == 0 )
                {
                    folder.getPermissionSet().grantRight( 4, resourceName, userName, false );
                    addRight = true;
                }
            }

            // load data
            Resource2 resource = repository.findResource( requestPath );
            if( resource == null )
            {
                throw new FileNotFoundException( requestPath );
            }
            // Whenever permissions are on, folder is non-null here, because a null folder already
            // threw above.
            if( repository.hasPermissions() && folder != null )
            {
                int permission = folder.getPermission( resource.getName() );
                // Bit 1 is the right the message below names as execute; without it the data is
                // not read, even though bit 4 was granted above.
                if( (permission & 1) == 0 )
                {
                    throw new AccessDeniedException( "Access denied. Execute right not set." );
                }
            }
            byte[] data = resource.getData();
            contentStream = new BufferedInputStream( new ByteArrayInputStream( data ) );

            // The cast is needed because the field is typed InputStream; the stream was just
            // created as a BufferedInputStream.
            if( IOFunctions.isZipFile( (BufferedInputStream)contentStream ) )
            {
                contentType = "application/zip";
            }
            else
            {
                contentType = "text/xml"; //$NON-NLS-1$
            }

            connected = true;
        }
        catch( AccessDeniedException ade )
        {
            // Attaches the requested URL to the exception before rethrowing it; other exceptions
            // pass through unchanged.
            ade.setUrl( url );
            throw ade;
        }
        finally
        {
            // Runs on success and failure alike, so a grant made above does not outlive this call.
            if( addRight && folder != null )
            {
                folder.getPermissionSet().revokeRight( 4, resourceName, userName, false );
            }
        }
        }

    }

    @Override
    public InputStream getInputStream() throws IOException
    {
        connect();
        return contentStream;
    }

    /**
     * @see java.net.URLConnection#getHeaderField(java.lang.String)
     */
    @Override
    public String getHeaderField( String name )
    {
        try
        {
            // Only IOException is swallowed here; runtime exceptions from connect, such as the
            // no-file argument error, still propagate. After a failed connect the content type
            // reported below is null.
            connect();
        }
        catch( IOException e )
        {
            // ignore
        }
        if( "content-type".equalsIgnoreCase( name ) )
        {
            return contentType;
        }
        return super.getHeaderField( name );
    }

    /**
     * Resolve the requested {@link Folder} from the path
     * 
     * @param repository {@link Repository} the root element
     * @param path the path as array
     * @return the {@link Folder} or null if a folder of the path does not exist
     */
    private Folder resolveFolder( Repository repository, String[] path )
    {
        // Only the segments before the last one are folders, and blank segments, e.g. from a
        // doubled slash, are skipped. Example: [reports, , sales, a.rpt] walks root, reports,
        // sales and returns sales; a one-element path returns the root folder.
        if( repository == null )
        {
            return null;
        }
        int index = 0;
        int size = path.length;
        Folder folderYouAskedFor = repository.getRootFolder();
        while( index < size - 1 )
        {
            String nextName = path[index];
            if( nextName.trim().length() != 0 )
            {
                Folder nextChild = folderYouAskedFor.getFolder( nextName );
                folderYouAskedFor = nextChild;

                // A missing intermediate folder ends the walk with null, which connect reports as
                // FileNotFoundException.
                if( folderYouAskedFor == null )
                {
                    return null;
                }
            }
            index++;
        }
        return folderYouAskedFor;
    }
}
