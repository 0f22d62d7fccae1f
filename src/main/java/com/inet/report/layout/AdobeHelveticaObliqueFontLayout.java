package com.inet.report.layout;

/**
 * Layout of the PDF standard font Helvetica-Oblique (Helvetica oblique).
 */
public class AdobeHelveticaObliqueFontLayout extends AdobeStandardFontLayout {

    /**
     * Create the layout.
     *
     * @param source the Java font layout of the same size for the vertical metrics
     */
    public AdobeHelveticaObliqueFontLayout( FontLayout source ) {
        super( source, "Helvetica-Oblique" );
    }
}
