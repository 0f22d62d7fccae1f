package com.inet.report.permissions;

import com.inet.authentication.WebUserInfo;
import com.inet.config.ConfigValue;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.config.ConfigKey;
import com.inet.report.plugins.AbstractReportingServerPlugin;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * Performs user-based permission checks for reports.
 */
public class PermissionChecker {

    private static PermissionChecker instance = new PermissionChecker();

    private static final ConfigValue<Boolean> SYSTEMPERMISSION_ENABLED =
                                                                        new ConfigValue<Boolean>(
                                                                                                 ConfigKey.SYSTEMPERMISSION_ENABLED);

    /**
     * Default constructor is private (singleton).
     */
    private PermissionChecker() {
    }

    /**
     * Get singleton instance
     * 
     * @return the singleton instance
     */
    public static PermissionChecker getInstance() {
        return instance;
    }

    /**
     * Checks whether the location of the report is allowed for the given user: throws exception otherwise
     * 
     * @param user WebUserInfo with login information
     * @param repdef {@link URL} of report definition
     * @throws ReportAccessDeniedException if the location is not allowed
     */
    public static void checkReportLocation(WebUserInfo user, URL repdef) throws ReportAccessDeniedException {
        getInstance().checkReportLocationPermission(user, repdef);
    }

    /**
     * Checks whether the location of the report is allowed for the given user: throws exception otherwise
     * 
     * @param user WebUserInfo with login information
     * @param repdef {@link URL} of report definition
     * @throws ReportAccessDeniedException if the location is not allowed
     */
    public void checkReportLocationPermission(WebUserInfo user, URL repdef) throws ReportAccessDeniedException {
        // system admin can bypass any permission
        if (user != null && user.isSystemAdministrator()) {
            return;
        }
        URLPermissionChecker.checkReportLocation(repdef);
    }

    /**
     * If report can not be executed by given user: throws exception
     * 
     * @param user WebUserInfo with login information
     * @param repdef {@link URL} of report definition
     * @throws ReportAccessDeniedException if no execute rights are available
     */
    public static void checkExecuteRight(WebUserInfo user, URL repdef) throws ReportAccessDeniedException {
        getInstance().checkExecutePermission(user, repdef);
    }

    /**
     * If report can not be executed by given user: throws exception
     * 
     * @param user WebUserInfo with login information
     * @param repdef {@link URL} of report definition
     * @throws ReportAccessDeniedException if no execute rights are available
     */
    public void checkExecutePermission(WebUserInfo user, URL repdef) throws ReportAccessDeniedException {

        if (repdef != null && "repo".equals(repdef.getProtocol())) {
            try {
                repdef.openConnection().connect();
            } catch (IOException e) {
                BaseUtils.printStackTrace(e);
            } catch (AccessDeniedException e) {
                throw new ReportAccessDeniedException(e);
            }
            return;
        }

        // system admin can bypass any permission
        if (user != null && user.isSystemAdministrator()) {
            return;
        }
        // check plugins first if they have a special permission check
        List<PluginPermissionChecker> permissionChecker = ServerPluginManager.getInstance().get(

        PluginPermissionChecker.class);
        if (permissionChecker != null && permissionChecker.size() > 0) {
            for (PluginPermissionChecker checker : permissionChecker) {
                if (checker.checkExecutePermission(repdef)) {
                    return; // return if access is granted
                }
            }
        }

        // dont access path when no valid report
        checkReportLocation(user, repdef);

        if (!SYSTEMPERMISSION_ENABLED.get()) {
            return; // return in case of disabled permissions
        }

        if (user == null) { // anonymous user
            return;
        }

        String reportName;
        if (repdef.getProtocol().equals("file")) {
            File repFile = new File(repdef.getPath());
            reportName = repFile.getName();
            try {
                repFile.getCanonicalFile().toURL().toString();
            } catch (IOException e) {
                BaseUtils.printStackTrace(e);
            }
        } else {
            String path = repdef.toString();
            reportName = path.substring(path.lastIndexOf('/') + 1);
        }

        if (BaseUtils.isParanoid()) {
            BaseUtils.paranoid("Checking global permissions...");
        }
        if (SystemPermissionChecker.checkAccess(user, AbstractReportingServerPlugin.PERMISSION_EXECUTE_ALL_REPORTS)) {
            if (BaseUtils.isParanoid()) {
                BaseUtils.paranoid("Global Permission: Access granted for " + user.getWebUserName());
            }
            return;
        }

        if (BaseUtils.isParanoid()) {
            BaseUtils.paranoid("Checking folder permissions...");
        }

        PermissionUrlObject subDirPermission = null;
        try {
            subDirPermission = ReportPermissions.getPermission(repdef);
        } catch (Exception e) {
            BaseUtils.printStackTrace(e);
        }
        // If there is a permissions-file and we have permission for it,
        // the execution will be allowed.
        if (subDirPermission != null && subDirPermission.checkAccess(user, reportName, "", 1)) {
            if (BaseUtils.isParanoid()) {
                BaseUtils.paranoid("Folder Permission: Access granted for " + user.getWebUserName());
            }
            return;
        }

        // Else the execution will be rejected by default.
        if (BaseUtils.isParanoid()) {
            BaseUtils.paranoid("Access denied!");
        }
        throw new ReportAccessDeniedException(repdef);
    }

}
