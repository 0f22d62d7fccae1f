/*
 * Moves user home folders of a repository into a layout based on user ids and records completion
 * in a '.version' resource at the root. needsMigration inspects the root once and caches the
 * answer in the static migrationNeeded flag; when there is nothing to move, it writes the version
 * file at once. migrate runs inside a privileged user account scope. It first makes sure some
 * group grants a repository home permission, then stops the indexer, walks each top-level folder
 * named 'users' recursively through moveUserFolders, and finally writes the version file, which
 * sets the cached flag to false. Errors are logged, not rethrown.
 */
package com.inet.report.repository.setup;

import com.inet.id.GUID;
import com.inet.lib.io.FastByteArrayInputStream;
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
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;

/**
 * Moves the user home folders below "/users/" into sub folders named by the user id and writes the version file of
 * the repository once the migration is done.
 */

public class RepositoryHomeMigrator
{
    /**
     * Target of migrate; needsMigration is static and takes its repository as an argument instead.
     */
    private Repository repository;

    /**
     * Shared by all instances and all repositories. Null means not yet checked; once it is set,
     * needsMigration returns it without looking at any repository again. It is only read and
     * written inside the two synchronized static methods.
     */
    private static Boolean migrationNeeded = null;

    /**
     * @param repository the repository to migrate
     */
    public RepositoryHomeMigrator( Repository repository )
    {
        this.repository = repository;
    }

    /**
     * An exception from any step below ends the run early and is only logged, so the version file
     * is written only when every users folder was processed without throwing.
     */
    public void migrate()
    {
        try (final UserAccountScope scope = UserAccountScope.createPrivileged())
        {
            // Group data is updated before the folder tree is touched, still inside the privileged
            // scope.
            ensureGroupHomePermission();
            CCFolder root = repository.getRoot();
            // The indexer is stopped before any folder moves, and nothing in this class starts it
            // again.
            repository.stopIndexer();
            if ( SetupLogger.LOGGER.isDebug() )
            {
                SetupLogger.LOGGER.debug( "Start Migration of repo" );
            }
            CCFolder userFolder;
            for ( final CCFolder folder : repository.getRoot().getFolders() )
            {
                // The match ignores case and the loop does not break, so every top-level folder
                // named 'users' in any spelling is migrated.
                if ( folder.getName().equalsIgnoreCase( "users" ) )
                {
                    userFolder = folder;
                    moveUserFolders( userFolder );
                }
            }
            // Reached only when no exception escaped the loop; writing the file also sets
            // migrationNeeded to false.
            writeVersionFile( root );
        }
        catch ( Exception e )
        {
            SetupLogger.LOGGER.error( e );
        }
    }

    /**
     * Creates '.version' holding "1" when it is missing. The data is written to 'temp.version'
     * first, which is then renamed to '.version'. An existing '.version' is left unchanged
     * whatever it contains. Synchronized with needsMigration, because both write the shared flag.
     */
    private static synchronized void writeVersionFile( CCFolder root )
    {
        try
        {
            CCResource versionFile = root.getResource( ".version" );
            SetupLogger.LOGGER.debug( "Write version file: " + versionFile );
            if ( versionFile == null )
            {
                versionFile = root.createResource( "temp.version" );
                if ( versionFile != null )
                {
                    // The "1" written here is the value needsMigration compares against: a first
                    // line below 1 means a migration is still needed.
                    versionFile.setData( new FastByteArrayInputStream( "1".getBytes() ) );
                    // the resource is created under a temporary name and then renamed to the version file
                    ( (AbstractResource)versionFile ).getCcResouceImpl().rename( ".version" );
                }
            }
            // Also reached when the version file already existed, so after any call without an
            // IOException the cached answer is false.
            migrationNeeded = false;
        }
        catch ( MalformedURLException e1 )
        {
            SetupLogger.LOGGER.error( e1 );
        }
        catch ( IOException e1 )
        {
            SetupLogger.LOGGER.error( e1 );
        }
    }

    /**
     * Looks for any group with a positive GROUP_FIELD_REPO_HOME_PERMISSION. Only if none has one,
     * for example when every group stores null or 0, the all-users group gets the value 6. Groups
     * that already carry a value are never changed.
     */
    private void ensureGroupHomePermission()
    {
        boolean found = false;

        UserGroupManager groupManager = UserGroupManager.getInstance();
        for ( UserGroupInfo groupinfo : groupManager.getAllGroups() )
        {
            Integer permission = groupinfo.getValue( RepositoryServerPlugin.GROUP_FIELD_REPO_HOME_PERMISSION );
            if ( permission != null && permission.intValue() > 0 )
            {
                found = true;
                break;
            }
        }
        if ( !found )
        {
            MutableUserGroupData data = new MutableUserGroupData();
            data.put( RepositoryServerPlugin.GROUP_FIELD_REPO_HOME_PERMISSION, 6 );
            groupManager.updateGroupData( UsersAndGroups.GROUPID_ALLUSERS, data );
        }
    }

    /**
     * The result is computed on the first call and cached; later calls return it even for another
     * repository. A migration is reported only when a top-level 'users' folder has at least one
     * subfolder and the root either lacks '.version' or the file's first line parses to a number
     * below 1, for example "0".
     */
    public static synchronized boolean needsMigration( Repository repository )
    {
        if ( migrationNeeded != null )
        {
            return migrationNeeded;
        }
        else
        {
            // Set before any check, so a null root or any early exit below leaves false cached.
            migrationNeeded = false;
            SetupLogger.LOGGER.debug( "Checking repository :" + repository.getLocation() );
            try (final UserAccountScope scope = UserAccountScope.createPrivileged())
            {
                CCFolder root = repository.getRoot();
                if ( root != null )
                {

                    CCFolder userFolder = null;
                    for ( final CCFolder folder : repository.getRoot().getFolders() )
                    {
                        if ( folder.getName().equalsIgnoreCase( "users" ) )
                        {
                            userFolder = folder;
                            break;
                        }
                    }
                    // A missing or empty users folder means there is nothing to move, so the
                    // version file is written right away and false is returned.
                    if ( userFolder == null || userFolder.getFolders().isEmpty() )
                    {
                        writeVersionFile( root );
                        SetupLogger.LOGGER.debug( "No users directory, so no need to migrate. Just write the version file." );
                        return false;
                    }
                    CCResource resource = root.getResource( ".version" );
                    if ( resource == null )
                    {
                        SetupLogger.LOGGER.debug( "Need migration, no version file found." );
                        migrationNeeded = true;
                    }
                    else
                    {
                        try (InputStream is = resource.getDataStream( false ))
                        {
                            BufferedReader reader = new BufferedReader( new InputStreamReader( is ) );
                            try
                            {
                                // Only the first line is parsed; "1" or any larger number keeps
                                // the cached answer false.
                                int version = Integer.parseInt( reader.readLine() );
                                if ( version < 1 )
                                {
                                    SetupLogger.LOGGER.debug( "Need migration, version file with old version " + version + " found." );
                                    migrationNeeded = true;
                                }
                            }
                            catch ( IOException e )
                            {
                                SetupLogger.LOGGER.error( e );
                            }
                            finally
                            {
                                if ( reader != null )
                                {
                                    reader.close();
                                }
                            }
                        }
                        catch ( IOException e )
                        {
                            SetupLogger.LOGGER.error( e );
                        }
                    }
                }
            }
        }

        return migrationNeeded;
    }

    /**
     * Moves the given folder and its sub folders to the user id based location if the folder is a user home.
     * @param userFolder the folder to check
     */
    private void moveUserFolders( CCFolder userFolder )
    {
        // Now check the permission if it is a user folder and the persmission points to a user of the system.
        PermissionUrlObject permObj = userFolder.getFolderPermissions().getPermissionUrlObject();

        // If permisson was not tagged by an user we just ignore it.
        if ( permObj != null )
        {
            // A folder is moved only for an existing account whose display name, with backslashes
            // turned into slashes, matches the folder path ignoring case. For example, the display
            // name 'dom\jdoe' expects '/users/dom/jdoe/'.
            for ( GUID userId : permObj.getUserIds() )
            {
                if (SetupLogger.LOGGER.isDebug()) {
                    SetupLogger.LOGGER.debug( "Check user " + userId );
                }
                UserAccount userAccount = UserManager.getInstance().getUserAccount( userId );
                if ( userAccount != null )
                {
                    String relPath = userFolder.getRelativePath();
                    String expectedRelPath = "/users/" + userAccount.getDisplayName().replace( '\\', '/' )
                            + "/";
                    if (SetupLogger.LOGGER.isDebug()) {
                        SetupLogger.LOGGER.debug( "Check Folders " + relPath + " : " + expectedRelPath );
                    }
                    if ( relPath.equalsIgnoreCase( expectedRelPath ) )
                    {
                        if (SetupLogger.LOGGER.isDebug()) {
                            SetupLogger.LOGGER.debug( "Found Folder " + userFolder.getRelativePath() );
                        }
                        // Homes are grouped by the first three characters of the id string, so an
                        // id string starting with 'abc' goes to '/users/_abc/<id>'.
                        String subFolderName = "_" + userId.toString().substring( 0, 3 );
                        CCFolder usersFolder = repository.getFolder( "/users/" );
                        CCFolder subFolder = usersFolder.getFolder( subFolderName );
                        if ( subFolder == null )
                        {
                            subFolder = usersFolder.createFolder( subFolderName );
                        }
                        if ( subFolder != null )
                        {
                            // If the id folder already exists, the old folder is neither copied
                            // nor deleted, so a second run does not overwrite a home that was
                            // already moved.
                            if ( subFolder.getFolder( String.valueOf( userId ) ) == null )
                            {
                                // create node in the new location
                                CCFolder targetFolder = subFolder.createFolder( String.valueOf( userId ) );
                                if (SetupLogger.LOGGER.isDebug()) {
                                    SetupLogger.LOGGER.debug( "Move Folder : " + userFolder.getRelativePath() + " --> "
                                        + targetFolder.getRelativePath() );
                                }
                                // move the old node content to the new location
                                boolean success = userFolder.copyFolderContent( targetFolder );
                                // Permissions are copied whatever the content copy returned. The
                                // old folder is then deleted only if that copy reported success,
                                // because of the short-circuit &&.
                                userFolder.getFolderPermissions().copyTo( targetFolder );
                                if (SetupLogger.LOGGER.isDebug()) {
                                    SetupLogger.LOGGER.debug( "Successful copy folder? " + success );
                                }
                                // delete the old node
                                success = success && userFolder.delete( true );
                                if (SetupLogger.LOGGER.isDebug()) {
                                    SetupLogger.LOGGER.debug( "Successful delete old folder? " + userFolder.getRelativePath()
                                    + " : " + success );
                                }
                            }
                            else if (SetupLogger.LOGGER.isDebug()) {
                                SetupLogger.LOGGER.debug( "Users folder exists :"
                                    + subFolder.getFolder( String.valueOf( userId ) ).getRelativePath() );
                            }
                        }
                        else
                        {
                            SetupLogger.LOGGER.error( "SubFolder can not be created :" + subFolderName );
                        }
                    }
                }
            }
        }
        // Recurses into the subfolders present after any move above, which may include bucket
        // folders created under '/users/' during this call.
        for ( CCFolder subFolder : userFolder.getFolders() )
        {
            moveUserFolders( subFolder );
        }

        // Removes folders left empty, for example a parent folder whose only child home was moved.
        // A folder already deleted above fails exists() and is skipped.
        if ( userFolder.exists() && userFolder.getFolders().isEmpty() && userFolder.getResources().isEmpty() )
        {
            userFolder.delete();
        }
    }
}
