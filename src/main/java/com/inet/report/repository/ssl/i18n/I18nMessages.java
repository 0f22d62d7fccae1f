package com.inet.report.repository.ssl.i18n;

import java.util.ResourceBundle;

/**
 * Access to the localized messages of the SSL repository.
 */
public class I18nMessages
{
    /**
     * The bundle is loaded once when the class is initialised for the default locale.
     */
    private final static ResourceBundle messageBundle = ResourceBundle.getBundle( "com.inet.report.repository.ssl.i18n.LanguageResources" );

    /**
     * Returns the localized message for the given id. If the message can not be loaded, the id enclosed in '$' is returned.
     * 
     * @param messageId
     *            an internal message id
     * @return The localized message
     */
    public static String getMsg(String messageId)
    {
        String msg;
        try
        {
            // A missing key, a null id or any other failure falls back to the marker form, so a
            // caller never gets an exception from a lookup.
            msg = messageBundle.getString( messageId );
        }
        catch( Throwable t )
        {
            msg = "$" + messageId + "$";
        }
        return msg;
    }

}
