/*
 * Records a font size difference whose equals compares the old and new sizes by relative deviation
 * instead of exact value.
 */
package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;

/**
 * Diff between 2 fontsizes
 */
@JsonData
public class FontSizeDiff extends AttributeDifference<Double>
{
    private static final double DIFF_LIMIT = 0.01;

    /**
     * A new FontSizeDiff
     * 
     * @param oldDesc description of the expected element
     * @param newDesc description of the actual element
     */
    public FontSizeDiff( double oldDesc, double newDesc )
    {
        super( TYPE.FONT_SIZE, oldDesc, newDesc, "PostDiff.fontSize" );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( this == obj )
        {
            return true;
        }
        if( !( obj instanceof FontSizeDiff ) )
        {
            return false;
        }

        FontSizeDiff fsize = (FontSizeDiff)obj;

        boolean isEqual = isEqual( getOldValue(), fsize.getOldValue() );
        boolean isEqual1 = isEqual( getNewValue(), fsize.getNewValue() );

        return isEqual && isEqual1;
    }

    private boolean isEqual( Double f1, Double f2 )
    {
        double f1Value = f1.doubleValue();
        double f2Value = f2.doubleValue();

        // Relative difference to the larger size: 10 and 10.05 give 0.05/10.05 ≈ 0.005 < 0.01, so
        // they are equal; 10 and 10.2 give about 0.0196, so they are not. A max of zero counts as
        // equal and avoids dividing by zero.
        double diff = Math.abs( f1Value - f2Value );
        double max = Math.max( f1Value, f2Value );

        return max == 0 || diff / max < DIFF_LIMIT;
    }
}
