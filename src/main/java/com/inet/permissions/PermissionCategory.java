package com.inet.permissions;

import com.inet.annotations.InternalApi;
import com.inet.classloader.LoaderUtils;
import com.inet.http.servlet.ClientLocale;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Category for better presentation of {@link Permission}
 */
@InternalApi
public class PermissionCategory
{

    /** default category for uncategorized permissions */
    public static final PermissionCategory DEFAULT = new PermissionCategory( "default" );

    private String key;

    private int sortId;

    private String resourceBundleName;

    private Object caller;

    /**
     * Only used for the default category, which has sort id 10000 and this package's bundle.
     */
    private PermissionCategory( String key )
    {
        if( key == null )
        {
            throw new IllegalArgumentException( "category key must not be null" );
        }
        if( key.trim().isEmpty() )
        {
            throw new IllegalArgumentException( "category key must not be empty after trim" );
        }
        this.key = key;
        this.sortId = 10000;
        this.resourceBundleName = "com.inet.permissions.i18n.Translations";
        this.caller = PermissionCategory.class;
    }

    /**
     * Used for creation of a new custom category in the caller's plugin.<br>
     * The key "default" is reserved.
     *
     * @param key th key to identify the category
     * @param resourceBundleName full package name with file name of the resource bundle which will be called inside
     *            {@link PermissionCategory#getDisplayName()} to get the display name of the category
     * @param caller the caller needed as a reference to get the classloader for loading the resource bundle
     */
    PermissionCategory( String key, String resourceBundleName, Object caller )
    {
        this( key, 10000, resourceBundleName, caller );
    }

    /**
     * Used for creation of a new custom category in the caller's plugin.<br>
     * The key "default" is reserved.
     *
     * @param key the key to identify the category
     * @param sortId the sort id of this category to display in FrontEnd
     * @param resourceBundleName full package name with file name of the resource bundle which will be called inside
     *            {@link PermissionCategory#getDisplayName()} to get the display name of the category
     * @param caller the caller needed as a reference to get the classloader for loading the resource bundle
     */
    PermissionCategory( String key, int sortId, String resourceBundleName, Object caller )
    {
        if( key == null )
        {
            throw new IllegalArgumentException( "category key must not be null" );
        }
        if( key.trim().isEmpty() )
        {
            throw new IllegalArgumentException( "category key must not be empty after trim" );
        }
        // "default" is reserved, so a custom category can never replace DEFAULT in the registry.
        if( key.equals( PermissionCategory.DEFAULT.getKey() ) )
        {
            throw new IllegalArgumentException( "given key is reserved by DEFAULT category" );
        }
        if( resourceBundleName == null )
        {
            throw new IllegalArgumentException( "resource bundle name must not be null" );
        }
        if( resourceBundleName.trim().isEmpty() )
        {
            throw new IllegalArgumentException( "resource bundle name must not be empty after trim" );
        }
        if( caller == null )
        {
            throw new IllegalArgumentException( "caller must not be null" );
        }

        this.key = key;
        this.sortId = sortId;
        this.resourceBundleName = resourceBundleName;
        this.caller = caller;
    }

    String getKey()
    {
        return key;
    }

    public int getSortId()
    {
        return sortId;
    }

    /**
     * Gets the Display Name for the Category.
     *
     * @return the Display Name of the category, or the key if no translation is found
     */
    String getDisplayName()
    {
        try
        {
            ResourceBundle bundle = LoaderUtils.getBundle( resourceBundleName, ClientLocale.getThreadLocale(), caller );
            // Bundle key is "PermissionCategories." plus the category key; a missing bundle or
            // entry gives the key itself.
            return bundle.getString( "PermissionCategories." + key );
        }
        catch( MissingResourceException e )
        {
            return key;
        }
    }
}
