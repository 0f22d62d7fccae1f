package com.inet.pdfc.model;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.graphics.BasicStrokeStyle;
import com.inet.pdfc.model.i18n.Messages;

import java.awt.BasicStroke;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.CubicCurve2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.QuadCurve2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The model representation of a basic shape.
 *
 *
 */
@JsonData
@InternalApi
public class ShapeElement extends DrawableElementXY implements Visitable {

    /**
     * The maximum number of segments kept for a shape; if there are more, only the largest ones are kept.
     */
    public static final int SEGMENT_LIMIT = 500;

    static final long serialVersionUID = -4288921972079575311L;

    private double xOffset = Double.NaN;

    private double yOffset = Double.NaN;

    private Shape shape;

    private BasicStroke stroke;

    private Paint strokePaint;

    private Paint fillPaint;

    private transient float lineWidth;

    /**
     * A list of all segments used for hit test calculation
     */
    private transient List<Shape> segments;

    private static final double ALMOST_ZERO = 1e-05;

    /**
     * Create a new shape object with the given parameters.
     *
     * @param pageIndex page number
     * @param offset parsing model coordinates of the shape
     * @param shape the shape geometry
     * @param stroke stroke method
     * @param strokePaint stroke color
     * @param fillPaint color of the shape.
     * @param elementID the id of the shape for reference
     */
    public ShapeElement( int pageIndex, Point2D offset, Shape shape, BasicStroke stroke, Paint strokePaint, Paint fillPaint, ElementID elementID )
    {
        super( pageIndex, elementID );
        this.shape = shape;
        this.stroke = stroke;
        this.strokePaint = strokePaint;
        this.fillPaint = fillPaint;

        if( offset != null )
        {
            setX( offset.getX() );
            setY( offset.getY() );
        }
        if( stroke != null )
        {
            // lineWidth is transient and copied from the stroke. It stays 0 when the shape is not
            // stroked.
            lineWidth = this.stroke.getLineWidth();
        }
    }

    /**
     * Get the absolute shape geometry, this is still relative to the original parsed shape as provided, thus must be
     * translated at drawing.
     *
     * @return absolute shape geometry
     * @see #getX()
     * @see #getY()
     */
    public Shape getShape()
    {
        return shape;
    }

    /**
     * Set the shape of this object Any existing segment calculation is reset
     *
     * @param shape the parsing model coordinates of the shape
     */
    public void setShape( Shape shape )
    {
        this.shape = shape;
        if( shape != null )
        {
            Rectangle2D bounds = shape.getBounds2D();
            // Calls super directly so the new shape's own origin becomes the position without
            // being counted as a move in xOffset or yOffset. With a null shape, the position and
            // segments stay as they are.
            super.setX( bounds.getX() );
            super.setY( bounds.getY() );
            segments = null;
        }
    }

    /**
     * Get the current stroke information used to draw the shape. No information can be stored here if the shape was
     * not stroked at all.
     *
     * @return the stroke used to draw the shape border, if any.
     */
    public BasicStroke getStroke()
    {
        return stroke;
    }

    /**
     * Set the current stroke information used to draw the shape. No information can be stored here if the shape was
     * not stroked at all.
     *
     * @param stroke the stroke used to draw the shape border, if any.
     */
    public void setStroke( BasicStroke stroke )
    {
        this.stroke = stroke;
        if( stroke != null )
        {
            lineWidth = stroke.getLineWidth();
        }
    }

    /**
     * Get the real line width used for stroking this shape in points.
     *
     * @return line width in points
     */
    public float getLineWidth()
    {
        return lineWidth;
    }

    /**
     * Get the type of the line represented by that shape.
     *
     * @return line type
     * @see com.inet.graphics.BasicStrokeStyle#getLineStyleFromStroke(BasicStroke)
     */
    public int getLineStyle()
    {
        return BasicStrokeStyle.getLineStyleFromStroke( stroke );
    }

    /**
     * Create a segment list from the current shape information.
     *
     * @return the number of segments
     */
    public int createShapeSegments()
    {
        if( getShape() == null )
        {
            return 0;
        }
        segments = new ArrayList<>();
        float lastX = 0;
        float lastY = 0;
        float startX = 0;
        float startY = 0;
        double offsetx = Double.isNaN( xOffset ) ? 0 : xOffset;
        double offsety = Double.isNaN( yOffset ) ? 0 : yOffset;
        PathIterator it = getShape().getPathIterator( AffineTransform.getTranslateInstance( offsetx, offsety ) );
        // Each segment is taken in the translated space, so segments already include the
        // accumulated offset. A NaN offset means the element was never moved and counts as zero.
        while( !it.isDone() )
        {
            // A fresh array on each step. The float values are stored straight into the new
            // segment objects.
            float[] floats = new float[6];
            int type = it.currentSegment( floats );
            switch( type )
            {
                case PathIterator.SEG_CUBICTO:
                    segments.add( new CubicCurve2D.Float( lastX, lastY, floats[0], floats[1], floats[2], floats[3], floats[4], floats[5] ) );
                    lastX = floats[4];
                    lastY = floats[5];
                    break;
                case PathIterator.SEG_CLOSE:
                    // A close adds a line back to the start of the subpath only if the pen is not
                    // already there, so there are no zero-length segments.
                    if( lastX != startX || lastY != startY )
                    {
                        segments.add( new Line2D.Float( lastX, lastY, startX, startY ) );
                    }
                    // After a close the pen is back at the subpath start. A following LINETO
                    // without a MOVETO continues from there.
                    lastX = startX;
                    lastY = startY;
                    break;
                case PathIterator.SEG_LINETO:
                    // A LINETO to the current point adds nothing and leaves the pen where it is.
                    if( !(lastX == floats[0] && lastY == floats[1]) )
                    {
                        segments.add( new Line2D.Float( lastX, lastY, floats[0], floats[1] ) );
                        lastX = floats[0];
                        lastY = floats[1];
                    }
                    break;
                case PathIterator.SEG_MOVETO:
                    // A MOVETO adds no segment. It only sets the pen and the start point that a
                    // later close returns to.
                    lastX = floats[0];
                    lastY = floats[1];
                    startX = lastX;
                    startY = lastY;
                    break;
                case PathIterator.SEG_QUADTO:
                    segments.add( new QuadCurve2D.Float( lastX, lastY, floats[0], floats[1], floats[2], floats[3] ) );
                    lastX = floats[2];
                    lastY = floats[3];
                    break;
            }
            it.next();
        }
        // Above the limit the segments are sorted largest first and only the first SEGMENT_LIMIT
        // are kept. The small ones that are dropped matter least for hit tests. The new list
        // detaches it from the sorted original.
        if( segments.size() > SEGMENT_LIMIT )
        {
            // In a pdf there can be very very many segments
            Collections.sort( segments, SHAPE_SORTER );
            segments = new ArrayList<>( segments.subList( 0, SEGMENT_LIMIT ) );
        }
        return segments.size();
    }

    /**
     * Sorts in descending order of size. The arguments are swapped so the largest shapes come
     * first.
     */
    private static final Comparator<Shape> SHAPE_SORTER = (a, b) -> Double.compare( getShapeDiameter( b ), getShapeDiameter( a ) );

    /**
     * Returns the squared bounding box diagonal, width² + height², with no square root. This keeps
     * the same order as the diagonal itself. For example, a 3 by 4 box gives 25.
     */
    private static double getShapeDiameter( Shape s )
    {
        Rectangle2D bounds = s.getBounds2D();
        return bounds.getWidth() * bounds.getWidth() + bounds.getHeight() * bounds.getHeight();
    }

    /**
     * Get the list of sub-shapes that represents the absolute geometry however
     * already translated to the correct location.
     *
     * @return the segments usable for click location calculations
     */
    public List<Shape> getShapeSegments()
    {
        // Segments are built lazily and rebuilt after any move or shape change, since those clear
        // the list. With no shape and no list set through setSegments, this returns null.
        if( segments == null )
        {
            if( shape != null )
            {
                createShapeSegments();
            }
        }
        return segments;
    }

    @Override
    public void setX( double x )
    {
        // The first call only marks the offset as known (0), because the constructor's position is
        // the shape's own origin. Later calls add the change in x. For example, moving from 10 to
        // 15 adds 5 to xOffset.
        if( !Double.isNaN( xOffset ) )
        {
            xOffset += (x - getX());
        }
        else
        {
            xOffset = 0;
        }
        // Cached segments hold translated coordinates, so they are no longer valid after a move.
        segments = null;
        super.setX( x );
    }

    @Override
    public void setY( double y )
    {
        if( !Double.isNaN( yOffset ) )
        {
            yOffset += (y - getY());
        }
        else
        {
            yOffset = 0;
        }
        segments = null;
        super.setY( y );
    }

    /**
     * Check if the shape currently exists or if it was just the line-segments
     * created for selection mainly.
     *
     * @return true the object contains no data.
     */
    public boolean isEmpty()
    {
        return shape == null;
    }

    /**
     * Set the segments of the shapes without having to create the whole underlying shapes.
     * 
     * @param segments the segments, will only be directly used
     */
    void setSegments( List<Shape> segments )
    {
        // The given list is used as is, with no copy. Later changes by the caller show up here
        // until the next move rebuilds the segments.
        this.segments = segments;
    }

    /**
     * Return the rectangle that completely enclose the whole geometry of the shape.
     *
     * @return boundaries
     */
    @Override
    public Rectangle2D getBounds()
    {
        if( shape == null )
        {
            // With no shape but with segments given through setSegments, a path is built from them
            // and stored as the shape. From then on isEmpty returns false. Appending with
            // connect=true joins each segment to the previous one.
            if( segments != null && segments.size() != 0 )
            {
                shape = new Polygon();
                Path2D.Double polygon = new Path2D.Double();
                for( Shape segment : segments )
                {
                    polygon.append( segment, true );
                }
                shape = polygon;
            }
            else
            {
                return null;
            }
        }
        // The offset is applied to a copy of the shape's bounds, so the stored shape is never
        // translated. For example, bounds at x=2 with xOffset 5 are reported at x=7.
        double offsetx = Double.isNaN( xOffset ) ? 0 : xOffset;
        double offsety = Double.isNaN( yOffset ) ? 0 : yOffset;
        Rectangle2D bounds = shape.getBounds2D();
        bounds.setRect( bounds.getX() + offsetx, bounds.getY() + offsety, bounds.getWidth(), bounds.getHeight() );
        return bounds;
    }

    @Override
    public int getCompareHash()
    {
        return 4;
    }

    @Override
    public ElementType getType()
    {
        return ElementType.Shape;
    }

    /**
     * Overwrite this stroke color that was automatically detected but is not actually represented by the document. Use
     * the original paint whenever possible.
     *
     * @param paint the paint to use
     */
    public void setStrokePaint( Paint paint )
    {
        strokePaint = paint;
    }

    /**
     * Overwrite this filling color that was automatically detected but is not actually represented by the document. Use
     * the original paint whenever possible.
     *
     * @param paint the paint to use
     */
    public void setFillPaint( Paint paint )
    {
        fillPaint = paint;
    }

    @Override
    public Paint getStrokePaint()
    {
        return strokePaint;
    }

    @Override
    public Paint getFillPaint()
    {
        return fillPaint;
    }

    @Override
    public String toString()
    {
        DecimalFormat format = new DecimalFormat( "0.###" );
        Rectangle2D bound = getBounds();
        // Gives an empty position part when there are no bounds, so elements without geometry
        // still print their ID.
        String b = (bound != null ? bound.getBounds() : null) != null
            ? "(" + format.format( bound.getMinX() ) + ":" + format.format( bound.getMinY() ) + " -> " + format.format( bound.getMaxX() ) + ":" + format.format( bound.getMaxY() ) + ")"
            : "";
        return getElementID().toString() + ": " + b;
    }

    @Override
    public String getLabel()
    {
        Rectangle2D r = getBounds();
        // Sizes are rounded to whole units, and the text "null" is used when there are no bounds.
        String width = r != null ? Long.toString( Math.round( r.getWidth() ) ) : "null";
        String height = r != null ? Long.toString( Math.round( r.getHeight() ) ) : "null";
        return Messages.getMsg( "ElementType." + getType(), width, height );
    }

    @Override
    public void accept( Visitor visitor )
    {
        visitor.visit( this );
    }

}
