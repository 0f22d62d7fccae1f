package com.inet.font.layout;

import com.inet.logging.LogManager;

import java.awt.Font;
import java.io.Serializable;

import javax.annotation.Nonnull;

/**
 * Base class of the font layouts which measure text.
 */
public abstract class AbstractFontLayout implements Serializable {

    private final int size; // this is twips

    private final String name; // the name of the fontFamily

    private final int style; // the style of the font

    private final int hash; // precalculated hash

    private int leadingPercent;

    private int italicSkew = -1;

    protected AbstractFontLayout( String name, int style, int size2 )
    {
        this.size = size2;
        this.name = name;
        // Only the italic and bold bits are kept, so other flags never affect equals or hashCode.
        this.style = style & (Font.ITALIC | Font.BOLD);
        // The hash is computed once here; name, style and size are final so it cannot go stale.
        this.hash = computeHash( this.name, this.style, this.size );
    }

    protected static boolean needsComplexLayout(char ch) {
        // Hebrew through Thai ranges, bidi embedding controls and surrogate pairs need shaping, so
        // their width cannot be summed per char.
        if( ch >= '\u0590' && ch < '\u0e80') {
            return true;
        }
        if( ch >= '\u202a' && ch < '\u202f') {
            return true;
        }
        if (Character.isHighSurrogate( ch )) {
            return true;
        }
        return false;
    }

    public int stringWidth( String text ) {
        int len = text.length();
        int width = 0;
        char ch;
        int w;
        for(int i=0;i<len;i++) {
            ch = text.charAt( i );
            if(needsComplexLayout( ch )) {
                // One such char sends the whole text, including chars already summed, to
                // textWidth.
                return textWidth( text );
            }
            w = charWidth( ch );
            // Negative widths signal an unknown glyph; they are logged and add nothing.
            if(w >= 0) {
                width += w;
            } else {
                LogManager.getApplicationLogger().warn( "symbol not found c="+(int)ch );
            }
        }
        return width;
    }

    /**
     * Measure a string object using the specified font.
     * @param text - text string to be measured
     */
    public abstract int textWidth( String text );

    /**
     * Measure a single character using the specified font.
     * To determine the real height, use the ascent and descent and add it together.
     * @param c - char to be measured
     */
    public abstract int charWidth( int c );

    /**
     * Measure a the font.
     * @return the ascent value
     */
    public abstract int getAscent();

    /**
     * Measure a the font.
     * @return the descent value
     */
    public abstract int getDescent();

    /**
     * Measure a the font.
     * @return the leading value
     */
    public abstract int getLeading();

    /**
     * Get the skew for italic fonts in TWIPS.
     * @return skew value in TWIPS
     */
    public int getItalicSkew() {
        // A negative value means not yet computed; 0 is cached for non-italic fonts.
        if(italicSkew < 0) {
            // Italic skew defaults to one twentieth of the ascent rounded up, e.g. ascent 200
            // gives 10.
            italicSkew = (style & Font.ITALIC) > 0 ? (int)Math.ceil( getAscent() / 20.0 ) : 0;
        }
        return italicSkew;
    }

    /**
     * Set the skew for italic fonts in TWIPS.
     * @param skew
     */
    protected void setItalicSkew( int skew ) {
        this.italicSkew = skew;
    }

    /**
     * Get the name of the font. Name can be a real font family or a font alias.
     * @return the name of the font
     */
    public final String getName()
    {
        return name;
    }

    /**
     * get the size of the font. The font is in twips.
     * @return size of the font in TWIPS
     */
    public final int getSize()
    {
        return size;
    }

    /**
     * Get the size of the font in points.
     * @return size of font in points
     */
    public final int getPointSize()
    {
        // Twips to points: size 250 gives 12.
        return (int)Math.floor( size / 20.0 );
    }

    /**
     * get the style of the font.
     * @return the style of the font
     */
    public final int getStyle()
    {
        return style;
    }


    /**
     * test if given data are equal
     * @param name the font name
     * @param style font style
     * @param size the size in TWIPS
     * @return true for equals
     */
    public final boolean matches( String name, int style, int size )
    {
        return (this.size == size && this.style == style && this.name.equals( name ));
    }

    /**
     * test if given object are equal
     * @param obj other object
     * @return true if this and other are equal
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true;
        }
        else if( obj instanceof AbstractFontLayout )
        {
            AbstractFontLayout fi = (AbstractFontLayout)obj;
            // Subclasses with different classes but equal name, style and size compare equal here.
            return (fi.size == size && fi.style == style && fi.name.equals( name ));
        }
        else
        {
            return false;
        }
    }

    public static final int computeHash( String name, int style, int pixelsize )
    {
        // Same formula as the constructor, so an external lookup key equals the layout's hashCode
        // for equal name, style and size.
        return ((name.hashCode() * 31) + pixelsize) * 31 + (style & (Font.ITALIC | Font.BOLD));
    }

    /**
     * a fast unique hash number
     * @return hash value
     */
    @Override
    public final int hashCode()
    {
        return hash;
    }

    /**
     * convert this layout into a Java AWT Font object.
     * @return a new AWT font
     */
    public Font toAwtFont() {
        // Divides twips by 15, the factor used throughout for twips per pixel; 240 twips give a 16
        // size font.
        return new Font(name, style, size/15);
    }

    /**
     * test if the font is symbolic
     *
     * @return true for symbolic
     */
    public boolean isSymbolic()
    {
        return false;
    }

    public void setLeadingPercent( int percent )
    {
        this.leadingPercent = percent;
    }

    /**
     * get the leading percent to apply on the leading from the font
     * @return leading percent
     */
    public int getLeadingPercent()
    {
        return leadingPercent;
    }

    /**
     * Test if the char can be displayed with this layout.
     * @param c character
     * @return true
     */
    public boolean canDisplay(char c) {
        return true;
    }

    /**
     * Resolve this type to an implementation for serialization.
     *
     * @return this by default.
     */
    @Nonnull
    public AbstractFontLayout resolve() {
        return this;
    }
}
