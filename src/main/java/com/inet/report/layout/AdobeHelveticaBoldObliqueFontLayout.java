package com.inet.report.layout;

/**
 * Layout of the PDF standard font Helvetica-BoldOblique (Helvetica bold oblique).
 */
public class AdobeHelveticaBoldObliqueFontLayout extends AdobeStandardFontLayout {

    /**
     * Create the layout.
     *
     * @param source the Java font layout of the same size for the vertical metrics
     */
    public AdobeHelveticaBoldObliqueFontLayout( FontLayout source ) {
        super( source, "Helvetica-BoldOblique" );
    }
}
