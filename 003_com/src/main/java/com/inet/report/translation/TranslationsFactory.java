package com.inet.report.translation;

import com.inet.report.Engine;
import com.inet.report.parser.RFReader;

/**
 * Factory for Translations
 */
public class TranslationsFactory {

    /**
     * Create a new empty Translations
     * 
     * @return the new Translations
     */
    public static Translations createDefault()
    {
        // A null reader gives translations without imported data.
        return new Translations( null );
    }

    /**
     * Create a new Translations and fill the handlers with informations from the rfreader.
     * 
     * @param rfreader the reader to import data from
     * @return the new Translations
     */
    public static Translations createFromReader( RFReader rfreader )
    {
        return new Translations( rfreader );
    }

    /**
     * Apply the Translations to the given engine.
     * 
     * @param engine the engine to apply on.
     * @param translations the translations to apply
     */
    public static void applyTo( Engine engine, Translations translations )
    {
        // A null translations object leaves the engine unchanged instead of failing.
        if( translations == null )
        {
            return;
        }
        translations.apply( engine );
    }

}
