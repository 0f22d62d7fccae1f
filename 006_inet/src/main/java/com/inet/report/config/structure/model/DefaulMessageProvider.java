package com.inet.report.config.structure.model;

import com.inet.report.BaseUtils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Default message provider, that provides messages from the given resource
 * bundle.
 * <p>
 * Control object is used, to avoid default and root fallback locales. The cache
 * of ResourceBundle does not include a locale as a key, so we can only use one
 * object of ResourceBundle, to avoid mixed locales inside ResourceBundle has.
 * </p>
 * <p>
 * This class is not thread-safe
 * </p>
 */
public class DefaulMessageProvider implements MessageProvider
{

    private final String resourceBundleName;

    private DefaulMessageProviderControl control = new DefaulMessageProviderControl();

    /**
     * @param resourceBundleName
     *            is name of required bundle. Must not be null!
     * @throws IllegalArgumentException
     *             if resourceBundleName is null
     */
    public DefaulMessageProvider( String resourceBundleName )
    {
        if( resourceBundleName == null )
        {
            throw new IllegalArgumentException( "resourceBundleName cannot be null!" );
        }
        this.resourceBundleName = resourceBundleName;
    }

    /**
     * @see com.inet.report.config.structure.model.MessageProvider#getMessage(java.lang.String,
     *      java.util.Locale, java.lang.Object[])
     */
    @Override
    public String getMessage( String resourceKey, Locale locale, Object... arguments )
    {
        // A null key returns null without touching the bundle loader.
        if( resourceKey == null )
        {
            return null;
        }
        if( locale == null )
        {
            // A null locale is replaced by the JVM default, so callers get the server locale
            // rather than an error.
            locale = Locale.getDefault();
        }
        // The default control returns no fallback locale, so a missing locale resolves only down
        // its own parent chain and never to the JVM default locale.
        return findMessage(
                resourceKey,
                ResourceBundle.getBundle( getResourceBundleName(), locale, BaseUtils.getUpdateableClassLoader(), control ),
                arguments );
    }

    /**
     * @see com.inet.report.config.structure.model.MessageProvider#getMessage(java.lang.String,
     *      java.util.Locale, ResourceBundle.Control, java.lang.Object[])
     */
    @Override
    public String getMessage( String resourceKey, Locale locale, ResourceBundle.Control control, Object... arguments )
    {
        if( resourceKey == null )
        {
            return null;
        }
        if( locale == null )
        {
            locale = Locale.getDefault();
        }
        return findMessage(
                resourceKey,
                ResourceBundle.getBundle( getResourceBundleName(), locale, BaseUtils.getUpdateableClassLoader(), control ),
                arguments );
    }

    /**
     * @param resourceKey
     *            is the key of required message.
     * @param resourceBundle
     *            is bundle, where message shall be found.
     * @param arguments
     *            is list of arguments for message format.
     * @return obtained message as is or formatted (from {@code java.lang.MessageFormat.format(String, Object...)}) or
     *         null if resourceKey is not found.
     */
    private String findMessage( String resourceKey, ResourceBundle resourceBundle, Object... arguments )
    {
        Object value;
        String message;
        if( resourceBundle == null )
        {
            return null;
        }

        try
        {
            // getString throws ClassCastException, not MissingResourceException, when the entry is
            // not a String; that case is not caught here.
            value = resourceBundle.getString( resourceKey );
        }
        catch( MissingResourceException e )
        {
            // A missing key yields null rather than an exception, so callers must treat null as
            // "no message".
            return null;
        }
        try
        {
            // Text is always run through MessageFormat, even with no arguments, so a literal
            // single quote in a bundle must be doubled ('') to appear.
            message = MessageFormat.format( (String)value, arguments );
        }
        catch( IllegalArgumentException e )
        {
            BaseUtils.warning( e );
            // A malformed pattern is logged and replaced by a marker text naming bundle and key,
            // so the UI shows something instead of failing.
            return getResourceBundleName() + ":" + resourceKey + " is erroneous.";
        }

        return message;
    }

    /**
     * Avoid fallback to default and root locales.
     */
    public static class DefaulMessageProviderControl extends ResourceBundle.Control
    {

        /**
         * @see java.util.ResourceBundle.Control#getFallbackLocale(java.lang.String, java.util.Locale)
         */
        @Override
        public Locale getFallbackLocale( String baseName, Locale locale )
        {
            // Returning null stops the search after the requested locale's candidates, so no
            // default-locale entry is mixed into another locale's bundle.
            return null;
        }

    }

    /**
     * get base name of resource bundle
     *
     * @return the base name
     */
    public String getResourceBundleName()
    {
        return resourceBundleName;
    }

}
