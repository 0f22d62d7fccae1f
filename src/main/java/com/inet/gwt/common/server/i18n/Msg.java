package com.inet.gwt.common.server.i18n;

import java.util.ResourceBundle;

/**
 * Internationalization class.
 */
public class Msg {

    private static final ResourceBundle bundle;

    static {
        // Loaded once at class initialization, for the default locale.
        bundle = ResourceBundle.getBundle("com.inet.gwt.common.server.i18n.LanguageResources");
    }

    /**
     * Get a resource bundle message.
     * 
     * @param key message key
     * @return the message
     */
    public static String getMsg(String key) {
        try {
            return bundle.getString(key);
        } catch (Throwable e) {
            // A missing key yields "$key$", so the gap shows in the UI instead of throwing.
            return "$" + key + "$";
        }
    }

}
