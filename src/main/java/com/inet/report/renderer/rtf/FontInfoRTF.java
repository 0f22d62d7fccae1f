package com.inet.report.renderer.rtf;

import java.util.HashMap;

/**
 * Class is only container for informations about font
 */
public class FontInfoRTF
{
    private String fontName;

    private FontInfoRTF.CHARSET charset;

    /**
     * Charset specification contains name and tableIndex which specify range of characters.
     * The tableIndex is -1 if no character table exists for the charset.
     */
    public enum CHARSET
    {
        /**
         * tableIndex numbers a character table, or is -1 for none. SHIFT_JIS, GB2312 and BIG5 use
         * 8, 9 and 10.
         */
        ANSI( 0, "ANSI" ),
        DEFAULT( -1, "Default" ),
        SYMBOL( -1, "Symbol" ),
        INVALID( -1, "Invalid" ),
        MAC( -1, "Mac" ),
        SHIFT_JIS( 8, "Shift Jis" ),
        HANGUL( -1, "Hangul" ),
        JOHAB( -1, "Johab" ),
        GB2312( 9, "GB2312" ),
        BIG5( 10, "Big5" ),
        GREEK( 3, "Greek" ),
        TURKISH( 4, "Turkish" ),
        VIETNAMESE( -1, "Vietnamese" ),
        HEBREW( 5, "Hebrew" ),
        ARABIC( 6, "Arabic" ),
        ARABIC_TRAD( -1, "Arabic Traditional" ),
        ARABIC_USER( -1, "Arabic user" ),
        HEBREW_USER( -1, "Hebrew user" ),
        BALTIC( 7, "Baltic" ),
        RUSSIAN( 2, "Russian" ),
        THAI( -1, "Thai" ),
        EASTERN_EUROP( 1, "Eastern European" );

        private int tableIndex;

        /**
         * charsets by their name
         */
        private static HashMap<String, CHARSET> lookup = new HashMap<String, CHARSET>();

        /**
         * Runs after all constants exist, because an enum's static fields are initialized after
         * its constants. The names are distinct, so no entry overwrites another.
         */
        static
        {
            for (CHARSET clientCharset : CHARSET.values())
            {
                lookup.put(clientCharset.getCharSetName(), clientCharset);
            }
        }

        private String chrsetName;


        /**
         * @param tableIndex index of the character table for this charset, -1 if none
         * @param chrsetName display name of the charset
         */
        CHARSET( int tableIndex, String chrsetName )
        {
            this.tableIndex = tableIndex;
            this.chrsetName = chrsetName;
        }


        String getCharSetName()
        {
            return chrsetName;
        }

    }

    /**
     * Create informations about font family
     *
     * @param fontFamily    family name
     * @param charset specification - index of charset table and charset name
     */
    FontInfoRTF(String fontFamily,  CHARSET charset)
    {
        fontName = fontFamily;
        this.charset = charset;
    }

    /**
     * Gives -1 for charsets without a table, the same value as FontListRTF.NOT_FOUND.
     */
    public int getCharsetTableIndex()
    {
        return charset.tableIndex;
    }

    /**
     * Exact, case-sensitive match; null never matches.
     */
    public boolean hasName(String fontFamilyName)
    {
        if (fontFamilyName == null)
        {
            return false;
        }
        return fontFamilyName.equals(fontName);
    }
}
