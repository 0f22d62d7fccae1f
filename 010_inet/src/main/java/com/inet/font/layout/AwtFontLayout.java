package com.inet.font.layout;

import com.inet.font.EudcFontSupport;
import com.inet.font.FontManager;
import com.inet.font.GlyphIndexMapper;
import com.inet.lib.list.CharIntMapCE;
import com.inet.shared.utils.MemoryStream;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;

/**
 * Encapsulates metrics for a single AWT font.
 */
public class AwtFontLayout extends LayoutFont implements GlyphIndexMapper
{

    // render context with fractional metrics
    private static final FontRenderContext fractionalRenderContext = new FontRenderContext( null, false, true );
    // render context without fractional metrics
    private static final FontRenderContext integerRenderContext = new FontRenderContext( null, false, false );

    private final FontRenderContext renderContext;
    private final Font font; // the AWT font itself
    private final int ascent;
    private final int descent;
    private final int leading;
    private boolean symbolicFont;
    private int symbolMask;
    /**
     * Per-character widths in layout units. The value -1 marks a character that has not been
     * measured yet.
     */
    private final CharIntMapCE widthCache = new CharIntMapCE( 63, -1 );
    /**
     * Reused by charWidth so no array is allocated for each measured character.
     */
    private final char[] charBuffer = new char[1];

    /**
     * Creates a new AwtFontLayout. See the other constructor for details. This constructor uses fractional metrics.
     *
     * @param font AWT font to use
     * @param family font family to use
     * @param sizeTWIPS font size
     */
    public AwtFontLayout( Font font, String family, int sizeTWIPS )
    {
        this( font, family, sizeTWIPS, true );
    }

    /**
     * Creates a new AwtFontLayout for AWT graphics.
     *
     * @param font AWT font to use
     * @param family font family to use
     * @param sizeTWIPS font size
     * @param fractionalMetrics true, if character widths should be calculated with fractional metrics
     */
    public AwtFontLayout( Font font, String family, int sizeTWIPS, boolean fractionalMetrics )
    {
        super( family, font.getStyle(), sizeTWIPS );
        this.font = font;

        FontMetrics metrics = FontManager.getFontMetrics( font );
        // get metrics of the AWT font
        descent = metrics.getDescent() * 15;
        leading = metrics.getLeading() * 15;
        ascent = metrics.getAscent() * 15;
        symbolicFont = isSymbolicName( family );
        if( symbolicFont )
        {
            symbolMask = 0xF000; // maps characters into the private use area at U+F000
        }

        if( fractionalMetrics )
        {
            this.renderContext = fractionalRenderContext;
        }
        else
        {
            this.renderContext = integerRenderContext;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int charWidth( char ch )
    {
        int cw = widthCache.get( ch );
        if( cw == -1 )
        {
            // EUDC characters are measured by the EUDC support
            if( EudcFontSupport.isAvailable() && EudcFontSupport.isEudcChar( ch ) )
            {
                cw = EudcFontSupport.scaledCharWidth( ch, getSize() );
            }
            else
            {
                // For symbol families the mask moves the character into U+F000 and up, so 'A'
                // (0x41) is measured as U+F041. For other families the mask is 0.
                charBuffer[0] = (char)( ch | symbolMask ); //width for char with AWT font
                // Pixel width times 15, rounded half up. For example, 7.3 px gives 109.5 + 0.5,
                // which truncates to 110.
                cw = (int)( font.getStringBounds( charBuffer, 0, 1, renderContext ).getWidth()
                    * 15.0 + 0.5 );
            }
            widthCache.put( ch, cw );
        }
        return cw;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int glyphIndex( char ch )
    {
        // calculating the width in space units 1/1000
        return charWidth( ch ) * 1000 / getSize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getAscent()
    {
        return ascent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getDescent()
    {
        return descent;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getLeading()
    {
        int baseline = getBaseline();
        // add a percentage of ascent and descent
        if( baseline != 0 )
        {
            // Adds baseline percent of ascent + descent, truncated. With ascent 150, descent 45
            // and baseline 10 this adds 195 * 10 / 100 = 19.
            return leading + ( ascent + descent ) * baseline / 100;
        }
        return leading;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String toString()
    {
        return super.toString() + ';' + font + ';' + widthCache;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int complexStringWidth( String msg )
    {
        if( msg == null || msg.length() == 0 )
        {
            return 0;
        }
        for( int i = 0; i < msg.length(); i++ )
        {
            msg.charAt( i );
        }
        // The whole string is measured as one TextLayout, so shaping and kerning are included. The
        // result is not cached.
        return (int)( new TextLayout( msg, font, renderContext ).getAdvance() * 15.0f + 0.5f );
    }

    /**
     * Get the font render context used for size calculation.
     *
     * @return the font render context with fractional metrics
     */
    public static FontRenderContext getFontRenderContext()
    {
        return fractionalRenderContext;
    }

    public Font getFont()
    {
        return font;
    }

    /**
     * Writes the widths of the characters 32 to 255 in 1/1000 of the font size as text.
     *
     * @return the bytes with the 1/1000 advance data
     */
    public MemoryStream encodeWidthTable()
    {
        int fontSize = getSize();
        MemoryStream stream = new MemoryStream();
        int count = 0;

        // i from 0 to 0xDF covers the 224 characters 32 to 255.
        for( int i = 0; i <= 0xDF; i++ )
        {
            char ch = (char)( i + 32 );
            int advWidth = charWidth( ch );

            // Converts to thousandths of the size, truncated. For example, width 180 at size 240
            // gives 750.
            advWidth = advWidth * 1000 / fontSize;

            if( advWidth < 0 )
            {
                advWidth = 0;
            }

            // First a space and then the 1/1000 value in ascii.
            stream.write( 32 ); //space
            stream.writeIntAsString( advWidth );
            // A newline follows every 16 values, so the 224 values fill exactly 14 lines.
            if( count == 15 )
            {
                count = 0;
                stream.write( 10 ); //new line
            }
            else
            {
                count++;
            }
        }
        return stream;
    }

    private static boolean isSymbolicName( String family )
    {
        // Case-insensitive. "webdings" and "symbol" must match exactly; the other two names match
        // as prefixes.
        if( family.toLowerCase().equals( "webdings" ) || //NON-NLS
            family.toLowerCase().startsWith( "wingdings" ) || //NON-NLS
            family.toLowerCase().equals( "symbol" ) || //NON-NLS
            family.toLowerCase().startsWith( "bookshelf symbol" ) )//NON-NLS
            return true;
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSubstituted()
    {
        return symbolicFont;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
            return true;
        if( obj instanceof AwtFontLayout )
        {
            AwtFontLayout fl = (AwtFontLayout)obj;
            // Only size, style and name are compared. The AWT font and the render context are
            // ignored.
            return fl.getSize() == getSize() && fl.getStyle() == getStyle() && fl.getName().equals( getName() );
        }
        return false;
    }

}
