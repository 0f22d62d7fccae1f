package com.inet.report.repository.abstracts;

import com.inet.report.BaseUtils;
import com.inet.report.permissions.AccessDeniedException;
import com.inet.report.permissions.PermissionDeniedException;
import com.inet.report.permissions.PermissionUrlObject;
import com.inet.report.permissions.RepoUrlChecker;
import com.inet.report.permissions.WebUserInfo;
import com.inet.report.permissions.WebUserInfoFactory;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.FolderChangeEvent;
import com.inet.report.repository.InvalidNameException;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryChangeListener;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.RepositoryUtils;
import com.inet.report.repository.ResourceChangeEvent;
import com.inet.report.repository.VirtualHomeInfo;
import com.inet.report.repository.i18n.Messages;
import com.inet.report.repository.permission.FolderPermissions;
import com.inet.report.repository.permission.PermissionsInfo;
import com.inet.report.repository.virtual.VirtualFolder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * This is the basic class for folders. It delegates the storage handling to a
 * {@link FolderImpl} and adds permission checks and the handling of virtual
 * home folders.
 *
 * Normally the application get's a folder instance from the
 * {@link RepositoryManager#getActiveRepository()} method. This folder represent
 * the root of repository.
 *
 */
public class AbstractFolder implements CCFolder
{

    private PermissionsInfo permissionsInfo;

    private RepositoryChangeListener changeListener;

    private final FolderImpl folderImpl;

    private final CCFolder parentFolder;

    /**
     * The Default constructor
     * 
     * @param parentFolder the parent folder. It is <code>null</code> for a root
     *            folder.
     * @param pl PermissionsInfo is valid for all resources in this repository
     * @param rl RepositoryChangeListener keeps every change in the repository
     * @param folderImpl the implementation of the real folder handing. e.g.
     *            external file.
     */
    public AbstractFolder( CCFolder parentFolder, PermissionsInfo pl, RepositoryChangeListener rl, FolderImpl folderImpl )
    {
        this.parentFolder = parentFolder;
        permissionsInfo = pl;
        changeListener = rl;
        this.folderImpl = folderImpl;
    }

    /**
     * Gets the {@link FolderImpl} which determines the main actions for
     * reading and writing information.
     * 
     * @return folder implementation.
     */
    public FolderImpl getCCFolderImpl()
    {
        return folderImpl;
    }

    /**
     * Find the resources of this folder and optionally of all its subfolders.
     * 
     * @param permission filter for returned resources which permissions has all
     *            bits defined in permission.
     * @param all Get resources from all subfolders.
     * @return the resources of this folder (and of all subfolders if requested)
     *         filtered by permission parameter.
     */
    public List<CCResource> getAllResources( int permission, boolean all )
    {
        List<CCResource> ret = new ArrayList<CCResource>();

        // get all resources from this level
        List<CCResource> resources = filterByPermission( folderImpl.getResources(), permission );
        if( resources != null )
        {
            ret.addAll( resources );
        }

        if( all )
        {
            // get all resources from all subfolders
            // filter it by permission it self
            List<CCFolder> folders = getFolders();
            if( folders != null )
            {
                for( CCFolder folder : folders )
                {
                    // The cast assumes every subfolder returned by getFolders is an
                    // AbstractFolder.
                    List<CCResource> subFolderResources = ( (AbstractFolder)folder ).getAllResources( permission, all );
                    if( subFolderResources != null )
                    {
                        ret.addAll( subFolderResources );
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Getter for the property "PermissionsInfo".
     * 
     * @return Returns the permissions info.
     */
    protected PermissionsInfo getPermissionsInfo()
    {
        return permissionsInfo;
    }

    /**
     * Setter for the property "PermissionsInfo".
     * 
     * @param fp The permissions info to set.
     */
    public void setPermissionsInfo( PermissionsInfo fp )
    {
        this.permissionsInfo = fp;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder createFolder( String name )
    {
        // Creating a subfolder needs both read (4) and write (2), i.e. the value 6.
        if( !hasPermission( 6 ) )
        {
            throw new PermissionDeniedException( Messages.getMsg( "error.ADE.subfolder.nowrite" ) );
        }
        if( !RepositoryUtils.isValidName( name, true ) )
        {
            throw new InvalidNameException( false, name );
        }
        return folderImpl.getSubFolder( name );
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public CCResource createResource( String name ) throws IllegalStateException, PermissionDeniedException, IllegalArgumentException
    {
        if( !exists() )
        {
            throw new IllegalStateException( Messages.getMsg( "error.cclog.folder.removed" ) );
        }
        // permission check
        if( getPermissionsInfo().isPermissionsActivated() )
        {
            RepositoryUtils.checkPermission( this, name, 2 );
        }

        // The name must be valid as a resource name and accepted by the resource file filter, e.g.
        // by its extension.
        if( !RepositoryUtils.isValidName( name, false ) || !AbstractResource.EXTENDED_RESOURCE_FILE_FILTER.accept( new File( name ) ) )
        {
            throw new InvalidNameException( true, name );
        }

        // An existing resource of that name is logged as an error and null is returned instead of
        // an exception.
        if( getResource( name ) != null )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.resource.create", name ) );
            return null;
        }
        return folderImpl.getResourceByName( name );
    }

    /**
     * Deletes all resources of this folder and its subfolders. If all resources
     * were deleted, the subfolders are deleted too.
     * 
     * @return {@code true} if all resources could be deleted
     */
    public boolean clear()
    {
        if( !exists() )
        {
            throw new IllegalStateException( Messages.getMsg( "error.ISE.clear.file" ) );
        }

        // here we will get only allowed resources which we can delete
        // or rename.
        List<CCResource> resources = getAllResources( 2, true );
        // With permissions active, every resource of the whole tree must be writable, detected by
        // comparing the count of writable resources with the count of all resources.
        if( !isAllFolderResourcesAllowed( resources ) )
        {
            throw new PermissionDeniedException( Messages.getMsg( "error.ADE.clear.nopermission" ) );
        }
        getChangeListener().stateChanged( new FolderChangeEvent( this, 1 ) );

        //
        // delete
        //
        boolean ret = true;
        for( CCResource resource : resources )
        {
            if( !resource.delete() )
            {
                ret = false;
            }
        }

        // at least if there are no resources in the subfolder we can delete it too.
        if( ret )
        {
            List<CCFolder> folders = getFolders();
            if( folders != null )
            {
                for( int i = 0; i < folders.size(); i++ )
                {
                    folders.get( i ).delete( true );
                }
            }
        }
        return ret;
    }

    /**
     * Checks whether the given list contains all resources of the folder and
     * its subfolders, if permissions are activated.
     *
     * @param resources is a list of resources which can be shown in the folder.
     * @return {@code true} if all resources are allowed and {@code false}
     *         otherwise.
     */
    public boolean isAllFolderResourcesAllowed( List<CCResource> resources )
    {
        // without permission support all child resources are allowed
        if( getPermissionsInfo().isPermissionsActivated() )
        {
            // here we will get all resources, in order to compare it with allowed ones.
            List<CCResource> allAvailable = getAllResources( 0, true );
            if( resources == null || allAvailable == null )
            {
                return false;
            }
            // Only the counts are compared, which works because the writable list is a filtered
            // subset of the full list.
            if( resources.size() != allAvailable.size() )
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the ChangeListener which will report every change in this folder
     * and his sub structure.
     * 
     * @return the listener which will report a change.
     */
    @Override
    public RepositoryChangeListener getChangeListener()
    {
        return changeListener;
    }

    /**
     *
     * {@inheritDoc}
     */
    @Override
    public void setResourceChangeListener( RepositoryChangeListener rl )
    {
        changeListener = rl;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean deleteResource( String name )
    {
        if( getPermissionsInfo().isPermissionsActivated() )
        {
            RepositoryUtils.checkPermission( this, name, 6 );
        }

        return folderImpl.getResourceByName( name ).delete();
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object folder )
    {
        if( folder == this )
        {
            return true;
        }
        if( folder instanceof CCFolder )
        {
            URI tl = getLocation();
            URI ol = ( (CCFolder)folder ).getLocation();
            // Folders are equal when their locations match, so two instances of the same folder
            // compare equal; hashCode uses the same location.
            return tl == null ? ol == null : tl.equals( ol );
        }
        return super.equals( folder );
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        return getLocation() != null ? getLocation().hashCode() : super.hashCode();
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean isRootOfSomeRepository()
    {
        return getParent() == null;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public List<CCResource> getResources()
    {
        // Only readable resources are returned and never null.
        List<CCResource> ret = filterByPermission( folderImpl.getResources(), 4 );
        if( ret == null )
        {
            return new ArrayList<CCResource>( 0 );
        }
        return ret;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean copyFolderContent( CCFolder toFolder )
    {

        if( RepositoryUtils.isInvalidCopySource( this, toFolder ) )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.source" ) );
            return false;
        }

        List<CCFolder> listOfFolders = getFolders();
        copyFolderTree( toFolder, listOfFolders );
        getChangeListener().stateChanged( new FolderChangeEvent( toFolder, 0 ) );
        return true;
    }

    private void copyFolderTree( CCFolder toDirectory, List<CCFolder> folders )
    {
        // A missing target stops the copy at this level, but the caller still reports success.
        if( !toDirectory.exists() )
        {
            BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.target" ) );
            return;
        }

        // recursive copy all folders
        for( CCFolder path : folders )
        {
            List<CCFolder> subPath = path.getFolders();
            // Subfolders are created in the target first and copied recursively; the folder's
            // permissions and then its directly contained resources follow.
            CCFolder subdirectory = toDirectory.createFolder( path.getName() );
            if( subdirectory instanceof AbstractFolder )
            {
                ( (AbstractFolder)path ).copyFolderTree( subdirectory, subPath );
            }
            else
            {
                BaseUtils.error( Messages.getMsg( "error.cclog.folder.copy.target" ) );
            }
        }

        // copy the folder permissions to the target folder
        this.getFolderPermissions().copyTo( toDirectory );
        // get the resources of this level and copy them to the new folder
        List<CCResource> resources = getAllResources( 6, false );
        if( resources != null )
        {
            for( CCResource resource : resources )
            {
                resource.copyTo( toDirectory );
            }
        }
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public URI getLocation()
    {
        return folderImpl.getLocation();
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String getName()
    {
        return folderImpl.getName();
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean isReadable()
    {
        return folderImpl.isFolderExecutable() && hasPermission( 4 );
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean isWritable()
    {
        return folderImpl.isFolderDeletable() && hasPermission( 2 );
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean rename( String name )
    {
        // here we will get only allowed resources which we can delete
        // or rename.
        List<CCResource> resources = getAllResources( 2, true );

        if( !isAllFolderResourcesAllowed( resources ) )
        {
            throw new PermissionDeniedException( Messages.getMsg( "error.ADP.folder.rename" ) );
        }

        if( !RepositoryUtils.isValidName( name, true ) )
        {
            throw new InvalidNameException( false, name );
        }

        if( !exists() )
        {
            throw new IllegalStateException( Messages.getMsg( "error.cclog.folder.removed" ) );
        }
        // containsFolder of the implementation renames the folder in its storage and reports
        // whether that succeeded.
        return folderImpl.containsFolder( name );
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean delete()
    {
        return delete( false );
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean delete( boolean recursive )
    {

        // A repository root can only be removed with recursive set; non-recursive deletion of a
        // root always throws.
        if( isRootOfSomeRepository() && !recursive )
        {
            throw new IllegalArgumentException( Messages.getMsg( "error.IAE.folder.delete" ) );
        }

        List<CCResource> resources = null;
        if( getPermissionsInfo().isPermissionsActivated() )
        {
            // here we will get only allowed resources which we can delete
            // or rename.
            resources = getAllResources( 2, true );
            if( !isAllFolderResourcesAllowed( resources ) )
            {
                throw new PermissionDeniedException( Messages.getMsg( "error.ADE.folder.delete.permission" ) );
            }
        }
        else
        {
            // here we will get all resources
            resources = getAllResources( 0, true );
        }

        // a folder with resources can only be deleted recursively
        if( resources.size() != 0 && !recursive )
        {
            throw new PermissionDeniedException( Messages.getMsg( "error.ADE.folder.delete" ) );
        }

        // A removal event is sent for every resource before the folder itself is deleted, even if
        // the deletion then fails.
        for( CCResource res : resources )
        {
            getChangeListener().stateChanged( new ResourceChangeEvent( res, 2 ) );
        }

        return folderImpl.delete();
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public CCFolder getParent()
    {
        return parentFolder;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public CCResource getResource( String resourceName )
    {
        CCResource res = folderImpl.getResourceByName( resourceName );
        return res != null && res.exists() ? res : null;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public List<CCFolder> getFolders()
    {
        // Virtual home handling applies only to a root folder; subfolders just return their
        // readable real folders.
        if( getParent() != null )
        {
            return filterReadableFolders( folderImpl.getFolders() );
        }

        VirtualHomeInfo virtualHomeInfo = new VirtualHomeInfo( permissionsInfo );
        if( !virtualHomeInfo.isActive() )
        {
            return filterReadableFolders( folderImpl.getFolders() );
        }

        ArrayList<CCFolder> result = new ArrayList<CCFolder>();
        AbstractFolder virtualHomeFolder = getVirtualHomeFolder( virtualHomeInfo );
        if( virtualHomeFolder != null )
        {
            String availableHomeName = HomeFolderUtils.getAvailableHomeName( this );
            if( availableHomeName != null )
            {
                // The virtual home is shown under an available home name and only if it is
                // readable; it is listed before the real subfolders.
                VirtualFolder virtualFolder = new VirtualFolder( this, virtualHomeFolder, availableHomeName, permissionsInfo, changeListener );
                if( virtualFolder.isReadable() )
                {
                    result.add( virtualFolder );
                }
            }
        }
        List<CCFolder> folders = folderImpl.getFolders();
        if( folders != null )
        {
            for( CCFolder folder : folders )
            {
                // With virtual homes active, the real "users" folder is hidden from the root
                // listing unless it is configured to be visible; the name match ignores case.
                if( "users".equalsIgnoreCase( folder.getName() ) && !virtualHomeInfo.isUsersFolderVisible() )
                {
                    continue;
                }
                result.add( folder );
            }
        }
        return filterReadableFolders( result );
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public AbstractFolder getFolder( String folderName )
    {
        // A null or empty name addresses this folder itself.
        if( folderName == null || folderName.length() == 0 )
        {
            return this;
        }
        AbstractFolder folder = folderImpl.getFolderByPath( folderName );

        // the virtual home folder is only resolved in the root folder
        if( getParent() != null )
        {
            return folder;
        }

        VirtualHomeInfo virtualHomeInfo = new VirtualHomeInfo( permissionsInfo );
        if( virtualHomeInfo.isActive() )
        {
            folder = resolveVirtualFolder( folderName, folder );

            // This check runs after resolving, so a "users" request returns null even if a folder
            // was found, whenever the users folder is hidden.
            if( !virtualHomeInfo.isUsersFolderVisible() && "users".equalsIgnoreCase( folderName ) )
            {
                // in this case "users" folder is not allowed to be used
                return null;
            }
        }
        return folder;
    }

    private AbstractFolder resolveVirtualFolder( String folderName, AbstractFolder folder )
    {
        // A reserved name is replaced by the virtual home only if the real folder of that name
        // blocks it; otherwise the real folder found by path is returned.
        if( HomeFolderUtils.isReservedName( folderName ) && HomeFolderUtils.isNameBlocked( folderImpl.getFolderByPath( folderName ), folderName ) )
        {
            VirtualHomeInfo virtualHomeInfo = new VirtualHomeInfo( permissionsInfo );
            AbstractFolder virtualHomeFolder = getVirtualHomeFolder( virtualHomeInfo );
            if( virtualHomeFolder != null )
            {
                return new VirtualFolder( this, virtualHomeFolder, folderName, permissionsInfo, changeListener );
            }
        }
        return folder;
    }

    /**
     * Returns the real home directory folder of the current user, creating it if needed.
     * At first tries to get the folder named by {@link VirtualHomeInfo#getUserName()} below the "users" folder
     * (and the group folder, if a group is set). In case it is not found it tries to create this subfolder.<br>
     * If it is impossible to resolve any user folder, the method returns null.
     * 
     * @param vhi the virtual home information
     * @return the {@link CCFolder}, which corresponds to the users home directory folder or null.
     */
    protected AbstractFolder getVirtualHomeFolder( VirtualHomeInfo vhi )
    {
        if( !vhi.isActive() || !vhi.isHomeFolderEnabled() )
        {
            return null;
        }
        Repository repo = RepositoryManager.getInstance().getActiveRepository();
        if( repo == null )
        {
            return null;
        }
        // nothing should be defined for all other folders
        if( getParent() != null )
        {
            return null;
        }
        // The home folder is only created for the root of the active repository; roots of other
        // repositories get null.
        if( !repo.getRoot().equals( this ) )
        {
            return null;
        }

        // check if the virtual home is allowed for the current web user
        PermissionUrlObject virtualHomePermission = getPermissionsInfo().getVirtualHomePermission();
        if( virtualHomePermission == null )
        {
            return null;
        }

        // check if the root is accessible for the current web user
        int access = virtualHomePermission.getAccess( getPermissionsInfo().getCurrentWebUserInfo(), "*" );
        // An access of 0 on "*" means the user has no virtual home at all.
        if( access == 0 )
        {
            return null;
        }

        AbstractFolder usersFolder = folderImpl.getFolderByPath( "users" );
        if( usersFolder == null )
        {
            // try to create a new one for all
            usersFolder = folderImpl.getSubFolder( "users" );
            if( usersFolder == null )
            {
                // so we do not have access
                return null;
            }
            FolderPermissions pUsersRoot = usersFolder.getFolderPermissions();
            // A newly created "users" folder is made readable for everyone so that the home
            // folders below it can be reached.
            pUsersRoot.addPermission( 4, "*", "*", false );
        }
        AbstractFolder lastFolder = null;
        // resolve the group folder if a group is set
        if( vhi.getGroupName() != null )
        {
            lastFolder = usersFolder.folderImpl.getFolderByPath( vhi.getGroupName() );
            if( lastFolder == null )
            {
                lastFolder = usersFolder.folderImpl.getSubFolder( vhi.getGroupName() );
                if( lastFolder != null )
                {
                    // new group created: replace its permissions
                    FolderPermissions pGroup = lastFolder.getFolderPermissions();
                    PermissionUrlObject pGroupObj = pGroup.getPermissionUrlObject();
                    if( pGroupObj != null )
                    {
                        String[] sReports = pGroupObj.getPatterns();
                        if( sReports.length > 0 )
                        {
                            // clear all permissions
                            for( int i = 0; i < sReports.length; i++ )
                            {
                                pGroupObj.removeReportPattern( sReports[i] );
                            }
                            // A newly created group or user folder may inherit patterns; they are
                            // all removed and saved before the single new entry is added, so only
                            // the intended user pattern has access.
                            pGroup.savePermissions( null );
                        }
                    }
                    pGroup.addPermission( 4, "*", vhi.getUserPattern(), false );
                }
            }
            usersFolder = lastFolder;
            if( usersFolder == null )
            {
                // so we do not have access
                return null;
            }
        }

        // try to create a new one, with given name
        FolderImpl ff = usersFolder.folderImpl;
        AbstractFolder usersHomeFolder = ff.getFolderByPath( vhi.getUserName() );
        if( usersHomeFolder == null )
        {
            // try to create a new one for this user
            usersHomeFolder = ff.getSubFolder( vhi.getUserName() );
            if( usersHomeFolder != null )
            {
                // new user home created!
                // at this point we change the Permissions of the current folder
                FolderPermissions pUser = usersHomeFolder.getFolderPermissions();
                PermissionUrlObject urlObj = pUser.getPermissionUrlObject();
                if( urlObj != null )
                {
                    String[] sReports = urlObj.getPatterns();
                    if( sReports.length > 0 )
                    {
                        // clear all permissions
                        for( int i = 0; i < sReports.length; i++ )
                        {
                            urlObj.removeReportPattern( sReports[i] );
                        }
                        pUser.savePermissions( null );
                    }
                }

                int permissionLevel = 0;
                // The new home folder receives exactly the access the virtual home permission
                // gives the current user on "*", never more.
                permissionLevel |= virtualHomePermission.getAccess( getPermissionsInfo().getCurrentWebUserInfo(), "*" );
                pUser.addPermission( permissionLevel, "*", vhi.getUserPattern(), false );
                if( lastFolder != null )
                {
                    // make the group folder available if nobody has this level yet
                    FolderPermissions pGroup = lastFolder.getFolderPermissions();
                    PermissionUrlObject urlObjGroup = pGroup.getPermissionUrlObject();
                    // The group folder only gets read access for this user pattern when nobody has
                    // the read bit for everyone and the current web user has no bits at all there,
                    // so existing group rights are not widened needlessly.
                    if( ( getPermissionBits( urlObjGroup, null ) & 4 ) == 0
                        && getPermissionBits( urlObjGroup, permissionsInfo.getCurrentWebUserInfo() ) == 0 )
                    {
                        pGroup.addPermission( 4, "*", vhi.getUserPattern(), false );
                    }
                }
            }
        }
        return usersHomeFolder;
    }

    protected PermissionUrlObject[] getPermissionObjects()
    {
        FolderPermissions fp = getFolderPermissions();
        return new PermissionUrlObject[] { fp.getPermissionsInfo().getGlobalPermission(),
                                          fp.getPermissionUrlObject(),
                                          fp.getTemporaryPermission() };
    }

    private boolean hasPermission( int checkPermission )
    {
        FolderPermissions fp = getFolderPermissions();
        // Without folder permissions every check fails, while deactivated permissions let every
        // check pass.
        if( fp == null )
        {
            return false;
        }
        if( !fp.getPermissionsInfo().isPermissionsActivated() )
        {
            return true;
        }
        PermissionUrlObject[] puos = getPermissionObjects();
        // check unnamed user
        if( hasAccess( null, checkPermission, puos ) )
        {
            return true;
        }
        // so we have not access for everyone, check if we have an current web user
        WebUserInfo ui = WebUserInfoFactory.getSessionWebUserInfo();
        if( ui != null )
        {
            if( hasAccess( ui, checkPermission, puos ) )
            {
                return true;
            }
        }
        return false;
    }

    private boolean hasAccess( WebUserInfo user, int checkPermission, PermissionUrlObject... puos )
    {
        if( puos == null )
        {
            return false;
        }
        int access = 0;
        // Bits from global, folder and temporary permission objects are OR-ed, so a right granted
        // in any of them is enough; all requested bits must be present in the union.
        for( PermissionUrlObject obj : puos )
        {
            access = access | getPermissionBits( obj, user );
        }
        return ( access & checkPermission ) == checkPermission;
    }

    private int getPermissionBits( PermissionUrlObject obj, WebUserInfo user )
    {
        int access = 0;
        if( obj == null )
        {
            return access;
        }
        String[] reports = obj.getPatterns();
        if( reports != null )
        {
            // A null user means "everyone", so only the "*" entry of each pattern counts.
            if( user == null )
            {
                // check access for everyone
                for( String name : reports )
                {
                    access = access | obj.getUserPermission( name, "*" );
                }
            }
            else
            {
                // A system administrator gets all three bits at once, without looking at any
                // pattern.
                if( user.isSystemAdministrator() )
                {
                    // all bits
                    return 7;
                }
                // check user accesses
                for( String reportName : reports )
                {
                    // The user name is compared after slash normalization and case-insensitively,
                    // so stored names with other slash forms or letter case still grant their
                    // rights; a null web user name skips the user part but roles are still
                    // checked.
                    String name = user.getWebUserName();
                    if( name != null )
                    {
                        String sUser = WebUserInfoFactory.normalizeSlashes( name );
                        access = access | obj.getUserPermission( reportName, sUser );
                        String[] updateRights = obj.getUserNames( reportName );
                        for( int i = 0; i < updateRights.length; i++ )
                        {
                            String s = WebUserInfoFactory.normalizeSlashes( updateRights[i] );
                            if( s.equalsIgnoreCase( sUser ) )
                            {
                                access = access | obj.getUserPermission( reportName, updateRights[i] );
                            }
                        }
                    }

                    // check role accesses
                    String[] roles = obj.getRoleNames( reportName );
                    if( roles != null )
                    {
                        for( int i = 0; i < roles.length; i++ )
                        {
                            String roleName = roles[i];
                            if( user.isWebUserInRole( roleName ) )
                            {
                                access = access | obj.getRolePermission( reportName, roleName );
                            }
                        }
                    }
                }
            }
        }
        return access;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public String getRelativePath()
    {
        // The root path is "/" and every level appends its name and a slash, e.g. "/a/b/".
        return getParent() != null ? getParent().getRelativePath() + getName() + "/" : "/";
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public int getPermission( String resourceName )
    {
        // A temporary name is mapped to its real resource first so that a temp copy gets the
        // permission of the resource it belongs to.
        resourceName = resolveTempResourceName( resourceName );
        int permission = getFolderPermissions().getPermission( resourceName );
        // The stored permission is read before the existence check, but a folder that no longer
        // exists always reports 0.
        if( !exists() )
        {
            return 0;
        }
        return getPermissionImpl( resourceName, permission );
    }

    /**
     * Resolve the permission of the resource with resourceName at this folder.
     * 
     * @param resourceName the resource name to check the permission for.
     * @param permission the current determined permission.
     * @return the permission of the given resource.
     */
    public int getPermissionImpl( String resourceName, int permission )
    {
        try
        {
            // Only the resource name is URL-encoded with UTF-8, the folder path from
            // getRelativePath is used as is, e.g. "/a/b/" and "x y.rpt" give "a/b/x+y.rpt" after
            // the slash is stripped.
            String urlString = getRelativePath() + URLEncoder.encode( resourceName, "UTF-8" );
            if( urlString.startsWith( "/" ) )
            {
                urlString = urlString.substring( 1 );
            }

            boolean hasPermission = false;
            try
            {
                // The path is tried first without and then with a leading slash, and either one
                // succeeding counts as access; a failure of both is not an error, it only reduces
                // the permission.
                RepoUrlChecker.checkAccess( new URL( "repo:" + urlString ) );
                hasPermission = true;
            }
            catch( AccessDeniedException | MalformedURLException localThrowable )
            {
                // cannot load this url, try the url with a leading slash
            }
            if( !hasPermission )
            {
                try
                {
                    RepoUrlChecker.checkAccess( new URL( "repo:/" + urlString ) );
                    hasPermission = true;
                }
                catch( AccessDeniedException | MalformedURLException localThrowable )
                {
                    // cannot load this url either
                }
            }
            // The lowest bit is dropped only when no repo URL form is accessible; subtracting 1 is
            // the same as clearing bit 1 here because the bit was tested to be set, e.g. 7 becomes
            // 6.
            if( !hasPermission && ( permission & 1 ) == 1 )
            {
                // no access to the repo url, remove the lowest permission bit
                permission--;
            }
        }
        catch( UnsupportedEncodingException e )
        {
            BaseUtils.printStackTrace( e );
        }
        return folderImpl.getPermissionImpl( resourceName, permission );
    }

    /**
     * filter the given resources
     * 
     * @param ccResources input set
     * @param permission needed permission bits
     * @return the filtered list, only with resources that matches the permission.
     */
    private static List<CCResource> filterByPermission( List<CCResource> ccResources, int permission )
    {
        if( ccResources == null )
        {
            return null;
        }
        List<CCResource> ret = new ArrayList<CCResource>();
        for( CCResource info : ccResources )
        {
            // Each resource is checked against its own parent folder rather than this one, so
            // temp-name resolution and repo URL checks run per resource; a resource keeps only if
            // it has every requested bit, e.g. permission 6 needs both 4 and 2, and permission 0
            // keeps everything.
            int p = info.getParent().getPermission( info.getName() );
            if( ( p & permission ) == permission )
            {
                ret.add( info );
            }
        }
        return ret;
    }

    /**
     * filter readable folders
     * 
     * @param ccFolders set to filter
     * @return readable folders
     */
    private static List<CCFolder> filterReadableFolders( List<CCFolder> ccFolders )
    {
        if( ccFolders == null )
        {
            return null;
        }
        List<CCFolder> ret = new ArrayList<CCFolder>();
        for( CCFolder info : ccFolders )
        {
            if( info.isReadable() )
            {
                ret.add( info );
            }
        }
        return ret;
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public boolean exists()
    {
        return folderImpl.exists();
    }

    /**
     * 
     * {@inheritDoc}
     */
    @Override
    public FolderPermissions getFolderPermissions()
    {
        return folderImpl.getFolderPermissions();
    }

    /**
    	 * 
    	 * {@inheritDoc}
    	 */
    @Override
    public List<CCResource> listTempResources()
    {
        List<CCResource> tempResources = new ArrayList<CCResource>();
        List<CCResource> list = folderImpl.getTempResources();
        if( list != null )
        {
            tempResources.addAll( list );
        }
        List<CCFolder> folders = getFolders();
        if( folders != null )
        {
            for( CCFolder folder : folders )
            {
                List<CCResource> tempList = folder.listTempResources();
                if( tempList != null )
                {
                    tempResources.addAll( tempList );
                }
            }
        }
        return tempResources;
    }

    /**
     * To resolve the real resource name, we remove the ".~" prefix and everything up to the next '~'
     * if a resource with the remaining name exists.
     * 
     * @param originalName the name of the resource, possibly WITH the prefix ".~+number+~"
     * @return the resolved resource name, or the original name if no such resource exists
     */
    protected String resolveTempResourceName( String originalName )
    {
        // Only names starting with ".~" are touched; ".~12~report.rpt" is tried as "report.rpt",
        // and a name without a second '~' such as ".~report.rpt" is tried as "report.rpt". The
        // stripped name is returned only if that resource exists, otherwise the original name is
        // kept.
        if( originalName.startsWith( ".~" ) )
        {
            String name = originalName;
            name = name.substring( 2 );
            int i = name.indexOf( '~' );
            if( i >= 0 )
            {
                name = name.substring( i + 1 );
            }
            CCResource resource = getCCFolderImpl().getResourceByName( name );
            if( resource != null && resource.exists() )
            {
                return name;
            }
        }
        return originalName;
    }

}
