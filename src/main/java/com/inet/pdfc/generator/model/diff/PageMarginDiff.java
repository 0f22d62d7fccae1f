package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;
import com.inet.pdfc.i18n.Msg;

import java.awt.Point;

/**
 * Diff between 2 offsets
 */
@JsonData
public class PageMarginDiff extends AttributeDifference<Point>
{

    /**
     * A new PageMarginDiff
     * 
     * @param oldDesc description of the expected element
     * @param newDesc description of the actual element
     */
    public PageMarginDiff( Point oldDesc, Point newDesc )
    {
        super( TYPE.PAGE_MARGIN, oldDesc, newDesc, "reportrunner.diff.leftcorner" );
    }

    @Override
    public String getMessage()
    {
        // Passes x and y of both points; a null value throws.
        return Msg.getMsg( getMessageKey(), getOldValue().x, getOldValue().y, getNewValue().x, getNewValue().y );
    }

}
