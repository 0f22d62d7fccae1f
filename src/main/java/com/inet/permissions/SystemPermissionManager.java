package com.inet.permissions;

import com.inet.annotations.InternalApi;

import javax.annotation.Nonnull;

/**
 * Class to create new {@link Permission} instances.
 */
@InternalApi
public class SystemPermissionManager
{
    /**
     * no instances
     */
    private SystemPermissionManager()
    {
    }

    /**
     * Add a new permission with {@link PermissionCategory#DEFAULT} category. 
     * 
     * @param key the unique key
     * @param isPlusLicense if this feature requires a plus license
     * @param plugin the plugin providing this check
     * @return the new created permission
     */
    public static Permission add( String key, boolean isPlusLicense, @Nonnull Class<?> plugin )
    {
        // Delegates with the default category, no parent, and the default sort ID.
        return add( key, PermissionCategory.DEFAULT.getKey(), isPlusLicense, plugin );
    }

    /**
     * Add a new permission with the given category. 
     * 
     * @param key the unique key
     * @param categoryKey the category to group this permission
     * @param isPlusLicense if this feature requires a plus license
     * @param plugin the plugin providing this check
     * @return the new created permission
     */
    public static Permission add( String key, String categoryKey, boolean isPlusLicense, @Nonnull Class<?> plugin )
    {
        return add( key, categoryKey, null, isPlusLicense, plugin );
    }

    /**
     * Add a new permission with the given category and parent.
     * 
     * @param key the unique key
     * @param categoryKey the category to group this permission
     * @param parentKey the parent key
     * @param isPlusLicense if this feature requires a plus license
     * @param plugin the plugin providing this check
     * @return the new created permission
     */
    public static Permission add( String key, String categoryKey, String parentKey, boolean isPlusLicense, @Nonnull Class<?> plugin )
    {
        // Permissions registered without a sort ID get 10000.
        return add( key, categoryKey, parentKey, 10000, isPlusLicense, plugin );
    }

    /**
     * Add a new permission with the given category, parent and sort ID.
     * 
     * @param key the unique key
     * @param categoryKey the category to group this permission
     * @param parentKey the parent key
     * @param sortId the sort ID for the ui
     * @param isPlusLicense if this feature requires a plus license
     * @param plugin the plugin providing this check
     * @return the new created permission
     */
    public static Permission add( String key, String categoryKey, String parentKey, int sortId, boolean isPlusLicense, @Nonnull Class<?> plugin )
    {
        // The name handed to Permission is derived from the plugin's package. For example,
        // com.x.MyPlugin gives com.x.structure.i18n.ConfigStructure. A class in the default
        // package gives structure.i18n.ConfigStructure, because lastIndexOf returns -1.
        String className = plugin.getName();
        className = className.substring( 0, className.lastIndexOf( '.' ) + 1 ) + "structure.i18n.ConfigStructure";
        return new Permission( key, categoryKey, parentKey, sortId, isPlusLicense, className, plugin );
    }
}
