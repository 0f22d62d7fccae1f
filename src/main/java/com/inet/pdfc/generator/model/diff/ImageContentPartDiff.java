package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;

import java.awt.geom.Rectangle2D;
import java.util.List;

/**
 * Diff between 2 image contents parts
 */
@JsonData
public class ImageContentPartDiff extends AttributeDifference<List<Rectangle2D.Double>>
{

    /**
     * A new ImageContentPartDiff
     * 
     * @param oldDesc description of the expected element
     * @param newDesc description of the actual element
     */
    public ImageContentPartDiff( List<Rectangle2D.Double> oldDesc, List<Rectangle2D.Double> newDesc )
    {
        // Holds the differing regions, but it shares its message key with ImageContentDiff.
        super( TYPE.IMG_PARTCONTENT, oldDesc, newDesc, "module.image.diff.Content" );
    }

}
