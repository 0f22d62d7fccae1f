package com.inet.report.config.structure.model;

import com.inet.classloader.LoaderUtils;
import com.inet.report.BaseUtils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Default implementation for JRE translation.
 *
 */
public class DefaulMessageProvider implements MessageProvider {

    private final String                    resourceBundleName;
    private DefaulMessageProviderControl    control         = new DefaulMessageProviderControl();
    private final ClassLoader               classLoader;

    /**
     * Returning null disables fallback to the default locale, so a missing locale resolves only
     * via the parent chain down to the base bundle.
     */
    public static class DefaulMessageProviderControl extends ResourceBundle.Control
    {

        /**
         * {@inheritDoc}
         */
        @Override
        public Locale getFallbackLocale( final String baseName, final Locale locale )
        {
            return null;
        }
    }

    /**
     * Creates a new instance.
     *
     * @param resourceBundleName name of the JRE resource bundle.
     * @deprecated Use the constructor with explicitly {@link ClassLoader}!
     */
    @Deprecated
    public DefaulMessageProvider( final String resourceBundleName )
    {
        this( resourceBundleName, LoaderUtils.getUpdateableClassLoader() );
    }

    /**
     * Creates a new instance.
     *
     * @param resourceBundleName name of the JRE resource bundle.
     * @param classLoader for loading.
     */
    public DefaulMessageProvider( final String resourceBundleName, final ClassLoader classLoader )
    {
        if( resourceBundleName == null )
        {
            throw new IllegalArgumentException( "resourceBundleName cannot be null!" );
        }
        this.resourceBundleName = resourceBundleName;
        this.classLoader = classLoader;
        // Loads the bundle once up front, so a missing bundle is reported at construction.
        if( getBundle( Locale.getDefault(), control ) == null )
        {
            BaseUtils.warning( "Missing resource bundle: " + resourceBundleName );
        }
    }

    /**
     * Load the bundle; a missing bundle gives null, so its keys are not found and the caller shows the key.
     */
    private ResourceBundle getBundle( final Locale locale, final ResourceBundle.Control bundleControl )
    {
        try
        {
            return ResourceBundle.getBundle( getResourceBundleName(), locale, classLoader, bundleControl );
        }
        catch( MissingResourceException e )
        {
            return null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage( final String key, final Locale locale, final Object... args )
    {
        if( key == null )
        {
            return null;
        }
        // A null locale falls back to the JVM default locale.
        Locale loc = locale;
        if( loc == null )
        {
            loc = Locale.getDefault();
        }
        ResourceBundle resourceBundle = getBundle( loc, control );
        return findMessage( key, resourceBundle, args );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage( final String key, final Locale locale, final ResourceBundle.Control localeControl, final Object... args )
    {
        if( key == null )
        {
            return null;
        }
        Locale loc = locale;
        if( loc == null )
        {
            loc = Locale.getDefault();
        }

        // The caller-supplied Control replaces the no-fallback control, so the resolution rules
        // may differ.
        ResourceBundle resourceBundle = getBundle( loc, localeControl );
        return findMessage( key, resourceBundle, args );
    }

    private String findMessage( final String key, final ResourceBundle resourceBundle, final Object... args )
    {
        if( resourceBundle == null )
        {
            return null;
        }
        String message = null;
        try
        {
            // A missing key yields null rather than an exception.
            message = resourceBundle.getString( key );
        }
        catch( MissingResourceException mrex )
        {
            return null;
        }

        try
        {
            // The message is always run through MessageFormat, even with no arguments, so single
            // quotes in bundle texts must be escaped.
            return MessageFormat.format( message, args );
        }
        catch( IllegalArgumentException iae )
        {
            BaseUtils.warning( iae );
            // A malformed pattern is logged and reported as a readable marker text instead of
            // throwing.
            return getResourceBundleName() + ":" + key + " is erroneous.";
        }
    }

    /**
     * Gets the name of the resource bundle.
     *
     * @return The name of the resource bundle, never null.
     */
    public String getResourceBundleName()
    {
        return resourceBundleName;
    }

}
