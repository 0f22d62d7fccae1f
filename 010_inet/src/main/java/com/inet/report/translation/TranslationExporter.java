package com.inet.report.translation;

import com.inet.report.Engine;
import com.inet.report.parser.RFReader;

/**
 * Factory methods to create and apply {@link Translations}.
 */
public class TranslationExporter {

	/**
	 * Create an empty {@link Translations} object.
	 * @return the empty translations object
	 */
	public static Translations createEmpty() {
		// A null reader gives translations with no entries.
		return new Translations(null);
	}
    
    /**
     * Parse the translations from a {@link RFReader}.
     * @param reader a {@link RFReader}.
     * @return the translations object
     */
    public static Translations fromReader( RFReader reader) {
        return new Translations( reader);
    }

	/**
	 * Apply translations of the object to one report job that is not opened by anyone else.
	 * @param report shall be translated
	 * @param translations translations to use for the report
	 */
	public static void apply( Engine report, Translations translations ) {
        // Null translations leave the report unchanged.
        if( translations == null ) {
            return;
        }
        translations.applyTo( report );
	}

}
