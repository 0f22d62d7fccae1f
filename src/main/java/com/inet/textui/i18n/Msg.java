/*
 * Looks up localized strings from the LanguageResources bundle family and caches one bundle per
 * locale in a shared map. Every public lookup goes through getResourceBundle. The plain variants
 * return the raw entry, while the variadic ones pass through the private getMsg, which fills
 * MessageFormat placeholders. A missing bundle, a missing key or a failed format never throws to
 * the caller; the result becomes a '$'-wrapped marker instead, such as "$title$" for an unknown id
 * "title".
 */
package com.inet.textui.i18n;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * <p>internal class for getting localized messages </p>
 */
public class Msg
{

    /**
     * Shared by all threads; every read and write happens inside the synchronized block of
     * getResourceBundle.
     */
    private static HashMap<Locale,ResourceBundle> bundleCache = new HashMap<>();

    /**
     * Returns the cached bundle, or loads and caches it. Returns null when no bundle can be found,
     * and since nothing is cached in that case, each later call tries to load it again.
     */
    private static ResourceBundle getResourceBundle( Locale locale )
    {
        synchronized( bundleCache )
        {
            ResourceBundle bundle = bundleCache.get( locale );
            if( bundle != null )
            {
                return bundle;
            }
            try
            {
                bundle = ResourceBundle.getBundle( "com.inet.textui.i18n.LanguageResources", locale );
                bundleCache.put( locale, bundle );
            }
            catch( MissingResourceException e )
            {
                return null;
            }
            return bundle;
        }
    }

    static public String getMsg( String msgID )
    {
        String msg;
        try
        {
            // A null bundle makes getString throw a NullPointerException, and an unknown key
            // throws a MissingResourceException; both land in the catch, so "menu" comes back as
            // "$menu$".
            msg = getResourceBundle( Locale.getDefault() ).getString( msgID );
        }
        catch( Throwable t )
        {
            msg = '$' + msgID + '$';
        }
        return msg;
    }

    public static boolean hasMsg( String msgID )
    {
        try
        {
            // Only whether this throws matters: false when the bundle is missing or has no entry
            // for the id.
            getResourceBundle( Locale.getDefault() ).getString( msgID );
        }
        catch( Throwable t )
        {
            return false;
        }
        return true;
    }

    /**
     * will return the message id enclosed in '$', when not found
     * @param locale - the locale
     * @param msgID - the message id
     * @return translated message.
     */
    static public String getMsg( Locale locale, String msgID )
    {
        String msg;
        try
        {
            msg = getResourceBundle( locale ).getString( msgID );
        }
        catch( Throwable t )
        {
            msg = '$' + msgID + '$';
        }
        return msg;
    }

    static public String getMsg( String msgID, Object... msgParameter )
    {
        return getMsg( Locale.getDefault(), msgID, msgParameter );
    }

    static public String getMsg( Locale locale, String msgID, Object... msgParameter )
    {
        ResourceBundle bundle = null;
        try
        {
            // A failed lookup leaves bundle null, which the private getMsg turns into the fallback
            // pattern.
            bundle = getResourceBundle( locale );
        }
        catch( Throwable t )
        {
        }
        return getMsg( bundle, msgID, msgParameter );
    }

    static private String getMsg( ResourceBundle bundle, String msgID, Object... msgParameter )
    {
        String msg;
        if( bundle != null && bundle.containsKey( msgID ) )
        {
            msg = bundle.getString( msgID );
        }
        else
        {
            // With no bundle or no entry for the id, a pattern is built from the id and the parameter count. For example,
            // id "x" with arguments "a" and "b" gives "x({0},{1})", which formats to "$x(a,b)$".
            StringBuilder msgBuf = new StringBuilder();
            msgBuf.append( msgID );
            msgBuf.append( '(' );
            for( int i = 0; i < msgParameter.length; i++ )
            {
                if( i > 0 )
                {
                    msgBuf.append( ',' );
                }
                msgBuf.append( '{' );
                msgBuf.append( i );
                msgBuf.append( '}' );
            }
            msgBuf.append( ')' );
            msg = '$' + MessageFormat.format( msgBuf.toString(), msgParameter ) + '$';
        }
        try
        {
            // Bundle entries are used as MessageFormat patterns, so "Page {0} of {1}" with 2 and 5
            // gives "Page 2 of 5"; the fallback text also passes through here a second time.
            msg = MessageFormat.format( msg, msgParameter );
        }
        catch( Throwable t )
        {
            // A pattern that MessageFormat rejects, such as one with an unclosed brace, ends here:
            // the result holds the exception's toString, the id and the raw parameters, for
            // example "$..._x(a,b)$".
            StringBuilder msgBuf = new StringBuilder();
            msgBuf.append( '$' ).append( t.toString() ).append( '_' ).append( msgID ).append( '(' );
            for( int i = 0; i < msgParameter.length; i++ )
            {
                if( i > 0 )
                {
                    msgBuf.append( ',' );
                }
                msgBuf.append( msgParameter[i] );

            }
            msgBuf.append( ')' ).append( '$' );
            msg = msgBuf.toString();
        }
        return msg;
    }

}
