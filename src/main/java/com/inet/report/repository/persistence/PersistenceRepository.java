/*
 * Repository backed by the "repository" subtree of the shared Persistence store. The static
 * getEntry maps folder paths onto that subtree, and PersistenceFolder uses it for all of its reads
 * and writes. getRoot builds the root folder lazily through a PersistenceFolderFactory, grants the
 * all-users group permission 7 on it and checks for migration; this is repeated whenever the
 * subtree is missing. getFolder and getResource reuse the lookups of AbstractRepository and
 * discard results whose location, relativized against the root, fails a containment test on the
 * path.
 */
package com.inet.report.repository.persistence;

import com.inet.id.GUID;
import com.inet.persistence.Persistence;
import com.inet.persistence.PersistenceEntry;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractRepository;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.setup.RepositoryMigrator;
import com.inet.report.repository.virtual.VirtualFolder;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * Implementation of a repository on top of Persistence.
 *
 */
public class PersistenceRepository extends AbstractRepository
{
    private AbstractFolder rootFolder;

    /**
     * Captured once here; getEntry fetches the instance again on each call because it is static.
     */
    private Persistence persistence = null;

    /**
     * The constructor, initialize the Persistence connection.
     */
    public PersistenceRepository()
    {
        persistence = Persistence.getInstance();
    }

    /**
     * Get a PersistenceEntry for a path.
     *
     * @param path the path
     * @return the PersistenceEntry
     */
    public static PersistenceEntry getEntry( String path )
    {
        Persistence persistence = Persistence.getInstance();
        // The leading slash keeps the subtree prefix and the path apart: "a/b" resolves as
        // "repository/a/b", and "/" as "repository/".
        if( !path.startsWith( "/" ) )
        {
            path = "/" + path;
        }
        return persistence.resolve( "repository" + path );
    }

    @Override
    protected synchronized void ensureInitialized() throws IllegalArgumentException
    {
        // Also rebuilds when the "repository" entry has disappeared from persistence, not only on
        // first use.
        if( rootFolder == null || !persistence.resolve( "repository" ).exists() )
        {
            try
            {
                PersistenceFolderFactory factory = new PersistenceFolderFactory( null, this );
                // The factory starts without a folder, and createFolder gives the root no parent.
                rootFolder = factory.createFolder( new URI( "/" ) );
                UserGroupKey[] groupKey = new UserGroupKey[1];
                groupKey[0] = UsersAndGroups.GROUP_ALLUSERS;
                GUID groupID = UserGroupManager.getInstance().getGroup( groupKey[0].getName(), groupKey[0].getType() ).getID();
                FolderPermissions rootPermissions = rootFolder.getFolderPermissions();
                // Permission 7 has the lowest bit set, which RepositoryPermissionChecker reads as
                // the execute right, so all users can execute at the root.
                rootPermissions.addPermission( 7, groupID, true );

                RepositoryMigrator.needsMigration( this );
            }
            catch( URISyntaxException e )
            {
                // Wrapped so that callers only deal with the unchecked exception declared by the
                // method.
                throw new IllegalArgumentException( e );
            }
        }
    }

    /**
     * Find the location of the repository, this is going to be the persistence entry for repository.
     *
     * @return a URI to the location
     * @throws IllegalArgumentException if it was not possible to create a URI.
     */
    @Override
    public URI getLocation() throws IllegalArgumentException
    {
        try
        {
            return new URI( persistence.resolve( "repository" ).toString() );
        }
        catch( URISyntaxException e )
        {
            throw new IllegalArgumentException( e );
        }
    }

    /**
     * Get the root folder.
     *
     * @return {@inheritDoc}
     * @throws IllegalArgumentException {@inheritDoc}
     */
    @Override
    public CCFolder getRoot()
    {
        // Every root access goes through initialization, which restores the root when the
        // persistence subtree is missing.
        ensureInitialized();
        return rootFolder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCFolder getFolder( String relativePath )
    {
        CCFolder folder = super.getFolder( relativePath );
        // The root itself has no parent and is returned without the containment test.
        if( folder != null && folder.getParent() != null )
        {
            String relative = rootFolder.getLocation().relativize( folder.getLocation() ).normalize().getPath();
            String repoPahth = rootFolder.getLocation().normalize().getPath();
            // The folder is dropped when its path relative to the root is non-empty, a prefix of
            // the root path and shorter than it. With root "/", a folder at "/x/" relativizes to
            // "x/", which is not a prefix of "/", so the folder is kept.
            if( relative.length() > 0 && repoPahth.startsWith( relative ) && repoPahth.length() > relative.length() )
            {
                // relative path escape the repository root
                folder = null;
            }
        }
        return folder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCResource getResource( String relativePath )
    {
        CCResource resource = super.getResource( relativePath );

        if( resource != null )
        {
            // The parent is looked up again by its relative path so that the same containment test
            // can be applied to it.
            CCFolder parent = super.getFolder( resource.getParent().getRelativePath() );
            if( parent != null )
            {
                URI location = parent.getLocation();
                if( parent instanceof VirtualFolder )
                {
                    // The wrapped folder's location is used for a VirtualFolder, so the test runs
                    // on that location.
                    location = ( (VirtualFolder)parent ).getWrappedFolder().getLocation();
                }
                String relative = rootFolder.getLocation().relativize( location ).normalize().getPath();
                String repoPahth = rootFolder.getLocation().normalize().getPath();
                // Same test as in getFolder: a relative path that is a proper prefix of the root
                // path makes the resource null.
                if( relative.length() > 0 && repoPahth.startsWith( relative ) && repoPahth.length() > relative.length() )
                {
                    // relative path escape the repository root
                    resource = null;
                }
            }
        }
        return resource;
    }

}
