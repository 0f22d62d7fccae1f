package com.inet.report.util;

import com.inet.classloader.LoaderUtils;
import com.inet.report.BaseUtils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Access to localized messages in report engine
 */
public class LanguageBundle {

    /**
     * Stays null when the bundle cannot be found, so getMsg then answers with its placeholder for
     * every key.
     */
    private final ResourceBundle languageResources;

    /**
     * @param baseName the language file name
     */
    public LanguageBundle( String baseName ) {
        ResourceBundle rb;
        try {
            rb = ResourceBundle.getBundle( baseName, Locale.getDefault(), LoaderUtils.getUpdateableClassLoader() );
        } catch( MissingResourceException ex ) {
            // A missing bundle is only logged, so the instance is still created.
            rb = null;
            BaseUtils.printStackTrace( ex );
        }
        languageResources = rb;
    }

    /**
     * Returns a localized string in the current locale as defined by a property
     * file.
     *
     * @param name the identifier of the text
     * @return the name of the current locale's text.
     */
    public String getMsg( String name ) {
        String str;
        try {
            // Throwable also covers the NullPointerException from a null bundle and the
            // MissingResourceException for an unknown key.
            str = languageResources.getString( name );
        } catch( Throwable ex ) {
            // An unresolved key comes back marked, for example "title" gives "$title$".
            str = '$' + name + '$';
        }
        return str;
    }

    /**
     * Format a localized text
     *
     * @param name the name of the text from the language file
     * @param args the arguments as listet in the text.
     * @return the localized text with placeholders replaced.
     */
    public String getMsg( String name, Object[] args ) {
        String message = getMsg( name );
        try {
            // If the text is not a valid MessageFormat pattern, the unformatted text is returned.
            message = MessageFormat.format( message, args );
        } catch( Exception ex ) {
            // ignore
        }
        return message;
    }

    /**
     * Format a localized text
     *
     * @param name the name of the text from the language file
     * @param arg0 first argument
     * @return the localized text with placeholders replaced.
     */
    public String getMsg( String name, String arg0 ) {
        return getMsg( name, new Object[]{ arg0 } );
    }

    /**
     * Format a localized text
     *
     * @param name the name of the text from the language file
     * @param arg0 first argument
     * @param arg1 second argument
     * @return the localized text with placeholders replaced.
     */
    public String getMsg( String name, String arg0, String arg1 ) {
        return getMsg( name, new Object[]{ arg0, arg1 } );
    }

    /**
     * Format a localized text
     *
     * @param name the name of the text from the language file
     * @param arg0 first argument
     * @param arg1 second argument
     * @param arg2 third argument
     * @return the localized text with placeholders replaced.
     */
    public String getMsg( String name, String arg0, String arg1, String arg2 ) {
        return getMsg( name, new Object[]{ arg0, arg1, arg2 } );
    }
}
