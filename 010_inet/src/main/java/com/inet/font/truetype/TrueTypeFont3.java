package com.inet.font.truetype;

import com.inet.font.FontResolver;
import com.inet.font.GlyphIndexMapper;
import com.inet.font.GlyphMap;
import com.inet.font.unicode.UnicodeCharBlockGroupList;
import com.inet.logging.LogManager;

import java.io.IOException;
import java.io.Serializable;

/**
 * Holds the information of one font face of a TrueType font.
 */
public class TrueTypeFont3 implements GlyphIndexMapper, Serializable
{

    private static char styleSeparator = ',';

    private TrueTypeFont fontData;

    /**
     * index position in the font data.
     */
    int fontIndex;

    private TrueTypeFont4 metrics;

    /**
     * flag to tell if the font is embedded or not.
     */
    boolean embedded;

    boolean subset;

    private int ascent;

    private int maxAscent;

    private int descent;

    private int maxBottom;

    int defaultStemWidth = 80;

    int bboxLeft;

    int bboxBottom;

    int bboxRight;

    int bboxTop;

    public String faceName;

    private String displayName;

    public String[] fontNames;

    private int style;

    private FontResolver embeddingTarget = null;

    private int hheaAscender;

    private int hheaDescender;

    private int hheaLineGap;

    TrueTypeFont3( TrueTypeFont fontData, TrueTypeFont4 metrics, int style, FontResolver embeddingTarget, String[] fontNames )
    {
        super();
        this.fontData = fontData;
        this.metrics = metrics;
        this.embeddingTarget = embeddingTarget;
        this.style = style;
        faceName = metrics.getFaceName();
        readMetrics();
        // A failure while writing the PostScript name is only logged so the font still loads.
        if( embeddingTarget != null )
        {
            try
            {
                writePostScriptName();
            }
            catch( Throwable e )
            {
                LogManager.getApplicationLogger().error( "can't generate postscript " + e.getMessage() );
            }
        }
        computeHheaMetrics();
        this.fontNames = fontNames;
    }

    /**
     * @return style of font
     */
    public final int getStyle()
    {
        return style;
    }

    void markEmbedded()
    {
        embedded = true;
        subset = true;
    }

    public boolean isEmbedded()
    {
        return embedded;
    }

    private void writePostScriptName() throws IOException
    {
        GlyphMap glyphMap = metrics.getCharMap();
        new Type42FontWriter( this, fontData.getFontPath(), faceName, glyphMap,
                embeddingTarget );
    }

    private void readMetrics()
    {
        int unitsPerEm = metrics.getUnitsPerEm();
        int winAscent = metrics.getWinAscent();
        int winDescent = metrics.getWinDescent();
        int lineGap = metrics.getLineGap();
        // Metrics are scaled to a 1000 unit em; winAscent 1638 with 2048 units per em gives 799.
        this.ascent = winAscent * 1000 / unitsPerEm;
        // winDescent is positive downward, so it is negated to give a negative descent.
        this.descent = -winDescent * 1000 / unitsPerEm;
        this.maxBottom = lineGap * 1000 / unitsPerEm;
        // A zero ascent falls back to the typographic values, then to the hhea values.
        if( this.ascent == 0 )
        {
            int typoAscender = metrics.getTypoAscender();
            int xHeight = metrics.getXHeight();
            int typoDescender = metrics.getTypoDescender();
            int typoLineGap = metrics.getTypoLineGap();
            this.ascent = typoAscender * 1000 / unitsPerEm;
            this.maxAscent = xHeight * 1000 / unitsPerEm;
            this.descent = typoDescender * 1000 / unitsPerEm;
            this.maxBottom = typoLineGap * 1000 / unitsPerEm;
            if( this.ascent == 0 )
            {
                int ascender = metrics.getAscender();
                int lineGap2 = metrics.getLineGap();
                int descender = metrics.getDescender();
                this.ascent = ascender * 1000 / unitsPerEm;
                this.maxBottom = lineGap2 * 1000 / unitsPerEm;
                this.descent = descender * 1000 / unitsPerEm;
            }
        }
        int xMin = metrics.getXMin();
        int yMin = metrics.getYMin();
        int xMax = metrics.getXMax();
        int yMax = metrics.getYMax();
        this.bboxLeft = xMin * 1000 / unitsPerEm;
        this.bboxBottom = yMin * 1000 / unitsPerEm;
        this.bboxRight = xMax * 1000 / unitsPerEm;
        this.bboxTop = yMax * 1000 / unitsPerEm;
    }

    int getGlyphAdvance( int index )
    {
        int[] advanceWidths = metrics.getAdvanceWidths();
        // Indexes past the advance table use the last width, as fonts may list fewer widths than
        // glyphs.
        if( index >= advanceWidths.length )
        {
            index = advanceWidths.length - 1;
        }
        return advanceWidths[index];
    }

    int getGlyphCount()
    {
        int[] advanceWidths = metrics.getAdvanceWidths();
        return advanceWidths != null ? advanceWidths.length : 0;
    }

    int getTableOffset( int tableIndex )
    {
        // A missing table throws instead of returning -1, so callers testing for -1 never see it
        // from here.
        if( fontData.getTableOffsets()[fontIndex][tableIndex] == -1 )
        {
            throw new RuntimeException( "Table not found " + fontIndex + " : " + tableIndex );
        }
        return fontData.getTableOffsets()[fontIndex][tableIndex];
    }

    public int getAscent()
    {
        return ascent;
    }

    public int getMaxAscent()
    {
        return maxAscent;
    }

    public int getDescent()
    {
        return descent;
    }

    public int getMaxBottom()
    {
        return maxBottom;
    }

    public int getBboxLeft()
    {
        return bboxLeft;
    }

    public int getBboxBottom()
    {
        return bboxBottom;
    }

    public int getBboxRight()
    {
        return bboxRight;
    }

    public int getBboxTop()
    {
        return bboxTop;
    }

    static boolean matchesTag( byte[] data, int offset, byte[] tag, boolean log )
    {
        for( int index = 0; index < tag.length; index++ )
        {
            if( data[index + offset] != tag[index] )
            {
                if( log )
                {
                    byte[] actual = new byte[tag.length];
                    System.arraycopy( data, offset, actual, 0, tag.length );
                    LogManager.getApplicationLogger().info( "tag " + new String(tag) + " : " + new String(actual) );
                }
                return false;
            }
        }
        return true;
    }

    int getWeight()
    {
        return metrics.getStyleFlags();
    }

    int getGlyphLimit()
    {
        return metrics.getNumGlyphs();
    }

    char getGlyphIndex( char c )
    {
        return metrics.getGlyphIndex( c );
    }

    int getMappedGlyph( char c )
    {
        return metrics.getGlyphAdvance( c );
    }

    int getFlags()
    {
        return metrics.getFlags();
    }

    /**
     * Get the x-advance of the character in the Font
     * 
     * @param ch
     *            the character to measure
     * @return The x-advance of the font
     */
    public int charWidth( char ch )
    {
        return metrics.getCharAdvance( ch );
    }

    @Override
    public int glyphIndex( char c )
    {
        return charWidth( c );
    }

    /**
     * Test if the font contains characters that have a different x-advance
     * 
     * @return true - the font is a FixedPitch font<br>
     *         false - the font contains characters that have a different x-advance
     */
    public boolean isFixedPitch()
    {
        return fontData.getFontFace( fontIndex ).isFixedPitch();
    }

    /**
     * Test if the character is part of the Font
     * 
     * @param ch
     *            the character to check
     * @return true: character is part of the Font<br>
     *         false: character is not part of the Font
     */
    public boolean canDisplay( char ch )
    {
        return metrics.canDisplay( ch );
    }

    /**
     * Return ascent expressed in 1000 points scale.
     * 
     * <p>
     * This value is used in the hhea table of the font.
     * 
     * @return ascent expressed in 1000 points scale.
     */
    int getHheaAscender()
    {
        return hheaAscender;
    }

    /**
     * Return the negated descent expressed in 1000 points scale.
     * 
     * <p>
     * This value is used in the hhea table of the font.
     * 
     * @return negated descent expressed in 1000 points scale.
     */
    int getHheaDescender()
    {
        return hheaDescender;
    }

    /**
     * Return the line gap for the hhea table of the font.
     * 
     * @return line gap
     */
    int getHheaLineGap()
    {
        return hheaLineGap;
    }

    /**
     * Compute ascender, descender and line gap for the hhea table of fonts whose hhea ascender,
     * descender and line gap are all zero.
     */
    private void computeHheaMetrics()
    {
        // Replacement hhea values are only set when all three original values are zero; otherwise
        // hasHheaMetrics stays false and the table is copied as is.
        if( metrics.getAscender() == 0 && metrics.getDescender() == 0 && metrics.getLineGap() == 0 )
        {
            hheaAscender = ascent;
            // descent is negative, so the stored value is positive and is negated back when
            // written.
            hheaDescender = -descent;
            hheaLineGap = metrics.getTypoLineGap() / 5;
        }
    }

    boolean hasHheaMetrics()
    {
        return hheaAscender != 0 || hheaDescender != 0 || hheaLineGap != 0;
    }

    /**
     * Get a group list with the number of used characters per unicode char block
     * 
     * @return list of unicode block groups
     */
    public UnicodeCharBlockGroupList getCharBlockGroups()
    {
        return fontData.getCharBlocks( fontIndex );
    }

    public boolean isSubset()
    {
        return subset;
    }

    /**
     * Returns the display name of the font. This use the family name and the face name if they are available. The family name is delimited from the style name by a ','
     * character.
     *
     * @return complete font name
     */
    public String getDisplayName()
    {
        // The display name is cached after the first call, except when no family names exist,
        // where faceName is returned on each call.
        if( displayName == null )
        {
            displayName = faceName;
            String[][] familyNames = fontData.getFamilyNames();
            if( familyNames == null || familyNames.length == 0 )
            {
                return faceName;
            }
            String s = buildDisplayName( faceName, familyNames[0][0] );
            if( s != null )
            {
                displayName = s;
            }
        }
        return displayName;
    }

    /**
     * Returns complete font name displayName by checking if the family name is as prefix included.
     *
     * @param faceName
     *            name of the font face
     * @param familyName
     *            family name
     * @return complete font name
     */
    static String buildDisplayName( String faceName, String familyName )
    {
        String result = null;
        int faceLength = faceName.length();
        int familyLength = familyName.length();
        // Only a face name that begins with the family name yields a result; otherwise null is
        // returned.
        if( faceName.startsWith( familyName ) )
        {
            StringBuffer buffer = new StringBuffer();
            for( int i = 0; i < familyLength; i++ )
            {
                char c = familyName.charAt( i );
                // whitespaces of the family name are dropped
                if( !Character.isWhitespace( c ) )
                {
                    buffer.append( c );
                }
            }
            if( familyLength < faceLength )
            {
                int i = familyLength;
                // A space after the family name becomes the style separator, e.g. "Arial Bold"
                // with family "Arial" becomes "Arial,Bold".
                if( styleSeparator != 0xFFFF && faceName.charAt( familyLength ) == ' ' )
                {
                    buffer.append( styleSeparator );
                    i++;
                }
                buffer.append( faceName.substring( i, faceLength ) );
            }
            result = buffer.toString();
        }
        return result;
    }

    /**
     * Returns the family name of the font. This is the common name of a set of font files with the same base font shapes that differ only in the style of their
     * appearance.
     * @return the family name of the font
     */
    public String getFamilyName()
    {
        return metrics.getFamilyName();
    }

    /**
     * return the reference to the truetype font data for this font variant.
     * @return the reference to the truetype font data for this font variant.
     */
    public TrueTypeFont getFontData()
    {
        return fontData;
    }

    /**
     * return the index of this font variation in the list of all font variation.
     * @return the index
     */
    public int getFontIndex()
    {
        return fontIndex;
    }

    public String getPSName()
    {
        return fontData.getPostscriptName();
    }
}
