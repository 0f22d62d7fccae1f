package com.inet.report.renderer.html;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

/**
 * Handles generic font family references in css.
 */
public class FontFamilies
{
    /**
     * Four names share three slots through i % 3. "sans serif" at index 3 maps to slot 0, the same
     * as "sansserif".
     */
    private final static String[] genericFamilies = new String[]{"sansserif", "serif", "monospaced", "sans serif"};

    /**
     * Each row lists candidates in order of preference. The row index is the slot: 0 sansserif, 1
     * serif, 2 monospaced.
     */
    private static String[][] familyAliases = new String[][]{{"Arial", "Helvetica", "sans-serif"}, {"Times New Roman", "Times", "serif"}, {"Courier New", "monospace"}};

    private static String[] resolvedFamilies;

    /**
     * Runs once per class load. The chosen families stay fixed for the life of the JVM.
     */
    static
    {
        resolvedFamilies = new String[3];
        String[] installedFonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for( int i = 0; i < installedFonts.length; i++ )
        {
            // Lowercased so that candidate names match installed names regardless of case.
            installedFonts[i] = installedFonts[i].toLowerCase();
        }

        for( int i = 0; i < familyAliases.length; i++ )
        {
            for( int j = 0; j < familyAliases[i].length; j++ )
            {
                String fontName = familyAliases[i][j].toLowerCase();
                boolean found = false;
                for( int k = 0; k < installedFonts.length; k++ )
                {
                    if( installedFonts[k].equals( fontName ) )
                    {
                        found = true;
                        break;
                    }
                }
                if( found )
                {
                    resolvedFamilies[i] = familyAliases[i][j];
                    break;
                }
                // The first installed candidate wins. If none is installed, the slot ends up
                // holding the first candidate, e.g. "Arial".
                resolvedFamilies[i] = familyAliases[i][0];
            }
        }
    }

    /**
     * Resolve the given font-family generic name.
     * 
     * @param family generic font family.
     * @return resolved font family.
     */
    static String resolveFamily( String family )
    {
        String result = null;
        int idx = indexOfGenericFamily( family );
        if( idx != -1 )
        {
            result = resolvedFamilies[idx];
        }
        return result;
    }

    /**
     * Find the index of the generic font-family name in the internal array.
     * 
     * @param family generic font family.
     * @return index of the family in the internal array.
     */
    private static int indexOfGenericFamily( String family )
    {
        // family must not be null.
        family = family.toLowerCase();
        for( int i = 0; i < genericFamilies.length; i++ )
        {
            if( genericFamilies[i].equals( family ) )
            {
                // For example, "sans serif" at index 3 gives 3 % 3 = 0.
                return i % 3;
            }
        }
        return -1;
    }

    /**
     * Replace generic font-family name with the resolved font family.
     * 
     * @param html input html.
     * @return updated html.
     */
    static String replaceFontFamilies( String html )
    {
        List<Span> refs = findFontFamilyRefs( html );
        if( refs != null )
        {
            // Replacing from back to front keeps the offsets of earlier spans valid while text
            // lengths change.
            for( int i = refs.size() - 1; i >= 0; i-- )
            {
                Span span = refs.get( i );
                int start = span.getOffset();
                int len = span.getLength();
                // The second value of each Span is the generic family index stored by
                // findFontFamilyRefs, not a text length.
                html = html.substring( 0, start ) + resolvedFamilies[len % 3] + html.substring( start + genericFamilies[len].length() );
            }
        }

        return html;
    }

    /**
     * Finds the references to generic font-family names in the given html.
     * 
     * @param html input html.
     * @return list of spans with offset and family index, or null if none found.
     */
    private static List<Span> findFontFamilyRefs( String html )
    {
        // Stays null when no reference is found, and the caller checks for that.
        List<Span> result = null;
        // The search runs on a lowercased copy so that matching ignores case. Its offsets are used
        // against the original html.
        html = html.toLowerCase();
        int start = 0;
        search: while( true )
        {
            int idx = html.indexOf( "font-family", start );
            if( idx <= -1 )
            {
                break;
            }
            start = idx + "font-family".length();
            idx = start;
            // Only whitespace may sit between the property name and the colon. Any other character
            // abandons this match and searches on from after the name.
            while( idx < html.length() )
            {
                char c = html.charAt( idx );
                if( Character.isWhitespace( c ) )
                {
                    idx++;
                }
                else if( c == ':' )
                {
                    idx++;
                    break;
                }
                else
                {
                    // no colon after the property name: search on after it
                    continue search;
                }
            }
            while( idx < html.length() )
            {
                char c = html.charAt( idx );
                if( Character.isWhitespace( c ) )
                {
                    idx++;
                }
                else
                {
                    // One opening double quote is skipped. A single quote is not, so a value
                    // starting with one never matches.
                    if( c == '"' )
                    {
                        idx++;
                    }
                    break;
                }
            }
            // Only the first value after the colon is checked. Later entries in a font list are
            // left as they are.
            for( int i = 0; i < genericFamilies.length; i++ )
            {
                if( html.startsWith( genericFamilies[i], idx ) )
                {
                    if( result == null )
                    {
                        result = new ArrayList<Span>();
                    }
                    result.add( new Span( idx, i ) );
                    idx += genericFamilies[i % 3].length();
                    break;
                }
            }
            // The next search resumes after the matched name, or at the start of the value if
            // nothing matched.
            start = idx;
        }
        return result;
    }

}
