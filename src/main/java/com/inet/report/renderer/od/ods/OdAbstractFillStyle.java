package com.inet.report.renderer.od.ods;

/**
 * An object is used to write the abstract fill style.
 */
abstract class OdAbstractFillStyle extends OdAbstractStyle {

    /**
     * Constructor.
     *
     * @param document The ODS document.
     */
    OdAbstractFillStyle( OdsDocument document ) {
        // Fill styles are created without a name.
        super( document, null );
    }

}
