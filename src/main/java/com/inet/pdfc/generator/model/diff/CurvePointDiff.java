package com.inet.pdfc.generator.model.diff;

import com.inet.annotations.JsonData;
import com.inet.pdfc.i18n.Msg;

import java.awt.geom.Point2D;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * Diff between 2 curve location
 */
@JsonData
public class CurvePointDiff extends AttributeDifference<Point2D.Double>
{

    private final static NumberFormat NUMBER_FORMAT;

    /**
     * An integer instance widened to two fraction digits, so 1.234 prints as "1.23" and 3.0 as
     * "3".
     */
    static
    {
        NUMBER_FORMAT = DecimalFormat.getIntegerInstance();
        NUMBER_FORMAT.setMaximumFractionDigits( 2 );
    }

    /**
     * Defines the the type of the point, that is different
     */
    public enum PointType
    {
        pointStart,
        point1,
        point2,
        pointEnd;
    }

    /**
     * A new CurvePointDiff
     * 
     * @param oldDesc description of the expected element
     * @param newDesc description of the actual element
     */
    public CurvePointDiff( Point2D.Double oldDesc, Point2D.Double newDesc, PointType type )
    {
        // The key ends with the point type name, for example "module.lines.curves.diff.point1".
        super( TYPE.CURVE_POINT, oldDesc, newDesc, "module.lines.curves.diff." + type );
    }

    @Override
    protected String formatValue( Point2D.Double value )
    {
        return '(' + NUMBER_FORMAT.format( value.getX() ) + ", " + NUMBER_FORMAT.format( value.getY() ) + ')';
    }

    @Override
    public String getMessage()
    {
        if( getOldValue() == null && getNewValue() == null )
        {
            return super.getMessage();
        }
        // Points are formatted here because the base getMessage would pass the raw Point2D
        // objects.
        return Msg.getMsg( getMessageKey(), formatValue( getOldValue() ), formatValue( getNewValue() ) );
    }

}
