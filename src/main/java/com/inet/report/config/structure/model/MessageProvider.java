package com.inet.report.config.structure.model;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Interface for localized messages.
 *
 */
public interface MessageProvider {

    /**
     * Translate the <code>key</code> into the given <code>locale</code> with the given
     * <code>arguments</code>.
     *
     * @param key The key to translate.
     * @param locale The locale to use.
     * @param arguments Additional dynamic values for the message.
     * @return the translated message, <code>null</code> if the key cannot be found.
     */
    public String getMessage( String key, Locale locale, Object... arguments );
    
    /**
     * Translate the <code>key</code> into the given <code>locale</code> with the given
     * <code>arguments</code>, using the given <code>Control</code>.
     *
     * @param key The key to translate.
     * @param locale The locale to use.
     * @param localeControl Control for the Locale
     * @param arguments Additional dynamic values for the message.
     * @return the translated message.
     */
    public String getMessage( String key, Locale locale, ResourceBundle.Control localeControl, Object... arguments );

}
