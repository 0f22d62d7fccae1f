package com.inet.report.layout;

import com.inet.report.config.font.truetype.InstalledFontTT;

/**
 * Font layout for TrueType fonts.
 */
public class TTFontLayout extends FontLayout {

    private final int ascent;
    private final int descent;
    private final int leading;

    /** InstalledFontTT as the source font for this layout */
    private final InstalledFontTT subFontTT;

    public TTFontLayout( InstalledFontTT subFontTT, String name, int style, int size ) {
        super(name, style, size);
        this.subFontTT = subFontTT;
        // Font metrics are in units of 1/1000 of the size, and adding 500 before the integer
        // division rounds half up; with ascent 905 and size 240 this gives (217200 + 500) / 1000 =
        // 217.
        ascent = ( this.subFontTT.getAscent()*size + 500 ) / 1000;
        // The descent is stored as a positive distance, so a font that reports it as negative
        // still yields a value below the baseline.
        descent = ( Math.abs( this.subFontTT.getDescent() )*size + 500 ) / 1000;
        leading = ( this.subFontTT.getLineGap()*size + 500 ) / 1000;
    }

    /**
     * If a unicode char is to be painted, the width is dependent from size.
     * For this case overrule this method to specify it.
     *
     * @param letter unicode character to be painted
     * @return The width of this character in twips
     */
    @Override
    public int charWidth( char letter ) {
        // The width for the size in twips comes back scaled by 1000 and is rounded half up here,
        // so summing over a string can differ from measuring it in one go.
        return ( subFontTT.getCharWidth( letter, getSizeTwips() ) + 500 )/1000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public int getAscent() {
        return ascent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public int getDescent() {
        return descent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    final public int getLeading() {
        return leading;
    }

    /**
     * @return <code>true</code> if the font behind this layout supports embedding.
     */
    public boolean isEmbedded() {
        return subFontTT.isEmbedded();
    }

    /**
     * Returns the source font for this layout.
     * @return The source font for this layout.
     */
    public InstalledFontTT getInstalledFontTT() {
        return subFontTT;
    }

    @Override
    public boolean canDisplay( char ch ) {
        return subFontTT.canDisplay(ch);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }

        if( o instanceof TTFontLayout ) {
            TTFontLayout tFontLayout = (TTFontLayout)o;
            // Two layouts are equal only if they share the same InstalledFontTT instance, compared
            // by reference, and also match in size, style and name.
            return tFontLayout.getSizeTwips() == getSizeTwips() && tFontLayout.getStyle() == getStyle()
                && tFontLayout.getName().equals( getName() ) && tFontLayout.subFontTT == subFontTT;
        }
        return false;
    }

    /**
     * In TrueType, there is the concept of symbolic fonts, that is, not Unicode interpretable fonts like
     * Wingdings. This flag indicates if the font behind this layout is a symbolic font.
     * 
     * @return <code>true</code> if the font behind this layout is a symbolic font
     */
    @Override
    public boolean isSymbolCodePage() {
        return subFontTT.isSymbolCodePage();
    }

    /**
     * Returns the native style of the font behind this layout.
     * @return the native style
     */
    public int getNativeStyle() {
        return subFontTT.getNativeStyle();
    }

    /**
     * Calculate the width of the given String.
     *
     * @param text the string to read
     * @param checkCharValidity passed on to the bidi ordering of right-to-left text
     * @return the width of the string
     */
    int registerCharactersAndCalculateWidth( String text, boolean checkCharValidity ) {
        // Arabic and Hebrew Letters
        StringBuffer specialString = null;
        // Right-to-left text is reordered first so that widths are taken over the visual order.
        if( BidiString.hasRightToLeftChars( text ) ) {
            specialString = new StringBuffer();
            text = BidiString.getOrderedString( text, specialString, checkCharValidity );
        }

        // width
        int width = 0;
        for( int i = 0; i < text.length(); i++ ) {
            width += charWidth( text.charAt( i ) );
        }
        if( specialString != null ) {
            for( int i = 0; i < specialString.length(); i++ ) {
                // The widths of these extra characters are not added; the call exists only for the
                // side effect charWidth may have, such as registering the character with the font.
                charWidth( specialString.charAt( i ) );
            }
        }
        return width;
    }

    @Override
    public int stringWidthSpecial( String text ) {
        // Arabic and Hebrew Letters
        StringBuffer specialString = null;
        if( BidiString.hasRightToLeftChars( text ) ) {
            specialString = new StringBuffer();
            // Matches registerCharactersAndCalculateWidth with character validity checking always
            // turned on.
            text = BidiString.getOrderedString( text, specialString, true );
        }

        // width
        int width = 0;
        for( int i = 0; i < text.length(); i++ ) {
            width += charWidth( text.charAt( i ) );
        }
        if( specialString != null ) {
            for( int i = 0; i < specialString.length(); i++ ) {
                charWidth( specialString.charAt( i ) );
            }
        }
        return width;
    }
}
