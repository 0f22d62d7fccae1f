package com.inet.report.i18n;

import com.inet.http.servlet.ClientLocale;
import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;

/**
 * Helper class for getting messages.
 *
 */
public class Msg
{
    /**
     * Keyed by resource path plus full locale string. Callers share the cached instance.
     * Concurrent first calls may each load, and the last put wins.
     */
    private static final Map<String, Properties> propertiesCache = new ConcurrentHashMap<String, Properties>();

    /**
     * Get a message from the language properties file
     *
     * @param msgID for which a message should be retrieved
     * @param msgParameter the message parameter
     * @return the formatted message, or the message ID if no message was found
     */
    public static String getMsg( String msgID, Object... msgParameter )
    {
        return getMsg( ClientLocale.getThreadLocale(), msgID, msgParameter );
    }

    /**
     * Get a message from the language properties file
     *
     * @param locale the locale for which the message should be returned
     * @param msgID for which a message should be retrieved
     * @param msgParameter the message parameter
     * @return the formatted message, or the message ID if no message was found
     */
    public static String getMsg( Locale locale, String msgID, Object... msgParameter )
    {
        // A missing key leaves the ID itself as the text, which is still formatted.
        ResourceBundle resourceBundle = ResourceBundle.getBundle( "com.inet.report.i18n.LanguageResources", locale );
        String msg = msgID;
        try
        {
            msg = resourceBundle.getString( msg );
        }
        catch( Exception e )
        {
            // nothing
        }

        try
        {
            // MessageFormat treats single quotes as quoting, so a literal apostrophe must be
            // doubled. A pattern that fails to parse is returned unformatted.
            msg = MessageFormat.format( msg, msgParameter );
        }
        catch( Exception e )
        {
            // nothing
        }

        return msg;
    }

    /**
     * Get the number under which a message ID is defined in the ErrorCode.
     *
     * @param msgID for which a number should be retrieved
     * @return the message number or 0 if nothing specific.
     */
    public static int getMsgNumber( String msgID )
    {
        try
        {
            // Any exception from the lookup yields 0.
            ErrorCode ec = ErrorCode.valueOf( msgID );
            return ec.getErrorCodeNumber();
        }
        catch( Exception e )
        {
            return 0;
        }
    }

    /**
     * Read the properties for the provided baseName. The loading will be done base on the ClientLocale.
     *
     * @param baseName the resource name without a locale pre- or postfix.
     * @return loaded properties
     */
    @Nonnull
    public static Properties getBundleProperties( String baseName )
    {
        ClassLoader loader = Msg.class.getClassLoader();
        Locale locale = ClientLocale.getThreadLocale();
        // Class loader resource names use slashes, so "a.b.Res" becomes "a/b/Res".
        baseName = baseName.replace( '.', '/' );

        String cacheKey = baseName + '_' + locale.toString() + ".properties";
        String resourceName = cacheKey;
        Properties properties = propertiesCache.get( cacheKey );
        if( properties != null )
        {
            return properties;
        }
        URL url = loader.getResource( resourceName );

        // Fallback order is full locale, then language plus country, then language, then the base
        // file. A step is skipped only when its name equals the one just tried, as for a locale
        // without variant.
        if( url == null )
        {
            // No exact match found. Check for match localization without variant
            String localeName = baseName + '_' + locale.getLanguage() + '_' + locale.getCountry() + ".properties";
            if( !localeName.equals( resourceName ) )
            {
                resourceName = localeName;
                url = loader.getResource( resourceName );
            }
        }
        if( url == null )
        {
            // No match found. Check for match localization with the language only
            String localeName = baseName + '_' + locale.getLanguage() + ".properties";
            if( !localeName.equals( resourceName ) )
            {
                resourceName = localeName;
                url = loader.getResource( resourceName );
            }
        }
        // no match found at all. Get the base properties file
        if( url == null )
        {
            resourceName = baseName + ".properties";
            url = loader.getResource( resourceName );
        }

        properties = new Properties();
        if( url != null )
        {
            try
            {
                InputStream inputStream = url.openStream();
                properties.load( inputStream );
            }
            catch( IOException e )
            {
                BaseUtils.error( e );
            }
        }
        else
        {
            BaseUtils.error( "Properties for " + baseName + " not found." );
        }
        // Even a fallback or empty result is cached under the requested locale's key, so an absent
        // file is searched for and reported once per key.
        propertiesCache.put( cacheKey, properties );
        return properties;
    }

}
