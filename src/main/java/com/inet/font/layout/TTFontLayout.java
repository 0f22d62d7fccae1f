package com.inet.font.layout;

import com.inet.font.CharMetricsProvider;
import com.inet.font.truetype.InstalledFontTT;
import com.inet.shared.bidi.BidiString;

/**
 * This class contains the layout information for TrueType or OpenType font.
 *
 * @see FontLayout
 */
public class TTFontLayout extends FontLayout implements CharMetricsProvider {

    private final InstalledFontTT installedFont;

    private final int ascent;

    private final int descent;

    private final int leading;

    /**
     * Creates a FontLayout, without any associated java.awt.Font object
     *
     * @param installedFont the installed font
     * @param name the font name
     * @param style the NativeStyle
     * @param sizeTwips the font size in a mapping mode of 1:15
     * @see FontLayout#FontLayout(java.lang.String, int, int)
     */
    public TTFontLayout( InstalledFontTT installedFont, String name, int style, int sizeTwips ) {
        super( name, style, sizeTwips );
        this.installedFont = installedFont;
        // Font units are per 1000 em; ascent 900 at 240 twips gives 216, rounded half up by the
        // +500.
        int ascent = ( installedFont.getAscent() * sizeTwips + 500 ) / 1000;
        // descend is negativ, we want it as positive number
        int descent = ( Math.abs( installedFont.getDescent() ) * sizeTwips + 500 ) / 1000;
        int leading = ( installedFont.getLineGap() * sizeTwips + 500 ) / 1000;

        this.ascent = ascent;
        this.descent = descent;
        this.leading = leading;
        double italic = installedFont.getTTFont().getItalicData();
        // The italic angle is negative for a forward slant; it is turned into radians before use,
        // unlike the Java layout, which uses its angle as is.
        if( italic < 0 ) {
            int italicIndent = (int)Math.ceil( ( ascent * Math.toRadians( -italic ) ) / 2.0 );
            setItalicIndent( italicIndent );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int charWidth( int code ) {
        // getCharWidth returns the width scaled by 1000, so this rounds it back to whole units.
        return ( installedFont.getCharWidth( code, getSizeTwips(), getStyle() ) + 500 ) / 1000;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getAscent() {
        return ascent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getDescent() {
        return descent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getLeading() {
        return leading;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int stringWidthSpecial( String text ) {
        // Runs are reordered into visual order before measuring; the total must not change, but
        // surrogates stay paired.
        text = BidiString.reorder( text );
        int width = 0;
        int len = text.length();
        for( int i = 0; i < len; i++ ) {
            char ch = text.charAt( i );
            // A high surrogate as the last char has no partner and is measured alone.
            if( Character.isHighSurrogate( ch ) && i < len - 1 ) {
                // support UTF-16 surrogates
                i++;
                width += charWidth( Character.toCodePoint( ch, text.charAt( i ) ) );
            } else {
                width += charWidth( ch );
            }
        }
        return width;
    }

    /**
     * Test if the font is embedded in the document
     *
     * @return true if the font is embedded in the document
     */
    public boolean isEmbedded() {
        return installedFont.isEmbedded();
    }

    /**
     * @return the installed font
     */
    public InstalledFontTT getInstalledFontTT() {
        return installedFont;
    }

    /**
     * This implements the CharMetricsProvider
     */
    @Override
    public boolean canDisplay( char ch ) {
        return installedFont.canDisplay( ch );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        }
        if( obj instanceof TTFontLayout ) {
            TTFontLayout compare = (TTFontLayout)obj;
            return compare.getSizeTwips() == this.getSizeTwips() && compare.getStyle() == this.getStyle()
                && compare.getName().equals( this.getName() ) && compare.installedFont.equals( installedFont );
        }
        return false;
    }

    @Override
    public boolean isSymbolCodePage() {
        return installedFont.isSymbolCodePage();
    }

    public int getNativeStyle() {
        return installedFont.getNativeStyle();
    }

    public int registerCharactersAndCalculateWidth( String text, boolean glyphsUP ) {
        text = BidiString.reorder( text );
        int width = 0;
        for( int cp = 0; cp < text.length(); cp++ ) {
            // Measures each UTF-16 unit alone, so surrogate pairs are not combined as they are in
            // stringWidthSpecial; glyphsUP is not used.
            width += charWidth( text.charAt( cp ) );
        }
        return width;
    }

    public TTFontLayout scaleFontLayout( int sizeTwips ) {
        return new TTFontLayout( getInstalledFontTT(), getName(), getStyle(), sizeTwips );
    }

    @Override
    public int getWidth( char ch ) {
        // Width at 20 twips with style 0, whatever this layout's own size and style.
        return installedFont.getCharWidth( ch, 20, 0 );
    }
}
