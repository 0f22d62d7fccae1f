/*
 * Decides whether a "repo" URL may be executed and whether "repo" URLs may serve as report
 * locations. checkExecutePermission decodes the URL path and splits it into segments. It refuses
 * anonymous access to user directories, walks the folders with findFolder and tests the execute
 * bit of the named resource. Every AccessDeniedException thrown inside its try block is given the
 * URL before it is rethrown. checkReportLocation only consults the repository-location
 * configuration flag.
 */
package com.inet.report.repository.permission;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.error.BaseErrorCode;
import com.inet.lib.util.EncodingFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.url.PluginPermissionChecker;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryManager;
import com.inet.report.repository.Utils;
import com.inet.report.repository.VirtualHomeInfo;
import com.inet.report.repository.abstracts.AbstractFolderChecks;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;

/**
 * {@link com.inet.permissions.url.PluginPermissionChecker} for the repository plugin.
 *
 */
public class RepositoryPermissionChecker implements PluginPermissionChecker {
    /**
     * Read anew on each checkReportLocation call, so a changed configuration value applies to the
     * next check.
     */
    private static final ConfigValue<Boolean> repoLocationEnabled = new ConfigValue<Boolean>(ConfigKey.REPOLOCATION_ENABLED);

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkExecutePermission(URL u) throws AccessDeniedException {
        // A false result means this checker does not handle the URL; only the "repo" protocol is
        // examined further.
        if (u == null || !"repo".equals(u.getProtocol())) {
            return false;
        }
        // The decoded path is split below, so encoded characters in folder names are matched in
        // their plain form.
        String file = EncodingFunctions.decodeUrlPath(u.getPath());
        try {
            String extension = "*.rpt";
            Repository repository = RepositoryManager.getInstance().getActiveRepository();
            // Without an active repository nothing can be checked, so access is refused rather
            // than granted.
            if (repository == null) {
                throw new AccessDeniedException(u.toString());
            }
            String[] parts = Utils.getPathSegments(file, false);
            if (parts == null || parts.length == 0) {
                // This exception is not caught by the catch block below and reaches the caller
                // without a URL attached.
                throw new IllegalArgumentException("no file specified.");//$NON-NLS-1$
            }
            // The last segment is the resource name; every earlier segment is a folder on the way
            // to it.
            String requestedFile = parts[parts.length - 1];
            if (parts.length > 0 && parts[0] != null) {
                String location = parts[0];
                // The first segment is taken as a top-level folder; when it is a user directory, a
                // request with no current user account is refused.
                if (VirtualHomeInfo.isUserDirectoriesEnabled()) {
                    CCFolder root = repository.getRoot().getFolder(location);
                    if (AbstractFolderChecks.isUserDirectory(root, location) && UserManager.getInstance().getCurrentUserAccount() == null) {
                        throw new AccessDeniedException("Access denied. Must be authorized for user directory.");
                    }
                }
            }
            // check for execute rights
            CCFolder folder = findFolder(repository, parts);
            // An unknown folder or resource grants permission here, so only existing resources are
            // subject to the execute bit.
            if (folder == null) {
                return true;
            }
            CCResource resource = folder.getResource(requestedFile);
            if (resource == null) {
                return true;
            }
            // With folder permissions switched off, every existing resource may be executed.
            if (!FolderPermissions.isPermissionsActivated()) {
                return true;
            }
            // bit 1 is the execute right
            if ((folder.getPermission(resource.getName()) & 1) != 1) {
                throw new AccessDeniedException("Access denied. Execute right not set.");
            }
        } catch (AccessDeniedException ade) {
            // The URL is attached to denials from this method and from the calls it makes before
            // the exception is passed on.
            ade.setUrl(u);
            throw ade;
        }
        return true;
    }

    /**
     * Walks from the repository root through every segment except the last, which is the file
     * name. For ["a", "", "b", "r.rpt"] it goes root, a, b and returns b. Blank segments are
     * skipped, and the first missing folder returns null.
     */
    private CCFolder findFolder(Repository repository, String[] pathParts) {
        if (repository == null) {
            return null;
        }
        int len = pathParts.length;
        CCFolder folder = repository.getRoot();
        /*
         * walk through the path-parts, except the file name, to find the folder. If only the filename is given
         * the loop is skipped
         */
        for (int i = 0; i < len - 1; i++) {
            // leere Pfadelemente berspringen bzw. nicht bercksichtigen
            if ((pathParts[i]).trim().length() == 0) {
                continue;
            }
            folder = folder.getFolder(pathParts[i]);
            if (folder == null) {
                // unknown path
                return null;
            }
        }
        return folder;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean checkReportLocation(URL locationURL) throws AccessDeniedException {
        // Repository locations are allowed only while the configuration flag is on; otherwise they
        // fail with IllegalPath, and other protocols return false.
        if ("repo".equals(locationURL.getProtocol())) {
            if (repoLocationEnabled.get()) {
                return true;
            }
            throw new AccessDeniedException(BaseErrorCode.IllegalPath, new Object[]{locationURL});
        }
        return false;
    }
}
