package com.inet.report.layout;

/**
 * Layout of the PDF standard font Helvetica-Bold (Helvetica bold).
 */
public class AdobeHelveticaBoldFontLayout extends AdobeStandardFontLayout {

    /**
     * Create the layout.
     *
     * @param source the Java font layout of the same size for the vertical metrics
     */
    public AdobeHelveticaBoldFontLayout( FontLayout source ) {
        super( source, "Helvetica-Bold" );
    }
}
