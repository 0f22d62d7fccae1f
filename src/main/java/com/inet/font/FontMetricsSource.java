package com.inet.font;

/**
 * Interface for font metrics sources.
 * 
 * 
 */
public interface FontMetricsSource
{

    /**
     * Returns the ascent value. The returned value is not scaled by font size.
     * 
     * @return int
     */
    public int getAscent();

    /**
     * Returns the descent value. The returned value is not scaled by font size.
     * 
     * @return int
     */
    public int getDescent();
    
    /**
     * get the xHeight
     */
    public int getXHeight();
    
    /**
     * get the cap height
     */
    public int getCapHeight();
    
    
    /**
     * get the glyph size of the strikeout line
     */
    public int getStrikeoutSize();
    
    /**
     * get the glyph position of the strikeout line
     */
    public int getStrikeoutPosition();
    
    /**
     * get the glyph size of the underline
     */
    public int getUnderlineSize();
    
    /**
     * get the glyph position of the underline
     */
    public int getUnderlinePosition();

    
    /**
     * get average character width
     */
    public int getAvgCharWidth();
}
