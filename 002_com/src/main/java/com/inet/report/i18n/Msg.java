package com.inet.report.i18n;

import com.inet.report.BaseUtils;
import com.inet.report.logging.LogContext;
import com.inet.report.util.LocaleUtils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * Help class for error messages and resources.
 *
 */
public class Msg
{
    /**
     * The current locale in the thread. Filled from HttpRequests initially with
     * {@link Msg#setThreadLocale(HttpServletRequest)}.
     */
    private static final ThreadLocal<Locale> threadLocale = new ThreadLocal<Locale>();

    /**
     * Sets the current locale in the thread.
     *
     * @param request the base {@link HttpServletRequest}
     */
    public static void setThreadLocale( HttpServletRequest request )
    {
        LogContext.reset();
        String localeStr = request.getParameter( "locale" );
        Locale locale = null;
        if( localeStr != null && localeStr.length() != 0 )
        {
            locale = LocaleUtils.toLocale( localeStr );
        }
        else
        {
            locale = request.getLocale();
        }

        threadLocale.set( locale );
    }

    /**
     * Sets the current locale in the thread.
     * @param locale the new locale
     */
    public static void setThreadLocale( Locale locale )
    {
        threadLocale.set( locale );
    }

    /**
     * @return the current locale in the thread. Filled from HttpRequests initially with
     * {@link Msg#setThreadLocale(HttpServletRequest)}
     */
    public static Locale getThreadLocale()
    {
        return threadLocale.get();
    }

    /**
     * Read a message and fills arguments.
     *
     * @param sMessageID the message id.
     * @param args       the message arguments. Override toString to control the formatting of the messages.
     * @return The resident localized string including corresponding arguments. If the sMessageID is not found sMessageID is returned.
     */
    public static String getMsg( String sMessageID, Object... args )
    {
        Locale locale = threadLocale.get();
        if( locale == null )
        {
            locale = Locale.getDefault();
        }
        return getMsg( locale, sMessageID, args );

    }

    /**
     * Read a message and fills arguments.
     *
     * @param locale the locale to read the message.
     * @param sMessageID the message id.
     * @param args       the message arguments Override toString to control the formatting of the messages.
     * @return The resident localized string including corresponding arguments. If the sMessageID is not found sMessageID is returned.
     */
    public static String getMsg( Locale locale, String sMessageID, Object... args )
    {
        ResourceBundle resources = ResourceBundle.getBundle( "com.inet.report.i18n.LanguageResources", locale, BaseUtils.getUpdateableClassLoader() );
        String msg = sMessageID;
        try
        {
            msg = resources.getString( msg );
        }
        catch( Exception ex )
        {
            // ignore
        }

        try
        {
            msg = MessageFormat.format( msg, args );

        }
        catch( Exception ex )
        {
            // ignore
        }
        return msg;
    }

    /**
     * Returns the number for an error message id.
     *
     * @param sMessageID the ID of an error message, like 'database_login_error'
     * @return The number of the error message. Zero is returned, if the message number is not available.
     */
    public static int getMsgNumber( String sMessageID )
    {
        try
        {
            return ErrorCode.valueOf( sMessageID ).getErrorCodeNumber();

        }
        catch( Exception ex )
        {
            // ignore
        }
        return 0;
    }
}
