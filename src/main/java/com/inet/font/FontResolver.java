package com.inet.font;

/**
 * Interface to provide font specific resources.
 */
public interface FontResolver
{

    /**
     * Get the font tables.
     * 
     * @return a set of font specific resources
     */
    public Object[] getFontTables();
    
    /** 
     * Set the FontName. This method should be called, if the font has it's own font name 
     * which should be preferred, comparing to the name that is known by the FontResolver.
     * May be null  
     *
     * @param fontName the preferred font name
     */
    public void setFontName( String fontName);

}
