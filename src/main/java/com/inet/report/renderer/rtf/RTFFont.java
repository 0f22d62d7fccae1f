/*
 * Builds the font table group of an RTF document and hands out the font numbers used in text. The
 * constructor stores the configured replacements for logical fonts in a static array, picks a
 * language index from the file.encoding property and writes the default font marker and five base
 * fonts into the given stream. getFontLayout and getFontID(String, int) map logical names, append
 * each new font to the table once and return its number, which equals its position in
 * fontsInTable. getFontLayout also keeps that number per returned FontLayout so
 * getFontID(FontLayout) can find it later.
 */
package com.inet.report.renderer.rtf;

import com.inet.config.ConfigValue;
import com.inet.lib.util.SecurityUtils;
import com.inet.report.BaseUtils;
import com.inet.config.ConfigKey;
import com.inet.report.layout.FontLayout;
import com.inet.report.renderer.FontCacheLocator;
import com.inet.report.util.CCConstants;
import com.inet.report.util.MemoryStream;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Manages the font table of an RTF document. Logical fonts are mapped to the configured RTF fonts and every used font
 * is written once into the font table.
 */
public class RTFFont {

    /**
     * Opening of the font table group; the base fonts and every added font follow it in the same
     * stream.
     */
    private static final byte[] FONTTBL = BaseUtils.getBytes( "{\\fonttbl" );

    // values from Configuration

    private final static ConfigValue<String> FONTMAPPING_RTF_SERIF = new ConfigValue<String>(
            ConfigKey.FONTMAPPING_RTF_SERIF );

    private final static ConfigValue<String> FONTMAPPING_RTF_SANSSERIF = new ConfigValue<String>(
            ConfigKey.FONTMAPPING_RTF_SANSSERIF );

    /**
     * The third logical font takes its replacement from the XLS monospaced mapping key.
     */
    private final static ConfigValue<String> FONTMAPPING_XLS_MONOSPACED = new ConfigValue<String>(
            ConfigKey.FONTMAPPING_XLS_MONOSPACED );

    /**
     * Replacement fonts for the logical font names, read from the configuration.
     */
    private final static String[] LOGICAL_FONT_MAPPING = new String[3];

    /**
     * Compared with the upper-cased font name, so entries must be upper case.
     */
    private final static String[] UNICODE_FONT_NAMES = new String[] { "ARIAL UNICODE MS" };

    /**
     * Extra leading given to a Unicode font whose layout reports zero leading.
     */
    private final static int EXTRA_LEADING = (int)( 17.0 );

    private final static byte[][] FONT_PITCH = new byte[][] { BaseUtils.getBytes( "\\fpqr0" ),
                                                              BaseUtils.getBytes( "\\fpqr1" ),
                                                              BaseUtils.getBytes( "\\fpqr2" ) };

    /**
     * Family names written after a backslash and chosen through RTF_FAMILY_TABLE; e.g. entry 2 is
     * fswiss.
     */
    private final static byte[][] FONT_FAMILIES = { BaseUtils.getBytes( "ftech" ), BaseUtils.getBytes( "froman" ),
                                                    BaseUtils.getBytes( "fswiss" ), BaseUtils.getBytes( "fmodern" ),
                                                    BaseUtils.getBytes( "fscript" ), BaseUtils.getBytes( "fdecor" ),
                                                    BaseUtils.getBytes( "fbidi" ), BaseUtils.getBytes( "fnil" ) };

    /**
     * initFTable writes only the first five entries of RTF_FONT_NAMES, as font numbers 0 to 4.
     */
    private final static int BASIS_FAMILIES_SIZE = 5; // 5 basic fonts

    /**
     * A name's position here is its index into RTF_FAMILY_TABLE, FONT_PITCH_IND and
     * DEFAULT_LANG_IND.
     */
    final static String[] RTF_FONT_NAMES = new String[] { "Times New Roman", "Arial", "Courier New", "Symbol",
                                                          "MS Mincho", "MS Sans Serif", "Pica", "Palatino", "Zapf",
                                                          "Cursive", "Miriam", "Tahoma", "Century", ""
    };

    /* index in FONT_FAMILIES for each entry of RTF_FONT_NAMES */
    private final static int[] RTF_FAMILY_TABLE = { 1, 2, 3, 0, 1, 2, 3, 1, 5, 4, 6, 2, 1, 1 };

    /**
     * INDEX OF PITCH IN FONT_PITCH
     */
    private final static int[] FONT_PITCH_IND = { 2, 2, 1, 2, 0, 2, 1, 2, 2, 2, 1, 2, 2, 2 };

    private final static int[] DEFAULT_LANG_FONT_IND = { 0, 0, 0, 0, 0, 11, 10, 0, 4 };

    private final static String[] FONT_SUFF = new String[] { "", " CE", " Cyr", " Greek", " Tur", " Hebrew", " Arabic",
                                                             " Baltic", "" };

    /**
     * The first nine entries line up with LANG_CODEPAGE, e.g. Cp932 with \fcharset128.
     */
    private final static byte[][] LANG_CHARSET = new byte[][] { BaseUtils.getBytes( "\\fcharset0" ),
                                                                BaseUtils.getBytes( "\\fcharset238" ),
                                                                BaseUtils.getBytes( "\\fcharset204" ),
                                                                BaseUtils.getBytes( "\\fcharset161" ),
                                                                BaseUtils.getBytes( "\\fcharset162" ),
                                                                BaseUtils.getBytes( "\\fcharset177" ),
                                                                BaseUtils.getBytes( "\\fcharset178" ),
                                                                BaseUtils.getBytes( "\\fcharset186" ),

                                                                /* Asian charsets */
                                                                BaseUtils.getBytes( "\\fcharset128" ),
                                                                BaseUtils.getBytes( "\\fcharset134" ),
                                                                BaseUtils.getBytes( "\\fcharset136" ) };

    /**
     * Java code page names, the index corresponds to LANG_CHARSET
     */
    private final static String[] LANG_CODEPAGE = new String[] { "Cp1252", "Cp1250", "Cp1251", "Cp1253", "Cp1254",
                                                                 "Cp1255", "Cp1256", "Cp1257", "Cp932" // Japanese
    };

    /**
     * Index in LANG_CHARSET for each entry of RTF_FONT_NAMES
     */
    private final static int[] DEFAULT_LANG_IND = { 0, 0, 0, 0, 8, 0, 0, 0, 0, 0, 6, 5, 0, 0 };

    /**
     * Stream the font table is written into, supplied by the constructor's caller.
     */
    private MemoryStream fontTable;

    /**
     * Names in font-number order; entries are only appended, so a name's index stays its RTF font
     * number.
     */
    private ArrayList<String> fontsInTable;

    /**
     * Maps each FontLayout returned by getFontLayout to the Integer font number of its font.
     */
    private final HashMap fontLayout2FontID;

    /**
     * Font number written after the default font marker; it stays 0, the first base font.
     */
    private int defaultFontInd;

    /**
     * Static, so the code page found by the latest instance is shared by all instances.
     */
    private static String codePageClobal;

    /**
     * -1 until setLangIndex runs; afterwards the matched index into LANG_CODEPAGE, or 0.
     */
    private int languageIndexGlobal;

    /**
     * @param fontTable
     *            the stream for the font table
     */
    RTFFont( MemoryStream fontTable ) {
        // The static mapping is refilled from the configuration on each construction, so every
        // instance sees the latest values.
        LOGICAL_FONT_MAPPING[0] = FONTMAPPING_RTF_SERIF.get();
        LOGICAL_FONT_MAPPING[1] = FONTMAPPING_RTF_SANSSERIF.get();
        LOGICAL_FONT_MAPPING[2] = FONTMAPPING_XLS_MONOSPACED.get();

        this.fontTable = null;
        fontsInTable = null;
        defaultFontInd = 0;
        languageIndexGlobal = -1;
        this.fontTable = fontTable;
        fontsInTable = new ArrayList<String>();
        defaultFontInd = 0;

        fontLayout2FontID = new HashMap();

        // initFTable must run before any getFontID call so that the base fonts take numbers 0 to
        // 4.
        setLangIndex();
        initFTable();
    }

    /**
     * Determines the language index from the file encoding.
     */
    private void setLangIndex() {
        if( languageIndexGlobal != -1 ) {
            return;
        }
        try {
            codePageClobal = SecurityUtils.getSystemProperty( "file.encoding" );
            languageIndexGlobal = 0;
            // Linear search for the exact code page name; e.g. Cp1251 gives index 2.
            while( languageIndexGlobal < LANG_CODEPAGE.length && !LANG_CODEPAGE[languageIndexGlobal].equals( codePageClobal ) ) {
                languageIndexGlobal++;
            }
            // A match returns at once; no match, or any Throwable while reading the property,
            // falls through to Cp1252 with index 0 and an info log entry.
            if( languageIndexGlobal < LANG_CODEPAGE.length ) {
                return;
            }
        } catch( Throwable e ) {
            // intentionally empty
        }
        BaseUtils.info( "File encoding not found: default code page 1252 will be used" );
        codePageClobal = "Cp1252";
        languageIndexGlobal = 0;
    }

    /**
     * Standard font must be set before any font is declared.
     */
    private void initFTable() {
        // Writes the default font marker and number, then opens the table; e.g. font 0 gets
        // froman, \fcharset0, \fpqr2 and Times New Roman, and font 4 gets froman, \fcharset128 and
        // \fpqr0.
        fontTable.write( RTFUtils.DEFF );
        fontTable.writeIntAsString( defaultFontInd );
        fontTable.write( FONTTBL );
        for( int i = 0; i < BASIS_FAMILIES_SIZE; i++ ) {
            fontTable.write( RTFUtils.BACKSLASHF );
            fontTable.writeIntAsString( i );
            fontTable.write( '\\' );
            fontTable.write( FONT_FAMILIES[RTF_FAMILY_TABLE[i]] );
            fontTable.write( LANG_CHARSET[DEFAULT_LANG_IND[i]] );
            fontTable.write( FONT_PITCH[FONT_PITCH_IND[i]] );

            fontTable.write( ' ' );
            fontTable.write( BaseUtils.getBytes( RTF_FONT_NAMES[i] ) );
            fontTable.write( RTFUtils.COLBRE );
            // Recording the names makes getFontID return 0 to 4 for these fonts instead of adding
            // them again.
            fontsInTable.add( RTF_FONT_NAMES[i] );
        }
    }

    public FontLayout getFontLayout( String fontName, int style, int size, String language ) {
        // Only the two lowest style bits are kept, e.g. style 7 becomes 3.
        style = style & 3;
        fontName = mapRtfFonts( fontName );
        FontLayout layout = FontCacheLocator.get().getFontCache().getFontLayout( fontName, style, size, false );
        if( isUnicodeFont( fontName ) && layout.getLeading() == 0 ) {
            layout.setExtraLeading( EXTRA_LEADING );
        }
        // Write id and layout to fontStack
        int fontID = getFontID( fontName, 0 );
        // The font number is stored under the layout so getFontID(FontLayout) can return it later.
        fontLayout2FontID.put( layout, new Integer( fontID ) );
        return layout;
    }

    private boolean isUnicodeFont( String fontName ) {
        fontName = fontName.toUpperCase();
        for( int i = 0; i < UNICODE_FONT_NAMES.length; i++ ) {
            if( UNICODE_FONT_NAMES[i].equals( fontName ) ) {
                return true;
            }
        }
        return false;
    }

    /**
     * Normalizes the physical and logical fonts to the compatible printer font in RTF (Word)
     *
     * @param fontName
     *            The input name
     * @return The name which is compatible with RTF (Word)
     */
    static String mapRtfFonts( String fontName ) {
        // Logical Fonts, in order to access CCConstants.LogicalFontNames
        String logFont = fontName.toUpperCase();
        // The i-th logical name maps to the i-th configured replacement; any other name comes back
        // unchanged, keeping its case.
        for( int i = 0; i < CCConstants.LOGICAL_FONT_NAMES.length; i++ ) {
            if( CCConstants.LOGICAL_FONT_NAMES[i].equals( logFont ) ) {
                fontName = LOGICAL_FONT_MAPPING[i];
                break;
            }
        }

        return fontName;
    }

    int getFontID( String fontName, int style ) {
        fontName = mapRtfFonts( fontName );

        // The lookup uses the mapped name and is case sensitive, so names differing only in case
        // get separate entries.
        int fontID = fontsInTable.indexOf( fontName );
        if( fontID == -1 ) {
            // Fonts without a known charset use index 0, and index 0 writes no \fcharset at all.
            int langInd = FontListRTF.getCharSetTableIndex( fontName );
            if( langInd == -1 ) {
                langInd = 0;
            }
            // The next free number is the list size; after the five base fonts the first added
            // font gets 5.
            fontID = fontsInTable.size();
            fontsInTable.add( fontName );

            // Write Fonts in fonttable
            fontTable.write( RTFUtils.BACKSLASHF );
            fontTable.writeIntAsString( fontID );
            // Added fonts carry no family or pitch code, only an optional charset and the name.
            if( langInd > 0 ) {
                fontTable.write( LANG_CHARSET[langInd] );
            }
            fontTable.write( ' ' );
            fontTable.write( BaseUtils.getBytes( fontName ) );
            fontTable.write( RTFUtils.COLBRE );
        }
        return fontID;
    }

    /**
     * Get the RTF font id of a font layout. If the layout is null or the layout font was not added by {@link #getFontID(String, int)}
     * before then zero will be return.
     *
     * @param fl
     *            FontLayout
     * @return The font ID
     */
    int getFontID( FontLayout fl ) {
        int ret = 0;
        if( fl != null ) {
            Integer fontID = (Integer)fontLayout2FontID.get( fl );
            if( fontID != null ) {
                ret = fontID.intValue();
            }
        }
        return ret;
    }

    /**
     * @return languageIndexGlobal
     */
    int getLanguageIndexGlobal() {
        return languageIndexGlobal;
    }

}
