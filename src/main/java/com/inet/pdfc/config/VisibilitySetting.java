package com.inet.pdfc.config;

import com.inet.annotations.PublicApi;

/**
 * A visibility setting for gui configuration setting
 *
 */
@PublicApi
public interface VisibilitySetting {

    /**
     * @return the name of the field
     */
    public String name();

    /**
     * @return the typ of the field
     */
    public String getTyp();

    /**
     * @return get the translation key; default is the name in lower case, unless this method is overridden
     */
    public default String getTranslationKey() {
        // Lower-cases with the default locale, so the key can differ on locales with special case
        // rules.
        return name().toLowerCase();
    }

}
