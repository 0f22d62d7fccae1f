package com.inet.font.layout;

import com.inet.font.CharWidthSource;
import com.inet.font.EudcSupport;
import com.inet.font.FontManager;
import com.inet.lib.list.CharIntMapCE;
import com.inet.shared.utils.MemoryStream;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.font.FontRenderContext;
import java.awt.font.TextLayout;

/**
 * For Java Render API the layout informations are
 * available through the AWT {@link java.awt.Font} API.
 */
public class AwtFontLayout extends AbstractFontLayout implements CharWidthSource
{

    /**
     * Plain FontRenderContexts with no transform and antialiasing off; they differ only in
     * fractional metrics.
     */
    private static final FontRenderContext fractionalMetricsContext = new FontRenderContext( null, false, true );
    private static final FontRenderContext integerMetricsContext = new FontRenderContext( null, false, false );

    private final boolean fractional;

    private transient Font font;

    private final int ascent, descent, leading;

    private boolean symbolicFont;

    private int symbolOffset;

    /**
     * Caches widths in twips; -1 is the map's empty value and means not measured yet.
     */
    private final CharIntMapCE widthCache = new CharIntMapCE(63, -1);

    private final char[] singleCharBuffer = new char[1];


    /**
     * Create new instance.
     * The real metrics for ascent, descent and leading will be generated
     * from this font.
     *
     * @param font AWT font instance
     * @param name common name for the font
     * @param size twips size of the font
     */
    public AwtFontLayout( Font font, String name, int size )
    {
        this( font, name, size, true );
    }

    /**
     * Create new instance.
     * The real metrics for ascent, descent and leading will be generated
     * from this font.
     *
     * @param font AWT font instance
     * @param name common name for the font
     * @param size twips size of the font
     * @param fractional true, on paint buffers the fractional metrics will be used
     */
    public AwtFontLayout( Font font, String name, int size, boolean fractional )
    {
        super( name, font.getStyle(), size );
        this.font = font;
        FontMetrics fontMetrics = FontManager.getFontMetrics( font );
        // FontManager metrics are in pixels; times 15 converts them to twips.
        descent = fontMetrics.getDescent() * 15;
        leading = fontMetrics.getLeading() * 15;
        ascent = fontMetrics.getAscent() * 15;

        this.symbolicFont = isSymbolicFont( name );
        if( this.symbolicFont ) {
            // Symbol fonts place their glyphs in the private use area from U+F000, so codes are
            // shifted there before measuring.
            this.symbolOffset = '\uF000';
        }
        this.fractional = fractional;
        {
            float italicAngle = font.getItalicAngle();
            if( italicAngle > 0 )
            {
                // take the italic angle into account for italic fonts
                int italicSkew = (int)Math.ceil( (float)ascent * italicAngle / 2f );
                // Comparing with an upright derived font tells whether the angle belongs to the
                // face itself.
                if( (getStyle() & Font.ITALIC) > 0 && italicAngle == font.deriveFont( 0 ).getItalicAngle() )
                {
                    // Called before setItalicSkew while the field is still -1, so this yields the
                    // default from getAscent.
                    italicSkew += getItalicSkew();
                }
                setItalicSkew( italicSkew );
            }
        }

    }

    /**
     * Measure a single character using the specified font.
     */
    @Override
    public final int charWidth( int chr )
    {
        int w = widthCache.get( chr );
        if(w == -1)
        {
            if( EudcSupport.isLoaded() && EudcSupport.isEudcChar( chr ) )
            {
                w = EudcSupport.toPixels( chr, getSize() );
            }
            else
            {
                // OR rather than add maps codes below 0x1000 into the U+F000 block; with offset 0
                // the char is unchanged.
                singleCharBuffer[0] = (char)(chr | symbolOffset);
                // Width in pixels turned into twips and rounded to nearest.
                w = (int)( getFont().getStringBounds( singleCharBuffer, 0, 1, getRenderContext() ).getWidth()*15 + 0.5 );
            }
            // The cache key is truncated to a char, so code points above U+FFFF share entries with
            // their low 16 bits.
            widthCache.put( (char)chr, w );
        }
        return w;
    }

    @Override
    public int getWidth2( char chr )
    {
        // Width per 1000 units of size, the scale used by GlyphEncoder's widths stream; truncates.
        return charWidth( chr ) * 1000 / getSize();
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
        int l;
        int ll = getLeadingPercent();
        if( ll != 0 )
        {
            // Extra leading as a percent of the line height: ascent 200, descent 50 and 20 percent
            // add 50.
            l = leading + (((ascent + descent) * ll) / 100);
        }
        else
        {
            l = leading;
        }
        return l;
    }


    @Override
    public String toString()
    {
        return super.toString() + ';' + getFont() + ';' + widthCache;
    }


    /**
     * Measure a string object using the specified font.
     * @param s - text string to be measured
     */
    @Override
    public int textWidth( String s )
    {
        int width = 0;
        if( s != null && s.length() != 0 )
        {
            TextLayout layout = new TextLayout( s, getFont(), getRenderContext() );
            width = (int)(layout.getAdvance() * 15f + 0.5f);
        }
        return width;
    }

    private FontRenderContext getRenderContext() {
        return fractional ? fractionalMetricsContext : integerMetricsContext;
    }

    public static FontRenderContext getFontRenderContext() {
        return fractionalMetricsContext;
    }

    /**
     * Get the AWT font of this layout.
     * @return the AWT font
     */
    public Font getFont()
    {
        if( font == null )
        {
            // The transient font is rebuilt after deserialization, in whole points and so less
            // precise than the twip size.
            font = new Font( getName(), getStyle(), getPointSize() );
        }
        return font;
    }

    /**
     * Get the width table of the font.
     * @return char widths as delivered from Java/AWT
     */
    public MemoryStream getWidthTable( )
    {
        int size = getSize();
        MemoryStream stream = new MemoryStream();
        int i = 0;
        // Covers codes 32 to 255, written 16 per line.
        for( int u = 0; u <= 223; u++ ) {
            int w = (charWidth( (char)( u + 32 )) * 1000 / size);
            // Negative widths of unknown glyphs are written as 0.
            if(w < 0) w = 0;
            stream.write( 32 ); // space
            stream.writeIntAsString( w );
            if( i == 15 )
            {
                i = 0;
                stream.write( 10 );
            }
            else
            {
                i++;
            }
        }
        return stream;
    }

    private static boolean isSymbolicFont( String fontFamily )
    {
        if(fontFamily.toLowerCase().equals( "webdings" ) ||
           fontFamily.toLowerCase().startsWith( "wingdings" ) ||
           fontFamily.toLowerCase().equals( "symbol" ) ||
           fontFamily.toLowerCase().startsWith( "bookshelf symbol" )) {
            return true;
        }
        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isSymbolic()
    {
        return symbolicFont;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( obj == this )
        {
            return true;
        }
        else if( obj instanceof AwtFontLayout )
        {
            AwtFontLayout fi = (AwtFontLayout)obj;
            // Only other AwtFontLayout objects compare equal here, unlike the base equals which
            // accepts any layout.
            return (fi.getSize() == getSize() && fi.getStyle() == getStyle() && fi.getName().equals( getName() ));
        }
        else
        {
            return false;
        }
    }

}
