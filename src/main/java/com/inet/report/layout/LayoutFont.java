package com.inet.report.layout;

import com.inet.report.BaseUtils;

import java.awt.Font;
import java.util.HashMap;

/**
 * Base class for fonts that get used in the Layouter
 * 
 */
public abstract class LayoutFont {

    private final int size;

    private final String name;

    private final int style;

    private final int hash;

    private int layoutIndex;

    protected LayoutFont( String name, int style, int size ) {
        this.size = size;
        this.name = name;
        // Only the bold and italic bits are kept, so underlined and plain fonts with the same name
        // and size count as equal.
        this.style = (style & 0x3); // clear all special styling flags (only bold and italic can be represented by java
        // core)
        hash = computeHash( this.name, this.style, this.size );
    }

    /**
     * Covers Hebrew up to Lao, plus the bidi control marks from U+202A to U+202E.
     */
    protected static boolean isBidiChar( char ch ) {
        return ch >= 0x590 && ch < 0xe80 || ( ( ch >= 0x202a && ch < 0x202f ) );
    }

    /**
     * @param text the text to be measured
     * @return the width
     */
    public int stringWidth( String text ) {
        int ret = 0;
        int size = text.length();
        for( int i = 0; i < size; i++ ) {
            char ch = text.charAt( i );
            // One bidi character makes the whole text be measured as a string, because adding up
            // character widths would be wrong once text is reordered.
            if( isBidiChar( ch ) ) {
                return measureString( text );
            }
            int width = charWidth( ch );
            // A negative width means the glyph is missing; it adds nothing and only logs a
            // warning.
            if( width >= 0 ) {
                ret += width;
            } else {
                BaseUtils.warning( "symbol not found c=" + (int)ch );
            }
        }
        return ret;
    }

    /**
     * Measures the width of the whole string.
     * 
     * @param str the string to measure
     * @return the width
     */
    public abstract int measureString( String str );

    /**
     * @param ch A character
     * @return the width of <code>ch</code>
     */
    public abstract int charWidth( char ch );

    /**
     * @return the ascent
     */
    public abstract int getAscent();

    /**
     * @return the descent
     */
    public abstract int getDescent();

    /**
     * @return the leading
     */
    public abstract int getLeading();

    /**
     * @return font name
     */
    public final String getName() {
        return name;
    }

    /**
     * @see Font#getSize()
     * 
     * @return the size (in twips)
     */
    public final int getSize() {
        return size;
    }

    /**
     * @see Font#getSize()
     * 
     * @return the font size in pt.
     */
    public final int getPointSize() {
        // Twips to points, rounded down: 250 twips give 12 pt.
        return (int)Math.floor( size / 20d );
    }

    /**
     * @see Font#getStyle()
     * 
     * @return style
     */
    public final int getStyle() {
        return style;
    }

    /**
     * @param name
     * @param style
     * @param size
     * @return <code>true</code> if it's the same font
     */
    public final boolean matches( String name, int style, int size ) {
        return this.size == size && this.style == style && this.name.equals( name );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        }
        if( obj instanceof LayoutFont ) {
            LayoutFont other = (LayoutFont)obj;
            // optimized to access members directly
            return other.size == size && other.style == style && other.name.equals( name );
        }
        return false;
    }

    /**
     * @param name name of the font
     * @param style style of the font
     * @param size size of the font
     * @return hash
     */
    public static final int computeHash( String name, int style, int size ) {
        // The hash is computed once in the constructor, which is fine because all three fields are
        // final.
        return size ^ style ^ name.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    public final int hashCode() {
        return hash;
    }

    /**
     * @return the AWT font
     */
    public Font toAwtFont() {
        // Integer division truncates the size, the same as getPointSize.
        return new Font( name, style, size / 20 );
    }

    /**
     * @return <code>true</code> if layouting of the chunks is necessary
     */
    public boolean isComplex() {
        return false;
    }

    public void setLayoutIndex( int layoutIndex ) {
        this.layoutIndex = layoutIndex;
    }

    public int getLayoutIndex() {
        return layoutIndex;
    }

    /**
     * @param ch
     * @return <code>true</code> if this font supports the character
     */
    public boolean canDisplay( char ch ) {
        return true;
    }

    /**
     * @return fallback fonts
     */
    public HashMap<Character, LayoutFont> getFallbackFonts() {
        return null;
    }

    /**
     * set the fallbackFonts
     * 
     * @param fallbackFonts1
     */
    public void setFallbackFonts( HashMap<Character, LayoutFont> fallbackFonts1 ) {
    }

}
