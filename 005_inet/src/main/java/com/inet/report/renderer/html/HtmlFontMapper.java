/*
 * Replaces generic font family names with concrete font names, both for single family names and
 * inside CSS style text. A static initializer runs once per class load and picks one name for each
 * of the three rows in FONT_ALIASES, using the fonts installed in the local graphics environment.
 * The lookup methods then map a generic name to its row index and return the name picked for that
 * row. The same index links GENERIC_FAMILIES, FONT_ALIASES and resolvedFamilies, so the first
 * three entries of GENERIC_FAMILIES must stay in the same order as the rows of FONT_ALIASES.
 */
package com.inet.report.renderer.html;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

/**
 * This class provides the functionality to do the mapping of font-families for CSS.
 *
 */
public class HtmlFontMapper
{
    /**
     * A list of generic font families names grouped groupwise with the same styles
     */
    private static final String[] GENERIC_FAMILIES = {"sansserif", "serif", "monospaced", "sans serif"};

    /**
     * A list of alternative font names replacing a generic name e.g. Arial Helvetica
     */
    private static String[][] FONT_ALIASES =
        new String[][]{ {"Arial", "Helvetica", "sans-serif"}, {"Times New Roman", "Times", "serif"},
                        {"Courier New", "monospace"}};

    /**
     * An array containing the resolved fonts from FONT_ALIASES
     */
    private static String[] resolvedFamilies;

    /**
     * For each row, the first name that is installed wins. For example, if Helvetica is installed
     * but Arial is not, the first row resolves to "Helvetica".
     */
    static
    {
        resolvedFamilies = new String[3];
        // The installed names are lowercased here, and each alias is lowercased below, so the
        // match ignores case.
        String[] installed = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for( int i = 0; i < installed.length; i++ )
        {
            installed[i] = installed[i].toLowerCase();
        }

        for( int i = 0; i < FONT_ALIASES.length; i++ )
        {
            for( int j = 0; j < FONT_ALIASES[i].length; j++ )
            {
                String fontName = FONT_ALIASES[i][j].toLowerCase();
                boolean fontFound = false;
                for( int k = 0; k < installed.length; k++ )
                {
                    if( installed[k].equals( fontName ) )
                    {
                        resolvedFamilies[i] = FONT_ALIASES[i][j];
                        fontFound = true;
                        break;
                    }
                }
                if( fontFound )
                {
                    break;
                }
                else if( j == FONT_ALIASES[i].length - 1 )
                {
                    // This line is reached only when no name in the row is installed, including
                    // the last one. The row then falls back to its first entry, for example
                    // "Arial".
                    resolvedFamilies[i] = FONT_ALIASES[i][0];
                }
            }
        }
    }

    /**
     * Returns null for a name that is not generic; HtmlDocumentSettings.createFontSettings then
     * keeps the original name.
     */
    static String resolveFontFamily( String fontFamily )
    {
        String fontResolved = null;
        int index = findGenericIndex( fontFamily );
        if( index != -1 )
        {
            fontResolved = resolvedFamilies[index];
        }
        return fontResolved;
    }

    private static int findGenericIndex( String fontFamily )
    {
        int index = -1;

        // fontFamily must not be null. Lowercasing it makes "SansSerif" and "sansserif" match the
        // same entry.
        fontFamily = fontFamily.toLowerCase();
        for( int i = 0; i < GENERIC_FAMILIES.length; i++ )
        {
            if( GENERIC_FAMILIES[i].equals( fontFamily ) )
            {
                // "sans serif" refers to the same font family as "sansserif"
                index = i % 3;
                break;
            }
        }

        return index;
    }

    /**
     * Replaces the generic font families in a CSS style value with the resolved font names.
     *
     * @param styleValue the CSS style value
     * @return styleValue after possible replacements
     */
    static String replaceFontFamilies( String styleValue )
    {

        List<FontFamilyMatch> matches = findFontFamilyMatches( styleValue );
        if( matches != null )
        {
            // Matches are stored in ascending offset order. Replacing from the last one backwards
            // keeps the earlier offsets valid even when the replacement text has a different
            // length.
            for( int i = matches.size() - 1; i >= 0; i-- )
            {
                FontFamilyMatch match = matches.get( i );
                int start = match.getOffset();
                int index = match.getFamilyIndex();
                // Example: with "font-family: serif" the match is at offset 13 with index 1. The
                // five characters of "serif" are replaced by the name resolved for the Times row.
                styleValue =
                    styleValue.substring( 0, start ) + resolvedFamilies[index % 3]
                        + styleValue.substring( start + GENERIC_FAMILIES[index].length() );
            }
        }
        return styleValue;
    }

    /**
     * Returns the offset and the GENERIC_FAMILIES index of each generic name that directly follows
     * a "font-family:" declaration. Returns null, not an empty list, when nothing matches.
     */
    private static List<FontFamilyMatch> findFontFamilyMatches( String styleValue )
    {
        List<FontFamilyMatch> matches = null;
        String CSS_FONT_FAMILY = "font-family";

        String value = styleValue.toLowerCase();
        int pos = -1, start = 0;
        while( (pos = value.indexOf( CSS_FONT_FAMILY, start )) != -1 )
        {
            int valuePos = pos + CSS_FONT_FAMILY.length(), valueEnd;
            // The search resumes after the keyword, so text such as "font-family-x" is skipped and
            // not scanned again.
            start = valuePos;

            // search the colon character on the right side of the font family string
            boolean foundColon = false;
            for( valuePos = valuePos; valuePos < value.length(); valuePos++ )
            {
                char valueChar = value.charAt( valuePos );
                if( Character.isWhitespace( valueChar ) )
                {
                    continue;
                }
                if( valueChar != ':' )
                {
                    break;
                }
                else
                {
                    foundColon = true;
                    break;
                }
            }

            // If the keyword is not followed by a colon and other text follows, searching
            // continues. If only whitespace is left, no later declaration can exist.
            if( !foundColon )
            {
                if( valuePos < value.length() )
                {
                    // another character follows, search the next occurrence
                    continue;
                }
                return matches;
            }

            valuePos += 1;
            for( valuePos = valuePos; valuePos < value.length(); valuePos++ )
            {
                char valueChar = value.charAt( valuePos );
                if( Character.isWhitespace( valueChar ) )
                {
                    continue;
                }
                // An opening double quote is stepped over so the name inside the quotes is
                // compared.
                if( valueChar == '"' )
                {
                    valueEnd = ++valuePos;
                }
                break;
            }

            // Only the first entry after the colon is checked. "font-family: Arial, serif" yields
            // no match.
            int matchFound = -1;
            for( int i = 0; i < GENERIC_FAMILIES.length; i++ )
            {
                if( value.startsWith( GENERIC_FAMILIES[i], valuePos ) )
                {
                    if( matches == null )
                    {
                        matches = new ArrayList<FontFamilyMatch>();
                    }
                    matches.add( new FontFamilyMatch( valuePos, i ) );
                    matchFound = i;
                    break;
                }
            }

            if( matchFound != -1 )
            {
                valueEnd = valuePos + GENERIC_FAMILIES[matchFound % 3].length();
            }
            else
            {
                valueEnd = valuePos;
            }
            start = valueEnd;
        }
        return matches;
    }

}
