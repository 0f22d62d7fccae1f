package com.inet.plugin.help;

import com.inet.annotations.InternalApi;
import com.inet.config.ConfigurationManager;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

import java.net.URL;
import java.util.Arrays;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * A Basic implementation of a {@link HelpProvider}.
 */
@InternalApi
public abstract class HelpProviderImpl implements HelpProvider
{

    @Nonnull
    private String helpSetPath;

    private URL helpSet;

    @Nonnull
    private String name;

    private int priority;

    private Permission[] requiredPermissions;

    private boolean allPermissionsNeeded;

    /**
     * Create a new Help-Provider.
     * 
     * @param helpSetName The name of the helpSet for current language. It is suggested to end this value with
     *            "_"+locale.toShortString(), ie. <code>"helpSetName_en"</code>. The package is defined by the package of
     *            {@link #getClass()}.
     * @param priority The order of this help-provider.
     * @param requiredPermission A set of permissions which are required. Only a single permission has to match to
     *            grant access to the help pages.
     */
    public HelpProviderImpl( @Nonnull String helpSetName, int priority, Permission... requiredPermission )
    {
        // By default a single matching permission is enough.
        this( helpSetName, priority, false, requiredPermission );
    }

    /**
     * Create a new Help-Provider
     * 
     * @param helpSetName The name of the helpSet for current language. It is suggested to end this value with
     *            "_"+locale.toShortString(), ie. <code>"helpSetName_en"</code>. The package is defined by the package of
     *            {@link #getClass()}.
     * @param priority The order of this help-provider.
     * @param allPermissionsNeeded All permissions must match to grant access to the help pages. Normally only one match
     *            is required.
     * @param requiredPermission A set of permissions which are required.
     */
    public HelpProviderImpl( @Nonnull String helpSetName, int priority, boolean allPermissionsNeeded,
                             Permission... requiredPermission )
    {
        initFromPackage( helpSetName, priority, getClass(), allPermissionsNeeded, requiredPermission );
    }

    /**
     * Create a new Help-Provider
     *
     * @param helpPackage The subpackage of the helpSet without "help" folder
     * @param helpSetFileName The name of the helpSet for current language. It is suggested to end this value with
     *            "_"+locale.toShortString(), ie. <code>"helpSetName_en"</code>
     * @param priority The order of this help-provider.
     * @param requiredPermission A set of permissions which are required.
     */
    @Deprecated
    public HelpProviderImpl( @Nonnull String helpPackage, String helpSetFileName, int priority,
                             Permission... requiredPermission )
    {
        init( helpPackage, helpSetFileName, priority, false, requiredPermission );
    }

    /**
     * Initialize the {@link HelpProviderImpl}
     * 
     * @param helpSetName The name of the helpSet for current language. It is suggested to end this value with
     *            "_"+locale.toShortString(), ie. "helpSetName_en"
     * @param priority The order of this help-provider.
     * @param packageClass The package of this class is used to get the access to the package.
     * @param permissions A set of permissions which are required to grant access, in general only one match is
     *            required.
     */
    private void initFromPackage( @Nonnull String helpSetName, int priority, @Nonnull Class<?> packageClass,
                                  boolean allPermissionsNeeded, Permission... permissions )
    {
        // Resolves the help folder relative to the subclass's package. For example,
        // com.example.Foo gives "com/example/help", and with name "set_en" the path becomes
        // "/com/example/help/set_en.hs".
        String helpPackage = packageClass.getPackage().getName().replace( '.', '/' ) + "/help";
        init( helpPackage, helpSetName + ".hs", priority, allPermissionsNeeded, permissions );
    }

    /**
     * @param helpPackage The subpackage of the helpSet without "help" folder
     * @param helpSetFileName The name of the helpSet for current language. It is suggested to end this value with
     *            "_"+locale.toShortString(), ie. "helpSetName_en"
     * @param priority The order of this help-provider.
     * @param permissions A set of permissions which are required to grant access, in general only one match is
     *            required.
     */
    private void init( String helpPackage, String helpSetFileName, int priority, boolean allPermissionsNeeded,
                       Permission... permissions )
    {
        // Normalizes the package to a leading and a trailing slash, so that Class.getResource
        // reads the path as absolute from the classpath root.
        if( !helpPackage.startsWith( "/" ) )
        {
            helpPackage = "/" + helpPackage;
        }
        if( !helpPackage.endsWith( "/" ) )
        {
            helpPackage = helpPackage + "/";
        }

        this.helpSetPath = helpPackage + helpSetFileName;
        this.priority = priority;
        this.allPermissionsNeeded = allPermissionsNeeded;
        // Remove all null entries from array
        this.requiredPermissions = permissions == null ? null
                                                       : Arrays.asList( permissions )
                                                               .stream()
                                                               .filter( x -> x != null )
                                                               .collect( Collectors.toList() )
                                                               .toArray( new Permission[0] );
    }

    @Override
    @Nonnull
    public String getHelpSetPath()
    {
        return helpSetPath;
    }

    @Override
    @Nullable
    public URL getHelpSet()
    {
        // Caches the resolved URL. A missing resource stays null and is looked up again on every
        // call.
        if( helpSet == null )
        {
            helpSet = getClass().getResource( helpSetPath );
        }
        return helpSet;
    }

    @Override
    public String getHelpPackage()
    {
        // Everything up to and including the last slash, for example "/com/example/help/" for
        // "/com/example/help/set_en.hs".
        return helpSetPath.substring( 0, helpSetPath.lastIndexOf( '/' ) + 1 );
    }

    @Override
    public int getPriority()
    {
        return priority;
    }

    @Override
    public boolean isVisible( @Nonnull HelpPage helpPage )
    {
        // Permissions are skipped entirely in help center mode or when none are required.
        if( requiredPermissions != null && requiredPermissions.length > 0 && !ConfigurationManager.isHelpCenterMode() )
        {
            // Check if all permission are okay
            if( allPermissionsNeeded )
            {
                for( Permission requiredPermission : requiredPermissions )
                {
                    if( !SystemPermissionChecker.checkAccess( requiredPermission ) )
                    {
                        return false;
                    }
                }
            }
            // One permission okay is sufficient
            else if( !SystemPermissionChecker.checkAccess( requiredPermissions ) )
            {
                return false;
            }
        }
        return true;
    }

    @Override
    public String toString()
    {
        // name is never assigned, so this always prints "null" after the bar.
        return helpSetPath + "|" + name;
    }

    @Override
    public int compareTo( HelpProvider o )
    {
        // Ties on priority are broken by help set path, so the order is stable. Subtracting can
        // overflow for priorities of opposite sign near the int limits.
        int pr = getPriority() - o.getPriority();
        if( pr == 0 )
        {
            return getHelpSetPath().compareTo( o.getHelpSetPath() );
        }
        return pr;
    }

}
