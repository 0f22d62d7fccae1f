package com.inet.font.layout;

/**
 * FontLayout for the Afonts derived from the AdobeStandardFont
 *
 * should be derived from AdobeStandardFont with accurate widths.
 *
 *
 */
public class AdobeCourierFontLayout extends AdobeFontLayout {

    private final int charWidthValue;

    /**
     * @param lineLayout the metrics for the font
     */
    public AdobeCourierFontLayout( FontLayout lineLayout ) {
        super( lineLayout );
        // Every printable glyph is 0.6 of the font size, rounded half up, e.g. 240 twips gives
        // (1440 + 5) / 10 = 144.
        charWidthValue = ( 6 * getSizeTwips() + 5 ) / 10;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int charWidth( int c ) {
        // Control characters below 32 have no width, and everything else gets the one fixed width.
        if( c < 32 ) {
            return 0;
        }
        return charWidthValue;
    }

}
