package com.inet.report.filechooser.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * 
 * Provides msgs that are translated into needed language.
 * 
 */
public class Msg
{
    /**
     * the current ResourceBundle
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle( "com.inet.report.filechooser.i18n.LanguageResources" );

    /**
     * returns a msg by replacing {0} with turned arg for a given key
     * 
     * @param key to identifiy translated string
     * @param arg that will replace {0}
     * @return String with replaced parts
     */
    public static String getMsg( String key, Object arg )
    {
        // Wraps the single argument so that it gets the same fallback and formatting as the array
        // version.
        return getMsg( key, new Object[]
                {
                    arg
                } );
    }

    /**
     * returns a msg by given key
     * 
     * @param key to identifiy translated string
     * @return String without replaced parts
     */
    public static String getMsg( String key )
    {
        String rv;
        try
        {
            rv = bundle.getString( key );
        }
        catch( Throwable tr )
        {
            // A missing key gives the visible text "$key$" instead of an exception. Any Throwable
            // from the lookup is caught.
            rv = '$' + key + '$';
        }
        return rv;
    }

    /**
     * returns a msg by given key an inserting multiple args if needed
     * 
     * @param key to identifiy translated string
     * @param args to insert into translated string
     * @return String with replaced parts
     */
    public static String getMsg( String key, Object[] args )
    {
        // A missing key does not fail. Instead it builds "key({0},{1},...)" with one placeholder
        // per argument and formats it. For key "x" with arguments 1 and 2 this gives "$x(1,2)$".
        String rv;
        try
        {
            rv = bundle.getString( key );
        }
        catch( Throwable tr )
        {
            StringBuffer sb = new StringBuffer();
            sb.append( key );
            sb.append( '(' );
            for( int i = 0; i < args.length; i++ )
            {
                if( i > 0 )
                {
                    sb.append( ',' );
                }
                sb.append( '{' );
                sb.append( i );
                sb.append( '}' );
            }
            sb.append( ')' );
            rv = '$' + MessageFormat.format( sb.toString(), args ) + '$';
        }
        try
        {
            // This runs for both outcomes, so the fallback text is formatted a second time.
            rv = MessageFormat.format( rv, args );
        }
        catch( Throwable e )
        {
            StringBuffer sb = new StringBuffer();
            // If formatting fails, the result is "$<exception>_key(arg1,arg2)$". This keeps the
            // key and the raw arguments visible.
            sb.append( '$' ).append( e.toString() ).append( '_' ).append( key ).append( '(' );
            for( int i = 0; i < args.length; i++ )
            {
                if( i > 0 )
                {
                    sb.append( ',' );
                }
                sb.append( args[i] );
            }
            sb.append( ')' ).append( '$' );
            rv = sb.toString();
        }
        return rv;
    }
}
