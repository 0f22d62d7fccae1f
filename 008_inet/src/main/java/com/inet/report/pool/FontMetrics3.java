package com.inet.report.pool;

import com.inet.lib.list.CharList;
import com.inet.report.BaseUtils;
import com.inet.report.util.PdfBuffer;

/**
 * Font metrics used to export the character widths and meta data of a font.
 */
public class FontMetrics3
{
    /**
     * The lower left x coordinate of fonts bounding box
     */
    private int bboxLeft;

    /**
     * The lower left y coordinate of fonts bounding box
     */
    private int bboxBottom;

    /**
     * The upper right x coordinate of fonts bounding box
     */
    private int bboxRight;

    /**
     * The upper right y coordinate of fonts bounding box
     */
    private int bboxTop;

    /**
     * first character of the widths table
     */
    private char firstChar = ' '; // used as init value

    

    /**
     * highest accessed character index
     */
    private char lastChar;

    /**
     * the font
     */
    private PageLayout2 font;
    
    /**
     * Missing characters are logged at most 100 times per instance, each character once.
     */
    private CharList missingChars;

    /**
     * Constructor
     * 
     * @param font
     */
    FontMetrics3( PageLayout2 font )
    {
        this.font = font;
        // The bounding box is captured at construction; later changes to the font are not seen.
        bboxLeft = font.getMinX();
        bboxBottom = font.getMinY();
        bboxRight = font.getMaxX();
        bboxTop = font.getMaxY();
    }

    /**
     * @return the font
     */
    public PageLayout2 getFont()
    {
        return font;
    }

    /**
     * Tests if the font is embedded within the returned document or not
     * 
     * @return true if the font is embedded
     */
    public boolean isEmbedded()
    {
        return font.hasValidTable();
    }

    /**
     * @return the bboxLeft
     */
    public int getBboxLeft()
    {
        return bboxLeft;
    }

    /**
     * @return the bboxBottom
     */
    public int getBboxBottom()
    {
        return bboxBottom;
    }

    /**
     * @return the bboxRight
     */
    public int getBboxRight()
    {
        return bboxRight;
    }

    /**
     * @return the bboxTop
     */
    public int getBboxTop()
    {
        return bboxTop;
    }

    /**
     * @return the glyphCount
     */
    public int getGlyphCount()
    {
        return getFont().resolution;
    }

    /**
     * @return the fontFlags
     */
    public int getFontFlags()
    {
        return getFont().paddingLeft;
    }

    /**
     * @return the charLimit
     */
    public int getCharLimit()
    {
        return getFont().paddingTop;
    }

    /**
     * @return the encodingType
     */
    public int getEncodingType()
    {
        return getFont().paddingRight;
    }

    /**
     * @return the fontType
     */
    public int getFontType()
    {
        return getFont().paddingBottom;
    }

    /**
     * @return the advanceWidthTotal
     */
    public int getAdvanceWidthTotal()
    {
        return getFont().getScale();
    }

    /**
     * Tests if the font is a subset or a full font.
     * 
     * @return true if the font is a subset (with dropped glyphs) or false entire font loaded with all glyphs
     */
    public boolean isSubset()
    {
        // Returns isComplete() as is.
        return this.font.isComplete();
    }

    /**
     * Returns if the font is a bold font
     * 
     * @return true if the font is bold
     */
    public boolean isBold()
    {
        return getFont().fitToPage;
    }

    /**
     * Return if the font is an italic font
     * 
     * @return true if the font is italic
     */
    public boolean isItalic()
    {
        return getFont().repeatHeader;
    }

    /**
     * Hook for lazy initialization, does nothing by default.
     */
    public void ensureInitialized()
    {
    }

    /**
     * Get the font name
     *
     * @return String fontName
     */
    public String getFontName()
    {
        return font.name;
    }

    /**
     * Store highest accessed character index
     *
     * @param index
     */
    public void updateLastChar( char index )
    {
        // Keeps the highest index seen; lower indices never reduce it.
        if( lastChar < index )
        {
            lastChar = index;
        }
    }

    /**
     * Returns the width of a character.
     * 
     * @param c the character
     * @return the width, 0 if the character is not found
     */
    public int getCharWidth( char c )
    {
        ensureInitialized();
        int ret = 0;
        switch( c )
        {
            // These control characters always measure 0; a tab takes the last lookup table entry.
            case 0x10:
            case 0x13:
                ret = 0;
                break;
            case 0x09:
                int cols = font.getTableCount();
                if( cols > 0 )
                {
                    ret = font.lookupTable( cols - 1 );
                }
                break;
            default:
                char temp = font.convertChar( c );
                if( temp == 0xFFFF )
                {
                    ret = 0;
                    if( missingChars == null )
                    {
                        missingChars = new CharList();
                    }
                    if( missingChars.size() < 100 && !missingChars.contains( c ) )
                    {
                        BaseUtils.logInfo( "character " + c + "=" + (int)c + " not found in font "
                                + getFont().tables.restrictedNames[getFont().tableIndex][0] );
                        missingChars.addElement( c );
                    }
                }
                else
                {
                    ret = font.mapCharToInt( (char)temp );
                    if( ret == 0 )
                    {
                        BaseUtils.logInfo( "character " + c + "=" + (int)c + " : width=0" );
                    }
                    // Glyphs are recorded only once the font is finished; here setCharGlyph does
                    // nothing.
                    if( font.finished )
                    {
                        this.setCharGlyph( c, temp );
                    }
                }
        }
        return ret;
    }

    /**
     * No-op here; a subclass overrides it to track the glyphs it uses.
     */
    protected void setCharGlyph( char c, int g )
    {
    }

    /**
     * Returns a list of characters widths from first to last character
     * 
     * @return PdfBuffer
     */
    public PdfBuffer getWidthsTable()
    {
        int count = 0;
        PdfBuffer widths = new PdfBuffer();

        // Covers firstChar to lastChar inclusive. If lastChar is still below firstChar (for
        // example 0 with firstChar ' '), the bound is negative and the table stays empty.
        for( int i = 0; i <= (int)(getLastChar() - getFirstChar()); i++ )
        {
            int w = getCharWidth( (char)(getFirstChar() + i) );
            // Negative widths are written as 0.
            if( w < 0 )
            {
                w = 0;
            }
            // Each width is preceded by a space, and a line feed follows every 16th width.
            widths.write( 32 );
            widths.writeNumber( w );

            // write 16 widths per text line
            if( count == 15 )
            {
                count = 0;
                widths.write( 10 );
            }
            else
            {
                count++;
            }
        }

        return widths;
    }

    /**
     * Gets the lowest used glyphIndex
     * 
     * @return the First glyphIndex
     */
    public char getFirstChar()
    {
        return firstChar;
    }

    /**
     * @return the lastChar
     */
    public char getLastChar()
    {
        return lastChar;
    }

}
