/*
 * Answers whether the current user may open a file by trying three grants in order, and whether
 * remote data sources may be used. The first grant that matches allows access; if none matches,
 * access is denied.
 */
package com.inet.adhoc.server.cache.impl.permissions;

import com.inet.adhoc.server.AdHocModule;
import com.inet.adhoc.server.cache.impl.drive.DriveFolder;
import com.inet.adhoc.server.cache.impl.repostore.RepoFolder;
import com.inet.adhoc.server.cache.intf.IPermission;
import com.inet.adhoc.server.cache.intf.IPermissionAccess;
import com.inet.annotations.InternalApi;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.permissions.SystemPermissionManager;
import com.inet.report.permissions.PermissionChecker;

/**
 * Implementation for PermissionChecker for Web.
 */
@InternalApi
public class WebPermissions implements IPermission {

    /**
     * Permission to allow the user access the module ad-hoc.
     */
    public static final Permission MODULE_ADHOC =
        SystemPermissionManager.add("adhoc_service", "reports", null, 5300, false, AdHocModule.class);

    /**
     * The interface_remotedatasources permission
     */
    public static final Permission PERMISSION_REMOTEDATASOURCES = SystemPermissionManager.add("interface_remotedatasources", "reports", null, 5400, false, AdHocModule.class);

    /**
     * The ID of the ad-hoc interface permission in the access-file
     */
    public static final String INTERFACE_ADHOC = "interface_adhoc";

    static {
        // Registers the access-file ID as shared with the ad-hoc module permission when the class
        // is first loaded.
        SystemPermissionChecker.registerSharedPermission(INTERFACE_ADHOC, MODULE_ADHOC);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canAccess(final String fileName, String path, final IPermissionAccess folderPermission) {
        // The module permission alone opens every file, except in repository and drive folders,
        // which must pass the later checks.
        if (!(folderPermission instanceof RepoFolder) && !(folderPermission instanceof DriveFolder)
            && SystemPermissionChecker.checkAccess(WebPermissions.MODULE_ADHOC)) {
            return true;
        }

        if (SystemPermissionChecker.checkAccess(PermissionChecker.PERMISSION_EXECUTE_ALL_REPORTS)) {
            // Case-insensitive extension check: "Sales.RPT" and "x.dataview" pass, while "x.xml"
            // falls through to the folder check.
            String lowerCaseName = fileName.toLowerCase();
            if (lowerCaseName.endsWith(".rpt") || lowerCaseName.endsWith(".dataview")) {
                return true;
            }
        }

        // A null folder permission gives no folder-level grant, so access is denied.
        if (folderPermission != null && folderPermission.canAccess(fileName)) {
            return true;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean allowedToUseDatasources() {
        return SystemPermissionChecker.checkAccess(PERMISSION_REMOTEDATASOURCES);
    }

}
