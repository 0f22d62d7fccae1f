package com.inet.report;

import com.inet.report.list.ListEntryList;
import java.awt.Shape;
import java.awt.geom.PathIterator;

/**
 * Art der Vektorgraphik wird hier definiert.
 */
@SuppressWarnings("javadoc")
public class PathSegment {

    /**
     * MoveTo open
     */
    static final int ART_MOVETO_OPEN = 1;

    /**
     * MoveTo closed
     */
    static final int ART_MOVETO = 0;

    /**
     * Kurve
     */
    static final int ART_CURVETO = 2;

    /**
     * Gerade
     */
    static final int ART_LINETO = 3;

    /**
     * Ende
     */
    static final int ART_END = 4;

    /**
     * Art des Segments
     */
    int code;

    /**
     * Control point for curve
     */
    double x1;

    /**
     * Control point for curve
     */
    double y1;

    /**
     * Control point for curve
     */
    double x2;

    /**
     * Control point for curve
     */
    double y2;

    /**
     * X-Position
     */
    double pointX;

    /**
     * Y-Position
     */
    double pointY;

    /**
     * A polygon with the winding rule.
     */
    static final int ART_WIND_RULE_NONZERO = 1;

    /**
     * A polygon which shows the border as closed.
     */
    static final int POLYGON_CLOSED = 1;

    /**
     * A polygon which shows filled.
     */
    static final int POLYGON_FILLED = 2;

    /**
     * Scale factor applied to the coordinates of a shape.
     */
    private static final int SCALE_FACTOR = 15;

    /**
     * Creates a line path segmet
     * 
     * @param left The left x.
     * @param top The top y.
     * @param right The right x.
     * @param bottom The bottom y.
     * @return the list of segments
     */
    static ListEntryList createLine( int left, int top, int right, int bottom ) {
        // Three entries: the open start point, the single line to the end point, and the END
        // marker that terminates the list.
        ListEntryList listElements = new ListEntryList( 3 );

        // MOVETO_OPEN rather than MOVETO marks the path as not closed, so a line is never treated
        // as a fillable outline.
        listElements.getElement( 0 ).code = PathSegment.ART_MOVETO_OPEN;
        listElements.getElement( 0 ).pointX = left;
        listElements.getElement( 0 ).pointY = top;

        listElements.getElement( 1 ).code = PathSegment.ART_LINETO;
        listElements.getElement( 1 ).pointX = right;
        listElements.getElement( 1 ).pointY = bottom;

        listElements.getElement( 2 ).code = PathSegment.ART_END;

        return listElements;
    }
    
    /**
     * Creates a closed rectangle path.
     * 
     * @param left
     * @param top
     * @param width
     * @param height
     * @return the list of segments
     */
    static ListEntryList createRectangle(int left, int top, int width, int height) {
        // Six entries: a start point, four edges that return to the start, and the END marker.
        ListEntryList listElements = new ListEntryList(6);

        // The closed MOVETO code marks the rectangle as a closed outline; the fifth point repeats
        // the start so the border is explicitly closed.
        listElements.getElement(0).code = PathSegment.ART_MOVETO;
        listElements.getElement(0).pointX = left;
        listElements.getElement(0).pointY = top;
        
        listElements.getElement(1).code = PathSegment.ART_LINETO;
        listElements.getElement(1).pointX = left + width;
        listElements.getElement(1).pointY = top;

        listElements.getElement(2).code = PathSegment.ART_LINETO;
        listElements.getElement(2).pointX = left + width;
        listElements.getElement(2).pointY = top + height;

        listElements.getElement(3).code = PathSegment.ART_LINETO;
        listElements.getElement(3).pointX = left;
        listElements.getElement(3).pointY = top + height;

        listElements.getElement(4).code = PathSegment.ART_LINETO;
        listElements.getElement(4).pointX = left;
        listElements.getElement(4).pointY = top;
        
        listElements.getElement(5).code = PathSegment.ART_END;

        return listElements;
    }

    /**
     * Creates a rounded Rectangle.
     * 
     * @param x1 The left x.
     * @param y1 The top y.
     * @param x2 The right x.
     * @param y2 The bottom y
     * @param style The style of the border lines
     * @param arcWidth The width of the arc to be used to round off the
     *            corners of the elements.
     * @param arcHeight The height of the arc to be used to round off
     *            the corners of the elements.
     * @return the list of segments for creating a Path2D object.
     */
    static ListEntryList createRoundedBox( int x1, int y1, int x2, int y2, Element style, int arcWidth, int arcHeight ) {
        // After this swap y1 is the larger y and y2 the smaller, so corner points below are built
        // by subtracting from y1 and adding to y2.
        if( y1 < y2 ) {
            int h = y1;
            y1 = y2;
            y2 = h;
        }

        // After this swap x1 is the smaller x, so the top-left corner is x1 and the right side is
        // x2.
        if( x1 > x2 ) {
            int h = x1;
            x1 = x2;
            x2 = h;
        }

        int width = Math.abs( x2 - x1 );
        int height = Math.abs( y2 - y1 );

        // Arcs larger than the box are clamped, so two opposite corners can meet but never
        // overlap, e.g. arcWidth 500 on a 300-wide box becomes 300.
        if( arcWidth > width ) {
            arcWidth = width;
        }
        if( arcHeight > height ) {
            arcHeight = height;
        }

        int oldX1 = x1;
        int oldY1 = y1;
        int oldX2 = x2;
        int oldY2 = y2;

        int[] x_a = new int[4];
        int[] y_a = new int[4];

        int[] x_b = new int[4];
        int[] y_b = new int[4];

        // Each corner uses half the arc size; with arcWidth 300 the curve starts 150 units from
        // the corner.
        int roundX = arcWidth / 2;
        int roundY = arcHeight / 2;

        // Entry a of corner k is where its curve starts and entry b is where it ends, walking the
        // corners in order.
        x_a[0] = oldX1;
        y_a[0] = oldY1 - roundY;

        x_b[0] = oldX1 + roundX;
        y_b[0] = oldY1;

        //----

        x_a[1] = oldX2 - roundX;
        y_a[1] = oldY1;

        x_b[1] = oldX2;
        y_b[1] = oldY1 - roundY;

        //---

        x_a[2] = oldX2;
        y_a[2] = oldY2 + roundY;

        x_b[2] = oldX2 - roundX;
        y_b[2] = oldY2;

        //---

        x_a[3] = x_b[0];
        y_a[3] = oldY2;

        x_b[3] = oldX1;
        y_b[3] = y_a[2];

        // The factor is 30 degrees in radians (about 0.5236), used to place the Bezier control
        // points inside the corner radius.
        double factor = 30 * Math.PI / 180;

        // With roundX 150 the horizontal control offset is (int)(150 * 0.5236) = 78; the vertical
        // offset gets a further 3/4, so roundY 150 gives 78 * 3 / 4 = 58.
        int cutting = (int)( roundX * factor );
        int cuttingY = ( int )( roundY * factor );
        cuttingY *= 3;
        cuttingY /= 4;

        int[] x_a_2 = new int[4];
        int[] y_a_2 = new int[4];

        int[] x_b_2 = new int[4];
        int[] y_b_2 = new int[4];

        // Control points per corner: the first lies on the edge the curve leaves, the second on
        // the edge it reaches, each offset from the corner point.
        x_a_2[0] = oldX1;
        y_a_2[0] = oldY1 - cuttingY;
        x_b_2[0] = oldX1 + cutting;
        y_b_2[0] = oldY1;

        x_a_2[1] = oldX2 - cutting;
        y_a_2[1] = oldY1;
        x_b_2[1] = oldX2;
        y_b_2[1] = oldY1 - cuttingY;

        x_a_2[2] = oldX2;
        y_a_2[2] = oldY2 + cuttingY;
        x_b_2[2] = oldX2 - cutting;
        y_b_2[2] = oldY2;

        x_a_2[3] = oldX1 + cutting;
        y_a_2[3] = oldY2;
        x_b_2[3] = oldX1;
        // This sum reduces to y_a_2[2], the same y as the bottom-right control point.
        y_b_2[3] = oldY1 + ( y_a_2[2] - oldY1 );

        // Ten entries cover one MOVETO, four curves, at most four straight edges and END; fewer
        // are used when an edge has zero length.
        ListEntryList listPath = new ListEntryList(10);

        int i = 0;
        listPath.getElement(i).code = ART_MOVETO;
        listPath.getElement(i).pointX = x_a[0];
        listPath.getElement(i).pointY = y_a[0];

        i++;
        listPath.getElement(i).code = ART_CURVETO;

        listPath.getElement(i).x1 = x_a_2[0];
        listPath.getElement(i).y1 = y_a_2[0];
        listPath.getElement(i).x2 = x_b_2[0];
        listPath.getElement(i).y2 = y_b_2[0];

        listPath.getElement(i).pointX = x_b[0];
        listPath.getElement(i).pointY = y_b[0];
        i++;

        // The straight edge is skipped when the arcs of neighboring corners meet, which happens
        // when the arc was clamped to the full width or height.
        if ( x_b[0] != x_a[1] ) {
            listPath.getElement(i).code = ART_LINETO;
            listPath.getElement(i).pointX = x_a[1];
            listPath.getElement(i).pointY = y_a[1];
            i++;
        }

        listPath.getElement(i).code = ART_CURVETO;
        
        listPath.getElement(i).x1 = x_a_2[1];
        listPath.getElement(i).y1 = y_a_2[1];
        listPath.getElement(i).x2 = x_b_2[1];
        listPath.getElement(i).y2 = y_b_2[1];

        listPath.getElement(i).pointX = x_b[1];
        listPath.getElement(i).pointY = y_b[1];
        i++;

        if ( y_b[1] != y_a[2] ) {
            listPath.getElement(i).code = ART_LINETO;
            listPath.getElement(i).pointX = x_a[2];
            listPath.getElement(i).pointY = y_a[2];
            i++;
        }

        listPath.getElement(i).code = ART_CURVETO;

        listPath.getElement(i).x1 = x_a_2[2];
        listPath.getElement(i).y1 = y_a_2[2];
        listPath.getElement(i).x2 = x_b_2[2];
        listPath.getElement(i).y2 = y_b_2[2];

        listPath.getElement(i).pointX = x_b[2];
        listPath.getElement(i).pointY = y_b[2];
        i++;

        if ( x_b[2] != x_a[3] ) {
            listPath.getElement(i).code = ART_LINETO;
            listPath.getElement(i).pointX = x_a[3];
            listPath.getElement(i).pointY = y_a[3];
            i++;
        }

        listPath.getElement(i).code = ART_CURVETO;

        listPath.getElement(i).x1 = x_a_2[3];
        listPath.getElement(i).y1 = y_a_2[3];
        listPath.getElement(i).x2 = x_b_2[3];
        listPath.getElement(i).y2 = y_b_2[3];

        listPath.getElement(i).pointX = x_b[3];
        listPath.getElement(i).pointY = y_b[3];
        i++;

        // This closing edge ends exactly at the start point, which closes the outline before END.
        if ( y_b[3] != y_a[0] ) {
            listPath.getElement(i).code = ART_LINETO;
            listPath.getElement(i).pointX = x_a[0];
            listPath.getElement(i).pointY = y_a[0];
            i++;
        }

        listPath.getElement(i).code = ART_END;

        return listPath;
    }

    /**
     * Make a polyline.
     * 
     * @param polyX Array of X points in polygon.
     * @param polyY Array of Y points in polygon.
     * @param countPoints Number of points in polygon.
     * @param mode Mode describing this polygon. Valid modes are
     *            {@link #POLYGON_CLOSED} or {@link #POLYGON_FILLED}.
     */
    static ListEntryList createPolyline( int polyX[], int polyY[], int countPoints, int mode ) {
        // One entry per point plus room for the closing line and the END marker; countPoints must
        // be at least 1, since polyX[0] is read.
        ListEntryList listElement = new ListEntryList(countPoints + 2);

        int actualX = polyX[0];
        int actualY = polyY[0];
        int i = 0;

        // Only filled polygons start with the closed MOVETO; the CLOSED mode still starts open but
        // gets a closing line below.
        listElement.getElement(i).code = mode == POLYGON_FILLED ? ART_MOVETO : ART_MOVETO_OPEN;
        listElement.getElement(i).pointX = actualX;
        listElement.getElement(i).pointY = actualY;

        // Pre-decrement produces countPoints - 1 LINETO entries, and i doubles as the array index,
        // so point i of the polygon goes to entry i.
        while ( --countPoints > 0 ) {
            i++;
            listElement.getElement(i).code = ART_LINETO;
            listElement.getElement(i).pointX = polyX[i];
            listElement.getElement(i).pointY = polyY[i];
        }

        // bei geschlossenem oder gefülltem Polygon wird es geschlossen
        if ( mode > 0 ) {
            i++;
            listElement.getElement(i).code = ART_LINETO;
            listElement.getElement(i).pointX = polyX[0];
            listElement.getElement(i).pointY = polyY[0];
        }

        i++;
        listElement.getElement(i).code = ART_END;

        return listElement;
    }

    /**
     * Creates the list of segments for a shape.
     * 
     * @param shape The shape.
     * @param offsetX the horizontal offset
     * @param offsetY the vertical offset
     * @param filled Is the shape filled or not
     * @return the list of segments
     */
    static ListEntryList fromShape( Shape shape, int offsetX, int offsetY, boolean filled ) {
        // Six floats hold the largest segment the iterator reports: a cubic with two control
        // points and an end point.
        float[] coords = new float[6];
        PathIterator pathIterator = shape.getPathIterator( null );

        ListEntryList listPathGenPath = new ListEntryList(0);
        int preX = 0;
        while ( !pathIterator.isDone() ) {
            PathSegment currentSegment = new PathSegment();
            switch ( pathIterator.currentSegment( coords ) ) {
                case PathIterator.SEG_MOVETO:
                    if ( filled ) {
                        currentSegment.code = PathSegment.ART_MOVETO;
                    } else {
                        currentSegment.code = PathSegment.ART_MOVETO_OPEN;
                    }
                    // Shape coordinates are scaled by 15 before the offset is added; a point at
                    // (2, 3) with offset (100, 0) becomes (130, 45).
                    currentSegment.pointX = coords[0] * SCALE_FACTOR + offsetX;
                    currentSegment.pointY = coords[1] * SCALE_FACTOR + offsetY;
                    break;
                case PathIterator.SEG_LINETO:
                    currentSegment.code = PathSegment.ART_LINETO;
                    currentSegment.pointX = coords[0] * SCALE_FACTOR + offsetX;
                    currentSegment.pointY = coords[1] * SCALE_FACTOR + offsetY;
                    break;
                case PathIterator.SEG_QUADTO: {
                    currentSegment.code = PathSegment.ART_CURVETO;

                    // A quadratic is stored as a cubic curve whose control points lie two thirds of
                    // the way from the previous end point and the end point toward the quad control point.
                    int lastIndex = listPathGenPath.size() - 1;
                    // Without a previous point the segment is still added, but with curve code and
                    // zero coordinates.
                    if( lastIndex < 0 ) {
                        // no previous point for the quadratic curve
                        break;
                    }
                    double preQuadX = listPathGenPath.getElement(lastIndex).pointX;
                    double preQuadY = listPathGenPath.getElement(lastIndex).pointY;

                    double quadX = coords[0] * SCALE_FACTOR + offsetX;
                    double quadY = coords[1] * SCALE_FACTOR + offsetY;
                    double endX = coords[2] * SCALE_FACTOR + offsetX;
                    double endY = coords[3] * SCALE_FACTOR + offsetY;

                    currentSegment.x1 = preQuadX + 2.0 / 3.0 * ( quadX - preQuadX );
                    currentSegment.y1 = preQuadY + 2.0 / 3.0 * ( quadY - preQuadY );

                    currentSegment.x2 = endX + 2.0 / 3.0 * ( quadX - endX );
                    currentSegment.y2 = endY + 2.0 / 3.0 * ( quadY - endY );

                    currentSegment.pointX = endX;
                    currentSegment.pointY = endY;
                    break;
                }
                case PathIterator.SEG_CUBICTO:
                    currentSegment.code = PathSegment.ART_CURVETO;
                    currentSegment.x1 = coords[0] * SCALE_FACTOR + offsetX;
                    currentSegment.y1 = coords[1] * SCALE_FACTOR + offsetY;
                    currentSegment.x2 = coords[2] * SCALE_FACTOR + offsetX;
                    currentSegment.y2 = coords[3] * SCALE_FACTOR + offsetY;
                    currentSegment.pointX = coords[4] * SCALE_FACTOR + offsetX;
                    currentSegment.pointY = coords[5] * SCALE_FACTOR + offsetY;
                    break;
                case PathIterator.SEG_CLOSE:
                    // The iterator is advanced here because continue skips the common next() call
                    // at the end of the loop.
                    pathIterator.next();

                    // Only a close that ends the whole shape produces END; that rewrites the first
                    // entry to a closed MOVETO, and closes in the middle of a path are dropped.
                    if( pathIterator.isDone() ) {
                        currentSegment.code = PathSegment.ART_END;
                        listPathGenPath.add( currentSegment );
                        listPathGenPath.getElement(0).code = PathSegment.ART_MOVETO;
                    }
                    continue;
                default:
                    break;
            }

            listPathGenPath.add( currentSegment );
            pathIterator.next();
        }

        int last = listPathGenPath.size() - 1;

        if( last >= 0 ) {
            // A path without a final close gets a segment at the first point, using the open
            // MOVETO code, followed by END.
            if( listPathGenPath.getElement(last).code != PathSegment.ART_END ) {
                PathSegment segment2 = new PathSegment();
                segment2.code = PathSegment.ART_MOVETO_OPEN;
                segment2.pointX = listPathGenPath.getElement(0).pointX;
                segment2.pointY = listPathGenPath.getElement(0).pointY;
                listPathGenPath.add( segment2 );

                PathSegment segment3 = new PathSegment();
                segment3.code = PathSegment.ART_END;
                listPathGenPath.add( segment3 );
            }
        } else {
            // An empty shape still returns a list holding only END, so consumers always find a
            // terminator.
            PathSegment segment = new PathSegment();
            segment.code = PathSegment.ART_END;
            listPathGenPath.add( segment );
        }

        return listPathGenPath;
    }
}
