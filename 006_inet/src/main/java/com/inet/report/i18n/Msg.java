package com.inet.report.i18n;

import com.inet.http.servlet.ClientLocale;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Supports internationalisation.
 */
public class Msg
{
    /**
     * Returns the message for the current client locale.
     * @param msgID the key for the message
     * @param msgParameter the optional parameters
     * @return message for the message key with parameter fill.
     */
    public static String getMsg( String msgID, Object... msgParameter )
    {
        return getMsg( ClientLocale.getThreadLocale(), msgID, msgParameter );
    }

    /**
     * Returns the message for another locale.
     * @param locale the locale
     * @param msgID the id of the message to be found in LanguageResources.properties
     * @param msgParameter optional parameters
     * @return the message
     */
    public static String getMsg( Locale locale, String msgID, Object... msgParameter )
    {
        // Only the key lookup and the formatting below fall back. A missing bundle throws from
        // getBundle.
        ResourceBundle bundle = ResourceBundle.getBundle( "com.inet.report.i18n.LanguageResources", locale );
        String msg = msgID;
        try
        {
            msg = bundle.getString( msg );
        }
        catch( Exception ex )
        {
            // unknown key: the key itself is used as message
        }
        try
        {
            // Formatting always runs, even with no parameters, so a single quote in a bundle text
            // must be doubled to appear. If formatting fails, the unformatted text is kept.
            msg = MessageFormat.format( msg, msgParameter );
        }
        catch( Exception ex )
        {
            // ignore formatting errors, if MessageFormat throw NullPointer or something
        }
        return msg;
    }
}
