package com.inet.report.repository.abstracts;

import com.inet.lib.util.EncodingFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.permissions.url.URLPermissionChecker;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.CCResourceChangeListener;
import com.inet.report.repository.FolderChangeEvent;
import com.inet.report.repository.IllegalNameException;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryEventLog;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.ResourceChangeEvent;
import com.inet.report.repository.Utils;
import com.inet.report.repository.VirtualHomeInfo;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.virtual.VirtualFolder;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupKey;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Default Server side folder implementation. This class hold functionality for redirecting to the permission
 * layer.<br>
 * The storage access is delegated to a {@link CCFolderImpl}.
 *
 */
public class AbstractFolder implements CCFolder
{
    private CCResourceChangeListener resourceChangeListener;

    private final CCFolder parent;

    private final CCFolderImpl folderImpl;

    /**
     * Creates a folder.<br>
     *
     * @param parent parental folder
     * @param resourceChangeListener change listener propagated to all children
     * @param folderImpl linked implementation to always use from the same AbstractFolder
     */
    public AbstractFolder( CCFolder parent, CCResourceChangeListener resourceChangeListener, CCFolderImpl folderImpl )
    {
        this.parent = parent;
        this.resourceChangeListener = resourceChangeListener;
        this.folderImpl = folderImpl;
    }

    /**
     * @return the implementation class for accessing the resources.
     */
    public CCFolderImpl getCCFolderImpl()
    {
        return folderImpl;
    }

    public List<CCResource> getAllResources( int permissionFlags, boolean deep )
    {
        List<CCResource> result = new ArrayList<>();
        List<CCResource> resources = filterResourcesByPermission( folderImpl.getResourcesImpl(), permissionFlags );
        if( resources != null )
        {
            result.addAll( resources );
        }
        if( deep )
        {
            List<CCFolder> folders = getFolders();
            if( folders != null )
            {
                for( CCFolder folder : folders )
                {
                    // The cast assumes every child folder is an AbstractFolder. Children are only
                    // those the current user can read (see getFolders), so unreadable subtrees are
                    // skipped.
                    List<CCResource> moreResources = ( (AbstractFolder)folder ).getAllResources( permissionFlags, deep );
                    if( moreResources != null )
                    {
                        result.addAll( moreResources );
                    }
                }
            }
        }
        return result;
    }

    @Override
    public AbstractFolder createFolder( String pathToSubfolder )
    {
        // Creating a subfolder needs either both bits of 6 or both bits of 3. Neither mask alone
        // is required.
        if( !( hasPermission( 6 ) || hasPermission( 3 ) ) )
        {
            throw new AccessDeniedException( Messages.get( "error.ADE.subfolder.nowrite" ) );
        }
        if( !Utils.isValidFileName( pathToSubfolder, true ) )
        {
            throw new IllegalNameException( false, pathToSubfolder );
        }
        RepositoryEventLog.CreateFolder.log( getRelativePath(), pathToSubfolder );
        return folderImpl.createFolderImpl( pathToSubfolder );
    }

    @Override
    public CCResource createResource( String name ) throws IllegalStateException, AccessDeniedException, IllegalArgumentException
    {
        if( !exists() )
        {
            throw new IllegalStateException( Messages.get( "error.cclog.folder.removed" ) );
        }

        if( FolderPermissions.isPermissionsActivated() )
        {
            Utils.checkPermissionLevel( this, name, 2 );
        }
        if( Utils.isValidFileName( name, false ) && AbstractResource.RESOURCE_FILENAME_FILTER.accept( new File( name ) ) )
        {
            // A duplicate name is logged and answered with null rather than an exception, and
            // nothing is created.
            if( getResource( name ) != null )
            {
                RepositoryServerPlugin.LOGGER.error( Messages.get( "error.cclog.resource.create", name ) );
                return null;
            }
            // temporary resources are not written to the event log
            if( !name.startsWith( ".~" ) )
            {
                RepositoryEventLog.CreateResource.log( getRelativePath(), name );
            }
            return folderImpl.createResourceImpl( name );
        }
        else
        {
            throw new IllegalNameException( true, name );
        }
    }

    /**
     * @param contentOfAFolder a list of resources to be evaluated
     * @return true if all rights are set, or permission is not activated
     */
    public boolean isAllFolderResourcesAllowed( List<CCResource> contentOfAFolder )
    {
        if( FolderPermissions.isPermissionsActivated() )
        {
            // Permission flag 0 makes every resource pass the filter, because (flags & 0) == 0
            // always holds.
            List<CCResource> allResources = getAllResources( 0, true );
            if( contentOfAFolder == null || allResources == null )
            {
                return false;
            }
            // Comparing sizes only works if contentOfAFolder was filtered from the same deep
            // listing. Any resource hidden by the filter makes the sizes differ.
            return contentOfAFolder.size() == allResources.size();
        }
        return true;
    }

    @Override
    public CCResourceChangeListener getChangeListener()
    {
        return resourceChangeListener;
    }

    @Override
    public void setResourceChangeListener( CCResourceChangeListener changeListener )
    {
        this.resourceChangeListener = changeListener;
    }

    @Override
    public boolean deleteResource( String name )
    {
        if( FolderPermissions.isPermissionsActivated() )
        {
            Utils.checkPermissionLevel( this, name, 6 );
        }
        // Deletion goes through a freshly created resource handle for the name. The result
        // reflects that handle's delete, not whether the resource existed before.
        return folderImpl.createResourceImpl( name ).delete();
    }

    /**
     * Implementation of equal. We use the location as criterion
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true;
        }
        else if( obj instanceof CCFolder )
        {
            URI our = getLocation();
            URI other = ( (CCFolder)obj ).getLocation();
            // Two folders are equal when their storage locations are equal, or when both have a
            // null location. hashCode uses the same location so it stays consistent with this.
            return our == null ? other == null : our.equals( other );
        }
        else
        {
            return super.equals( obj );
        }
    }

    @Override
    public int hashCode()
    {
        // Without a location, the hash falls back to identity. Equals still treats any two
        // null-location folders as equal, so those folders collide only in equals.
        return getLocation() != null ? getLocation().hashCode() : super.hashCode();
    }

    @Override
    public boolean isRootOfSomeRepository()
    {
        // Only a folder without a parent counts as a repository root.
        return getParent() == null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> getResources()
    {
        // A resource is listed if it has bit 4 or bit 1 set; either mask on its own is enough (see
        // filterResourcesByPermission).
        List<CCResource> resources = filterResourcesByPermission( folderImpl.getResourcesImpl(), 4, 1 );
        if( resources == null )
        {
            // never return null
            return new ArrayList<>( 0 );
        }
        return resources;
    }

    /**
     * Copy content of this folder to the given target folder. This method copies the content of this folder
     * to the target folder.<br>
     *
     * @param target Folder in the same repository to that the content of this folder is copied.
     * @return false if the target lies inside this folder, otherwise true
     */
    @Override
    public boolean copyFolderContent( CCFolder target )
    {
        //check if the target folder is a sub folder of the source. in that case, the source would be overwritten with itself
        if( Utils.checkTargetInParentFolder( this, target ) )
        {
            RepositoryServerPlugin.LOGGER.error( Messages.get( "error.cclog.folder.copy.source" ) );
            return false;
        }
        RepositoryEventLog.CopyFolder.log( getRelativePath(), target.getRelativePath() );
        copyFolders( target, getFolders() );
        // A single copy event is fired for the whole target once all subfolders and resources have
        // been copied.
        getChangeListener().stateChanged( new FolderChangeEvent( target, 0 ) );
        return true;
    }

    private void copyFolders( CCFolder target, List<CCFolder> sourceFolders )
    {
        // If the target is missing, the whole subtree copy stops at this level, including the
        // copying of resources.
        if( !target.exists() )
        {
            RepositoryServerPlugin.LOGGER.error( Messages.get( "error.cclog.folder.copy.target" ) );
            return;
        }
        for( CCFolder subFolder : sourceFolders )
        {
            List<CCFolder> subFolders = subFolder.getFolders();
            CCFolder targetSubFolder = target.createFolder( subFolder.getName() );
            if( targetSubFolder instanceof AbstractFolder )
            {
                ( (AbstractFolder)subFolder ).copyFolders( targetSubFolder, subFolders );
            }
            else
            {
                RepositoryServerPlugin.LOGGER.error( Messages.get( "error.cclog.folder.copy.target" ) );
            }
        }
        // Only resources directly in this folder with read bit 4 are copied. Subfolder resources
        // are handled by the recursion.
        List<CCResource> resources = getAllResources( 4, false );
        if( resources != null )
        {
            for( CCResource resource : resources )
            {
                resource.copyTo( target );
            }
        }
    }

    @Override
    public URI getLocation()
    {
        return folderImpl.getLocation();
    }

    @Override
    public String getName()
    {
        return folderImpl.getName();
    }

    @Override
    public boolean isReadable()
    {
        // Reading needs storage readability plus either bit 4 or bit 1.
        return folderImpl.isReadableImpl() && ( hasPermission( 4 ) || hasPermission( 1 ) );
    }

    @Override
    public boolean isWritable()
    {
        return folderImpl.isWritableImpl() && hasPermission( 2 );
    }

    @Override
    public boolean rename( String name )
    {
        // A rename is allowed only if every resource in the whole subtree is writable (bit 2).
        // Otherwise the filtered count differs from the unfiltered one and access is denied.
        if( !isAllFolderResourcesAllowed( getAllResources( 2, true ) ) )
        {
            throw new AccessDeniedException( Messages.get( "error.ADP.folder.rename" ) );
        }
        if( !Utils.isValidFileName( name, true ) )
        {
            throw new IllegalNameException( false, name );
        }
        if( !exists() )
        {
            throw new IllegalStateException( Messages.get( "error.cclog.folder.removed" ) );
        }
        String oldRelativePath = getRelativePath();
        if( getParent() != null )
        {
            // The event log records the parent's path together with the old and new names. For the
            // root, it records the root path "/".
            oldRelativePath = getParent().getRelativePath();
        }
        String oldName = getName();
        boolean success = folderImpl.renameImpl( name );
        if( success )
        {
            RepositoryEventLog.RenameFolder.log( oldRelativePath, oldName, name );
        }
        return success;
    }

    @Override
    public boolean delete()
    {
        return delete( false );
    }

    @Override
    public boolean delete( boolean force )
    {
        // The root of a repository can be removed only with force = true.
        if( isRootOfSomeRepository() && !force )
        {
            throw new IllegalArgumentException( Messages.get( "error.IAE.folder.delete" ) );
        }
        List<CCResource> resources = null;
        if( FolderPermissions.isPermissionsActivated() )
        {
            resources = getAllResources( 2, true );
            if( !isAllFolderResourcesAllowed( resources ) )
            {
                throw new AccessDeniedException( Messages.get( "error.ADE.folder.delete.permission" ) );
            }
        }
        else
        {
            resources = getAllResources( 0, true );
        }
        // A folder that still contains resources is deleted only when forced. When forced, a
        // delete event is fired for each resource before the storage delete runs.
        if( resources.size() == 0 || force )
        {
            for( CCResource res : resources )
            {
                getChangeListener().stateChanged( new ResourceChangeEvent( res, 2, null ) );
            }
            String oldName = getRelativePath();
            boolean delete = folderImpl.deleteImpl();
            if( delete )
            {
                RepositoryEventLog.DeleteFolder.log( oldName );
            }
            return delete;
        }
        else
        {
            throw new AccessDeniedException( Messages.get( "error.ADE.folder.delete" ) );
        }
    }

    /**
     * {@inheritDoc}
     */
    @SuppressWarnings("nls")
    @Override
    public String toString()
    {
        return getName();
    }

    @Override
    public CCFolder getParent()
    {
        return parent;
    }

    @Override
    public CCResource getResource( String child )
    {
        CCResource resource = folderImpl.createResourceImpl( child );
        return resource != null && resource.exists() ? resource : null;
    }

    @Override
    public List<CCFolder> getFolders()
    {
        if( getParent() != null )
        {
            return filterReadableFolders( folderImpl.getFoldersImpl() );
        }
        else
        {
            VirtualHomeInfo virtualHomeInfo = new VirtualHomeInfo();
            if( !virtualHomeInfo.isActive() )
            {
                return filterReadableFolders( folderImpl.getFoldersImpl() );
            }

            ArrayList<CCFolder> folders = new ArrayList<CCFolder>();
            AbstractFolder userFolder = getVirtualHomeFolder( virtualHomeInfo );

            if( userFolder != null )
            {
                String folderName = AbstractFolderChecks.getVirtualFolderName( this );

                if( folderName != null )
                {
                    folders.add( new VirtualFolder( this, userFolder, folderName, resourceChangeListener ) );
                }
            }

            List<CCFolder> rootFolders = folderImpl.getFoldersImpl();
            if( rootFolders != null )
            {
                for( CCFolder folder : rootFolders )
                {
                    // When virtual homes are active, the root's "users" folder is hidden
                    // (case-insensitively) unless it is configured to be shown. The user's virtual
                    // folder is inserted first instead.
                    if( "users".equalsIgnoreCase( folder.getName() ) && !virtualHomeInfo.isAdministrator() )
                    {
                        //hide the user folder
                        continue;
                    }
                    folders.add( folder );
                }

            }
            return filterReadableFolders( folders );
        }
    }

    @Override
    public AbstractFolder getFolder( String child )
    {
        // A null or empty child name returns this folder itself.
        if( child == null || child.length() == 0 )
        {
            return this;
        }

        AbstractFolder result = folderImpl.getFolderImpl( child );
        if( getParent() != null )
        {
            return result;
        }

        VirtualHomeInfo virtualHomeInfo = new VirtualHomeInfo();
        if( virtualHomeInfo.isActive() )
        {
            // At the root, a user-folder name is resolved to the current user's virtual home, if
            // one is available. A hidden "users" folder yields null even though it exists in
            // storage.
            result = resolveUserFolder( child, result );
            if( !virtualHomeInfo.isAdministrator() )
            {
                //hide the user folder
                if( "users".equalsIgnoreCase( child ) )
                {
                    return null;
                }
            }
        }
        return result;
    }

    private AbstractFolder resolveUserFolder( String child, AbstractFolder result )
    {
        if( AbstractFolderChecks.isUserFolderName( child ) )
        {
            // If this is a root folder check if it is a user folder
            // If so, create or restore the virtual home folder for the user
            AbstractFolder resultImpl = folderImpl.getFolderImpl( child );
            if( AbstractFolderChecks.isUserFolder( resultImpl, child ) )
            {
                AbstractFolder userFolder = getVirtualHomeFolder( new VirtualHomeInfo() );
                if( userFolder != null )
                {
                    result = new VirtualFolder( this, userFolder, child, resourceChangeListener );
                }
            }
        }
        return result;
    }

    /**
     * Returns the virtual home folder of the current user and creates it if required. Subclasses can override this
     * method.
     *
     * @param virtualHomeInfo information about the detected home folder
     * @return null if this folder is not the root folder of the active repository or no home folder is available
     */
    protected AbstractFolder getVirtualHomeFolder( VirtualHomeInfo virtualHomeInfo )
    {
        if( !virtualHomeInfo.isActive() )
        {
            return null;
        }
        if( !virtualHomeInfo.hasUserName() )
        {
            return null;
        }

        Repository repo = RepositoryManager.getInstance().getActiveRepository();
        if( repo == null )
        {
            return null;
        }

        if( getParent() != null )
        {
            // only a root folder of a repository can be used as virtual home
            return null;
        }
        CCFolder repositoryRoot = repo.getRoot();
        // Virtual homes are only served from the root of the currently active repository. Roots of
        // other repositories return null.
        if( repositoryRoot == null || !repositoryRoot.equals( this ) )
        {
            return null;
        }

        PermissionUrlObject virtualHomePermission = FolderPermissions.getVirtualHomePermission();
        if( virtualHomePermission == null )
        {
            return null;
        }
        if( FolderPermissions.isPermissionsActivated() )
        {
            // When permissions are active, a virtual-home access level of 0 disables home folders
            // entirely.
            if( virtualHomePermission.getAccess() == 0 )
            {
                return null;
            }
        }

        // Find the folder "users" and create it if it does not exists
        AbstractFolder usersFolder = folderImpl.getFolderImpl( "users" );
        if( usersFolder == null )
        {
            usersFolder = folderImpl.createFolderImpl( "users" );
            if( usersFolder == null )
            {
                return null;
            }
            UserGroupKey key = UsersAndGroups.GROUP_ALLUSERS;
            UserGroupInfo allusers = UserGroupManager.getInstance().getGroup( key.getName(), key.getType() );
            if( allusers != null )
            {
                // A newly created "users" folder gives read bit 4 to all users, so everyone can
                // reach their own subfolder. The permissions are saved even if that group is
                // missing.
                usersFolder.getFolderPermissions().addPermission( 4, allusers.getID(), true );
            }
            usersFolder.getFolderPermissions().savePermissions( usersFolder.getFolderPermissions().getPermissionUrlObject() );
        }

        // Fetch the virtual home folder for the user
        if( virtualHomeInfo.getUserAccountId() == null || virtualHomeInfo.getUserAccountId().equals( UserManager.PRIVILEGED_ACCOUNT_ID ) )
        {
            // without a regular user the users folder itself is returned
            return usersFolder;
        }

        // Create the virtual home folder
        String userFolderName = String.valueOf( virtualHomeInfo.getUserAccountId() );
        // Subfolders are grouped into a bucket named "_" plus the first three characters of the
        // user ID. For example, user ID "12345" lands in "users/_123/12345". An ID shorter than
        // three characters makes substring throw StringIndexOutOfBoundsException.
        String userID3 = "_" + userFolderName.substring( 0, 3 ); // group by the first three characters of the user id
        AbstractFolder user3Folder = usersFolder.folderImpl.getFolderImpl( userID3 );
        if( user3Folder == null )
        {
            // If the bucket cannot be created, user3Folder stays null and the next lookup throws a
            // NullPointerException.
            user3Folder = usersFolder.folderImpl.createFolderImpl( userID3 );
        }
        AbstractFolder userFolder = user3Folder.folderImpl.getFolderImpl( userFolderName );
        if( userFolder == null )
        {
            userFolder = user3Folder.folderImpl.createFolderImpl( userFolderName );
            if( userFolder != null )
            {
                FolderPermissions permission = userFolder.getFolderPermissions();
                PermissionUrlObject obj = permission.getPermissionUrlObject();
                if( obj != null )
                {
                    // Any existing permission object is saved first, and then the user's grant is
                    // added at the configured access level and saved again.
                    permission.savePermissions( obj );
                }
                permission.addPermission( virtualHomePermission.getAccess(), virtualHomeInfo.getUserAccountId(),
                                          false );
                permission.savePermissions( permission.getPermissionUrlObject() );
            }
        }

        return userFolder;
    }

    protected PermissionUrlObject[] getPermissionUrlObjects( FolderPermissions permissions )
    {
        // The system-wide permission is listed first, but order does not matter because
        // hasPermissionBits ORs the bits of every entry. A null entry contributes 0.
        return new PermissionUrlObject[]{ FolderPermissions.getSystemPermission(), permissions.getPermissionUrlObject() };
    }

    /**
     * Check if the user has a particular permission. The user is checked as follows:
     *
     * <ul>
     * <li>If the user is the privileged account, he has permission</li>
     * <li>If the user is an administrator or in the administrator group, he has permission</li>
     * <li>If the permissions grant the required permission for all users, he has permission</li>
     * <li>We walk up the folders until we find a set of required permission and check if the permission
     * of the user is compatible</li>
     * </ul>
     *
     * @param permission The permission to check. See {@link FolderPermissions}
     * @return if the current user has the required permission
     */
    private boolean hasPermission( int permission )
    {
        //return if permission is not activated
        if( !FolderPermissions.isPermissionsActivated() )
        {
            return true;
        }

        UserManager userManager = UserManager.getInstance();
        UserGroupManager groupManager = UserGroupManager.getInstance();
        UserAccount user = userManager.getCurrentUserAccount();

        if( user != null )
        {
            if( user.getID().equals( UserManager.PRIVILEGED_ACCOUNT_ID ) )
            {
                // privileged user has all access
                return true;
            }
            Set<UserGroupInfo> userGroups = groupManager.getGroupsForUser( user.getID() );
            UserGroupInfo adminGroupInfo = groupManager.getGroup( UsersAndGroups.GROUP_ADMINISTRATORS );
            if( user.getAccountType() == UserAccountType.Administrator )
            {
                // we have an administrator so return flag that user is administrator
                return true;
            }
            if( adminGroupInfo != null )
            {
                for( UserGroupInfo curGroup : userGroups )
                {
                    if( curGroup.getID().equals( adminGroupInfo.getID() ) )
                    {
                        //return if the user is member of the administrator role
                        return true;
                    }
                }
            }
        }

        FolderPermissions folderPermission = getFolderPermissions();

        // without own permissions use those of the nearest parent that has some
        selectParentPermission:
        if( folderPermission.getPermissionUrlObject() == null )
        {
            CCFolder root = this;
            while( root != null )
            {
                root = root.getParent();
                if( root == null )
                {
                    break selectParentPermission;
                }

                FolderPermissions rootPerm = root.getFolderPermissions();
                if( rootPerm.getPermissionUrlObject() != null )
                {
                    folderPermission = rootPerm;
                    break selectParentPermission;
                }
            }
        }

        PermissionUrlObject[] objects = getPermissionUrlObjects( folderPermission );
        return hasPermissionBits( permission, objects );
    }

    /**
     * @param permission the permission bits to evaluate, see {@link FolderPermissions}
     * @param perms the {@link PermissionUrlObject} to add and check
     * @return if true, all permission bits are set
     */
    private boolean hasPermissionBits( int permission, PermissionUrlObject... perms )
    {
        if( perms == null )
        {
            // A null array means no sources, which means no permission.
            return false;
        }

        int combined = 0;

        for( int i = 0; i < perms.length; i++ )
        {
            combined |= getCombinedPermission( perms[i] );
        }
        // Every requested bit must be present in the union of all sources. For example, a request
        // for 6 against a combined value of 4 fails, while a request for 4 against 6 succeeds.
        return ( combined & permission ) == permission;
    }

    /**
     * This method loads all the user roles for the current user. The set of roles is used to compute the
     * permissions for the user. All permissions of the roles are added because a user can have more than
     * one role set.<br>
     * e.g. if the user is a member of the administrator group, all permission are available.<br>
     * e.g. if the user is a customer but also an accountant, all rights are a superset of both permission sets.
     *
     * @param perm the {@link PermissionUrlObject} to add
     * @return the permission bits enabled for the current user to access this folder
     */
    private int getCombinedPermission( PermissionUrlObject perm )
    {
        UserGroupManager groupManager = UserGroupManager.getInstance();
        UserManager userManager = UserManager.getInstance();
        UserAccount curUser = userManager.getCurrentUserAccount();
        int combinedPermission = 0;

        if( perm == null )
        {
            return combinedPermission;
        }

        // The all-users grant is added before any user check, so an unknown or anonymous user
        // (null account) still gets whatever is granted to all users.
        UserGroupKey groupKey = UsersAndGroups.GROUP_ALLUSERS;
        UserGroupInfo allusers = groupManager.getGroup( groupKey.getName(), groupKey.getType() );
        // permissions granted to all users
        if( allusers != null )
        {
            combinedPermission |= perm.getRolePermission( allusers.getID() );
        }

        if( curUser != null )
        {
            if( curUser.getID().equals( UserManager.PRIVILEGED_ACCOUNT_ID ) )
            {
                // privileged user has all access
                return 7;
            }

            Set<UserGroupInfo> userGroups = groupManager.getGroupsForUser( curUser.getID() );
            UserGroupInfo adminGroupInfo = groupManager.getGroup( UsersAndGroups.GROUP_ADMINISTRATORS );

            //the administrator role grants all rights
            if( curUser.getAccountType() == UserAccountType.Administrator )
            {
                // we have an administrator so return all user rights
                return 7;
            }
            if( adminGroupInfo != null )
            {
                //all users in the administrator role grant all rights
                for( UserGroupInfo curGroup : userGroups )
                {
                    if( curGroup.getID().equals( adminGroupInfo.getID() ) )
                    {
                        //return if the user is member of the administrator role
                        return 7;
                    }
                }
            }

            //permissions set directly for the user
            combinedPermission |= perm.getUserPermission( curUser.getID() );
            // combine the permissions of all groups of the user
            for( UserGroupInfo curGroup : userGroups )
            {
                combinedPermission |= perm.getRolePermission( curGroup.getID() );
            }
        }
        return combinedPermission;
    }

    @Override
    public String getRelativePath()
    {
        // Paths end with "/", and the root is "/". For example, folder "b" under "a" gives
        // "/a/b/".
        return getParent() != null ? getParent().getRelativePath() + getName() + "/" : "/";
    }

    @Override
    public int getPermission( String name )
    {
        name = resolveTempName( name );
        // The permission is read before the existence check, but a folder that does not exist
        // always reports 0, whatever its stored permissions are.
        int permission = getFolderPermissions().getPermission( name );
        if( !exists() )
        {
            return 0;
        }
        return getPermissionImpl( name, permission );
    }

    /**
     * @param name of a resource or a folder
     * @param virtualPermission the permissions to reduce to what is really existing
     * @return permission cannot higher than existing resources
     */
    public int getPermissionImpl( String name, int virtualPermission )
    {
        boolean hasReadFilePermission = false;
        // Checking the report location uses a "repo" URL built from the encoded path. An
        // AccessDeniedException or a malformed URL both count as no read access.
        String relativePath = EncodingFunctions.encodeUrlPath( getRelativePath() + name );
        try
        {
            //errors are thrown in case of no read permission
            URLPermissionChecker.checkReportLocation( new URL( "repo", "", relativePath ) ); //$NON-NLS-1$
            hasReadFilePermission = true;
        }
        catch( AccessDeniedException e )
        {
            //do nothing
        }
        catch( MalformedURLException e )
        {
            //do nothing
        }

        // Only the lowest bit is removed, and only when it is set. For example, a virtual
        // permission of 5 becomes 4 when the report location check fails. Higher bits are left as
        // they are, and the folder implementation may reduce the value further.
        if( !hasReadFilePermission && ( virtualPermission & 1 ) == 1 )
        {
            // no real access to the location, so drop the lowest permission bit
            virtualPermission--;
        }
        return folderImpl.getPermissionImpl( name, virtualPermission );
    }

    /**
     * @param permission list to apply filter to for the current user
     * @param neededFlags variable amount of permission check values. can use previous masks to combine them
     * @return a filtered list
     */
    private static List<CCResource> filterResourcesByPermission( List<CCResource> permission, int... neededFlags )
    {
        if( permission == null )
        {
            return null;
        }
        List<CCResource> filteredList = new ArrayList<>();
        for( CCResource cc : permission )
        {
            // The flags come from the resource's own parent, not from this folder, so resources
            // merged in from subfolders are judged by their real location.
            int folderFlags = cc.getParent().getPermission( cc.getName() );
            for( int i = 0; i < neededFlags.length; i++ )
            {
                // Each mask must match fully, but a match on any one mask is enough, and the
                // resource is added only once because of the break.
                if( ( folderFlags & neededFlags[i] ) == neededFlags[i] )
                {
                    filteredList.add( cc );
                    break;
                }
            }
        }
        return filteredList;
    }

    /**
     * @param permission list to apply filter to for the current user
     * @return a filtered list
     */
    private static List<CCFolder> filterReadableFolders( List<CCFolder> permission )
    {
        if( permission == null )
        {
            return null;
        }
        List<CCFolder> filteredList = new ArrayList<>();
        for( CCFolder cc : permission )
        {
            if( cc.isReadable() )
            {
                filteredList.add( cc );
            }
        }
        return filteredList;
    }

    @Override
    public boolean exists()
    {
        return folderImpl.existsImpl();
    }

    @Override
    public FolderPermissions getFolderPermissions()
    {
        FolderPermissions permission = folderImpl.getFolderPermissions();
        // The VirtualFolder flag is set on the permission object returned by the implementation,
        // so later permission logic knows it is virtual.
        if( this instanceof VirtualFolder )
        {
            permission.setIsVirtualFolder( true );
        }
        return permission;
    }

    @Override
    public List<CCResource> listTempResources()
    {
        List<CCResource> result = new ArrayList<>();
        List<CCResource> resources = folderImpl.listTempResourcesImpl();
        if( resources != null )
        {
            result.addAll( resources );
        }
        // Temporary resources are collected recursively, but only through folders the current user
        // can read.
        List<CCFolder> folders = getFolders();
        if( folders != null )
        {
            for( CCFolder folder : folders )
            {
                List<CCResource> moreResources = folder.listTempResources();
                if( moreResources != null )
                {
                    result.addAll( moreResources );
                }
            }
        }
        return result;
    }

    /**
     * @param name to resolve
     * @return the best fallback name to check against for permissions
     */
    protected String resolveTempName( String name )
    {
        // Names of the form ".~prefix~base" are mapped to "base", so a temporary file is checked
        // with the permissions of its original resource. If there is no second '~', everything
        // after ".~" is the base name. The mapping is used only when that original resource
        // exists; otherwise the temporary name itself is checked.
        if( name.startsWith( ".~" ) )
        {
            String baseName = name.substring( 2 );
            int idx = baseName.indexOf( '~' );
            if( idx >= 0 )
            {
                baseName = baseName.substring( idx + 1 );
            }
            CCResource file = getCCFolderImpl().createResourceImpl( baseName );
            if( file != null && file.exists() )
            {
                // take the name only if the original resource exists
                return baseName;
            }
        }
        return name;
    }
}
