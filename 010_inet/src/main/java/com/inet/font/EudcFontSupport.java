package com.inet.font;

import com.inet.font.truetype.FontEntry;
import com.inet.font.truetype.FontRegistry;
import com.inet.font.truetype.TrueTypeFont3;
import com.inet.lib.list.IntList;

import java.awt.Font;
import java.util.Arrays;

/**
 * Support for the characters of the EUDC font.
 */
public class EudcFontSupport
{

    /**
     * The start and end values of the character ranges that are checked in the EUDC font.
     */
    private enum CharRange
    {
        /**
         * The ranges are scanned in declaration order. This one ends at 0xF8FF, above the next
         * range's start, 0x8140, so the collected array is sorted after the scan.
         */
        PUA_P1( 0xE000, 0xF8FF ),
        CP_950( 0x8140, 0x8DFF ),
        ;

        private final int start;

        private final int end;

        private CharRange( int start, int end )
        {
            this.start = start;
            this.end = end;
        }

    }

    private static TrueTypeFont3 eudcFont;

    private static char[] eudcChars;

    /**
     * Load the EUDC font and collect the characters of the ranges it can display.
     */
    static void initEudcChars()
    {
        // When no EUDC entry is registered, the earlier font and character array are left
        // unchanged.
        FontEntry entry = FontRegistry.findEntry( "EUDC", Font.PLAIN );
        if( entry != null )
        {
            eudcFont = entry.getFont( null );

            IntList codepoints = new IntList();
            for( CharRange cr : CharRange.values() )
            {
                // Each range includes its end value. The ranges hold 6400 and 3328 code points, so
                // the full scan tests 9728 characters.
                for( int i = cr.start; i <= cr.end; i++ )
                {
                    if( eudcFont.canDisplay( ( char )i ) )
                    {
                        codepoints.addElement( i );
                    }
                }
            }

            int[] cps = codepoints.toArray();
            // The array is replaced only when at least one character is found.
            if( cps != null && cps.length > 0 )
            {
                eudcChars = new char[cps.length];
                for( int i = 0; i < cps.length; i++ )
                {
                    eudcChars[i] = ( char )cps[i];
                }
                Arrays.sort( eudcChars );
            }
        }
    }

    /**
     * Whether the provided character is included in the EUDC font.
     *
     * @param c
     *            char
     * @return whether the char included in the EUDC font
     */
    public static boolean isEudcChar( char c )
    {
        if( eudcChars == null )
        {
            return false;
        }
        // A binary search only gives correct results on an array sorted in ascending order.
        return Arrays.binarySearch( eudcChars, c ) >= 0;
    }

    /**
     * Obtain the width of <code>c</code> based on the EUDC font. The width is scaled on the font size.
     *
     * @param c
     *            char
     * @param size
     *            font size
     * @return scaled width
     */
    public static int scaledCharWidth( char c, int size )
    {
        // The font width is taken as units per 1000 and scaled by size, rounding to the nearest
        // value. Example: width 600 at size 12 gives (7200+500)/1000 = 7.
        return ( eudcFont.charWidth( c ) * size + 500 ) / 1000;
    }

    /**
     * Whether the EUDC font is available
     *
     * @return whether the EUDC font is available
     */
    public static boolean isAvailable()
    {
        return eudcFont != null;
    }

}
