package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;

/**
 * Diff between 2 actual fonts
 */
@JsonData
public class ActualFontNameDiff extends AttributeDifference<String>
{

    /**
     * A new ActualFontNameDiff
     * 
     * @param oldDesc description of the expected element
     * @param newDesc description of the actual element
     */
    public ActualFontNameDiff( String oldDesc, String newDesc )
    {
        // Shares the font family type with FontFamilyDiff and differs only in its message key.
        super( TYPE.FONT_FAMILY, oldDesc, newDesc, "PostDiff.actualFont" );
    }

}
