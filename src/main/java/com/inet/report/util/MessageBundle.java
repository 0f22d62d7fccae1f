package com.inet.report.util;

import com.inet.report.BaseUtils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Convenience methods for ResourceBundles.
 */
public class MessageBundle {

    private final ResourceBundle bundle;

    /**
     * Creates a new MessageBundle for a particular ResourceBundle (base name).
     * 
     * @param bundleBaseName The name of the ResourceBundle to load
     */
    public MessageBundle( String bundleBaseName ) {
        ResourceBundle temp = null;
        try {
            // The bundle is resolved once for the default locale at construction; later changes to
            // the default locale do not affect this instance.
            temp = ResourceBundle.getBundle( bundleBaseName, Locale.getDefault(), BaseUtils.getUpdateableClassLoader() );
        } catch( MissingResourceException ex ) {
            // On failure the bundle stays null and every getText call returns the placeholder.
            BaseUtils.printStackTrace( ex );
        }
        this.bundle = temp;
    }

    /**
     * Returns a localized text for a key.
     * 
     * @param key The name of a resource to load
     * @return The text if found, else a substitute
     */
    public String getText( String key ) {
        String value = null;
        try {
            value = bundle.getString( key );
        } catch( Throwable t ) {
            value = "$" + key + "$";
        }
        return value;
    }

    /**
     * Formats the resource text with the given arguments.
     * @param key The name of a resource to load
     * @param args The arguments to set in the resource text
     * @return The fully formatted text
     */
    public String getFormattedText( String key, Object[] args ) {
        String format = getText( key );
        try {
            // MessageFormat treats a single quote as the start of quoted text, so a lone
            // apostrophe in a resource disappears unless doubled; a malformed pattern leaves the
            // text unformatted.
            format = MessageFormat.format( format, args );
        } catch( Exception e1 ) {
            // the unformatted text is returned
        }
        return format;
    }

    /**
     * Returns a formatted text for a key with an embedded string.
     * @param key The name of a resource to load
     * @param one A string that replaces the {0} in the text
     * @return A formatted text
     */
    public String getTextWithOne( String key, String one ) {
        Object[] args = { one };
        return getFormattedText( key, args );
    }

    /**
     * Returns a formatted text for a key with two embedded strings.
     * @param key The name of a resource to load
     * @param one A string that replaces the {0} in the text
     * @param two A string that replaces the {1} in the text
     * @return A formatted text
     */
    public String getTextWithTwo( String key, String one, String two ) {
        Object[] args = { one, two };
        return getFormattedText( key, args );
    }

    /**
     * Returns a formatted text for a key with three embedded strings.
     * @param key The name of a resource to load
     * @param one A string that replaces the {0} in the text
     * @param two A string that replaces the {1} in the text
     * @param three A string that replaces the {2} in the text
     * @return A formatted text
     */
    public String getTextWithThree( String key, String one, String two, String three ) {
        Object[] args = { one, two, three };
        return getFormattedText( key, args );
    }
}
