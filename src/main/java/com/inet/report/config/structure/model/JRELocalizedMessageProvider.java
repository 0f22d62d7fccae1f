/*
 * Adapts MsgAdmin to LocalizedMessageProvider by fixing a locale at construction and using it for
 * every lookup.
 */
package com.inet.report.config.structure.model;

import com.inet.report.config.structure.MsgAdmin;

import java.util.Locale;

/**
 * Localize object with JRE internal methods.
 *
 */
public class JRELocalizedMessageProvider implements LocalizedMessageProvider {
    
    private Locale locale;
    
    /**
     * 
     * @param locale for localization
     */
    public JRELocalizedMessageProvider(Locale locale) {
        this.locale = locale;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMessage( String key, Object... arguments )
    {
        // Lookups and argument formatting happen in MsgAdmin, using the locale given at
        // construction.
        return MsgAdmin.getInstance().getMsg( key, locale, arguments );
    }
    
}
