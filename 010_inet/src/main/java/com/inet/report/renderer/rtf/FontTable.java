package com.inet.report.renderer.rtf;

import com.inet.config.ConfigValue;
import com.inet.lib.util.SecurityUtils;
import com.inet.report.BaseUtils;
import com.inet.config.ConfigKey;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Writes the RTF font table. The constructor writes the default font entries; further fonts are
 * added on demand by getFontIndex(). The generic Java font families are mapped to the configured
 * RTF font names.
 * Class has only package access.
 */
class FontTable
{

    // saves the character start code to avoid multiple concatenation
    private static final byte[] FONT_TABLE_START;
    static
    {
        byte[] fstart = BaseUtils.getBytes( "{\\fonttbl" );
        FONT_TABLE_START = fstart;
    }

    /**
     * Mapping name for SERIF mapping
     */
    private static final ConfigValue<String> serifFontMapping = new ConfigValue<>( ConfigKey.FONTMAPPING_RTF_SERIF );

    /**
     * Mapping name for SANSSERIF mapping
     */
    private static final ConfigValue<String> sansSerifFontMapping = new ConfigValue<>( ConfigKey.FONTMAPPING_RTF_SANSSERIF );

    /**
     * Mapping name for MONOSPACED mapping
     */
    private static final ConfigValue<String> monospacedFontMapping = new ConfigValue<>( ConfigKey.FONTMAPPING_RTF_MONOSPACED );

    /**
     * Shared by all instances and refilled by each constructor. Entry i maps
     * GENERIC_FAMILY_NAMES[i], so that list must hold at most three names in serif, sans serif,
     * monospaced order.
     */
    private static final String[] mappedFontNames = new String[3]; // used for family mapping

    // Fonts with these names supports Unicode character encoding without the need for emulation
    private static final String[] unicodeFontNames = { "ARIAL UNICODE MS" };

    /**
     * The RTF font pitch tags.
     */
    private static final byte[][] fontPitchCodes = { BaseUtils.getBytes( "\\fpqr0" ), BaseUtils.getBytes( "\\fpqr1" ),
                            BaseUtils.getBytes( "\\fpqr2" ) };

    /**
     * Indexed by defaultFontFamilies. Each code is written after a backslash.
     */
    private static final byte[][] fontFamilyCodes = { BaseUtils.getBytes( "ftech" ),
                            BaseUtils.getBytes( "froman" ), // Times 
                            BaseUtils.getBytes( "fswiss" ), // Arial 
                            BaseUtils.getBytes( "fmodern" ), // Courier 
                            BaseUtils.getBytes( "fscript" ),
                            BaseUtils.getBytes( "fdecor" ),
                            BaseUtils.getBytes( "fbidi" ), BaseUtils.getBytes( "fnil" ) };

    /**
     * Default font names, Times New Roman prefered for serif 
     */
    private static final String[] defaultFontNames = { "Times New Roman", "Arial", "Courier New", "Symbol", "MS Mincho",
                            "MS Sans Serif", "Pica", "Palatino", "Zapf", "Cursive", "Miriam", "Tahoma", "Century", "" };

    /**
     * Family code indexes of the default fonts.
     */
    private static final int[] defaultFontFamilies = { 1, 2, 3, 0, 1, 2, 3, 1, 5, 4, 6, 2, 1,
                            1 };

    /**
     * Pitch code indexes of the default fonts.
     * 0 default pitch, 1 fixed, 2 variable
     */
    private static final int[] defaultFontPitches = { 2, 2, 1,
                            2, 0, 2, 1, 2, 2,
                            2, 1, 2, 2, 2 };

    /**
     * Charset codes of default fonts.
     */
    private static final int[] defaultFontCharsets = { 0,
                            0,
                            0,
                            0, 0, 11,
                            10,
                            0,
                            4,
                    };

    private static final String[] charsetSuffixes = { "", " CE", " Cyr", " Greek", " Tur", " Hebrew", " Arabic", " Baltic",
                            "" };

    /**
     * Indexed by codePageCharsetIndexes and by FontCharsetTable.codePageOf. Index 0 is the default
     * charset.
     */
    private static final byte[][] charsetCodes = { BaseUtils.getBytes( "\\fcharset0" ),
                            BaseUtils.getBytes( "\\fcharset238" ),
                            BaseUtils.getBytes( "\\fcharset204" ),
                            BaseUtils.getBytes( "\\fcharset161" ),
                            BaseUtils.getBytes( "\\fcharset162" ),
                            BaseUtils.getBytes( "\\fcharset177" ),
                            BaseUtils.getBytes( "\\fcharset178" ),
                            BaseUtils.getBytes( "\\fcharset186" ),
                            BaseUtils.getBytes( "\\fcharset128" ),
                            BaseUtils.getBytes( "\\fcharset134" ),
                            BaseUtils.getBytes( "\\fcharset136" ),
                    };

    /** Contains the Java code page names that can be detected */
    private static final String[] javaCodePageNames = { "Cp1252", // Latin 1
                            "Cp1250", // Eastern Europe
                            "Cp1251", // Cyrillic 
                            "Cp1253", // Greek
                            "Cp1254", // Turkish
                            "Cp1255", // Hebrew
                            "Cp1256", // Arabic
                            "Cp1257", // Baltic
                            "Cp932", // Japanese
    };

    // index into charsetCodes for each default font entry
    private static final int[] codePageCharsetIndexes = { 0, 0, 0, 0,
                            8,
                            0, 0, 0,
                            0,
                            0,
                            6,
                            5,
                            0, 0, };

    /** The shared stream writing the font table to the RTF document */
    private MemoryStream output;

    /** The font names already written to the font table, in the order of their index */
    private ArrayList<String> fontNames;

    /** Maps each created layout font to its index in the font table */
    private final HashMap fontIndexMap;

    /** The default font index written after the default font tag */
    private int fontCount;

    /** The detected Java file encoding */
    private static String fileEncoding;

    /** Index of the file encoding in javaCodePageNames */
    private int codePageIndex;

    /**
     * Create a new instance, initializes the family mapping.
     */
    FontTable( MemoryStream resultStream )
    {
        // The family mapping is read from the configuration at every construction and overwrites
        // the shared array.
        mappedFontNames[ 0 ] = serifFontMapping.get();
        mappedFontNames[ 1 ] = sansSerifFontMapping.get();
        mappedFontNames[ 2 ] = monospacedFontMapping.get();
        output = null;
        fontNames = null;
        fontCount = 0;
        codePageIndex = -1;
        output = resultStream;
        fontNames = new ArrayList<String>();
        fontCount = 0;
        fontIndexMap = new HashMap();
        // Encoding detection must come before the table write. codePageIndex -1 marks it as not
        // yet done.
        detectFileEncoding();
        writeFontTable();
    }

    /**
     * Detects the code page index of the Java file encoding, falls back to Cp1252.
     */
    private void detectFileEncoding()
    {
        if( codePageIndex != -1 ) //already set
        {
            return;
        }
        try
        {
            // A missing or unknown file.encoding, or any error reading it, falls back to Cp1252 at
            // index 0 and logs an info message.
            fileEncoding = SecurityUtils.getSystemProperty( "file.encoding" );
            codePageIndex = 0;
            // Ends as the position of the encoding in javaCodePageNames, or as the array length if
            // it is absent.
            while( codePageIndex < javaCodePageNames.length && !javaCodePageNames[ codePageIndex ].equals( fileEncoding ) )
            {
                codePageIndex++;
            }
            if( codePageIndex < javaCodePageNames.length )
            {
                return; // verified
            }
        }
        catch( Throwable err )
        {
        }
        // fallback:
        BaseUtils.info( "File encoding not found: default code page 1252 will be used" );
        fileEncoding = "Cp1252";
        codePageIndex = 0;
    }

    /**
     * Method writeFontTable. Writes the start of the font table with the default font entries.
     */
    private void writeFontTable()
    {
        // The default font index is fontCount, 0 here, so the first entry written below is the
        // default font.
        output.write( RtfTags.DEFAULT_FONT_TAG ); // write default font tag + index
        output.writeIntAsString( fontCount );
        output.write( FONT_TABLE_START ); // write {\fonttbl
        // Only the first five default fonts are written, as indexes 0 to 4. Their names go into
        // fontNames so later lookups reuse these indexes. The table's closing brace is not written
        // here.
        for( int i = 0; i < 5; i++ )
        {
            output.write( RtfTags.FONT_GROUP_START );
            output.writeIntAsString( i ); // font index
            output.write( '\\' );
            // Entry 0 thus reads 0\froman\fcharset0\fpqr2 Times New Roman between the group tags.
            output.write( fontFamilyCodes[ defaultFontFamilies[ i ] ] ); // font family
            output.write( charsetCodes[ codePageCharsetIndexes[ i ] ] ); //\fcharsetX
            output.write( fontPitchCodes[ defaultFontPitches[ i ] ] );
            output.write( ' ' ); // write of font name is terminated with a space
            output.write( BaseUtils.getBytes( defaultFontNames[ i ] ) );
            output.write( RtfTags.FONT_GROUP_END );
            fontNames.add( defaultFontNames[ i ] );
        }
    }

    /**
     * Creates the layout font for the mapped font name and registers the font in the font table.
     */
    public com.inet.font.layout.LayoutFont getFontLayout( String fontName, int style, int fontSize, String language )
    {
        // Only the two low style bits are kept, e.g. style 7 gives 3. charSet stays 0, so added
        // fonts take their charset from the font name alone.
        int mask = style & 3; // filter attributes
        int charSet = 0;
        fontName = mapFontName( fontName );
        com.inet.font.layout.LayoutFont font = com.inet.font.cache.LayoutCacheProvider.getInstance().getLayoutCache().getLayoutFont( fontName, mask, fontSize,
                            false );
        // Listed Unicode fonts with no leading get a baseline of 17 on the layout font.
        if( isUnicodeFont( fontName ) )
        {
            if( font.getLeading() == 0 )
            {
                font.setBaseline( 17 );
            }
        }
        int fontIndex = getFontIndex( fontName, charSet );
        // save the font table index of the font
        fontIndexMap.put( font, new Integer( fontIndex ) );
        return font;
    }

    /** select Unicode from an existing list of fonts that supports it
     * 
     * @param fontName the 'java' font family name in current case
     * @return boolean true if character encoding is unicode
     */
    private boolean isUnicodeFont( String fontName )
    {
        // Names in unicodeFontNames must be upper case, because the input is upper-cased before
        // comparing.
        fontName = fontName.toUpperCase();
        for( int i = 0; i < unicodeFontNames.length; i++ )
        {
            if( unicodeFontNames[ i ].equals( fontName ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * mapps javafont names when using the standard config file values
     * 
     * @param fontName String
     * @return String
     */
    static String mapFontName( String fontName )
    {
        // The input is compared case-insensitively. Names that are not a generic family are
        // returned unchanged.
        String upperName = fontName.toUpperCase();
        for( int i = 0; i < com.inet.font.GenericFamilies.GENERIC_FAMILY_NAMES.length; i++ )
        {
            if( com.inet.font.GenericFamilies.GENERIC_FAMILY_NAMES[ i ].equals( upperName ) )
            {
                fontName = mappedFontNames[ i ];
                break;
            }
        }
        return fontName;
    }

    /**
     * Method getFontIndex. Returns the font table index of the mapped font name.
     * Writes a new font table entry only if the font is new.
     */
    int getFontIndex( String javaName, int charSet )
    {
        javaName = mapFontName( javaName );
        // The lookup is case-sensitive, so names differing only in case get separate entries.
        int index = fontNames.indexOf( javaName ); // returns -1 when String javaName not found
        if( index == -1 )
        { // the font is new
            int codeIndex = FontCharsetTable.codePageOf( javaName );
            // An unknown code page falls back to charset index 0.
            if( codeIndex == -1 )
            {
                codeIndex = 0;
            }
            // The new index is the list position, which matches the order entries are written to
            // the table.
            index = fontNames.size();
            fontNames.add( javaName );
            output.write( RtfTags.FONT_GROUP_START );
            output.writeIntAsString( index );
            // Added entries carry only a charset, and only when it is not index 0. No family or
            // pitch tags are written.
            if( codeIndex > 0 ) //leave default charset as is
            {
                output.write( charsetCodes[ codeIndex ] );
            }
            output.write( ' ' ); // font name is terminated with a space
            output.write( BaseUtils.getBytes( javaName ) );
            output.write( RtfTags.FONT_GROUP_END );
        }
        return index;
    }

    /**
     * Method getLayoutFontIndex. Returns the font table index of a font created by getFontLayout(), else 0.
     */
    int getLayoutFontIndex( com.inet.font.layout.LayoutFont font )
    {
        int index = 0;
        // A null or unregistered font yields 0, the default font.
        if( font != null )
        {
            Integer temp = (Integer)fontIndexMap.get( font );
            if( temp != null )
            {
                index = temp.intValue();
            }
        }
        return index;
    }

    /**
     * Method getCodePageIndex.
     * @return int
     */
    int getCodePageIndex()
    {
        return codePageIndex;
    }

} // end class FontTable
