package com.inet.report.renderer.html;

import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.List;

/**
 * A class for mapping logical fonts (serif, sansserif, monospaced) to exists in the system fonts.
 *
 *
 */
public class HtmlFontMapper
{
    private static final String FONT_FAMILY = "font-family";

    /** The list of the logical (CSS) font names. */
    private static final String[] LOG_FONT_NAMES =
    { "sansserif", "serif", "monospaced", "sans serif" };
    /** The lists of font names that are approximately correspond to the logical fonts. */
    private static String[][] LISTS_OF_MAPPING_FONT_NAMES =
    {
        { "Arial", "Helvetica", "sans-serif" }, { "Times New Roman", "Times", "serif" }, { "Courier New", "monospace" } };
    /** The mapping of the logical font names and exists fonts names. */
    private static String[] MAPPING_FONT_NAMES = new String[3];

    /* Creates mapping of the logical font names and exists fonts names. */
    static
    {
        GraphicsEnvironment graphicsEnvironment = GraphicsEnvironment.getLocalGraphicsEnvironment();
        String[] fontFamilyNames = graphicsEnvironment.getAvailableFontFamilyNames();
        for( int i = 0; i < fontFamilyNames.length; i++ )
        {
            // Installed family names are lowercased in place so matching ignores case.
            fontFamilyNames[i] = fontFamilyNames[i].toLowerCase();
        }
        for( int i = 0; i < LISTS_OF_MAPPING_FONT_NAMES.length; i++ )
        {
            // The first candidate installed on this machine wins; the labelled break leaves only
            // the inner loops.
            names: for( int j = 0; j < LISTS_OF_MAPPING_FONT_NAMES[i].length; j++ )
            {
                String name = LISTS_OF_MAPPING_FONT_NAMES[i][j].toLowerCase();
                for( int k = 0; k < fontFamilyNames.length; k++ )
                {
                    if( fontFamilyNames[k].equals( name ) )
                    {
                        MAPPING_FONT_NAMES[i] = LISTS_OF_MAPPING_FONT_NAMES[i][j];
                        break names;
                    }
                }
                // Set for every candidate that is missing, so when none is installed the first
                // name of the list is kept as fallback.
                MAPPING_FONT_NAMES[i] = LISTS_OF_MAPPING_FONT_NAMES[i][0];
            }
        }
    }

    /**
     * The method returns a font name for the given font name. If the given font name is a logical font name then the
     * method returns the name of the exists font that is approximately correspond to the logical font, otherwise the
     * method returns null.
     *
     * @param fontName font name
     * @return a font name for the given font name
     */
    public static String getMappingFontName( String fontName )
    {
        String name = null;
        int index = getLogFontIndex( fontName );
        if( index != NOT_FOUND )
        {
            name = MAPPING_FONT_NAMES[index];
        }
        return name;
    }

    /** Constant of "not found" value. */
    private static final int NOT_FOUND = -1;

    /**
     * Returns the index of the given logical (CSS) font name in the list of the logical font names LOG_FONT_NAMES.
     * If the given font name is not a logical font name (one of LOG_FONT_NAMES) then the method returns
     * {@link #NOT_FOUND NOT_FOUND}.
     *
     * @param fontName a CSS font name
     * @return the index of the given CSS font name in the list of the logical font names LOG_FONT_NAMES
     */
    private static int getLogFontIndex( String fontName )
    {
        String name = fontName.toLowerCase();
        for( int i = 0; i < LOG_FONT_NAMES.length; i++ )
        {
            if( LOG_FONT_NAMES[i].equals( name ) )
            {
                // "sans serif" sits at index 3 and folds onto index 0, so it maps like
                // "sansserif".
                return i % 3;
            }
        }
        return NOT_FOUND;
    }

    /**
     * Replaces all logical (CSS) fonts to exists fonts in the given HTML formula string. The logical fonts found in the
     * list of the logical font names LOG_FONT_NAMES. The exists fonts correspond to the logical fonts found in the
     * list of the corresponded font names {@link #MAPPING_FONT_NAMES MAPPING_FONT_NAMES}.
     *
     * @param formula HTML formula string
     * @return the given formula in which all logical (CSS) fonts are replaced to exist fonts
     */
    public static String replaceLogicalFontsInHtmlFormula( String formula )
    {
        List<LogicalFontsMarker> list = markLogicalFontsInHtmlFormula( formula );
        if( list != null )
        {
            // Replaced from last to first so earlier offsets stay valid while lengths change.
            for( int i = list.size() - 1; i >= 0; i-- )
            {
                LogicalFontsMarker marker = list.get( i );
                int offset = marker.getOffset();
                int fontIndex = marker.getLogFontIndex();
                formula = formula.substring( 0, offset ) + MAPPING_FONT_NAMES[fontIndex % 3]
                    + formula.substring( offset + LOG_FONT_NAMES[fontIndex].length() );
            }
        }
        return formula;
    }

    /**
     * The method searches the logical (CSS) fonts in the given HTML formula string. The logical fonts found in the list
     * of the logical font names LOG_FONT_NAMES. This method works like the HTML text interpreter and follows similar
     * rules: for example HTML interpreter ignores white spaces.
     *
     * @param formula HTML formula string
     * @return the list of the logical (CSS) fonts found in the given HTML formula string
     */
    private static List<LogicalFontsMarker> markLogicalFontsInHtmlFormula( String formula )
    {
        List<LogicalFontsMarker> list = null;
        // Lowercased only for searching; offsets refer equally to the original since lowercasing
        // keeps these ASCII names the same length.
        String form = formula.toLowerCase();
        int fontFamilyPos = -1;
        int curPos = 0;
        while( ( fontFamilyPos = form.indexOf( FONT_FAMILY, curPos ) ) != -1 )
        {
            int i = fontFamilyPos + FONT_FAMILY.length();
            curPos = i;
            int colonPos = NOT_FOUND;
            while( i < form.length() )
            {
                char c = form.charAt( i );
                if( Character.isWhitespace( c ) )
                {
                    i++;
                    continue;
                }
                if( c == ':' )
                {
                    colonPos = i;
                }
                break;
            }
            // "font-family" without a following colon is skipped; the search resumes right after
            // the keyword.
            if( colonPos == -1 )
            {
                continue;
            }
            i++;
            while( i < form.length() )
            {
                char c = form.charAt( i );
                if( Character.isWhitespace( c ) )
                {
                    i++;
                    continue;
                }
                // One opening double quote is skipped; single quotes are not, so a name in single
                // quotes is never matched.
                if( c == '"' )
                {
                    // it is begining of a font family name,
                    // skip it
                    i++;
                }
                break;
            }
            int fontNameLen = 0;
            int fontNamePos = i;
            for( int j = 0; j < LOG_FONT_NAMES.length; j++ )
            {
                // This is a prefix match, so "serifx" is recorded as well.
                if( form.startsWith( LOG_FONT_NAMES[j], fontNamePos ) )
                {
                    if( list == null )
                    {
                        list = new ArrayList<LogicalFontsMarker>();
                    }
                    list.add( new LogicalFontsMarker( fontNamePos, j ) );
                    fontNameLen = LOG_FONT_NAMES[j].length();
                    break;
                }
            }
            // With no match the search resumes at the value start, so each occurrence is examined
            // once.
            curPos = fontNamePos + fontNameLen;
        }
        return list;
    }
}
