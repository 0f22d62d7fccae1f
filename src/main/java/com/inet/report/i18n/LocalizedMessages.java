package com.inet.report.i18n;

import com.inet.report.BaseUtils;
import com.inet.report.logging.LogContext;
import com.inet.report.util.LocaleUtils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides translated messages from the resource bundle com.inet.report.i18n.LanguageResources, using the
 * {@link Locale} stored for the current thread. If a message key cannot be found or the message cannot be formatted,
 * the key or the unformatted message is returned.
 */
public class LocalizedMessages
{

    private final static ThreadLocal<Locale> currentLocale = new ThreadLocal<Locale>();

    /**
     * Resets the logging state, determines the {@link Locale} from the "locale" request parameter or the first entry
     * of the "accept-language" header and stores it for the current thread. If neither is set, the default
     * {@link Locale} is stored.
     * 
     * @param request the request to check for {@link Locale} informations
     */
    public static void setLocaleFromRequest( HttpServletRequest request )
    {
        LogContext.reset();
        String locale = request.getParameter( "locale" );
        if( locale == null || locale.length() == 0 )
        {
            locale = request.getHeader( "accept-language" );
            if( locale != null )
            {
                locale = locale.split( "," )[0];
            }
        }
        if( locale == null || locale.length() == 0 )
        {
            currentLocale.set( Locale.getDefault() );
        }
        else
        {
            currentLocale.set( LocaleUtils.toLocale( locale ) );
        }
    }

    /**
     * @param locale the locale to store for the current thread
     */
    public static void setLocale( Locale locale )
    {
        currentLocale.set( locale );
    }

    /**
     * @return the locale
     */
    public static Locale getLocale()
    {
        return currentLocale.get();
    }

    /**
     * Generates a translation message for a specified message key in the current {@link Locale}.
     * 
     * @param key translation message key
     * @param parameters replacements for parameter placeholder
     * @return translated message
     * @throws MissingResourceException if locale specific resource cannot be found.
     */
    public static String getMsg( String key, Object... parameters )
    {
        Locale locale = currentLocale.get();
        if( locale == null )
        {
            locale = Locale.getDefault();
        }
        return getMsg( locale, key, parameters );
    }

    /**
     * Generates a translation message for a specified message key in the specified {@link Locale}.
     * 
     * @param locale specific {@link Locale} to translate the text.
     * @param key translation message key
     * @param parameters replacements for parameter placeholder
     * @return translated message
     * @throws MissingResourceException if locale specific resource cannot be found.
     */
    public static String getMsg( Locale locale, String key, Object... parameters )
    {
        ResourceBundle r = ResourceBundle.getBundle(
                "com.inet.report.i18n.LanguageResources",
                locale,
                BaseUtils.getUpdateableClassLoader() );
        String msg = key;
        try
        {
            msg = r.getString( msg );
        }
        catch( Exception e )
        {
            // ignore...
        }
        try
        {
            msg = MessageFormat.format( msg, parameters );
        }
        catch( Exception e )
        {
            // ignore...
        }
        return msg;
    }

    /**
     * Returns the number value of a {@link ErrorCode} constant
     * 
     * @param errorCodeName The String representation of a {@link ErrorCode} constant.
     * @return the number representation, or 0 if the name is not a known constant.
     */
    public static int getErrorCodeNumber2( String errorCodeName )
    {
        try
        {
            return ErrorCode.valueOf( errorCodeName ).getErrorCodeNumber();
        }
        catch( Exception e )
        {
            // ignore...
        }
        return 0;
    }

}
