package com.inet.report.chart.jfree;

import org.jfree.chart.plot.DefaultDrawingSupplier;

import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * Class that fixes marker shapes in the legend.
 */
public class ScaledDrawingSupplier extends DefaultDrawingSupplier
{
    /**
     * Stays 2, the unscaled size, when the constructor taking only a paint sequence is used.
     */
    private int scale = 2;

    /**
     * When non-null, every call to getNextShape returns this one shape instead of cycling through
     * the shape sequence.
     */
    private final Shape fixedShape;

    /**
     * Creates an instance with default paints and outline paints.
     * 
     * @param marker the marker style.
     * @param scale the shape size, from 0 (small) to 4 (large), 2 is the unscaled size
     */
    public ScaledDrawingSupplier(int scale, int marker)
    {
        super();
        this.scale = scale;
        // An unknown marker gives a null shape here, and scaleShape then passes it on unchanged
        // only when scale is 2.
        fixedShape = scaleShape( shapeForMarker( marker ), scale );
    }

    /**
     * Creates a new instance.
     * 
     * @param paintSequence the paint sequence.
     */
    public ScaledDrawingSupplier( Paint[] paintSequence )
    {
        super( paintSequence, DEFAULT_OUTLINE_PAINT_SEQUENCE, DEFAULT_STROKE_SEQUENCE,
               DEFAULT_OUTLINE_STROKE_SEQUENCE, DEFAULT_SHAPE_SEQUENCE );
        // Null makes getNextShape fall back to the inherited shape sequence, scaled by the default
        // factor of 1.
        fixedShape = null;
    }

    /**
     * Creates a new instance.
     * 
     * @param marker the marker style.
     * @param scale the shape size, from 0 (small) to 4 (large), 2 is the unscaled size
     * @param paintSequence the paints sequence.
     */
    public ScaledDrawingSupplier( int scale, int marker, Paint[] paintSequence )
    {
        super( paintSequence, DEFAULT_OUTLINE_PAINT_SEQUENCE, DEFAULT_STROKE_SEQUENCE,
               DEFAULT_OUTLINE_STROKE_SEQUENCE, DEFAULT_SHAPE_SEQUENCE );
        this.scale = scale;
        fixedShape = scaleShape( shapeForMarker( marker ), scale );
    }

    /**
     * Creates a shape for a marker style.
     * 
     * @param marker the marker style
     * @return a shape, maybe null
     */
    static Shape shapeForMarker( int marker )
    {
        Shape shape = null;
        // A marker of -1 means no marker style and yields null, the same as any value not listed
        // below.
        if( marker != -1 )
        {
            switch( marker )
            {
                case 1:
                    shape = DEFAULT_SHAPE_SEQUENCE[0];
                    break;
                case 4:
                    shape = DEFAULT_SHAPE_SEQUENCE[1];
                    break;
                case 5:
                    shape = DEFAULT_SHAPE_SEQUENCE[3];
                    break;
                case 8:
                    shape = DEFAULT_SHAPE_SEQUENCE[2];
                    break;
                default :
                    // Do nothing
            }
        }
        return shape;
    }

    /**
     * Transforms a shape to a scaled shape.
     * 
     * @param shape the shape
     * @param scale the shape size, from 0 (small) to 4 (large), 2 is the unscaled size
     * @return the scaled shape
     */
    private static Shape scaleShape( Shape shape, int scale )
    {
        // Size 2 returns the shape as it is, which avoids building a transform and also lets a
        // null shape pass through.
        if( scale == 2 )
            return shape;
        // For example, size 0 gives 0.5, so a 6 by 6 marker becomes 3 by 3.
        double sc = scaleFactor( scale );
        AffineTransform trans = AffineTransform.getScaleInstance( sc, sc );
        return trans.createTransformedShape( shape );
    }

    /**
     * Converts a shape size type to a scale factor.
     * 
     * @param scale the shape size, from 0 (small) to 4 (large), 2 is the unscaled size
     * @return the scale factor
     */
    public static double scaleFactor( int scale )
    {
        double sc = 1;
        // Values outside 0 to 4, and 2 itself, keep the factor 1.
        switch( scale )
        {
            case 0:
                sc = 0.5;
                break;
            case 1:
                sc = 0.75;
                break;
            case 3:
                sc = 1.5;
                break;
            case 4:
                sc = 2.0;
                break;
            default :
                // Do nothing
        }
        return sc;
    }

    @Override
    public Shape getNextShape()
    {
        if( fixedShape == null )
            return scaleShape( super.getNextShape(), scale );
        return fixedShape;
    }
}
