package com.inet.report.config.font.cepack;

import org.apache.fontbox.afm.FontMetrics;
import org.apache.fontbox.cff.CFFISOAdobeCharset;
import org.apache.fontbox.util.BoundingBox;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.font.encoding.GlyphList;

import com.inet.report.config.font.CharGlyphMap;

/**
 * Class CESansSerifRegData contains the core font metric information of the sans serif font in regular style. The
 * glyph widths and font parameters are those of Helvetica from the Adobe font metrics (AFM) of the standard 14 fonts
 * that Apache PDFBox ships; they are read at class load. It also holds the character map and the helpers that the
 * other core fonts of this package use with their own AFM.
 * <p>
 * The character map must fit the width table of {@link CESansSerifBoldData}, which lists its widths in the glyph order
 * of this map without naming the glyphs. The structure of that table shows the order: glyphs 0 to 228 are the CFF
 * ISOAdobe charset (.notdef, the printable ASCII of the Adobe standard encoding with quoteright at 8 and quoteleft at
 * 65, the rest of the standard encoding, the further Latin-1 signs and the accented Latin-1 letters in alphabetic
 * order, each with the width of its base letter). Glyphs 393 to 521 are the accented letters of Latin Extended-A,
 * grouped by base letter in alphabetic name order (upper case, AEacute, lower case, aeacute); every group has the
 * width of its base letter, so the order inside a group does not change a width. Group slots that the widths can not
 * name stay unmapped. Glyph 229 (the width of Eth) is taken as Dcroat and 234 (the width of d) as dcroat. All other
 * glyphs of the bold table (further symbols, Greek, Cyrillic, figure variants) can not be told from the widths alone
 * and are not mapped; their characters get {@link CEFontData#MISSING_WIDTH}.
 */
public class CESansSerifRegData extends CEFontData
{

    /** number of glyphs of the CFF ISOAdobe charset, .notdef included */
    private static final int ISO_ADOBE_COUNT = 229;

    /** first glyph of the accented Latin Extended-A letters */
    private static final int LATIN_EXT_A = 393;

    /** glyph names of the Latin Extended-A block in glyph order, "-" for a slot that is not mapped */
    private static final String LATIN_EXT_A_NAMES = "Abreve Amacron Aogonek Aringacute Cacute Ccaron Ccircumflex "
        + "Cdotaccent Dcaron Ebreve Ecaron Edotaccent Emacron Eogonek Gbreve Gcircumflex Gcommaaccent Gdotaccent - "
        + "Hcircumflex Ibreve Idotaccent Imacron Iogonek Itilde Jcircumflex Kcommaaccent Lacute Lcaron Lcommaaccent "
        + "Ldot - Nacute Ncaron Ncommaaccent - Obreve Ohungarumlaut Omacron Oslashacute Racute Rcaron Rcommaaccent "
        + "Sacute Scedilla Scircumflex Scommaaccent Tcaron Tcommaaccent Ubreve Uhungarumlaut Umacron Uogonek Uring "
        + "Utilde Wacute Wcircumflex Wdieresis Wgrave Ycircumflex Ygrave - Zacute Zdotaccent AEacute abreve amacron "
        + "aogonek aringacute cacute ccaron ccircumflex cdotaccent dcaron ebreve ecaron edotaccent emacron eogonek "
        + "gbreve gcircumflex gcommaaccent gdotaccent - hcircumflex ibreve imacron iogonek itilde jcircumflex "
        + "kcommaaccent lacute lcaron lcommaaccent ldot - nacute ncaron ncommaaccent - obreve ohungarumlaut omacron "
        + "oslashacute racute rcaron rcommaaccent sacute scedilla scircumflex scommaaccent tcaron tcommaaccent ubreve "
        + "uhungarumlaut umacron uogonek uring utilde wacute wcircumflex wdieresis wgrave ycircumflex ygrave - zacute "
        + "zdotaccent aeacute";

    /** accent suffixes of glyph names, removed to find the base letter of a glyph that an AFM lacks */
    private static final String ACCENTS =
        "(acute|breve|caron|cedilla|circumflex|commaaccent|dieresis|dot|dotaccent|grave|hungarumlaut|macron|ogonek|ring|tilde)$";

    /** glyph names by glyph number, null for glyphs that are not mapped */
    private static final String[] glyphNames;

    /** Character map, shared by all core fonts of this package */
    static CharGlyphMap map = new CharGlyphMap();

    static
    {
        String[] extA = LATIN_EXT_A_NAMES.split( " " );
        glyphNames = new String[LATIN_EXT_A + extA.length];
        CFFISOAdobeCharset isoAdobe = CFFISOAdobeCharset.getInstance();
        for( int gid = 0; gid < ISO_ADOBE_COUNT; gid++ )
        {
            glyphNames[gid] = isoAdobe.getNameForGID( gid );
        }
        glyphNames[229] = "Dcroat";
        glyphNames[234] = "dcroat";
        for( int i = 0; i < extA.length; i++ )
        {
            glyphNames[LATIN_EXT_A + i] = "-".equals( extA[i] ) ? null : extA[i];
        }
        GlyphList glyphList = GlyphList.getAdobeGlyphList();
        for( int gid = 1; gid < glyphNames.length; gid++ )
        {
            String unicode = glyphNames[gid] == null ? null : glyphList.toUnicode( glyphNames[gid] );
            if( unicode != null && unicode.length() == 1 )
            {
                map.put( unicode.charAt( 0 ), gid );
            }
        }
        // no-break space and soft hyphen use the glyphs of space and hyphen
        map.put( '\u00a0', map.get( ' ' ) );
        map.put( '\u00ad', map.get( '-' ) );
    }

    /**
    * Constructor creates the core sans serif font in regular style
    */
    protected CESansSerifRegData()
    {
        super( map, widths( "Helvetica" ), 0 );
        setParams( this, "Helvetica", false );
    }

    /**
     * Returns the widths of all glyphs of the map, read from the AFM of a standard 14 font. A glyph that the AFM lacks
     * gets the width of its base letter, e.g. Ccircumflex the width of C.
     * @param afmName name of the standard 14 font, e.g. Times-Roman
     * @return the widths by glyph number
     */
    static int[] widths( String afmName )
    {
        FontMetrics afm = Standard14Fonts.getAFM( afmName );
        int[] widths = new int[glyphNames.length];
        for( int gid = 0; gid < widths.length; gid++ )
        {
            String name = glyphNames[gid];
            float width = name == null ? 0 : afm.getCharacterWidth( name );
            if( width <= 0 && name != null )
            {
                width = afm.getCharacterWidth( name.replaceFirst( ACCENTS, "" ) );
            }
            widths[gid] = width > 0 ? Math.round( width ) : MISSING_WIDTH;
        }
        return widths;
    }

    /**
     * Sets the font parameters of a core font from the AFM of a standard 14 font. Ascent and descent are the upper and
     * lower edge of the font bounding box, as in {@link CESansSerifBoldData}; the AFM gives no leading, so it is 0.
     * @param data the core font
     * @param afmName name of the standard 14 font, e.g. Times-Roman
     * @param serif true for a serif font, for the flags
     */
    static void setParams( CEFontData data, String afmName, boolean serif )
    {
        FontMetrics afm = Standard14Fonts.getAFM( afmName );
        BoundingBox box = afm.getFontBBox();
        int italicAngle = Math.round( afm.getItalicAngle() );
        // PDF font descriptor flags: 1 fixed pitch, 2 serif, 32 nonsymbolic, 64 italic
        int flags = 32 | ( afm.getIsFixedPitch() ? 1 : 0 ) | ( serif ? 2 : 0 ) | ( italicAngle != 0 ? 64 : 0 );
        data.setFontParams( italicAngle, Math.round( box.getUpperRightY() ), -Math.round( box.getLowerLeftY() ), 0,
                            Math.round( afm.getCapHeight() ), Math.round( box.getLowerLeftX() ),
                            Math.round( box.getLowerLeftY() ), Math.round( box.getUpperRightX() ),
                            Math.round( box.getUpperRightY() ), Math.round( afm.getStandardVerticalWidth() ), flags );
    }

}
