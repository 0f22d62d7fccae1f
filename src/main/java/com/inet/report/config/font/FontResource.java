package com.inet.report.config.font;

/**
 * A resource to save the fonts.
 */
public interface FontResource
{
    /**
     * returns the font entries of this resource. 
     * @return the font entries
     */
    public Object[] getFontEntries();
    /**
     * Sets the relative font file name. 
     * @param fileName the relative file name
     */
    public void setFontFileName(String fileName);
    
}
