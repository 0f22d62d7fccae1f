package com.inet.report.repository.auth.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Access to the localized messages of the authentication dialogs.
 */
public class AuthMessages
{
    /**
     * Loaded once during class initialization; a missing bundle makes the class fail to
     * initialize.
     */
    private final static ResourceBundle rb;

    static
    {
        rb = ResourceBundle.getBundle( "com.inet.report.repository.auth.i18n.LanguageResources" );
    }

    /**
     * @param key the message key
     * @return the message, or the key enclosed in '$' if it is missing
     */
    public static String getMsg( String key )
    {
        String msg;

        try
        {
            msg = rb.getString( key );
        }
        catch( Throwable ex )
        {
            // A missing key yields "$key$", e.g. "$WebDavAuth.title$", so gaps show in the UI
            // instead of throwing.
            msg = '$' + key + '$';
        }

        return msg;
    }

    /**
     * @param key the message key
     * @param o the single format argument
     * @return the formatted message
     */
    public static String getMsg( String key, Object o )
    {
        return getMsg( key, new Object[]
                        {
                            o
                        } );
    }

    /**
     * @param key the message key
     * @param objs the format arguments
     * @return the formatted message
     */
    public static String getMsg( String key, Object[] objs )
    {
        String msg;

        try
        {
            msg = rb.getString( key );
        }
        catch( Throwable ex )
        {
            msg = '$' + key + '$';
        }

        try
        {
            // The text follows MessageFormat rules, so a literal single quote in a message must be
            // doubled.
            msg = MessageFormat.format( msg, objs );
        }
        catch( Throwable e )
        {
            // A format failure yields "$<exception>_<key>(<arg>,<arg>)$" instead of throwing.
            StringBuffer sb = new StringBuffer();
            sb.append( '$' ).append( e.toString() ).append( '_' ).append( key ).append( '(' );
            for( int i = 0; i < objs.length; i++ )
            {
                if( i > 0 )
                {
                    sb.append( ',' );
                }
                sb.append( objs[i] );
            }
            sb.append( ')' ).append( '$' );
            msg = sb.toString();
        }
        return msg;
    }
}
