package com.inet.report.i18n;

import com.inet.classloader.LoaderUtils;
import com.inet.logging.LogID;
import com.inet.logging.LogManager;
import com.inet.report.util.LocaleUtils;

import java.io.IOException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

public class Msg {

    /**
     * Per-thread locale; null means the JVM default. The value stays with the thread until it is
     * set again.
     */
    private static final ThreadLocal<Locale> LOCALE = new ThreadLocal<Locale>();
    /**
     * Keyed by resource path plus full locale name. It keeps an entry, possibly empty, for every
     * lookup made.
     */
    private static final Map<String, Properties> RESOURCE_CACHE = new ConcurrentHashMap<String, Properties>();

    /**
     * Set the current locale from the request parameter "locale" or, if not present, from the request.
     * 
     * @param req the current request
     */
    public static void setThreadLocale( HttpServletRequest req )
    {
        LogID.reset();
        Locale locale;
        String localeString = req.getParameter( "locale" );
        // A non-empty "locale" parameter takes precedence over the locale from the request
        // headers.
        if( (localeString != null) && (localeString.length() != 0) ) {
            locale = LocaleUtils.toLocale( localeString );
        } else {
            locale = req.getLocale();
        }

        LOCALE.set( locale );
    }

    /**
     * Sets the Locale in which the Messages should be returned
     * 
     * @param locale the new Locale to use
     */
    public static void setThreadLocale( @Nullable Locale locale )
    {
        LOCALE.set( locale );
    }

    /**
     * Returns the current thread locale. If none is set by {@link #setThreadLocale(Locale)} the default locale is
     * returned.
     * 
     * @return the Locale in which the Messages are returned
     */
    @Nonnull
    public static Locale getThreadLocale()
    {
        Locale locale = LOCALE.get();
        if( locale != null ) {
            return locale;
        }
        return Locale.getDefault();
    }

    /**
     * Return Message String
     * 
     * @param msgId A Report_Message_String_ID
     * @param args parameters in the Message String
     * @return the Message String
     */

    public static String getMsg( String msgId, Object... args )
    {
        Locale locale = LOCALE.get();
        if( locale == null ) {
            locale = Locale.getDefault();
        }
        return getMsg( locale, msgId, args );
    }

    /**
     * Return Message String
     * 
     * @param locale the locale
     * @param msgId A Report_Message_String_ID
     * @param args parameters in the Message String
     * @return the Message String
     */
    public static String getMsg( Locale locale, String msgId, Object... args )
    {
        ResourceBundle resourceBundle =
            ResourceBundle.getBundle( "com.inet.report.i18n.LanguageResources", locale );

        String msgPattern = msgId;

        try {
            // An unknown id is used itself as the pattern.
            msgPattern = resourceBundle.getString( msgPattern );
        } catch( Exception e ) {
            // keep msgPattern as it is
        }

        try {
            // This also runs without args and for unknown ids. A single quote in a pattern quotes
            // text, so literal quotes must be doubled.
            msgPattern = MessageFormat.format( msgPattern, args );
        } catch( Exception e ) {
            // keep msgPattern as it is
        }

        return msgPattern;
    }

    /**
     * @param msgId the msg id
     * @return the msg number for the msg id or 0.
     */
    public static int getMsgNumber( String msgId )
    {
        try {
            // Any exception from the lookup, including for a null or unknown id, gives 0.
            return ErrorCode.valueOf( msgId ).getErrorCodeNumber();
        } catch( Exception e ) {
            return 0;
        }
    }

    /**
     * Load a Properties file with translations (key=value) for the thread locale from the class path.
     * 
     * @param label the dot-separated base name of the properties file
     * @return the loaded properties, empty if none were found
     */
    @Nonnull
    public static Properties getBundleProperties( String label )
    {
        ClassLoader classLoader = LoaderUtils.getUpdateableClassLoader();
        Locale locale = Msg.getThreadLocale();
        String translationName = label.replace( '.', '/' );
        // The key uses the full locale name even when a fallback file is loaded, so each locale
        // gets its own entry.
        String cacheKey = translationName + '_' + locale.toString() + ".properties"; // $NON-NLS-1$ $NON-NLS-2$
        String keyName = cacheKey;
        Properties prop = RESOURCE_CACHE.get( cacheKey );
        if( prop != null ) {
            // Every caller gets the same cached instance.
            return prop;
        }
        // Lookup order: full locale name, then language_country, then language, then the bare base
        // name.
        URL url = classLoader.getResource( keyName );
        if( url == null ) {
            String fileName = translationName + '_' + locale.getLanguage() + '_' + locale.getCountry() +
                ".properties"; // $NON-NLS-1$ $NON-NLS-2$
            // Skips a repeated lookup when language_country equals the full locale name, as for a
            // locale without variant.
            if( !fileName.equals( keyName ) ) {
                keyName = fileName;
                url = classLoader.getResource( keyName );
            }
        }
        if( url == null ) {
            String fileName = translationName + '_' + locale.getLanguage() + ".properties"; // $NON-NLS-1$
            if( !fileName.equals( keyName ) ) {
                url = classLoader.getResource( fileName );
            }
        }
        if( url == null ) {
            url = classLoader.getResource( translationName + ".properties" ); // $NON-NLS-1$
        }
        prop = new Properties();
        // A missing file still yields empty Properties, which are cached below. So the error is
        // logged once per key and the file is not looked up again.
        if( null == url ) {
            LogManager.getLogger( "Reporting" ).error( "Properties for " + translationName + " not found." );
        } else {
            try {
                prop.load( url.openStream() );
            } catch( IOException e ) {
                LogManager.getLogger( "Reporting" ).error( e );
            }
        }
        // Two threads missing the cache at the same time may both load; the last put wins.
        RESOURCE_CACHE.put( cacheKey, prop );
        return prop;
    }

}
