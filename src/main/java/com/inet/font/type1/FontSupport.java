package com.inet.font.type1;

import org.apache.fontbox.cff.CFFCharset;
import org.apache.fontbox.cff.CFFExpertCharset;
import org.apache.fontbox.cff.CFFExpertSubsetCharset;
import org.apache.fontbox.cff.CFFStandardEncoding;
import org.apache.fontbox.cff.CFFStandardString;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

import java.util.Arrays;

/**
 * The predefined tables of the CFF format (Adobe Technical Note #5176): the standard strings, the expert charsets
 * and the standard encoding. The tables are read from Apache FontBox.
 */
public class FontSupport
{
    /**
     * The standard strings, index is the string id (SID). Strings of a font get the ids after these.
     */
    public static final String[] STD_STRINGS = new String[391];

    static
    {
        for( int sid = 0; sid < STD_STRINGS.length; sid++ )
        {
            STD_STRINGS[sid] = CFFStandardString.getName( sid );
        }
    }

    /**
     * The predefined charset 1 (Expert): the SID of each glyph index.
     */
    public static final int[] type1CExpertCharset = sidsOf( CFFExpertCharset.getInstance() );

    /**
     * The predefined charset 2 (ExpertSubset): the SID of each glyph index.
     */
    public static final int[] type1CExpertSubCharset = sidsOf( CFFExpertSubsetCharset.getInstance() );

    /**
     * Lists the SIDs of a predefined charset; glyph 0 is always .notdef with SID 0.
     *
     * @param charset the charset
     * @return the SID for each glyph index
     */
    private static int[] sidsOf( CFFCharset charset )
    {
        int[] sids = new int[STD_STRINGS.length];
        int count = 1;
        while( count < sids.length && charset.getSIDForGID( count ) != 0 )
        {
            sids[count] = charset.getSIDForGID( count );
            count++;
        }
        return Arrays.copyOf( sids, count );
    }

    /**
     * Get the SID of the glyph that a code of the standard encoding names.
     *
     * @param code the code in the standard encoding
     * @return the SID, 0 (.notdef) if the code is not used
     */
    public static int getSIDFromStanfardEncoding( int code )
    {
        int sid = Arrays.asList( STD_STRINGS ).indexOf( CFFStandardEncoding.getInstance().getName( code ) );
        return Math.max( sid, 0 );
    }

    /**
     * Get the Unicode character of the glyph that a code of the standard encoding names, as used by the accented
     * characters (seac) of Type 1 char strings.
     *
     * @param code the code in the standard encoding
     * @return the Unicode character, 0 if the code is not used
     */
    public static char getUnicodeFromStdCode( int code )
    {
        String unicode = GlyphList.getAdobeGlyphList().toUnicode( CFFStandardEncoding.getInstance().getName( code ) );
        return unicode == null || unicode.isEmpty() ? 0 : unicode.charAt( 0 );
    }
}
