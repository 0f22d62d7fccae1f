/*
 * Upgrades a repository's folder layout during setup and records the result in a ".version"
 * resource at the root. needsMigration reports work only when a top-level "users" folder has
 * subfolders and the version file is missing or holds a number below 1; when there are no such
 * subfolders it writes the version file itself. migrate runs under a privileged account scope: it
 * grants a default repository permission to the all-users group if no group has one, stops the
 * indexer, walks each top-level "users" folder to move user folders into an id-based layout, and
 * then writes the version file. Exceptions in migrate are logged, not rethrown.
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

public class RepositoryMigrator
{
    
    /**
     * Supplies the root, the indexer to stop and the "/users/" folder that moveUserFolders looks
     * up by path.
     */
    private Repository repository;
    
    public RepositoryMigrator(Repository repository)
    {
        this.repository = repository;
    }

    /**
     * Migrates the repository structure and writes the version file.
     */
    public void migrate()
    {
        // The privileged scope is closed by try-with-resources after all steps, also when one of
        // them throws.
        try (UserAccountScope as = UserAccountScope.createPrivileged())
        {
            updateGroupPermissions();
            // Migrate users
            CCFolder r = repository.getRoot();
            // Stopped before any folder is moved or deleted.
            repository.stopIndexer();
            
            if (SetupLogger.LOGGER.isDebug()) 
            {
                SetupLogger.LOGGER.debug("Start Migration of repo");
            }
            
            // The name test ignores case, so "Users" matches too, and each matching top-level
            // folder is processed.
            for (CCFolder lFolder : repository.getRoot().getFolders())
            {
                if (lFolder.getName().equalsIgnoreCase("users"))
                {
                    moveUserFolders(lFolder);
                }
            }
           
            // write version
            writeVersion(r);
        }
        catch (Exception e)
        {
            SetupLogger.LOGGER.error(e);
        }
    }
    
    /**
     * Writes the version file .version if it does not exist yet
     * @param r the root folder
     */
    private static void writeVersion(CCFolder r)
    {
        try
        {
            // An existing ".version" is never overwritten, whatever its content.
            if (r.getResource(".version") == null)
            {
                // The data is written under "temp.version" and the resource is then renamed to
                // ".version" through its implementation object; a null from createResource writes
                // nothing.
                CCResource createResource = r.createResource("temp.version");
                if (createResource != null)
                {
                    // version 1 
                    createResource.setData(new ByteArrayInputStream("1".getBytes()));
                    ((AbstractResource) createResource).getCcResouceImpl().rename(".version");
                }
            }
        }
        catch (MalformedURLException e)
        {
            SetupLogger.LOGGER.error(e);
        }
        catch (IOException e)
        {
            SetupLogger.LOGGER.error(e);
        }
    }
    
    /**
     * Checks the current group permissions and adds default permission in case no repository permissions were set yet
     */
    private void updateGroupPermissions() 
    {
        UserGroupManager ugman = UserGroupManager.getInstance();
        
        boolean userGroupPermissionsSet = false;
        // A group counts as configured only if its value is non-null and above zero; the first
        // such group ends the search.
        for (UserGroupInfo info : ugman.getAllGroups())
        {
            Integer i = info.getValue(RepositoryServerPlugin.GROUP_FIELD_REPO_HOME_PERMISSION);
            if (i!= null && i.intValue() > 0) {
                userGroupPermissionsSet = true;
                break;
            }
        }
        
        // Only when no group qualifies does the all-users group get the value 0x6; existing
        // settings are left alone.
        if (!userGroupPermissionsSet)
        {
            MutableUserGroupData muserGroup = new MutableUserGroupData();
            muserGroup.put(RepositoryServerPlugin.GROUP_FIELD_REPO_HOME_PERMISSION, 0x6);
            
            ugman.updateGroupData(UsersAndGroups.GROUPID_ALLUSERS, muserGroup); 
        }
    }

    
    /**
     * Checks if we need to migrate .
     * 
     * @param repository the repository to check
     * @return true if a migration is needed
     */
    public static boolean needsMigration(Repository repository)
    {
        boolean migrationNeeded = false;
        
        try (UserAccountScope as = UserAccountScope.createPrivileged())
        {
            
            CCFolder r = repository.getRoot();
            // A null root means no migration and no version file.
            if (r != null)
            {
                CCFolder userF = null;
                for (CCFolder lFolder : repository.getRoot().getFolders())
                {
                    if (lFolder.getName().equalsIgnoreCase("users"))
                    {
                        userF = lFolder;
                        break;
                    }
                }
                // A "users" folder without subfolders needs no migration; the else branch writes
                // the version file at once so later checks find it.
                if (userF != null && !userF.getFolders().isEmpty())
                {
                    // get the version file from root if not set migrate
                    CCResource version = r.getResource(".version");
                    if (version == null)
                    {
                        // migrationNeeded so return true;
                        migrationNeeded = true;
                    }
                    else
                    {
                        try ( InputStream s = version.getDataStream(false) )
                        {
                            BufferedReader br = new BufferedReader(new InputStreamReader(s));
                            try
                            {
                                // Only the first line is read; content "1" gives 1 and needs no
                                // migration, while "0" does.
                                int i = Integer.parseInt(br.readLine());
                                if (i < 1)
                                {
                                    migrationNeeded = true;
                                }
                            }
                            catch(IOException ex) 
                            {
                                SetupLogger.LOGGER.error(ex);
                            }
                            finally
                            {
                                if (br != null)
                                {
                                    br.close();
                                }
                            }
                        }
                        catch (IOException e)
                        {
                            SetupLogger.LOGGER.error(e);
                        }
                    }
                }
                else
                {
                    //No migration because no folder under users so write version file
                    writeVersion(r);
                }
            }
        } 
        return migrationNeeded;
    }
    
    /**
     * Moves the folders of users below /users/ into the structure /users/_&lt;id prefix&gt;/&lt;id&gt;/ and
     * removes empty folders.
     * 
     * @param parent the folder to process
     */
    private void moveUserFolders(CCFolder parent)
    {
        // Folders without a permission URL object contribute no moves and go straight to the
        // recursion.
        PermissionUrlObject permUrlObj = parent.getFolderPermissions().getPermissionUrlObject();
        if (permUrlObj != null )
        {
            // Each user id named in the folder's permissions is tested; the folder counts as that
            // user's home only if its path matches.
            for (GUID g: permUrlObj.getUserIds())
            {
                if (SetupLogger.LOGGER.isDebug())
                {
                    SetupLogger.LOGGER.debug("Check user " + g);
                }
                UserAccount u = UserManager.getInstance().getUserAccount(g);
                if (u != null)
                {
                    // Compare folder
                    String pFolderP = parent.getRelativePath();
                    // Backslashes in the display name become path separators, so "team\x" is
                    // expected at "/users/team/x/", compared without regard to case.
                    String cFolderP = "/users/" + u.getDisplayName().replace('\\', '/') + "/";
                    if (SetupLogger.LOGGER.isDebug())
                    {
                        SetupLogger.LOGGER.debug("Check Folders " + pFolderP + " : " + cFolderP);
                    }
                    if (pFolderP.equalsIgnoreCase(cFolderP))
                    {
                        if (SetupLogger.LOGGER.isDebug())
                        {
                            SetupLogger.LOGGER.debug("Found Folder " + parent.getRelativePath());
                        }
                        // Move folder
                        // First find the users folder
                        String userFolder = "_" + g.toString().substring(0,3);
                        CCFolder users = repository.getFolder("/users/");
                        CCFolder uFolder = users.getFolder(userFolder);
                        // The bucket folder is created on first use and reused afterwards.
                        if (uFolder == null)
                        {
                            uFolder = users.createFolder(userFolder);
                        }
                        if (uFolder != null)
                        {
                            // Ok we move this folder to the users folder
                            CCFolder childFolder = uFolder.getFolder(String.valueOf(g));
                            // If the target already exists, nothing is copied or deleted, so a
                            // second run does not overwrite an earlier move.
                            if (childFolder == null)
                            {
                                childFolder = uFolder.createFolder(String.valueOf(g));
                                if (SetupLogger.LOGGER.isDebug())
                                {
                                    SetupLogger.LOGGER.debug("Move Folder : " + parent.getRelativePath() + " --> " + childFolder.getRelativePath());
                                }
                                // Content is copied first, then permissions are copied to the new
                                // folder whether or not the content copy succeeded.
                                boolean copyFolderContent = parent.copyFolderContent( childFolder );
                                parent.getFolderPermissions().copyTo(childFolder);
                                if (SetupLogger.LOGGER.isDebug())
                                {
                                    SetupLogger.LOGGER.debug("Successful copy folder? " + copyFolderContent);
                                }
                                // The old folder is deleted only if the content copy succeeded;
                                // otherwise it is kept.
                                boolean didDelete = copyFolderContent && parent.delete(true);
                                if (SetupLogger.LOGGER.isDebug())
                                {
                                    SetupLogger.LOGGER.debug("Successful delete old folder? " + parent.getRelativePath() + " : " + didDelete);
                                }
                            }
                            else
                            {
                                if (SetupLogger.LOGGER.isDebug())
                                {
                                    SetupLogger.LOGGER.debug("Users folder exists :" + childFolder.getRelativePath());
                                }            
                            }
                        }
                        else
                        {
                            SetupLogger.LOGGER.error("SubFolder can not be created :" + userFolder);
                        }
                    }
                }
            }
        }
        // Check child folders
        for (CCFolder f : parent.getFolders())
        {
            moveUserFolders(f);
        }
        // After all subfolders are proccessed. Check if the folder existst and is empty. Then it should be deleted.
        if (parent.exists() && parent.getFolders().isEmpty() && parent.getResources().isEmpty())
        {
          //Empty so we can delete this folder
            parent.delete();
        }
    }
}
