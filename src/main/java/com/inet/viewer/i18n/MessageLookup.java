package com.inet.viewer.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 *  Util methods used for translation.
 */
public class MessageLookup {

    /**
     * Returns null if the bundle is missing; callers rely on the resulting NullPointerException
     * landing in their catch blocks.
     */
    private static ResourceBundle getResourceBundle() {
        ResourceBundle bundle = null;
        try {
            bundle = ResourceBundle.getBundle( "com.inet.viewer.i18n.LanguageResources" );
        } catch( MissingResourceException ex ) {
            bundle = null;
        }
        return bundle;
    }

    /** Returns the translated text for the given key.
     * In case nothing was found $key$ is returned.
     * 
     * @param key key value.
     * @return translated text
     */
    public static String getMessage( String key ) {
        String str;
        try {
            str = getResourceBundle().getString( key );
        } catch( Throwable e ) {
            // A missing bundle or key yields a marker like "$some.key$" instead of an exception,
            // so a gap in the translations is visible in the UI.
            str = "$" + key + "$";
        }
        return str;
    }
    
    /**
     * Select the language string  for the key and format with the given parameter
     * @param key the key to select the language string
     * @param params the parameter to format
     * @return the formatted string, or $key(params)$ if any keys where missing.
     */
    public static String formatMessage(String key, Object[] params) {
        String str;
        try {
            str = getResourceBundle().getString(key);
        } catch (Throwable e) {
            // Builds a pattern such as "key({0},{1})" so that the fallback text still shows the
            // parameter values.
            StringBuffer sb = new StringBuffer();
            sb.append(key).append('(');
            for (int i = 0; i < params.length; i++) {
                if (i > 0)
                    sb.append(',');
                sb.append('{').append(i).append('}');
            }
            sb.append(')');
            str = '$' + MessageFormat.format(sb.toString(), params) + '$';
        }
        // check parameters
        try {
            // The fallback string is formatted a second time here. Its parameter values were
            // already substituted, so any braces or quotes inside them are parsed as pattern
            // syntax.
            str = MessageFormat.format(str, params);
        } catch (Throwable e) {
            // If formatting fails, the exception text, the key and the raw parameters are returned
            // instead of propagating the error.
            StringBuffer sb = new StringBuffer();
            sb.append('$').append(e.toString()).append('_').append(key).append('(');
            for (int i = 0; i < params.length; i++) {
                if (i > 0)
                    sb.append(',');
                sb.append(params[i]);
            }
            sb.append(')').append('$');
            str = sb.toString();
        }
        return str;
    }
    
    /**
     * Select the language string  for the key and format with the given parameters
     * @param key the key to select the language string
     * @param param the parameter to format
     * @return the formatted string, or $key(params)$ if any keys where missing.
     */
    public static String formatMessage(String key, Object param) {
        return formatMessage(key, new Object[]{param});
    }
    
    

}
