package com.inet.report.repository.abstracts;

import com.inet.report.repository.CCFolder;
import com.inet.report.repository.i18n.Messages;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Name checks of the root folder for the virtual home folders: the reserved names under which the current user sees
 * his home folder, and the real folder that holds the home folders of all users.
 */
public class AbstractFolderChecks
{
    /** The name of the root folder that holds the home folders of the users. */
    private static final String   USERS_FOLDER   = "users";

    /** Names which are reserved for the virtual home folder, in the order they are offered. */
    private static final String[] RESERVED_NAMES = { "~", "home", Messages.getMsg( "listing.myreports" ) };

    /**
     * Returns the sub folders of a folder as the store holds them, without the virtual folders and without
     * permission filter.
     * @param folder the folder
     * @return the sub folders, never null
     */
    private static List<CCFolder> getStoredFolders( CCFolder folder )
    {
        List<CCFolder> folders = null;
        if( folder instanceof AbstractFolder && !( folder instanceof com.inet.report.repository.virtual.VirtualFolder ) )
        {
            folders = ( (AbstractFolder)folder ).getCCFolderImpl().getFoldersImpl();
        }
        else if( folder != null )
        {
            folders = folder.getFolders();
        }
        return folders != null ? folders : java.util.Collections.<CCFolder> emptyList();
    }

    /**
     * Returns the name under which the virtual home folder is shown in a root folder: the first reserved name that
     * no real sub folder has.
     * @param root the root folder
     * @return the name, or null if the folder does not exist or all reserved names are taken
     */
    public static String getVirtualFolderName( AbstractFolder root )
    {
        if( root == null || !root.exists() )
        {
            return null;
        }
        Set<String> folderNames = new HashSet<String>();
        for( CCFolder subFolder : getStoredFolders( root ) )
        {
            folderNames.add( subFolder.getName().toLowerCase() );
        }
        for( String name : RESERVED_NAMES )
        {
            if( !folderNames.contains( name.toLowerCase() ) )
            {
                return name;
            }
        }
        return null;
    }

    /**
     * Checks whether a name is one of the names reserved for the virtual home folder.
     * @param name the name of a folder in the root folder
     * @return true if reserved
     */
    public static boolean isUserFolderName( String name )
    {
        if( name == null )
        {
            return false;
        }
        for( String reserved : RESERVED_NAMES )
        {
            if( name.equalsIgnoreCase( reserved ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Checks whether a reserved name stands for the virtual home folder: that is the case if no real folder has
     * this name.
     * @param storedFolder the real folder of this name, or null
     * @param name the reserved name
     * @return true if the name stands for the virtual home folder
     */
    public static boolean isUserFolder( AbstractFolder storedFolder, String name )
    {
        return isUserFolderName( name ) && ( storedFolder == null || !storedFolder.exists() );
    }

    /**
     * Returns the real name of the root folder that holds the home folders of the users ("users" in any case).
     * @param root the root folder of the repository
     * @return the name of the existing folder, or "users" if there is none yet
     */
    public static String getVirtualHomeFolderName( CCFolder root )
    {
        for( CCFolder folder : getStoredFolders( root ) )
        {
            if( USERS_FOLDER.equalsIgnoreCase( folder.getName() ) )
            {
                return folder.getName();
            }
        }
        return USERS_FOLDER;
    }

    /**
     * Checks whether the first segment of a path leads into the user directories: the folder of all home folders or
     * a name of the virtual home folder.
     * @param folder the folder of the segment in the root folder, or null if there is none
     * @param name the first path segment
     * @return true if the segment belongs to the user directories
     */
    public static boolean isUserDirectory( CCFolder folder, String name )
    {
        if( name == null )
        {
            return false;
        }
        if( USERS_FOLDER.equalsIgnoreCase( name ) )
        {
            return true;
        }
        return isUserFolder( folder instanceof AbstractFolder ? (AbstractFolder)folder : null, name );
    }
}
