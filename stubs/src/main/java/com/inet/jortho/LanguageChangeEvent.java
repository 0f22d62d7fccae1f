/*
 * Stand-in for com.inet.jortho.LanguageChangeEvent of the JOrtho spell checker library, which no Maven artifact
 * serves: the event the spell checker sends when the language of its dictionary changes.
 */
package com.inet.jortho;

import java.util.Locale;

/**
 * Tells that the language of the spell checker changed.
 */
public class LanguageChangeEvent {

    private final Locale currentLocale;

    private final Locale oldLocale;

    /**
     * Create the event.
     * @param currentLocale the new language
     * @param oldLocale the language before
     */
    public LanguageChangeEvent( Locale currentLocale, Locale oldLocale ) {
        this.currentLocale = currentLocale;
        this.oldLocale = oldLocale;
    }

    /**
     * The new language.
     * @return the locale
     */
    public Locale getCurrentLocale() {
        return currentLocale;
    }

    /**
     * The language before.
     * @return the locale
     */
    public Locale getOldLocale() {
        return oldLocale;
    }
}
