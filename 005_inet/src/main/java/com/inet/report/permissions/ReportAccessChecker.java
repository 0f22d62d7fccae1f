package com.inet.report.permissions;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.BaseErrorCode;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.permissions.url.FilePermissions;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.permissions.url.URLPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.BaseUtils;
import com.inet.report.plugins.ReportingServerPlugin;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.List;

/**
 * Decides whether the current user may run a report from a given URL. Administrators bypass all
 * checks. Everyone else must pass the report-location check and then, if system permissions are
 * enabled, at least one of: a plugin checker, the global execute permission (for .rpt and
 * .dataview only), or the folder permission.
 */
public class ReportAccessChecker {

    /**
     * Created eagerly when the class loads. The constructor is private, so this is the only
     * instance.
     */
    private static ReportAccessChecker instance = new ReportAccessChecker();

    private static final ConfigValue<Boolean> systemPermissionEnabled = new ConfigValue<>(
        ConfigKey.SYSTEMPERMISSION_ENABLED);

    /**
     * Resolved once at class load. Plugin checkers registered after that are never consulted.
     */
    private static final List<PluginPermissionChecker> pluginCheckers = ServerPluginManager.getInstance().get(
        PluginPermissionChecker.class);

    private ReportAccessChecker() {
        super();
    }

    /**
     * Access the checker instance
     * 
     * @return the {@link ReportAccessChecker} instance
     */
    public static ReportAccessChecker getInstance() {
        return instance;
    }

    /**
     * Check that the given {@link URL} refers to some location from which reports may be executed (i.e. report location)
     * 
     * @param checkUrl the url to check
     * @throws AccessDeniedException if the URL is not a location from which reports may be executed
     * @see URLPermissionChecker#checkReportLocation(URL)
     */
    public static void checkReportLocation(URL checkUrl) throws AccessDeniedException {
        getInstance().checkReportLocationAccess(checkUrl);
    }

    /**
     * Check that the given {@link URL} refers to some location from which reports may be executed (i.e. report location)
     * 
     * @param checkUrl the url to check
     * @throws AccessDeniedException if the URL is not a location from which reports may be executed
     * @see URLPermissionChecker#checkReportLocation(URL)
     */
    public void checkReportLocationAccess(URL checkUrl) throws AccessDeniedException {
        // skip checking for admin users
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        // Administrators skip the report-location check entirely. A null current user is not
        // treated as an administrator.
        if (currentUser != null && currentUser.getAccountType() == UserAccountType.Administrator) {
            return;
        }
        URLPermissionChecker.checkReportLocation(checkUrl);
    }

    /**
     * Check if the current logged in user or viewer has the permission for the specified URL.
     * 
     * @param url The url to check.
     * @throws AccessDeniedException when access is denied.
     */
    public static void checkUrlAccess(final URL url) throws AccessDeniedException {
        getInstance().verifyUrlAccess(url);
    }

    /**
     * Check if the current logged in user or viewer has the permission for the specified URL.
     * 
     * @param url The url to check.
     * @throws AccessDeniedException when access is denied.
     */
    public void verifyUrlAccess(final URL url) throws AccessDeniedException {
        // skip checking for admin users
        UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
        if (currentUser != null && currentUser.getAccountType() == UserAccountType.Administrator) {
            return;
        }

        // Applies to every non-admin user, even when system permissions are disabled. Passing
        // through the static method repeats the admin check, but this branch is only reached when
        // that check fails.
        checkReportLocation(url);

        // if the system permission feature is disabled, only the report location check applies
        if (!systemPermissionEnabled.get()) {
            return;
        }

        // The first plugin that grants execute permission ends the check with access allowed.
        // Plugins can only allow, never deny.
        for (PluginPermissionChecker pluginPermissionChecker : pluginCheckers) {
            if (pluginPermissionChecker.checkExecutePermission(url)) {
                return;
            }
        }

        String fileNameOrSubDirectory;
        // For file URLs the name comes from the path's last element. For example,
        // "file:/r/sales.rpt" gives "sales.rpt".
        if (url.getProtocol().equals("file")) {
            File file = new File(url.getPath());
            fileNameOrSubDirectory = file.getName();
            try {
                file.getCanonicalFile().toURL().toString();
            } catch (IOException e) {
                BaseUtils.printStackTrace(e);
            }
        } else {
            String location = url.toString();
            fileNameOrSubDirectory = location.substring(location.lastIndexOf('/') + 1);
        }

        if (BaseUtils.isParanoid()) {
            BaseUtils.paranoid("Checking global permissions...");
        }
        if (SystemPermissionChecker.checkAccess(ReportingServerPlugin.PERMISSION_EXECUTE_ALL_REPORTS)) {
            // The extension test is case-insensitive, so "A.RPT" counts as a report file.
            // Non-report names fall through to the folder check even when the global permission is
            // held.
            String extension = fileNameOrSubDirectory.toLowerCase();
            if (extension.endsWith(".rpt") || extension.endsWith(".dataview")) {
                return; // report files are allowed with the global permission
            }
        }

        if (BaseUtils.isParanoid()) {
            BaseUtils.paranoid("Checking folder permissions...");
        }
        // A failure while resolving the folder permission is logged and treated like having no
        // permission, so it leads to denial rather than an exception here.
        PermissionUrlObject urlPermission = null;
        try {
            urlPermission = FilePermissions.getPermission(url);
        } catch (Exception ex) {
            BaseUtils.printStackTrace(ex);
        }

        // Only a non-null permission that passes checkAccess(1) grants access. Both a null
        // permission and a failed check fall through to denial.
        if (urlPermission != null && urlPermission.checkAccess(1)) {
            return;
        }

        if (BaseUtils.isParanoid()) {
            BaseUtils.paranoid("Access denied!");
        }
        // The error code depends on login state: UserNotLoggedIn when there is no current user,
        // otherwise AccessDeniedOrFileNotExists.
        throw new AccessDeniedException(
            currentUser == null ? BaseErrorCode.UserNotLoggedIn : BaseErrorCode.AccessDeniedOrFileNotExists, url);
    }

}
