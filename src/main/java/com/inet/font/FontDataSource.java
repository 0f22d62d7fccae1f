package com.inet.font;

/**
 * Interface for sources of font data inside a set of font files.
 * 
 * 
 */
public interface FontDataSource
{

    /**
     * Get the font entries this source provides.
     * 
     * @return font entries.
     */
    public Object[] getEntries();

    /**
     * Loads the font from a file.
     * 
     * @param file font file.
     */
    public void loadFile( String file );

}
