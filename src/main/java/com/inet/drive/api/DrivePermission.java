package com.inet.drive.api;

import com.inet.permissions.Permission;

/**
 * The system permission of the {@link Drive}.
 */
public class DrivePermission
{
    /**
     * The permission to use the drive at all.
     */
    public static final Permission DRIVE_PERMISSION = Permission.valueOfExistingOrCreate( "drive" );

    private DrivePermission()
    {
        // constants only
    }
}
