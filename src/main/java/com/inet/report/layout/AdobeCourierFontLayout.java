package com.inet.report.layout;

/**
 * 
 * Adobe Courier have the same witdth for each character
 *
 */
public class AdobeCourierFontLayout extends AdobeFontLayout {

    private final int width;

    /**
     * create a Courier character layout which simulate courier.
     * 
     * @param source the source layout
     */
    public AdobeCourierFontLayout( FontLayout source ) {
        super( source );
        // Every printable glyph is 0.6 of the font size, rounded: 240 twips gives (1440+5)/10 =
        // 144.
        width = ( 6 * getSizeTwips() + 5 ) / 10;
    }

    @Override
    public int charWidth( char ch ) {
        // Control characters below space take no width.
        if( ch < 32 ) {
            return 0;
        }

        return width;
    }
}
