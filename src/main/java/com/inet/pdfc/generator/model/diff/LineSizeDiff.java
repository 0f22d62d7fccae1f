package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;

/**
 * Diff between 2 line sizes
 */
@JsonData
public class LineSizeDiff extends AttributeDifference<Double>
{

    /**
     * A new LineSizeDiff
     * 
     * @param oldDesc description of the expected element
     * @param newDesc description of the actual element
     */
    public LineSizeDiff( double oldDesc, double newDesc, boolean horizontal )
    {
        // The horizontal flag picks the width key; otherwise the height key is used.
        super( TYPE.LINE_SIZE, oldDesc, newDesc, "module.lines.diff." + ( horizontal ? "width" : "height" ) );
    }

}
