package com.inet.report.translation;

import com.inet.report.Engine;
import com.inet.report.parser.RFReader;

/**
 * This class is the entry point for translation of reports with aid of resource-bundles.
 * 
 */
public class TranslationLoader {

    /**
     * Creates translation settings without a report reader.
     * 
     * @return Translation settings which can be applied to a {@link Engine}
     */
    public static Translations createDefault()
    {
        // No report reader, so nothing is loaded from a report file.
        return new Translations( null );
    }

    /**
     * Load the translation from a report-file.
     * 
     * @param reader the report
     * @return Translation settings which can be applied to the {@link Engine} when loading a report which contains the
     *         loaded translations
     */
    public static Translations load( RFReader reader )
    {
        return new Translations( reader );
    }

    /**
     * Apply the {@link Translations}-settings to the {@link Engine}.
     * 
     * @param engine the engine in which the translation should be used
     * @param translations the translations which should be applied to the engine
     */
    public static void apply( Engine engine, Translations translations )
    {
        // A null value leaves the engine unchanged.
        if( translations == null )
        {
            return;
        }
        translations.applyTo( engine );
    }
}
