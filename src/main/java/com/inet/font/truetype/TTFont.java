package com.inet.font.truetype;

import com.inet.font.CharGlyphMap;
import com.inet.font.CharMetricsProvider;
import com.inet.font.IRendererPostscript;
import com.inet.logging.LogManager;

import java.io.IOException;
import java.io.Serializable;
import java.util.Map;

/**
 * TrueType font.
 *
 */
public class TTFont implements CharMetricsProvider, Serializable {

    private static final long serialVersionUID = 6389221990699542273L;

    /**
     * use OS2 table windows values
     */
    private static final boolean usWinAscent = true;

    private final static char NOT_DEFINED = Character.MAX_VALUE;
    
    private static char separator = ',';

    private static final boolean USE_REPLACING_FONT_PARAMS = true;
    
    /**
     * Font collection which contains this font
     */
   private FontCollection fontCollection;

    /**
     * Index of the font in the font collection
     */
   int fontIndex;

    /**
     * TrueType font data.
     */
    private TTFontData fontData;
    /**
     * do we generate embedded data for this font
     */
    boolean embedded;
    
    /**
     * is the font subset
     */
    boolean subset; //true  if we use font subset when regenerating html

    private int ascent;
    private int capHeight;
    private int descent;
    private int lineCap;
    int stemV = 80;
    int bboxXmin;
    int bboxYmin;
    int bboxXmax;
    int bboxYmax;
    
    public String f_name;

    /**
     * the names list of the font taken by FontHelper procedure
     */
    public String[] fontNames;
    private int style;
    private int replacementAscent;
    private int replacementDescent;
    private int replacementStemV;
    Map< Character, char[] > cmapAddition;

    /**
     * construct from data
     * @param fontCollection
     * @param fontData Truetype font data
     * @param style  style flags
     * @param postscript postscript renderer
     * @param fontNames the names list of the font
     */
    TTFont( FontCollection fontCollection, TTFontData fontData, int style, IRendererPostscript postscript, String[] fontNames ) {
        this.fontCollection = fontCollection;
        this.fontData = fontData;
        this.style = style;
        f_name = fontData.getFaceName();
        computeMetrics();
        if( postscript != null ) {
            try {
                generatePostscript( postscript );
            } catch( Throwable e ) {
                LogManager.getApplicationLogger().error( "can't generate postscript " + e.getMessage() );
            }
        }
        initReplacementParams();
        this.fontNames = fontNames;
    }

    /**
     * get the style
     * @return  style flags
     */
    public final int getStyle() {
        return this.style;
    }
    
    /**
     * make data embedded and subset
     */
    void markEmbeddedSubset() {
        embedded = true;
        subset = true;
    }

    /**
     * does the generated html contains embedded font data
     * @return true if the embedded data should be generated
     */
    public boolean isEmbedded() {
        return embedded;
    }

    /**
     * generate postscript font
     * 
     * @param postscript renderer
     * @throws IOException
     */
    private void generatePostscript( IRendererPostscript postscript ) throws IOException {
        CharGlyphMap map = fontData.getCharMap();
        new PSFontTT( this, fontCollection.getFontPath(), this.f_name, map, postscript );
    }

    /**
     * compute font metrics
     */
    private void computeMetrics() {
        int unitsPerEm = fontData.getUnitsPerEm();

        int ascent, descent, lineGap;
        if( usWinAscent ) {
            ascent = fontData.getWinAscent();
            descent = fontData.getWinDescent();
            lineGap = fontData.getLineGap();
        } else {
            ascent = fontData.getAscender();
            descent = fontData.getDescender();
            lineGap = fontData.getLineGap();
        }

        // Metrics are scaled from font units to a 1000-unit em by integer division, which
        // truncates toward zero; with unitsPerEm 2048 and winAscent 1854 the ascent becomes 905. A
        // unitsPerEm of 0 makes every division here throw ArithmeticException.
        this.ascent = ascent * 1000 / unitsPerEm;
        // The descent is negated so a positive OS/2 win descent turns into a negative value below
        // the baseline, the same sign the fallback branches take from the typo and hhea
        // descenders.
        this.descent = -descent * 1000 / unitsPerEm;
        this.lineCap = lineGap * 1000 / unitsPerEm;

        // A scaled ascent of 0 marks the win values as unusable, so the OS/2 typo values are tried
        // next and then the hhea values; only this first fallback also sets capHeight, from the x
        // height.
        if( this.ascent == 0 ) {
            ascent = fontData.getTypoAscender();
            // capHeight is left at 0 unless this fallback runs, since the win branch above never
            // assigns it.
            int capHeight = fontData.getXHeight();
            descent = fontData.getTypoDescender();
            lineGap = fontData.getTypoLineGap();
            this.ascent = ascent * 1000 / unitsPerEm;
            this.capHeight = capHeight * 1000 / unitsPerEm;
            // Unlike the win branch, the typo and hhea descenders are not negated, because those
            // fields already carry the sign of a value below the baseline.
            this.descent = descent * 1000 / unitsPerEm;
            this.lineCap = lineGap * 1000 / unitsPerEm;
            if( this.ascent == 0 ) {
                ascent = fontData.getAscender();
                lineGap = fontData.getLineGap();
                descent = fontData.getDescender();
                this.ascent = ascent * 1000 / unitsPerEm;
                this.lineCap = lineGap * 1000 / unitsPerEm;
                this.descent = descent * 1000 / unitsPerEm;
            }
        }

        int xMin = fontData.getXMin();
        int yMin = fontData.getYMin();
        int xMax = fontData.getXMax();
        int yMax = fontData.getYMax();
        // The bounding box can be negative after scaling, since xMin and yMin are signed shorts
        // read from the head table.
        this.bboxXmin = xMin * 1000 / unitsPerEm;
        this.bboxYmin = yMin * 1000 / unitsPerEm;
        this.bboxXmax = xMax * 1000 / unitsPerEm;
        this.bboxYmax = yMax * 1000 / unitsPerEm;
    }

    /**
     * get glyph width
     *
     * @param glyph glyph
     * @return the width 0 to 1000
     */
    int getAdvanceWidth( int glyph ) {
        int advanceWidths[] = fontData.getAdvanceWidths();
        // Glyph indices past the end of the width array reuse the last entry, because an hmtx
        // table may list fewer advance widths than glyphs and the last width then covers the rest.
        if( glyph >= advanceWidths.length ) {
            glyph = advanceWidths.length - 1;
        }
        return advanceWidths[glyph];
    }

    /**
     * get the glyph count in this font
     *
     * @return count of glyphs
     */
    int getGlyphCount() {
        int[] advanceWidths = fontData.getAdvanceWidths();
        return advanceWidths != null ? advanceWidths.length : 0;
    }

    /**
     * get offset of ttf table
     *
     * @param tableIndex table index
     * @return offset of the table
     * @throws RuntimeException if the table is not available
     */
    int getTableOffset( int tableIndex ) {
        // An offset of -1 marks a table that is absent from this face of the collection; the check
        // throws instead of handing -1 back as a file position.
        if( fontCollection.getEntriesOffsetsTTC()[fontIndex][tableIndex] == -1 ) {
            throw new RuntimeException("Table not found " + fontIndex + " : " + tableIndex);
        }
        return fontCollection.getEntriesOffsetsTTC()[fontIndex][tableIndex];
    }

    /**
     * gets font typographics ascent
     *
     * @return the ascent - range 0 to 1000
     */
    public int getAscent() {
        return this.ascent;
    }

    /**
     * gets font cap height
     *
     * @return the cap height - range 0 to 1000
     */
    public int getCapHeight() {
        return this.capHeight;
    }

    /**
     * gets font typographics descent.
     *
     * @return the descent - range 0 to 1000
     */
    public int getDescent() {
        return this.descent;
    }

    /**
     * gets font typographics line gap.
     *
     * @return the line gap- range 0 to 1000
     */
    public int getLineCap() {
        return this.lineCap;
    }

    /**
     * gets font bounding box min x.
     *
     * @return the bounding box min x - range 0 to 1000
     */
    public int getBBOX_xmin() {
        return bboxXmin;
    }

    /**
     * gets font bounding box min y.
     *
     * @return the bounding box min y - range 0 to 1000
     */
    public int getBBOX_ymin() {
        return bboxYmin;
    }

    /**
     * gets font bounding box max x.
     *
     * @return the bounding box max x - range 0 to 1000
     */
    public int getBBOX_xmax() {
        return bboxXmax;
    }

    /**
     * gets font bounding box man y.
     *
     * @return the bounding box max y - range 0 to 1000
     */
    public int getBBOX_ymax() {
        return bboxYmax;
    }

    /**
     * verify if tags match array
     * 
     * @param buffer source buffer
     * @param offset offset in buffer
     * @param filter tag array
     * @param logMessage true if wrong signature should be logged
     * @return true if the data matches, false else
     */
    static boolean checkTag( byte buffer[], int offset, byte filter[], boolean logMessage ) {
        for( int index = 0; index < filter.length; index++ ) {
            // The caller must ensure buffer holds at least offset + filter.length bytes, since the
            // loop does no bounds check of its own.
            if( buffer[index + offset] != filter[index] ) {
                if( logMessage ) {
                    byte wrongTag[] = new byte[filter.length];
                    System.arraycopy( buffer, offset, wrongTag, 0, filter.length );

                    LogManager.getApplicationLogger().info( "tag " + new String( filter ) + " : " + new String( wrongTag ) );
                }
                return false;
            }
        }
        return true;
    }

    /**
     * get the css style flags
     *
     * @return the font flags
     */
    int getFontStyleFlags() {
        return fontData.getStyleFlags();
    }


    /**
     * get the number of glyphs
     *
     * @return then number
     */
    int getNumberOfGlyphs() {
        return fontData.getNumGlyphs();
    }

    /**
     * get the glyph number for this char containing in the ttf if present
     *
     * @param c char
     * @return the number, NOT_DEFINED if wrong
     */
    public char getGlyph( int c ) {
        return fontData.getGlyph(c);
    }

    /**
     * get the advance width of specified glyph
     *
     * @param glyph glyph
     * @return the width
     */
    public int getGlyphWidth( char glyph ) {
       return fontData.getAdvanceWidth((int)glyph);
    }

    /**
     * get the flags for pdf cmap
     *
     * @return pdf cmap flags
     */
    int getCmapFlags() {
        return fontData.getCmapFlags();
    }

    /**
     * get char width
     *
     * @param c char
     * @return char width
     */
    public int charWidth( int c ) {
        return fontData.getCharWidth(c);
    }

    /**
     * Width of the character <code>ch</code>. (0-1000)
     */
    @Override
    public int getWidth( char ch ) {
        return charWidth( ch );
    }
    

    public boolean isSymbolCodePage( ) {
        return fontCollection.getFactory(this.fontIndex).isSymbolic();
    }

    /**
     * is char avaliable in this ttf
     *
     * @param a char
     * @return true - available
     */
    public boolean canDisplay( char a ) {
        return fontData.canDisplayChar( a );
    }

    /**
     * can the substring be displayed
     * 
     * @param text string
     * @param isSymbol symbol font ( using Windows encoding)
     * @return true if the text can be displayed
     */
    public boolean canDisplay( String text, boolean isSymbol ) {
        for( int i = 0; i < text.length(); i++ ) {
            // For symbol fonts each char is moved into the 0xF000 interval, where symbol cmaps
            // place their single-byte codes; for example 'A' (0x41) becomes 0xF041.
            if( !canDisplay( (char)(isSymbol ? (text.charAt( i ) | 0xf000) : text.charAt( i )) ) ) {
                return false;
            }
        }
        return true;
    }

    int getReplacementAscent() {
        return replacementAscent;
    }
    
    int getReplacementDescent() {
        return replacementDescent;
    }
    
    int getReplacementStemV() {
        return replacementStemV;
    }


    
    private void initReplacementParams() {
        if( !USE_REPLACING_FONT_PARAMS ) {
            return;
        }
        // Replacement values are set only when the hhea ascender, descender and line gap are all
        // 0; hasReplacementParams reports whether that happened.
        if( fontData.getAscender() == 0 && fontData.getDescender() == 0 && fontData.getLineGap() == 0 ) {
            this.replacementAscent = ascent;
            // The stored descent is negated again, so a win-branch descent turns back into the
            // positive win descent value.
            this.replacementDescent = -descent;
            // The replacement stem width is one fifth of the typo line gap, so a line gap of 400
            // gives 80.
            this.replacementStemV = fontData.getTypoLineGap() / 5;
        }
    }

    boolean hasReplacementParams( ) {
        return this.replacementAscent != 0 || this.replacementDescent != 0 || this.replacementStemV != 0;
    }
    
    /**
     * Check is this font will be generated as subset.
     * 
     * @return true - is subset
     */
    public boolean isSubset() {
        return this.subset;
    }

    /**
     * getter
     *
     * @return font family class or empty string
     */
    public String getFontFamilyClass(){
        return this.fontData.getFontFamilyClass();
    }

    /**
     * Get the font collection that contains this font.
     * 
     * @return the font collection
     */
    public FontCollection getFontCollection() {
        return this.fontCollection;
    }
    
    /**
     * Get the index of this font in the font collection
     * @return the font index
     */
    public int getFontIndex() {
        return this.fontIndex;
    }

    /**
     * Access the postscript name of the font. This is the base font name without
     * any suffix
     * @return the postscript name
     */
    public String getPSName() {
       return this.fontCollection.getPostscriptName();
    }

    /**
     * Access the italic angle. The angle is measured in counterclockwise degrees from vertical
     * 
     * @return the italic angle, if known; 0 means no slant or no info
     */
    public double getItalicData() {
       return this.fontData.getItalicAngle();
    }

    /**
     * Get the distinct characters that are added to the font in order to map Unicode characters to the ones inside the font
     * @return the character mapping or null if no additional characters are added
     */
    public Map<Character, char[]> getCmapAddition() {
        return this.cmapAddition;
    }



}
