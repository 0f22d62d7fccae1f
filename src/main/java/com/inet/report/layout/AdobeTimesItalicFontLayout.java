package com.inet.report.layout;

/**
 * Layout of the PDF standard font Times-Italic (Times italic).
 */
public class AdobeTimesItalicFontLayout extends AdobeStandardFontLayout {

    /**
     * Create the layout.
     *
     * @param source the Java font layout of the same size for the vertical metrics
     */
    public AdobeTimesItalicFontLayout( FontLayout source ) {
        super( source, "Times-Italic" );
    }
}
