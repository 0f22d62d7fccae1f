package com.inet.report.renderer.postscript;

import com.inet.config.ConfigValue;
import com.inet.report.BaseUtils;
import com.inet.report.config.font.FontPool;
import com.inet.report.config.font.FontUtils;
import com.inet.report.config.font.IRendererPostscript;
import com.inet.report.config.font.truetype.SubFontTT;
import com.inet.config.ConfigKey;
import com.inet.report.layout.BulletChunk;
import com.inet.report.layout.Chunk;
import com.inet.report.layout.FontContext;
import com.inet.report.layout.FontLayout;
import com.inet.report.layout.RotatedGlyphFontLayout;
import com.inet.report.layout.TextChunk;
import com.inet.report.util.MemoryStream;

import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * This is a helper class for PostScript font configuration.
 * <p>
 * Sample for the PostScript document
 * </p>
 *<pre><code>
 * << 
 *  /PageSize[842 595] setpagedevice
 * /+fTimes-roman ($)cvn  /Times-Roman                findfont ;
 * /+fTimes-bold ($)cvn   /Times-Bold                 findfont ;
 * /+fTimes-italic ($)cvn /Times-Italic               findfont ;
 * /+fTimes-bdit ($)cvn   /Times-BoldItalic           findfont ;
 * /+fCourier ($)cvn     /Courier                     findfont ;
 * /+fCourier-bold ($)cvn  /Courier-Bold               findfont ;
 * /+fCourier-bi ($)cvn    /Courier-BoldOblique        findfont ;
 * /+fCourier-i  ($)cvn    /Courier-Oblique            findfont ;
 * /+fHelvetica-bold ($)cvn  /Helvetica-Bold           findfont ;
 * /+fHelvetica-boi ($)cvn   /Helvetica-BoldOblique    findfont ;
 * /+fHelvetica-oblique ($)cvn /Helvetica-Oblique      findfont ;
 * /+fHelvetica ($)cvn     /Helvetica                  findfont ;
 * /+fSymbol ($)cvn     /Symbol                        findfont ;
 * /+fZapfDingbats ($)cvn    /ZapfDingbats             findfont ;
 * << /SubstituteFont  /Helvetica >> setsystemparams  
 * 
 * /F {exch findfont exch scalefont setfont}def
 * /FF {exch ($) cvs cvn  exch} def
 * </code></pre>
 */
class PSFont implements IRendererPostscript{
    /**
     * The current Font-Type used for rendering 
     */
    private transient Font graphFont;
    private transient FontMetrics graphFontMetrics;

    /*
     * Styles for a font name -> fontName + FONT_STYLE_NAME[ style ]
     */
    final static String[] FONT_STYLE_NAME = { "", " Bold", " Italic", " Bold Italic" };

    /**
     * Mapping between 'Serif' logical fontName and mapped fontName,
     * if no other mapping is defined <br>
     * e.g. PS_FONTMAPPING_SERIF: value="Times New Roman" here <br>
     * Note: a mapping to fontName SystemFont is not allowed <br>
     * <br>
     * NOTE: This settings simply uses operating system mechanisms <br>
     * to give some control over logical fontName used for PS, because <br>
     * PostScript (or the rendering application e.g. AcrobatReader ) <br>
     * often uses the operating systems installed fontName to render <br>
     * text inside sourcecode => postscript (and printing to).
     * 
     *
     */
    private final static ConfigValue<String> FONTMAPPING_PS_SERIF = new ConfigValue<String>(ConfigKey.FONTMAPPING_PS_SERIF);

    /**
     * \see PS_FONTMAPPING_SERIF <br>
     * This is used if no other mapping is defined.
     */
    private final static ConfigValue<String> FONTMAPPING_PS_SANSSERIF =
        new ConfigValue<String>(ConfigKey.FONTMAPPING_PS_SANSSERIF);

    /**
     * \see PS_FONTMAPPING_SERIF <br>
     * This is used if no other mapping is defined.
     */
    private final static ConfigValue<String> FONTMAPPING_PS_MONOSPACED =
        new ConfigValue<String>(ConfigKey.FONTMAPPING_PS_MONOSPACED);

    /** PostScript language level; level 3 and above enables embedded fonts */
    private int level = 1;

    private ArrayList<String> embeddedFontsNames;
    private ArrayList<Integer> embeddedFontsStyles;
    private ArrayList<String> embeddedFontsName_Style;
    private ArrayList<ArrayList<Integer>> embeddedFontsChars;
    private ArrayList<ArrayList<String>> embeddedFontsCIDs;

    /**
     * Missing italic embeddded fonts like "Verdana": <br>
     * transform the missing font style text (italic) back <br>
     * to line-maintained text for Distiller. <br>
     *
     */
    private ArrayList<Boolean> embeddedFonts_Style_Transform2Italic;

    private HashMap embeddedFonts;
    private String t42 = "";
    private Object[] usedChars;

    /**
     * CTOR - Set level 3 for embedded fonts.
     * 
     * @param level version of the postscript
     */
    PSFont( int level ) {
        // Lists are only created for level 3 and above; below that the embedding methods return
        // early without using them.
        this.level = level;
        if( level >= 3 ) {
            embeddedFontsNames = new ArrayList<String>();
            embeddedFontsStyles = new ArrayList<Integer>();
            embeddedFontsName_Style = new ArrayList<String>();
            embeddedFontsChars = new ArrayList<ArrayList<Integer>>();
            embeddedFontsCIDs = new ArrayList<ArrayList<String>>();
            embeddedFonts_Style_Transform2Italic = new ArrayList<Boolean>();
            embeddedFonts = new HashMap();
        }
    }

    /**
     * @param font the font
     */
    void setFont( Font font ) {
        // Metrics are only looked up again when the font has actually changed.
        if( !font.equals( graphFont ) ) {
            graphFontMetrics = getFontMetrics( font );
            graphFont = font;
        }
    }

    /**
     * get the current set font
     * @return the font
     */
    Font getFont() {
        // Without a font set earlier, the default is plain Arial at size 150, which also fills in
        // the metrics.
        if( graphFont == null ) {
            Font f = new Font( "Arial", Font.PLAIN, 150 );
            graphFontMetrics = getFontMetrics( f );
            graphFont = f;
        }
        return graphFont;
    }

    private final FontMetrics getFontMetrics( Font font ) {
        // Metrics are only resolved again through getFont for a font other than the current one;
        // for the current font the cached metrics are returned.
        if( !font.equals( graphFont ) ) {
            return FontPool.getFontMetrics( getFont( font.getName(), font.getStyle(), font.getSize() ) );
        }
        return graphFontMetrics;
    }

    /**
     * get font index
     * 
     * @param chunk the chunk
     * @param renderSupport the render mode
     * @param ioout where to write in
     * @throws IllegalArgumentException if the chunk is neither a text nor a bullet chunk
     */
    void getFontIdx( Chunk chunk, final int renderSupport, MemoryStream ioout ) throws IllegalArgumentException {
        FontContext fontContext = null;
        switch( chunk.getChunkType() ) {
            case 1: // text chunk
                fontContext = ( (TextChunk)chunk ).getFontContext();
                break;
            case 3: // bullet chunk
                fontContext = ( (BulletChunk)chunk ).getFontContext();
                break;
            default:
                throw new IllegalArgumentException( "" + chunk.getChunkType() );
        }
        FontLayout fontLayout = fontContext.getFontLayout();
        String name = fontLayout.getName();
        // Only the bold and italic bits (0 to 3) are kept, so the value is always a valid index
        // into FONT_STYLE_NAME.
        int style = fontContext.getCcStyle() & 3;
        int size = fontLayout.getSizeTwips();
        boolean embedded = false;
        if( level >= 3 ) {
            String mappedName = getLogicalFontMapping( name );
            collectEmbeddedFontsChar( mappedName, style );
            String name_Style = mappedName + FONT_STYLE_NAME[style];
            // Only a font that was registered with the same name and style is written under its
            // embedded name; anything else falls through to the standard PostScript font names.
            int idx = embeddedFontsName_Style.indexOf( name_Style );
            if( idx != -1 ) {
                remSpace( embeddedFontsNames.get( idx ) );
                writeFont( ioout, remSpace( name_Style ), size );
                embedded = true;
            }
        }
        if( !embedded ) {
            writeFont( ioout, getFontNamePDFforPS( name, style ), size );
        }

        // Rotated glyph layouts never get underline or strikethrough written here.
        if( !(fontLayout instanceof RotatedGlyphFontLayout) ) {
            // in render mode 4 the decorations are only written if none of the style bits 0x4 and 0x8 is set
            if( renderSupport != 4 || ( fontContext.getCcStyle() & 0xc ) <= 0 ) {
                if( fontContext.isUnderline() ) {
                    ioout.writeString( " [ ] 0 d " );
                    if( !embedded ) {
                        ioout.writeString( " ul " );
                    } else {
                        // Embedded fonts get an explicit offset for the ul3 and sk3 procedures,
                        // derived from the twip size: underline at size/10, strikethrough at
                        // size/3, e.g. size 240 gives 24 and 80.
                        final int dd = size / 10;
                        ioout.writeString( " " + dd + " ul3 " );
                    }
                }
                if( fontContext.isStrikethrough() ) {
                    ioout.writeString( " [ ] 0 d " );
                    if( !embedded ) {
                        ioout.writeString( " sk " );
                    } else {
                        final int dd = size / 3;
                        ioout.writeString( " " + dd + " sk3 " );
                    }
                }
            }
        }
    }

    /**
     * @param name font-name
     * @param styles font-styles
     * @param size font-size
     * @return Font the font
     */
    Font getFont( String name, int styles, int size ) {
        int fontmode;
        if( name.equalsIgnoreCase( "SERIF" ) ) {
            fontmode = 1;
        } else if( name.equalsIgnoreCase( "SANSSERIF" ) ) {
            fontmode = 2;
        } else if( name.equalsIgnoreCase( "dialog" ) ) {
            fontmode = 2;
        } else if( name.equalsIgnoreCase( "MONOSPACED" ) ) {
            fontmode = 3;
        } else {
            // For a non-logical name, the embedded lookup decides the mode; when it is not
            // embedded the style is reset to plain, so mode 2 picks plain Helvetica.
            fontmode = collectEmbeddedFontsChar( name, styles );
            if( fontmode != 4 ) {
                styles = Font.PLAIN;
            }
        }
        if( fontmode == 4 ) {
            String name_Style = name + FONT_STYLE_NAME[styles];
            // Mode 4 uses the real font only when its name and style pair is registered; otherwise
            // it falls back to getFontNamePS, whose default case gives a Times name.
            if( embeddedFontsName_Style.indexOf( name_Style ) != -1 ) {
                return FontPool.getFont( name, styles, size );
            }
        }
        return FontPool.getFont( getFontNamePS( fontmode, styles ), styles, size );
    }

    /**
     * Registers the font for embedding if it is an installed embeddable font.
     * 
     * @param name font
     * @param style font
     * @return 4 if the font is embedded, otherwise 2
     */
    private int collectEmbeddedFontsChar( String name, int style ) {
        if( level < 3 ) {
            return 2;
        }
        // Rebuilds the lists when they are missing, so this also works for an instance whose lists
        // were never created.
        if( embeddedFontsNames == null ) {
            embeddedFontsNames = new ArrayList<String>();
            embeddedFontsStyles = new ArrayList<Integer>();
            embeddedFontsName_Style = new ArrayList<String>();
            embeddedFontsChars = new ArrayList<ArrayList<Integer>>();
            embeddedFontsCIDs = new ArrayList<ArrayList<String>>();
            embeddedFonts_Style_Transform2Italic = new ArrayList<Boolean>();
        }
        String name_Style = name + FONT_STYLE_NAME[style];
        // An already registered name and style pair is reported as embedded without looking the
        // font up again.
        if( embeddedFontsName_Style.contains( name_Style ) ) {
            return 4;
        }
        try {
            // Passing null as the renderer only looks the font up; the shared map is filled as a
            // cache across calls.
            SubFontTT embeddedfont = FontPool.getInstalledFont( name, style, null, embeddedFonts );
            if( embeddedfont == null || !embeddedfont.isEmbedded() ) {
                if( BaseUtils.isWarning() ) {
                    BaseUtils.warning( "Following font not available for PS export: " + name );
                }
                return 2;
            }
            final SubFontTT fb = embeddedfont;
            final Integer id = style;
            // The six embedded lists are parallel and indexed together by position; every add here
            // must happen for all of them, or indexOf results from one list will point at the
            // wrong entry in another.
            embeddedFontsNames.add( embeddedfont.filenameOfTTFont() );
            // The style was asked for as italic, but the installed file is plain, so the entry is
            // marked for later transformation into italic.
            boolean italicFake = fb.getTTFont().getStyle() == Font.PLAIN && ( style & Font.ITALIC ) != 0;
            embeddedFonts_Style_Transform2Italic.add( italicFake );
            embeddedFontsStyles.add( id );
            embeddedFontsName_Style.add( name_Style );
            // Each new font starts with char code 0 mapped to CID "0000", so its lists are never
            // empty and real chars get CIDs from "0001".
            ArrayList<Integer> arc = new ArrayList<Integer>();
            arc.add( 0 );
            embeddedFontsChars.add( arc );
            ArrayList<String> arc2 = new ArrayList<String>();
            arc2.add( "0000" );
            embeddedFontsCIDs.add( arc2 );
            return 4;
        } catch( Exception e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
        return 2;//Font.Sans Serif
    }

    /**
     * @param name name of font
     * @param styles the styles
     * @return String
     */
    private final static String getFontNamePDFforPS( String name, int styles ) {
        // Symbol is tested before the mapping and always uses the fSymbol font, whatever the
        // style.
        if( name.equalsIgnoreCase( "Symbol" ) ) {
            return "fSymbol";
        }
        name = FontUtils.getFontMapping( name );
        int fontmode;
        // These are reference comparisons, so they only match when getFontMapping returns the
        // exact same String instance as the literal; any other name, even an equal one, ends up in
        // sans serif mode 2.
        if( name == "SERIF" ) {
            fontmode = 1;
        } else if( name == "SANSSERIF" ) {
            fontmode = 2;
        } else if( name.toLowerCase().equalsIgnoreCase( "dialog" ) ) {
            fontmode = 2;
        } else if( name == "MONOSPACED" ) {
            fontmode = 3;
        } else {
            fontmode = 2;
        }
        return getFontNamePS( fontmode, styles );

    }

    /**
     * 
     * @param fontmode Font.Serif
     * @param styles Font
     * @return String
     */
    private final static String getFontNamePS( int fontmode, int styles ) {
        // Modes other than 1 to 3, including 4, fall through to the Times names below.
        switch( fontmode ) {
            case 1:
                //Font.Serif
                switch( styles ) {
                    case Font.BOLD:
                        return "fTimes-Bold";
                    case Font.ITALIC:
                        return "fTimes-Italic";
                    case Font.BOLD + Font.ITALIC:
                        return "fTimes-BoldItalic";
                    default:
                        return "fTimes-Roman";
                }
            case 2:
                //Font.Sans Serif
                switch( styles ) {
                    case Font.BOLD:
                        return "fHelvetica-Bold";
                    case 2:
                        return "fHelvetica-Oblique";
                    case 3:
                        return "fHelvetica-BoldOblique";
                    default:
                        return "fHelvetica";
                }
            case 3:
                //Font.mono Serif
                switch( styles ) {
                    case Font.BOLD:
                        return "fCourier-Bold";
                    case 2:
                        return "fCourier-Oblique";
                    case 3:
                        return "fCourier-BoldOblique";
                    default:
                        return "fCourier";
                }
        }
        //Font.Serif
        switch( styles ) {
            case Font.BOLD:
                return "fTimes-Bold";
            case Font.ITALIC:
                return "fTimes-Italic";
            case Font.BOLD + Font.ITALIC:
                return "fTimes-BoldItalic";
            default:
                return "fTimes-Roman";
        }

    }

    /**
     * @param ioout where to write
     */
    void includeEmbeddedFonts( MemoryStream ioout ) {
        if( level < 3 ) {
            return;
        }
        if( embeddedFontsNames == null || embeddedFontsNames.isEmpty() ) {
            return;
        }
        for( int kk = 0; kk < embeddedFontsNames.size(); kk++ ) {
            String name = embeddedFontsNames.get( kk );
            // t42 is cleared first, so text left over from the previous font is never written
            // under this font's name.
            t42 = "";
            try {
                ArrayList<Integer> arc = embeddedFontsChars.get( kk );
                int als = arc.size();
                if( als == 0 ) {
                    continue;
                }
                // usedChars and t42 are instance fields shared with the getUsedChars and
                // setTTTables callbacks, so they must be set before the lookup and read straight
                // after it, one font at a time.
                usedChars = new Object[als];
                for( int ll = 0; ll < als; ll++ ) {
                    usedChars[ll] = arc.get( ll );
                }
                // fills t42 through the setTTTables callback
                FontPool.getInstalledFont( name, embeddedFontsStyles.get( kk ), this, embeddedFonts );
            } catch( Exception e ) {
            }
            // A font whose lookup failed or returned no table text is left out of the output
            // instead of writing an empty resource.
            if( t42.trim().length() != 0 ) {
                String postScriptName = embeddedFontsName_Style.get( kk );
                StringBuilder buf=new StringBuilder();
                int i = 0;
                int ePos = 0;
                int len = remSpace( name ).length();
                if( !name.equals( postScriptName ) ) {
                    String fontName = remSpace( name );
                    postScriptName = remSpace( postScriptName );
                    // Replaces every occurrence of the file's font name in the Type 42 text with
                    // the name and style key, so each style gets its own resource name. Spaces and
                    // parentheses are stripped from both names, and len is taken from the stripped
                    // file name so i steps exactly past each match.
                    while( ePos != -1 ) {
                        ePos = t42.indexOf( fontName, i );
                        if( ePos != -1 ) {
                            buf.append( t42.substring( i, ePos ) );
                            buf.append( postScriptName );
                            i = ePos + len;
                        } else {
                            buf.append( t42.substring( i ) );
                        }
                    }
                    t42 = buf.toString();
                }
                ioout.writeString( "%%BeginResource: font " + remSpace( postScriptName ) + "\n" );
                ioout.writeString( t42 + "\n" );
                ioout.writeString( "%%EndResource\n" );
            }
        }
    }

    @Override
    public Object[] getUsedChars() {
        return usedChars;
    }

    @Override
    public void setTTTables( String tt ) {
        t42 = tt;
    }

    /**
     * write the fonts to the buffer
     * @param ioout output buffer
     */
    void listEmbeddedFonts( MemoryStream ioout ) {
        if( level < 3 ) {
            return;
        }
        if( embeddedFontsNames == null || embeddedFontsNames.isEmpty() ) {
            return;
        }
        ioout.writeString( "%%DocumentSuppliedResources:\n" );
        for( int kk = 0; kk < embeddedFontsNames.size(); kk++ ) {
            // Lists the same stripped name and style keys that includeEmbeddedFonts uses in its
            // BeginResource lines, so the two must stay in step.
            String name = remSpace( embeddedFontsName_Style.get( kk ) );
            ioout.writeString( "%%+ font " + name + "\n" );
        }
    }

    /**
     * remove all spaces and parentheses from the given string
     * 
     * @param s input string
     * @return string
     */
    static String remSpace( String s ) {
        StringBuilder buf = new StringBuilder( s );
        StringBuilder buf2 = new StringBuilder();
        for( int i = 0; i < buf.length(); i++ ) {
            // Spaces and parentheses are removed because the result is used as a PostScript name,
            // as in "Arial Bold" becoming "ArialBold".
            if( buf.charAt( i ) != ' ' && buf.charAt( i ) != '(' && buf.charAt( i ) != ')' ) {
                buf2.append( buf.charAt( i ) );
            }
        }
        return new String( buf2 );
    }

    /**
     * converts the char-code to the CID-Font-Code (hex 0000-FFFF)
     * 
     * @param charCode input char code
     * @param arrayFontCharCode list of fonts codes
     * @param arrayFontCharCID list of cid font codes
     * @return string
     */
    static String getCharToCIDHex( int charCode, ArrayList<Integer> arrayFontCharCode, ArrayList<String> arrayFontCharCID ) {
        // An index hit returns the CID given earlier, so a repeated char never takes a second
        // slot.
        Integer c = new Integer( charCode );
        int idx = arrayFontCharCode.indexOf( c );
        if( idx != -1 ) {
            return arrayFontCharCID.get( idx );
        }
        // Code and CID lists grow together, so a code's index in one list matches its CID in the
        // other; adding to only one of them would shift every later lookup.
        arrayFontCharCode.add( c );
        int als = arrayFontCharCID.size();
        int hi = als / 256;
        int lo = als % 256;
        StringBuilder buf = new StringBuilder();
        PSUtils.hex( buf, hi );
        PSUtils.hex( buf, lo );
        String s = buf.toString();
        arrayFontCharCID.add( s );
        return s;
    }

    protected ArrayList<String> getEmbeddedFontsNames() {
        return embeddedFontsNames;
    }

    protected ArrayList<String> getEmbeddedFontsNamesStyles() {
        return embeddedFontsName_Style;
    }

    protected ArrayList<Boolean> getEmbeddedTransform2ItalicStyles() {
        return embeddedFonts_Style_Transform2Italic;
    }

    protected ArrayList<ArrayList<Integer>> getEmbeddedFontsChars() {
        return embeddedFontsChars;
    }

    protected ArrayList<ArrayList<String>> getEmbeddedFontsCIDs() {
        return embeddedFontsCIDs;
    }

    /**
     * Returns logical fontName mapping for given fontName
     * 
     * @param font original fontName
     * @return the mapped fontName
     */
    static String getLogicalFontMapping( String font ) {
        // Compared in upper case, so "serif" and "Serif" both use the configured mapping; any
        // other name comes back as given.
        switch( font.toUpperCase() ) {
            case "SERIF":
                return FONTMAPPING_PS_SERIF.get();
            case "SANSSERIF":
                return FONTMAPPING_PS_SANSSERIF.get();
            case "MONOSPACED":
                return FONTMAPPING_PS_MONOSPACED.get();
        }
        return font;
    }

    /**
     * @param ioout where to write
     * @param fontName the name of the font
     * @param size font size
     * @return always 0
     */
    static int writeFont( MemoryStream ioout, String fontName, int size ) {
        // Writes the name as a literal followed by FF and then size and F, e.g. "/fHelvetica FF
        // 240 F ". setEuroFont relies on this exact text layout.
        ioout.writeString( "/" + fontName + " FF " );
        ioout.writeString( size + " F " );
        return 0;
    }

    /**
     * set euro font
     * 
     * @param input what to convert
     * @param ioout where to write
     */
    static void setEuroFont( MemoryStream input, MemoryStream ioout ) {
        if( input == null || ioout == null || input.size() == 0 ) {
            return;
        }
        ioout.reset();
        String str = input.toString();
        int i = str.indexOf( " FF " );
        if( i == -1 ) {
            return;
        }
        // The text from " FF " up to " F " is copied behind /Euro-Helvetica, which keeps the
        // original size and swaps in the Euro font name. ioout is reset before that point, so an
        // input with no " FF " leaves ioout empty.
        int i2 = str.indexOf( " F " );
        ioout.writeString( "/Euro-Helvetica" );
        ioout.writeString( str.substring( i, i2 ) );
        ioout.writeString( " F " );
    }
}
