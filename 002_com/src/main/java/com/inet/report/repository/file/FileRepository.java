package com.inet.report.repository.file;

import com.inet.report.BaseUtils;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.RepositoryUtils;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractRepository;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.DummyPermissions;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.permission.PermissionsInfo;

import java.io.File;
import java.net.URI;
import java.net.URL;

/**
 * A file representation of the repository implementation to get access to all folder and files in a file system.
 *
 * The repository and the resources supported tags.
 */
public class FileRepository extends AbstractRepository
{

    // root of the filesystem
    private AbstractFolder root;

    private final URI uri;

    /**
     * @param uri Location of the new fileRepository
     */
    public FileRepository( URI uri )
    {
        this( uri, new DummyPermissions() );
    }

    /**
     * @param uri Location of the new fileRepository
     * @param permissionsInfo the permissions info
     */
    public FileRepository( URI uri, PermissionsInfo permissionsInfo )
    {
        super( permissionsInfo );
        this.uri = uri;
        // The field is assigned before the null check, but the exception still stops construction.
        if( uri == null )
        {
            throw new NullPointerException( Messages.getMsg( "error.NPE.repo.null" ) );
        }
        File file = new File( uri );
        if( file.isFile() )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.repo.notdir" ) );
        }
        // Paths containing "|" are rejected outright.
        if( file.getPath().indexOf( "|" ) != -1 )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.repo.notallowed.char", "|" ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected synchronized void initialize()
    {
        // Returns early when an existing root is still present on disk, so a root deleted
        // externally is rebuilt on the next call.
        if( root != null && root.exists() )
        {
            return;
        }

        // Builds the root through a fresh context whose listener is this repository.
        root = new FolderContext( null, this, getPermissionsInfo() ).getFolderByLocation( uri );

        if( !root.exists() )
        {
            // Default permissions are written only when this call actually created the directory.
            if( new File( uri ).mkdirs() )
            {
                FolderPermissions folderPermissions = root.getFolderPermissions();
                if( getPermissionsInfo().isPermissionsActivated() )
                {
                    // With permissions active, everyone gets flag 4 and the current web user, if
                    // known, gets 7.
                    folderPermissions.addPermission( 4, "*", "*", false );
                    // give the current user full permissions if available
                    WebUserInfo wuti = getPermissionsInfo().getCurrentWebUserInfo();
                    if( wuti != null )
                    {
                        folderPermissions.addPermission( 7, "*", wuti.getWebUserName(), false );
                    }
                }
                else
                {
                    folderPermissions.addPermission( FolderPermissions.ALL_PERMISSIONS.getPermission( "*" ), "*", "*", false );
                }

                try
                {
                    // A failed save is only logged; the root folder stays usable.
                    URL location = new File( root.getLocation() ).toURI().toURL();
                    root.getFolderPermissions().savePermissions( location );
                }
                catch( Exception e )
                {
                    BaseUtils.error( Messages.getMsg( "error.cclog.repo.permission", e.getMessage() ) );
                }
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URI getLocation()
    {
        return uri;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCFolder getRoot()
    {
        initialize();
        return root;
    }

    /**
     * Check if the file inside the scope. The scope is the root fileRepository.
     *
     * @param rootUri      Root {@link URI}
     * @param location {@link URI}
     * @return true, if the files inside the scope.
     */
    public static boolean isInScope( URI rootUri, URI location )
    {
        if( rootUri == null )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.repo.scope.urinull" ) );
            return false;
        }
        if( location == null )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.repo.scope.rootnull" ) );
            return false;
        }
        // Only the path parts are compared; scheme and host are ignored.
        return RepositoryUtils.isSubPath( location.getPath(), rootUri.getPath() );
    }

}
