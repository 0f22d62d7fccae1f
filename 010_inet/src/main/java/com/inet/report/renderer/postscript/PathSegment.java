/*
 * Builds paths as lists of typed segments and writes them to a PostScript stream as single-letter
 * path operators. The builders for a line, a rectangle, a rounded rectangle and a Java2D shape all
 * return a SegmentList whose last meaningful entry has segmentType 4. writeSegments walks the list
 * up to that entry, so every list must contain one. The fixed-shape builders preallocate a list of
 * known size and fill in the entries, while fromShape and fromShapeUnscaled start empty and
 * append. writeFilled and writeFilledSegments call writeSegments and then append f, or f* for
 * non-zero-winding rules other than WIND_NON_ZERO; writeFilledSegments also writes the color
 * first.
 */
package com.inet.report.renderer.postscript;

import com.inet.lib.util.ColorUtils;
import com.inet.report.Element;
import com.inet.shared.utils.MemoryStream;

import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.PathIterator;

/**
 * One Segment of a Path.
 */
class PathSegment
{
    /**
     * The segment type.
     * <ul>
     * <li>0 move current point to point (m), a following move closes the path before.
     * <li>1 move current point to point (m).
     * <li>2 a bezier curve, with control points point1, point2, and ending point (c).
     * <li>3 line from current point to point (l).
     * <li>4 end of the path.
     * </ul>
     */
    int segmentType;

    /**
     * The first control point x.
     */
    double x1;

    /**
     * The first control point y.
     */
    double y1;

    /**
     * The second control point x.
     */
    double x2;

    /**
     * The second control point y.
     */
    double y2;

    /**
     * The point x.
     */
    double pointX;

    /**
     * The point y.
     */
    double pointY;

    /**
     * Creates und returns a line.
     */
    static SegmentList line(int fromX, int fromY, int toX, int toY)
    {
        // SegmentList(3) creates three fresh segments that already count toward size, so
        // segmentAt(0) to segmentAt(2) can be set directly; index 3 would throw.
        SegmentList result = new SegmentList(3);
        //move to begin
        result.segmentAt(0).segmentType = 1;
        // Type 1 leaves the moveFlag in writeSegments false, so no closing h is written and the
        // line stays an open two-point path.
        result.segmentAt(0).pointX = fromX;
        result.segmentAt(0).pointY = fromY;
        //line to end
        result.segmentAt(1).segmentType = 3;
        result.segmentAt(1).pointX = toX;
        result.segmentAt(1).pointY = toY;
        // The terminator stops the writeSegments loop; without it segmentAt would run past the
        // count and throw ArrayIndexOutOfBoundsException.
        result.segmentAt(2).segmentType = 4;
        return result;
    }

    /**
     * Creates und returns a rectangle.
     */
    static SegmentList rectangle(int coordX, int coordY, int width, int height)
    {
        // Six entries: one move, four lines and the terminator. For rectangle(10, 20, 30, 40) the
        // points are (10,20), (40,20), (40,60), (10,60), (10,20). Width and height are used as
        // given, so a negative value simply draws the rectangle on the other side.
        SegmentList result = new SegmentList(6);
        //move to {x,y}
        result.segmentAt(0).segmentType = 0;
        // The first move is type 0, so writeSegments sets its moveFlag and writes a final h after
        // the last line.
        result.segmentAt(0).pointX = coordX;
        result.segmentAt(0).pointY = coordY;
        // line to {x+width,y}
        result.segmentAt(1).segmentType = 3;
        result.segmentAt(1).pointX = coordX + width;
        result.segmentAt(1).pointY = coordY;
        //line to {x+width,y+height}
        result.segmentAt(2).segmentType = 3;
        result.segmentAt(2).pointX = coordX + width;
        result.segmentAt(2).pointY = coordY + height;
        //line to {x,y+height}
        result.segmentAt(3).segmentType = 3;
        result.segmentAt(3).pointX = coordX;
        result.segmentAt(3).pointY = coordY + height;
        //line to {x,y}
        result.segmentAt(4).segmentType = 3;
        result.segmentAt(4).pointX = coordX;
        result.segmentAt(4).pointY = coordY;
        result.segmentAt(5).segmentType = 4;
        return result;
    }

    /**
     * Creates and returns a round rectangle.
     */
    static SegmentList roundRect(int roundRectLeft, int roundRectTop, int roundRectRight, int roundRectBottom, Element element, int arcX, int arcY)
    {
        int t0;
        int moveCount;
        int dx;
        int dy;

        //Get the from and to coordinates of each corner
        if (roundRectTop < roundRectBottom)
        {
            // Swaps so that roundRectTop holds the larger y. For example, top 0 and bottom 100
            // become top 100 and bottom 0, so the "top" corners are built at y = 100 and offsets
            // below it are subtracted.
            t0 = roundRectTop;
            roundRectTop = roundRectBottom;
            roundRectBottom = t0;
        }

        // Swaps so that left is the smaller x. After both swaps, right minus left and top minus
        // bottom are never negative.
        if (roundRectLeft > roundRectRight)
        {
            t0 = roundRectLeft;
            roundRectLeft = roundRectRight;
            roundRectRight = t0;
        }
        dx = Math.abs(roundRectRight - roundRectLeft);
        dy = Math.abs(roundRectBottom - roundRectTop);
        // Clamps the arc sizes to the box size, so the two half-arcs on one side can meet but
        // never overlap.
        if (arcX > dx)
        {
            arcX = dx;
        }
        if (arcY > dy)
        {
            arcY = dy;
        }
        int[] sx = new int[4];
        int[] sy = new int[4];
        int[] ex = new int[4];
        int[] ey = new int[4];
        // The arc sizes are halved here, and from this point on they give each corner's extent.
        // For example, arcX 40 gives 20 units per corner along the x axis.
        arcX /= 2;
        arcY /= 2;
        //upperLeft
        sx[0] = roundRectLeft;
        // Each corner runs from sx,sy to ex,ey clockwise from the upper left. The upper left
        // corner starts on the left side arcY below the top and ends on the top side arcX right of
        // the left edge.
        sy[0] = roundRectTop - arcY;
        ex[0] = roundRectLeft + arcX;
        ey[0] = roundRectTop;
        //upperRight
        sx[1] = roundRectRight - arcX;
        sy[1] = roundRectTop;
        ex[1] = roundRectRight;
        ey[1] = roundRectTop - arcY;
        //lowerRight
        sx[2] = roundRectRight;
        sy[2] = roundRectBottom + arcY;
        ex[2] = roundRectRight - arcX;
        ey[2] = roundRectBottom;
        //lowerLeft
        sx[3] = roundRectLeft + arcX;
        sy[3] = roundRectBottom;
        ex[3] = roundRectLeft;
        ey[3] = roundRectBottom + arcY;
        //Calculate control points for Bezier curve
        final double c = 0.5235987755982988;
        // The control-point offsets come from the halved arcs scaled by c and truncated to int; yy
        // is also multiplied by 3/4 in integer arithmetic. For example, with arcX = arcY = 20, xx
        // = (int)(20 * c) = 10 and yy = (10 * 3) / 4 = 7.
        int xx = (int) (arcX * c);
        int yy = ((int) (arcY * c) * 3) / 4;
        int[] cx1 = new int[4];
        int[] cy1 = new int[4];
        int[] cx2 = new int[4];
        int[] cy2 = new int[4];
        // upperLeft
        cx1[0] = roundRectLeft;
        // Each corner's first control point lies on the side where the corner starts, and its
        // second control point lies on the side where the corner ends. Both are placed xx or yy
        // away from the sharp corner.
        cy1[0] = roundRectTop - yy;
        cx2[0] = roundRectLeft + xx;
        cy2[0] = roundRectTop;
        //upperRight
        cx1[1] = roundRectRight - xx;
        cy1[1] = roundRectTop;
        cx2[1] = roundRectRight;
        cy2[1] = roundRectTop - yy;
        //lowerRight
        cx1[2] = roundRectRight;
        cy1[2] = roundRectBottom + yy;
        cx2[2] = roundRectRight - xx;
        cy2[2] = roundRectBottom;
        //lowerLeft
        cx1[3] = roundRectLeft + xx;
        cy1[3] = roundRectBottom;
        cx2[3] = roundRectLeft;
        cy2[3] = roundRectBottom + yy;

        // Ten entries cover the worst case: one move, four curves, four straight sides and the
        // terminator. Entries after the terminator stay as fresh segments that writeSegments never
        // reaches.
        SegmentList result = new SegmentList(10);
        //move to upperLeft
        moveCount = 0;
        // moveCount is the index of the next entry to fill. It only advances for the segments
        // actually used, so skipped sides leave no gaps.
        result.segmentAt(moveCount).segmentType = 0;
        result.segmentAt(moveCount).pointX = sx[0];
        result.segmentAt(moveCount).pointY = sy[0];
        moveCount++;
        // curve to (start of upper line)
        result.segmentAt(moveCount).segmentType = 2;
        result.segmentAt(moveCount).x1 = cx1[0];
        result.segmentAt(moveCount).y1 = cy1[0];
        result.segmentAt(moveCount).x2 = cx2[0];
        result.segmentAt(moveCount).y2 = cy2[0];
        result.segmentAt(moveCount).pointX = ex[0];
        result.segmentAt(moveCount).pointY = ey[0];
        moveCount++;

        // A side is skipped when its two corners meet. For example, left 0, right 40 and arcX 40
        // give a half-arc of 20, so ex[0] and sx[1] are both 20 and no top line is written.
        if (ex[0] != sx[1])
        {
            //line to (end of upper line)
            result.segmentAt(moveCount).segmentType = 3;
            result.segmentAt(moveCount).pointX = sx[1];
            result.segmentAt(moveCount).pointY = sy[1];
            moveCount++;
        }

        //curve to (start of right line)
        result.segmentAt(moveCount).segmentType = 2;
        result.segmentAt(moveCount).x1 = cx1[1];
        result.segmentAt(moveCount).y1 = cy1[1];
        result.segmentAt(moveCount).x2 = cx2[1];
        result.segmentAt(moveCount).y2 = cy2[1];
        result.segmentAt(moveCount).pointX = ex[1];
        result.segmentAt(moveCount).pointY = ey[1];
        moveCount++;

        // The right side is omitted when the upper right corner ends at the same y where the lower
        // right corner starts, which happens when the clamped arcY equals the full height.
        if (ey[1] != sy[2])
        {
            // line to (end of right line)
            result.segmentAt(moveCount).segmentType = 3;
            result.segmentAt(moveCount).pointX = sx[2];
            result.segmentAt(moveCount).pointY = sy[2];
            moveCount++;
        }

        // curve to (start of lower line)
        result.segmentAt(moveCount).segmentType = 2;
        result.segmentAt(moveCount).x1 = cx1[2];
        result.segmentAt(moveCount).y1 = cy1[2];
        result.segmentAt(moveCount).x2 = cx2[2];
        result.segmentAt(moveCount).y2 = cy2[2];
        result.segmentAt(moveCount).pointX = ex[2];
        result.segmentAt(moveCount).pointY = ey[2];
        moveCount++;

        if (ex[2] != sx[3])
        {
            // line to (end of lower line)
            result.segmentAt(moveCount).segmentType = 3;
            result.segmentAt(moveCount).pointX = sx[3];
            result.segmentAt(moveCount).pointY = sy[3];
            moveCount++;
        }

        // curve to (start of left line)
        result.segmentAt(moveCount).segmentType = 2;
        result.segmentAt(moveCount).x1 = cx1[3];
        result.segmentAt(moveCount).y1 = cy1[3];
        result.segmentAt(moveCount).x2 = cx2[3];
        result.segmentAt(moveCount).y2 = cy2[3];
        result.segmentAt(moveCount).pointX = ex[3];
        result.segmentAt(moveCount).pointY = ey[3];
        moveCount++;

        // The closing left side is written only if the last corner does not already end at the
        // starting point sy[0]. The h written by writeSegments for the type-0 move then closes the
        // outline.
        if (ey[3] != sy[0])
        {
            // line to (start of upper left corner)
            result.segmentAt(moveCount).segmentType = 3;
            result.segmentAt(moveCount).pointX = sx[0];
            result.segmentAt(moveCount).pointY = sy[0];
            moveCount++;
        }

        // The terminator sits right after the last used entry, so unused preallocated entries are
        // never written.
        result.segmentAt(moveCount).segmentType = 4;
        return result;
    }

    /**
     * Creates und returns a Segment from a Java2D shape.
     */
    static SegmentList fromShape(Shape path, int pathToPostScriptXm, int pageHeightM, boolean useMoveTo)
    {
        // Six floats hold the largest segment reported by PathIterator, a cubic curve with three
        // points.
        float[] coords = new float[6];
        // A null transform passes the shape's own coordinates to the iterator.
        PathIterator iterator = path.getPathIterator(null);
        // The list starts with no entries and grows through add, unlike the preallocated lists of
        // the other builders.
        SegmentList result = new SegmentList(0);
        int index = 0;
        while (!iterator.isDone())
        {
            PathSegment segment = new PathSegment();
            switch (iterator.currentSegment(coords))
            {
                case PathIterator.SEG_MOVETO :
                    // With useMoveTo, every move becomes type 0, so writeSegments closes each
                    // earlier subpath with h before the next move. Otherwise type 1 moves leave
                    // the subpaths open.
                    if (useMoveTo)
                    {
                        segment.segmentType = 0;
                    }
                    else
                    {
                        segment.segmentType = 1;
                    }
                    // Coordinates are multiplied by 15 and then offset, and y is not inverted. For
                    // example, x 2.0 with an offset of 100 gives 130.
                    segment.pointX = coords[0] * 15 + pathToPostScriptXm;
                    segment.pointY = coords[1] * 15 + pageHeightM;
                    break;

                case PathIterator.SEG_LINETO :
                    segment.segmentType = 3;
                    segment.pointX = coords[0] * 15 + pathToPostScriptXm;
                    segment.pointY = coords[1] * 15 + pageHeightM;

                    break;
                case PathIterator.SEG_QUADTO :
                    segment.segmentType = 2;
                    // A quadratic segment is stored as a type 2 curve. Its first control point is
                    // the previous end point, its second is the quadratic control point, and its
                    // end point is the quadratic end point.
                    int segmentIndex = result.size() - 1;
                    // no previous segment
                    if (segmentIndex < 0)
                    {
                        // With no earlier segment, the break leaves this curve's control and end
                        // points at zero, and the segment is still appended below.
                        break;
                    }
                    double lastSegmentX = result.segmentAt(segmentIndex).pointX;
                    double lastSegmentY = result.segmentAt(segmentIndex).pointY;
                    //the previous end point is the first control point
                    segment.x1 = lastSegmentX;
                    segment.y1 = lastSegmentY;
                    segment.x2 = coords[0] * 15 + pathToPostScriptXm;
                    segment.y2 = coords[1] * 15 + pageHeightM;
                    segment.pointX = coords[2] * 15 + pathToPostScriptXm;
                    segment.pointY = coords[3] * 15 + pageHeightM;
                    break;
                case PathIterator.SEG_CUBICTO :
                    segment.segmentType = 2;
                    segment.x1 = coords[0] * 15 + pathToPostScriptXm;
                    segment.y1 = coords[1] * 15 + pageHeightM;
                    segment.x2 = coords[2] * 15 + pathToPostScriptXm;
                    segment.y2 = coords[3] * 15 + pageHeightM;
                    segment.pointX = coords[4] * 15 + pathToPostScriptXm;
                    segment.pointY = coords[5] * 15 + pageHeightM;
                    break;

                case PathIterator.SEG_CLOSE :
                    // A close advances the iterator itself and uses continue, which skips the add
                    // and next at the end of the loop. A close that is not the last entry
                    // therefore adds nothing.
                    iterator.next();
                    if (iterator.isDone())
                    {
                        //last segment: end the path and let it start with a move
                        segment.segmentType = 4;
                        result.add(segment);
                        // For a trailing close, the terminator is appended and the first segment
                        // is forced to type 0, so writeSegments closes the path with h even when
                        // useMoveTo is false.
                        result.segmentAt(0).segmentType = 0;
                    }
                    continue;
            }
            result.add(segment);
            iterator.next();
        }
        // If the shape did not end with a close, a type 1 move to the first point and a terminator
        // are appended. In writeSegments that move writes h when a type-0 subpath is open and
        // clears the flag, so no trailing h follows.
        int segmentIndex = result.size() - 1;
        if (segmentIndex >= 0)
        {
            if (result.segmentAt(segmentIndex).segmentType != 4)
            {
                //segment to close the path with a line back to its first point
                PathSegment tmp1 = new PathSegment();
                tmp1.segmentType = 1;
                tmp1.pointX = result.segmentAt(0).pointX;
                tmp1.pointY = result.segmentAt(0).pointY;
                result.add(tmp1);
                //close the path
                PathSegment tmp2 = new PathSegment();
                tmp2.segmentType = 4;
                result.add(tmp2);
            }
        }
        else
        {
            //for, empty paths
            PathSegment tmp = new PathSegment();
            tmp.segmentType = 4;
            result.add(tmp);
        }
        return result;
    }

    /**
     * Creates und returns a Segment from a Java2D shape and doesn't 
     * scale the shape coordinates from pixels to 1/20 point
     */
    static SegmentList fromShapeUnscaled(Shape path, int pathToPostScriptXm, int pageHeightM, boolean useMoveTo)
    {
        // Same conversion as fromShape, except that coordinates are only offset and not multiplied
        // by 15. For example, x 2.0 with an offset of 100 gives 102.
        float[] coords = new float[6];
        PathIterator iterator = path.getPathIterator(null);
        SegmentList result = new SegmentList(0);
        int index = 0;
        while (!iterator.isDone())
        {
            PathSegment segment = new PathSegment();
            switch (iterator.currentSegment(coords))
            {
                case PathIterator.SEG_MOVETO :
                    if (useMoveTo)
                    {
                        segment.segmentType = 0;
                    }
                    else
                    {
                        segment.segmentType = 1;
                    }
                    segment.pointX = coords[0] + pathToPostScriptXm;
                    segment.pointY = coords[1] + pageHeightM;
                    break;

                case PathIterator.SEG_LINETO :
                    segment.segmentType = 3;
                    segment.pointX = coords[0] + pathToPostScriptXm;
                    segment.pointY = coords[1] + pageHeightM;

                    break;
                // The quadratic case is handled as in fromShape: the previous end point becomes
                // the first control point, and with no earlier segment the curve keeps zero
                // points.
                case PathIterator.SEG_QUADTO :
                    segment.segmentType = 2;
                    int segmentIndex = result.size() - 1;
                    // no previous segment
                    if (segmentIndex < 0)
                    {
                        break;
                    }
                    double lastSegmentX = result.segmentAt(segmentIndex).pointX;
                    double lastSegmentY = result.segmentAt(segmentIndex).pointY;
                    //the previous end point is the first control point
                    segment.x1 = lastSegmentX;
                    segment.y1 = lastSegmentY;
                    segment.x2 = coords[0] + pathToPostScriptXm;
                    segment.y2 = coords[1] + pageHeightM;
                    segment.pointX = coords[2] + pathToPostScriptXm;
                    segment.pointY = coords[3] + pageHeightM;
                    break;
                case PathIterator.SEG_CUBICTO :
                    segment.segmentType = 2;
                    segment.x1 = coords[0] + pathToPostScriptXm;
                    segment.y1 = coords[1] + pageHeightM;
                    segment.x2 = coords[2] + pathToPostScriptXm;
                    segment.y2 = coords[3] + pageHeightM;
                    segment.pointX = coords[4] + pathToPostScriptXm;
                    segment.pointY = coords[5] + pageHeightM;
                    break;

                // As in fromShape, a close that is not the last entry is dropped, and a trailing
                // close ends the list and turns the first move into type 0.
                case PathIterator.SEG_CLOSE :
                    iterator.next();
                    if (iterator.isDone())
                    {
                        //last segment: end the path and let it start with a move
                        segment.segmentType = 4;
                        result.add(segment);
                        result.segmentAt(0).segmentType = 0;
                    }
                    continue;
            }
            result.add(segment);
            iterator.next();
        }
        // As in fromShape, a path that does not end in a close gets a type 1 move back to its
        // first point and a terminator.
        int segmentIndex = result.size() - 1;
        if (segmentIndex >= 0)
        {
            if (result.segmentAt(segmentIndex).segmentType != 4)
            {
                //segment to close the path with a line back to its first point
                PathSegment tmp1 = new PathSegment();
                tmp1.segmentType = 1;
                tmp1.pointX = result.segmentAt(0).pointX;
                tmp1.pointY = result.segmentAt(0).pointY;
                result.add(tmp1);
                //close the path
                PathSegment tmp2 = new PathSegment();
                tmp2.segmentType = 4;
                result.add(tmp2);
            }
        }
        else
        {
            //for, empty paths
            PathSegment tmp = new PathSegment();
            tmp.segmentType = 4;
            result.add(tmp);
        }
        return result;
    }

    /**
     * Writes the segments to the stream, but does not fill or stroke
     * it.
     */
    static void writeSegments(MemoryStream dataStream, SegmentList path)
    {
        // moveFlag is true while a subpath started by a type 0 move is open. It decides whether h
        // is written before the next move and after the loop.
        boolean moveFlag = false;
        //start path
        dataStream.write('n');
        dataStream.write('\n');
        int index = 0;
        // The loop reads entries until it meets type 4, so a list without a terminator throws from
        // segmentAt. For the rectangle it writes n, one m, four l lines and a final h.
        for (PathSegment segment = path.segmentAt(index++); segment.segmentType != 4; segment = path.segmentAt(index++))
        {
            switch (segment.segmentType)
            {
                case 0 :
                    // A new move while a type-0 subpath is open closes that subpath first, so
                    // multiple polygons can be filled together.
                    if (moveFlag)
                    {
                        dataStream.write(' ');
                        dataStream.write('h'); //close the path, if more than one moveTo, so fill more than one polygon
                        dataStream.write('\n');
                    }
                    moveFlag = true;
                    dataStream.writeDoubleAsString(segment.pointX, 1);
                    dataStream.write(' ');
                    dataStream.writeDoubleAsString(segment.pointY, 1);
                    dataStream.write(' ');
                    dataStream.write('m');
                    dataStream.write('\n');
                    break;
                case 1 :
                    if (moveFlag)
                    {
                        dataStream.write(' ');
                        dataStream.write('h'); //close the path, if more than one moveTo, so fill more than one polygon
                        dataStream.write('\n');
                    }
                    // A type 1 move still closes an open type-0 subpath, but it then clears the
                    // flag, so the path it starts is not closed at the end.
                    moveFlag = false;
                    dataStream.writeDoubleAsString(segment.pointX, 1);
                    dataStream.write(' ');
                    dataStream.writeDoubleAsString(segment.pointY, 1);
                    dataStream.write(' ');
                    dataStream.write('m');
                    dataStream.write('\n');
                    break;

                case 2 :
                    // Curve operands are written in the order first control point, second control
                    // point, end point.
                    dataStream.writeDoubleAsString(segment.x1, 1);
                    dataStream.write(' ');
                    dataStream.writeDoubleAsString(segment.y1, 1);
                    dataStream.write(' ');
                    dataStream.writeDoubleAsString(segment.x2, 1);
                    dataStream.write(' ');
                    dataStream.writeDoubleAsString(segment.y2, 1);
                    dataStream.write(' ');
                    dataStream.writeDoubleAsString(segment.pointX, 1);
                    dataStream.write(' ');
                    dataStream.writeDoubleAsString(segment.pointY, 1);
                    dataStream.write(' ');
                    dataStream.write('c');
                    dataStream.write('\n');
                    break;
                case 3 :
                    dataStream.writeDoubleAsString(segment.pointX, 1);
                    dataStream.write(' ');
                    dataStream.writeDoubleAsString(segment.pointY, 1);
                    dataStream.write(' ');
                    dataStream.write('l');
                    dataStream.write('\n');
                    break;
                // Any type other than 0 to 3 before the terminator throws, which also catches
                // segments with an unset or invalid type.
                default :
                    throw new RuntimeException("Internal exception parsing bezier path");
            }
        }
        // Closes the last type-0 subpath. Unlike the h written inside the loop, this one has no
        // leading space.
        if (moveFlag)
        {
            dataStream.write('h'); //close the path, if more than one moveTo, so fill more than one polygon
            dataStream.write('\n');
        }
    }

    /**
     * Fills and draws a shape.
     */
    static void writeFilledSegments(MemoryStream dataStream, SegmentList path, int windingRule, int color)
    {
        // A fully transparent color writes only a PostScript comment line, with no path and no
        // fill.
        if (ColorUtils.getAlpha(color) == 0)
        {
            dataStream.writeString("%transparent color\n");
        }
        else
        {
            // The color is written before the path, so the fill that follows uses it.
            ColorWriter.writeColor(dataStream, -1, color);
            writeSegments(dataStream, path);
            dataStream.write('f');
            // Any winding rule other than WIND_NON_ZERO, such as WIND_EVEN_ODD, turns f into f*.
            if (windingRule != GeneralPath.WIND_NON_ZERO)
            {
                dataStream.write('*');
            }
            dataStream.write('\n');
        }
    }

    /**
     * Fills a shape.
     */
    static void writeFilled(MemoryStream dataStream, SegmentList path, int windingRule)
    {
        // No color is written here, so the fill uses whatever color is current in the stream.
        writeSegments(dataStream, path);
        dataStream.write('f');
        if (windingRule != GeneralPath.WIND_NON_ZERO)
        {
            dataStream.write('*');
        }
        dataStream.write('\n');
    }
}
