package com.inet.permissions;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.i18n.DisplayableKey;
import com.inet.lib.i18n.DisplayableMapCache;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * A permission with a key, a category and an optional parent permission.
 */
@InternalApi
public class Permission implements DisplayableKey<String>, Serializable
{

    private static final HashMap<String, Permission> permissionsByKey = new HashMap<>();

    /**
     * Starts with the default category so lookups of it never miss.
     */
    private static final HashMap<String, PermissionCategory> categoriesByKey = new HashMap<String, PermissionCategory>()
    {{
        put( PermissionCategory.DEFAULT.getKey(), PermissionCategory.DEFAULT );
    }};


    private String key;

    private int sortId;

    private boolean plusLicense;

    private final String resourceBundleName;

    private final transient Object caller;

    private final String categoryKey;

    private final String parentKey;

    /**
     * Registered at class load; must come after the two maps, which are static fields initialized
     * earlier in source order.
     */
    public static final Permission CONFIGURATION = new Permission( "configuration", "administration", null, 6500, false,
                                                                   "com.inet.permissions.i18n.Translations", Permission.class );

    private Permission()
    {
        // Used only for deserialization-style creation; the resulting permission is not
        // registered.
        this( "" );
    }

    /**
     * Create a new permission with the default category
     *
     * @param key the key of the permission
     */
    public Permission( String key )
    {
        this.key = key;
        this.categoryKey = PermissionCategory.DEFAULT.getKey();
        this.parentKey = null;
        this.resourceBundleName = null;
        this.caller = null;
        this.sortId = PermissionCategory.DEFAULT.getSortId();
    }

    /**
     * Create a new permission and register it.
     *
     * @param key as identifier for the permission
     * @param category the key of the category
     * @param permissionDependency the key of the parent permission or null
     * @param sortId the sort ID
     * @param plusLicense if a plus license is necessary
     * @param resourceBundleName which resourceBundle should be used, see also: {@link PermissionCategory#getDisplayName()} and
     *            {@link #getDisplayName()}
     * @param caller the object used to obtain the classloader, access to the resource bundle in this class is based on
     *            the Classloader in that class
     */
    Permission( String key,
                String category,
                String permissionDependency,
                int sortId,
                boolean plusLicense,
                String resourceBundleName,
                Object caller )
    {
        // Keys are unique across the registry; a second registration with the same key throws
        // before any state changes.
        if( permissionsByKey.containsKey( key ) )
        {
            throw new IllegalStateException( "Key already exists: " + key );
        }

        if( key == null )
        {
            throw new IllegalArgumentException( "Key cannot be null" );
        }
        else if( key.contains( "\"" ) || key.contains( "," ) )
        {
            throw new IllegalArgumentException( "Key must not contain \" or ," );
        }

        // A category seen for the first time is created with sort id 10000 and this permission's
        // bundle and caller; later permissions reuse it.
        if( !categoriesByKey.containsKey( category ) )
        {
            PermissionCategory permCat = new PermissionCategory( category, resourceBundleName, caller );
            categoriesByKey.put( permCat.getKey(), permCat );
        }

        // store this permission to the permissionsByKey by key
        permissionsByKey.put( key, Permission.this );

        this.key = key;
        this.categoryKey = category;
        this.parentKey = permissionDependency;
        this.sortId = sortId;
        this.plusLicense = plusLicense;
        this.resourceBundleName = resourceBundleName;
        this.caller = caller;
    }

    /**
     * @see Enum#values()
     */
    @Nonnull
    public static Permission[] values()
    {
        // A snapshot array; its order follows the hash map, not the sort id.
        return permissionsByKey.values().toArray( new Permission[0] );
    }

    /**
     * @see Enum#valueOf(Class, String)
     */
    @Nonnull
    public static Permission valueOf( String key ) throws IllegalArgumentException
    {
        Permission perm = permissionsByKey.get( key );
        if( perm == null )
        {
            throw new IllegalArgumentException( "No Permission " + key );
        }
        return perm;
    }

    /**
     * Returns the Permission with the given key, or if there is no Permission with that key, a new one is created with that
     * key.
     *
     * @param key the key of a Permission
     * @return the existing or newly created Permission
     */
    @Nonnull
    public static Permission valueOfExistingOrCreate( String key )
    {
        Permission perm = permissionsByKey.get( key );
        if( perm == null )
        {
            // The new permission is not registered, so a later call with the same key creates
            // another equal instance.
            return new Permission( key );
        }
        return perm;
    }

    /**
     * Get the translated name of {@link Permission} <br>
     * <br>
     * The key in the resource bundle is 'Permissions.' followed by the unique key of the permission.<br>
     * If the {@link Permission} has been created without a bundle name or the translation is missing, then this method will
     * return the key
     */
    @Override
    public String getDisplayName()
    {
        if( resourceBundleName != null && caller != null )
        {
            try
            {
                ResourceBundle bundle = LoaderUtils.getBundle( resourceBundleName,
                                                               ClientLocale.getThreadLocale(),
                                                               caller );
                return bundle.getString( "Permissions." + key );
            }
            catch( MissingResourceException e )
            {
                // fall back to key
            }
        }
        return key;
    }

    /**
     * @return the displayName of all available permissions
     */
    public static Map<String, String> getDisplayNameMap()
    {
        // Cached by the current number of permissions, so registering a new one forms a new key.
        return DisplayableMapCache.getMap( permissionsByKey.values(), Permission.class, permissionsByKey.size() );
    }

    /**
     * @return the category key of the category for this permission
     */
    public String getCategoryKey()
    {
        return categoryKey;
    }

    public PermissionCategory getCategory()
    {
        return categoriesByKey.get( categoryKey );
    }


    public String getParentKey()
    {
        return parentKey;
    }

    /**
     * @return the DisplayName of the category for this permission
     */
    public String getCategoryDisplayName()
    {
        // Throws a NullPointerException if the category key was never registered.
        return categoriesByKey.get( categoryKey ).getDisplayName();
    }

    /**
     * @return if a plus license is necessary for this permission.
     */
    public boolean isPlusLicense()
    {
        return plusLicense;
    }

    /**
     * @return the key for the permission
     */
    @Override
    public String getKey()
    {
        return key;
    }

    /**
     * @return the sort ID which is needed for ordering the different Permissions in the UI
     */
    public int getSortId()
    {
        return sortId;
    }

    @Override
    public String toString()
    {
        return key;
    }

    @Override
    public boolean equals(Object obj)
    {
        if( obj == null )
        {
            return false;
        }
        // Exact class match, so subclasses never equal a Permission.
        if( obj.getClass() != getClass() )
        {
            return false;
        }
        return key.equals( ((Permission)obj).key );
    }

    @Override
    public int hashCode()
    {
        return key.hashCode();
    }


    /**
     * Used for creation of a new custom category in the caller's plugin.<br>
     * The resource bundle "structure.i18n.ConfigStructure" in the package of the caller is used.
     *
     * @param key The identifier for the category
     * @param sortId the sorting number for the custom category
     * @param caller the caller plugin class (eg. Activator.class)
     */
    public static void createCategory( String key, int sortId, @Nonnull Class<?> caller )
    {
        String callerName = caller.getName();
        // Keeps the trailing dot, e.g. "com.x.Activator" gives "com.x." and bundle
        // "com.x.structure.i18n.ConfigStructure".
        String callerNamePackage = callerName.substring( 0, callerName.lastIndexOf( '.' ) + 1 );
        createCategory( key, sortId, callerNamePackage + "structure.i18n.ConfigStructure", caller );
    }

    /**
     * Used for creation of a new custom category in the caller's plugin.<br>
     * The key must not contain <code>"</code> or <code>,</code>.
     *
     * @param key The identifier for the category
     * @param sortId the sorting number for the custom category
     * @param permissionCategoryResourceBundle name of the resource bundle to use for retrieval of display name
     * @param caller the caller plugin class (eg. Activator.class)
     */
    public static void createCategory( String key, int sortId, String permissionCategoryResourceBundle, @Nonnull Class<?> caller )
    {
        if( key == null )
        {
            throw new IllegalArgumentException( "Key cannot be null" );
        }
        else if( key.contains( "\"" ) || key.contains( "," ) )
        {
            throw new IllegalArgumentException( "categoryKey must not contain \" or ," );
        }

        PermissionCategory permCategory = new PermissionCategory( key, sortId, permissionCategoryResourceBundle, caller );
        // An existing category with the same key is replaced.
        categoriesByKey.put( permCategory.getKey(), permCategory );
    }

    /**
     * Filter out each permission, which does not have a granted ancestor permission.
     *
     * @param permissionSet set of permissions
     *
     * @return Set of permission as subset of <code>permissionSet</code>
     */
    public static Set<Permission> filterOutPermissionsWithoutGrantedAncestorPermissions( Set<Permission> permissionSet )
    {
        // Keeps a permission only if every ancestor up the parent chain is in the set; a
        // permission without a parent is always kept.
        final Set<Permission> validPermissions = new HashSet<>();

        for( Permission currentPerm : permissionSet )
        {
            boolean allAncestorPermissionsPresent = true;

            // search for every parent permission, if it's granted in <code>permissionSet</code>
            // If any permission can be missed, then 'this' is invalid

            String parentKey = currentPerm.getParentKey();
            // A cycle of parent keys that are all in the set would loop forever.
            while( parentKey != null )
            {
                // Unknown parent keys yield an unregistered permission, which is still equal by
                // key to one in the set.
                Permission parentPerm = Permission.valueOfExistingOrCreate( parentKey );

                if( !permissionSet.contains( parentPerm ) )
                {
                    allAncestorPermissionsPresent = false;
                    break;
                }
                parentKey = parentPerm.getParentKey();
            }

            if( allAncestorPermissionsPresent )
            {
                validPermissions.add( currentPerm );
            }
        }

        return validPermissions;
    }
}
