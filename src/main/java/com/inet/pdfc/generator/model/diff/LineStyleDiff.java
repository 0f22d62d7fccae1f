package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;

/**
 * Diff between 2 line styles
 */
@JsonData
public class LineStyleDiff extends AttributeDifference<String>
{

    /**
     * A new LineStyleDiff. The style is described as a string.
     * 
     * @param oldDesc style of the expected element
     * @param newDesc style of the actual element
     */
    public LineStyleDiff( int oldDesc, int newDesc )
    {
        super( TYPE.LINE_STYLE, getStyleValue( oldDesc ), getStyleValue( newDesc ), "PostDiff.lineStyle" );
    }

    private static String getStyleValue( int s )
    {
        // There is no case 2, so 2 and any unlisted code map to "undefinied".
        switch( s )
        {
            case 0:
                return "invisible";
            case 1:
                return "single";
            case 3:
                return "middashed";
            case 4:
                return "dotted";
            case 5:
                return "dashed";
            case 6:
                return "middashed-point";
            case 7:
                return "longdashed";
            case 8:
                return "longdashed-point";
            case 9:
                return "longdashed-point-point";
        }
        return "undefinied";
    }

}
