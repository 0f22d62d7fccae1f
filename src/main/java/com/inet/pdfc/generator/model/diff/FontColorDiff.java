package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;

import java.awt.Paint;

/**
 * Diff between 2 colors
 */
@JsonData
public class FontColorDiff extends AbstractColorDiff
{
    /**
     * A new FontColorDiff
     *
     * @param oldDesc description of the expected element
     * @param newDesc description of the actual element
     */
    public FontColorDiff( Paint oldDesc, Paint newDesc )
    {
        // Uses the color handling of AbstractColorDiff with the font color key.
        super( TYPE.FONT_COLOR, oldDesc, newDesc, "PostDiff.fontColor" );
    }
}
