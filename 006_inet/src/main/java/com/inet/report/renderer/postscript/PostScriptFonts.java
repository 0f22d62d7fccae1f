package com.inet.report.renderer.postscript;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.font.FontDataSource;
import com.inet.font.FontManager;
import com.inet.font.FontUtils;
import com.inet.font.layout.AbstractFontLayout;
import com.inet.font.layout.LayoutCache;
import com.inet.font.layout.TextStyle;
import com.inet.font.truetype.FontFallback;
import com.inet.font.truetype.TrueTypeFontBuilder;
import com.inet.report.BaseUtils;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.FontMetricsWrapper;
import com.inet.report.layout.LayoutChunk;
import com.inet.report.layout.TextChunk;
import com.inet.shared.utils.MemoryStream;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.Hashtable;

class PostScriptFonts implements FontDataSource {

    /** ids of the font families used to select the standard PostScript fonts */
    private static final int fontIDTimes = 1;

    private static final int fontIDHelvetica = 2;

    private static final int fontIDCourier = 3;

    private static final int fontIDEmbedded = 4;

    private transient Font currentFont;

    private transient FontMetrics currentFontMetrics;

    static final String[] STYLE_SUFFIXES = { "", " Bold", " Italic", " Bold Italic" };

    /**
     * config for font name for SERIF fonts
     */
    private static final ConfigValue<String> SERIF_FONT_MAPPING = new ConfigValue<String>(ConfigKey.FONTMAPPING_PS_SERIF);

    /**
     * config for font name for SANSSERIF fonts
     */
    private static final ConfigValue<String> SANSSERIF_FONT_MAPPING = new ConfigValue<String>(ConfigKey.FONTMAPPING_PS_SANSSERIF);

    /**
     * config for font name for MONOSPACED fonts
     */
    private static final ConfigValue<String> MONOSPACED_FONT_MAPPING = new ConfigValue<String>(ConfigKey.FONTMAPPING_PS_MONOSPACED);

    /*------------------- printer font variables -------------------*/
    /**
     * names of the fonts that has to be included (ArrayList of String or <code>null</code>)
     */
    private ArrayList<String> fontFileNames;

    private ArrayList<Integer> fontStyles;

    /**
     * Names of the font resources used in the PostScript file
     */
    private ArrayList<String> resourceNames;

    /**
     * Glyphs ids used in resources
     */
    private ArrayList<ArrayList<Integer>> glyphIds;

    /**
     * Glyphs codes used in documents
     */
    private ArrayList<ArrayList<String>> glyphCodes;

    /**
     * to store if the fakeBold style should be rendered for any used font
     */
    private ArrayList<Boolean> fakeBoldFlags;

    private FontFallback fontLoader = new FontFallback( new LayoutCache(), new Hashtable<>(), null, FontFallback.RenderTarget.PS );

    private String fontProgram;

    private Object[] glyphObjects;

    private int psLevel = 1;

    PostScriptFonts( int psLevel )
    {
        super();
        fontProgram = "";
        this.psLevel = psLevel;
        // Below level 3 only the standard fonts are used, so the font lists are created only from
        // level 3 on; registerEmbeddedFont also creates them on demand.
        if( psLevel >= 3 )
        {
            fontFileNames = new ArrayList<>();
            fontStyles = new ArrayList<>();
            resourceNames = new ArrayList<>();
            glyphIds = new ArrayList<>();
            glyphCodes = new ArrayList<>();
            fakeBoldFlags = new ArrayList<>();
        }
    }

    /**
     * Metrics are computed before currentFont is replaced, because getFontMetrics compares against
     * currentFont and would otherwise return the stale cached metrics.
     */
    void setFont( Font f )
    {
        if( !f.equals( currentFont ) )
        {
            currentFontMetrics = getFontMetrics( f );
            currentFont = f;
        }
    }

    /**
     * @return the current font
     */
    Font getFont()
    {
        if( currentFont == null )
        {
            // With no font set yet, a plain Arial at size 150 is used as the default.
            Font font = new Font( "Arial", Font.PLAIN, 150 );
            currentFontMetrics = getFontMetrics( font );
            currentFont = font;
        }
        return currentFont;
    }

    private final FontMetrics getFontMetrics( Font font )
    {
        FontMetrics fontMetrics;
        if( !font.equals( currentFont ) )
        {
            // The metrics come from the substitute font chosen by getFont(name, style, size),
            // which may register an embedded font as a side effect.
            fontMetrics = FontManager.getFontMetrics( getFont( font.getName(), font.getStyle(), font.getSize() ) );
        }
        else
        {
            fontMetrics = currentFontMetrics;
        }
        return fontMetrics;
    }

    /**
     * Writes the PostScript code for setting the proper TextStyle to the printer font.
     * 
     * @param inputChunk the text or bullet chunk to write the font for
     * @param hAlignment the horizontal alignment of the chunk
     * @param stream the target stream
     */
    void writeFontSetup( LayoutChunk inputChunk, int hAlignment, MemoryStream stream )
        throws IllegalArgumentException
    {
        boolean useEmbeddedFont = false;
        TextStyle chunkStyle;

        switch( inputChunk.getType() )
        {
        case 1: // text chunk
            chunkStyle = ( (TextChunk)inputChunk ).getFont();
            break;

        case 3: // bullet chunk
            chunkStyle = ( (BulletChunk)inputChunk ).getFont();
            break;

        default:
            // Only text chunks (1) and bullet chunks (3) carry a font; the exception message is
            // the type number.
            throw new IllegalArgumentException( "" + inputChunk.getType() ); //$NON-NLS-1$
        }
        AbstractFontLayout layout = chunkStyle.getLayout().resolve();
        String fontNameJava = layout.getName();
        // Only the bold and italic bits are kept, so the style is 0 to 3 and can index
        // STYLE_SUFFIXES.
        int fontStyle = chunkStyle.getStyle() & 3;
        int sizePs = layout.getSize();
        if( psLevel >= 3 )
        {
            // At level 3 the logical families are first mapped through the configuration, so
            // resource names use the configured font name.
            String mappedFontName = mapFamilyName( fontNameJava );
            registerEmbeddedFont( mappedFontName, fontStyle );
            // Example: "Arial" with style 3 gives the resource "Arial Bold Italic", written to the
            // stream as "ArialBoldItalic".
            String resourceName = mappedFontName + STYLE_SUFFIXES[fontStyle];
            // The index is -1 when the font could not be embedded; the standard font name below is
            // then used instead.
            int fontIndex = resourceNames.indexOf( resourceName );
            if( fontIndex != -1 )
            {
                stripFontName( fontFileNames.get( fontIndex ) );
                writeFontSelection( stream, stripFontName( resourceName ), sizePs );
                useEmbeddedFont = true;
            }
        }
        if( !useEmbeddedFont )
        {
            writeFontSelection( stream, resolvePsFontName( fontNameJava, fontStyle ), sizePs );
        }
        boolean formated = layout instanceof FontMetricsWrapper;
        // 4 = justified alignment, 0xc = underline and strikeout style bits
        if( !formated && (hAlignment != 4 || (chunkStyle.getStyle() & 0xc) <= 0) )
        {
            if( chunkStyle.isUnderline() ) // underline
            {
                stream.writeString( " [ ] 0 d " ); // draw solid line //$NON-NLS-1$
                if( !useEmbeddedFont )
                {
                    stream.writeString( " ul " ); //$NON-NLS-1$
                }
                else
                {
                    // Integer division: size 120 gives a shift of 12, and any size below 10 gives
                    // 0.
                    int shift = sizePs / 10;
                    stream.writeString( " " + shift + " ul3 " ); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
            if( chunkStyle.isStrikeout() ) // strikeout
            {
                stream.writeString( " [ ] 0 d " ); // draw solid line //$NON-NLS-1$
                if( !useEmbeddedFont )
                {
                    stream.writeString( " sk " ); //$NON-NLS-1$
                }
                else
                {
                    // Size 120 gives a strikeout shift of 40.
                    int shift = sizePs / 3;
                    stream.writeString( " " + shift + " sk3 " ); //$NON-NLS-1$ //$NON-NLS-2$
                }
            }
        }
    }

    /**
     * Returns the java font for embedded fonts
     * 
     * @param fontnameJava
     * @param fontStyle
     * @param fontSize
     * @return the font for the {@link FontMetrics} in layout
     */
    Font getFont( String fontnameJava, int fontStyle, int fontSize )
    {
        int fontName;
        if( fontnameJava.equalsIgnoreCase( "SERIF" ) ) //$NON-NLS-1$
        {
            fontName = fontIDTimes;
        }
        else if( fontnameJava.equalsIgnoreCase( "SANSSERIF" ) ) //$NON-NLS-1$
        {
            fontName = fontIDHelvetica;
        }
        else if( fontnameJava.equalsIgnoreCase( "dialog" ) ) //$NON-NLS-1$
        {
            fontName = fontIDHelvetica;
        }
        else if( fontnameJava.equalsIgnoreCase( "MONOSPACED" ) ) // Courier New //$NON-NLS-1$
        {
            fontName = fontIDCourier;
        }
        else
        {
            fontName = registerEmbeddedFont( fontnameJava, fontStyle );
            if( fontName != fontIDEmbedded )
            {
                // fonts that can not be embedded fall back to the plain style
                fontStyle = 0;
            }
        }
        // The Java font of an embedded font is returned only when its resource is registered;
        // otherwise the standard font name is used.
        if( fontName == fontIDEmbedded )
        {
            // be sure that the font is registered!
            String resourceName = fontnameJava + STYLE_SUFFIXES[fontStyle];
            int fontIndex = resourceNames.indexOf( resourceName );
            if( fontIndex != -1 )
            {
                return FontManager.getFont( fontnameJava, fontStyle, fontSize );
            }
        }
        String fontNamePs = standardFontName( fontName, fontStyle );
        return FontManager.getFont( fontNamePs, fontStyle, fontSize );
    }

    /**
     * Returns fontIDEmbedded when the font and style are already registered or get registered now;
     * in every other case (level below 3, font missing or not embeddable, exception) it returns
     * fontIDHelvetica. A name and style pair is registered only once.
     */
    private int registerEmbeddedFont( String fontnameJava, int fontStyle )
    {
        if( psLevel < 3 )
        {
            return fontIDHelvetica;
        }
        if( fontFileNames == null )
        {
            fontFileNames = new ArrayList<>();
            fontStyles = new ArrayList<>();
            resourceNames = new ArrayList<>();
            glyphIds = new ArrayList<>();
            glyphCodes = new ArrayList<>();
            fakeBoldFlags = new ArrayList<>();
        }
        String resourceName = fontnameJava + STYLE_SUFFIXES[fontStyle];
        if( resourceNames.contains( resourceName ) )
        {
            return fontIDEmbedded;
        }
        try
        {
            TrueTypeFontBuilder font = FontManager.loadTrueTypeFont( fontnameJava, fontStyle, null, fontLoader );
            if( font == null || !font.isEmbedded() )
            {
                if( BaseUtils.isWarning() ) //
                {
                    BaseUtils.warning( "Following font not available for PS export: " + fontnameJava ); //$NON-NLS-1$
                }
                return fontIDHelvetica;
            }
            {
                Integer pdfStyle = Integer.valueOf( fontStyle );
                String dataFileName = font.getFontFileName();
                // The six lists are parallel: one entry is added to each here, so one index
                // selects the file name, style, resource name, glyph lists and fake-bold flag of
                // the same font. A failed load adds nothing, which keeps them aligned.
                fontFileNames.add( dataFileName );
                // test if fakeBold rendering is needed
                boolean doFakeBold = (font.getBaseFont().getStyle() == java.awt.Font.PLAIN) && ((fontStyle & java.awt.Font.BOLD) != 0);
                fakeBoldFlags.add( Boolean.valueOf( doFakeBold ) );
                fontStyles.add( pdfStyle );
                resourceNames.add( resourceName );
                ArrayList<Integer> vGlyphs = new ArrayList<>();
                // Every font starts with glyph id 0 mapped to code "0000", so codes handed out by
                // getGlyphCode for other glyphs start at index 1.
                vGlyphs.add( Integer.valueOf( 0 ) ); // glyphId 0
                glyphIds.add( vGlyphs );
                ArrayList<String> vCodes = new ArrayList<>();
                vCodes.add( "0000" ); // glyphCode 0 //$NON-NLS-1$
                glyphCodes.add( vCodes );
                return fontIDEmbedded;
            }
        }
        catch( Exception e )
        {
            if( BaseUtils.isDebug() )
            {
                BaseUtils.debug( e );
            }
        }
        return fontIDHelvetica;
    }

    /**
     * Map the java logical font names/families to well know fonts
     */
    private static final String resolvePsFontName( String fontnameJava, int fontStyle )
    {
        // Symbol is mapped to fSymbol whatever the style.
        if( fontnameJava.equalsIgnoreCase( "Symbol" ) )
        {
            return "fSymbol";
        }
        String fontClass = FontUtils.normalizeFamilyClass( fontnameJava );
        int fontName;
        if( fontClass == "SERIF" ) //$NON-NLS-1$
        {
            fontName = fontIDTimes;
        }
        else if( fontClass == "SANSSERIF" ) //$NON-NLS-1$
        {
            fontName = fontIDHelvetica;
        }
        else if( fontClass.toLowerCase().equalsIgnoreCase( "dialog" ) ) //$NON-NLS-1$
        {
            fontName = fontIDHelvetica;
        }
        else if( fontClass == "MONOSPACED" ) // Courier New //$NON-NLS-1$
        {
            fontName = fontIDCourier;
        }
        else
        {
            fontName = fontIDHelvetica;
        }
        return standardFontName( fontName, fontStyle );
    }

    /**
     * Any id other than Courier or Helvetica gives a Times font, and a style outside 1 to 3 gives
     * the regular face.
     */
    private static final String standardFontName( int fontName, int fontStyle )
    {
        String fontNamePs;
        switch( fontName )
        {
        case fontIDCourier:
            switch( fontStyle )
            {
            case Font.BOLD:
                fontNamePs = "fCourier-Bold"; //$NON-NLS-1$
                break;
            case Font.ITALIC:
                fontNamePs = "fCourier-Oblique"; //$NON-NLS-1$
                break;
            case Font.BOLD | Font.ITALIC:
                fontNamePs = "fCourier-BoldOblique"; //$NON-NLS-1$
                break;
            default:
                fontNamePs = "fCourier"; //$NON-NLS-1$
            }
            break;
        case fontIDHelvetica:
            switch( fontStyle )
            {
            case Font.BOLD:
                fontNamePs = "fHelvetica-Bold"; //$NON-NLS-1$
                break;
            case Font.ITALIC:
                fontNamePs = "fHelvetica-Oblique"; //$NON-NLS-1$
                break;
            case Font.BOLD | Font.ITALIC:
                fontNamePs = "fHelvetica-BoldOblique"; //$NON-NLS-1$
                break;
            default:
                fontNamePs = "fHelvetica"; //$NON-NLS-1$
            }
            break;
        default: // fontIDTimes:
            switch( fontStyle )
            {
            case Font.BOLD:
                fontNamePs = "fTimes-Bold"; //$NON-NLS-1$
                break;
            case Font.ITALIC:
                fontNamePs = "fTimes-Italic"; //$NON-NLS-1$
                break;
            case Font.BOLD | Font.ITALIC:
                fontNamePs = "fTimes-BoldItalic";//$NON-NLS-1$
                break;
            default:
                fontNamePs = "fTimes-Roman"; //$NON-NLS-1$
            }
        }
        return fontNamePs;
    }

    /**
     * Insert the font programs in postscript file
     * 
     * @param stream
     */
    void writeFontResources( MemoryStream stream )
    {
        if( psLevel < 3 )
        {
            return;
        }
        if( fontFileNames == null || fontFileNames.isEmpty() )
        {
            return; // no fonts to write
        }
        for( int fontIndex = 0; fontIndex < fontFileNames.size(); fontIndex++ )
        {
            String fontName = (String)fontFileNames.get( fontIndex );
            // fontProgram is reset for each font so that a failed or empty load is caught by the
            // check below and the font is skipped, rather than writing the previous font's program
            // again.
            fontProgram = "";
            try
            {
                ArrayList<Integer> vGlyphs = glyphIds.get( fontIndex );
                int glyphCount = vGlyphs.size();
                if( glyphCount == 0 )
                {
                    continue;
                }
                // glyphObjects holds this font's glyph ids and is what getEntries returns while
                // this object is passed to loadTrueTypeFont as the data source.
                glyphObjects = new Object[glyphCount];
                for( int i = 0; i < glyphCount; i++ )
                {
                    glyphObjects[i] = vGlyphs.get( i );
                }
                FontManager.loadTrueTypeFont( fontName, fontStyles.get( fontIndex ).intValue(), this, fontLoader );
            }
            catch( Exception e )
            {
                // the font program is skipped without a message
            }
            if( fontProgram.trim().length() == 0 )
            {
                continue;
            }
            String resourceName = resourceNames.get( fontIndex );
            StringBuilder correctedProgram = new StringBuilder();
            int indexProgram = 0;
            int foundIndex = 0;
            // The skip length is taken from the stripped file name, because that stripped form is
            // what indexOf searches for below.
            int length = stripFontName( fontName ).length();
            // The program text may name the font by its file name; each occurrence of the stripped
            // file name is replaced by the stripped resource name, so the resource matches the
            // name used by writeFontSelection and writeDocumentResources. Example: file name "X Y"
            // and resource "X Y Bold" turn every "XY" into "XYBold".
            if( !fontName.equals( resourceName ) )
            {
                // replace the font file name inside the font program with the resource name
                fontName = stripFontName( fontName );
                resourceName = stripFontName( resourceName );
                while( foundIndex != -1 )
                {
                    foundIndex = fontProgram.indexOf( fontName, indexProgram );
                    if( foundIndex != -1 )
                    {
                        correctedProgram.append( fontProgram.substring( indexProgram, foundIndex ) );
                        correctedProgram.append( resourceName );
                        indexProgram = foundIndex + length;
                    }
                    else
                    {
                        correctedProgram.append( fontProgram.substring( indexProgram ) );
                    }
                }
                fontProgram = correctedProgram.toString();
            }
            String procName = stripFontName( resourceName );
            // DSC resource block; the stripped name here must match the one listed in
            // writeDocumentResources.
            stream.writeString( "%%BeginResource: font " + procName + "\n" ); //$NON-NLS-1$ //$NON-NLS-2$
            stream.writeString( fontProgram + "\n" ); //$NON-NLS-1$
            stream.writeString( "%%EndResource\n" ); //$NON-NLS-1$
        }
    }

    @Override
    public Object[] getEntries()
    {
        return glyphObjects;
    }

    @Override
    public void loadFile( String fontBuffer )
    {
        this.fontProgram = fontBuffer;
    }

    /**
     * Write DocumentSuppliedResources entries in PS file
     * @param stream
     */
    void writeDocumentResources( MemoryStream stream )
    {
        if( psLevel < 3 )
        {
            return;
        }
        if( fontFileNames == null || fontFileNames.isEmpty() )
        {
            return; // no fonts to write
        }
        stream.writeString( "%%DocumentSuppliedResources:\n" ); //$NON-NLS-1$
        // One "%%+ font" line is written for each registered font, in the same order as the lists.
        for( int fontIndex = 0; fontIndex < fontFileNames.size(); fontIndex++ )
        {
            String resourceName = stripFontName( resourceNames.get( fontIndex ) );
            stream.writeString( "%%+ font " + resourceName + "\n" ); //$NON-NLS-1$//$NON-NLS-2$
        }
    }

    /**
     * @param name string mean some font file name with blanks -> name for PostScript
     *                  have to be stripped(without blanks)
     * @return clear font name
     */
    static String stripFontName( final String name )
    {
        // PostScript names are written without blanks or parentheses: "Arial (Bold)" becomes
        // "ArialBold".
        StringBuilder fontNameSb = new StringBuilder( name );
        StringBuilder programBuff = new StringBuilder();
        for( int j = 0; j < fontNameSb.length(); j++ )
        {
            if( fontNameSb.charAt( j ) != ' ' && fontNameSb.charAt( j ) != '(' && fontNameSb.charAt( j ) != ')' )
            {
                programBuff.append( fontNameSb.charAt( j ) );
            }
        }
        return new String( programBuff );
    }

    /**
     * Returns hexa string code for one glyph
     * @param idGlyph
     * @param vGlyphIds
     * @param vGlyphCodes
     * @return glyph code
     */
    static String getGlyphCode( int idGlyph, ArrayList<Integer> vGlyphIds, ArrayList<String> vGlyphCodes )
    {
        // vGlyphIds and vGlyphCodes must stay the same length so that a glyph's position in one
        // list is the position of its code in the other. A new code is built from that position,
        // split into high and low byte; position 300 gives high byte 1 and low byte 44.
        Integer glyphId = Integer.valueOf( idGlyph );
        int glyphIndex = vGlyphIds.indexOf( glyphId );
        if( glyphIndex != -1 )
        {
            return vGlyphCodes.get( glyphIndex );
        }
        vGlyphIds.add( glyphId );
        int index = vGlyphCodes.size();
        int cHigh = index / 256;
        int cLow = index % 256;
        StringBuilder code = new StringBuilder();
        PSUtils.appendHex( code, cHigh );
        PSUtils.appendHex( code, cLow );
        String glyphCode = code.toString();
        vGlyphCodes.add( glyphCode );
        return glyphCode;
    }

    /**
     * @return fontFileNames
     */
    protected ArrayList<String> getFontFileNames()
    {
        return fontFileNames;
    }

    /**
     * @return resourceNames
     */
    protected ArrayList<String> getResourceNames()
    {
        return resourceNames;
    }

    /**
     * @return fakeBoldFlags
     */
    protected ArrayList<Boolean> getFakeBoldFlags()
    {
        return fakeBoldFlags;
    }

    /**
     * @return glyphIds
     */
    protected ArrayList<ArrayList<Integer>> getGlyphIds()
    {
        return glyphIds;
    }

    /**
     * @return the glyphCodes
     */
    protected ArrayList<ArrayList<String>> getGlyphCodes()
    {
        return glyphCodes;
    }

    /**
     * Getting real font name from mapping
     * 
     * @param fontName font name to be mapped
     * @return mapped font name if have to be mapped or original font name
     */
    static String mapFamilyName( String fontName )
    {
        // The match is case-insensitive; only the three logical families are replaced by their
        // configured names, and any other name is returned unchanged.
        String mappedFontName = fontName;
        switch( fontName.toUpperCase() )
        {
        case "SANSSERIF": //$NON-NLS-1$
            mappedFontName = SANSSERIF_FONT_MAPPING.get();
            break;
        case "SERIF": //$NON-NLS-1$
            mappedFontName = SERIF_FONT_MAPPING.get();
            break;
        case "MONOSPACED": //$NON-NLS-1$
            mappedFontName = MONOSPACED_FONT_MAPPING.get();
            break;
        }
        return mappedFontName;
    }

    /**
     * write font request to the stream
     * 
     * @param stream
     * @param fontName font name
     * @param fontSize
     * @return always 0
     */
    static int writeFontSelection( MemoryStream stream, String fontName, int fontSize )
    {
        // Writes, for example, "/fHelvetica-Bold FF 120 F ".
        stream.writeString( "/" + fontName + " FF " ); //$NON-NLS-1$ //$NON-NLS-2$
        stream.writeString( fontSize + " F " ); //$NON-NLS-1$
        return 0;
    }
}
