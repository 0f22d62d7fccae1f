package com.inet.report.layout;

import com.inet.lib.list.CharIntMapCE;
import com.inet.report.config.font.CharMetricsProvider;
import com.inet.report.config.font.EudcFontHandler;
import com.inet.report.config.font.FontPool;
import com.inet.report.util.MemoryStream;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;

/**
 * Font layout based on a java font. The metrics are taken from the FontPool and the
 * character widths are cached.
 */
public class JavaFontLayout extends FontLayout implements CharMetricsProvider {

    /**
     * Measuring context with fractional metrics on and antialiasing off; also returned by
     * getFontRenderContext, so all fractional layouts measure alike.
     */
    private static final FontRenderContext FRC_FRACTIONAL = new FontRenderContext( null, false, true );

    /**
     * Integer-metrics context, used when the layout is built with fractionalUse false; widths then
     * come in whole pixels before scaling.
     */
    private static final FontRenderContext FRC_INTEGER = new FontRenderContext( null, false, false);

    private final FontRenderContext fontRenderContext;

    private final Font font;
    //needed for renderer!

    private final int ascent, descent, leading;

    private boolean symbolicFont;

    private int startOfCharInterval;

    private final static int START_OF_SYMBOLIC_CHAR_INTERVAL = 0xF000;

    //initialize with -1 to indicate a not set value
    private final CharIntMapCE metricsMap = new CharIntMapCE( 63, -1 );
    private final char[] charPuffer = new char[1];

    /**
     * Creates a JavaFontLayout with fractional metrics.
     *
     * @param f         font to cache
     * @param charSet   the name used for the layout
     * @param sizeTwips the size
     */
    public JavaFontLayout( Font f, String charSet, int sizeTwips ) {
        this( f, charSet, sizeTwips, true );
    }

    /**
     * Creates a JavaFontLayout
     *
     * @param f             font to cache
     * @param charSet       the name used for the layout
     * @param sizeTwips     the size
     * @param fractionalUse true to measure with fractional metrics, false to measure with integer metrics
     */
    public JavaFontLayout( Font f, String charSet, int sizeTwips, boolean fractionalUse ) {
        super( charSet, f.getStyle(), sizeTwips );
        font = f;
        FontMetrics fontMetrics = FontPool.getFontMetrics( font );
        // Font metrics are in points; multiplying by 15 gives the twips that all getters return,
        // e.g. a descent of 3 becomes 45.
        descent = fontMetrics.getDescent() * 15;
        leading = fontMetrics.getLeading() * 15;
        ascent = fontMetrics.getAscent() * 15;
        // For symbol charsets the character code is OR'ed with 0xF000 before measuring, since
        // these fonts place their glyphs in that range.
        symbolicFont = isSymbolicFont( charSet );
        if( symbolicFont ) {
            startOfCharInterval = START_OF_SYMBOLIC_CHAR_INTERVAL;
        }

        if( fractionalUse ) {
            fontRenderContext = FRC_FRACTIONAL;
        } else {
            fontRenderContext = FRC_INTEGER;
        }
    }

    /**
     * Returns the width of the given character for the rendered font. Width in
     * twips not points.
     *
     * @param ch the char code
     * @return the width of the given character in twips.
     */
    @Override
    public final int charWidth( char ch ) {
        //get the current saved char width
        int cw = metricsMap.get( ch );

        //if the current char width is not set we need to set it
        if( cw == -1 ) {
            // EUDC widths take precedence over the font's own glyph whenever an EUDC font can show
            // the character.
            if( EudcFontHandler.hasEudcFont() && EudcFontHandler.canBeDisplyedByEUDC( ch ) ) {
                cw = EudcFontHandler.getCharWidth( ch, getSizeTwips() );
            } else {
                // With startOfCharInterval 0 the OR leaves ch unchanged; for symbolic fonts 'A'
                // (0x41) is measured as 0xF041.
                charPuffer[0] = (char)(ch | startOfCharInterval); // symbolic fonts are measured in the 0xF000 range
                // Point width times 15, rounded half up: 6.4 points gives 96.5, stored as 96.
                cw = (int)(0.5d + font.getStringBounds( charPuffer, 0, 1, fontRenderContext ).getWidth() * 15d);
            }
            // The width is cached per char, so later calls skip measuring; -1 in the map marks an
            // unset entry.
            metricsMap.put( ch, cw );
        }
        return cw;
    }

    @Override
    public int getWidth( char ch ) {
        int sizeTwips = getSizeTwips();
        // Converts twips to thousandths of the font size, e.g. 120 twips at a 240-twip size gives
        // 500. A size of zero throws ArithmeticException.
        return charWidth( ch ) * 1000 / sizeTwips;
    }

    @Override
    public final int getAscent() {
        return ascent;
    }

    @Override
    public final int getDescent() {
        return descent;
    }

    @Override
    public final int getLeading() {
        int extraLeading = getExtraLeading();
        if( extraLeading != 0 ) {
            // Extra leading is a percentage of the line height: ascent 180, descent 45, extra 20
            // adds 45 twips.
            return leading + ( ( ascent + descent ) * extraLeading ) / 100;
        }
        return leading;
    }

    @Override
    public String toString() {
        return super.toString() + ';' + font + ';' + metricsMap;
    }

    @Override
    public int stringWidthSpecial( String text ) {
        if( text == null || text.length() == 0 ) {
            return 0;
        }

        // This loop leaves no result; the width below is always taken from the full text.
        for( int i = 0; i < text.length(); i++ ) {
            char c = text.charAt( i );
            if( c == 0x20 ) {
                break;
            }
        }

        // TextLayout measures the whole string, including kerning and ligatures, instead of adding
        // up per-char widths; the result is in twips.
        return (int)(0.5f + 15f * new TextLayout( text, font, fontRenderContext ).getAdvance());
    }

    /**
     * Returns the fractional FontRenderContext used by JavaFontLayout.
     */
    public static FontRenderContext getFontRenderContext() {
        return FRC_FRACTIONAL;
    }

    /**
     * Returns the font of this layout.
     */
    public Font getFont() {
        return font;
    }

    public MemoryStream getWidthsStream() {
        int sizeTwips = getSizeTwips();

        MemoryStream ms = new MemoryStream();

        // Covers the 224 codes 0x20 to 0xFF, written 16 per line, each with a leading space.
        for( int column = 0, i = 0; i <= 223; i++ ) {
            int value = this.charWidth( (char)( 0x20 + i ) ) * 1000 / sizeTwips;
            // Negative widths are written as 0.
            if( value < 0 ) {
                value = 0;
            }
            ms.write( ' ' );
            ms.writeIntAsString( value );
            if( column == 15 ) {
                column = 0;
                ms.write( '\n' );
            } else {
                column++;
            }
        }

        return ms;
    }

    /**
     * Checks if the given charSet represents a symbolic font.
     */
    private static boolean isSymbolicFont( String charSet ) {
        // Matching ignores case; a null charSet throws NullPointerException.
        return charSet.toLowerCase().equals( "webdings" ) || charSet.toLowerCase().startsWith( "wingdings" ) || charSet
            .toLowerCase().equals( "symbol" ) || charSet.toLowerCase().startsWith( "bookshelf symbol" );
    }

    @Override
    public boolean isSymbolCodePage() {
        return symbolicFont;
    }

    @Override
    public boolean equals( Object obj ) {
        if( obj == this ) {
            return true;
        }
        if( obj instanceof JavaFontLayout ) {
            JavaFontLayout f = (JavaFontLayout)obj;
            // Equality uses only size, style and name; the font and cached widths are not
            // compared. hashCode is not overridden here.
            return f.getSizeTwips() == getSizeTwips() && f.getStyle() == getStyle() && f.getName().equals( getName() );
        }
        return false;
    }
}
