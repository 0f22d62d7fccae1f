/*
 * Maps a repository folder onto an entry tree in the persistence store, where each child name is
 * stored as URL-safe Base64 without padding. The folder URI is kept ending in a slash so that
 * resolve appends a child instead of replacing the last segment. An entry counts as a subfolder
 * only when it has children of its own; a childless entry is a resource, and names starting with a
 * dot are kept as stored. Creating a folder writes a permissions marker into it so that
 * getFolderImpl, which checks for children, can find it. The location and the decoded folderName
 * are the shared state, and renameImpl rewrites both before copying the tree to its new sibling
 * entry and deleting the old one.
 */
package com.inet.report.repository.persistence;

import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.Utils;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.CCFolderImpl;
import com.inet.report.repository.abstracts.RepositoryNodeFactory;
import com.inet.report.repository.permission.FolderPermissions;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

/**
 * {@link CCFolderImpl} implementation.
 *
 */
public class PersistenceFolder implements CCFolderImpl
{
    /**
     * Decoded display name; it stays empty if the last path segment is not valid Base64, and is
     * replaced by renameImpl.
     */
    private String folderName = "";
    
    /** URI of this folder. */
    public URI location;

    /**
     * Builds the folder and resource objects handed out by this folder and supplies the
     * permissions cached in getFolderPermissions.
     */
    private RepositoryNodeFactory resourceFactory;

    /**
     * Lazily filled from the factory on the first call to getFolderPermissions.
     */
    private FolderPermissions permissions;

    /**
     * @param resourceFactory the resourceFactory
     * @param location URI of this folder
     */
    public PersistenceFolder( RepositoryNodeFactory resourceFactory, URI location )
    {
        this.resourceFactory = resourceFactory;
        this.location = location;
        // Without the trailing slash, URI.resolve would replace the last path segment instead of
        // descending into this folder; a URISyntaxException is ignored and leaves the location
        // unchanged.
        if( !this.location.toString().endsWith( "/" ) )
        {
            try
            {
                this.location = new URI( this.location.toString() + "/" );
            }
            catch( URISyntaxException e )
            {
            }
        }
        // The root location "/" has no encoded segment and is named "repository"; every other
        // folder decodes its name from the last path segment.
        if( location != null && !this.location.toString().equals( "/" ) )
        {
            try
            {
                // Encoding and decoding both use the platform default charset, so names round-trip
                // on one platform; an invalid segment only logs a debug message and leaves the
                // name empty.
                folderName = new String( Base64.getUrlDecoder().decode( Utils.getNameFromPath( location.getPath() ) ) );
            }
            catch( IllegalArgumentException ex )
            {
                RepositoryServerPlugin.LOGGER.debug( "Invalid Base64 Name :" + Utils.getNameFromPath( location.getPath() ) );
            }
        }
        else
        {
            folderName = "repository";
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder createFolderImpl( String folderName )
    {
        // createSubfolderEntry as shown always returns true, so the new folder is then looked up
        // like any existing one.
        if( !createSubfolderEntry( folderName ) )
        {
            return null;
        }
        return getFolderImpl( folderName );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder getFolderImpl( String folderName )
    {
        PersistenceEntry entry = PersistenceStore.getEntry( location.getPath() );
        // Example: the name "a" encodes to "YQ", so the subfolder is looked up at this folder's
        // path plus "YQ".
        folderName = Base64.getUrlEncoder().withoutPadding().encodeToString( folderName.getBytes() );
        PersistenceEntry subEntry = entry.resolve( folderName );
        // A missing entry or one without children counts as no folder, which is why
        // createSubfolderEntry writes a marker file; the result is null then, or when the factory
        // returns null.
        folderName = (subEntry.exists() && subEntry.getChildren().size() > 0) ? folderName : null;

        AbstractFolder dir = null;
        AbstractFolder res;
        if( folderName != null )
        {
            res = resourceFactory.createFolder( location.resolve( folderName ) );
            if( res != null )
                dir = res;
        }
        return dir;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCResource createResourceImpl( String resourceName )
    {
        return resourceFactory.createResource( resourceName );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCFolder> getFoldersImpl()
    {
        List<CCFolder> entries = new ArrayList<>();

        // isReadableImpl always returns true here, so this guard never shortens the listing.
        if( !isReadableImpl() )
            return entries;

        List<PersistenceEntry> children = PersistenceStore.getEntry( location.toString() ).getChildren();
        for( PersistenceEntry entry : children )
        {
            // Only entries with children are folders; childless entries are the resources listed
            // by getResourcesImpl.
            if( entry.getChildren().size() > 0 )
            {
                String name = entry.getName();
                // Dot-prefixed names other than ".~" names stay as stored; all others are decoded,
                // and a name that fails to decode is logged and skipped.
                if( !name.startsWith( "." ) || name.startsWith( ".~" ) )
                {
                    try
                    {
                        name = new String( Base64.getUrlDecoder().decode( name ) );
                    }
                    catch( IllegalArgumentException ex )
                    {
                        RepositoryServerPlugin.LOGGER.debug( "Invalid Base64 Name :" + name );
                        continue;
                    }
                }
                // getFolderImpl re-encodes the decoded name and repeats the existence and child
                // checks before the factory builds the folder.
                AbstractFolder folder = getFolderImpl( name );
                if( folder != null )
                    entries.add( folder );
            }
        }
        return entries;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean renameImpl( String newName )
    {
        PersistenceEntry entry = PersistenceStore.getEntry( location.toString() );
        // The destination is a sibling of this folder under the encoded new name; an existing
        // sibling of that name aborts the rename with a warning.
        PersistenceEntry dest = entry.getParent().resolve( Base64.getUrlEncoder().withoutPadding().encodeToString( newName.getBytes() ) );
        if( dest.exists() )
        {
            RepositoryServerPlugin.LOGGER.warn( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.cclog.folder.rename.exist", dest.getPath() ) );
            return false;
        }
        try
        {
            // The new location is the destination's URL path with a leading "/repository" prefix
            // removed and a trailing slash ensured; if the URI cannot be built, the error is
            // logged and location keeps its old value.
            String loc = dest.toURL().getPath();
            String prefix = "/repository";
            if( loc.startsWith( prefix ) )
            {
                loc = loc.substring( prefix.length() );
            }
            loc = !loc.endsWith( "/" ) ? loc + "/" : loc;
            location = new URI( loc );
        }
        catch( URISyntaxException ex )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.cclog.folder.rename", entry.getPath(), dest.toURL() ) );
        }
        // folderName and location are set before the copy, so they already carry the new name
        // whatever copyEntry returns.
        folderName = newName;
        // The old tree is deleted only when every entry was copied; otherwise the source is kept
        // and false is returned.
        if( copyEntry( entry, dest ) )
        {
            entry.deleteTree();
            return true;
        }
        return false;
    }

    /**
     * Copies one entry's value, if it has one, then its children recursively under the same names;
     * a null input stream means no value and goes straight to the children, while a null output
     * stream or a read or write error returns false.
     */
    private boolean copyEntry( PersistenceEntry from, PersistenceEntry to )
    {
        boolean result = true;
        try (InputStream inputStream = from.getInputStream())
        {
            if( inputStream != null )
            {
                try (OutputStream outputStream = to.getOutputStream())
                {
                    if( outputStream != null )
                    {
                        IOFunctions.copyData( inputStream, outputStream );
                    }
                    else
                    {
                        RepositoryServerPlugin.LOGGER.warn( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.cclog.file.copy.writenodata" ) );
                        return false;
                    }
                }
                catch( Exception e )
                {
                    RepositoryServerPlugin.LOGGER.error( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.cclog.file.copy.write", to.getPath() ) );
                    return false;
                }
            }
        }
        catch( IOException e )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.cclog.file.copy.read", from.getPath() ) );
            return false;
        }
        List<PersistenceEntry> children = from.getChildren();
        for( PersistenceEntry entry : children )
        {
            // Because && short-circuits, once one child fails no later children are copied and the
            // result stays false.
            result = result && copyEntry( entry, to.resolve( entry.getName() ) );
        }
        return result;
    }

    private boolean createSubfolderEntry( String folderName )
    {
        folderName = Base64.getUrlEncoder().withoutPadding().encodeToString( folderName.getBytes() );
        // An empty .inet.permissions child in the new encoded entry gives the folder the child
        // that getFolderImpl requires to see it as a folder.
        PersistenceStore.getEntry( location.resolve( folderName ).toString() ).resolve( ".inet.permissions" ).setString( "" );
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPermissionImpl( String user, int permissions )
    {
        // Returns the permissions passed in unchanged, so this folder adds no per-user
        // restriction.
        return permissions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FolderPermissions getFolderPermissions()
    {
        // Cached after the first fetch; if the factory returns null, it is asked again on the next
        // call.
        if( permissions == null )
        {
            FolderPermissions resourcePermissions = resourceFactory.getPermissions();
            permissions = resourcePermissions;
        }
        return permissions;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> getResourcesImpl()
    {
        List<CCResource> entries;
        // A missing folder yields null rather than an empty list, so callers must check for null.
        if( !existsImpl() )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.cclog.folder.notexsist", folderName ) );
            return null;
        }
        else
        {
            entries = new ArrayList<>();
            List<PersistenceEntry> children = PersistenceStore.getEntry( location.toString() ).getChildren();
            for( PersistenceEntry entry : children )
            {
                String name = entry.getName();
                // Accepts childless entries that are not dot-prefixed and not named
                // reportPermissions.xml, plus the two markers .directoryname and .dataview, which
                // pass even though they start with a dot.
                if( (entry.getChildren().size() == 0 && !name.startsWith( "." ) && !name.equals( ".inet.permissions" ) && !name.equals( "reportPermissions.xml" )) || name.equals( ".directoryname" ) || name.equals( ".dataview" ) )
                {

                    try
                    {
                        // Dot names are already raw; only encoded names are decoded, and a decode
                        // failure logs and skips the entry.
                        if( !name.startsWith( "." ) )
                        {
                            name = new String( Base64.getUrlDecoder().decode( name ) );
                        }

                        // Decoded names starting with ".~" are temporary resources, which only
                        // listTempResourcesImpl returns.
                        if( !name.startsWith( ".~" ) )
                        {
                            entries.add( resourceFactory.createResource( name ) );
                        }
                    }
                    catch( IllegalArgumentException ex )
                    {
                        RepositoryServerPlugin.LOGGER.debug( "Invalid Base64 Name :" + name );
                    }
                }
            }
        }
        return entries;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean deleteImpl()
    {
        // Uses the raw, still percent-encoded path, while existsImpl uses the decoded path.
        PersistenceEntry folder = PersistenceStore.getEntry( location.getRawPath() );
        if( folder.exists() )
        {
            folder.deleteTree();
            // Success requires the entry to exist first and to be gone after deleteTree; a folder
            // that was already missing returns false.
            if( !folder.exists() )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean existsImpl()
    {
        return PersistenceStore.getEntry( location.getPath() ).exists();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadableImpl()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWritableImpl()
    {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> listTempResourcesImpl()
    {
        List<CCResource> entries;
        if( !existsImpl() )
        {
            RepositoryServerPlugin.LOGGER.error( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.cclog.folder.notexsist", folderName ) );
            return null;
        }
        else
        {
            entries = new ArrayList<>();
            List<PersistenceEntry> children = PersistenceStore.getEntry( location.toString() ).getChildren();
            for( PersistenceEntry entry : children )
            {
                String name = entry.getName();
                // Only childless, non-dot entries whose decoded name begins with ".~" count as
                // temporary resources; names that fail to decode are logged and skipped.
                if( entry.getChildren().size() == 0 && !name.startsWith( "." ) )
                {
                    try
                    {
                        name = new String( Base64.getUrlDecoder().decode( name ) );

                        if( name.startsWith( ".~" ) )
                        {
                            entries.add( resourceFactory.createResource( name ) );
                        }
                    }
                    catch( IllegalArgumentException ex )
                    {
                        RepositoryServerPlugin.LOGGER.debug( "Invalid Base64 Name :" + name );
                    }
                }
            }
        }
        return entries;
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
    public String getName()
    {
        return folderName;
    }

}
