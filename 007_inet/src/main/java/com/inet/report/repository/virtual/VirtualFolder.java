/*
 * Presents an existing repository folder inside a virtual folder tree under a name that may differ
 * from the wrapped folder's own name, with a location URI built from the virtual parent's location
 * plus that name. Each child folder or resource it hands out is wrapped again as a VirtualFolder
 * or VirtualResource with this folder as parent, so navigation and locations stay in the virtual
 * tree. Read and write checks depend on the virtual home permission from FolderPermissions, and
 * rename and delete are refused while the virtual name differs from the name the superclass
 * reports.
 */
package com.inet.report.repository.virtual;

import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.CCResourceChangeListener;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.abstracts.AbstractFolder;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.report.repository.file.FileSystemFolder;
import com.inet.report.repository.i18n.RepositoryMessages;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * A folder of virtual folder structure that can have a different name than of the duplicated folder
 *
 *
 */
public class VirtualFolder extends AbstractFolder
{

    /**
     * The folder given at construction; it is only handed back by getWrappedFolder, while the
     * superclass receives that folder's implementation object.
     */
    private final AbstractFolder wrappedFolder;

    /**
     * Name reported by getName and used to build the location; only a successful rename changes
     * it.
     */
    private String virtualName;

    /**
     * URI computed by updateLocation at construction and after rename; equals compares only this
     * value.
     */
    private URI location;

    /**
     * @param parent the parent in the virtual folder system
     * @param ccFolder the folder to wrap
     * @param changeListener the listener to handle modifications
     */
    public VirtualFolder( AbstractFolder parent, AbstractFolder ccFolder, CCResourceChangeListener changeListener )
    {
        // Uses the wrapped folder's current name as the virtual name; the child lookups in this
        // class create their wrappers this way.
        this( parent, ccFolder, ccFolder.getName(), changeListener );
    }

    /**
     * @param parent the parent in the virtual folder system
     * @param ccFolder the folder to wrap
     * @param virtualName the name of the folder in the virtual environment
     * @param changeListener the listener to handle modifications
     */
    public VirtualFolder( AbstractFolder parent, AbstractFolder ccFolder, String virtualName, CCResourceChangeListener changeListener )
    {
        // The super call runs first so that updateLocation below can read getParent().
        super( parent, changeListener, ccFolder.getCCFolderImpl() );
        this.wrappedFolder = ccFolder;
        this.virtualName = virtualName;
        updateLocation();
    }

    /**
     * Builds the location from the parent location and the virtual name
     */
    private void updateLocation()
    {
        // The parent must already have a location, since a null one would throw
        // NullPointerException here.
        final URI parentLocation = getParent().getLocation();
        try
        {
            // Example: parent path /repo and virtual name Sales give /repo/Sales/, and /repo/
            // gives the same; the trailing slash lets VirtualResource append a resource name
            // directly to this path.
            final String newPath = parentLocation.getPath() + ( parentLocation.getPath().endsWith( "/" ) ? "" : "/" ) + virtualName + "/";
            // Scheme, user info, host, port, query and fragment are copied from the parent; only
            // the path changes.
            location = new URI( parentLocation.getScheme(), parentLocation.getUserInfo(), parentLocation.getHost(), parentLocation.getPort(), newPath, parentLocation.getQuery(), parentLocation.getFragment() );
        }
        catch( URISyntaxException ex )
        {
            if( RepositoryServerPlugin.LOGGER.isDebug() )
            {
                RepositoryServerPlugin.LOGGER.debug( "Creating virtual folder location failed: " + ex.getMessage() );
            }
            // On a malformed URI the parent's location is used, so location is not left null by
            // this method.
            location = parentLocation;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder createFolder( String name )
    {
        // Names starting with a dot are refused unless they start with ._ or .~; for example
        // reports and ._meta pass, while .hidden throws IllegalArgumentException.
        if( !name.startsWith( "." ) || name.startsWith( "._" ) || name.startsWith( ".~" ) )
        {
            AbstractFolder ccFolder = super.createFolder( name );
            if( ccFolder == null )
            {
                // Null from the superclass means nothing was created and is returned as is.
                return ccFolder;
            }
            // The new folder is wrapped with this folder as parent, so its location extends this
            // folder's virtual path.
            return new VirtualFolder( this, ccFolder, getChangeListener() );
        }
        throw new IllegalArgumentException( RepositoryMessages.getMessage( "error.IAE.subfolder.invalide", name ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCResource createResource( String resourceName )
    {
        CCResource resource = super.createResource( resourceName );
        if( resource == null )
        {
            return resource;
        }
        // The created resource must be an AbstractResource for the cast; its wrapper's location is
        // this folder's path plus the resource name.
        return new VirtualResource( getChangeListener(), (AbstractResource)resource, this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean delete()
    {
        // A folder shown under a name other than the one the superclass reports is not deleted;
        // false is returned instead.
        if( !virtualName.equals( super.getName() ) )
        {
            return false;
        }
        return super.delete();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        // Equality rests only on location URIs, so two separately built wrappers for the same
        // virtual path are equal, as is any other CCElement with that URI.
        if( !( obj instanceof CCElement ) )
        {
            return false;
        }
        CCElement e = (CCElement)obj;
        URI thisURI = getLocation();
        URI eURI = e.getLocation();
        if( thisURI == null )
        {
            // Two elements without a location count as equal.
            return eURI == null;
        }
        return thisURI.equals( eURI );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder getFolder( String name )
    {
        AbstractFolder ccFolder = super.getFolder( name );
        // Each lookup builds a fresh wrapper, so results must be compared with equals rather than
        // identity.
        return ccFolder != null ? new VirtualFolder( this, ccFolder, getChangeListener() ) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCFolder> getFolders()
    {
        List<CCFolder> folder = super.getFolders();
        if( folder == null )
        {
            // A null list from the superclass is passed on as null, not as an empty list.
            return null;
        }
        List<CCFolder> ret = new ArrayList<CCFolder>();
        for( CCFolder f : folder )
        {
            VirtualFolder vf = new VirtualFolder( this, (AbstractFolder)f, getChangeListener() );
            // A child is kept only if it is readable under the virtual home permission and its
            // name passes the file system visibility filter.
            if( vf.isReadable() && FileSystemFolder.VISIBLE_FILTER.accept( new File( f.getName() ) ) )
            {
                ret.add( vf );
            }
        }
        return ret;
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
        return virtualName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPermission( String userId )
    {
        userId = resolveUserId( userId );
        // With folder permissions switched off, 7 is passed instead, with all of the bits 4, 2 and
        // 1 set.
        if( FolderPermissions.isPermissionsActivated() )
        {
            int perms = 0;
            final FolderPermissions folderPermissions = getFolderPermissions();
            // This class's override supplies the virtual home permission and, for users with the
            // reporting system permission, an all-users role entry.
            PermissionUrlObject[] urlObjects = getPermissionUrlObjects( folderPermissions );
            // combine all permissions
            if( urlObjects != null )
            {
                for( PermissionUrlObject urlObject : urlObjects )
                {
                    if( urlObject != null )
                    {
                        // Access bits of every non-null object are ORed, so 4 and 2 combine to 6
                        // before getPermissionImpl resolves them for the user.
                        perms |= urlObject.getAccess();
                    }
                }
            }
            return getPermissionImpl( userId, perms );
        }
        else
        {
            // permissions not activated then allow all access
            return getPermissionImpl( userId, 7 );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCResource getResource( String resourceName )
    {
        CCResource resource = super.getResource( resourceName );
        if( resource == null )
        {
            return resource;
        }
        return new VirtualResource( getChangeListener(), (AbstractResource)resource, this );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadable()
    {
        // Without a virtual home permission object the folder is unreadable even when permissions
        // are switched off.
        PermissionUrlObject virtualHomePermission = FolderPermissions.getVirtualHomePermission();
        if( virtualHomePermission == null )
        {
            return false;
        }
        // With permissions active, bit 4 decides: access 6 is readable and access 2 is not; the
        // folder implementation must report readable as well.
        return getCCFolderImpl().isReadableImpl() && ( !FolderPermissions.isPermissionsActivated() || ( virtualHomePermission.getAccess() & 4 ) > 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRootOfSomeRepository()
    {
        // A virtual folder never reports itself as a repository root.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWritable()
    {
        PermissionUrlObject virtualHomePermission = FolderPermissions.getVirtualHomePermission();
        if( virtualHomePermission == null )
        {
            return false;
        }
        // With permissions active, bit 2 decides: access 6 is writable and access 4 is not; the
        // folder implementation must report writable as well.
        return getCCFolderImpl().isWritableImpl() && ( !FolderPermissions.isPermissionsActivated() || ( virtualHomePermission.getAccess() & 2 ) > 0 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> getResources()
    {
        List<CCResource> list = super.getResources();
        // Resources are rewrapped so their locations follow this folder's virtual path.
        return wrapResources( list );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> listTempResources()
    {
        List<CCResource> list = super.listTempResources();
        return wrapResources( list );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean rename( String newName )
    {
        // Same name rule as createFolder; a refused name throws before the virtual name is
        // checked.
        if( !newName.startsWith( "." ) || newName.startsWith( "._" ) || newName.startsWith( ".~" ) )
        {
            // Renaming returns false while the virtual name differs from the name the superclass
            // reports.
            if( !virtualName.equals( super.getName() ) )
            {
                return false;
            }
            if( super.rename( newName ) )
            {
                // The virtual name is set before updateLocation because the new path is built from
                // it; on failure both stay unchanged.
                this.virtualName = newName;
                updateLocation();
                return true;
            }
            return false;
        }
        throw new IllegalArgumentException( RepositoryMessages.getMessage( "error.IAE.subfolder.invalide", newName ) );
    }

    /**
     * @param wrappedList the resources to wrap, can be null
     * @return the wrapped list
     */
    private List<CCResource> wrapResources( List<CCResource> wrappedList )
    {
        if( wrappedList == null )
        {
            // Null input gives null, not an empty list.
            return null;
        }
        List<CCResource> newList = new ArrayList<CCResource>( wrappedList.size() );
        for( CCResource resource : wrappedList )
        {
            // Each element must be an AbstractResource, otherwise the cast throws
            // ClassCastException.
            newList.add( new VirtualResource( getChangeListener(), (AbstractResource)resource, this ) );
        }
        return newList;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> getAllResources( int desiredLevel, boolean recursive )
    {
        // Level and recursion are handled by the superclass; only its result is wrapped.
        return wrapResources( super.getAllResources( desiredLevel, recursive ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PermissionUrlObject[] getPermissionUrlObjects( FolderPermissions folderPermissions )
    {
        // users with the system permission "reporting" get an additional permission for the all users group
        if( SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "reporting" ) ) )
        {
            // For callers with the reporting system permission, when the all-users group exists a
            // second object grants that group's ID role permission 1 beside the virtual home
            // permission.
            UserGroupKey key = UsersAndGroups.GROUP_ALLUSERS;
            UserGroupInfo group = UserGroupManager.getInstance().getGroup( key.getName(), key.getType() );
            if( group != null )
            {
                PermissionUrlObject roleGetFileComplete = new PermissionUrlObject();
                roleGetFileComplete.addRolePermission( group.getID(), 1 );

                // The virtual home permission may be null here; getPermission skips null entries
                // when combining.
                return new PermissionUrlObject[]{
                    FolderPermissions.getVirtualHomePermission(),
                    roleGetFileComplete};

            }
        }
        // Reached when the caller lacks the reporting permission or the all-users group lookup
        // returns null.
        return new PermissionUrlObject[]{
            FolderPermissions.getVirtualHomePermission()};
    }

    /**
     * @return The wrapped folder
     */
    public AbstractFolder getWrappedFolder()
    {
        // Returns the folder given to the constructor, not the implementation object held by the
        // superclass.
        return wrappedFolder;
    }

}
