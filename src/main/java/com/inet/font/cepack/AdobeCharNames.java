package com.inet.font.cepack;

import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

import javax.annotation.Nullable;

/**
 * The glyph names of the characters after the Adobe Glyph List, as used in the encoding differences of PDF and
 * PostScript fonts. The list is read from Apache PDFBox.
 */
public class AdobeCharNames
{
    /** the name that the list gives for unknown characters */
    private static final String NOTDEF = ".notdef";

    private AdobeCharNames()
    {
        // static only
    }

    /**
     * Returns the name of a character.
     *
     * @param c the character
     * @return its name, e.g. <code>alpha</code> or <code>minus</code>, or null if the list has no name for it
     */
    @Nullable
    public static String getCharName( char c )
    {
        String name = GlyphList.getAdobeGlyphList().codePointToName( c );
        return name == null || NOTDEF.equals( name ) ? null : name;
    }
}
