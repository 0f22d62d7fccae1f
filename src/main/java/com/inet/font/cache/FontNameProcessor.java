package com.inet.font.cache;

import java.awt.Font;
import java.util.HashMap;

import javax.annotation.Nonnull;

/**
 * Processor for font names.
 */
public class FontNameProcessor {

    /**
     * Localized style words found in family names; row index plus 1 gives the style bit (1 for
     * bold, 2 for italic).
     */
    private static final String[][] STYLE_LIST = new String[][]{
        { "Bold", "Fett", "Negreta", "fed", " Negrita", "Lihavoitu", "Gras" }, // FONT_WEIGHT
        { "Italic", "Cursiva", "kurzíva", "kursiv", "Kursiv", "Kursivoitu", "Italique", "Corsivo" } // FONT_STYLE
    };

    /**
     * Unsynchronized HashMap; concurrent callers can corrupt it.
     */
    private static HashMap<String, String> cache = new HashMap<>();

    /**
     * Combine the fontfamily name and the style into a composite name.
     * 
     * @param fontFamilyName the font name
     * @param fontStyle the font style. The font style is limited to Font.PLAIN, Font.BOLD or Font.ITALIC
     * @return the composite name
     */
    public static String getCompositeName( String fontFamilyName, int fontStyle ) {
        fontStyle = fontStyle & (Font.BOLD | Font.ITALIC);
        // Example: "Arial" with bold gives the key "Arial1".
        String key = fontFamilyName + fontStyle;

        if (fontStyle == 0) {
            // Plain names are not cached and not scanned for style words, so "Arial Bold" with
            // style 0 becomes "arial bold0".
            return key.toLowerCase();
        }

        String result = cache.get( key );
        if (result != null) {
            return result;
        }

        result = getComposedName( fontFamilyName, fontStyle );
        cache.put( key, result );
        return result;
    }

    /**
     * Get the composed name 
     * 
     * @param fontFamilyName never null
     * @param fontStyle the font style
     * @return the composite name
     */
    public static String getComposedName( @Nonnull String fontFamilyName, int fontStyle ) {
        int styleCount = 0;

        for( int i = 0; i < STYLE_LIST.length; i++ ) {

            int index = -1;
            int len = -1;
            for( int y = 0; y < STYLE_LIST[i].length; y++ ) {
                // Matching is case-sensitive and removes only the first occurrence of the first
                // word found.
                index = fontFamilyName.indexOf( STYLE_LIST[i][y] );

                if (index != -1) {
                    len = index + STYLE_LIST[i][y].length();
                    break;
                }
            }

            if (index != -1) {
                fontFamilyName = fontFamilyName.substring( 0, index ).trim() + fontFamilyName.substring( len ).trim();
                styleCount += (i + 1);
            }
        }

        // Example: "Arial Bold" with italic gives "Arial" plus (2|1), so the result is "arial3".
        fontFamilyName = fontFamilyName + (fontStyle | styleCount);
        return fontFamilyName.toLowerCase();
    }
}
