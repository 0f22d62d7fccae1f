package com.inet.font.layout;

import com.inet.logging.LogManager;

import java.awt.Font;
import java.io.Serializable;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * FontLayout provides access to all physical and logical attributes of a font.
 * <p>
 * The methods are prepared for adjusting text to an existing layout.
 */
public abstract class FontLayout implements Serializable {

    private final int sizeTwips;

    private final String name;

    private final int style;

    private final int hash;

    private int extraLeading;

    private HashMap<Character, FontLayout> charToFontLayoutMap;

    private int italicIndent = -1;

    /**
     * Create a font layout.
     *
     * @param name is the font name
     * @param style is the style
     * @param sizeTwips is the size in twips
     */
    protected FontLayout( String name, int style, int sizeTwips ) {
        this.sizeTwips = sizeTwips;
        this.name = name;
        // Only the bold and italic bits are kept, so the flags, the hash and equals all ignore any
        // other style bits.
        this.style = style & 3;
        hash = hashCode( this.name, this.style, this.sizeTwips );
    }

    /**
     * Check a character if it is from a special unicode range requiring special rendering and handling.
     *
     * <pre>
     * Code point range 0x0590-0x0e7f: Hebrew, Arabic, Devanagari, Bengali, Gurmukhi, Gujarati, Oriya, Tamil,
     * Telugu, Kannada, Malayalam, Sinhala and Thai scripts.
     *
     * Code point range 0x202a-0x202e: The directional formatting characters LRE (U+202A), RLE (U+202B)
     * and PDF (U+202C), LRO (U+202D) and RLO (U+202E).
     * </pre>
     *
     * @param c character to check
     * @return true if the character requires special logic, otherwise false
     */
    protected static boolean requiresSpecialLayout( char c ) {
        // High surrogates are included so that characters outside the BMP are measured by
        // stringWidthSpecial.
        if( ( ( c >= 0x0590 ) && ( c < 0x0e80 ) ) || ( ( c >= 0x202a ) && ( c < 0x202f ) )
            || Character.isHighSurrogate( c ) ) {
            return true;
        }
        return false;
    }

    /**
     * Get the width of a string.
     *
     * @param s String
     * @return int width in twips
     */
    public int stringWidth( String s ) {
        int width = 0;
        int indexChar = 0;
        int length = s.length();
        while( indexChar < length ) {
            char c = s.charAt( indexChar );
            if( requiresSpecialLayout( c ) ) {
                // One special character anywhere sends the whole string to stringWidthSpecial, and
                // any width summed so far is discarded.
                return stringWidthSpecial( s );
            }
            int charWidth = charWidth( c );
            // A negative width means the glyph is unknown. It is skipped and logged rather than
            // subtracted from the total.
            if( charWidth >= 0 ) {
                width += charWidth;
            } else {
                LogManager.getApplicationLogger().warn( "symbol not found c=" + (int)c );
            }
            indexChar++;
        }
        return width;
    }

    /**
     * Get the width of a string.
     *
     * @param s String
     * @return int width in twips
     */
    public abstract int stringWidthSpecial( String s );

    /**
     * Get the width of a character.
     *
     * @param c char
     * @return int width in twips
     */
    public abstract int charWidth( int c );

    /**
     * Get the ascent of the font.
     *
     * @return int ascent in twips
     */
    public abstract int getAscent();

    /**
     * Get the descent of the font.
     *
     * @return int descent in twips
     */
    public abstract int getDescent();

    /**
     * Get the leading of the font.
     *
     * @return int leading in twips
     */
    public abstract int getLeading();

    /**
     * Get the index of the italic part of the characters.
     *
     * @return int width in twips
     */
    public int getItalicIndent() {
        // A value of -1 means not yet computed. An italic indent is ascent/20 rounded up, e.g. 190
        // gives 10, and it is cached from then on.
        if( italicIndent < 0 ) {
            italicIndent = ( style & Font.ITALIC ) > 0 ? (int)Math.ceil( getAscent() / 20. ) : 0;
        }
        return italicIndent;
    }

    /**
     * Set the index of the italic part of the characters.
     *
     * @param italicIndent int width in twips
     */
    protected void setItalicIndent( int italicIndent ) {
        this.italicIndent = italicIndent;
    }

    /**
     * Returns the name of the font.
     *
     * @return font name
     */
    public final String getName() {
        return name;
    }

    /**
     * Returns the size of the font in twips (this is not the size of a logical font).
     *
     * @return int size in twips
     */
    public final int getSizeTwips() {
        return sizeTwips;
    }

    /**
     * Returns the size of the font in points.
     *
     * @return int size in points
     */
    public final int getSizePoints() {
        // This floors twips to whole points, e.g. 230 twips gives 11.
        return (int)Math.floor( sizeTwips / 20. );
    }

    /**
     * Returns the style of the font (see java.awt.Font).
     *
     * @return int Font style
     * @see java.awt.Font#getStyle()
     */
    public final int getStyle() {
        return style;
    }

    /**
     * Check logical equality.
     *
     * @param fontName name of the logical font
     * @param fontStyle style of the logical font
     * @param fontSize size of the logical font
     * @return true, if this object describes the logical font
     */
    public final boolean equals( String fontName, int fontStyle, int fontSize ) {
        return sizeTwips == fontSize && style == fontStyle && name.equals( fontName );
    }

    /**
     * Check actual identity for usage in collections.
     *
     * @param obj the object to compare
     * @return true, if obj is an FontLayout, with exactly the same properties
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        } else if( obj instanceof FontLayout ) {
            FontLayout fl = (FontLayout)obj;
            return fl.sizeTwips == sizeTwips && fl.style == style && fl.name.equals( name );
        } else {
            return false;
        }
    }

    /**
     * Adjusted hash code for HashMap to identify identical logical fonts and sizes.
     *
     * @param fontName name of the font
     * @param fontStyle style of the font
     * @param fontSize size of the font
     * @return hash value
     */
    public static final int hashCode( String fontName, int fontStyle, int fontSize ) {
        // This must match the stored hash, so equal name, style and size give equal hashes, e.g.
        // when using a HashMap key lookup.
        return ( fontName.hashCode() * 31 + fontSize ) * 31 + ( fontStyle & 3 );
    }

    /**
     * Get a hash code for usage in collections.
     *
     * @return hash value
     */
    @Override
    public final int hashCode() {
        return hash;
    }

    /**
     * Get a java Font definition for this FontLayout.
     *
     * @return java font
     */
    public Font getJavaFont() {
        // The twips are converted at 15 per pixel and truncated, e.g. 200 twips gives 13.
        return new Font( name, style, sizeTwips / 15 );
    }

    /**
     * Return true if this is a symbol code page.
     *
     * @return the result
     */
    public boolean isSymbolCodePage() {
        return false;
    }

    /**
     * Sets the extra leading.
     *
     * @param extraLeading the extra leading in twips
     * @see #getLeading()
     */
    public void setExtraLeading( int extraLeading ) {
        this.extraLeading = extraLeading;
    }

    /**
     * Returns the extra leading.
     *
     * @return the extra leading in twips
     * @see #getLeading()
     */
    public int getExtraLeading() {
        return extraLeading;
    }

    /**
     * Checks if the char can be displayed by this font.
     * <p>
     * If this method returns false for a string try to split the string at this character.
     *
     * @param c the char to test
     * @return true or false
     */
    public boolean canDisplay( char c ) {
        return true;
    }

    /**
     * Returns the char to font map.
     *
     * @return the char to font map or null if multi lingual is not enabled for this font.
     */
    public HashMap<Character, FontLayout> getCharToFontLayoutMap() {
        return charToFontLayoutMap;
    }

    /**
     * Returns the current font layout if it is no white label font.
     *
     * @return the this font layout if it is no white label font or the delegate font can be obtained
     */
    @Nonnull
    public FontLayout unwrap() {
        return this;
    }
}
