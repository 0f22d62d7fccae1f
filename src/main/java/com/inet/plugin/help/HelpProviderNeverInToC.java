package com.inet.plugin.help;

import com.inet.permissions.Permission;

import javax.annotation.Nonnull;

/**
 * A {@link HelpProviderImpl} whose pages are never visible.
 */
public abstract class HelpProviderNeverInToC extends HelpProviderImpl
{

    /**
     * Create a new Help-Provider
     * 
     * @param helpSetName The name of the helpSet for current language. It is suggested to end this value with
     *            "_"+locale.toShortString(), ie. <code>"helpSetName_en"</code>. The package is defined by the package of
     *            {@link #getClass()}.
     * @param priority The order of this help-provider.
     */
    public HelpProviderNeverInToC( @Nonnull String helpSetName, int priority )
    {
        // Casts null to the array type so the varargs constructor is chosen and no permissions are
        // required.
        super( helpSetName, priority, (Permission[])null );
    }

    /**
     * Create a new Help-Provider
     *
     * @param helpPackage The package name of the helpSet
     * @param helpSetFileName The name of the helpSet for current language. It is suggested to end this value with
     *            "_"+locale.toShortString(), ie. <code>"helpSetName_en"</code>
     * @param priority The order of this help-provider.
     */
    @Deprecated
    public HelpProviderNeverInToC( String helpPackage, String helpSetFileName, int priority )
    {
        super( helpPackage, helpSetFileName, priority, (Permission[])null );
    }

    @Override
    public boolean isVisible( HelpPage helpPage )
    {
        // Pages of this provider are never visible, whatever the permissions.
        return false;
    }
}
