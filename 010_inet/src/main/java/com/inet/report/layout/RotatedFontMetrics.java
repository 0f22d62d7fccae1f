package com.inet.report.layout;

import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.TrueTypeFontLayout;

/**
 * FontMetrics for a rotated Font
 */
public class RotatedFontMetrics extends LayoutFont
{
    private final LayoutFont baseFont;

    private boolean isLayoutFont;

    private int orientation;

    /** Creates a new instance of RotatedFontMetrics.
     *
     * @param baseFont  the base font to calculate with.
     * @param orientation the orientation to calculate.
     */
    public RotatedFontMetrics( LayoutFont baseFont, int orientation )
    {
        super( baseFont.getName(), baseFont.getStyle(), baseFont.getSize() );
        this.baseFont = baseFont;
        if ( baseFont instanceof TrueTypeFontLayout ) {
            isLayoutFont = true;
        }
        this.orientation = orientation;
    }

    @Override
    public int charWidth( char c )
    {
        // Orientations 1 and 2 treat every character as one line height (ascent plus descent),
        // because the glyphs are stacked instead of placed side by side.
        if( orientation == 2 || orientation == 1 )
        {
            if( isLayoutFont )
            {
                // The result is dropped; the call only gives the layout font a chance to see the
                // character.
                baseFont.charWidth( c );
            }
            return baseFont.getAscent() + baseFont.getDescent();
        }
        return baseFont.charWidth( c );
    }

    @Override
    public int getAscent()
    {
        return baseFont.getAscent();
    }

    @Override
    public int getDescent()
    {
        return baseFont.getDescent();
    }

    @Override
    public int getLeading()
    {
        return baseFont.getLeading();
    }

    @Override
    public int complexStringWidth( String text )
    {
        if( isLayoutFont )
        {
            ( (TrueTypeFontLayout)baseFont ).stringWidthWithFlag( text, false );
        }
        return stringWidth( text );
    }

    /**
     * Return the Base Font
     *
     * @return the Base Font
     */
    public LayoutFont getBaseFont()
    {
        return baseFont;
    }

    /**
     * Get the width of a String.
     *
     * @param text the String
     * @return the width of the String
     */
    @Override
    public int stringWidth( String text )
    {
        if( orientation == 2 || orientation == 1 )
        {
            // For example, with ascent 180 and descent 60, three characters measure 3 * 240 = 720.
            return text.length() * ( baseFont.getAscent() + baseFont.getDescent() );
        }
        int result = 0;
        for( int i = 0; i < text.length(); i++ )
        {
            char c = text.charAt( i );
            result += baseFont.charWidth( c );
        }
        return result;
    }
}
