package com.inet.report.repository.abstracts;

import com.inet.report.config.ConfigurationManager;
import com.inet.report.config.structure.model.ConfigKey;
import com.inet.report.repository.CCElement;
import com.inet.report.repository.CCFolder;
import com.inet.report.repository.virtual.VirtualFolder;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Utility methods for the home folder and the reserved names of the repository
 */
public class HomeFolderUtils
{

    /**
     * Names which are reserved for the home folder.
     */
    private static final String[] RESERVED_NAMES = { "~", "home", com.inet.report.repository.i18n.Messages.getMsg( "listing.myreports" ) };

    /**
     * Check if the name is a reserved name
     * 
     * @param name which might be forbidden
     * @return true if the name should not be allowed for a folder or a resource
     */
    public static boolean isReservedName( String name )
    {
        for( String reserved : RESERVED_NAMES )
        {
            // Compared ignoring case; a null name throws.
            if( name.equalsIgnoreCase( reserved ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Get an available home folder name
     * 
     * @param rootElement the root element
     * @return the available home folder name or null
     */
    public static String getAvailableHomeName( CCElement rootElement )
    {
        if( rootElement instanceof AbstractFolder && rootElement.exists() )
        {
            AbstractFolder folder = (AbstractFolder)rootElement;
            // Reads subfolders from the implementation directly, so the result does not depend on
            // the caller's folder permissions.
            List<CCFolder> folders = folder.getCCFolderImpl().getFolders();

            Set<String> folderNames = new HashSet<String>();
            for( CCFolder subFolder : folders )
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
            // All reserved names are taken by real folders, so no home name is available.
            return null;
        }
        return null;
    }

    /**
     * Gets if the specified name is blocked for the specified element.<br>
     * A name is blocked if it is a reserved name and the parent neither exists nor is a {@link VirtualFolder}.
     * 
     * @param parent the parent folder
     * @param name the partial name which might be forbidden
     * @return true if the name is blocked.
     * @see HomeFolderUtils#getAvailableHomeName(CCElement)
     */
    public static boolean isNameBlocked( CCElement parent, String name )
    {
        // Reserved names are blocked only when the parent is null or neither exists nor is a
        // VirtualFolder.
        if( parent != null && ( parent.exists() || parent instanceof VirtualFolder ) )
        {
            return false;
        }
        return isReservedName( name );
    }

    /**
     * Retrieve if the user directories are enabled
     * 
     * @return true when the user directories are enabled, else false
     */
    public static boolean isUserDirectoriesEnabled()
    {
        // A missing setting counts as "false"; any value other than "true" ignoring case disables
        // user directories.
        String userDirectoriesEnabled = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.USERDIRECTORIES_ENABLED.getKey(), "false" );
        return Boolean.parseBoolean( userDirectoriesEnabled );
    }

}
