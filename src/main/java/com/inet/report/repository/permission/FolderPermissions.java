/*
 * Decides which permission bits the current user holds on a repository folder. It also stores each
 * folder's permission list, by default as a permission file inside the folder's directory handled
 * through FilePermissions. getPermission and getPermissionDefiner grant every bit when permission
 * checking is off or the user is an administrator. Otherwise they combine a bit for report files
 * with the access of the folder's own permission object, or that of its nearest ancestor that has
 * one. addPermission, removePermission and copyTo change that object and persist it through
 * savePermissions, which subclasses override along with getPermissionUrlObject for other storage.
 * Virtual folders use getVirtualHomePermission, built from group settings, in place of stored
 * data.
 */
package com.inet.report.repository.permission;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.permissions.url.EntryList;
import com.inet.permissions.url.FilePermissions;
import com.inet.permissions.url.PermissionJsonUtils;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.permissions.Permission;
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
import java.util.Iterator;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nullable;

public class FolderPermissions
{

    /**
     * Shared instance with no folder that grants 7, the three low bits, for any resource, with 0
     * as the second value of its definer.
     */
    public static final FolderPermissions ALL_PERMISSIONS = new FolderPermissions()
    {

        @Override
        public int getPermission( String resource )
        {
            return 7;
        }

        @Override
        public PermissionDefiner getPermissionDefiner( CCResource resource )
        {
            return new PermissionDefiner( getPermission( null ), 0 );
        }

    };

    /**
     * Cached permission object of the folder. Null means not loaded, nothing stored, or cleared
     * after a save so that the next read reloads.
     */
    private PermissionUrlObject permissionUrlObject;

    private URI folderUri;

    /**
     * Clock time of the last file load, compared with the permission file's modification time to
     * decide on reloading.
     */
    private long lastModifiedTime = Long.MIN_VALUE;

    /**
     * One object shared by every instance and every user; getSystemPermission edits the current
     * user's entry in place.
     */
    private static PermissionUrlObject systemPermission = new PermissionUrlObject();

    private static final ConfigValue<Boolean> permissionsEnabled = new ConfigValue<>(
        ConfigKey.SYSTEMPERMISSION_ENABLED );

    private CCFolder currentFolder;

    protected FolderPermissions()
    {
    }

    /**
     * The folder location is passed through Utils.checkDirectoryPath and parsed again; if the
     * result is not a valid URI, the error is logged and the original location is kept. Subclasses
     * built with the protected constructor leave folderUri null and override both methods that
     * read it.
     */
    private FolderPermissions( CCFolder currentFolder )
    {
        this.currentFolder = currentFolder;
        URI uri = currentFolder.getLocation();
        String path = Utils.checkDirectoryPath( uri.toString() );
        try
        {
            uri = new URI( path );
        }
        catch (URISyntaxException e)
        {
            RepositoryServerPlugin.LOGGER.error( e );
        }
        folderUri = uri;
    }

    protected void setFolder( CCFolder folder )
    {
        currentFolder = folder;
    }

    /**
     * When set, stored permissions are ignored and every read returns the current user's virtual
     * home permissions.
     */
    protected boolean virtualFolder = false;

    public static FolderPermissions getInstance( CCFolder currentFolder )
    {
        return new FolderPermissions( currentFolder );
    }

    public static boolean isPermissionsActivated()
    {
        return permissionsEnabled.get();
    }

    public static PermissionUrlObject getVirtualHomePermission()
    {
        // Example: the all-users group holds 4, and the user belongs to one group with 1 and
        // another with none, which gives 4 | 1 = 5. With no all-users value the start is 6. The
        // privileged account, a missing user or a result of 0 give an object with no entries.
        PermissionUrlObject permissionUrlObject = new PermissionUrlObject();
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        if (currentUser != null)
        {
            GUID userID = currentUser.getID();
            if (!Objects.equals( UserManager.PRIVILEGED_ACCOUNT_ID, userID ))
            {
                int permission = 6;
                UserGroupManager userGroupManager = UserGroupManager.getInstance();

                Integer allUserPermission = userGroupManager.getGroup( UsersAndGroups.GROUPID_ALLUSERS )
                    .getValue( RepositoryServerPlugin.GROUP_FIELD_REPO_HOME_PERMISSION );
                if (allUserPermission != null)
                {
                    permission = allUserPermission.intValue();
                }
                Set<UserGroupInfo> userGroups = userGroupManager.getGroupsForUser( userID );
                for (UserGroupInfo group : userGroups)
                {
                    Integer groupPermission = group
                        .getValue( RepositoryServerPlugin.GROUP_FIELD_REPO_HOME_PERMISSION );
                    if (groupPermission != null)
                    {
                        permission |= groupPermission.intValue();
                    }
                }
                if (permission > 0)
                {
                    permissionUrlObject.addUserPermission( userID, permission );
                }
            }
        }
        return permissionUrlObject;
    }

    public static PermissionUrlObject getSystemPermission()
    {
        GUID currentUser = UserManager.getInstance().getCurrentUserAccountID();
        if (currentUser != null)
        {
            // Only bit 1 is adjusted. It is removed when the user has an entry but fails the
            // reporting check, and added when the user has no entry but passes it. An entry with
            // other bits that lacks bit 1 is left as it is.
            int userPermission = systemPermission.getUserPermission( currentUser );
            boolean hasExecute = SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "reporting" ) );
            if (userPermission > 0)
            {
                if(!hasExecute)
                {
                    systemPermission.removeUserPermission( currentUser, 1 );
                }
            }
            else
            {
                if(hasExecute)
                {
                    systemPermission.addUserPermission( currentUser, 1 );
                }
            }
        }
        return systemPermission;
    }

    public void addPermission( int permission, GUID userid, boolean role )
    {
        // With no stored object, a new one is created and cached. Each change is logged to the
        // repository event log with the folder's relative path before savePermissions persists it.
        PermissionUrlObject permissionObject = getPermissionUrlObject();
        if (permissionObject == null)
        {
            permissionUrlObject = new PermissionUrlObject();
            permissionObject = permissionUrlObject;
        }
        if (role)
        {
            permissionObject.addRolePermission( userid, permission );
    		RepositoryEventLog.AddRolePermission
    		.log( currentFolder.getRelativePath(),
    				userid,
    				FilePermissions.getStringRepresentation( permission ).trim() );
        }
        else
        {
            permissionObject.addUserPermission( userid, permission );
    		RepositoryEventLog.AddUserPermission
    		.log( currentFolder.getRelativePath(),
    				userid,
    				FilePermissions.getStringRepresentation( permission ).trim() );
        }
        savePermissions( permissionObject );
    }

    public void removePermission( int permission, GUID userid, boolean role )
    {
        PermissionUrlObject permissionObject = getPermissionUrlObject();
        // Nothing is removed, logged or saved when the folder has no permission object.
        if (permissionObject != null)
        {
            if (role)
            {
                permissionObject.removeRolePermission( userid, permission );
        		RepositoryEventLog.RemoveRolePermission
        		.log( currentFolder.getRelativePath(),
        				userid,
        				FilePermissions.getStringRepresentation( permission ).trim() );
            }
            else
            {
                permissionObject.removeUserPermission( userid, permission );
        		RepositoryEventLog.RemoveUserPermission
        		.log( currentFolder.getRelativePath(),
        				userid,
        				FilePermissions.getStringRepresentation( permission ).trim() );
            }
            savePermissions( permissionObject );
        }
    }

    public boolean savePermissions( PermissionUrlObject permissionObject )
    {
        if (permissionObject != null)
        {
            try
            {
                FilePermissions.setPermission( folderUri.toURL(), permissionObject );
                // The cache is dropped so that the next getPermissionUrlObject reads the file just
                // written. A null argument writes nothing and still returns true.
                permissionUrlObject = null;
            }
            catch (IOException e)
            {
                // An I/O failure is logged and reported through the false return value.
                RepositoryServerPlugin.LOGGER.error( e );
                return false;
            }
        }
        return true;
    }

    public void copyTo( CCFolder f )
    {
        FolderPermissions permissions = f.getFolderPermissions();
        PermissionUrlObject permission = getPermissionUrlObject();
        if (permission != null)
        {
            try
            {
                // The JSON round trip gives the target its own copy instead of sharing this
                // object; if it fails, nothing is copied. With no source permissions, null is
                // passed to the target: the base class ignores it, the database subclass deletes
                // the target's row, and the persistence subclass writes nothing.
                String xmlrep = PermissionJsonUtils.writePermission( permission );
                EntryList newPermission = PermissionJsonUtils.readPermission( xmlrep );
                permission = new PermissionUrlObject();
                permission.setPermissions( newPermission );
            }
            catch (Exception e)
            {
                return;
            }
        }
        permissions.savePermissions( permission );
    }

    public int getPermission( String resource )
    {
        // Returns 7 at once when permission checking is off, for the privileged account, for an
        // Administrator account type, and for any member of the administrators group.
        if (!isPermissionsActivated())
        {
            return 7;
        }
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        if (currentUser != null)
        {
            if (currentUser.getID().equals( UserManager.PRIVILEGED_ACCOUNT_ID ))
            {
                return 7;
            }
            Set<UserGroupInfo> groups = UserGroupManager.getInstance().getGroupsForUser( currentUser.getID() );

            UserGroupInfo adminRole = UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUP_ADMINISTRATORS );
            if (currentUser.getAccountType() == UserAccountType.Administrator)
            {
                return 7;
            }
            // Group membership is checked only when the administrators group exists.
            if(adminRole != null)
            {
                for (@SuppressWarnings("rawtypes") Iterator iterator = groups.iterator(); iterator.hasNext();)
                {
                    UserGroupInfo group = (UserGroupInfo)iterator.next();
                    if (group.getID().equals( adminRole.getID() ))
                    {
                        return 7;
                    }
                }
            }

        }
        int permission = 0;
        // Example: a user who passes the reporting check and asks for Sales.RPT gets bit 1, and
        // with an inherited access of 4 ends with 5. The same user asking for data.csv gets only
        // 4. The resource name must not be null on this path.
        if (SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "reporting" ) ))
        {
            String filename = resource.toLowerCase();
            if (filename.endsWith( ".rpt" ) || filename.endsWith( ".dataview" ))
            {
                permission |= 1;
            }
        }
        PermissionUrlObject permissionUrlObject = getPermissionUrlObject();
        if (permissionUrlObject == null && currentFolder != null)
        {
            // inherit the permissions of the nearest parent that defines some
            CCFolder parent = currentFolder;
            while ((parent = parent.getParent()) != null)
            {
                permissionUrlObject = parent.getFolderPermissions().getPermissionUrlObject();
                if (permissionUrlObject != null)
                {
                    break;
                }
            }

        }

        // Only a folder without its own permission object inherits, and the walk ends at the first
        // ancestor that has one. When no ancestor has any, only the report-file bit can remain.
        if (permissionUrlObject != null)
        {
            permission |= permissionUrlObject.getAccess();
        }
        return permission;

    }

    /**
     * Splits the computation of getPermission into two values: the report-file bit first, and the
     * folder's own or inherited access second. Administrator status comes from
     * SystemPermissionChecker.isAdministrator here, not from the account and group checks used by
     * getPermission.
     */
    public PermissionDefiner getPermissionDefiner( CCResource resource )
    {
        if (!isPermissionsActivated())
        {
            return new PermissionDefiner( 7, 0 );
        }
        if (SystemPermissionChecker.isAdministrator())
        {
            return new PermissionDefiner( 7, 0 );
        }

        if (resource instanceof VirtualResource)
        {
            // A virtual resource takes its bits from its parent folder's getPermission for its
            // name and puts them all in the first value.
            VirtualResource virtualResource = (VirtualResource)resource;
            return new PermissionDefiner( virtualResource.getParent().getPermission( virtualResource.getName() ), 0 );
        }

        int virtualPermission = 0;
        int relativePermission = 0;
        if (SystemPermissionChecker.checkAccess( Permission.valueOfExistingOrCreate( "reporting" ) ))
        {
            String filename = resource.getName().toLowerCase();
            if (filename.endsWith( ".rpt" ) || filename.endsWith( ".dataview" ))
            {
                virtualPermission |= 1;
            }
        }

        PermissionUrlObject permissionUrlObject = getPermissionUrlObject();
        if (permissionUrlObject == null && currentFolder != null)
        {
            CCFolder parent = currentFolder;
            while ((parent = parent.getParent()) != null)
            {
                permissionUrlObject = parent.getFolderPermissions().getPermissionUrlObject();
                if (permissionUrlObject != null)
                {
                    break;
                }
            }

        }
        if (permissionUrlObject != null)
        {
            relativePermission |= permissionUrlObject.getAccess();
        }
        return new PermissionDefiner( virtualPermission, relativePermission );

    }

    public GUID[] getRoles()
    {
        PermissionUrlObject permissionUrlObject2 = getPermissionUrlObject();
        if (permissionUrlObject2 != null)
        {
            return permissionUrlObject2.getRoleIds();
        }
        // Returns an empty array rather than null when no permissions exist.
        return new GUID[0];
    }

    @Nullable
    public PermissionUrlObject getPermissionUrlObject()
    {
        if (virtualFolder)
        {
            permissionUrlObject = getVirtualHomePermission();
        }
        else
        {
            try
            {
                URL u = folderUri.toURL();
                // .inet.permissions in the folder's directory is preferred; reportPermissions.xml
                // is the fallback file name.
                File file = new File( new File( u.toURI() ), ".inet.permissions" );
                if (!file.isFile())
                {
                    file = new File( new File( u.toURI() ),
                                     "reportPermissions.xml" );
                }
                // reload if nothing is cached or the permission file has changed since the last read
                if ((permissionUrlObject == null) || !file.isFile()
                    || (file.isFile() && (lastModifiedTime < file.lastModified())))
                {
                    // The stored time is the clock time of loading, so a file modified after the
                    // last load triggers a reload. While no file exists,
                    // FilePermissions.getPermission runs on every call.
                    permissionUrlObject = FilePermissions.getPermission( u );
                    lastModifiedTime = System.currentTimeMillis();
                }
            }
            catch (MalformedURLException e)
            {
            }
            catch (URISyntaxException e)
            {
            }
        }
        // If the folder URI cannot be turned into a URL or a file, the cached value is returned
        // unchanged.
        return permissionUrlObject;
    }

    public void setIsVirtualFolder( boolean isVirtualfolder )
    {
        // Changes only the source of later reads; the cached object is replaced on the next call.
        this.virtualFolder = isVirtualfolder;
    }

}
