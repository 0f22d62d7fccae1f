package com.inet.report.layout;

/**
 * Layout of the PDF standard font Helvetica (Helvetica).
 */
public class AdobeHelveticaNormalFontLayout extends AdobeStandardFontLayout {

    /**
     * Create the layout.
     *
     * @param source the Java font layout of the same size for the vertical metrics
     */
    public AdobeHelveticaNormalFontLayout( FontLayout source ) {
        super( source, "Helvetica" );
    }
}
