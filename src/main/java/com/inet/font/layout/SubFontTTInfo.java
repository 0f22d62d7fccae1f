package com.inet.font.layout;

import com.inet.font.truetype.SubFontTT;

/**
 * This class contains information of a TT sub font
 */
public class SubFontTTInfo {
    /**
     * wrapped sub font
     */
    public SubFontTT subFontTT;

    /**
     * the id of the sub font
     */
    public int id;

    /**
     * count of characters that already have written to the file
     */
    public int charCount;

    /**
     * Create a new instance
     *
     * @param subFontTT
     */
    public SubFontTTInfo( SubFontTT subFontTT, int id, int charCount ) {
        this.subFontTT = subFontTT;
        this.id = id;
        this.charCount = charCount;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals( Object obj ) {
        // Equality uses only id; hashCode is not overridden to match.
        return obj instanceof SubFontTTInfo && ( (SubFontTTInfo)obj ).id == id;
    }
}
