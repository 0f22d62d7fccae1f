/*
 * Shows a folder that lives outside the repository, the mirrored AbstractFolder, as part of the
 * repository tree under a chosen virtual name. Each child folder or resource it hands out is
 * wrapped again, folders in VirtualFolder and resources in VirtualResource, so browsing downward
 * stays inside the virtual view. Its URI location is built from the parent's location plus the
 * virtual name and is rebuilt after a rename. Read, write and permission checks use the virtual
 * home permission from FolderPermissions. delete and rename act only while the virtual name equals
 * the underlying name.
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
import com.inet.report.repository.filesystem.FileFolder;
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
 * Represents a folder outside the repository which content can be viewed.
 *
 */
public class VirtualFolder extends AbstractFolder
{

    /**
     * The folder being mirrored; its CCFolderImpl is handed to the superclass constructor, and
     * getWrappedFolder returns it unchanged.
     */
    private final AbstractFolder mirroredFolder;

    /**
     * The name shown for this folder. The four-argument constructor lets it differ from the
     * mirrored folder's name, and while it differs, delete and rename refuse.
     */
    private String virtualName;

    /**
     * Derived from the parent's location and virtualName; it must be rebuilt whenever virtualName
     * changes.
     */
    private URI location;

    /**
     * @param parent parent folder
     * @param fileSystemFolder folder that will be mirrored
     * @param listener change listener
     */
    public VirtualFolder( AbstractFolder parent, AbstractFolder fileSystemFolder, CCResourceChangeListener listener )
    {
        // Takes the mirrored folder's own name, so folders made this way, such as all wrapped
        // children, can be deleted and renamed.
        this( parent, fileSystemFolder, fileSystemFolder.getName(), listener );
    }

    /**
     * @param parent parent folder
     * @param fileSystemFolder folder that will be mirrored
     * @param virtualName name of the folder
     * @param listener change listener
     */
    public VirtualFolder( AbstractFolder parent, AbstractFolder fileSystemFolder, String virtualName, CCResourceChangeListener listener )
    {
        super( parent, listener, fileSystemFolder.getCCFolderImpl() );
        this.mirroredFolder = fileSystemFolder;
        this.virtualName = virtualName;
        // Must run after virtualName is assigned, because the location path is built from it.
        updateLocation();
    }

    private void updateLocation()
    {
        // Needs a parent; the child location is always derived from the parent's URI.
        URI parentLocation = getParent().getLocation();

        try
        {
            String parentPath = parentLocation.getPath();
            // Parent path "/home/" or "/home" with virtualName "docs" both give "/home/docs/",
            // because the separator is added only when it is missing and a trailing '/' is always
            // appended.
            String path = parentPath + (parentPath.endsWith( "/" ) ? "" : "/") + virtualName + "/";
            // Only the path is replaced; scheme, user info, host, port, query and fragment are
            // copied from the parent.
            location = new URI( parentLocation.getScheme(), parentLocation.getUserInfo(), parentLocation.getHost(), parentLocation.getPort(), path, parentLocation.getQuery(), parentLocation.getFragment() );
        }
        catch( URISyntaxException e )
        {
            if( RepositoryServerPlugin.LOGGER.isDebug() )
            {
                RepositoryServerPlugin.LOGGER.debug( "Creating virtual folder location failed: " + e.getMessage() );
            }
            // On failure the folder reuses its parent's location, so equals then treats it as
            // equal to the parent.
            location = parentLocation;
        }
    }

    @Override
    public AbstractFolder createFolder( String name )
    {
        // For example ".hidden" is rejected, while "._x", ".~lock" and "a.b" pass.
        if( name.startsWith( "." ) && !name.startsWith( "._" ) && !name.startsWith( ".~" )) // names starting with a dot are rejected, except "._" and ".~"
        {
            throw new IllegalArgumentException( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.IAE.subfolder.invalide", name ) );
        }
        AbstractFolder folder = super.createFolder( name );
        if( folder == null )
        {
            return folder;
        }
        else
        {
            // Wraps the created folder with this as its parent, so its location continues below
            // this folder's location.
            return new VirtualFolder( this, folder, getChangeListener() );
        }
    }

    @Override
    public CCResource createResource( String name )
    {
        CCResource resource = super.createResource( name );
        if( resource == null)
        {
            return resource;
        }
        else
        {
            return new VirtualResource( getChangeListener(), (AbstractResource)resource, this );
        }
    }

    @Override
    public boolean delete()
    {
        // Returns false without touching the mirrored folder when the virtual name differs from
        // the real one.
        if(!virtualName.equals( super.getName() )) {//nothing to do
            return false;
        }
        return super.delete();
    }

    @Override
    public boolean equals(Object obj) {
        // Equality rests on location alone, so this folder equals any CCElement with the same URI,
        // whatever its type.
        if(!(obj instanceof CCElement)) {
            return false;
        }
        CCElement otherElement = (CCElement) obj;
        URI location1 = getLocation();
        URI location2 = otherElement.getLocation();
        if (location1 == null) {
            return location2 == null;
        }
        return location1.equals(location2);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder getFolder( String name )
    {
        AbstractFolder folder = super.getFolder( name );
        // Each call builds a new wrapper; wrappers for the same child are distinct objects but
        // equal by location.
        return folder != null ? new VirtualFolder( this, folder, getChangeListener() ) : null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCFolder> getFolders()
    {
        List<CCFolder> list = super.getFolders();
        if( list == null )
        {
            return null;
        }
        else
        {
            List<CCFolder> content = new ArrayList<CCFolder>();
            for( CCFolder folder : list )
            {
                VirtualFolder vf = new VirtualFolder( this, (AbstractFolder)folder, getChangeListener() );
                // A child is listed only if it is readable under the virtual home rules and
                // VISIBLE_FILTER accepts a File built from its bare name, not from its real path.
                if(vf.isReadable() && FileFolder.VISIBLE_FILTER.accept( new File(folder.getName()) )) {
                    content.add( vf );
                }
            }
            return content;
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
    public String getName()
    {
        return virtualName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getPermission( String resourceName )
    {
        resourceName = resolveTempName(resourceName);
        if( FolderPermissions.isPermissionsActivated() )
        {
            // Access bits from all permission objects are OR-ed together, for example 4 and 1 give
            // 5; null entries are skipped.
            int access = 0;
            PermissionUrlObject[] po = getPermissionUrlObjects( getFolderPermissions() );
            if(po != null) {
                for (PermissionUrlObject permissionUrlObject : po)
                {
                    if(permissionUrlObject != null) {
                        access |= permissionUrlObject.getAccess();
                    }
                }
            }
            return getPermissionImpl( resourceName, access );
        }
        // With permissions deactivated, 7 is passed, which includes the read bit 4 and the write
        // bit 2 tested by isReadable and isWritable.
        return getPermissionImpl( resourceName, 7 );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CCResource getResource( String name )
    {
        CCResource resource = super.getResource( name );
        if( resource == null )
        {
            return resource;
        }
        else
        {
            return new VirtualResource( getChangeListener(), (AbstractResource)resource, this );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isReadable()
    {
        // Without a virtual home permission the folder is never readable, even when permissions
        // are deactivated. Otherwise the implementation must be readable and, if permissions are
        // active, bit 4 must be set.
        PermissionUrlObject vhpo = FolderPermissions.getVirtualHomePermission();
        if(vhpo == null) {
            return false;
        }
        return getCCFolderImpl().isReadableImpl() && (!FolderPermissions.isPermissionsActivated() || (vhpo.getAccess() & 4) > 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isRootOfSomeRepository()
    {
        // A virtual folder is never reported as the root of a repository.
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isWritable()
    {
        // Mirrors isReadable, but requires the write bit 2 and the implementation's writable
        // check.
        PermissionUrlObject vhpo = FolderPermissions.getVirtualHomePermission();
        if(vhpo == null) {
            return false;
        }
        return getCCFolderImpl().isWritableImpl() && (!FolderPermissions.isPermissionsActivated() || (vhpo.getAccess() & 2) > 0);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> getResources()
    {
        return wrapResources( super.getResources() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> listTempResources()
    {
        return wrapResources( super.listTempResources() );
    }

    @Override
    public boolean rename( String name )
    {
        if( name.startsWith( "." ) && !name.startsWith( "._" ) && !name.startsWith( ".~" )) // names starting with a dot are rejected, except "._" and ".~"
        {
            throw new IllegalArgumentException( RepositoryServerPlugin.REPOSITORY_MSG.getMsg( "error.IAE.subfolder.invalide", name ) );
        }
        if(!virtualName.equals( super.getName() )) {//nothing to do
            return false;
        }
        if(super.rename( name )) {
            virtualName = name;
            updateLocation();
            return true;
        }
        return false;
    }

    /**
     * Wraps the original {@link CCResource} with a {@link VirtualResource} to show the permissions of the user.
     *
     * @param list list of resources to wrap
     * @return the list of resources with added permissions
     */
    private List<CCResource> wrapResources( List<CCResource> list )
    {
        if( list == null )
        {
            return null;
        }
        else
        {
            // A null list stays null and an empty list gives an empty list. Every resource gets
            // this folder as its parent, so its permissions come from the virtual view.
            List<CCResource> content = new ArrayList<CCResource>( list.size() );
            for( CCResource resource : list )
            {
                content.add( new VirtualResource( getChangeListener(), (AbstractResource)resource, this ) );
            }
            return content;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> getAllResources( int desiredLevel, boolean recursive )
    {
        return wrapResources( super.getAllResources( desiredLevel, recursive ) );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected PermissionUrlObject[] getPermissionUrlObjects( FolderPermissions folderPermissions )
    {
        // Callers with the "reporting" permission also get a role permission with access 1 for the
        // all-users group, placed after the virtual home permission. If that group is not found,
        // only the virtual home permission is returned.
        if(SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "reporting" ) ))
        {
            UserGroupKey key = UsersAndGroups.GROUP_ALLUSERS;
            UserGroupInfo group = UserGroupManager.getInstance().getGroup( key.getName(), key.getType() );
            if(group != null) {
                PermissionUrlObject acePo = new PermissionUrlObject();
                acePo.addRolePermission( group.getID(), 1 );
                return new PermissionUrlObject[]{FolderPermissions.getVirtualHomePermission(), acePo};
            }
        }
        return new PermissionUrlObject[]{FolderPermissions.getVirtualHomePermission()};
    }

    /**
     * Get the folder that is wrapped.
     *
     * @return the {@link AbstractFolder}
     */
    public AbstractFolder getWrappedFolder()
    {
        return mirroredFolder;
    }
}
