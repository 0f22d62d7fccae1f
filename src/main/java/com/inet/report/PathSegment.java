package com.inet.report;

import com.inet.report.list.PathSegmentList;

import java.awt.Shape;
import java.awt.geom.PathIterator;

/**
 * Represents one segment in a polygon path.
 *
 */
public class PathSegment {

    // segment type: 0 = move to, 1 = line (start of an open path), 2 = curve, 3 = line to, 4 = close
    int type;
    double ctrl1X;
    double ctrl1Y;
    double ctrl2X;
    double ctrl2Y;
    double x;
    double y;


    /**
     * Creates a path of two points.
     * 
     * @param x1
     *            x-coordinate of the first point.
     * @param y1
     *            y-coordinate of the first point.
     * @param x2
     *            x-coordinate of the second point.
     * @param y2
     *            y-coordinate of the second point.
     * @return the path
     */
    static PathSegmentList trianglePath(int x1, int y1, int x2, int y2) {
        // Three entries: the start point, one line and a close. Entry 0 uses type 1 (open-path
        // start), not 0.
        PathSegmentList modTriangle = new PathSegmentList(3);

        // first point
        modTriangle.get(0).type = 1;
        modTriangle.get(0).x = x1;
        modTriangle.get(0).y = y1;

        // second point
        modTriangle.get(1).type = 3;
        modTriangle.get(1).x = x2;
        modTriangle.get(1).y = y2;

        // closing path
        modTriangle.get(2).type = 4;

        return modTriangle;
    }

    /**
     * Creates a rectangle path.
     * 
     * @param x
     *            start-coordinate
     * @param y
     *            start-coordinate
     * @param w
     *            width
     * @param h
     *            height
     * @return the rectangle path
     */
    static PathSegmentList rectanglePath(int x, int y, int w, int h) {
        // Six entries: move, four edges and a close. The fourth edge returns to the start
        // explicitly before the close.
        PathSegmentList pathSegments = new PathSegmentList(6);

        pathSegments.get(0).type = 0;
        pathSegments.get(0).x = x;
        pathSegments.get(0).y = y;

        pathSegments.get(1).type = 3;
        pathSegments.get(1).x = x + w;
        pathSegments.get(1).y = y;

        pathSegments.get(2).type = 3;
        pathSegments.get(2).x = x + w;
        pathSegments.get(2).y = y + h;

        pathSegments.get(3).type = 3;
        pathSegments.get(3).x = x;
        pathSegments.get(3).y = y + h;

        pathSegments.get(4).type = 3;
        pathSegments.get(4).x = x;
        pathSegments.get(4).y = y;

        pathSegments.get(5).type = 4;

        return pathSegments;
    }
    
    /**
	 * Creates a rounded rectangle path.
	 * 
	 * @param x1
	 *            one x-coordinate of the box.
	 * @param y1
	 *            one y-coordinate of the box.
	 * @param x2
	 *            the other x-coordinate of the box.
	 * @param y2
	 *            the other y-coordinate of the box.
	 * 
	 * @param element
	 *            the current box
	 * 
	 * @param rw
	 *            the width of the rounded corners
	 * 
	 * @param rh
	 *            the height of the rounded corners
	 * 
	 * @return the rounded rectangle path.
	 */
    static PathSegmentList roundedRectPath(int x1, int y1, int x2, int y2, Element element, int rw, int rh) {

        // Normalizes the corners so that afterwards y1 >= y2 and x1 <= x2. The segment arrays
        // below rely on that order.
        if(y1 < y2)	 {
        	int tmp = y1;
        	y1 = y2;
        	y2 = tmp;
        }
        if(x1 > x2) {
        	int tmp = x1;
        	x1 = x2;
        	x2 = tmp;

        }
        
        // The corner sizes are clamped to the box, so no corner can be wider or taller than the
        // box itself.
        int boxWidth = Math.abs(x2 - x1);
        int boxHeight = Math.abs(y2 - y1);

        if(rw > boxWidth) rw = boxWidth;
        if(rh > boxHeight) rh = boxHeight;

        // start and end points of the four corners
        int[] segmentX = new int[4];
        int[] segmentY = new int[4];
        int[] endX = new int[4];
        int[] endY = new int[4];

    	// Each corner spans half of rw and rh. For example, rw=100 gives totalRadiusXA=50.
    	int totalRadiusXA = rw / 2;
    	int totalRadiusYA = rh / 2;

        segmentX[0] = x1;
        segmentY[0] = y1 - totalRadiusYA;
        endX[0] = x1 + totalRadiusXA;
        endY[0] = y1;

        segmentX[1] = x2 - totalRadiusXA;
        segmentY[1] = y1;
        endX[1] = x2;
        endY[1] = segmentY[0];

        segmentX[2] = x2;
        segmentY[2] = y2 + totalRadiusYA;
        endX[2] = segmentX[1];
        endY[2] = y2;

        segmentX[3] = endX[0];
        segmentY[3] = y2;
        endX[3] = x1;
        endY[3] = segmentY[2];

    	// The control-point offsets come from the corner span times PI/6 (about 0.5236). The
    	// height offset is further scaled by 3/4. For example, a span of 50 gives a width offset
    	// of 26 and a height offset of 26*3/4=19.
    	double quator = Math.PI / 6d;
    	int smoothingFactorWidth = (int)(totalRadiusXA * quator);
    	int smoothingFactorHeight = (int)(totalRadiusYA * quator) * 3 / 4;

        // control points of the four corners
    	int[] tupleOneX = new int[4];
    	int[] tupleOneY = new int[4];

    	int[] tupleTwoX = new int[4];
    	int[] tupleTwoY = new int[4];

        tupleOneX[0] = x1;
        tupleOneY[0] = y1 - smoothingFactorHeight;
        tupleTwoX[0] = x1 + smoothingFactorWidth;
        tupleTwoY[0] = y1;

        tupleOneX[1] = x2 - smoothingFactorWidth;
        tupleOneY[1] = y1;
        tupleTwoX[1] = x2;
        tupleTwoY[1] = y1 - smoothingFactorHeight;

        tupleOneX[2] = x2;
        tupleOneY[2] = y2 + smoothingFactorHeight;
        tupleTwoX[2] = x2 - smoothingFactorWidth;
        tupleTwoY[2] = y2;

        tupleOneX[3] = x1 + smoothingFactorWidth;
        tupleOneY[3] = y2;
        tupleTwoX[3] = x1;
        tupleTwoY[3] = y2 + smoothingFactorHeight;

        
        // add all results in a list of points
        PathSegmentList pathSegments = new PathSegmentList(10);

        int cnt = 0;
        pathSegments.get(cnt).type =0;
        pathSegments.get(cnt).x = segmentX[0];
        pathSegments.get(cnt).y = segmentY[0];
        
        cnt++;
        pathSegments.get(cnt).type =2;
        pathSegments.get(cnt).ctrl1X = tupleOneX[0];
        pathSegments.get(cnt).ctrl1Y = tupleOneY[0];
        pathSegments.get(cnt).ctrl2X = tupleTwoX[0];
        pathSegments.get(cnt).ctrl2Y = tupleTwoY[0];
        pathSegments.get(cnt).x = endX[0];
        pathSegments.get(cnt).y = endY[0];

        cnt++;
        // A straight edge is added only when this corner's end differs from the next corner's
        // start. Full-size corners touch, so no edge is emitted between them.
        if(endX[0] != segmentX[1]) {
	        pathSegments.get(cnt).type =3; 
	        pathSegments.get(cnt).x = segmentX[1];
	        pathSegments.get(cnt).y = segmentY[1];
	        cnt++;
        }

        pathSegments.get(cnt).type =2;
        pathSegments.get(cnt).ctrl1X = tupleOneX[1];
        pathSegments.get(cnt).ctrl1Y = tupleOneY[1];
        pathSegments.get(cnt).ctrl2X = tupleTwoX[1];
        pathSegments.get(cnt).ctrl2Y = tupleTwoY[1];
        pathSegments.get(cnt).x = endX[1];
        pathSegments.get(cnt).y = endY[1];

        cnt++;
        if(endY[1] != segmentY[2]) {
            pathSegments.get(cnt).type =3; 
            pathSegments.get(cnt).x = segmentX[2];
            pathSegments.get(cnt).y = segmentY[2];
            cnt++;
        }
        
        pathSegments.get(cnt).type =2;
        pathSegments.get(cnt).ctrl1X = tupleOneX[2];
        pathSegments.get(cnt).ctrl1Y = tupleOneY[2];
        pathSegments.get(cnt).ctrl2X = tupleTwoX[2];
        pathSegments.get(cnt).ctrl2Y = tupleTwoY[2];
        pathSegments.get(cnt).x = endX[2];
        pathSegments.get(cnt).y = endY[2];

        cnt++;
        if(endX[2] != segmentX[3]) {
            pathSegments.get(cnt).type =3; 
            pathSegments.get(cnt).x = segmentX[3];
            pathSegments.get(cnt).y = segmentY[3];
            cnt++;
        }
        
        pathSegments.get(cnt).type =2;
        pathSegments.get(cnt).ctrl1X = tupleOneX[3];
        pathSegments.get(cnt).ctrl1Y = tupleOneY[3];
        pathSegments.get(cnt).ctrl2X = tupleTwoX[3];
        pathSegments.get(cnt).ctrl2Y = tupleTwoY[3];
        pathSegments.get(cnt).x = endX[3];
        pathSegments.get(cnt).y = endY[3];

        cnt++;
        if(endY[3] != segmentY[0])  {
            pathSegments.get(cnt).type =3; 
            pathSegments.get(cnt).x = segmentX[0];
            pathSegments.get(cnt).y = segmentY[0];
            cnt++;
        }
        
        // closing path
        pathSegments.get(cnt).type = 4;

        return pathSegments;

    }
    

    /**
     * Creates a PathSegmentList from a shape.
     * 
     * @param shape
     *             the path 
     * @param xOffsetTwips
     *             the x offset to the upper left corner of the BoundingBox.
     * @param yOffsetTwips
     *             the y offset to the upper left corner of the BoundingBox.
     * @param closed
     *             whether the first point starts a closed path
     * @return the PathSegmentList.
     */
    static PathSegmentList fromShape(Shape shape, int xOffsetTwips, int yOffsetTwips, boolean closed)
    {
    	// The 'd2dPoint' buffer must be large enough to contain the information
    	// for the control points of a curve (quadratic uses two tuples, cubic
    	// uses three tuples).
        float[] d2dPoint = new float[6];

        // create a 'PathIterator' to extract each segment of the given path
        PathIterator d2dPathIterator = shape.getPathIterator(null);
        // create the list for the segments
        int numSegments = 0;
        // The list starts empty and grows through add().
        PathSegmentList segments = new PathSegmentList(numSegments);

        // process all segments of the path
        PathSegment actSegmentData;
        int d = 0;
        while(!d2dPathIterator.isDone())
    	{
            actSegmentData = new PathSegment();
    	    // get the next path segment
    	    switch (d2dPathIterator.currentSegment(d2dPoint))
    	    {
    	    	case PathIterator.SEG_MOVETO:
    	    	    if(closed) {
    	    	        actSegmentData.type = 0;
    	    	    } else {
    	    	        actSegmentData.type = 1;
    	    	    }
    	    	    // Shape coordinates are multiplied by 15 and shifted by the offset, producing
    	    	    // twips.
    	    	    actSegmentData.x = xOffsetTwips + (15.0F * d2dPoint[0]);
    	    	    actSegmentData.y = yOffsetTwips + (15.0F * d2dPoint[1]);
    	            break;
    	    	case PathIterator.SEG_LINETO:
    	    	    actSegmentData.type = 3;
    	    	    actSegmentData.x = xOffsetTwips + (15.0F * d2dPoint[0]);
    	    	    actSegmentData.y = yOffsetTwips + (15.0F * d2dPoint[1]);
    	            break;
    	    	case PathIterator.SEG_QUADTO:
    	    	    actSegmentData.type = 2;
    	    	    // A quadratic segment is stored as a cubic curve whose control points lie two
    	    	    // thirds of the way from the previous end point and the end point toward the quad
    	    	    // control point. Without a preceding segment it is dropped, because the
    	    	    // break skips the add below.
    	    	    final int lastIndex = segments.size()-1;
    	    	    if (lastIndex < 0)
    	    	    {
    	    	        break;
    	    	    }
    	    	    final double prevX = segments.get(lastIndex).x;
    	    	    final double prevY = segments.get(lastIndex).y;
    	    	    final double quadX = xOffsetTwips + (15.0F * d2dPoint[0]);
    	    	    final double quadY = yOffsetTwips + (15.0F * d2dPoint[1]);
                    actSegmentData.x = xOffsetTwips + (15.0F * d2dPoint[2]);
                    actSegmentData.y = yOffsetTwips + (15.0F * d2dPoint[3]);
    	            actSegmentData.ctrl1X = prevX + 2.0 / 3.0 * (quadX - prevX);
    	            actSegmentData.ctrl1Y = prevY + 2.0 / 3.0 * (quadY - prevY);
    	    	    actSegmentData.ctrl2X = actSegmentData.x + 2.0 / 3.0 * (quadX - actSegmentData.x);
                    actSegmentData.ctrl2Y = actSegmentData.y + 2.0 / 3.0 * (quadY - actSegmentData.y);
    	            break;
    	    	case PathIterator.SEG_CUBICTO:
    	    	    actSegmentData.type = 2;
    	            actSegmentData.ctrl1X = xOffsetTwips + (15.0F * d2dPoint[0]);
                    actSegmentData.ctrl1Y = yOffsetTwips + (15.0F * d2dPoint[1]);
                    actSegmentData.ctrl2X = xOffsetTwips + (15.0F * d2dPoint[2]);
                    actSegmentData.ctrl2Y = yOffsetTwips + (15.0F * d2dPoint[3]);
                    actSegmentData.x = xOffsetTwips + (15.0F * d2dPoint[4]);
                    actSegmentData.y = yOffsetTwips + (15.0F * d2dPoint[5]);
    	            break;
                case PathIterator.SEG_CLOSE:
                    // The iterator is advanced here and the loop continues, so the shared next()
                    // below is not called a second time. Only a close that ends the whole path is
                    // recorded. It also turns the first segment into a closed-path start (type 0).
                    d2dPathIterator.next();
                    if(d2dPathIterator.isDone()){
                        actSegmentData.type = 4;
                        segments.add(actSegmentData);
                        segments.get(0).type = 0;
                    }
                    continue;
    	    }
            segments.add(actSegmentData);
            d2dPathIterator.next();
        }
  		/**
         * The last segment should always be a Close. If not use the starting
         * point to create a Line-To segment.
         */
        final int lastIndex = segments.size()-1;
        // An open path gets a line back to its first point and then a close. An empty shape yields
        // a single close segment.
        if (lastIndex >= 0){
            if (segments.get(lastIndex).type!= 4)
            {
                // get the start point
                PathSegment segStart = new PathSegment();
                segStart.type = 1;
                segStart.x = segments.get(0).x;
                segStart.y = segments.get(0).y;
                segments.add(segStart);

                // add a new segment with a closing type
                PathSegment segClose = new PathSegment();
                segClose.type = 4;
                segments.add(segClose);
            }
        } else {
            PathSegment segClose = new PathSegment();
            segClose.type = 4;
            segments.add(segClose);
        }

        return segments;
    }
   
}
