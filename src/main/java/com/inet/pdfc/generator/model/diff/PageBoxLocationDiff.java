package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;
import com.inet.pdfc.model.Page;

/**
 * Diff between the locations of 2 page boxes
 */
@JsonData
public class PageBoxLocationDiff extends PageBoxSizeDiff
{

    /**
     * A new PageBoxLocationDiff
     * 
     * @param oldX X-value of the expected element
     * @param oldY Y-value of the expected element
     * @param newX X-value of the actual element
     * @param newY Y-Value of the actual element
     * @param pb the type of the page box
     */
    public PageBoxLocationDiff( float oldX, float oldY, float newX, float newY, Page.PageBoundaries pb )
    {
        // Reuses the size diff and its size change message; only the meaning of the numbers
        // differs.
        super( oldX, oldY, newX, newY, pb );
    }

}
