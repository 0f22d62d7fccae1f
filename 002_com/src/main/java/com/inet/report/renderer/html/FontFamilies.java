/*
 * Maps generic font family names to concrete font names installed on the local machine, and
 * rewrites generic names inside CSS style strings. A static initializer resolves the three groups
 * once, when the class loads. For each group it picks the first alternative whose name matches an
 * installed AWT font family, ignoring case. resolveFontFamily looks up a single name, while
 * replaceFontFamilies finds font-family declarations in a style string and substitutes resolved
 * names there.
 */
package com.inet.report.renderer.html;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

public class FontFamilies {

    /**
     * Indexes 0 to 2 line up with the rows of FONT_ALTERNATIVES and RESOLVED_FAMILIES; index 3 is
     * a second spelling that index % 3 folds onto the row of sansserif.
     */
    private static final String[] GENERIC_FAMILIES = { "sansserif", "serif", "monospaced", "sans serif" };

    private static String[][] FONT_ALTERNATIVES = {
            { "Arial", "Helvetica", "sans-serif" },
            { "Times New Roman", "Times", "serif" },
            { "Courier New", "monospace" } };

    /**
     * Filled by the static initializer with one name per FONT_ALTERNATIVES row; no entry is null
     * after class loading, because a row with no installed alternative falls back to its first
     * entry.
     */
    private static String[] RESOLVED_FAMILIES = new String[3];

    static {
        String[] availableFontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        // Lower-cased in place so every comparison below ignores case; FONT_ALTERNATIVES keeps its
        // original case, and that spelling is what ends up in RESOLVED_FAMILIES.
        for( int i = 0; i < availableFontFamilies.length; i++ ) {
            availableFontFamilies[i] = availableFontFamilies[i].toLowerCase();
        }

        // resolve font name for generic family
        for( int i = 0; i < FONT_ALTERNATIVES.length; i++ ) {
            for( int j = 0; j < FONT_ALTERNATIVES[i].length; j++ ) {
                String alternative = FONT_ALTERNATIVES[i][j].toLowerCase();
                boolean found = false;
                for( int x = 0; x < availableFontFamilies.length; x++ ) {
                    if( availableFontFamilies[x].equals( alternative ) ) {
                        RESOLVED_FAMILIES[i] = FONT_ALTERNATIVES[i][j];
                        found = true;
                        break;
                    }
                }
                // Alternatives are tried in order, so a machine without Arial but with Helvetica
                // resolves row 0 to Helvetica.
                if( found ) {
                    break;
                }
                // if no alternative is installed, use the first one
                if( j == FONT_ALTERNATIVES[i].length - 1 ) {
                    RESOLVED_FAMILIES[i] = FONT_ALTERNATIVES[i][0];
                }
            }
        }
    }

    /**
     * Resolves generic font family names.
     * 
     * @param name The font name.
     * @return The resolved font name or {@code null} if the name is no generic family.
     */
    static String resolveFontFamily( String name ) {
        String resolvedName = null;
        int pos = findGenericFamily( name );
        if( pos != -1 ) {
            resolvedName = RESOLVED_FAMILIES[pos];
        }

        return resolvedName;
    }

    private static int findGenericFamily( String name ) {
        name = name.toLowerCase();
        for( int i = 0; i < GENERIC_FAMILIES.length; i++ ) {
            if( GENERIC_FAMILIES[i].equals( name ) ) {
                // Folds both spellings onto row 0: "sans serif" is index 3, and 3 % 3 = 0.
                return i % 3;
            }
        }
        return -1;
    }

    static String replaceFontFamilies( String style ) {
        List<FontFamilyMatch> matches = findFontFamilyRefs( style );
        if( matches != null ) {
            // Replaces from the last match backwards, so changing the length of a later part of
            // the string leaves the offsets of earlier matches valid.
            for( int i = matches.size() - 1; i >= 0; i-- ) {
                FontFamilyMatch m = matches.get( i );
                int pos = m.getOffset();
                int familyPos = m.getFamilyIndex();
                style = style.substring( 0, pos ) + RESOLVED_FAMILIES[familyPos % 3] + style.substring( pos + GENERIC_FAMILIES[familyPos].length() );
            }
        }

        return style;
    }

    private static List<FontFamilyMatch> findFontFamilyRefs( String style ) {
        style = style.toLowerCase();
        List<FontFamilyMatch> ret = null;
        int pos = -1;
        int searchFrom = 0;
        // The search runs on a lower-cased copy, so "Font-Family: Serif" is found too; each match
        // records where the value starts and its index into GENERIC_FAMILIES.
        while( ( pos = style.indexOf( "font-family", searchFrom ) ) != -1 ) {
            // check whether there is a colon behind the font family attribute
            int newPos = pos + "font-family".length();
            int valuePos = newPos;
            while( valuePos < style.length() && Character.isWhitespace( style.charAt( valuePos ) ) ) {
                valuePos++;
            }
            if( valuePos < style.length() ) {
                // Without a colon after the keyword, this occurrence is not a declaration, and the
                // search resumes right after the keyword.
                if( style.charAt( valuePos ) != ':' ) {
                    searchFrom = newPos;
                    continue;
                }
                valuePos++;
            }
            // skip whitespace and an optional opening quote
            while( valuePos < style.length() ) {
                char c = style.charAt( valuePos );
                if( Character.isWhitespace( c ) ) {
                    valuePos++;
                    continue;
                }
                if( c == '"' ) {
                    valuePos++;
                }
                break;
            }
            int size = 0;
            for( int i = 0; i < GENERIC_FAMILIES.length; i++ ) {
                if( style.startsWith( GENERIC_FAMILIES[i], valuePos ) ) {
                    if( ret == null ) {
                        ret = new ArrayList<>();
                    }
                    ret.add( new FontFamilyMatch( valuePos, i ) );
                    size = GENERIC_FAMILIES[i % 3].length();
                    break;
                }
            }
            searchFrom = valuePos + size;
        }
        return ret;
    }

}
