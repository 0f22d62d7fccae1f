/*
 * Stand-in for com.inet.jortho.LanguageChangeListener of the JOrtho spell checker library, which no Maven artifact
 * serves: the listener the spell checker tells about a change of its dictionary language.
 */
package com.inet.jortho;

import java.util.EventListener;

/**
 * Gets told when the language of the spell checker changed.
 */
public interface LanguageChangeListener extends EventListener {

    /**
     * The language changed.
     * @param event the event
     */
    void languageChanged( LanguageChangeEvent event );
}
