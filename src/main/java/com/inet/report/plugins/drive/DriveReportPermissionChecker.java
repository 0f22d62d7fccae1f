package com.inet.report.plugins.drive;

import javax.annotation.Nonnull;

/**
 * The permission types that the reporting gives on the entries of the drive, in addition to the drive's own types
 * like "VIEWER" or "EDITOR". They are checked with <code>Drive.getInstance().getPermissionChecker()</code>.
 */
public enum DriveReportPermissionChecker {

    /** May run (render) a report. */
    EXECUTE( "execute" );

    private final String permissionTypeName;

    private DriveReportPermissionChecker( @Nonnull String permissionTypeName ) {
        this.permissionTypeName = permissionTypeName;
    }

    /**
     * @return the name of the permission type as the drive stores it on its entries
     */
    @Nonnull
    public String getPermissionTypeName() {
        return permissionTypeName;
    }
}
