package com.inet.font;

/**
 * Used by the PostScript output to subset and embed TrueType data.
 */
public interface IRendererPostscript {

    /**
     * Get list of all used chars. So only the really used ones would need to
     * be embedded
     * 
     * @return the used chars.
     */
    public Object[] getUsedChars();

    /**
     * Set data of tt tables to be used in the postscript engine
     * 
     * @param tt tt tables data
     */
    public void setTTTables( String tt );
}
