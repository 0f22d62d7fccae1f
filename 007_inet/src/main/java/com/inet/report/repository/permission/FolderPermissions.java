package com.inet.report.repository.permission;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.permissions.url.EntryList;
import com.inet.permissions.url.FilePermissions;
import com.inet.permissions.url.PermissionJsonUtils;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.report.plugins.AbstractReportingServerPlugin;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.RepositoryEventLog;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.Utils;
import com.inet.report.repository.virtual.VirtualResource;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

/**
 * The Class FolderPermissions.
 */
public class FolderPermissions
{
    /** Permission object that is used if permissions are disabled in the config. */
    public static final FolderPermissions ALL_PERMISSIONS = new FolderPermissions()
    {

        // Used when permissions are disabled. Every name gets the same value that getPermission
        // returns for privileged users.
        @Override
        public int getPermission( String name )
        {
            return 7;
        }

        @Override
        public PermissionDefiner getPermissionDefiner( CCResource resource ){
            return new PermissionDefiner(getPermission( null ), 0);
        }
    };

    private URI location;

    /**
     * Starts below any file timestamp, so the first lookup always loads the permission file.
     */
    private long lastLoaded = Long.MIN_VALUE;

    private PermissionUrlObject permissionObject;

    /**
     * Shared by all instances and all users; getSystemPermission changes it per user on each call.
     */
    private static PermissionUrlObject systemPermissions = new PermissionUrlObject();

    private static final ConfigValue<Boolean> permissionsEnabled = new ConfigValue<>(ConfigKey.SYSTEMPERMISSION_ENABLED);

    /**
     * Checks if is permissions activated.
     * 
     * @return true, if permissions activated
     */
    public static boolean isPermissionsActivated(){
        return permissionsEnabled.get();
    }

    protected boolean virtualFolder = false;

    /** The folder. */
    private CCFolder folder;

    /**
     * Instantiates a new folder permissions.
     */
    protected FolderPermissions()
    {
        // for ALL_PERMISSIONS
    }

    /**
     * Instantiates a new folder permissions.
     *
     * @param folder
     *            the folder
     */
    private FolderPermissions( CCFolder folder )
    {
        this.folder = folder;
        URI uri = folder.getLocation();
        // The location is normalised to a directory path before being stored. If the result does
        // not parse, the raw folder URI is kept.
        String urlDecode = Utils.checkDirectoryPath( uri.toString() );
        try
        {
            uri = new URI( urlDecode );
        }
        catch( URISyntaxException e )
        {
            RepositoryServerPlugin.LOGGER.error( e );
        }
        this.location = uri;
    }

    protected void setFolder( CCFolder f ){
        this.folder = f;
    }

    /**
     * Gets the single instance of FolderPermissions.
     *
     * @param folder
     *            the folder
     * @return single instance of FolderPermissions
     */
    public static FolderPermissions getInstance( CCFolder folder )
    {
        // Creates a new object on each call, despite the name, so cached permissions are not
        // shared between callers.
        return new FolderPermissions( folder );
    }

    /**
     * Gets the virtual home permission.
     *
     * @return the virtual home permission
     */
    public static PermissionUrlObject getVirtualHomePermission()
    {
        PermissionUrlObject permission = new PermissionUrlObject();
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        GUID curUserId = user == null ? null : user.getID();
        // The privileged account and anonymous callers get an empty permission object here.
        if( user != null && !Objects.equals( UserManager.PRIVILEGED_ACCOUNT_ID, curUserId ) )
        {
            int accessRights = 6; // every user gets this permissions in his home
            // folder
            UserGroupManager ugm = UserGroupManager.getInstance();
            UserGroupInfo group = ugm.getGroup( UsersAndGroups.GROUPID_ALLUSERS );
            Integer groupRights = (Integer)group.getValue( RepositoryServerPlugin.GROUP_FIELD_REPO_HOME_PERMISSION );
            if( groupRights != null )
            {
                accessRights = groupRights.intValue();
            }
            Set<UserGroupInfo> groups = ugm.getGroupsForUser( curUserId );
            for( UserGroupInfo g : groups )
            {
                groupRights = (Integer)g.getValue( RepositoryServerPlugin.GROUP_FIELD_REPO_HOME_PERMISSION );
                if( groupRights != null )
                {
                    accessRights |= groupRights.intValue();
                }
            }
            // A result of 0 adds no entry, leaving the object empty.
            if( accessRights > 0 )
            {
                permission.addUserPermission( curUserId, accessRights );
            }
        }
        return permission;
    }

    /**
     * Gets the system permission.
     *
     * @return the system permission
     */
    public static PermissionUrlObject getSystemPermission()
    {
        GUID curUserId = UserManager.getInstance().getCurrentUserAccountID();
        if( curUserId != null )
        {
            int userRights = systemPermissions.getUserPermission( curUserId );
            boolean hasRights = SystemPermissionChecker.checkAccess( AbstractReportingServerPlugin.PERMISSION_EXECUTE_ALL_REPORTS );
            // Brings the shared object in line with the live system permission, adding or removing
            // the execute bit as needed.
            if( userRights > 0 ) // indicates, that the user has execute permission for a report
            {
                if( !hasRights )
                {
                    systemPermissions.removeUserPermission( curUserId, 1 );// as user has no system execute permission,
                                                                            // the rights have to be removed.
                }
            }
            else
            { // the user has no execute permission
                if( hasRights )// execute system permission has to be added by the server
                {
                    systemPermissions.addUserPermission( curUserId, 1 );
                }
            }
        }
        return systemPermissions;
    }

    /**
     * Adds the permission.
     *
     * @param accessFlag
     *            the access flag
     * @param userId
     *            the user id
     * @param isRole
     *            the is role
     */
    public void addPermission( int accessFlag, GUID userId, boolean isRole )
    {
        PermissionUrlObject accessObject = getPermissionUrlObject();
        // Created on demand so a folder without a permission file can receive its first entry.
        if( accessObject == null )
        {
            permissionObject = new PermissionUrlObject();
            accessObject = permissionObject;
        }
        if( isRole )
        {
            accessObject.addRolePermission( userId, accessFlag );
            RepositoryEventLog.AddRolePermission.log( folder.getRelativePath(), userId, FilePermissions.getStringRepresentation( accessFlag ).trim() );
        }
        else
        {
            accessObject.addUserPermission( userId, accessFlag );
            RepositoryEventLog.AddUserPermission.log( folder.getRelativePath(), userId, FilePermissions.getStringRepresentation( accessFlag ).trim() );
        }
        savePermissions( accessObject );
    }

    /**
     * Removes the permission.
     *
     * @param accessFlag
     *            the access flag
     * @param userId
     *            the user id
     * @param isRole
     *            the is role
     */
    public void removePermission( int accessFlag, GUID userId, boolean isRole )
    {
        PermissionUrlObject accessObject = getPermissionUrlObject();
        if( accessObject != null )
        {
            if( isRole )
            {
                accessObject.removeRolePermission( userId, accessFlag );
                RepositoryEventLog.RemoveRolePermission.log( folder.getRelativePath(), userId, FilePermissions.getStringRepresentation( accessFlag ).trim() );
            }
            else
            {
                accessObject.removeUserPermission( userId, accessFlag );
                RepositoryEventLog.RemoveUserPermission.log( folder.getRelativePath(), userId, FilePermissions.getStringRepresentation( accessFlag ).trim() );
            }
            savePermissions( accessObject );
        }
    }

    /**
     * Save permissions.
     *
     * @param accessObject
     *            the access object
     * @return true, if save permissions
     */
    public boolean savePermissions( PermissionUrlObject accessObject )
    {
        if( accessObject != null )
        {
            try
            {
                FilePermissions.setPermission( location.toURL(), accessObject );
                // Cleared so the next lookup reloads from the file just written.
                this.permissionObject = null; // get an refresh permission instance on next permission inquiry
                return true;
            }
            catch( IOException e )
            {
                RepositoryServerPlugin.LOGGER.error( e );
                return false;
            }
        }
        // Null means nothing to save, which counts as success.
        return true;
    }

    /**
     * Copy to.
     *
     * @param folder
     *            the folder
     */
    public void copyTo( CCFolder folder )
    {
        FolderPermissions target = folder.getFolderPermissions();
        PermissionUrlObject permission = getPermissionUrlObject();
        if( permission != null )
        {
            try
            {
                // Round-trips through JSON to get a deep copy, so the target does not share
                // entries with this folder.
                EntryList copiedPermission = PermissionJsonUtils.readPermission( PermissionJsonUtils.writePermission( permission ) );
                permission = new PermissionUrlObject();
                permission.setPermissions( copiedPermission );
            }
            catch( Exception e )
            {
                // should not happen
                return;
            }
        }
        // With no permission on this folder, null is passed and the target is left unchanged.
        target.savePermissions( permission );
    }

    /**
     * Gets the permission.
     *
     * @param fullName
     *            the full name
     * @return the permission
     */
    public int getPermission( String fullName )
    {
        if( !isPermissionsActivated() ){
            return 7;
        }

        UserAccount curUser = UserManager.getInstance().getCurrentUserAccount();
        if( curUser != null )
        {
            // The privileged account, administrators and members of the administrators group all
            // get the full value without any file lookup.
            if( curUser.getID().equals( UserManager.PRIVILEGED_ACCOUNT_ID ) )
            {
                return 7;
            }
            Set<UserGroupInfo> g = UserGroupManager.getInstance().getGroupsForUser( curUser.getID() );
            UserGroupInfo adminGroup = UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUP_ADMINISTRATORS );
            if( curUser.getAccountType() == UserAccountType.Administrator || adminGroup != null && g.contains( adminGroup ) )
            {
                return 7;
            }
        }

        int v = 0;
        // The system execute right only applies to report and dataview names. Other files get only
        // the folder's stored rights.
        if( SystemPermissionChecker.checkAccess( AbstractReportingServerPlugin.PERMISSION_EXECUTE_ALL_REPORTS ) )
        {
            // fullName must be non-null here; ALL_PERMISSIONS overrides this method to avoid that.
            String value = fullName.toLowerCase();
            if( value.endsWith( ".rpt" ) || value.endsWith( ".dataview" ) )
            {
                v |= 1;
            }
        }
        PermissionUrlObject parentPerm = getPermissionUrlObject();
        CCFolder folder = this.folder;
        // Walks up to the nearest ancestor that has its own permission object; only that first one
        // is used, not merged with higher levels.
        while( parentPerm == null && folder != null )
        {
            folder = folder.getParent();
            if( folder != null )
            {
                parentPerm = folder.getFolderPermissions().getPermissionUrlObject();
            }
        }
        if( parentPerm != null )
        {
            v |= parentPerm.getAccess();
        }
        return v; // without *.rpt file the additional system permission is ignored, as there is no
                   // permission setting for *.txt etc.
    }

    /**
     * Gets the combined permission dependend for a specific resource.
     *
     * @param resource
     *            the resource
     * @return the permission
     */
    public PermissionDefiner getPermissionDefiner( CCResource resource )
    {
        if( !isPermissionsActivated() ){
            return new PermissionDefiner(7, 0);
        }

        if( SystemPermissionChecker.isAdministrator() )
        {
            return new PermissionDefiner( 7, 0 );
        }

        if( resource instanceof VirtualResource )
        {
            // delegate virtual resources to their parent
            VirtualResource virtualResource = (VirtualResource)resource;
            // Virtual resources take their value from the parent's name-based lookup and carry 0
            // as the second part.
            return new PermissionDefiner( virtualResource.getParent().getPermission( virtualResource.getName() ), 0 );
        }

        int local = 0;
        if( SystemPermissionChecker.checkAccess( AbstractReportingServerPlugin.PERMISSION_EXECUTE_ALL_REPORTS ) )
        {
            // Lower-cased so "X.RPT" matches the same way as "x.rpt".
            String value = resource.getName().toLowerCase();
            if( value.endsWith( ".rpt" ) || value.endsWith( ".dataview" ) )
            {
                local |= 1;
            }
        }
        PermissionUrlObject parentPerm = getPermissionUrlObject();
        CCFolder folder = this.folder;
        while( parentPerm == null && folder != null )
        {
            folder = folder.getParent();
            if( folder != null )
            {
                parentPerm = folder.getFolderPermissions().getPermissionUrlObject();
            }
        }
        int global = 0;
        if( parentPerm != null )
        {
            global |= parentPerm.getAccess();
        }
        return new PermissionDefiner(local, global ); // without *.rpt file the additional system permission is ignored, as there is no
         // permission setting for *.txt etc.
    }

    /**
     * Gets all role ids of this permission.
     *
     * @return all role ids of this permission.
     */
    public GUID[] getRoles()
    {
        PermissionUrlObject permissionObject = getPermissionUrlObject();
        if( permissionObject != null )
        {
            return permissionObject.getRoleIds();
        }
        return new GUID[0];
    }

    /**
     * Gets the permission url object.
     *
     * @return the permission url object
     */
    @Nullable
    public PermissionUrlObject getPermissionUrlObject()
    {
        if( virtualFolder )
        {
            // Virtual folders are computed fresh for the current user on each call, never from a
            // file.
            permissionObject = getVirtualHomePermission();
        }
        else
        {
            try
            {
                URL url = location.toURL();
                // The ".inet.permissions" file takes precedence; "reportPermissions.xml" is only
                // checked when it is absent.
                File permissionFile = new File( new File( url.toURI() ), ".inet.permissions" );
                if( !permissionFile.isFile() )
                {
                    permissionFile = new File( new File( url.toURI() ), "reportPermissions.xml" );
                }
                // Reloads when nothing is cached, when no file exists, or when the file changed
                // after the last load.
                if( permissionObject == null || !permissionFile.isFile()
                    || permissionFile.isFile() && lastLoaded < permissionFile.lastModified() )
                {
                    permissionObject = FilePermissions.getPermission( url );
                    lastLoaded = System.currentTimeMillis();
                }
            }
            catch( MalformedURLException e )
            {
                // bad path
            }
            catch( URISyntaxException e )
            {
                // bad path
            }

        }
        return permissionObject;
    }

    /**
     * Sets if this represents a virtual folder.
     *
     * @param virt
     *            is virtual folder
     */
    public void setIsVirtualFolder( boolean virt )
    {
        virtualFolder = virt;
    }

}
