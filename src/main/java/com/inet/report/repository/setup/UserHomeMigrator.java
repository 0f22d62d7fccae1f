/*
 * Moves each user's repository folder from a path built from the display name below /users/ to one
 * built from the user's GUID, and marks the repository as migrated with a '.version' resource in
 * the root that holds 1. The static needsMigration decides whether migrate has to run. migrate
 * works inside a privileged account scope: it makes sure some group holds the home permission,
 * stops the indexer, walks every root folder named users recursively and finally writes the
 * marker. For each folder, moveUserFolders finds candidate users through the folder's permission
 * entries, copies content and then permissions to the new location, and deletes the old folder.
 */
package com.inet.report.repository.setup;

import com.inet.id.GUID;
import com.inet.permissions.url.PermissionUrlObject;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.CCResource;
import com.inet.report.repository.Repository;
import com.inet.report.repository.RepositoryServerPlugin;
import com.inet.report.repository.abstracts.AbstractResource;
import com.inet.setupwizard.api.SetupLogger;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.util.Set;

/**
 * This MigrationCode, is a set up step , to migrate the repository content to the new
 * folder format.
 * <br>
 * The folder of each user below the "users" folder is moved to
 *
 * <pre>
 * /users/_&lt;first three characters of the user id&gt;/&lt;user id&gt;/
 * </pre>
 *
 * A ".version" resource in the root marks the repository as migrated.
 */
public class UserHomeMigrator {

    /**
     * Set once by the constructor; moveUserFolders also resolves '/users/' through it.
     */
    private Repository repository;

    /**
     * Create new repository migrator
     * @param repo to migrate
     */
    public UserHomeMigrator(Repository repo) {
        this.repository = repo;
    }

    /**
     * Migrate the entries of repository
     */
    public void migrate() {
        // Everything below runs inside a privileged account scope, which try-with-resources closes
        // when the block ends, even after an exception.
        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            grantAllUsersPermission();

            CCFolder root = repository.getRoot();
            // The indexer is stopped before any folder is moved and is not restarted in this
            // class.
            repository.stopIndexer();

            if (SetupLogger.LOGGER.isDebug()) {
                SetupLogger.LOGGER.debug("Start Migration of repo");
            }
            // The name match ignores case, but moveUserFolders always builds its expected paths
            // and its target from the exact '/users/'.
            for (CCFolder folder : repository.getRoot().getFolders()) {
                if (folder.getName().equalsIgnoreCase("users")) {
                    moveUserFolders(folder);
                }
            }
            // Reached only when nothing above threw, so a failed run writes no marker and
            // needsMigration can ask for the migration again.
            createVersionMarker(root);
        } catch (Exception e) {
            // Errors are logged and swallowed, so a caller gets no signal that the migration
            // failed.
            SetupLogger.LOGGER.error(e);
        }
    }

    private static void createVersionMarker(CCFolder folder) {
        try {
            // An existing marker is reused and only its content is rewritten.
            CCResource marker = folder.getResource(".version");
            if (marker == null) {
                // The resource is created under a temporary name and then renamed through its
                // implementation object, which requires it to be an AbstractResource.
                marker = folder.createResource("temp.version");
                // rename the created resource to ".version"
                if (marker != null) {
                    ((AbstractResource)marker).getCcResouceImpl().rename(".version"); 
                }
            }

            if (marker != null) {
                // The content '1' is what needsMigration parses as version 1, the version that
                // counts as migrated.
                marker.setData(new ByteArrayInputStream("1".getBytes()));
            }
        } catch (MalformedURLException e) {
            SetupLogger.LOGGER.error(e);
        } catch (IOException e) {
            SetupLogger.LOGGER.error(e);
        }
    }

    private void grantAllUsersPermission() {
        // Becomes true as soon as one group has a home permission value above zero; if no group
        // does, all users get the value 6 through their group.
        boolean someGroupHasRepositoryPermission = false;

        UserGroupManager usersAndGroups = UserGroupManager.getInstance();
        Set<? extends UserGroupInfo> groups = usersAndGroups.getAllGroups();

        for (UserGroupInfo group : groups) {
            Integer value = group.getValue(RepositoryServerPlugin.GROUP_FIELD_REPO_HOME_PERMISSION);
            if (value != null && value.intValue() > 0) {
                someGroupHasRepositoryPermission = true;
                break;
            }
        }
        if (!someGroupHasRepositoryPermission) {
            MutableUserGroupData update = new MutableUserGroupData();
            update.put(RepositoryServerPlugin.GROUP_FIELD_REPO_HOME_PERMISSION, 6);
            usersAndGroups.updateGroupData(UsersAndGroups.GROUPID_ALLUSERS, update);
        }
    }

    /**
     * @param repository The {@link Repository} to check
     * @return true if the repository need a migration
     */
    public static boolean needsMigration(Repository repository) {
        // Stays false unless a marker says otherwise, so a missing root or an unreadable marker
        // leads to no migration.
        boolean needsMigration = false;

        try (UserAccountScope scope = UserAccountScope.createPrivileged()) {
            CCFolder root = repository.getRoot();

            if (root != null) {
                CCFolder users = null;

                for (CCFolder folder : repository.getRoot().getFolders()) {
                    if (folder.getName().equalsIgnoreCase("users")) {
                        users = folder;
                        break;
                    }
                }

                // With no users folder, or one that has no subfolders, there is nothing to move;
                // the marker is written right away and false is returned, so a fresh repository
                // also gets a marker.
                if (users == null || users.getFolders().isEmpty()) {
                    createVersionMarker(root);
                    return false;
                }

                CCResource marker = root.getResource(".version");
                if (marker == null) {
                    // Users folders exist but there is no marker, so the repository still has the
                    // old layout.
                    return true;
                }

                try (InputStream stream = marker.getDataStream(false);
                        BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {

                    try {
                        int version = Integer.parseInt(reader.readLine());

                        // Only a version below 1 requires migration; the '1' written by
                        // createVersionMarker gives false.
                        if (version < 1) {
                            needsMigration = true;
                        }
                    } catch (IOException e) {
                        SetupLogger.LOGGER.error(e);
                    }

                } catch (IOException e) {
                    SetupLogger.LOGGER.error(e);
                }
            }
        }

        return needsMigration;
    }

    private void moveUserFolders(CCFolder folder) {
        // Candidates come from the user ids in the folder's permissions. A folder is moved only if
        // its relative path equals '/users/<display name>/', ignoring case and turning backslashes
        // in the name into slashes. For example, a user displayed as 'sales' owning
        // '/users/sales/' is moved.
        PermissionUrlObject po = folder.getFolderPermissions().getPermissionUrlObject();
        if (po != null) {
            for (GUID userId : po.getUserIds()) {
                if (SetupLogger.LOGGER.isDebug()) {
                    SetupLogger.LOGGER.debug("Check user " + userId);
                }
                UserAccount user = UserManager.getInstance().getUserAccount(userId);
                if (user != null) {
                    String folderPath = folder.getRelativePath();
                    String userFolderName = "/users/" + user.getDisplayName().replace('\\', '/') + "/";
                    if (SetupLogger.LOGGER.isDebug()) {
                        SetupLogger.LOGGER.debug("Check Folders " + folderPath + " : " + userFolderName);
                    }
                    if (folderPath.equalsIgnoreCase(userFolderName)) {
                        if (SetupLogger.LOGGER.isDebug()) {
                            SetupLogger.LOGGER.debug("Found Folder " + folder.getRelativePath());
                        }
                        // The bucket name is an underscore plus the first three characters of the
                        // GUID text; an id whose text starts with 'a1b' gives '_a1b', so the new
                        // path is '/users/_a1b/<id>/'.
                        String folderId = "_" + userId.toString().substring(0, 3);
                        CCFolder usersFolder = repository.getFolder("/users/");
                        CCFolder subFolder = usersFolder.getFolder(folderId);
                        if (subFolder == null) {
                            subFolder = usersFolder.createFolder(folderId);
                        }
                        if (subFolder != null) {
                            // If a folder for this id already exists, nothing is copied, so a
                            // repeated run never overwrites an earlier move.
                            if (subFolder.getFolder(String.valueOf(userId)) == null) {
                                CCFolder newFolder = subFolder.createFolder(String.valueOf(userId));
                                if (SetupLogger.LOGGER.isDebug()) {
                                    SetupLogger.LOGGER.debug("Move Folder : " + folder.getRelativePath() + " --> "
                                            + newFolder.getRelativePath());
                                }
                                boolean success = folder.copyFolderContent(newFolder);
                                // Permissions are copied to the new folder whether or not the
                                // content copy succeeded.
                                folder.getFolderPermissions().copyTo(newFolder);
                                if (SetupLogger.LOGGER.isDebug()) {
                                    SetupLogger.LOGGER.debug("Successful copy folder? " + success);
                                }
                                // The old folder is deleted only if the copy reported success.
                                if (success) {
                                    // The old folder and its content are removed only after the
                                    // copy reported success, so content is never deleted without a
                                    // copy.
                                    success = folder.delete(true);
                                    if (SetupLogger.LOGGER.isDebug()) {
                                        SetupLogger.LOGGER
                                                .debug("Successful delete old folder? " + folder.getRelativePath() + " : "
                                                        + success);
                                    }
                                } else {
                                    SetupLogger.LOGGER.error("Folder could not be copied, old folder kept: "
                                            + folder.getRelativePath());
                                }
                            } else if (SetupLogger.LOGGER.isDebug()) {
                                SetupLogger.LOGGER.debug("Users folder exists :"
                                        + subFolder.getFolder(String.valueOf(userId)).getRelativePath());
                            }
                        } else {
                            SetupLogger.LOGGER.error("SubFolder can not be created :" + folderId);
                        }
                    }
                }
            }
        }
        // Recurses into every child that still exists, so nested folders are matched against their
        // own full paths too.
        for (CCFolder f : folder.getFolders()) {
            moveUserFolders(f);
        }
        // Once its children have been processed, a folder that still exists but has neither
        // subfolders nor resources is deleted.
        if (folder.exists()) {
            if (folder.getFolders().isEmpty() && folder.getResources().isEmpty()) {
                folder.delete();
            }
        }
    }

}
