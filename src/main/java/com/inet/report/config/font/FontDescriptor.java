package com.inet.report.config.font;

/**
 * The metrics of a font as needed for a font descriptor.
 */
public interface FontDescriptor
{
    /** 
     * returns the ascent of the font
     * @return the ascent of the font 
     */
    public int getAscent();
    
    /** 
     * returns the descent of the font
     * @return the descent of the font 
     */
    public int getDescent();
    
    /** 
     * returns the cap height of the font
     * @return the cap height of the font 
     */
    public int getCapHeight();
    
    /**
     * returns the flags of the font
     * @return the flags
     */
    public int getFlags(  );
    
    /** 
     * returns the left side of the bounding box
     * @return the left side of the bounding box 
     */
    public int getBoundingBoxLeft();
    
    /** 
     * returns the bottom side of the bounding box
     * @return the bottom side of the bounding box 
     */
    public int getBoundingBoxBottom();
    
    /** 
     * returns the right side of the bounding box
     * @return the right side of the bounding box 
     */
    public int getBoundingBoxRight();
    
    /** 
     * returns the top side of the bounding box
     * @return the top side of the bounding box 
     */
    public int getBoundingBoxTop(); 
    
    /**
     * vertical stem thickness
     * @return the vertical stem thickness
     */
    public int getStemV();
}
