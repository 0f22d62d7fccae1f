package com.inet.pdfc.model.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.annotation.Nonnull;

/**
 * A helper for localized messages.
 */
public class Msg {

    /**
     * Gets the resource bundle {@code LanguageResources} valid for this package of this class.
     *
     * @return the resource bundle for the current locale.
     */
    private static ResourceBundle getResourceBundle() {
        ResourceBundle languageResourcesTmp;
        try {
            // The bundle is looked up on every call; a missing bundle yields null, which the
            // callers' catch blocks turn into the fallback text.
            languageResourcesTmp = ResourceBundle.getBundle( Msg.class.getPackage().getName() + ".LanguageResources" );
        } catch( MissingResourceException e ) {
            languageResourcesTmp = null;
        }
        return languageResourcesTmp;
    }

    /**
     * Get the message to a message identifier.<br>
     * Returns the message with message format <b>'$'msgID'$'</b> if the message parameter is not
     * found in the resource bundle of 'LanguageResources', according to the current locale.<br>
     * Note: The search is case sensitiv!
     *
     * @param msgID the message key identifier
     * @return the associated and formated message according to the parameter and the current locale.<br>
     *         otherwise the message is <b>'$'msgID'$'</b>.
     */
    public static String getMsg( String msgID ) {
        String msg;
        try {
            msg = getResourceBundle().getString( msgID );
        } catch (Throwable e) {
            // Catches the null bundle and a missing key alike, e.g. key "a.b" gives "$a.b$".
            msg = '$' + msgID + '$';
        }
        return msg;
    }

    /**
     * Get the message to a message identifier and optional parameters.<br>
     * Returns the message with message format <b>'$'exception'_'msgID'('parameters')$'</b> when formatting throws an exception.<br>
     * Note: The search is case sensitiv!
     *
     * @param msgID the message key identifier.<br>
     * @param msgParameter optional parameters.<br>
     * @return the associated and formated message according to the parameters and the current locale.<br>
     *         otherwise the message is <b>'$'exception'_'msgID'('parameters')$'</b> on errors.
     */
    public static String getMsg( @Nonnull String msgID, @Nonnull Object... msgParameter ) {
        String msg;
        try {
            ResourceBundle bundle = getResourceBundle();
            // A missing key is checked explicitly so the fallback still carries the parameters.
            if( bundle.containsKey( msgID ) ) {
                msg = bundle.getString( msgID );
            } else {
                msg = getLabelFallback( msgID, msgParameter );
            }
        } catch (Throwable e) {
            msg = getLabelFallback( msgID, msgParameter );
        }
        try {
            // The pattern is formatted even for the fallback, whose placeholders were built to
            // match the parameter count.
            msg = MessageFormat.format( msg, msgParameter );
        } catch (Throwable t) {
            // On a format failure the result holds the exception text, key and raw parameters
            // between dollar signs.
            StringBuffer msgBuf = new StringBuffer();
            msgBuf.append( '$' ).append( t.toString() ).append( '_' ).append( msgID ).append( '(' );
            for( int i = 0; i < msgParameter.length; i++ ) {
                if( i > 0 ) {
                    msgBuf.append( ',' );
                }
                msgBuf.append( msgParameter[i] );
            }
            msgBuf.append( ')' ).append( '$' );
            msg = msgBuf.toString();
        }
        return msg;
    }

    /**
     * Get the fallback if the message identifier is not found or causes an exception.
     *
     * @param msgID the name of the type or key the resolution of the message key failed on.
     * @param msgParameter message format parameters.
     * @return the fallback label.
     */
    private static String getLabelFallback( @Nonnull String msgID, @Nonnull Object... msgParameter ) {
        StringBuffer msgBuf = new StringBuffer();
        msgBuf.append( msgID );
        msgBuf.append( '(' );
        for( int i = 0; i < msgParameter.length; i++ ) {
            if( i > 0 ) {
                msgBuf.append( ',' );
            }
            msgBuf.append( '{' );
            msgBuf.append( i );
            msgBuf.append( '}' );
        }
        msgBuf.append( ')' );
        // For key "K" with two parameters the pattern is "K({0},{1})", so the result is like
        // "$K(7,3)$".
        return '$' + MessageFormat.format( msgBuf.toString(), msgParameter ) + '$';
    }

    /**
     * Convenience method for 1 parameter
     */
    public static String getMsg( String msgID, Object param ) {
        // Wraps the single argument explicitly so a lone array or null passed as param is not
        // taken as the varargs array.
        return getMsg( msgID, new Object[]{ param } );
    }

}
