/*
 * Holds the metrics of one TrueType face, scaled from font units to a 1000-unit em, and answers
 * glyph, width, table and coverage queries by passing them to the parsed font data or to the
 * reader. The constructor fixes the order: computeMetrics, then optional PostScript output, then
 * initHheaMetrics, which reads the ascent and descent computed first. fontReader and fontIndex are
 * always used as a pair to index the reader's per-face table arrays. The subsetter reads these
 * values through its handle to build an embedded font.
 */
package com.inet.report.config.font;

import com.inet.report.BaseUtils;

import java.io.IOException;
import java.io.Serializable;

/**
 * TrueTypeFontInfo provides the metrics and glyph information of a single TrueType font.
 */
public class TrueTypeFontInfo implements Serializable
{
    private static final long serialVersionUID = 6389221990699542273L;

    private static final boolean usWinAscent = true;

    private static final boolean USE_REPLACING_FONT_PARAMS = true;

    public boolean embedAll = false;

    public boolean subsetOnly = false;

    TrueTypeFontReader fontReader; // contains all font info

    int fontIndex; // index identifying which font of the fontReader it is (ttc's have more than one)

    private TrueTypeFont fontFileData;

    boolean embedded; // is font embedded

    boolean subsetGlyf; // is the font a subset of the glyf table

    /**
     * Vertical metrics in thousandths of an em, set by computeMetrics; altAscent is only assigned
     * on the typo fallback path and otherwise stays 0.
     */
    private int ascent;
    private int altAscent;
    private int descent;
    private int capHeight;

    int stemV = 80;

    /**
     * Bounding box in thousandths of an em, scaled the same way as the vertical metrics.
     */
    int bboxXMin;
    int bboxYMin;
    int bboxXMax;
    int bboxYMax;

    public String faceName;

    /**
     * The name entries.
     */
    public String[] fontNames;

    private int style;

    private FontProvider2 postScriptOptions = null;

    /**
     * Replacement hhea values; they stay 0 unless the font's own hhea ascender, descender and line
     * gap are all 0.
     */
    private int hheaAscender;
    private int hheaDescender;
    private int hheaLineGap;

    TrueTypeFontInfo( TrueTypeFontReader fontReader, TrueTypeFont fontFileData, boolean embedAll, boolean subset,
            int style, FontProvider2 postScriptOptions, String[] famileNames )
    {
        this.fontReader = fontReader;
        this.fontFileData = fontFileData;
        this.embedAll = embedAll;
        this.subsetOnly = subset;
        this.postScriptOptions = postScriptOptions;
        this.style = style;
        faceName = fontFileData.getFaceName();

        // Must run before initHheaMetrics, which copies ascent and descent.
        computeMetrics();
        if( postScriptOptions != null )
        {
            // Any Throwable from PostScript output is only logged, so the object is still built
            // with valid metrics.
            try
            {
                writePostScript();
            }
            catch( Throwable e )
            {
                BaseUtils.error( "can't generate postscript " + e.getMessage() ); //$NON-NLS-1$
            }
        }

        initHheaMetrics();
        this.fontNames = famileNames;
    }

    public final int getStyle()
    {
        return style;
    }

    public final int getStyleFlags()
    {
        return fontFileData.getStyleFlags();
    }

    /**
     * force embedding
     */
    void markEmbedded()
    {
        embedded = true;
        subsetGlyf = true; // embedding uses a subsetted GLYF
    }

    public boolean isEmbedded()
    {
        return embedded;
    }

    private void writePostScript() throws IOException
    {
        GlyphMap charCollector = fontFileData.getCharMap();
        PostScriptWriter writer = new PostScriptWriter( this, fontReader.getFontPath(), faceName, charCollector,
                postScriptOptions );
        writer.writeFont();
    }

    /*
     * Calculates information needed for PDF
     */
    private void computeMetrics()
    {
        // Every scaled value is font units * 1000 / unitsPerEm with integer truncation, e.g.
        // winAscent 1854 at 2048 units gives 905.
        int factor = fontFileData.getUnitsPerEm();

        int o_ascent = fontFileData.getWinAscent();
        int o_descent = fontFileData.getWinDescent();
        // At this stage capHeight holds the scaled hhea line gap.
        int o_capHeight = fontFileData.getHheaLineGap();

        ascent = o_ascent * 1000 / factor;
        // Negated so the descent is below the baseline, e.g. winDescent 434 at 2048 units gives
        // -211.
        descent = -o_descent * 1000 / factor;
        capHeight = o_capHeight * 1000 / factor;

        // fallback if values are "zero"
        if( ascent == 0 )
        {
            // First fallback uses the typo values; the typo descender is taken as it is, not
            // negated.
            o_ascent = fontFileData.getTypoAscender();
            int o_CapHeight = fontFileData.getCapHeight();
            o_descent = fontFileData.getTypoDescender();
            o_capHeight = fontFileData.getTypoLineGap();
            ascent = o_ascent * 1000 / factor;
            altAscent = o_CapHeight * 1000 / factor;
            descent = o_descent * 1000 / factor;
            capHeight = o_capHeight * 1000 / factor;

            if( ascent == 0 )
            {
                // Second fallback uses the hhea values; altAscent keeps what the first fallback
                // set.
                o_ascent = fontFileData.getAscender();
                int o_lineGap = fontFileData.getHheaLineGap();
                o_descent = fontFileData.getDescender();

                ascent = o_ascent * 1000 / factor;
                capHeight = o_lineGap * 1000 / factor;
                descent = o_descent * 1000 / factor;
            }
        }

        int o_bboxXMin = fontFileData.getXMin();
        int o_bboxYMin = fontFileData.getYMin();
        int o_bboxXMax = fontFileData.getXMax();
        int o_bboxYMax = fontFileData.getYMax();

        bboxXMin = o_bboxXMin * 1000 / factor;
        bboxYMin = o_bboxYMin * 1000 / factor;
        bboxXMax = o_bboxXMax * 1000 / factor;
        bboxYMax = o_bboxYMax * 1000 / factor;
    }

    /**
     * Returns the advance width of the glyph with the given index. An index beyond the end of the widths array returns
     * the last entry.
     *
     * @param i the glyph index
     * @return the char width
     */
    int getIndexedValue( int i )
    {
        int[] array = fontFileData.getAdvanceWidths();
        // An empty array turns i into -1, so the lookup then throws
        // ArrayIndexOutOfBoundsException.
        if( i >= array.length )
        {
            i = array.length - 1;
        }
        return array[i];
    }

    int getIndexedCount()
    {
        int[] array = fontFileData.getAdvanceWidths();
        return array != null ? array.length : 0;
    }

    int getTableOffset( int index )
    {
        // The reader marks an absent table with -1; here that becomes an unchecked exception.
        if( fontReader.getTableOffsets()[fontIndex][index] == -1 )
        {
            throw new RuntimeException( "Table not found " + fontIndex + " : " + index ); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return fontReader.getTableOffsets()[fontIndex][index];
    }

    public int getAscent()
    {
        return ascent;
    }

    /**
     * Returns altAscent, the scaled typo cap height, which is 0 unless the win ascent scaled to 0.
     */
    public int getWinAscent()
    {
        return altAscent;
    }

    public int getDescent()
    {
        return descent;
    }

    public int getCapHeight()
    {
        return capHeight;
    }

    public int getBboxXMin()
    {
        return bboxXMin;
    }

    public int getBboxYMin()
    {
        return bboxYMin;
    }

    public int getBboxXMax()
    {
        return bboxXMax;
    }

    public int getBboxYMax()
    {
        return bboxYMax;
    }

    static boolean matchesTag( byte[] fontFile, int offset, byte[] tag, boolean verbose )
    {
        for( int i = 0; i < tag.length; i++ )
        {
            // The caller must keep offset + tag.length inside fontFile; a mismatch on the first
            // differing byte returns false.
            if( fontFile[i + offset] != tag[i] )
            {
                if( verbose )
                {
                    byte[] buffer = new byte[tag.length];
                    System.arraycopy( fontFile, offset, buffer, 0, tag.length );
                    BaseUtils.info( "tag " + new String( tag ) + " : " + new String( buffer ) ); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return false;
            }
        }
        return true;
    }

    int getNumGlyphs()
    {
        // The subsetter's getGlyphCount reports this value, while its glyph map is sized with
        // getGlyphCount below.
        return fontFileData.getGlyphTotal();
    }

    int getGlyphCount()
    {
        return fontFileData.getNumGlyphs();
    }

    char getGlyphId( char index )
    {
        return fontFileData.getGlyphIndex( index );
    }

    int getGlyphIndexOf( char c )
    {
        // Returns the value of getAdvanceWidth for the char; the subsetter's getGlyphIndex passes
        // straight through to it.
        return fontFileData.getAdvanceWidth( c );
    }

    int getFlags()
    {
        return fontFileData.getFlags();
    }

    public int charWidth( char c )
    {
        return fontFileData.getCharWidth( c );
    }

    public boolean isCidFont()
    {
        return fontReader.getFontFace( fontIndex ).isSupportsUnicode();
    }

    public boolean canDisplay( char character )
    {
        return fontFileData.canDisplay( character );
    }

    public boolean canDisplayAll( String text, boolean symbol )
    {
        // simple check if plain and if symbol font remap to PUA
        for( int i = 0; i < text.length(); i++ )
        {
            // For symbol fonts each char is ORed with 0xF000, e.g. 'A' (0x41) is checked as
            // 0xF041. Empty text returns true.
            if( !canDisplay( ( char )( symbol ? ( text.charAt( i ) | 0xF000 ) : text.charAt( i ) ) ) )
            {
                return false;
            }
        }
        return true;
    }

    int getHheaAscender()
    {
        return hheaAscender;
    }

    int getHheaDescender()
    {
        return hheaDescender;
    }

    int getHheaLineGap()
    {
        return hheaLineGap;
    }

    /**
     * Initializes the replacement HHEA vertical metrics, used if the font has no ascender, descender and line gap
     * values.
     */
    private void initHheaMetrics()
    {
        // Only a font whose hhea ascender, descender and line gap are all 0 gets replacements. The
        // line gap is raw typo line gap / 5, e.g. 410 gives 82, while ascender and descender are
        // already in thousandths of an em.
        if( fontFileData.getAscender() == 0 && fontFileData.getDescender() == 0 &&
            fontFileData.getHheaLineGap() == 0 )
        {
            hheaAscender = ascent;
            // Stored positive; the subsetter negates it again when patching the hhea bytes, so the
            // written descender equals descent.
            hheaDescender = -descent;
            hheaLineGap = fontFileData.getTypoLineGap() / 5;
        }
    }

    boolean hasHheaMetrics()
    {
        // The subsetter rewrites bytes 4 to 9 of the hhea table only when this is true.
        return hheaAscender != 0 || hheaDescender != 0 || hheaLineGap != 0;
    }

    /**
     * Access to the UnicodeBlockSet that the font should cover.
     *
     * @return the UnicodeBlockSet of this font
     */
    public UnicodeBlockSet getFontDescriptor()
    {
        // Coverage is looked up per face through fontIndex.
        return fontReader.getUnicodeRanges( fontIndex );
    }

}
