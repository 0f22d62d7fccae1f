package com.inet.report.repository.i18n;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Static lookup of texts in the LanguageResources bundle. No accessor throws for a missing key;
 * each returns a text wrapped in '$' so the gap shows in the output.
 */
public class Messages {

    /**
     * The resource bundle.
     */
    private final static ResourceBundle bundle = ResourceBundle.getBundle(
        "com.inet.report.repository.i18n.LanguageResources");

    /**
     * Formats a message.
     * 
     * @param key the message key
     * @param arg1 first arg
     * @param arg2 second arg
     * @return formatted message or the key enclosed in '$'
     */
    public static String format( String key, Object arg1, Object arg2 ) {
        return formatMessage( key, new Object[]{arg1, arg2} );
    }

    /**
     * Formats a message.
     * 
     * @param key the message key
     * @param arg first arg
     * @return formatted message or the key enclosed in '$'
     */
    public static String format( String key, Object arg ) {
        return formatMessage( key, new Object[]{arg} );
    }

    /**
     * Gets a message.
     * 
     * @param key the message key
     * @return message or the key enclosed in '$'
     */
    public static String getMessage( String key ) {
        String message;
        try {
            message = bundle.getString( key );
        } catch( Throwable t ) {
            // Any lookup failure gives "$key$", e.g. "$title$".
            message = '$' + key + '$';
        }
        return message;
    }

    /**
     * Formats a message.
     * 
     * @param key the message key
     * @param args the args
     * @return formated message or the key enclosed in '$'
     */
    public static String formatMessage( String key, Object[] args ) {
        String format;
        try {
            format = bundle.getString( key );
        } catch( Throwable t ) {
            // A missing key becomes a pattern listing the args. Key "err" with args a and b gives
            // "$err(a,b)$".
            StringBuffer sb = new StringBuffer();
            sb.append( key );
            sb.append( '(' );
            for( int i = 0; i < args.length; i++ ) {
                if( i > 0 ) {
                    sb.append( ',' );
                }
                sb.append( '{' ).append( i ).append( '}' );
            }
            sb.append( ')' );
            // This text is then run through MessageFormat again below with the same args.
            format = '$' + MessageFormat.format( sb.toString(), args ) + '$';
        }
        try {
            return MessageFormat.format( format, args );
        } catch( Throwable t ) {
            // If formatting throws, the raw args are listed instead:
            // "$<exception>_key(arg0,arg1)$".
            StringBuffer sb = new StringBuffer();
            sb.append( '$' ).append( t.toString() ).append( '_' ).append( key ).append( '(' );
            for( int i = 0; i < args.length; i++ ) {
                if( i > 0 ) {
                    sb.append( ',' );
                }
                sb.append( args[i] );
            }
            sb.append( ')' ).append( '$' );
            return sb.toString();
        }
    }

    /**
     * Gets a message, formatted with the args if there are any.
     * 
     * @param key the message key
     * @param args the args
     * @return message or the key enclosed in '$'
     */
    public static String getMsg( String key, Object... args ) {
        return args.length == 0 ? getMessage( key ) : formatMessage( key, args );
    }

    /**
     * Gets a message, formatted with the args if there are any; the same as {@link #getMsg(String, Object...)}.
     * 
     * @param key the message key
     * @param args the args
     * @return message or the key enclosed in '$'
     */
    public static String get( String key, Object... args ) {
        return getMsg( key, args );
    }

}
