package com.inet.report.config.font;

import com.inet.lib.list.IntList;
import com.inet.report.config.font.truetype.FontFactoriesCache;
import com.inet.report.config.font.truetype.FontFactory;
import com.inet.report.config.font.truetype.TTFont;

import java.awt.Font;
import java.util.Arrays;

import javax.annotation.Nullable;

/**
 * eUDC implementation.
 */
public class EudcFontHandler {

    /**
     * Supported ranges.
     */
    private enum EUDC_RANGES {

        /**
         * Both bounds are inclusive, as the scan loop runs to end.
         */
        CP_950( 0x8140, 0x8DFF ),
        PUA_P1( 0xE000, 0xF8FF );

        private final int start;

        private final int end;

        EUDC_RANGES( final int start, final int end ) {
            this.start = start;
            this.end = end;
        }

    }

    private static TTFont eudcTTFont;

    private static char[] eudcReplacements;

    /**
     * Initialize EUDC font. Load EUDC font and try to create one replacement char per character (supported by the
     * font).
     */
    /* package */static void initEudcFonts() {
        // If no EUDC factory is found, nothing is assigned: a first call leaves hasEudcFont false,
        // and a later call keeps the previous values.
        FontFactory factory = FontFactoriesCache.getFontFactoryWithCompatibleStyle("EUDC", Font.PLAIN);
        if (factory != null) {
            eudcTTFont = factory.getFontTT(null);
            IntList eudcChars = new IntList();
            for (EUDC_RANGES range : EUDC_RANGES.values()) {
                // Probes every code point of each range, 6400 for PUA_P1 and 3264 for CP_950, with
                // one canDisplay call each.
                for (int i = range.start; i <= range.end; i++) {
                    if (eudcTTFont.canDisplay((char)i)) {
                        eudcChars.addElement(i);
                    }
                }
            }

            int[] replacements = eudcChars.toArray();
            // Assigned only when at least one char was found. Otherwise any array from an earlier
            // call stays in place.
            if (replacements != null && replacements.length > 0) {
                eudcReplacements = new char[replacements.length];
                for (int i = 0; i < replacements.length; i++) {
                    eudcReplacements[i] = (char)replacements[i];
                }
                Arrays.sort(eudcReplacements);
            }
        }
    }

    /**
     * Check if charcter can be displayed by eudc font.
     *
     * @param character character to display.
     * @return true if character can be displyed otherwise false.
     */
    public static boolean canBeDisplyedByEUDC( char character ) {
        if (eudcReplacements == null) {
            return false;
        }
        return Arrays.binarySearch(eudcReplacements, character) >= 0;
    }

    /**
     * Get TTFont used for EUDC
     *
     * @return TTFont
     */
    @Nullable
    public static TTFont getEudcTTFont() {
        return eudcTTFont;
    }

    /**
     * Get character width for eudc font in 1/1000 point.
     *
     * @param ch used character
     * @param fontSize used font size
     * @return character width in 1/1000 point.
     */
    public static int getCharWidth( char ch, int fontSize ) {
        // Rounds to nearest: a width of 600 at size 12 gives (7200 + 500) / 1000 = 7. Requires
        // hasEudcFont() to be true, or eudcTTFont is null and this throws.
        return (eudcTTFont.charWidth(ch) * fontSize + 500) / 1000;
    }

    /**
     * Check if any EUDC font is registered
     *
     * @return true if eudc font is registered otherwise false.
     */
    public static boolean hasEudcFont() {
        return eudcTTFont != null;
    }

}
