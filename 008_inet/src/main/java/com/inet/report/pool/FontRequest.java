/*
 * Holds the parameters of one font lookup (family, size, candidate names, font collection, index
 * and excluded names) and turns them into font handles. createHandle builds the font data once
 * from the first candidate name, keeps it, and wraps it in a new handle on each call with that
 * call's decoration and spacing flags.
 */
package com.inet.report.pool;

import com.inet.report.FontContext;
import com.inet.report.FontFamily;

/**
 * This class holds font request parameters.
 */
public class FontRequest
{
    private FontFamily family;
    private int size;
    private TrueTypeFont fontData;
    private String[] fontNames;

    private FontCollection tables;
    private int tableIndex;
    private int limit = -1;
    private boolean forceEmbed;
    private int index;
    private String[] excludedNames;

    FontRequest( FontFamily family, int size, String[] fontNames, FontCollection tables, int tableIndex, String[] excludedNames )
    {
        this.family = family;
        this.size = size;
        setFontNames( fontNames );
        this.tables = tables;
        this.index = tableIndex;
        this.excludedNames = excludedNames;
    }

    /**
     * Create font handle from current request with font flags
     * 
     * @return font handle
     */
    PageLayout2 createHandle( boolean underline, boolean strikethrough, int charSpacing, FontContext fontContext )
    {
        // Built only on the first call, so later handles share this font data; needs a non-empty
        // name array.
        if( fontData == null )
        {
            fontData = new TrueTypeFont( tables, index, getFontNames()[0] );
        }
        PageLayout2 fontHandle = new PageLayout2(tables, fontData, underline, strikethrough, charSpacing,
                fontContext, getFontNames());
        // Only handles of embedded families are finished here.
        if( getFamily().isEmbedded() )
        {
            fontHandle.finish();
        }
        // Uses the index given to the constructor, not the value set by setTableIndex.
        fontHandle.tableIndex = index;
        return fontHandle;
    }

    void setForceEmbed( boolean forceEmbed )
    {
        this.forceEmbed = forceEmbed;
    }

    boolean isForceEmbed()
    {
        return forceEmbed;
    }

    boolean isExcluded( String fontName )
    {
        // A null list or null name means not excluded; names must match exactly and
        // case-sensitively, so "Serif" does not exclude "serif".
        if( excludedNames == null || fontName == null )
            return false;
        for( int i = 0; i < excludedNames.length; i++ )
        {
            if( fontName.equals( excludedNames[i] ) )
                return true;
        }
        return false;
    }

    void setFontNames( String[] fontNames )
    {
        this.fontNames = fontNames;
    }

    String[] getFontNames()
    {
        return fontNames;
    }

    void setTableIndex( int index )
    {
        this.tableIndex = index;
    }

    void setLimit( int limit )
    {
        this.limit = limit;
    }

    FontFamily getFamily()
    {
        return family;
    }

    int getSize()
    {
        return size;
    }

}
