package com.inet.font;

import com.inet.font.truetype.FontFactoriesCache;
import com.inet.font.truetype.FontFactory;
import com.inet.font.truetype.TTFont;
import com.inet.lib.list.IntList;

import java.awt.Font;
import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * EUDC Font handler is responsible for loading EUDC Font, checking with EUDC Font
 * whether the character to be displayed can also be displayed by the corresponding font.
 *
 *
 */
public class EudcFontHandler
{

    /**
     * Code point ranges that are searched for EUDC glyphs
     */
    private enum CodeRange
    {
        /**
         * CP 950
         */
        CP_950( 0x8140, 0x8DFF ), //
        /**
         * Private Use Area
         */
        PUA_P1( 0xE000, 0xF8FF ); //

        /**
         * Inclusive bounds; loadEudcFont scans every code point from start through end.
         */
        private final int start;

        private final int end;

        CodeRange( int start, int end )
        {
            this.start = start;
            this.end = end;

        }
    }

    private static TTFont eudcTTFont;

    private static int[] eudcCodePoints;

    /**
     * Called again on each pool reload; if no EUDC font is found, any earlier font and code points
     * are left in place.
     */
    static void loadEudcFont()
    {
        FontFactory eudcFactory = FontFactoriesCache.getFontFactoryWithCompatibleStyle( FontConstants.EUDC, Font.PLAIN );
        if( eudcFactory != null )
        {
            eudcTTFont = eudcFactory.getFontTT( null ); // get the font instance
            IntList codePointsEUDC = new IntList();
            for( CodeRange codeRange : CodeRange.values() )
            {
                // Builds an ascending list, because the ranges are declared in ascending order of
                // value. The result is then binary searched, so unsorted
                // input can give wrong results.
                for( int i = codeRange.start; i <= codeRange.end; ++i )
                {
                    if( eudcTTFont.canDisplay( (char)i ) )
                    {
                        codePointsEUDC.addElement( i );
                    }
                }
            }
            int[] codePoints = codePointsEUDC.toArray();
            // An empty result leaves eudcCodePoints unchanged, and it stays null if no earlier
            // load set it, so canBeDisplyedByEUDC then returns false.
            if( codePoints != null && codePoints.length >0 )
            {
                eudcCodePoints = codePoints;
            }

        }
    }

    /**
     * Checks whether a character in UniCode format can be dislayed
     * 
     * @param c character to be checked
     * @return <code>true</code> if the character can be rendered by EUDC Font,
     *         <code>false</code> otherwise or if EUDC Font was not loaded.
     */
    public static boolean canBeDisplyedByEUDC( int c )
    {
        // Code points of 0x10000 and above are rejected before the search, because only BMP ranges
        // were scanned.
        return eudcCodePoints != null && c< 0x10000 && Arrays.binarySearch( eudcCodePoints, c ) >= 0;
    }

    /**
     * Returns the EUDC font
     *
     * @return may be null if font was not loaded
     */
    @Nullable
    public static TTFont getEudcTTFont()
    {
        return eudcTTFont;
    }


    /**
     * Returns the character width
     *
     * @param c character to be checked
     * @param fontSizeTwips fontSizeTwips
     * @return  int charwidth with specific font size
     */
    public static int getCharWidth( int c, int fontSizeTwips )
    {
        // Converts a width in thousandths of an em to twips with rounding; for example, width 600
        // at 240 twips gives (144000+500)/1000 = 144. Check hasEudcFont first, because this does
        // not guard against a null font.
        return ( eudcTTFont.charWidth( c ) * fontSizeTwips + 500 ) / 1000;

    }

    /**
     * @return wether eudcTTFont is null or not
     */
    public static boolean hasEudcFont()
    {
        return eudcTTFont != null;
    }

}
