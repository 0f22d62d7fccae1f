package com.inet.report.renderer.postscript;

import com.inet.lib.util.ColorUtils;
import com.inet.report.Element;
import com.inet.report.util.MemoryStream;

import java.awt.Shape;
import java.awt.geom.PathIterator;

/**
 * One path element: the code selects the operation, x3/y3 hold the end point and x1/y1, x2/y2 hold
 * the two cubic control points used only by ART_CURVETO.
 */
class ArtBpath
{
  /** Creates a new empty path element. */
  ArtBpath()
  {
  }
  
  int code;
  double x1, x2, x3, y1, y2, y3;
  
  static final int ART_WIND_RULE_NONZERO = 1;
  
  static final int ART_MOVETO = 0;

  static final int ART_MOVETO_OPEN = 1;
  
  static final int ART_CURVETO = 2;
  
  static final int ART_LINETO = 3;

  static final int ART_END = 4;

  static final int POLYGON_CLOSED = 1;

  static final int POLYGON_FILLED = 2;
  
  /** Scale factor applied to the coordinates of a shape in draw_shape. */
  private static final int SCALE = 15;
  

  /*
   * Basic path and shape handling.
   */

  /**
   * is a shorthand general routine returning a header to a Bezier path of one segment.
   * @param x1 x coordinate of the start point
   * @param y1 y coordinate of the start point
   * @param x2 x coordinate of the end point
   * @param y2 y coordinate of the end point
   * @return the Bezier path
   */
  static ArtBpathList draw_line(int x1, int y1, int x2, int y2)
  {
    ArtBpathList bez;

    // Allocate memory
    bez = new ArtBpathList(3);

    // Move
    bez.elementAt(0).code = ART_MOVETO_OPEN;
    // An open move makes writeBpath skip the closing "h", so the line is stroked as two points and
    // never closed.
    bez.elementAt(0).x3 = x1;
    bez.elementAt(0).y3 = y1;

    // Line
    bez.elementAt(1).code = ART_LINETO;
    bez.elementAt(1).x3 = x2;
    bez.elementAt(1).y3 = y2;

    // End
    bez.elementAt(2).code = ART_END;

    return(bez);
  }

  /**
   * Builds a closed five-point outline; the last line returns to the start so a stroked rectangle
   * has no gap at the first corner.
   */
  static ArtBpathList draw_rect(int x1, int y1, int w, int h)
  {
    ArtBpathList bpath;

    // Allocate memory for point array
    bpath = new ArtBpathList(6);

    // Move to point bottom left
    bpath.elementAt(0).code = ART_MOVETO;
    bpath.elementAt(0).x3 = x1;
    bpath.elementAt(0).y3 = y1;

    // Draw line to bottom right
    bpath.elementAt(1).code = ART_LINETO;
    bpath.elementAt(1).x3 = x1 + w;
    bpath.elementAt(1).y3 = y1;

    // Draw line to top right
    bpath.elementAt(2).code = ART_LINETO;
    bpath.elementAt(2).x3 = x1 + w;
    bpath.elementAt(2).y3 = y1 + h;

    // Draw line to top left
    bpath.elementAt(3).code = ART_LINETO;
    bpath.elementAt(3).x3 = x1;
    bpath.elementAt(3).y3 = y1 + h;

    // Draw line to bottom left
    bpath.elementAt(4).code = ART_LINETO;
    bpath.elementAt(4).x3 = x1;
    bpath.elementAt(4).y3 = y1;

    // End
    bpath.elementAt(5).code = ART_END;

    return(bpath);
  }

  /**
   * Corners are clamped to the rectangle size, so a radius larger than the box gives an
   * ellipse-like shape instead of overlapping curves.
   */
  static ArtBpathList draw_round_rect(int x1, int y1, int x2, int y2, Element elem, int roundWidth, int roundHeight)
  {
    ArtBpathList bpath;

    // Draw a left/bottom POINT before a rigth/top POINT
    if (y1 < y2)
    {
      // After this swap y1 is the larger y value and x1 the smaller x value; all corner offsets
      // below assume that order.
      int tmp = y1;
      y1 = y2;
      y2 = tmp;
    }
    if (x1 > x2)
    {
      int tmp = x1;
      x1 = x2;
      x2 = tmp;
    }

    int w = Math.abs(x2-x1);
    int h = Math.abs(y2-y1);

    // Draw corner only if the value is smaler as the recht width or height
    // Each Corner needs the double space from x1 to x2 or y1 to y2 => 2*r(idth|heigth)
    if (roundWidth > w) {
      // The width is the full corner diameter, so clamping to w lets two halves meet exactly and
      // drops the straight edge between them.
      roundWidth = w;

    }
    if (roundHeight > h) {
      roundHeight = h;
    }

    // draw each corner from the cubic curve with 4 control points
    //
    // (x0,y0),cp1-----------------(x3,y3),cp1
    //    |                             |
    //    |                             |
    //    |                             |
    //    |                             |
    //    |                             |
    //    |                             |
    //    |                             |
    //    |                             |
    //    |                             |
    //    |                             |
    //    |                             |
    //    |                             |
    // (x1,y1),cp2---------------(x2,y2),cp2

    // corner posisitons and control points for lines
    int[] xPos = new int[4];
    int[] yPos = new int[4];
    int[] xPosCP = new int[4];
    int[] yPosCP = new int[4];

    // Half of the round size is the distance of each curve end from its corner, e.g. roundWidth 40
    // places curve ends 20 units inside.
    int xBeginStart = roundWidth / 2;
    int yBeginEnd = roundHeight / 2;
    xPos[0] = x1;
    yPos[0] = y1-yBeginEnd;
    xPosCP[0] = x1+xBeginStart;
    yPosCP[0] = y1;
    xPos[1] = x2-xBeginStart;
    yPos[1] = y1;
    xPosCP[1] = x2;
    yPosCP[1] = yPos[0];
    xPos[2] = x2;
    yPos[2] = y2+yBeginEnd;
    xPosCP[2] = xPos[1];
    yPosCP[2] = y2;
    xPos[3] = xPosCP[0];
    yPos[3] = y2;
    xPosCP[3] = x1;
    yPosCP[3] = yPos[2];

    // factor for the distance of the Bezier control points of a corner
    double KByThreeToK=0.5235987755982988;

    // control points for Bezier
    int[] xPosForCP1 = new int[4];
    int[] yPosForCP1 = new int[4];
    int[] xPosForCP2 = new int[4];
    int[] yPosForCP2 = new int[4];

    // With xBeginStart 20 the control point offset is (int)(20 * 0.5236) = 10.
    double xForCP = xBeginStart * KByThreeToK;
    double yForCP = yBeginEnd * KByThreeToK;

    int xForCPx = (int) xForCP;
    // the vertical distance uses the same factor as the horizontal one
    int yForCPx = (int) yForCP;

    //              P0,
    //            o (x0,y0)
    //           /
    //          / -cp2
    //         /
    //        /--cp1
    //       o (x1,y1)

    xPosForCP1[0] = x1;
    yPosForCP1[0] = y1-yForCPx;
    xPosForCP2[0] = x1+xForCPx;
    yPosForCP2[0] = y1;
    //               cp2
    //                \ --cp1
    //     P3           \
    // (x3,y3) o         \
    //                    o (x1,y1)
    xPosForCP1[1] = x2-xForCPx;
    yPosForCP1[1] = y1;
    xPosForCP2[1] = x2;
    yPosForCP2[1] = y1-yForCPx;
    //              P3,
    // (x3,y3),cp1  o
    //                \
    //                 \- cp2
    //                  \
    //               P2, o
    // (x2,y2),cp1 o
    //               /
    //             /- cp2
    xPosForCP1[2] = x2;
    yPosForCP1[2] = y2+yForCPx;
    xPosForCP2[2] = x2-xForCPx;
    yPosForCP2[2] = y2;
    //               P2,
    //     cp1,(x2,y2) o
    //                /
    //              /- cp2
    //            /
    // (x3,y3),o
    xPosForCP1[3] = x1+xForCPx;
    yPosForCP1[3] = y2;
    xPosForCP2[3] = x1;
    yPosForCP2[3] = y2+yForCPx;

    // Assamble  Bezier path and add 10 element
    bpath = new ArtBpathList(10);
    int i = 0;

    // move to Begin
    bpath.elementAt(i).code = ART_MOVETO;
    bpath.elementAt(i).x3 = xPos[0];
    bpath.elementAt(i).y3 = yPos[0];
    i++;

    // Corner 1
    bpath.elementAt(i).code = ART_CURVETO;
    bpath.elementAt(i).x1 = xPosForCP1[0];
    bpath.elementAt(i).y1 = yPosForCP1[0];
    bpath.elementAt(i).x2 = xPosForCP2[0];
    bpath.elementAt(i).y2 = yPosForCP2[0];
    bpath.elementAt(i).x3 = xPosCP[0];
    bpath.elementAt(i).y3 = yPosCP[0];
    i++;

    // draw line to Corner 2 if not radius left
    if (xPosCP[0] != xPos[1])
    {
      bpath.elementAt(i).code = ART_LINETO;
      bpath.elementAt(i).x3 = xPos[1];
      bpath.elementAt(i).y3 = yPos[1];
      i++;
    }

    // Corner 2
    bpath.elementAt(i).code = ART_CURVETO;
    bpath.elementAt(i).x1 = xPosForCP1[1];
    bpath.elementAt(i).y1 = yPosForCP1[1];
    bpath.elementAt(i).x2 = xPosForCP2[1];
    bpath.elementAt(i).y2 = yPosForCP2[1];
    bpath.elementAt(i).x3 = xPosCP[1];
    bpath.elementAt(i).y3 = yPosCP[1];
    i++;

    // draw line to Corner 3 if not radius left
    if (yPosCP[1] != yPos[2])
    {
      bpath.elementAt(i).code = ART_LINETO;
      bpath.elementAt(i).x3 = xPos[2];
      bpath.elementAt(i).y3 = yPos[2];
      i++;
    }

    // Corner 3
    bpath.elementAt(i).code = ART_CURVETO;
    bpath.elementAt(i).x1 = xPosForCP1[2];
    bpath.elementAt(i).y1 = yPosForCP1[2];
    bpath.elementAt(i).x2 = xPosForCP2[2];
    bpath.elementAt(i).y2 = yPosForCP2[2];
    bpath.elementAt(i).x3 = xPosCP[2];
    bpath.elementAt(i).y3 = yPosCP[2];
    i++;

    // draw line to Corner 4 if not radius left
    if (xPosCP[2] != xPos[3])
    {
      bpath.elementAt(i).code = ART_LINETO;
      bpath.elementAt(i).x3 = xPos[3];
      bpath.elementAt(i).y3 = yPos[3];
      i++;
    }

    // Corner 4
    bpath.elementAt(i).code = ART_CURVETO;
    bpath.elementAt(i).x1 = xPosForCP1[3];
    bpath.elementAt(i).y1 = yPosForCP1[3];
    bpath.elementAt(i).x2 = xPosForCP2[3];
    bpath.elementAt(i).y2 = yPosForCP2[3];
    bpath.elementAt(i).x3 = xPosCP[3];
    bpath.elementAt(i).y3 = yPosCP[3];
    i++;

    // draw line to Start pos if not radius left
    if (yPosCP[3] != yPos[0])
    {
      bpath.elementAt(i).code = ART_LINETO;
      bpath.elementAt(i).x3 = xPos[0];
      bpath.elementAt(i).y3 = yPos[0];
      i++;
    }

    // End
    bpath.elementAt(i).code = ART_END;

    return(bpath);

  }

  /**
   * is a shorthand general routine returning a header to a polygon from a one shape with flags as mixed.
   * @param xPos the x coordinates of the points
   * @param yPos the y coordinates of the points
   * @param length the number of points
   * @param flags POLYGON_FILLED starts with a closed move, any value greater 0 adds a line back to the first point
   * @return the polygon as a {@link ArtBpathList}
   */
  static ArtBpathList draw_polygon(int[] xPos, int[] yPos, int length, int flags)
  {
    ArtBpathList bez;
    ArtBpath vec;
    int i;

    // Allocate memory
    bez = new ArtBpathList(length+2);

    i = 0;
    vec = bez.elementAt(i);
    // Only the exact value POLYGON_FILLED starts a closed subpath; POLYGON_CLOSED alone still uses
    // an open move.
    vec.code = flags == ArtBpath.POLYGON_FILLED ? ArtBpath.ART_MOVETO : ArtBpath.ART_MOVETO_OPEN;
    vec.x3 = xPos[i];
    vec.y3 = yPos[i];

    // Lines
    while (--length > 0)
    {
      i++;
      vec = bez.elementAt(i);
      vec.code = ArtBpath.ART_LINETO;
      vec.x3 = xPos[i];
      vec.y3 = yPos[i];
    }

    // Line close
    if(flags > 0)
    {
      i++;
      vec = bez.elementAt(i);
      vec.code = ArtBpath.ART_LINETO;
      vec.x3 = xPos[0];
      vec.y3 = yPos[0];
    }

    // End
    i++;
    vec = bez.elementAt(i);
    vec.code = ArtBpath.ART_END;

    return(bez);
  }

  /**
   * Converts a Java2D shape into a path with every coordinate multiplied by SCALE and then
   * shifted, e.g. x 2.5 with moveX 100 becomes 137.5.
   */
  static ArtBpathList draw_shape(Shape shape, int moveX, int moveY, boolean filled) {
    float[] data = new float[6];
    PathIterator path = shape.getPathIterator(null);
    ArtBpathList bpath = new ArtBpathList(0);
    int count = 0;
    while (!path.isDone()) {
      ArtBpath vec = new ArtBpath();
      switch (path.currentSegment(data)) {
      case PathIterator.SEG_MOVETO:
        if (filled) {
          vec.code = ArtBpath.ART_MOVETO;
        } else {
          vec.code = ArtBpath.ART_MOVETO_OPEN;
        }
        vec.x3 = data[0] * SCALE + moveX;
        vec.y3 = data[1] * SCALE + moveY;
        break;
      case PathIterator.SEG_LINETO:
        vec.code = ArtBpath.ART_LINETO;
        vec.x3 = data[0] * SCALE + moveX;
        vec.y3 = data[1] * SCALE + moveY;
        break;
      case PathIterator.SEG_QUADTO:
        vec.code = ArtBpath.ART_CURVETO;
        // A quadratic segment needs the previous end point; if none exists the element keeps only
        // its code and zero coordinates.
        int pos = bpath.size() - 1;
        if (pos >= 0) {
          // the last point and the quadratic control point are used as cubic control points
          vec.x1 = bpath.elementAt(pos).x3;
          vec.y1 = bpath.elementAt(pos).y3;
          vec.x2 = data[0] * SCALE + moveX;
          vec.y2 = data[1] * SCALE + moveY;
          vec.x3 = data[2] * SCALE + moveX;
          vec.y3 = data[3] * SCALE + moveY;
        }
        break;
      case PathIterator.SEG_CUBICTO:
        vec.code = ArtBpath.ART_CURVETO;
        vec.x1 = data[0] * SCALE + moveX;
        vec.y1 = data[1] * SCALE + moveY;
        vec.x2 = data[2] * SCALE + moveX;
        vec.y2 = data[3] * SCALE + moveY;
        vec.x3 = data[4] * SCALE + moveX;
        vec.y3 = data[5] * SCALE + moveY;
        break;
      case PathIterator.SEG_CLOSE:
        // A close is not stored as an element; only a close at the very end adds ART_END and
        // switches the first move to a closed one so the whole path gets an "h".
        path.next();
        if (path.isDone()) {
          vec.code = ArtBpath.ART_END;
          bpath.addElement(vec);
          bpath.elementAt(0).code = ArtBpath.ART_MOVETO;
        }
        continue;
      }
      bpath.addElement(vec);
      path.next();
    }
    //If the path has no end marker, append one.
    int pos = bpath.size() - 1;
    if (pos >= 0) {
      if (bpath.elementAt(pos).code != ArtBpath.ART_END) {
        ArtBpath vec = new ArtBpath();
        // Paths without a final close get an extra open move back to the start, which ends any
        // closed subpath before ART_END without drawing a line.
        vec.code = ArtBpath.ART_MOVETO_OPEN;
        vec.x3 = bpath.elementAt(0).x3;
        vec.y3 = bpath.elementAt(0).y3;
        bpath.addElement(vec);
        vec = new ArtBpath();
        vec.code = ArtBpath.ART_END;
        bpath.addElement(vec);
      }
    } else {
      // An empty shape still yields a lone ART_END so writers always find a terminator.
      ArtBpath vec = new ArtBpath();
      vec.code = ArtBpath.ART_END;
      bpath.addElement(vec);
    }
    return bpath;
  }

  /**
   * Same as draw_shape but without scaling of the coordinates.
   */
  static ArtBpathList drawShape(Shape shape, int moveX, int moveY, boolean filled) {
    float[] data = new float[6];
    PathIterator path = shape.getPathIterator(null);
    ArtBpathList bpath = new ArtBpathList(0);
    int count = 0;
    while (!path.isDone()) {
      ArtBpath vec = new ArtBpath();
      switch (path.currentSegment(data)) {
      case PathIterator.SEG_MOVETO:
        if (filled) {
          vec.code = ArtBpath.ART_MOVETO;
        } else {
          vec.code = ArtBpath.ART_MOVETO_OPEN;
        }
        vec.x3 = data[0] + moveX;
        vec.y3 = data[1] + moveY;
        break;
      case PathIterator.SEG_LINETO:
        vec.code = ArtBpath.ART_LINETO;
        vec.x3 = data[0] + moveX;
        vec.y3 = data[1] + moveY;
        break;
      case PathIterator.SEG_QUADTO:
        vec.code = ArtBpath.ART_CURVETO;
        int pos = bpath.size() - 1;
        if (pos >= 0) {
          // the last point and the quadratic control point are used as cubic control points
          vec.x1 = bpath.elementAt(pos).x3;
          vec.y1 = bpath.elementAt(pos).y3;
          vec.x2 = data[0] + moveX;
          vec.y2 = data[1] + moveY;
          vec.x3 = data[2] + moveX;
          vec.y3 = data[3] + moveY;
        }
        break;
      case PathIterator.SEG_CUBICTO:
        vec.code = ArtBpath.ART_CURVETO;
        vec.x1 = data[0] + moveX;
        vec.y1 = data[1] + moveY;
        vec.x2 = data[2] + moveX;
        vec.y2 = data[3] + moveY;
        vec.x3 = data[4] + moveX;
        vec.y3 = data[5] + moveY;
        break;
      case PathIterator.SEG_CLOSE:
        path.next();
        if (path.isDone()) {
          vec.code = ArtBpath.ART_END;
          bpath.addElement(vec);
          bpath.elementAt(0).code = ArtBpath.ART_MOVETO;
        }
        continue;
      }
      bpath.addElement(vec);
      path.next();
    }
    //If the path has no end marker, append one.
    int pos = bpath.size() - 1;
    if (pos >= 0) {
      if (bpath.elementAt(pos).code != ArtBpath.ART_END) {
        ArtBpath vec = new ArtBpath();
        vec.code = ArtBpath.ART_MOVETO_OPEN;
        vec.x3 = bpath.elementAt(0).x3;
        vec.y3 = bpath.elementAt(0).y3;
        bpath.addElement(vec);
        vec = new ArtBpath();
        vec.code = ArtBpath.ART_END;
        bpath.addElement(vec);
      }
    } else {
      ArtBpath vec = new ArtBpath();
      vec.code = ArtBpath.ART_END;
      bpath.addElement(vec);
    }
    return bpath;
  }

  /**
   * Converts the given bezier path to a postscript bezier path
   * @param str the stream to write to
   * @param bpath the path, terminated by an ART_END element
   */
  static void writeBpath(MemoryStream str, ArtBpathList bpath) {
    boolean isPath = false;
    str.write('n');
    str.write('\n');
    for (int i = 0; bpath.elementAt(i).code != ART_END; ++i) {
      switch (bpath.elementAt(i).code) {
      case ART_MOVETO:
        // A new move finishes the previous closed subpath with "h" before starting the next one.
        if (isPath) {
          str.write(' ');
          str.write('h');
          str.write('\n');
        }
        isPath = true;
        str.writeDoubleAsString(bpath.elementAt(i).x3, 1);
        str.write(' ');
        str.writeDoubleAsString(bpath.elementAt(i).y3, 1);
        str.write(' ');
        str.write('m');
        str.write('\n');
        break;
      case ART_MOVETO_OPEN:
        if (isPath) {
          str.write(' ');
          str.write('h');
          str.write('\n');
        }
        // Clearing the flag means the subpath after an open move is never closed by "h".
        isPath = false;
        str.writeDoubleAsString(bpath.elementAt(i).x3, 1);
        str.write(' ');
        str.writeDoubleAsString(bpath.elementAt(i).y3, 1);
        str.write(' ');
        str.write('m');
        str.write('\n');
        break;
      case ART_CURVETO:
        str.writeDoubleAsString(bpath.elementAt(i).x1, 1);
        str.write(' ');
        str.writeDoubleAsString(bpath.elementAt(i).y1, 1);
        str.write(' ');
        str.writeDoubleAsString(bpath.elementAt(i).x2, 1);
        str.write(' ');
        str.writeDoubleAsString(bpath.elementAt(i).y2, 1);
        str.write(' ');
        str.writeDoubleAsString(bpath.elementAt(i).x3, 1);
        str.write(' ');
        str.writeDoubleAsString(bpath.elementAt(i).y3, 1);
        str.write(' ');
        str.write('c');
        str.write('\n');
        break;
      case ART_LINETO:
        str.writeDoubleAsString(bpath.elementAt(i).x3, 1);
        str.write(' ');
        str.writeDoubleAsString(bpath.elementAt(i).y3, 1);
        str.write(' ');
        str.write('l');
        str.write('\n');
        break;
      default:
        // Any code other than the four drawing codes and ART_END is rejected.
        throw new RuntimeException("Internal exception parsing bezier path");
      }
    }
    if (isPath) {
      str.write('h');
      str.write('\n');
    }
  }

  static void writeFilledBpath(MemoryStream str, ArtBpathList bpath, int windRule, int color) {
    // A fully transparent color writes only a PostScript comment, so nothing is painted.
    if (ColorUtils.getAlpha(color) == 0) {
      str.writeString("%transparent color\n");
      return;
    }
    PSColor.writeMixedColor(str, -1, color);
    writeBpath(str, bpath);
    str.write('f');
    // Any rule other than nonzero selects the even-odd fill operator "f*".
    if (windRule != ART_WIND_RULE_NONZERO) {
      str.write('*');
    }
    str.write('\n');
  }

  /**
   * Fills with whatever color is already current in the stream.
   */
  static void writeFilledBpath(MemoryStream str, ArtBpathList bpath, int windRule) {
    writeBpath(str, bpath);
    str.write('f');
    if (windRule != ART_WIND_RULE_NONZERO) {
      str.write('*');
    }
    str.write('\n');
  }
}
