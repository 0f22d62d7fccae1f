/*
 * Represents one path segment as a type code with up to two control points and an end point, and
 * builds ElementLists of these for lines, rectangles, rounded rectangles and AWT shapes. Each
 * builder fills its list in drawing order and ends it with a point of type 4. fromShape also uses
 * that terminator to decide whether a path still needs closing. The control-point fields are set
 * only on type 2 points; other points use x and y alone.
 */
package com.inet.report;

import com.inet.report.list.ElementList;

import java.awt.Shape;
import java.awt.geom.PathIterator;

/**
 * holds one point of a path
 */

public final class PathPoint {

  /**
   * The segment type code of this point
   */
  int type;
  
  /**
   * first control point
   */
  double ctrlX1;
  double ctrlY1;

  /**
   * second control point
   */
  double ctrlX2;
  double ctrlY2;

  /**
   * end point
   */
  double x;
  double y;

  // Create a line with the specified start / end points
  static ElementList createLine(int sx,int sy,int ex,int ey) {
    // Three points: the start with type 1, the end with type 3, then a type 4 terminator with no
    // coordinates.
    ElementList points = new ElementList(3);
    points.get(0).type = 1;
    points.get(0).x = sx;
    points.get(0).y = sy;
    points.get(1).type = 3;
    points.get(1).x = ex;
    points.get(1).y = ey;
    points.get(2).type = 4;
    return points;
  }

  // Create a rectangle with the specified position and size
  static ElementList createRect(int x,int y,int w,int h) {
    // The start point is repeated as the fifth point so the outline returns to its origin. For
    // example, (10, 20, 30, 40) gives (10,20), (40,20), (40,60), (10,60), (10,20).
    ElementList points = new ElementList(6);
    points.get(0).type = 0;
    points.get(0).x = x;
    points.get(0).y = y;
    points.get(1).type = 3;
    points.get(1).x = x + w;
    points.get(1).y = y;
    points.get(2).type = 3;
    points.get(2).x = x + w;
    points.get(2).y = y + h;
    points.get(3).type = 3;
    points.get(3).x = x;
    points.get(3).y = y + h;
    points.get(4).type = 3;
    points.get(4).x = x;
    points.get(4).y = y;
    points.get(5).type = 4;
    return points;
  }

  /**
   * Create a closed round rect at the specified position with the specified
   * round
   */
  static ElementList createRoundRect(int x1,int y1,int x2,int y2,int rndX,int rndY) {
	int temp;
    // Normalises the corners so that y1 is the larger y and x1 the smaller x. All corner
    // arithmetic below depends on this order.
    if(y1 < y2) {
      temp = y1;
      y1 = y2;
      y2 = temp;
    }
    if(x1 > x2) {
      temp = x1;
      x1 = x2;
      x2 = temp;
    }
    int width = Math.abs(x2 - x1);
    int heigth = Math.abs(y2 - y1);
    // The rounding is clamped to the side length and then halved. Each corner arc therefore spans
    // at most half a side.
    if(rndX > width) {
      rndX = width;
    }
    if(rndY > heigth) {
      rndY = heigth;
    }
    int rndWidth = rndX / 2;
    int rndHeight = rndY / 2;
    int[] spX = new int[4]; // start x of each corner arc
    int[] spY = new int[4]; // start y of each corner arc
    int[] epX = new int[4]; // end x of each corner arc
    int[] epY = new int[4]; // end y of each corner arc
    // Example: x1=0, y1=100, x2=200, y2=0 with both roundings 40 gives half sizes of 20. Corner 0
    // then runs from (0,80) to (20,100), and corner 1 from (180,100) to (200,80).
    spX[0] = x1;
    spY[0] = y1 - rndHeight;
    epX[0] = x1 + rndWidth;
    epY[0] = y1;
    spX[1] = x2 - rndWidth;
    spY[1] = y1;
    epX[1] = x2;
    epY[1] = spY[0];
    spX[2] = x2;
    spY[2] = y2 + rndHeight;
    epX[2] = spX[1];
    epY[2] = y2;
    spX[3] = epX[0];
    spY[3] = y2;
    epX[3] = x1;
    epY[3] = spY[2];
    // Scales the offsets used for the control points. With half sizes of 20, rndWidth becomes
    // (int)10.47 = 10, and rndHeight becomes 10 * 3 / 4 = 7.
    double c = 0.5235987755982988;
    rndWidth = (int)(rndWidth * c);
    rndHeight = ((int)(rndHeight * c)) * 3 / 4;
    int[] ctrlS = new int[4]; // first control point x
    int[] ctrlE = new int[4]; // second control point x
    int[] ctrl1S = new int[4]; // first control point y
    int[] ctrl1E = new int[4]; // second control point y
    ctrlS[0] = x1;
    ctrl1S[0] = y1 - rndHeight;
    ctrlE[0] = x1 + rndWidth;
    ctrl1E[0] = y1;
    ctrlS[1] = x2 - rndWidth;
    ctrl1S[1] = y1;
    ctrlE[1] = x2;
    ctrl1E[1] = y1 - rndHeight;
    ctrlS[2] = x2;
    ctrl1S[2] = y2 + rndHeight;
    ctrlE[2] = x2 - rndWidth;
    ctrl1E[2] = y2;
    ctrlS[3] = x1 + rndWidth;
    ctrl1S[3] = y2;
    ctrlE[3] = x1;
    ctrl1E[3] = y2 + rndHeight;
    // Ten slots cover the largest case: a start point, four curves, four straight edges and the
    // terminator.
    ElementList points = new ElementList(10);
    int i = 0;
    points.get(i).type = 0;
    points.get(i).x = spX[0];
    points.get(i).y = spY[0];
    i++;
    points.get(i).type = 2;
    points.get(i).ctrlX1 = ctrlS[0];
    points.get(i).ctrlY1 = ctrl1S[0];
    points.get(i).ctrlX2 = ctrlE[0];
    points.get(i).ctrlY2 = ctrl1E[0];
    points.get(i).x = epX[0];
    points.get(i).y = epY[0];
    i++;
    // A straight edge is written only when neighbouring arcs do not meet. With an even width and
    // rndX equal to it, both arcs end at the centre x, so this edge is skipped.
    if(epX[0] != spX[1]) {
      points.get(i).type = 3;
      points.get(i).x = spX[1];
      points.get(i).y = spY[1];
      i++;
    }
    points.get(i).type = 2;
    points.get(i).ctrlX1 = ctrlS[1];
    points.get(i).ctrlY1 = ctrl1S[1];
    points.get(i).ctrlX2 = ctrlE[1];
    points.get(i).ctrlY2 = ctrl1E[1];
    points.get(i).x = epX[1];
    points.get(i).y = epY[1];
    i++;
    if(epY[1] != spY[2]) {
      points.get(i).type = 3;
      points.get(i).x = spX[2];
      points.get(i).y = spY[2];
      i++;
    }
    points.get(i).type = 2;
    points.get(i).ctrlX1 = ctrlS[2];
    points.get(i).ctrlY1 = ctrl1S[2];
    points.get(i).ctrlX2 = ctrlE[2];
    points.get(i).ctrlY2 = ctrl1E[2];
    points.get(i).x = epX[2];
    points.get(i).y = epY[2];
    i++;
    if(epX[2] != spX[3]) {
      points.get(i).type = 3;
      points.get(i).x = spX[3];
      points.get(i).y = spY[3];
      i++;
    }
    points.get(i).type = 2;
    points.get(i).ctrlX1 = ctrlS[3];
    points.get(i).ctrlY1 = ctrl1S[3];
    points.get(i).ctrlX2 = ctrlE[3];
    points.get(i).ctrlY2 = ctrl1E[3];
    points.get(i).x = epX[3];
    points.get(i).y = epY[3];
    i++;
    // The last edge leads back to the start of corner 0, closing the outline before the
    // terminator.
    if(epY[3] != spY[0]) {
      points.get(i).type = 3;
      points.get(i).x = spX[0];
      points.get(i).y = spY[0];
      i++;
    }
    points.get(i).type = 4;
    return points;
  }

  /**
   * create a list of points out of a java Shape.
   */
  static ElementList fromShape(Shape shape,int x,int y,boolean doFill) {
    float[] coords = new float[6];
    // m evaluates to 15. Each shape coordinate is multiplied by m and then offset by (x, y), so a
    // point (2, 3) with x = 100 and y = 50 becomes (130, 95).
    int m = (int)(1440 / 96);
    PathIterator pi = shape.getPathIterator(null);
    ElementList p = new ElementList(0);
    while(!pi.isDone()) {
      PathPoint cd = new PathPoint();
      switch(pi.currentSegment(coords)) {
        case PathIterator.SEG_MOVETO:
          if(doFill) {
            cd.type = 0;
          } else {
            cd.type = 1;
          }
          cd.x = coords[0] * m + x;
          cd.y = coords[1] * m + y;
          break;
        case PathIterator.SEG_LINETO:
          cd.type = 3;
          cd.x = coords[0] * m + x;
          cd.y = coords[1] * m + y;
          break;
        case PathIterator.SEG_QUADTO:
          cd.type = 2;
          // A quadratic segment is stored with type 2, like a cubic one. The previous point's end
          // becomes the first control point and the quadratic control point the second.
          int idx = p.size() - 1;
          if(idx < 0) {
            break;
          }
          double lx = p.get(idx).x;
          double ly = p.get(idx).y;
          cd.ctrlX1 = lx;
          cd.ctrlY1 = ly;
          cd.ctrlX2 = coords[0] * m + x;
          cd.ctrlY2 = coords[1] * m + y;
          cd.x = coords[2] * m + x;
          cd.y = coords[3] * m + y;
          break;
        case PathIterator.SEG_CUBICTO:
          cd.type = 2;
          cd.ctrlX1 = coords[0] * m + x;
          cd.ctrlY1 = coords[1] * m + y;
          cd.ctrlX2 = coords[2] * m + x;
          cd.ctrlY2 = coords[3] * m + y;
          cd.x = coords[4] * m + x;
          cd.y = coords[5] * m + y;
          break;
        case PathIterator.SEG_CLOSE:
          // This case advances the iterator itself, and continue skips the shared add and next. A
          // close that is not the last segment adds nothing. A final close appends the terminator
          // and sets the first point's type to 0.
          pi.next();
          if(pi.isDone()) {
            cd.type = 4;
            p.add(cd);
            p.get(0).type = 0;
          }
          continue;
      }
      p.add(cd);
      pi.next();
    }

    // close the path if necessary
    int idx = p.size() - 1;
    // A list not already ending in type 4 gets a type 1 point at the first point's coordinates
    // plus a terminator. An empty shape yields just the terminator.
    if(idx >= 0) {
      if(p.get(idx).type != 4) {
        PathPoint tempPathPoint = new PathPoint();
        tempPathPoint.type = 1;
        tempPathPoint.x = p.get(0).x;
        tempPathPoint.y = p.get(0).y;
        p.add(tempPathPoint);
        tempPathPoint = new PathPoint();
        tempPathPoint.type = 4;
        p.add(tempPathPoint);
      }
    } else {
      PathPoint tempPathPoint = new PathPoint();
      tempPathPoint.type = 4;
      p.add(tempPathPoint);
    }
    return p;
  }

}
