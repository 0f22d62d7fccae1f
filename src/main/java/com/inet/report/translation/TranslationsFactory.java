package com.inet.report.translation;

import com.inet.report.Engine;
import com.inet.report.parser.RFReader;

/**
 * Factory class for Translations object creation.
 * 
 */
public class TranslationsFactory {

    /**
     * Creates a new Translations.
     * 
     * @return a new
     */
    public static Translations create() {
        // Empty translations with default options.
        return new Translations( null );
    }

    /**
     * Create a new Translations for the give RFR reader.
     * 
     * @param reader the RFRreader
     * @return the new Translations
     */
    public static Translations load( RFReader reader ) {
        return new Translations( reader );
    }

    /**
     * Write out to the related section (report or subreport) in the report file of the enghine.
     * 
     * @param engine the Engine
     * @param translations the Translations
     */
    public static void save( Engine engine, Translations translations ) {
        // A null translations object is ignored and nothing is written.
        if( translations == null ) {
            return;
        }
        translations.save( engine );
    }
}
