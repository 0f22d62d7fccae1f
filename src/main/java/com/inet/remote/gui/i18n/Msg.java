package com.inet.remote.gui.i18n;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Translated messages of a module: a resource bundle of the given name for a locale, loaded with
 * the class loader of the module.
 */
public class Msg {

    /**
     * The instances by locale, bundle name and class loader, so each module bundle is loaded once.
     */
    private static final Map<String, Msg> INSTANCES = new ConcurrentHashMap<>();

    /**
     * The bundle every lookup reads; null if no bundle of the name exists.
     */
    private final ResourceBundle bundle;

    /**
     * Loads the resource bundle with the given name for the given locale.
     * 
     * @param locale the locale of the bundle
     * @param bundleName the base name of the bundle
     * @param loader the class loader that finds the bundle
     */
    public Msg( Locale locale, String bundleName, ClassLoader loader ) {
        ResourceBundle found;
        try {
            found = ResourceBundle.getBundle( bundleName, locale, loader );
        } catch( RuntimeException e ) {
            // without a bundle every key shows as "$key$"
            found = null;
        }
        this.bundle = found;
    }

    /**
     * Returns the messages of a bundle for a locale; the same object for the same arguments.
     * 
     * @param locale the locale of the bundle
     * @param bundleName the base name of the bundle
     * @param loader the class loader that finds the bundle
     * @return the messages
     */
    public static Msg getInstance( Locale locale, String bundleName, ClassLoader loader ) {
        String key = locale + "|" + bundleName + "|" + System.identityHashCode( loader );
        return INSTANCES.computeIfAbsent( key, k -> new Msg( locale, bundleName, loader ) );
    }

    /**
     * Returns the translation of a key, with the arguments put in for {0}, {1} .. {n}. A missing
     * key returns "$key$" so the gap shows in the GUI.
     * 
     * @param key the key of the message
     * @param args the values for the place holders
     * @return the translated message
     */
    public String getMsg( String key, Object... args ) {
        String text;
        try {
            text = bundle.getString( key );
        } catch( Throwable e ) {
            return '$' + key + '$';
        }
        if( args == null || args.length == 0 ) {
            return text;
        }
        try {
            return MessageFormat.format( text, args );
        } catch( IllegalArgumentException e ) {
            // a bad pattern in the resource file shows as itself rather than throwing
            return text;
        }
    }
}
