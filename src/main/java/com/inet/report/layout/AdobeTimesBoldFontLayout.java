package com.inet.report.layout;

/**
 * Layout of the PDF standard font Times-Bold (Times bold).
 */
public class AdobeTimesBoldFontLayout extends AdobeStandardFontLayout {

    /**
     * Create the layout.
     *
     * @param source the Java font layout of the same size for the vertical metrics
     */
    public AdobeTimesBoldFontLayout( FontLayout source ) {
        super( source, "Times-Bold" );
    }
}
