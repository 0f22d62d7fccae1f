package com.inet.drive.api;

import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.List;
import java.util.Properties;

import javax.annotation.Nonnull;

/**
 * Checks the permissions of the current user on entries of the {@link Drive}. Permission types are names like
 * "VIEWER", "EDITOR" or, from other plugins, "execute". An administrator has every type on every entry. Other users
 * need the system permission {@link DrivePermission#DRIVE_PERMISSION}; then the owner of an entry or of one of its
 * folders (the user who created it) has every type on it, and other users have the types granted to them on the
 * entry or on one of its folders.
 */
public class DrivePermissionChecker
{
    private final Drive drive;

    /**
     * Create the checker of a drive.
     * @param drive the drive
     */
    DrivePermissionChecker( @Nonnull Drive drive )
    {
        this.drive = drive;
    }

    /**
     * Check the permission types of the current user on an entry.
     * @param entryID the id of the entry
     * @param anyOf true if one of the types is enough, false if all types are needed
     * @param permissionTypes the permission types, e.g. "EDITOR"
     * @return true if the current user has the types; false also if the entry does not exist
     */
    public boolean hasPermission( @Nonnull String entryID, boolean anyOf, String... permissionTypes )
    {
        if( SystemPermissionChecker.isAdministrator() )
        {
            return true;
        }
        if( !SystemPermissionChecker.checkAccess( DrivePermission.DRIVE_PERMISSION ) )
        {
            return false;
        }
        GUID accountID = UserManager.getInstance().getCurrentUserAccountID();
        List<Properties> chain = drive.infoChain( entryID );
        if( accountID == null || chain.isEmpty() )
        {
            return false;
        }
        for( Properties info : chain )
        {
            if( Drive.isGranted( info, accountID, null ) )
            {
                return true;
            }
        }
        if( permissionTypes == null || permissionTypes.length == 0 )
        {
            return !anyOf;
        }
        for( String type : permissionTypes )
        {
            boolean granted = false;
            for( Properties info : chain )
            {
                if( Drive.isGranted( info, accountID, type ) )
                {
                    granted = true;
                    break;
                }
            }
            if( granted && anyOf )
            {
                return true;
            }
            if( !granted && !anyOf )
            {
                return false;
            }
        }
        return !anyOf;
    }
}
