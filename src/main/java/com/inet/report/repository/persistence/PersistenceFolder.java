/*
 * Maps one repository folder onto a tree of persistence entries. Each child name is stored Base64
 * URL-encoded without padding; an entry with children is a folder and a leaf entry is a resource.
 * The folder keeps its URI location with a trailing slash so that child URIs resolve beneath it,
 * and reaches its entries through PersistenceRepository.getEntry. New folders get a marker child
 * so they count as folders at once, and a rename copies the whole tree under the new name before
 * deleting the old one. Most dot-prefixed stored names are bookkeeping entries hidden from
 * listings, while decoded names starting with ".~" mark temporary resources that are listed
 * separately.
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
import com.inet.report.repository.i18n.Messages;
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
 * Folder implementation on top of Persistence, a folder is an entry with children.
 *
 */
public class PersistenceFolder implements CCFolderImpl
{
    /**
     * Builds the child folders, resources and folder permissions; its folder is set by
     * PersistenceFolderFactory.createFolder after this object is constructed.
     */
    private RepositoryNodeFactory factory;

    /**
     * Location of the folder
     */
    public URI location;

    /**
     * Keeps the empty value when the last path segment is not valid Base64.
     */
    private String folderName = "";

    /**
     * Created on first use by getFolderPermissions and then reused.
     */
    private FolderPermissions folderPermissions;

    /**
     * The PersistenceFolder constructor
     *
     * @param factory the parent factory
     * @param location the URI to this folder
     */
    public PersistenceFolder( RepositoryNodeFactory factory, URI location )
    {
        this.factory = factory;
        this.location = location;
        // The trailing slash matters for URI.resolve: "/a/b".resolve("c") gives "/a/c", but
        // "/a/b/".resolve("c") gives "/a/b/c".
        if( !this.location.toString().endsWith( "/" ) )
        {
            try
            {
                this.location = new URI( this.location.toString() + "/" );
            }
            catch( URISyntaxException e )
            {
                // just a trailing slash
            }
        }

        // The root location "/" has no encoded segment, so it gets a fixed display name.
        if( location == null || this.location.toString().equals( "/" ) )
        {
            folderName = "repository";

        }
        else
        {
            try
            {
                // The last path segment holds the Base64 form of the name; "YWJj", for example,
                // yields "abc".
                folderName = new String( Base64.getUrlDecoder().decode( Utils.getNameFromPath( location.getPath() ) ) );
            }
            catch( IllegalArgumentException iae )
            {
                RepositoryServerPlugin.LOGGER.debug( "Invalid Base64 Name :" + Utils.getNameFromPath( location.getPath() ) );
            }
        }
    }

    @Override
    public AbstractFolder createFolderImpl( String name )
    {
        // The marker gives the new entry a child, which getFolderImpl requires before it treats an
        // entry as a folder.
        if( !createFolderMarker( name ) )
        {
            return null;
        }
        return getFolderImpl( name );
    }

    @Override
    public AbstractFolder getFolderImpl( String name )
    {
        PersistenceEntry entry = PersistenceRepository.getEntry( location.getPath() );
        // Stored names are encoded the same way everywhere, so "abc" is looked up as "YWJj".
        name = Base64.getUrlEncoder().withoutPadding().encodeToString( name.getBytes() );
        entry = entry.resolve( name );
        // An entry that is missing or has no children is not a folder, so null is returned.
        if( entry.exists() && entry.getChildren().size() > 0 )
        {
            return factory.createFolder( location.resolve( name ) );
        }
        return null;
    }

    @Override
    public CCResource createResourceImpl( String name )
    {
        // Resources are created from the name alone; the factory supplies the parent location.
        return factory.createResource( name );
    }

    @Override
    public List<CCFolder> getFoldersImpl()
    {
        List<CCFolder> folders = new ArrayList<CCFolder>();

        // isReadableImpl of this class returns true, so every child entry is examined.
        if( !isReadableImpl() )
        {
            return folders;
        }

        for( PersistenceEntry childEntry : PersistenceRepository.getEntry( location.toString() ).getChildren() )
        {
            // Only entries with children are folder candidates; leaf entries are resources.
            if( childEntry.getChildren().size() > 0 )
            {
                String name = childEntry.getName();
                // Names starting with "." other than ".~" skip decoding and reach getFolderImpl as
                // stored, where they are encoded again before lookup.
                if( !name.startsWith( "." ) || name.startsWith( ".~" ) )
                {
                    try
                    {
                        name = new String( Base64.getUrlDecoder().decode( name ) );
                    }
                    catch( IllegalArgumentException iae )
                    {
                        RepositoryServerPlugin.LOGGER.debug( "Invalid Base64 Name :" + name );
                        // An undecodable name is logged and left out of the list instead of
                        // failing the whole listing.
                        continue;
                    }
                }

                AbstractFolder child = getFolderImpl( name );
                if( child != null )
                {
                    folders.add( child );
                }
            }
        }
        return folders;
    }

    @Override
    public boolean renameImpl( String newName )
    {
        PersistenceEntry entry = PersistenceRepository.getEntry( location.toString() );
        // The destination is a sibling under the same parent, named with the encoded new name.
        PersistenceEntry destination = entry.getParent()
            .resolve( Base64.getUrlEncoder().withoutPadding().encodeToString( newName.getBytes() ) );

        // An existing entry under the new name makes the rename fail without changing anything.
        if( destination.exists() )
        {
            RepositoryServerPlugin.LOGGER.warn( Messages.getMsg( "error.cclog.folder.rename.exist", destination.getPath() ) );
            return false;
        }

        try
        {
            // The entry URL path includes the "repository" subtree prefix, which getEntry adds
            // back, so it is stripped to get a location relative to that subtree.
            String uriString = destination.toURL().getPath();
            String prefix = "/repository";
            if( uriString.startsWith( prefix ) )
            {
                uriString = uriString.substring( prefix.length() );
            }
            // Restores the trailing slash that the constructor guarantees, so child resolution
            // keeps working.
            if( !uriString.endsWith( "/" ) )
            {
                uriString += "/";
            }
            this.location = new URI( uriString );
        }
        catch( URISyntaxException use )
        {
            RepositoryServerPlugin.LOGGER.error( Messages.getMsg( "error.cclog.folder.rename", entry.getPath(), destination.toURL() ) );
        }
        // The location and name are set before the copy and stay set whatever the copy returns.
        folderName = newName;

        // The old tree is deleted only after a full copy succeeds.
        if( copyEntryTree( entry, destination ) )
        {
            entry.deleteTree();
            return true;
        }

        return false;
    }

    /**
     * Copy all entries from a folder.
     *
     * @param src the source folder
     * @param dest the target folder
     * @return true, if no errors
     */
    private boolean copyEntryTree( PersistenceEntry src, PersistenceEntry dest )
    {
        boolean result = true;

        // An entry without data gives a null stream; then only its children are copied.
        try( InputStream in = src.getInputStream() )
        {
            if( in != null )
            {
                try( OutputStream out = dest.getOutputStream() )
                {
                    if( out != null )
                    {
                        IOFunctions.copyData( in, out );
                    }
                    else
                    {
                        RepositoryServerPlugin.LOGGER.warn( Messages.getMsg( "error.cclog.file.copy.writenodata" ) );
                        return false;
                    }
                }
                catch( Exception e )
                {
                    RepositoryServerPlugin.LOGGER.error( Messages.getMsg( "error.cclog.file.copy.write", dest.getPath() ) );
                    return false;
                }
            }
        }
        catch( IOException e )
        {
            RepositoryServerPlugin.LOGGER.error( Messages.getMsg( "error.cclog.file.copy.read", src.getPath() ) );
            return false;
        }

        // Because of the && the recursion stops at the first failing child, so later children are
        // not copied.
        for( PersistenceEntry child : src.getChildren() )
        {
            PersistenceEntry newChild = dest.resolve( child.getName() );
            result = result && copyEntryTree( child, newChild );
        }
        return result;
    }

    private boolean createFolderMarker( String name )
    {
        // Writing an empty string to the ".inet.permissions" child creates the encoded folder
        // entry together with the child that marks it as a folder.
        name = Base64.getUrlEncoder().withoutPadding().encodeToString( name.getBytes() );
        PersistenceEntry entry = PersistenceRepository.getEntry( location.resolve( name ).toString() );
        entry = entry.resolve( ".inet.permissions" );
        entry.setString( "" );
        return true;
    }

    @Override
    public int getPermissionImpl( String userName, int resourceRight )
    {
        // The right passed in is returned unchanged; the user name plays no part here.
        return resourceRight;
    }

    @Override
    public FolderPermissions getFolderPermissions()
    {
        if( folderPermissions == null )
        {
            // The factory returns null while it has no folder;
            // PersistenceFolderFactory.createFolder sets that folder right after construction.
            folderPermissions = factory.createFolderPermissions();
        }
        return folderPermissions;
    }

    @Override
    public List<CCResource> getResourcesImpl()
    {
        // A missing folder gives null, not an empty list, so callers must tell the two apart.
        if( !existsImpl() )
        {
            RepositoryServerPlugin.LOGGER.error( Messages.getMsg( "error.cclog.folder.notexsist", folderName ) );
            return null;
        }

        List<CCResource> resources = new ArrayList<CCResource>();

        for( PersistenceEntry childEntry : PersistenceRepository.getEntry( location.toString() ).getChildren() )
        {
            String name = childEntry.getName();
            // Child entries with children and most dot-prefixed names are skipped;
            // ".directoryname" and ".dataview" are kept. For example, ".inet.permissions" and
            // "reportPermissions.xml" never become resources.
            if( ( childEntry.getChildren().size() > 0 || name.startsWith( "." )
                || name.equals( ".inet.permissions" )
                || name.equals( "reportPermissions.xml" ) ) && !name.equals( ".directoryname" )
                && !name.equals( ".dataview" ) )
            {
                continue;
            }

            try
            {
                // Dot-prefixed names that remain are stored as they are, so only the other names
                // are decoded.
                if( !name.startsWith( "." ) )
                {
                    name = new String( Base64.getUrlDecoder().decode( name ) );
                }
                // Decoded names starting with ".~" are temporary and are left to
                // listTempResourcesImpl.
                if( !name.startsWith( ".~" ) )
                {
                    resources.add( factory.createResource( name ) );
                }
            }
            catch( IllegalArgumentException iae )
            {
                RepositoryServerPlugin.LOGGER.debug( "Invalid Base64 Name :" + name );
            }
        }
        return resources;
    }

    @Override
    public boolean deleteImpl()
    {
        // The raw path keeps the encoded form of the location.
        PersistenceEntry entry = PersistenceRepository.getEntry( location.getRawPath() );
        if( entry.exists() )
        {
            entry.deleteTree();
            // True only when the entry existed and is gone after deleteTree.
            return !entry.exists();
        }
        return false;
    }

    @Override
    public boolean existsImpl()
    {
        // Existence is decided by the persistence entry alone, with no check for children.
        return PersistenceRepository.getEntry( location.getPath() ).exists();
    }

    @Override
    public boolean isReadableImpl()
    {
        // Every folder of this kind is reported readable and writable; permission checks happen
        // elsewhere.
        return true;
    }

    @Override
    public boolean isWritableImpl()
    {
        return true;
    }

    @Override
    public List<CCResource> listTempResourcesImpl()
    {
        if( !existsImpl() )
        {
            RepositoryServerPlugin.LOGGER.error( Messages.getMsg( "error.cclog.folder.notexsist", folderName ) );
            return null;
        }

        List<CCResource> resources = new ArrayList<CCResource>();

        for( PersistenceEntry childEntry : PersistenceRepository.getEntry( location.toString() ).getChildren() )
        {
            String name = childEntry.getName();
            // Only leaf entries whose decoded name starts with ".~" are temporary resources; the
            // ".~" names are stored Base64 encoded like ordinary names.
            if( childEntry.getChildren().size() > 0 || name.startsWith( "." ) )
            {
                continue;
            }

            // decode the Base64 name of the entry and create the resource
            try
            {
                name = new String( Base64.getUrlDecoder().decode( name ) );
                if( name.startsWith( ".~" ) )
                {
                    resources.add( factory.createResource( name ) );
                }
            }
            catch( IllegalArgumentException iae )
            {
                RepositoryServerPlugin.LOGGER.debug( "Invalid Base64 Name :" + name );
            }
        }
        return resources;
    }

    @Override
    public URI getLocation()
    {
        // renameImpl replaces this location, so callers should not cache an earlier result across
        // a rename.
        return location;
    }

    @Override
    public String getName()
    {
        // Either "repository" for the root or the decoded name; it is empty if decoding failed.
        return folderName;
    }
}
