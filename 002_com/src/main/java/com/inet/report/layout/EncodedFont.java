package com.inet.report.layout;

import com.inet.report.config.font.FontFace;
import com.inet.report.renderer.FontEngine;

/**
 * Encoded fonts are fonts in encoded format which is close to the byte format of the portable document format.
 *
 */
public class EncodedFont extends DisplayFont {

    private final FontFace encodedFont;

    private final FontEngine fallbackProvider;

    /**
     * Creates an encoded font.
     */
    public EncodedFont( FontFace encodedFont, String name, int size, FontEngine fallbackProvider ) {
        super( encodedFont, name, size, fallbackProvider );
        this.encodedFont = encodedFont;
        this.fallbackProvider = fallbackProvider;
    }

    /**
     * Provide access to the encoded font.
     *
     * @return the needed encoded font
     */
    public final FontFace getEncodedFont() {
        return encodedFont;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int charWidth( char ch ) {
        // The glyph map and the EUDC fallback take precedence over the encoded font's own widths.
        int glyphWidth = glyphWidth(ch);
        if( glyphWidth > Integer.MIN_VALUE ) {
            return glyphWidth;
        }
        // normal font handling
        return (encodedFont.getCharWidth( ch ) * getSize() + 500) / 1000;
    }

    /**
     * Returns the height of the encoded font.
     *
     * @return the font height
     */
    public int getFontHeight() {
        return encodedFont.getFontHeight();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int measureString( String s ) { // for EncodedFont auto-detect RTL support
        return measureString(s, true);
    }

    int measureString( String s, boolean doTraverse ) {
        // text has rtl character, than write other glyphs from RTL-map
        StringBuffer reorderedString = null;
        // Only text containing RTL characters is reordered; the reordered string then replaces s
        // for the measurement.
        if(BidiUtils.containsRtl( s )) {
            reorderedString = new StringBuffer();
            s = BidiUtils.reorderBidi( s, reorderedString, doTraverse);
        }
        // normal and reordered text
        int res = 0;
        for( int i=0; i < s.length(); i++ ) {
            res += charWidth( s.charAt( i ) );
        }
        if( reorderedString != null ) {
            // reordered text, measure additionally, because it is handles additionally
            for( int i=0; i < reorderedString.length(); i++ ) {
                // These widths are not added to res; the returned width covers only s.
                charWidth( reorderedString.charAt( i ) );
            }
        }
        return res;
    }

    /**
     *  {@inheritDoc}
     */
    @Override
    public boolean isFallback() {
        // A font counts as a fallback exactly when its encoded face is fixed pitch.
        return encodedFont.isFixedPitch();
    }
}
