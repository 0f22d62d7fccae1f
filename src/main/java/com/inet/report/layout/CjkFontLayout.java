package com.inet.report.layout;

import com.inet.font.layout.FontLayout;
import com.inet.lib.list.CharIntMapCE;

/**
 * This FontLayout implementation provides optimizations for text in asian languages. The
 * width of each character is normalized to the width of a space or to the double width
 * of a space.
 */
public final class CjkFontLayout extends FontLayout
{

    private final int spaceWidth;

    private final int fullWidth;

    private final int spaceWidthLow;

    private final int spaceWidthHigh;

    private final int fullWidthLow;

    private final int fullWidthHigh;

    private final FontLayout baseLayout;

    /**
     * -1 marks a character that has not been measured yet.
     */
    private final CharIntMapCE widthCache = new CharIntMapCE( 63, -1 );

    /**
     * Creates a new FontLayout for an CJK font and modifies chars to return a proper width
     * value.
     *
     * @param layout the base FontLayout use by this layout
     */
    public CjkFontLayout( FontLayout layout )
    {
        super( layout.getName(), layout.getStyle(), layout.getSizeTwips() );

        baseLayout = layout;

        /*
         * Get the space character width
         */
        spaceWidth = baseCharWidth( ' ' );

        /*
         * Allocate some room for tolerance
         */
        spaceWidthLow = Math.round( 0.9f * spaceWidth );
        // With a space width of 100, widths from 90 to 110 count as one space and 180 to 220 as
        // two.
        spaceWidthHigh = Math.round( 1.1f * spaceWidth );
        fullWidth = 2 * spaceWidth;
        fullWidthLow = Math.round( 0.9f * fullWidth );
        fullWidthHigh = Math.round( 1.1f * fullWidth );
    }

    /**
     * Get the width of the given character in the font specified by this FontLayout
     * object.
     *
     * @param ch the character
     * @return the width of the character in the font of this FontLayout
     */
    private int baseCharWidth( int ch )
    {
        return baseLayout.charWidth( ch );
    }

    /**
     * Get the width of the given character in the font specified by this FontLayout
     * object, adjusted if it is a full-width character.
     *
     * @param c the character
     * @return the width of the character in the font of this FontLayout, or the width it
     *         would be if it is a space. In any case, this width will be on twip (1/1440
     *         of an inch) boundaries.
     */
    @Override
    public final int charWidth( int c )
    {
        int w = c <= 0xFFFF ? widthCache.get( c ) : -1;
        if( w == -1 )
        {
            w = baseCharWidth( c );
            // Widths within 10 percent of one or two spaces snap to that width. Any other width is
            // replaced by one chosen from the character's code range, tested in ascending order,
            // each branch covering values above the previous bound.
            if( w == spaceWidth || w == fullWidth )
            {
                // There is already a nice space/dbl-space font
            }
            else if( inRange( w, spaceWidthLow, spaceWidthHigh ) )
            {
                w = spaceWidth;
            }
            else if( inRange( w, fullWidthLow, fullWidthHigh ) )
            {
                w = fullWidth;
            }
            else if( (c < 0x1100) )
            {
                // Characters below 0x1100 are treated as narrow.
                w = spaceWidth;
            }
            else if( (c <= 0x11F9) )
            // Hangul Jamo
            {
                w = fullWidth;
            }
            else if( (c < 0x266F) )
            // Musical notations
            {
                w = spaceWidth;
            }
            else if( (c <= 0xFF60) )
            // Fullwidth ascii, etc.
            {
                w = fullWidth;
            }
            else if( (c <= 0xFFDF) )
            // Currencies?, etc.
            {
                w = spaceWidth;
            }
            else if( (c <= 0xFFE7) )
            // more currencies
            {
                w = fullWidth;
            }
            else if( (c <= 0xFFEE) )
            // Halfwidth kana, Math operatos
            {
                w = spaceWidth;
            }
            else
            // reserved
            {
                w = fullWidth;
            }
        }
        // The cache key is the character cast to char, so only basic-plane characters are cached.
        if( c <= 0xFFFF )
        {
            widthCache.put( (char)c, w );
        }
        return w;
    }

    /**
     * Test whether a number is within a given range (inclusive).
     *
     * @param i the number
     * @param low the minimum allowed value
     * @param hi the maximum allowed value
     * @return whether the number is inside the range.
     */
    private final boolean inRange( int i, int low, int hi )
    {
        return (i >= low) && (i <= hi);
    }

    /**
     * Returns the ascent value of this FontLayout.
     *
     * @return the ascent value
     */
    @Override
    public final int getAscent()
    {
        // Vertical metrics come unchanged from the base layout; only widths are normalized.
        return baseLayout.getAscent();
    }

    /**
     * Returns the descent value of this FontLayout.
     *
     * @return the descent value
     */
    @Override
    public final int getDescent()
    {
        return baseLayout.getDescent();
    }

    /**
     * Returns the leading value of this FontLayout.
     *
     * @return the leading value
     */
    @Override
    public final int getLeading()
    {
        return baseLayout.getLeading();
    }

    /**
     * Returns the width of the string as if every character had the width of a space.
     *
     * @return the string length multiplied by the space width, 0 for null
     */
    @Override
    public int stringWidthSpecial( String string )
    {
        if( string == null )
        {
            return 0;
        }
        // Counts UTF-16 units: four characters at a space width of 100 give 400.
        return string.length() * spaceWidth;
    }
}
