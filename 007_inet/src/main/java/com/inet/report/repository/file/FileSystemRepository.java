package com.inet.report.repository.file;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.Utils;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractRepository;
import com.inet.report.repository.i18n.RepositoryMessages;

import java.io.File;
import java.net.URI;

/**
 * Filesystem based implementation of a {@link AbstractRepository}.
 * 
 */
public class FileSystemRepository extends AbstractRepository
{
    /**
     * the root {@link AbstractFolder}.
     */
    private AbstractFolder rootFolder;

    /**
     * the {@link URI} of this repository.
     */
    private final URI      location;

    /**
     * Creates a new instance of this.
     * 
     * @param location the location-uri of this where the {@link AbstractFolder} and resources will be stored.
     */
    public FileSystemRepository( URI location )
    {
        // The field is assigned before the null check; it does not matter because the constructor
        // throws on null.
        this.location = location;
        if( location == null )
        {
            throw new NullPointerException( RepositoryMessages.getMessage( "error.NPE.repo.null" ) );
        }
        File f = new File( location );
        if( f.isFile() )
        {
            throw new IllegalArgumentException( RepositoryMessages.getMessage( "error.IAE.repo.notdir" ) );
        }
        File parent = f.getParentFile();
        if( parent != null && !parent.isDirectory() )
        {
            throw new IllegalArgumentException( RepositoryMessages.getMessage( "error.IAE.repo.noparent" ) );
        }
        // '|' is rejected anywhere in the path.
        if( f.getPath().indexOf( "|" ) != -1 )
        {
            throw new IllegalArgumentException( RepositoryMessages.getMessage( "error.IAE.repo.notallowed.char",
                                                                                "|" ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected synchronized void ensureRootFolder()
    {
        // Rebuilt also when the directory has vanished, so a deleted root is recreated on the next
        // access.
        if( rootFolder == null || !rootFolder.exists() )
        {
            rootFolder = new FileSystemNodeFactory( null, this ).createFolder( location );

            if( !rootFolder.exists() )
            {
                // Cannot get null pointer here otherwise an exception will be thrown
                new File( location ).mkdir();
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URI getLocation()
    {
        return location;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCFolder getRoot()
    {
        ensureRootFolder();
        return rootFolder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCFolder getFolder( String relativeLocation )
    {
        // Reject folder not in root folder
        CCFolder f = super.getFolder( relativeLocation );
        // The root itself, which has no parent, is never filtered.
        if( f != null && f.getParent() != null )
        {
            // Relativize leaves f's path unchanged when f is not below the root. A result that is
            // a proper prefix of the root path means f is an ancestor of the root. Example: root
            // "/data/repo/" and f "/data/" give "/data/", which is rejected.
            String foldersRelative =
                                     rootFolder.getLocation().relativize( f.getLocation() ).normalize().getPath();
            String rootFolderPath = rootFolder.getLocation().normalize().getPath();
            if( foldersRelative.length() > 0 && rootFolderPath.startsWith( foldersRelative )
                && rootFolderPath.length() > foldersRelative.length() )
            {
                // IMPORTANT - never return a parent level folder of the repository scope!
                f = null;
            }
        }
        return f;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCResource getResource( String relativeResourceLocation )
    {
        CCResource res = super.getResource( relativeResourceLocation );
        if( res != null )
        {
            // Reject resource not in root folder
            CCFolder f = super.getFolder( res.getParent().getRelativePath() );
            if( f != null )
            {
                String foldersRelative = rootFolder.getLocation().relativize( f.getLocation() ).normalize().getPath();
                String rootFolderPath = rootFolder.getLocation().normalize().getPath();
                if( foldersRelative.length() > 0 && rootFolderPath.startsWith( foldersRelative )
                    && rootFolderPath.length() > foldersRelative.length() )
                {
                    // IMPORTANT - never return a resource parent level of the repository scope!
                    res = null;
                }
            }
        }
        return res;
    }

    /**
     * Compares two resource URIs to check if they are within the same scope (same location by checking the paths). A
     * scope is overlapping if the two locations are the same or locations exactly before the scope location.
     * 
     * @param locationResource A URI of a resource
     * @param rootLocation The scope location of a repository
     * @return true if the two locations are within the same scope
     */
    public static boolean isScopeOverlapping( URI locationResource, URI rootLocation )
    {
        if( locationResource == null )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMessage( "error.cclog.repo.scope.urinull" ) );
            return false;
        }
        if( rootLocation == null )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryMessages.getMessage( "error.cclog.repo.scope.rootnull" ) );
            return false;
        }

        // The root path is passed first; the argument order follows the parameters of
        // Utils.isScopesOverlapping.
        if( Utils.isScopesOverlapping( rootLocation.getPath(), locationResource.getPath() ) )
        {
            return true;
        }
        return false;
    }
}
