package com.inet.report.renderer.postscript;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.font.FontPool;
import com.inet.font.FontUtils;
import com.inet.font.IRendererPostscript;
import com.inet.font.layout.FontContext;
import com.inet.font.layout.FontLayout;
import com.inet.font.layout.SoftFontLayoutMap;
import com.inet.font.truetype.ReplacingFontFinder;
import com.inet.font.truetype.SubFontTT;
import com.inet.report.BaseUtils;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.TextChunk;
import com.inet.report.layout.WrappedFontLayout;
import com.inet.shared.utils.MemoryStream;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Helper class that manages fonts for the PostScript export.
 */
class PSFontResources implements IRendererPostscript
{
    /**
     * The current font.
     */
    private transient Font currentFont;

    /**
     * The current font metrics.
     */
    private transient FontMetrics currentFontMetrics;

    /**
     * Array with string representations for font style.
     */
    final static String[] styleSuffixes = new String[]{ "", " Bold", " Italic", " Bold Italic" };

    /**
     * config entry for the font mapping for "SERIF"
     */
    private static final ConfigValue<String> serifFontMapping = new ConfigValue<>( ConfigKey.FONTMAPPING_PS_SERIF );

    /**
     * config entry for the font mapping for "SANS-SERIF"
     */
    private static final ConfigValue<String> sansSerifFontMapping = new ConfigValue<>( ConfigKey.FONTMAPPING_PS_SANSSERIF );

    /**
     * config entry for the font mapping for "MONOSPACED"
     */
    private static final ConfigValue<String> monospacedFontMapping = new ConfigValue<>( ConfigKey.FONTMAPPING_PS_MONOSPACED );

    /**
     * List of the file names of the embedded fonts.
     */
    private ArrayList<String> fontFilenames;

    // list of the font styles of the embedded fonts
    private ArrayList<Integer> fontStyles;

    // list of font keys: family name plus style suffix
    private ArrayList<String> fontKeys;

    /**
     * For every embedded font a list of used characters from that font.
     */
    private ArrayList<ArrayList<Integer>> fontCharCodes;

    /**
     * For every embedded font a list of used glyphs from that font.
     */
    private ArrayList<ArrayList<String>> fontGlyphCodes;

    /**
     * For every embedded font flag if the cursive style should be synthesized because no real italic font exists.
     */
    private ArrayList<Boolean> fontSynthesizedItalic;

    private ReplacingFontFinder fontFinder = new ReplacingFontFinder( new SoftFontLayoutMap(), new Hashtable<>(), null,
                                                                      ReplacingFontFinder.EMB_FONT_CONSUMER.PS );

    /**
     * Raw tt data for ps embedding.
     */
    private String ttTableData = "";

    /**
     * The characters that should be preserved from subsetting
     */
    private Object[] usedChars;

    private int level = 1;

    /**
     * Creates a new instance of PSFontResources.
     *
     * @param level PostScript level.
     */
    PSFontResources( int level )
    {
        this.level = level;
        // Below level 3 the lists stay null, because embedFont returns before creating them, so
        // the list getters return null in that case.
        if( level >= 3 )
        {
            fontFilenames = new ArrayList<String>();
            fontStyles = new ArrayList<Integer>();
            fontKeys = new ArrayList<String>();
            fontCharCodes = new ArrayList<ArrayList<Integer>>();
            fontGlyphCodes = new ArrayList<ArrayList<String>>();
            fontSynthesizedItalic = new ArrayList<Boolean>();
        }
    }

    /**
     * Sets the current used font. The font metrics for the new font will be fetched if this is really a new font.
     *
     * @param f new font
     */
    void setFont( Font f )
    {
        // Metrics are fetched before currentFont is replaced. getFontMetrics compares against
        // currentFont, so assigning first would return the metrics of the old font.
        if( !f.equals( currentFont ) )
        {
            // get the font metrics now, because it will be used very often
            currentFontMetrics = getFontMetrics( f );
            currentFont = f;
        }
    }

    /**
     * Gets the currently set font.
     *
     * @return The current used font. Or an Arial 150 font, if no font was set yet.
     */
    Font getFont()
    {
        //Create a default font if none is set
        if( currentFont == null )
        {
            // Same order as in setFont: the metrics must be fetched while currentFont is still
            // null.
            Font f = new Font( "Arial", Font.PLAIN, 150 );
            currentFontMetrics = getFontMetrics( f );
            currentFont = f;
        }
        return currentFont;
    }

    /**
     * Gets the font metrics for the given font. If given font is the current font the current font metrics will be
     * returned.
     *
     * @param _f The font.
     * @return The font metrics for the font.
     */
    private final FontMetrics getFontMetrics( Font _f )
    {
        FontMetrics out = null;
        if( !_f.equals( currentFont ) )
        {
            // The Java font's name, style and size go through the PostScript mapping. At level 3
            // this may register the font for embedding as a side effect.
            out = FontPool.getFontMetrics( getFont( _f.getName(), _f.getStyle(), _f.getSize() ) );
        }
        else
        {
            out = currentFontMetrics;
        }
        return out;
    }

    /**
     * Set the font, which corresponds to the specified {@link LayoutChunk}. Font will be embedded.
     *
     * @param lc A chunk to get record from
     * @param alignment Alignment
     * @param buf buffer where to write font definition
     * @throws IllegalArgumentException if specified chunk is neither {@link TextChunk} nor {@link BulletChunk}
     */
    void writeTextFont( LayoutChunk lc, int alignment, MemoryStream buf ) throws IllegalArgumentException
    {
        FontContext fontContext = null;
        // Type 1 is a TextChunk and type 3 a BulletChunk. Any other type throws, with the type
        // number as the message.
        switch( lc.getType() )
        {
            case 1:
                fontContext = ( (TextChunk)lc ).getContext();
                break;

            case 3:
                fontContext = ( (BulletChunk)lc ).getContext();
                break;

            default:
                throw new IllegalArgumentException( "" + lc.getType() );
        }

        FontLayout fontLayout = fontContext.getFontLayout().unwrap();
        String alias = fontLayout.getName();
        // Keeps only the bold and italic bits, giving 0 to 3 as an index into styleSuffixes. For
        // example, bold italic is 3, which gives the key suffix " Bold Italic".
        int fontstyle = fontContext.getCcStyle() & 0x03;
        int size = fontLayout.getSizeTwips();
        boolean isEmbedded = false;

        if( level >= 3 )
        {
            // embedded fonts only
            String fontname = mapFontName( alias );
            // embedFont adds the key when embedding succeeds. If the key is still missing, the
            // standard font definition below is used.
            embedFont( fontname, fontstyle );

            String key = fontname + styleSuffixes[fontstyle];
            int index = fontKeys.indexOf( key );
            if( index != -1 )
            {
                fontname = (String)fontFilenames.get( index );
                fontname = stripFontName( fontname );
                // The stripped key is the PostScript name, for example "Arial Bold" becomes
                // "ArialBold". writeEmbeddedFonts and writeDocumentResources derive the same name
                // from fontKeys, so all three must stay in step.
                writeFontDefinition( buf, stripFontName( key ), size );
                isEmbedded = true;
            }
        }

        if( !isEmbedded )
            writeFontDefinition( buf, fontPostScriptName( alias, fontstyle ), size );

        if( !( fontLayout instanceof WrappedFontLayout ) )
        {
            // skip all on a wrapped fontlayout regarding that this is a delegate font and should facilitate simple export
            // for alignment 4 with any of the style bits 0xc set, no underline/strike-through is written
            if( !(alignment == 4 && ( fontContext.getCcStyle() & 0xc ) > 0) )
            {

                if( fontContext.isUnderline() )
                {
                    buf.writeString(" [ ] 0 d "); //reset the dashline
                    if( !isEmbedded )
                        buf.writeString( " ul " );
                    else
                    {
                        // The line width uses integer division of the twips size. For example, 200
                        // gives 20.
                        int width = size / 10;
                        buf.writeString( " " + width + " ul3 " );
                    }
                }

                if( fontContext.isStrikethrough() )
                {
                    buf.writeString(" [ ] 0 d "); //reset the dashline
                    if( !isEmbedded )
                        buf.writeString( " sk " );
                    else
                    {
                        // For example, 200 twips gives a width of 66.
                        int width = size / 3;
                        buf.writeString( " " + width + " sk3 " );
                    }
                }
            }
        }
    }

    /**
     * Gets the postscript font name for the font with the given characteristics. This function takes care about the postscript
     * level and whether a TTF should be embedded or not.
     *
     * @param fontnameJava font name
     * @param fontstyleJava font style
     * @param sizeTwips font size in twips
     * @return The font representation for the postscript output.
     */
    Font getFont( String fontnameJava, int fontstyleJava, int sizeTwips )
    {
        int fontstyle = fontstyleJava;
        int type = 0;

        // The names are matched case-insensitively, and "dialog" is treated as sans serif. Below
        // level 3, embedFont always returns 2, so every other name ends up as Helvetica.
        if( fontnameJava.equalsIgnoreCase( "SERIF" ) )
        {
            type = 1;
        }
        else if( fontnameJava.equalsIgnoreCase( "SANSSERIF" ) )
        {
            type = 2;
        }
        else if( fontnameJava.equalsIgnoreCase( "dialog" ) )
        {
            type = 2;
        }
        else if( fontnameJava.equalsIgnoreCase( "MONOSPACED" ) )
        {
            type = 3;
        }
        else
        {
            type = embedFont( fontnameJava, fontstyleJava );
            if( type != 4 )
            {
                // no embedded font: the standard font is used in plain style
                fontstyle = 0;
            }
        }

        if( type == 4 )
        {
            String key = fontnameJava + styleSuffixes[fontstyle];
            int index = fontKeys.indexOf( key );
            if( index != -1 )
            {
                // An embedded font keeps the requested style under its original name, even when
                // its italic is only synthesized.
                return FontPool.getFont( fontnameJava, fontstyle, sizeTwips );
            }
        }
        // The three generic families keep their style. The PostScript name, such as "fTimes-Bold",
        // is passed as the family to FontPool.
        return FontPool.getFont( postScriptFontName( type, fontstyle ), fontstyle, sizeTwips );
    }

    /**
     * @param _fontName font name
     * @param _fontstyle font style
     * @return int font type: 1 ... SERIF 2 ... SANSSERIF 3 ... MONOSPACED 4 ... embedded font (TrueType)
     */
    private int embedFont( String _fontName, int _fontstyle )
    {
        // Nothing is embedded below level 3, and the lists are not created.
        if( level < 3 ) //embed pdf fonts -> level 3
            return 2; // use SANSSERIF

        if( fontFilenames == null )
        {
            fontFilenames = new ArrayList<String>();
            fontStyles = new ArrayList<Integer>();
            fontKeys = new ArrayList<String>();
            fontCharCodes = new ArrayList<ArrayList<Integer>>();
            fontGlyphCodes = new ArrayList<ArrayList<String>>();
            fontSynthesizedItalic = new ArrayList<Boolean>();
        }

        String key = _fontName + styleSuffixes[_fontstyle];

        // Each name and style pair is embedded only once, so the parallel lists never hold a
        // duplicate key.
        if( fontKeys.contains( key ) )
            return 4; // font is already embedded

        try
        {
            boolean synthesized;
            SubFontTT embfont = FontPool.getInstalledFont( _fontName, _fontstyle, null, fontFinder );
            if( embfont == null || !embfont.isEmbedded() )
            {
                if( BaseUtils.isWarning() )
                {
                    BaseUtils.warning( "Following font not available for PS export: " + _fontName );
                }
                return 2; // No font in PDF/PS-File embedded and no embedded Font exists -> use SANSSERIF
            }
            // The italic must be simulated when the installed face is plain but italic was
            // requested. A missing bold face is not flagged.
            synthesized = ( embfont.getTTFont().getStyle() == Font.PLAIN ) && ( ( _fontstyle & Font.ITALIC ) != 0 );

            // From here on, fontFilenames holds the file name, while fontKeys keeps the requested
            // name. All six lists are indexed alike, one entry per embedded font.
            _fontName = embfont.filenameOfTTFont();
            Integer fontStyle = Integer.valueOf( _fontstyle );
            fontFilenames.add( _fontName );
            fontSynthesizedItalic.add( Boolean.valueOf( synthesized ) );

            fontStyles.add( fontStyle );
            fontKeys.add( key );
            // Every font starts with character code 0 mapped to glyph "0000". Position 0 is
            // therefore taken, and the first real character gets position 1 in encodeFontIndex.
            ArrayList<Integer> codes = new ArrayList<Integer>();
            codes.add( Integer.valueOf( 0 ) );
            fontCharCodes.add( codes );
            ArrayList<String> glyphNames = new ArrayList<String>();
            glyphNames.add( "0000" );
            fontGlyphCodes.add( glyphNames );
        }
        catch( Exception e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
            return 2; // Error in PDF/PS-File embedded -> use SANSSERIF
        }
        return 4; // embedded font

    }

    /**
     * Gets the PostScript font name for the given java font.
     *
     * @param _fontNameJava java font name
     * @param _fontstyleJava java font style
     * @return The PostScript font name.
     */
    private static final String fontPostScriptName( String _fontNameJava, int _fontstyleJava )
    {
        // Searches for a default font
        if( _fontNameJava.equalsIgnoreCase( "Symbol" ) )
            return "fSymbol";

        int type = 0;
        String fontname = FontUtils.getFontMapping( _fontNameJava );

        if( fontname == "SERIF" )
        {
            type = 1;
        }
        else if( fontname == "SANSSERIF" )
        {
            type = 2;
        }
        else if( fontname.toLowerCase().equalsIgnoreCase( "dialog" ) )
        {
            type = 2;
        }
        else if( fontname == "MONOSPACED" )
        {
            type = 3;
        }
        else
        {
            // Any mapping not matched above falls back to Helvetica.
            type = 2;
        }

        return postScriptFontName( type, _fontstyleJava );
    }

    /**
     * Get the postscript font name for a font family and style.
     *
     * @param type font family: 2: Sans, 3: Monospaced, any other: Serif
     * @param style font style: {@link Font#ITALIC}, {@link Font#BOLD} or both
     * @return the postscript name
     */
    private static final String postScriptFontName( int type, int style )
    {
        // Searches for a default font
        switch( type )
        {
            // Type 1 and every type not listed, including 0 and 4, map to Times. A style outside 0
            // to 3 gives the plain face.
            default: // Serif
            {
                switch( style )
                {
                    case 3: // bold italic
                        return ( "fTimes-BoldItalic" );
                    case 2: // italic
                        return ( "fTimes-Italic" );
                    case 1: // bold
                        return ( "fTimes-Bold" );
                    case 0:
                    default: // plain
                        return ( "fTimes-Roman" );
                }

            }
            case 3: // monospac
            {
                switch( style )
                {
                    case 3: // bold italic
                        return ( "fCourier-BoldOblique" );
                    case 2: // italic
                        return ( "fCourier-Oblique" );
                    case 1: // bold
                        return ( "fCourier-Bold" );
                    case 0:
                    default: // plain
                        return ( "fCourier" );
                }
            }
            case 2: // sans serif
            {
                switch( style )
                {
                    case 3: // bold italic
                        return ( "fHelvetica-BoldOblique" );
                    case 2: // italic
                        return ( "fHelvetica-Oblique" );
                    case 1: // bold
                        return ( "fHelvetica-Bold" );
                    case 0:
                    default: // plain
                        return ( "fHelvetica" );
                }
            }
        }
    }

    /**
     * Writes the embedded fonts to the stream.
     *
     * @param buf target stream
     */
    void writeEmbeddedFonts( MemoryStream buf )
    {
        if( level < 3 )
            return;

        if( fontFilenames == null || fontFilenames.isEmpty() )
            return;

        for( int i = 0; i < fontFilenames.size(); i++ )
        {
            String file = (String)fontFilenames.get( i );
            // ttTableData is changed only here and in setTTTables. A non-empty value after the
            // call below therefore came through setTTTables for this font.
            ttTableData = "";
            try
            {
                ArrayList<Integer> charCodes = (ArrayList<Integer>)fontCharCodes.get( i );
                int count = charCodes.size();
                if( count == 0 )
                {
                    continue;
                }
                // This must be filled before the call, since getUsedChars returns it while the
                // font data is produced.
                usedChars = new Object[count];
                for( int j = 0; j < count; j++ )
                {
                    usedChars[j] = charCodes.get( j );
                }
                FontPool.getInstalledFont( file, fontStyles.get( i ), this, fontFinder );
            }
            catch( Exception ex )
            {
            }

            // write ps-table in buffer
            if( ttTableData.trim().length() == 0 )
                continue;

            // replace the real font name in the table data with the name built from the font key
            String newName = (String)fontKeys.get( i );
            // Every occurrence of the stripped file name in the data is replaced by the stripped
            // key. This makes the resource match the name written by writeFontDefinition.
            StringBuilder newBlob = new StringBuilder();
            int oldNameLength = stripFontName( file ).length();
            // This compares the unstripped names. When they are equal, newName stays unstripped,
            // and it is stripped when written below.
            if( !file.equals( newName ) )
            {
                String oldName = stripFontName( file );
                newName = stripFontName( newName );
                int offset = 0;
                int nextIndex = 0;
                // The loop ends once indexOf finds no further match, after the rest of the data
                // has been appended.
                while( nextIndex != -1 )
                {
                    nextIndex = ttTableData.indexOf( oldName, offset );
                    if( nextIndex != -1 )
                    {
                        newBlob.append( ttTableData.substring( offset, nextIndex ) );
                        newBlob.append( newName );
                        offset = nextIndex + oldNameLength;
                    }
                    else
                    {
                        newBlob.append( ttTableData.substring( offset ) );
                    }
                }
                ttTableData = newBlob.toString();
            }

            buf.writeString( "%%BeginResource: font " + stripFontName( newName ) + "\n" );
            buf.writeString( ttTableData + "\n" );
            buf.writeString( "%%EndResource\n" );
        }
    }

    /**
     * Gets the characters that should be preserved from sub setting.
     */
    public Object[] getUsedChars()
    {
        return this.usedChars;
    }

    /**
     * Sets the raw ps-table data.
     */
    public void setTTTables( String data )
    {
        ttTableData = data;
    }

    /**
     * Writes the document resources to the stream.
     *
     * @param buf target stream
     */
    void writeDocumentResources( MemoryStream buf )
    {
        if( level < 3 )
            return;

        if( ( fontFilenames == null ) || ( fontFilenames.isEmpty() ) )
            return;

        buf.writeString( "%%DocumentSuppliedResources:\n" );

        // add the embedded fonts
        for( int i = 0; i < fontFilenames.size(); i++ )
        {
            // Every key is listed, including fonts that writeEmbeddedFonts skips because their
            // data came out empty.
            String newName = fontKeys.get( i );
            newName = stripFontName( newName );
            buf.writeString( "%%+ font " + newName + "\n" );
        }
    }

    /**
     * Strips spaces and parentheses from font name to keep it valid
     *
     * @param toBeStripped Font name to be stripped
     * @return String object representing stripped font name
     */
    static String stripFontName( String toBeStripped )
    {
        StringBuilder buf = new StringBuilder( toBeStripped );

        StringBuilder newName = new StringBuilder();
        for( int ii = 0; ii < buf.length(); ii++ )
        {
            // Only spaces and parentheses are removed. For example, "Arial (Bold)" becomes
            // "ArialBold".
            if( buf.charAt( ii ) != ' ' && buf.charAt( ii ) != '(' && buf.charAt( ii ) != ')' )
            {
                newName.append( buf.charAt( ii ) );
            }
        }
        return new String( newName );
    }

    /**
     * Gets the glyph code for the given character code. A new glyph code is created if the character code is not yet known.
     *
     * @param ii character code
     * @param fontfile list of the already known character codes
     * @param glyphCode list of the glyph codes, parallel to the character codes
     * @return the glyph code
     */
    static String encodeFontIndex( int ii, ArrayList<Integer> fontfile, ArrayList<String> glyphCode )
    {
        Integer i = Integer.valueOf( ii );
        // The two lists are parallel, so a known character code returns the glyph code stored at
        // the same position.
        int index = fontfile.indexOf( i );
        if( index != -1 )
        {
            return (String)glyphCode.get( index );
        }
        else
        {
            fontfile.add( i );
            // The new glyph code comes from the current list size, split into a high and a low
            // byte. For example, a size of 300 gives high 1 and low 44.
            int ii2 = glyphCode.size();
            int iHigh = ii2 / 256;
            int iLow = ii2 % 256;
            StringBuilder sb = new StringBuilder();
            PSUtils.appendHex( sb, iHigh );
            PSUtils.appendHex( sb, iLow );

            String out = sb.toString();
            glyphCode.add( out );
            return out;
        }
    }

    /**
     * Gets the file name of the fonts file.
     *
     * @return file name of the fonts
     */
    protected ArrayList<String> getFontFilenames()
    {
        return fontFilenames;
    }

    /**
     * Gets the keys of the embedded fonts (font name and style suffix).
     *
     * @return keys of the fonts
     */
    protected ArrayList<String> getFontKeys()
    {
        return fontKeys;
    }

    /**
     * Flags if the italic style should be simulated.
     */
    protected ArrayList<Boolean> getSynthesizedItalicFlags()
    {
        return fontSynthesizedItalic;
    }

    /**
     * Gets character codes of the fonts file.
     *
     * @return character codes of the fonts
     */
    protected ArrayList<ArrayList<Integer>> getFontCharCodes()
    {
        return fontCharCodes;
    }

    /**
     * Gets glyph names of the fonts file.
     *
     * @return glyph names of the fonts
     */
    protected ArrayList<ArrayList<String>> getFontGlyphCodes()
    {
        return fontGlyphCodes;
    }

    /**
     * Maps virtual font names to PS font names.
     *
     * @param fontName font name in Report Engine style.
     * @return real font name
     */
    static String mapFontName( String fontName )
    {
        // Matching is case-insensitive. For the three generic names, the configured font name is
        // returned instead of the name itself.
        switch( fontName.toUpperCase() )
        {
            case "MONOSPACED":
                return monospacedFontMapping.get();

            case "SANSSERIF":
                return sansSerifFontMapping.get();

            case "SERIF":
                return serifFontMapping.get();

            default:
                return fontName;
        }
    }

    /**
     * Inserts font definition to the stream.
     *
     * @param f stream to write font definition to
     * @param fontname name of the font as known by PostScript/Printer after 'embeddings' with PSExport (see
     *            {@link PSFontResources} for embedding)
     * @param fontsize size of the font
     * @return always 0
     */
    static int writeFontDefinition( MemoryStream f, String fontname, int fontsize )
    {
        // For example, writeFontDefinition(buf, "ArialBold", 200) writes "/ArialBold FF 200 F ".
        f.writeString( "/" + fontname + " FF " );
        f.writeString( fontsize + " F " );
        return 0;
    }
}
