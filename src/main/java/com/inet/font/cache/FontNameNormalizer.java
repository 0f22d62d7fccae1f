package com.inet.font.cache;

import java.awt.Font;
import java.util.HashMap;

import javax.annotation.Nonnull;

public class FontNameNormalizer {

    // Keywords for the bold and the italic style component of a font name
    private static final String[][] styleKeywords = { { "Bold", "Fett", "Negreta", "fed", " Negrita", "Lihavoitu",
            "Gras" }, { "Italic", "Cursiva", "kurzíva", "kursiv", "Kursiv", "Kursivoitu", "Italique", "Corsivo" } };

    /**
     * Cache of normalized names.
     */
    private static HashMap<String, String> normalizedNameCache = new HashMap<>();

    /**
     * Returns the lower-cased internal name used as cache key for the given font name and style. Style keywords in
     * the name are removed and merged into the style number appended to the name.
     */
    public static String normalizeName(String name, int fontStyle) {
        // Only the style bits 0..3 are kept, so the appended digit is always a single digit.
        fontStyle = fontStyle & 3;

        final String key = name + fontStyle;

        if (fontStyle == Font.PLAIN) {
            // Plain names skip keyword stripping and are never cached, so "Arial Bold" with style
            // 0 becomes "arial bold0".
            return key.toLowerCase();
        }

        // is this name already computed
        String normalizedName = normalizedNameCache.get(key);
        if (normalizedName != null) {
            return normalizedName;
        }

        normalizedName = stripStyleKeywords(name, fontStyle);

        // The HashMap is not synchronized, so calls from several threads at once need outside
        // locking.
        normalizedNameCache.put(key, normalizedName);

        return normalizedName;
    }

    private static String stripStyleKeywords(@Nonnull String name, int fontStyle) {
        int addFontStyle = 0;
        for (int style = 0; style < styleKeywords.length; style++) {
            int position = -1;
            int position2 = -1;
            for (int keyword = 0; keyword < styleKeywords[style].length; keyword++) {

                // Matching is case sensitive and finds the first keyword listed; only that one
                // occurrence is removed.
                if ((position = name.indexOf(styleKeywords[style][keyword])) != -1) {
                    position2 = position + styleKeywords[style][keyword].length();
                    break;
                }
            }

            // we found a style keyword for the actual component of the font
            // family
            // and that's why we will remove that keyword now.
            if (position != -1) {
                name = name.substring(0, position).trim() + name.substring(position2).trim();
                // Adds 1 for a bold keyword and 2 for an italic one, the same values as Font.BOLD
                // and Font.ITALIC.
                addFontStyle += style + 1;
            }
        }

        // append the combined font style number to the font name

        name = name + (fontStyle | addFontStyle);

        // -- Lowercase the style name for the identification!

        return name.toLowerCase();
    }

}
