package com.inet.report.layout;

/**
 * Layout of the PDF standard font Times-Roman (Times roman).
 */
public class AdobeTimesNormalFontLayout extends AdobeStandardFontLayout {

    /**
     * Create the layout.
     *
     * @param source the Java font layout of the same size for the vertical metrics
     */
    public AdobeTimesNormalFontLayout( FontLayout source ) {
        super( source, "Times-Roman" );
    }
}
