package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;

/**
 * Diff between 2 font families
 */
@JsonData
public class FontFamilyDiff extends AttributeDifference<String>
{

    /**
     * A new FontFamilyDiff
     * 
     * @param oldDesc description of the expected element
     * @param newDesc description of the actual element
     */
    public FontFamilyDiff( String oldDesc, String newDesc )
    {
        // Plain string diff; the names are shown as given.
        super( TYPE.FONT_FAMILY, oldDesc, newDesc, "PostDiff.fontFamily" );
    }

}
