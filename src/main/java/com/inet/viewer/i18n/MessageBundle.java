package com.inet.viewer.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helper to look up translated messages from the viewer's resource bundle.
 *
 */
public class MessageBundle
{
    /**
     * This method loads the language resource bundle.
     * 
     * @return ResourceBundle The loaded resource bundle, or null if it is missing.
     */
    private static ResourceBundle loadBundle()
    {
        // The bundle is looked up again on every call. A missing bundle returns null, and the
        // NullPointerException that getMsg then gets lands in its "$key$" branch.
        ResourceBundle bundle = null;
        try
        {
            bundle = ResourceBundle.getBundle( "com.inet.viewer.i18n.LanguageResources" );
        }
        catch ( MissingResourceException e )
        {
            // just ignore if missing resource
        }
        return bundle;
    }

    /**
     * Returns the specified field from the resource bundle.
     * 
     * @param msgID - the field to return
     * @return A string representation, which will never be null.
     */
    public static String getMsg( String msgID )
    {
        String msg;
        try
        {
            msg = loadBundle().getString( msgID );
        }
        catch ( Throwable e )
        {
            // For example, a missing key "a.b" yields "$a.b$".
            msg = "$" + msgID + "$"; // write keys in (MissingLocale) $ to identify the not translated keys easier
        }
        return msg;
    }

    /**
     * Returns the specified field from the resource bundle. The placeholder in the resource text are replaced by the string representation of current parameters.
     * 
     * @param msgID - the field to return
     * @param msgParameter - set of parameter to replace in the format {0}..{n}
     * @return A string representation, which will never be null.
     */
    public static String getMsg( String msgID, Object[] msgParameter )
    {
        String msg;
        try
        {
            msg = loadBundle().getString( msgID );
        }
        catch ( Throwable e )
        {
            // The fallback lists the parameters: key "x" with {"3","h"} gives "$x(3,h)$".
            StringBuffer buffer = new StringBuffer();
            buffer.append( msgID ).append( '(' );
            for ( int i = 0; i < msgParameter.length; i++ )
            {
                if ( i > 0 )
                {
                    buffer.append( ',' );
                }
                buffer.append( '{' ).append( i ).append( '}' );
            }
            buffer.append( ')' );
            msg = "$" + MessageFormat.format( buffer.toString(), msgParameter ) + "$"; // write keys in (MissingLocale) $ to identify the not translated keys easier
        }
        try
        {
            // Also runs on the fallback text built above.
            msg = MessageFormat.format( msg, msgParameter );
        }
        catch ( Throwable e )
        {
            // Reached when formatting fails, for example on an unbalanced brace in the resource
            // text. The message then holds the exception text, the key and the raw parameters.
            StringBuffer buffer = new StringBuffer();
            buffer.append( '$' ).append( e.toString() ).append( '_' ).append( msgID ).append( '(' );
            for ( int i = 0; i < msgParameter.length; i++ )
            {
                if ( i > 0 )
                {
                    buffer.append( ',' );
                }
                buffer.append( msgParameter[i] );
            }
            buffer.append( ')' ).append( '$' );
            msg = buffer.toString();
        }
        return msg;
    }

    /**
     * Returns the specified field from the resource bundle. The placeholder in the resource text are replaced by the string representation of current parameters.
     * 
     * @param msgID - the field to return
     * @param msgParameter - the parameter to replace the placeholder {0}
     * @return A string representation, which will never be null.
     */
    public static String getMsg( String msgID, Object msgParameter )
    {
        // A String argument resolves to this overload, not the array one, so it becomes {0}.
        return getMsg( msgID, new Object[] { msgParameter } );
    }
}
