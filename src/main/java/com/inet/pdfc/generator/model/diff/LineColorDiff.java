package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;

import java.awt.Paint;

/**
 * Diff between 2 colors
 */
@JsonData
public class LineColorDiff extends AbstractColorDiff
{

    /**
     * A new LineColorDiff
     *
     * @param oldDesc description of the expected element
     * @param newDesc description of the actual element
     */
    public LineColorDiff( Paint oldDesc, Paint newDesc )
    {
        // Uses the color handling of AbstractColorDiff with the line color key.
        super( TYPE.LINE_COLOR, oldDesc, newDesc, "PostDiff.lineColor" );
    }

}
