/*
 * Measures text for layout with a java.awt.Font and reports metrics 15 times the font's pixel
 * metrics, in the same units as sizeTwips. The constructor reads ascent, descent and leading once
 * and derives an italic indent. charWidth measures single characters, sends EUDC-capable codes to
 * EudcFontHandler and caches each result; getWidth and getWidthsStream rescale those widths to
 * thousandths of the font size. stringWidthSpecial measures whole strings with TextLayout instead.
 * The font field is transient, so measuring methods go through getFont, which rebuilds it when it
 * is missing.
 */
package com.inet.font.layout;

import com.inet.font.CharMetricsProvider;
import com.inet.font.EudcFontHandler;
import com.inet.font.FontPool;
import com.inet.lib.list.CharIntMapCE;
import com.inet.shared.utils.MemoryStream;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;

/**
 * The LayoutManager support methods to measure text on the client.
 */
public class JavaFontLayout extends FontLayout implements CharMetricsProvider {

    /**
     * Identity transform, no antialiasing, fractional metrics on, so widths are not rounded to
     * whole pixels; the integer context below differs only in that flag.
     */
    private static final FontRenderContext fractionalRenderContext = new FontRenderContext( null, false, true );

    private static final FontRenderContext integerRenderContext = new FontRenderContext( null, false, false );

    /**
     * Picks between the two shared render contexts in getRenderContext, so the same font can be
     * measured either way.
     */
    private final boolean isFractional;

    /**
     * Caches charWidth results per character; -1 is the empty value given at construction, which
     * charWidth tests for.
     */
    private final CharIntMapCE widthCache;

    /**
     * One-element scratch array reused by charWidth so each measurement does not allocate a new
     * array.
     */
    private final char[] charBuffer;

    /**
     * Transient, so it is null after deserialization until getFont builds a new Font from name,
     * style and point size.
     */
    private transient Font font;

    private final int ascent;

    private final int descent;

    private final int leading;

    private boolean symbolCodePage;

    /**
     * Stays 0 for non-symbol fonts, which makes the OR in charWidth leave the code unchanged.
     */
    private int symbolCharBase;

    private static final int START_OF_SYMBOLIC_CHAR_INTERVAL = 0xf000;

    /**
     * @param font
     * @param name
     * @param sizeTwips
     * @see FontLayout#FontLayout(java.lang.String, int, int)
     */
    public JavaFontLayout( Font font, String name, int sizeTwips ) {
        this( font, name, sizeTwips, true );
    }

    /**
     * @param font
     * @param name
     * @param sizeTwips
     * @see FontLayout#FontLayout(java.lang.String, int, int)
     */
    public JavaFontLayout( Font font, String name, int sizeTwips, boolean fractional ) {
        super( name, font.getStyle(), sizeTwips );
        widthCache = new CharIntMapCE( 63, -1 );
        charBuffer = new char[1];
        this.font = font;
        FontMetrics fontMetrics = FontPool.getFontMetrics( font );
        // FontMetrics returns whole pixels; multiplying by 15 puts them in the same units as
        // sizeTwips and charWidth, e.g. a 12 pixel ascent becomes 180.
        descent = fontMetrics.getDescent() * 15;
        leading = fontMetrics.getLeading() * 15;
        ascent = fontMetrics.getAscent() * 15;
        symbolCodePage = isSymbolFont( name );
        if( symbolCodePage ) {
            symbolCharBase = START_OF_SYMBOLIC_CHAR_INTERVAL;
        }
        isFractional = fractional;
        float italic = font.getItalicAngle();
        if( italic > 0 ) {
            // Half the ascent times the angle, rounded up: ascent 180 and angle 0.2 give
            // ceil(18.0) = 18.
            int italicIndent = (int)Math.ceil( ( (float)ascent * italic ) / 2.0F );
            // Adds the inherited indent only when the style includes ITALIC and a plain-derived
            // font keeps the same angle.
            if( ( getStyle() & Font.ITALIC ) > 0 && italic == font.deriveFont( Font.PLAIN ).getItalicAngle() ) {
                italicIndent += getItalicIndent();
            }
            setItalicIndent( italicIndent );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int charWidth( int code ) {
        // -1 marks a width that is not cached yet
        int charWidth = widthCache.get( code );
        if( charWidth == -1 ) {
            if( EudcFontHandler.hasEudcFont() && EudcFontHandler.canBeDisplyedByEUDC( code ) ) {
                charWidth = EudcFontHandler.getCharWidth( code, getSizeTwips() );
            } else {
                // For symbol fonts the code is moved into the 0xF000 block, e.g. 0x41 is measured
                // as 0xF041.
                charBuffer[0] = (char)( code | symbolCharBase );
                // Bounds width is scaled by 15 and rounded to the nearest integer: 7.3 becomes
                // 109.5 + 0.5, truncated to 110.
                charWidth = (int)( getFont().getStringBounds( charBuffer, 0, 1, getRenderContext() ).getWidth() * 15 + 0.5 );
            }
            widthCache.put( (char)code, charWidth );
        }
        return charWidth;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getWidth( char ch ) {
        // Converts to thousandths of the font size: width 110 at sizeTwips 200 gives 110 * 1000 /
        // 200 = 550.
        return charWidth( ch ) * 1000 / getSizeTwips();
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
        int extraLeading = getExtraLeading();
        if( extraLeading != 0 ) {
            // Extra leading is a percentage of the line height: leading 30, ascent 180, descent 45
            // and 10 percent give 30 + 225 * 10 / 100 = 52.
            return leading + ( ascent + descent ) * extraLeading / 100;
        }
        return leading;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString() {
        return super.toString() + ";" + getFont() + ";" + widthCache;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int stringWidthSpecial( String text ) {
        // TextLayout rejects empty strings, so null and empty text return 0 before it is built.
        if( text == null || text.length() == 0 ) {
            return 0;
        }
        // Measures the whole string in one layout, so the advance can differ from the sum of
        // charWidth values.
        return (int)( new TextLayout( text, getFont(), getRenderContext() ).getAdvance() * 15 + 0.5f );
    }

    private FontRenderContext getRenderContext() {
        return isFractional ? fractionalRenderContext : integerRenderContext;
    }

    /**
     * @return get a static FontRenderContext
     */
    public static FontRenderContext getFontRenderContext() {
        // Static and always fractional, whatever the fractional flag of any instance.
        return fractionalRenderContext;
    }

    /**
     * @return the mutable font, do not change this
     */
    public Font getFont() {
        if( font == null ) {
            font = new Font( getName(), getStyle(), getSizePoints() );
        }
        return font;
    }

    /**
     * @return List of character widths for the Adobe widths array
     */
    public MemoryStream getWidthsStream() {
        int sizeTwips = getSizeTwips();
        MemoryStream memoryStream = new MemoryStream();
        boolean lineBreak = false;
        int code = 32;
        int index = 0;
        // Writes 224 widths for codes 32 to 255, each after a space; lineBreak turns true after 15
        // values, so every 16th value is followed by a newline.
        while( code <= 255 ) {
            int width = ( charWidth( code ) * 1000 / sizeTwips );
            // Negative widths are written as 0.
            if( width < 0 ) {
                width = 0;
            }
            memoryStream.write( 32 );
            memoryStream.writeIntAsString( width );
            if( lineBreak ) {
                index = 0;
                memoryStream.write( '\n' );
            } else {
                index++;
            }
            lineBreak = index == 15;
            code++;
        }
        return memoryStream;
    }

    private static boolean isSymbolFont( String name ) {
        // Case-insensitive match against a fixed list of symbol font names, some exact and some by
        // prefix.
        return name.toLowerCase().equals( "webdings" ) //
            || name.toLowerCase().startsWith( "wingdings" ) //
            || name.toLowerCase().equals( "symbol" ) //
            || name.toLowerCase().startsWith( "bookshelf symbol" );
    }

    @Override
    public boolean isSymbolCodePage() {
        return symbolCodePage;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean canDisplay( char ch ) {
        // Uses getFont, so a deserialized layout rebuilds its font before checking.
        if( getFont().canDisplay( ch ) ) {
            return true;
        }
        if( EudcFontHandler.hasEudcFont() && EudcFontHandler.canBeDisplyedByEUDC( ch ) ) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        }
        if( obj instanceof JavaFontLayout ) {
            JavaFontLayout compare = (JavaFontLayout)obj;
            // Equality uses size, style and name only; cached widths and the fractional flag are
            // not compared.
            return compare.getSizeTwips() == this.getSizeTwips() && compare.getStyle() == this.getStyle()
                && compare.getName().equals( this.getName() );
        }
        return false;
    }

}
