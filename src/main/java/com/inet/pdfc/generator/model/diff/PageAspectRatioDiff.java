package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;

/**
 * Diff between 2 page aspect ratios
 */
@JsonData
public class PageAspectRatioDiff extends AttributeDifference<Float>
{

    /**
     * A new PageAspectRatioDiff
     * 
     * @param oldDesc description of the expected element
     * @param newDesc description of the actual element
     */
    public PageAspectRatioDiff( float oldDesc, float newDesc )
    {
        // Stores the ratios boxed and formats them through String.valueOf.
        super( TYPE.ASPECT_RATIO, oldDesc, newDesc, "module.pageproperties.diff.aspectratio" );
    }

}
