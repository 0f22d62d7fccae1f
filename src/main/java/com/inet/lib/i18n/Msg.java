package com.inet.lib.i18n;

import java.util.ResourceBundle;

/**
 * Get general translated messages.
 */
public class Msg {

    /**
     * Loaded during class initialization; a missing bundle makes the first use of Msg fail.
     */
    private static final ResourceBundle bundle = ResourceBundle.getBundle("com.inet.lib.i18n.LanguageResources");

    /**
     * Get a resource. No default message required.
     * 
     * @param name the key
     * @return the translated resource
     */
    public static String getMsg(String name) {
        try {
            // Any failure, including a missing key, falls back to the key wrapped in '$'.
            return bundle.getString(name);
        } catch (Throwable thr) {
            // no resource
        }
        return '$' + name + '$';
    }

    /**
     * Check if a translation exists.
     * 
     * @param name the key
     * @return true if a translation for name exists
     */
    public static boolean existsMsg(String name) {
        try {
            // The lookup result is discarded; only whether it throws is checked.
            bundle.getString(name);
            return true;
        } catch (Throwable thr) {
            // no resource
        }
        return false;
    }

    /**
     * Return the language resource bundle.
     *
     * @return the resource bundle.
     */
    public static final ResourceBundle getLanguageResources() {
        return bundle;
    }
}
