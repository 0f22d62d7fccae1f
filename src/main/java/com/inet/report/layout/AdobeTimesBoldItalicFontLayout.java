package com.inet.report.layout;

/**
 * Layout of the PDF standard font Times-BoldItalic (Times bold italic).
 */
public class AdobeTimesBoldItalicFontLayout extends AdobeStandardFontLayout {

    /**
     * Create the layout.
     *
     * @param source the Java font layout of the same size for the vertical metrics
     */
    public AdobeTimesBoldItalicFontLayout( FontLayout source ) {
        super( source, "Times-BoldItalic" );
    }
}
