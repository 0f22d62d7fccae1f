/*
 * Picks the comparison algorithm: a ContinuousComparator when continuous comparison is enabled in
 * the configuration, otherwise a StrictComparator.
 */
package com.inet.pdfc.generator;

import com.inet.pdfc.config.IConfiguration;
import com.inet.pdfc.config.PDFCProperty;
import com.inet.pdfc.generator.continuous.ContinuousComparator;
import com.inet.pdfc.generator.strict.StrictComparator;

/**
 * Factory to create an implementation of the comparing algorithm
 */
public class PdfComparatorFactory {

    public static PdfComparator createComparator( IConfiguration configuration )
    {
        // The flag is looked up by the property's name.
        if( configuration.getBool( PDFCProperty.CONTINUOUS_COMPARE.name() ) )
        {
            return new ContinuousComparator( configuration );
        }
        return new StrictComparator( configuration );
    }
}
