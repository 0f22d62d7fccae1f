package com.inet.classloader;

import com.inet.annotations.InternalApi;
import com.inet.http.servlet.ClientLocale;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.concurrent.ForkJoinPool;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * MessageProvider allows to format messages from a resource bundle.
 */
@InternalApi
public class I18nMessages
{

    private final String bundleName;

    private Object caller;

    public I18nMessages( String bundleName, Object caller )
        throws IllegalArgumentException
    {
        // Only dotted bundle names are accepted; a name containing a slash is rejected.
        if( bundleName.contains( "/" ) )
        {
            throw new IllegalArgumentException( bundleName );
        }
        this.bundleName = bundleName;
        this.caller = caller;
        // Loads the bundle in the background so the first message lookup is faster; it is skipped
        // until a core plugin id exists.
        ForkJoinPool.commonPool().execute( () -> {
            // preload in background
            try
            {
                if( ServerPluginManager.getInstance().getCorePluginId() != null )
                {
                    getBundle();
                }
            }
            catch( Exception ex )
            {
                // just preloading
            }
        } );
    }

    /**
     * Gives message bundle i18n String of a key with formatting it using its objects. If the message from the bundle is
     * not available, then null will be returned.
     *
     * @param messageKey key of message format.
     * @param objs formatting objects.
     * @return Returns the formatted i18n string.
     */
    @Nonnull
    public String getMsgAllowMissing( String messageKey, Object... objs )
    {
        // Despite the @Nonnull annotation, this returns null when the key is missing.
        return getMsg_( ClientLocale.getThreadLocale(), messageKey, true, objs );
    }

    /**
     * Gives formatted message bundle i18n String of a key with its objects. If the message from the bundle is not
     * available, then $key$ will be returned.
     *
     * @param messageKey key of message format.
     * @param objs formatting objects.
     * @return Returns the formatted i18n string.
     */
    @Nonnull
    public String getMsg( String messageKey, Object... objs )
    {
        return getMsg( ClientLocale.getThreadLocale(), messageKey, objs );
    }

    /**
     * Gives formatted message bundle i18n String of a key with its objects. Formatting it with the given locale.
     *
     * @param locale the locale to use for the messages.
     * @param messageKey key of message format.
     * @param objs formatting objects.
     * @return Returns the formatted i18n string.
     */
    @Nonnull
    public String getMsg( Locale locale, String messageKey, Object... objs )
    {
        return getMsg_( locale, messageKey, false, objs );
    }

    /**
     * Gives formatted message bundle i18n String of a key with its objects. If the message from the bundle is not
     * available, then $key$ will be returned.
     *
     * @param locale the locale to use for the messages.
     * @param messageKey key of message format.
     * @param allowMissingValue if true and the value is missing null will be return; else return $key$ as value
     * @param objs formatting objects.
     * @return Returns the formatted i18n string or null
     */
    @Nullable
    public String getMsg_( Locale locale, String messageKey, boolean allowMissingValue, Object... objs )
    {
        String message;
        try
        {
            ResourceBundle bundle = getBundle( locale );
            message = bundle.getString( messageKey );
        }
        catch( MissingResourceException ex )
        {
            if( allowMissingValue )
            {
                // Returns before logging, so optional keys do not produce warnings.
                return null;
            }
            LogManager.getConfigLogger().warn( ex );
            return '$' + messageKey + '$';
        }
        try
        {
            // Formatted even with no arguments, so quotes in the pattern are always processed; for
            // example "it''s" becomes "it's".
            return MessageFormat.format( message, objs );
        }
        catch( IllegalArgumentException ex )
        {
            // poorly formed message pattern
            LogManager.getConfigLogger().warn( ex );
        }
        return '$' + messageKey + '$';
    }

    /**
     * Get the bundle for the locale of the current thread.
     *
     * @return the bundle
     */
    @Nonnull
    public ResourceBundle getBundle()
    {
        return getBundle( ClientLocale.getThreadLocale() );
    }

    /**
     * Get the bundle in the given locale.
     *
     * @param locale to get the bundle in
     * @return the bundle
     */
    @Nonnull
    public ResourceBundle getBundle( Locale locale )
    {
        return LoaderUtils.getBundle( bundleName, locale, caller );
    }

    /**
     * Check is the message key is in the bundle.
     *
     * @param msgKey to search
     * @param locale locale to get the bundle
     * @return true if the msgKey exists
     */
    public boolean hasMsg( String msgKey, Locale locale )
    {
        try
        {
            // Also returns false when the whole bundle is missing.
            getBundle( locale ).getString( msgKey );
            return true;
        }
        catch( MissingResourceException e )
        {
            return false;
        }
    }
}
