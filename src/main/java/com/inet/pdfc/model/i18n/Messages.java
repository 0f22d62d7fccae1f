package com.inet.pdfc.model.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;

/**
 * Provides access to the message bundle.
 *
 */
public class Messages
{

    /**
     * Load the resource bundle
     * 
     * @return the LanguageResources bundle.
     */
    private static ResourceBundle loadBundle()
    {
        try
        {
            // The bundle is looked up again on every getMsg call; a missing bundle returns null
            // instead of throwing.
            return ResourceBundle.getBundle( Messages.class.getPackage().getName() + ".LanguageResources" );
        }
        catch( MissingResourceException e )
        {
            return null;
        }
    }

    /**
     * Get a translated message from a message key
     * 
     * @param msgID the message key
     * @param msgParameter optional parameters to put into the message
     * @return the translated message
     */
    public static String getMsg( @Nonnull String msgID, @Nonnull Object... msgParameter )
    {
        String string;

        try
        {
            ResourceBundle bundle = loadBundle();
            // A null bundle throws a NullPointerException here, which the catch below turns into
            // the fallback text.
            if( bundle.containsKey( msgID ) )
            {
                string = bundle.getString( msgID );
            }
            else
            {
                string = fallbackMessage( msgID, msgParameter );
            }
        }
        catch( Throwable t )
        {
            string = fallbackMessage( msgID, msgParameter );
        }
        try
        {
            // The chosen text is always run through MessageFormat, so single quotes in
            // translations must be escaped. Fallback text is formatted a second time at this step.
            string = MessageFormat.format( string, msgParameter );
        }
        catch( Throwable t )
        {
            StringBuffer sb = new StringBuffer();
            // When formatting fails, the result reads like "$<exception>_<key>(p1,p2)$" so that
            // the failure can be seen in the output.
            sb.append( '$' ).append( t.toString() ).append( '_' ).append( msgID ).append( '(' );
            for( int i = 0; i < msgParameter.length; i++ )
            {
                if( i > 0 )
                {
                    sb.append( ',' );
                }
                sb.append( msgParameter[i] );
            }
            sb.append( ')' ).append( '$' );
            string = sb.toString();
        }
        return string;
    }

    /**
     * Create a fallback message that is to be shown to the user when the message it requested was not found in the
     * resources
     * 
     * @param msgID the message key
     * @param msgParameters optional parameters
     * @return the message string that can either be used as a message string or as a parameter for a message format
     */
    private static String fallbackMessage( @Nonnull String msgID, @Nonnull Object... msgParameters )
    {
        StringBuffer sb = new StringBuffer();
        sb.append( msgID );
        sb.append( '(' );
        for( int i = 0; i < msgParameters.length; i++ )
        {
            if( i > 0 )
            {
                sb.append( ',' );
            }
            // Placeholders are numbered by position: two parameters on key "X" give "X({0},{1})",
            // which is then formatted and wrapped in dollar signs.
            sb.append( '{' );
            sb.append( i );
            sb.append( '}' );
        }
        sb.append( ')' );
        return "$" + MessageFormat.format( sb.toString(), msgParameters ) + "$";
    }

    /**
     * Small utility method for reducing boilerplate code when only one parameter is needed. See
     * {@link #getMsg(String, Object...)}
     * 
     * @param msgID the message key
     * @param msgParameter the parameter to put into the message
     * @return the translated message
     */
    public static String getMsgOne( String msgID, Object msgParameter )
    {
        return getMsg( msgID, msgParameter );
    }

}
