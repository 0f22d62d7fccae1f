package com.inet.report.renderer.postscript;

import com.inet.config.ConfigValue;
import com.inet.font.FontFamilies;
import com.inet.font.FontManager;
import com.inet.font.FontResolver;
import com.inet.font.layout.LayoutFont;
import com.inet.font.layout.StyledFontKey;
import com.inet.font.truetype.TrueTypeSubsetFont;
import com.inet.report.BaseUtils;
import com.inet.config.ConfigKey;
import com.inet.report.layout.LayoutElement;
import com.inet.report.layout.RotatedFontMetrics;
import com.inet.report.layout.TextChunk;
import com.inet.shared.utils.MemoryStream;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Handles font selection and usage for the PostScript export.
 * Font type codes used internally: 1 serif, 2 sans serif, 3 monospaced, 4 embedded.
  */
class FontUtils implements FontResolver {

    private transient java.awt.Font    font;
    private transient java.awt.FontMetrics fontMetrics;

    /**
     * Indexed by the AWT style value: plain 0, bold 1, italic 2, bold italic 3.
     */
    static final String[] styleSuffixes = {"", " Bold", " Italic", " Bold Italic"};

    private static final ConfigValue<String> serifMapping = new ConfigValue<>(ConfigKey.FONTMAPPING_PS_SERIF);
    private static final ConfigValue<String> sansSerifMapping = new ConfigValue<>(ConfigKey.FONTMAPPING_PS_SANSSERIF);
    private static final ConfigValue<String> monospacedMapping = new ConfigValue<>(ConfigKey.FONTMAPPING_PS_MONOSPACED);
    /**
     * The per-font lists are only allocated at level 3 or higher and stay null below that, so the
     * getters return null then.
     */
    private ArrayList<String> embeddedFontNames;
    //java styles paralel with embeddedFontNames
    private ArrayList<Integer> embeddedFontStyles;
    private ArrayList<String> fontKeys;
    private ArrayList<ArrayList<Integer>> glyphIndexLists;
    private ArrayList<ArrayList<String>> glyphNameLists;
    private ArrayList<Boolean> boldSynthetic;
    private HashMap fontCache;
    private String resourceText = "";
    /**
     * Filled for one font just before loading it and handed to the loader through getFontTables.
     */
    private Object[] glyphObjects;
    private int level = 1;

    /**
     * Creates an instance of FontUtils for the specified postscript level.
     * @param psLevel int determines postscript level.
     */
    FontUtils( int psLevel ) {
        level = psLevel;
        // Embedding needs level 3, so lower levels always use the standard fonts.
        if( level >= 3 ) {
            embeddedFontNames = new ArrayList<String>();
            embeddedFontStyles = new ArrayList<Integer>();
            fontKeys = new ArrayList<String>();
            glyphIndexLists = new ArrayList<ArrayList<Integer>>();
            glyphNameLists = new ArrayList<ArrayList<String>>();
            boldSynthetic = new ArrayList<Boolean>();
            fontCache = new HashMap();
        }
    }

    /**
     * Resets/sets the current font
     * @param f the font to set
     * @see #getFont
     */
    void setFont( java.awt.Font f ) {
        if( !f.equals( font ) ) {
            // Metrics are computed before font is assigned, because getFontMetrics returns the
            // cached metrics when its argument equals the current font. Swapping the two lines
            // would keep the old metrics.
            fontMetrics = getFontMetrics( f );
            font = f;
        }
    }

    /**
     * Gets the current font.
     * @return java.awt.Font the current font.
     */
    java.awt.Font getFont() {
        if( font == null ) {
            // At the first call font is still null, so getFontMetrics computes fresh metrics for
            // this default.
            java.awt.Font defaultFont = new java.awt.Font( "Arial", java.awt.Font.PLAIN, 150 );
            fontMetrics = getFontMetrics( defaultFont );
            font = defaultFont;
        }
        return font;
    }

    private final java.awt.FontMetrics getFontMetrics( java.awt.Font font ) {
        // Only the current font reuses cached metrics, and any other font is resolved through
        // getFont so PostScript fallbacks apply.
        if( !font.equals( this.font ) ) {
            return FontManager.getFontMetrics( getFont( font.getName(), font.getStyle(), font.getSize() ) );
        }
        return fontMetrics;
    }

    /**
     * Writes the necessary PostScript commands to set up the font style for text rendering.
     * Handles font registration, embedding, and style selection based on font properties and stream type.
     * Manages font references, size, and embedded font usage.
     *
     * @param le the LayoutElement containing font information
     * @param fontStreamType the type of font stream
     * @param postscriptStream the MemoryStream to write PostScript commands to
     * @throws IllegalArgumentException if the element is neither a text chunk nor a bullet chunk
     */
    void writeTextStyle( LayoutElement le, int fontStreamType, MemoryStream postscriptStream ) throws IllegalArgumentException {
        boolean fontEmbedded = false;
        StyledFontKey font;

        switch( le.getElementType() ) {
            case 1: // text chunk
                font = ((TextChunk) le).getFont();
                break;
            case 3: // bullet chunk
                font = ((com.inet.report.layout.BulletChunk) le).getFont();
                break;
            default:
                throw new IllegalArgumentException( "" + le.getElementType() );
        }

        LayoutFont aFont = font.getFont();

        String fontName = aFont.getName();
        // Keeps only the bold and italic bits, so the value is a valid styleSuffixes index.
        int fontStyle = font.getStyle() & 3;
        int size = aFont.getSize();
        if( level >= 3 ) {
            // Generic families are mapped to their configured font first, so the registration key
            // and the lookup key agree.
            String mapped = mapGenericFamily( fontName );
            registerEmbeddedFont( mapped, fontStyle );
            int styleIndex = fontStyle;
            String fontKey = mapped + styleSuffixes[styleIndex];
            int index = fontKeys.indexOf( fontKey );
            if( index != -1 ) {
                stripFontNameSpaces( embeddedFontNames.get( index ) );
                // Uses the stripped key, the same name under which writeEmbeddedFontResources
                // emits the resource.
                writeFontReference( postscriptStream, stripFontNameSpaces( fontKey ), size );
                fontEmbedded = true;
            }
        }

        if( !fontEmbedded ) {
            fontName = resolveFontName( fontName, fontStyle );
            writeFontReference( postscriptStream, fontName, size );
        }

        // Decorations are skipped for rotated fonts and, for stream type 4, when style bits 4 or 8
        // are set.
        if( !(aFont instanceof RotatedFontMetrics) && (fontStreamType != 4 || ( font.getStyle() & 12 ) <= 0)) {
            if( font.isUnderline() ) {
                postscriptStream.writeString( " [ ] 0 d " );
                if( !fontEmbedded ) {
                    postscriptStream.writeString( " ul " );
                } else {
                    // line thickness derived from the font size
                    int thickness = size / 10;
                    postscriptStream.writeString( " " + thickness + " ul3 " );
                }
            }

            if( font.isStrikethrough() ) {
                postscriptStream.writeString( " [ ] 0 d " );
                if( !fontEmbedded ) {
                    postscriptStream.writeString( " sk " );
                } else {
                    // line thickness derived from the font size
                    int thickness = size / 3;
                    postscriptStream.writeString( " " + thickness + " sk3 " );
                }
            }
        }
    }

    /**
     * Gets and registers the Font from the platform.
     * @param fontnameJava String the name of the java font.
     * @param stylejava int the style of the java font.
     * @param sizejava int the size of the java font.
     * @return java.awt.Font the requested Font.
     */
    java.awt.Font getFont( String fontnameJava, int stylejava, int sizejava ) {
        int type;

        if( fontnameJava.equalsIgnoreCase( "SERIF" ) ) {
            type = 1;
        } else if( fontnameJava.equalsIgnoreCase( "SANSSERIF" ) ) {
            type = 2;
        } else if( fontnameJava.equalsIgnoreCase( "dialog" ) ) {
            type = 2;
        } else if( fontnameJava.equalsIgnoreCase( "MONOSPACED" ) ) {
            type = 3;
        } else {
            // A family that cannot be embedded has its style reset to plain, so the fallback is
            // always plain Helvetica.
            type = registerEmbeddedFont( fontnameJava, stylejava );
            if( type != 4 ) {
                stylejava = 0;
            }
        }
        // Type 4 only occurs at level 3 or higher, where fontKeys is allocated.
        if(type == 4) {
            String embeddedfontName = fontnameJava + styleSuffixes[stylejava];
            int index = fontKeys.indexOf( embeddedfontName );
            if( index != -1 ) {
                return FontManager.getFont( fontnameJava, stylejava, sizejava );
            }
        }
        String fontName = standardFontName( type, stylejava );

        return FontManager.getFont( fontName, stylejava, sizejava );
    }


    /**
     * Registers the font for embedding if it is available.
     * @return 4 if the font is embedded, otherwise 2 (sans serif fallback)
     */
    private int registerEmbeddedFont( String fontnameJava, int stylejava ) {
        // Below level 3 nothing is embedded.
        if( level < 3 ) {
            return 2;
        }
        if( embeddedFontNames == null ) {
            embeddedFontNames = new ArrayList<String>();
            embeddedFontStyles = new ArrayList<Integer>();
            fontKeys = new ArrayList<String>();
            glyphIndexLists = new ArrayList<ArrayList<Integer>>();
            glyphNameLists = new ArrayList<ArrayList<String>>();
            boldSynthetic = new ArrayList<Boolean>();
        }

        // stylejava indexes styleSuffixes and must be 0 to 3.
        String key = fontnameJava + styleSuffixes[stylejava];
        // A font already registered under this key is reused without loading it again.
        if( fontKeys.contains( key ) ) {
            return 4;
        }
        try {
            TrueTypeSubsetFont fontSubset = FontManager.loadFontWithResolver( fontnameJava, stylejava, null,
                                                                                                   fontCache );
            if( fontSubset != null && fontSubset.isEmbedded() ) {
                String fontName = fontSubset.getFontName();
                // The six lists are parallel: position i in each describes one font, so any
                // insertion must add to all of them.
                embeddedFontNames.add( fontName );
                boolean fakeBold = fontSubset.getFont().getStyle() == java.awt.Font.PLAIN && (stylejava & java.awt.Font.ITALIC) != 0;
                boldSynthetic.add( fakeBold );
                embeddedFontStyles.add( stylejava );
                fontKeys.add( key );
                ArrayList<Integer> list = new ArrayList<Integer>();
                // Every glyph list starts with glyph 0 named "0000", so the first glyph added
                // through encodeGlyphIndex gets name position 1.
                list.add( Integer.valueOf( 0 ) );
                glyphIndexLists.add( list );
                ArrayList<String> list2 = new ArrayList<String>();
                list2.add( "0000" );
                glyphNameLists.add( list2 );

                return 4;
            }

            if( BaseUtils.isWarning() ) {
                BaseUtils.warning( "Following font not available for PS export: " + fontnameJava );
            }
        } catch( Exception e ) {
            if( BaseUtils.isDebug() ) {
                BaseUtils.debug( e );
            }
        }
        // Returning 2 makes callers fall back to the sans serif standard font.
        return 2;
    }


    private static final String resolveFontName( String fontnameJava, int stylejava ) {
        // Symbol is mapped directly and never goes through the generic family lookup.
        if( fontnameJava.equalsIgnoreCase( "Symbol" ) ) {
            return "fSymbol";
        }
        // Any family not recognised below falls back to sans serif.
        int type = 2;
        String fontName;
        String fontnameGen = FontFamilies.toGenericFamily( fontnameJava );
        if( fontnameGen == "SERIF" ) {
            type = 1;
        } else if( fontnameGen == "SANSSERIF" ) {
            type = 2;
        } else if( fontnameGen.toLowerCase().equalsIgnoreCase( "dialog" ) ) {
            type = 2;
        } else if( fontnameGen == "MONOSPACED" ) {
            type = 3;
        }
        fontName = standardFontName( type, stylejava );
        return fontName;
    }

    private static final String standardFontName( int type, int style ) {
        String fontName;
        // Any type other than 2 or 3 selects Times, and a style outside 0 to 3 falls to the plain
        // variant.
        switch( type ) {
            case 3: // monospaced
                switch( style ) {
                    default:
                    case java.awt.Font.PLAIN:
                        fontName = "fCourier";
                        break;
                    case java.awt.Font.BOLD:
                        fontName = "fCourier-Bold";
                        break;
                    case java.awt.Font.ITALIC:
                        fontName = "fCourier-Oblique";
                        break;
                    case java.awt.Font.BOLD | java.awt.Font.ITALIC:
                        fontName = "fCourier-BoldOblique";
                        break;
                }
                break;
            case 2: // sans serif
                switch( style ) {
                    default:
                    case java.awt.Font.PLAIN:
                        fontName = "fHelvetica";
                        break;
                    case java.awt.Font.BOLD:
                        fontName = "fHelvetica-Bold";
                        break;
                    case java.awt.Font.ITALIC:
                        fontName = "fHelvetica-Oblique";
                        break;
                    case java.awt.Font.BOLD | java.awt.Font.ITALIC:
                        fontName = "fHelvetica-BoldOblique";
                        break;
                }
                break;
            default:
                switch( style ) {
                    default:
                    case java.awt.Font.PLAIN:
                        fontName = "fTimes-Roman";
                        break;
                    case java.awt.Font.BOLD:
                        fontName = "fTimes-Bold";
                        break;
                    case java.awt.Font.ITALIC:
                        fontName = "fTimes-Italic";
                        break;
                    case java.awt.Font.BOLD | java.awt.Font.ITALIC:
                        fontName = "fTimes-BoldItalic";
                        break;
                }
        }
        return fontName;

    }

    /**
     * Writes all font resources required by the current rendering.
     * Embeds font data into the PostScript output stream when embedding is supported.
     * @param postscriptStream the MemoryStream to write resources to.
     */
    void writeEmbeddedFontResources( MemoryStream postscriptStream ) {
        if( level < 3 ) {
            return;
        }
        if( embeddedFontNames != null && !embeddedFontNames.isEmpty() ) {
            for( int i = 0; i < embeddedFontNames.size(); i++ ) {
                String fontName = embeddedFontNames.get( i );
                // Reset for each font so text from the previous font is never written under this
                // font's name.
                resourceText = "";
                try {
                    ArrayList<Integer> indexes = glyphIndexLists.get( i );
                    int size = indexes.size();
                    if( size == 0 ) {
                        continue;
                    }
                    glyphObjects = new Object[size];
                    for( int j = 0; j < size; j++ ) {
                        glyphObjects[j] = indexes.get( j );
                    }
                    //this must call the setFontName
                    FontManager.loadFontWithResolver( fontName, embeddedFontStyles.get( i ).intValue(), this, fontCache );
                } catch( Exception e ) {
                }
                if( resourceText.trim().length() != 0 ) {
                    String embeddedName = fontKeys.get( i );
                    StringBuilder sb = new StringBuilder();
                    int i1 = 0;
                    int i2 = 0;
                    int l = stripFontNameSpaces( fontName ).length();
                    if( !fontName.equals( embeddedName ) ) {
                        fontName = stripFontNameSpaces( fontName );
                        embeddedName = stripFontNameSpaces( embeddedName );
                        // Replaces every occurrence of the stripped internal font name with the
                        // stripped key, so the resource defines the same name that writeTextStyle
                        // references. For example, internal name "ArialMT" and key "Arial" turn
                        // each "ArialMT" into "Arial".
                        while( i2 != -1 ) {
                            i2 = resourceText.indexOf( fontName, i1 );
                            if( i2 != -1 ) {
                                sb.append( resourceText.substring( i1, i2 ) );
                                sb.append( embeddedName );
                                i1 = i2 + l;
                            } else {
                                sb.append( resourceText.substring( i1 ) );
                            }
                        }
                        resourceText = sb.toString();
                    }
                    // The name is already stripped when the rename ran, and stripping it again has
                    // no effect.
                    postscriptStream.writeString( "%%BeginResource: font " + stripFontNameSpaces( embeddedName ) + "\n" );
                    postscriptStream.writeString( resourceText + "\n" );
                    postscriptStream.writeString( "%%EndResource\n" );
                }
            }

        }
    }

    /** {@inheritDoc} */
    @Override
    public Object[] getFontTables() {
        return glyphObjects;
    }

    /** {@inheritDoc} */
    @Override
    public void setFontName( String name ) {
        resourceText = name;
    }

    /**
     * Adds and embedded fonts to the document resource section.
     * @param postscriptStream the MemoryStream.
     */
    void writeDocumentResources( MemoryStream postscriptStream ) {
        if( level < 3 ) {
            return;
        }
        if( embeddedFontNames == null || embeddedFontNames.isEmpty() ) {
            return;
        }
        postscriptStream.writeString( "%%DocumentSuppliedResources:\n" );
        for( int i = 0; i < embeddedFontNames.size(); i++ ) {
            // These names must match the ones used in the %%BeginResource lines, which also use
            // the stripped keys.
            String embeddedName = stripFontNameSpaces( fontKeys.get( i ) );
            postscriptStream.writeString( "%%+ font " + embeddedName + "\n" );
        }
    }

    /**
     * Strips spaces and parentheses out of the fontname
     * @param name String the font name to strip.
     * @return String the fontname without spaces and parentheses.
     */
    static String stripFontNameSpaces( String name ) {
        // Spaces delimit tokens and parentheses delimit strings in PostScript, so both are removed
        // from names. For example, "Arial (Bold)" becomes "ArialBold".
        StringBuilder sb = new StringBuilder( name );
        StringBuilder sb2 = new StringBuilder();
        for( int i = 0; i < sb.length(); i++ ) {
            if( sb.charAt( i ) != ' ' && sb.charAt( i ) != '(' && sb.charAt( i ) != ')' ) {
                sb2.append( sb.charAt( i ) );
            }
        }
        return new String( sb2 );
    }

    /**
     * Used when embedding fonts. Converts a glyph to a string to select the glyph from the postscript Encoding for font use.
     * @param glyph int a ttf/truetype glyphindex value.
     * @param indexArray ArrayList of indexes for font to add the glyph to when used.
     * @param glyphNames ArrayList the string names of the glyph index for Postscript.
     * @return String the glyphname to use based on the glyphs position in the array.
     */
    static String encodeGlyphIndex( int glyph, ArrayList<Integer> indexArray, ArrayList<String> glyphNames ) {
        // Glyph numbers already seen keep their first name, so each glyph is encoded once per
        // font.
        Integer glyphObj = new Integer( glyph );
        int index = indexArray.indexOf( glyphObj );
        String glyphName;
        if( index != -1 ) {
            glyphName = glyphNames.get( index );
        } else {
            // The index and name lists grow together, so a glyph and its name share one position.
            indexArray.add( glyphObj );
            int size = glyphNames.size();
            int ten = 0;
            // The loop counts whole blocks of 256, giving the high byte, and the low byte is the
            // remainder. With 300 names already present the new glyph gets high byte 1 and low
            // byte 44.
            for( int index2 = size; index2 >= 256; index2 -= 256 ) {
                ten++;
            }
            int one = size % 256;
            StringBuilder sb = new StringBuilder();
            PostScriptOperators.appendHexByte( sb, ten );
            PostScriptOperators.appendHexByte( sb, one );
            glyphName = sb.toString();
            glyphNames.add( glyphName );
        }
        return glyphName;
    }

    protected ArrayList<String> getEmbeddedFontNames() {
        return embeddedFontNames;
    }

    protected ArrayList<String> getFontKeys() {
        return fontKeys;
    }

    protected ArrayList<Boolean> getBoldFlags() {
        return boldSynthetic;
    }

    protected ArrayList<ArrayList<Integer>> getGlyphIndexLists() {
        return glyphIndexLists;
    }

    protected ArrayList<ArrayList<String>> getGlyphNameLists() {
        return glyphNameLists;
    }

    /**
     * Maps a generic font family name (serif, sans serif, monospaced) to the concrete font name
     * configured via the font mapping settings. Returns the original name for any other family.
     *
     * @param fontName the font family name to map
     * @return the mapped font name or the original name
     */
    static String mapGenericFamily( String fontName ) {
        // The match ignores case, so "SansSerif" and "SANSSERIF" both return the configured sans
        // serif mapping.
        switch( fontName.toUpperCase() ) {
            case "SERIF":
                return serifMapping.get();
            case "SANSSERIF":
                return sansSerifMapping.get();
            case "MONOSPACED":
                return monospacedMapping.get();
            default:
                return fontName;
        }
    }

    /**
     * Writes a font resource reference to the stream.
     *
     * @param ms
     *            the target stream
     * @param fontName
     *            the font resource name
     * @param size
     *            the font size in points
     * @return always {@code 0}
     */
    static int writeFontReference( MemoryStream ms, String fontName, int size ) {
        // For example, "fHelvetica" at size 12 writes "/fHelvetica FF 12 F ".
        ms.writeString( "/" + fontName + " FF " );
        ms.writeString( size + " F " );
        return 0;
    }
}
