package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;

import java.text.NumberFormat;

/**
 * Diff between 2 line thicknesses
 */
@JsonData
public class LineThicknessDiff extends AttributeDifference<String>
{

    /**
     * A new LineThicknessDiff
     * 
     * @param oldDesc thickness of the expected element
     * @param newDesc thickness of the actual element
     */
    public LineThicknessDiff( float oldDesc, float newDesc )
    {
        // Thickness is formatted with the default locale, so the stored text depends on where the
        // diff is created.
        super( TYPE.LINE_THICKNESS, NumberFormat.getNumberInstance().format( oldDesc ), NumberFormat.getNumberInstance().format( newDesc ),
                "PostDiff.lineWidth" );
    }

}
