package com.inet.font;

import com.inet.font.truetype.FontEntry;
import com.inet.font.truetype.FontFactoryRegistry;
import com.inet.font.truetype.TrueTypeFontData;
import com.inet.lib.list.IntList;

import java.util.Arrays;

/**
 * Support for characters of the "EUDC" font which are unknown to the current embedded font.
 * 
 */
public class EudcSupport
{

    private enum EudcRange
    {
        /**
         * Both ranges are inclusive, with start and end in the BMP, which keeps the char cast in
         * load lossless.
         */
        PUA_P1( 0xE000, 0xF8FF ), CP_950( 0x8140, 0x8DFF );

        private final int start, end;

        EudcRange( int start, int end )
        {
            this.start = start;
            this.end = end;
        }
    }

    private static TrueTypeFontData eudcFont;

    private static int[] eudcChars;

    static void load()
    {
        // Without an EUDC font nothing is loaded, so isLoaded stays false and toPixels must not be
        // called.
        FontEntry fontEntry = FontFactoryRegistry.findFontWithFallback( "EUDC", 0 );
        if( fontEntry != null )
        {
            eudcFont = fontEntry.createFontInstance( null );
            IntList eudcCharList = new IntList();
            for( EudcRange range : EudcRange.values() )
            {
                // Ranges are scanned in declaration order. The second range lies below the first,
                // so the list is sorted after the scan for the binary search in isEudcChar.
                for( int i = range.start; i <= range.end; i++ )
                {
                    if( eudcFont.canDisplay( (char)i ) )
                    {
                        eudcCharList.addElement( i );
                    }
                }
            }
            int[] eudcCharsArray = eudcCharList.toArray();
            // An empty scan leaves eudcChars unchanged, so a value from an earlier load is kept.
            if( eudcCharsArray != null && eudcCharsArray.length > 0 )
            {
                Arrays.sort( eudcCharsArray );
                eudcChars = eudcCharsArray;
            }
        }
    }

    /**
     * 
     * @param ch codepoint
     * @return true if ch is an EUDC character
     */
    public static boolean isEudcChar( int ch )
    {
        // Because of operator precedence this reads as (eudcChars != null && ch < 0x10000) ?
        // search : false.
        return eudcChars != null && ch < 0x10000 ? Arrays.binarySearch( eudcChars, ch ) >= 0 : false;
    }

    /**
     * 
     * @param ch codepoint.
     * @param fontSize Font size.
     * @return width in pixel
     */
    public static int toPixels( int ch, int fontSize )
    {
        // Font units per 1000 are scaled to the font size with rounding: a width of 600 at size 12
        // gives (7200 + 500) / 1000 = 7.
        return ( eudcFont.getCharWidth( ch ) * fontSize + 500 ) / 1000;
    }

    /**
     * 
     * @return true if system has EUDC font
     */
    public static boolean isLoaded()
    {
        return eudcFont != null;
    }
}
