package com.inet.report;
import com.inet.report.renderer.BorderUtil;
import com.inet.report.renderer.base.RenderBand;
import com.inet.report.renderer.base.RenderMark;
import com.inet.report.util.BinaryWriter;
import com.inet.report.util.ColorUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.Paint;
import java.io.Serializable;
import com.inet.lib.list.ObjectList;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.ColorModel;
import static com.inet.report.PdfConstants.*;

public class PdfFormatContext extends ExportRenderer
{
  /**
   * false if we only provide a table of content
   */
  private boolean     exportGroupTree       = true;

  /** saved fill color of a section background */
  private int         savedLineWidth        = -1;

  /** true if coordinates are written as shapes, false if already scaled to points */
  private boolean     drawingShapes;

  /** current clip path * */
  private BinaryWriter pendingClip          = null;

  /** current color fill * */
  private int         fillColor             = -1;

  /** root of the page streams */
  private PdfStream   groupRoot;

  /** start node of the outline */
  private PdfStream   currentGroupNode;

  /** flag pendingFill * */
  private boolean     pendingFill;

  /**
   * Hold the coordinates of a rectangle (x-values and y-values). They are
   * class members to avoid allocation since they are used often.
   */
  private int[]       pointsX               = new int[4];

  private int[]       pointsY               = new int[4];
  private int[]       arrowPoints           = new int[4];

  /**
   * Saved graphics state of the PDF renderer.
   */
  static class PdfGraphicsState extends RenderMark
  {

    private static final long serialVersionUID = 2807233971103526439L;

    FieldEvaluationException fieldException;

    DrawState                drawState;
    int                      drawFlags;

    FontMetrics              fontMetrics;

    int                      baseY;

    int                      fillColor;
    int                      fillIndex;

    int                      alpha;
    int                      alphaFill;

    int                      savedScale;

    int                      alphaStroke;
    int                      boxHeight;
    int                      cornerRadius;
    int                      cornerX;
    int                      cornerY;

    int                      arcAngle;
    GraphicsState            graphicsState;
    int                      cornerRadius2;
    int                      borderWidth;
    int                      dashIndex;
    GraphicsState            fillState;
  }

  /**
   * Stroke, paints, alpha values and composite of the current drawing.
   */
  private class GraphicsState implements Serializable
  {
    static final long  serialVersionUID = 8383876711183L;
    private Paint      fillPaint;
    private Paint      strokePaint;
    private int        alpha = 255;
    private int        strokeAlpha = 255;
    private Composite  composite = AlphaComposite.SrcOver;
    private LineState  state = new LineState();

    /**
     * captures current pdf state in the form of a LineState object
     */
    private void captureState()
    {
      // Copies the outer renderer's color and line caches into the LineState so restoreState can
      // bring them back.
      state.strokeColor = PdfFormatContext.this.strokeColor;
      state.fillColor = PdfFormatContext.this.fillColor;
      state.fillCache = PdfFormatContext.this.fillCache;
      state.fillAlpha = PdfFormatContext.this.fillAlpha;
    }

    /**
     * restores pdf state from a LineState object
     */
    private void restoreState()
    {
      state.restore();
    }

    private void resetState()
    {
      // Restores the defaults: no stroke or paint, opaque alpha 255 and SrcOver.
      setStroke( null );
      strokePaint = null;
      strokeAlpha = 255;
      fillPaint = null;
      alpha = 255;
      composite = AlphaComposite.SrcOver;
    }

    private void setStroke( BasicStroke stroke )
    {
      this.stroke = stroke;
    }

    private BasicStroke getStroke()
    {
      return stroke;
    }

    private BasicStroke stroke;

    /**
     * Alpha ranges from 0 to 255, and 255 (opaque) is the default that resetState restores.
     */
    private int         fillAlpha = 255;
  }

  /**
   * Writes a single line segment from (x1, y1) to (x2, y2).
   */
  private void drawBorderLines(int x1, int y1, int x2, int y2, BinaryWriter out)
  {
    writeCoordinates(out, x1, y1, true, PdfConstants.MOVE_TO);
    writeCoordinates(out, x2, y2, false, PdfConstants.LINE_STROKE);
  }

  private void applyLineStyle(int style, int fillAlpha)
  {
    writeLineStyle(style, fillAlpha, contentStream2.content);
  }

  private void writeLineStyle(int style, int fillAlpha, BinaryWriter buf)
  {
    if (style == 0)
    {
      // nothing to do
      return;
    }
    if (fillAlpha == 0)
    {
      // A zero width becomes 10 twips, so a line is never written with zero width.
      fillAlpha = 10;
    }

    boolean forceSet = isInSignature();
    // fillAlpha caches the last written line width and fillCache the last line style. In signature
    // mode both are rewritten every time, because the cached state must not be relied on there.
    boolean changedFill = this.fillAlpha != fillAlpha || forceSet;
    boolean changedStyle = style != fillCache || forceSet;

    if (!changedFill && !changedStyle)
    {
      // nothing to do
      return;
    }

    switch (style)
    {
      case 1:
        if( changedStyle )
        {
          buf.write(PdfConstants.DASH_RESET);
        }
        break;

      case 2:
        if (changedStyle)
        {
          // reset any dash pattern
          if (fillCache != 1)
          {
            buf.write(PdfConstants.DASH_RESET);
          }
        }
        break;

      case 3:
        writeDashPattern(fillAlpha, buf);
        break;

      case 4:
        writeDotPattern(fillAlpha, buf);
        break;

      default:
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( "RendererPDF Unknown line style: " + style );
        }
        // Unknown styles return before the caches and the line width are touched.
        return;
    }

    // in signature mode the cached state must not be reused
    if (forceSet)
    {
      // -1 never equals a real style or width, so the next call writes both again.
      this.fillCache = -1;
    }
    else
    {
      this.fillCache = style;
    }

    if (changedFill)
    {
      buf.writeTwips(fillAlpha);
      buf.write(PdfConstants.LINE_WIDTH);
      if (forceSet)
      {
        this.fillAlpha = -1;
      }
      else
      {
        this.fillAlpha = fillAlpha;
      }
    }
  }

  /**
   * Draws the border, background and shadow of an element. Boxes use their
   * corner ellipse.
   */
  @Override
  protected void drawElementSegment( int x1, int y1, int x2, int y2, Element element, boolean inSig ) throws ReportException
  {
    setInSignature(inSig);

    //set the corner ellipse (if needed)
    int width = 0;
    int height = 0;

    if (element.getType() == 38) {
      // Only type 38 elements are cast to Box for corner sizes. Others keep 0, which the drawing
      // code treats as square corners.
      Box box = (Box)element;
      width = box.getCornerEllipseWidth();
      height = box.getCornerEllipseHeight();
    }

    drawBoxBorder(x1, y1, x2, y2, element, inSig, width, height);
  }

  private void drawBoxBorder(int x1, int y1, int x2, int y2, Element element, boolean inSig, int cornerEllipseWidth, int cornerEllipseHeight) {
      int ew = element.evaluateMinHeight(this);
      if (ew == 0) {
        ew = 10;
      }

      boolean single = false;
      if (x1 == x2 || y1 == y2) {
        if (x1 == x2) {
          // single vertical line
          x1 += (ew / 2);
          x2 = x1;
        } else {
          // single horizontal line
          y1 += (ew / 2);
          y2 = y1;
        }
        single = true;
      }
      final int origDy = y2 - y1;
      // These are captured before page and section offsets are added, because writeElementExtras
      // takes element-relative positions.
      int origX1 = x1;
      int origY1 = y1 - sectionOffsetY;

      int style;
      if (element instanceof AbstractLineElement)
      {
        style = ( (AbstractLineElement) element ).getLineStyle();
      }
      else
      {
        style = BorderUtil.getLeftBorderStyle(element);
        if (style == 0)
        {
          style = BorderUtil.getTopBorderStyle(element);
        }
      }

      if (single && style == 0) {
        // A single line without a style draws nothing and only ends the signature.
        finishSignature();
        return;
      }

      // add the position offsets
      x1 += getOffsetX() + pageOffsetX + sectionOffsetX;
      x2 += getOffsetX() + pageOffsetX + sectionOffsetX;
      y1 += getOffsetY() + pageOffsetY;
      y2 += getOffsetY() + pageOffsetY;

      int fcolor = BorderUtil.getForeColor(element);
      int falpha = ColorUtil.getAlpha(fcolor);
      fcolor = fcolor & 0xffffff;
      // The RGB part is passed separately from the alpha. Either a zero alpha or style 0
      // suppresses the border.
      boolean hasBorder = style != 0 && falpha != 0;
      boolean hasShadow = BorderUtil.hasDropShadow(element) && falpha != 0;

      boolean pendingState = false;
      if (hasBorder) {
        pendingState = applyPaint(falpha, fcolor, pendingState, true);
      }

      if (single) {
        // are we drawing a line
        if (hasBorder) {
          drawLineSegment(x1, y1, x2, y2, style, ew);
        }
        if (pendingState) {
          popGraphicsState(contentStream2.content);
          decrementStackLevel();
        }
        finishSignature();
        return;
      }

      // mirror for original PDF position
      y1 = toPdfY(y1);
      y2 = toPdfY(y2);
      if (y1 < y2) {
        // XOR swap so that y1 is the larger PDF y, the top edge after mirroring. The strict
        // comparison keeps it away from equal values, where XOR swapping would zero both.
        y1 = y1 ^ y2;
        y2 = y1 ^ y2;
        y1 = y1 ^ y2;
      }

      // check for reversed coordinates
      if (x1 > x2)
      {
        // XOR swap so that x1 is the left edge; it runs only when the values differ.
        x1 = x1 ^ x2;
        x2 = x1 ^ x2;
        x1 = x1 ^ x2;
      }

      int backAlpha = 0;
      int backColor = BorderUtil.getBackColor(element);
      backAlpha = ColorUtil.getAlpha(backColor);
      backColor = backColor & 0xffffff;

      boolean hasBackcolor = backAlpha != 0;
      if (!hasBackcolor && !hasBorder && !hasShadow) {
        finishSignature();
        return;
      }

      // fix alpha value for PDF/A mode
      if (isPdfAMode()) {
        // PDF/A mode always fills the background fully opaque.
        backAlpha = 255;
      }

      if (hasBackcolor) {
        pendingState = applyPaint(backAlpha, backColor, pendingState, false);
      }
      if (hasBorder) {
        applyLineStyle(style, ew);
      }

      // Only rounded boxes take this path. It returns before the code that draws the shadow below
      // and resets the signature flag.
      if(cornerEllipseWidth>0&&cornerEllipseHeight>0){
        writeRoundedRect(x1, y1, x2, y2, cornerEllipseWidth, cornerEllipseHeight, style, ew, backAlpha, backColor, falpha, fcolor, hasBackcolor, hasBorder, hasShadow, pendingState);
        finishSignature();
        if (contentStream2 == null || contentStream2.closed) {
          contentStream2 = new ContentBlock(3, null);
        }
        writeElementExtras(origX1, origY1, element.width, origDy, element, contentStream2.content);
        return;
      }

      // keep the border line inside the element bounds
      if (hasBorder) {
        // Insets each edge by half the line width so the centred stroke stays inside the element.
        // Example: ew=20 moves every edge 10 twips inward. y1 is the top here, so it decreases.
        y1 -= ew / 2;
        y2 += ew / 2;
        x1 += ew / 2;
        x2 -= ew / 2;
      }

      pointsX[0] = x1;
      pointsY[0] = y1;
      pointsX[1] = x2;
      pointsY[1] = y1;
      pointsX[2] = x2;
      pointsY[2] = y2;
      pointsX[3] = x1;
      pointsY[3] = y2;

      boolean isClosed = true;
      boolean doFill = hasBackcolor;
      if (style == 2) {
        doFill = false;
      }

      if (hasBackcolor || hasBorder) {
        drawPolyPathStyled(pointsX, pointsY, 4, isClosed, style, ew, doFill, hasBorder);
        if (style == 2) {
          // inner rectangle of a double line
          pointsX[0] = pointsX[3] = x1 + (2 * ew);
          pointsY[0] = pointsY[1] = y1 - (2 * ew);

          pointsX[1] = pointsX[2] = x2 - (2 * ew);
          pointsY[2] = pointsY[3] = y2 + (2 * ew);

          drawPolyPathStyled(pointsX, pointsY, 4, isClosed, style, ew, hasBackcolor, hasBorder);
        }
      }

      if (hasShadow) {
        // The values are x-left, x-right, y-top, y-bottom, and drawPolygonEdges uses them as the
        // bottom and right shadow edges. Example with ew=20: x1+65, x2+46, y1-65, y2-43.
        arrowPoints[0] = x1 + 75 - ew / 2;
        arrowPoints[1] = x2 + 25 + 12 + ew / 2 + ew / 8 - 3;

        arrowPoints[2] = y1 - 75 + ew / 2;
        arrowPoints[3] = y2 - 25 - 12 - ew / 2 - ew / 10 + 6;

        pendingState = fillPolygon(falpha, fcolor, pendingState, arrowPoints);
      }
      // A true pendingState means a graphics state must be popped. Popping also lowers the stack
      // level so pushes and pops stay balanced.
      if (pendingState) {
        popGraphicsState(contentStream2.content);
        decrementStackLevel();
      }

      if (contentStream2 == null || contentStream2.closed) {
        contentStream2 = new ContentBlock(3, null);
      }
      writeElementExtras(origX1, origY1, element.width, origDy, element, contentStream2.content);

      applyPendingState();
      setInSignature(false);
    }

  /**
   * Draws the drop shadow edges with half of the given alpha.
   */
  private boolean fillPolygon(int alpha, int fcolor, boolean pendingState, int[] x) {
    if (contentStream2 == null) {
      contentStream2 = new ContentBlock(3, null);
    }
    BinaryWriter buf = contentStream2.content;
    // The shadow uses half the foreground alpha for both stroke and fill; for example, 255 becomes
    // 128.
    int halfAlpha = Math.round(alpha * .5f);
    pendingState = applyPaint(halfAlpha, fcolor, applyPaint(halfAlpha, fcolor, pendingState, true), false);

    // reset line style
    writeLineStyle(1, 75, buf);

    drawPolygonEdges(buf, x);
    return pendingState;
  }

  private void drawPolygonEdges(BinaryWriter buf, int[] x) {
    writeCoordinates(buf, x[0], x[3], false, PdfConstants.MOVE_TO);
    writeCoordinates(buf, x[1], x[3], false, PdfConstants.LINE_TO);
    writeCoordinates(buf, x[1], x[2], false, PdfConstants.LINE_STROKE);
  }

  private void drawFilledQuad(int x1, int y1, int x2, int y2, int color, int strokeColor) {
    int ox = getOffsetX() + pageOffsetX + sectionOffsetX;
    // Unlike drawBoxBorder, the section offset is added to y here as well.
    int oy = getOffsetY() + pageOffsetY + sectionOffsetY;
    x1 += ox;
    x2 += ox;
    y1 += oy;
    y2 += oy;
    // PDF y is reversed
    y1 = toPdfY(y1);
    y2 = toPdfY(y2);

    pointsX[0] = x1;
    pointsY[0] = y1;
    pointsX[1] = x2;
    pointsY[1] = y1;
    pointsX[2] = x2;
    pointsY[2] = y2;
    pointsX[3] = x1;
    pointsY[3] = y2;

    // style is always solid + border width always 10 twips
    drawPolyPath(pointsX, pointsY, 4, true, color, strokeColor, 1, 10);
  }

  /**
   * Draws a polygon in its own content block with the given colors and line style.
   *
   * @param x the x-coordinates of the points of the polygon
   * @param y the y-coordinates of the points of the polygon
   * @param numpoints the number of points of the polygon
   */
  private void drawPolyPath(int[] x, int[] y, int numpoints, boolean fill, int fcolor, int color, int style, int linew)
  {
    // check if there is something to draw
    int alpha = ColorUtil.getAlpha( color );
    int falpha = ColorUtil.getAlpha( fcolor );
    boolean drawStroke = alpha != 0;
    // The fill is suppressed for style 0 even when the fill color is opaque.
    boolean drawFill = ( style != 0 ) && ( falpha != 0 );
    if( !drawFill && !drawStroke )
    {
      return;
    }
    // Every call starts a new content block, and any pending clip is copied into clipBuffer so the
    // block draws inside it.
    if ( pendingClip != null && pendingClip.size() > 0 ) {
      pendingClip.writeTo(clipBuffer);
      contentStream2 = new ContentBlock(4, clipBuffer);
    } else {
      contentStream2 = new ContentBlock(4, null);
    }

    applyLineStyle( style, linew );
    int colorRGB = color & 0xffffff;
    int fcolorRGB = fcolor & 0xffffff;

    boolean pendingState = false;

    if( drawStroke )
    {
      pendingState = applyPaint( alpha, colorRGB, pendingState, false );
    }

    if( drawFill )
    {
      pendingState = applyPaint( falpha, fcolorRGB, pendingState, true );
    }

    writeBorderPath(contentStream2.content, numpoints, x, y, fill, drawStroke, drawFill);

    if( pendingState )
    {
      popGraphicsState(contentStream2.content);
      decrementStackLevel();
    }
    if( style != 2 )
    {
      applyPendingState( );
    }
  }

  /**
   * Draws a polygon as a subpath of the current content block.
   *
   * @param x the x-coordinates of the points of the polygon
   * @param y the y-coordinates of the points of the polygon
   * @param numpoints the number of points of the polygon
   */
  private void drawPolyPathStyled(int[] x, int[] y, int numpoints, boolean fill, int style, int linew, boolean drawFill, boolean drawStroke)
  {
    // drawPolyPathStyled as subpath
    boolean inSignatureMode = isInSignature();
    // The current block is reused as a subpath unless it is missing or a text block, or signature
    // mode is active. Signature mode always gets its own block.
    if( contentStream2 == null || contentStream2.isTextType() || inSignatureMode)
    {
      // apply any pending operations
      applyPendingState( );

      // add new subpath
      contentStream2 = new ContentBlock(4, false, inSignatureMode, null, true);
    }

    applyLineStyle( style, linew );

    writeBorderPath(contentStream2.content, numpoints, x, y, fill, drawFill, drawStroke);
  }

  /**
   * Draws an elliptical arc as a series of Bezier curves.
   *
   * @param x the x-position of the bounding box
   * @param y the y-position of the bounding box
   * @param dx the width of the bounding box
   * @param dy the height of the bounding box
   * @param start start of the arc in degrees
   * @param angle angle of arc in degrees
   * @param style line style
   * @param linew line width
   * @param connected Should we connect the arc with lines
   */
  private void drawArcPath(int x, int y, int dx, int dy, int start, int angle, int fcolor, int color, int style, int linew, boolean connected)
  {
    // check if there is something to draw
    int alpha = ColorUtil.getAlpha( color );
    int falpha = ColorUtil.getAlpha( fcolor );
    boolean drawStroke = alpha != 0;
    boolean drawFill = ( style != 0 ) && ( falpha != 0 );
    if( !drawFill && !drawStroke )
    {
      return;
    }
    if ( pendingClip != null && pendingClip.size() > 0){
      pendingClip.writeTo(clipBuffer);
      contentStream2 = new ContentBlock(5, clipBuffer);
    } else {
      contentStream2 = new ContentBlock(5, null);
    }
    applyLineStyle( style, linew );
    if( !drawingShapes )
    {
      // Twips become points (20 twips per point) unless coordinates go through the shape path.
      // Example: 1440 twips become 72.
      x /= 20;
      y /= 20;
      dx /= 20;
      dy /= 20;
    }
    boolean pendingState = false;
    int colorRGB = color & 0xffffff;
    int fcolorRGB = fcolor & 0xffffff;

    if( drawStroke )
    {
      pendingState = applyPaint( alpha, colorRGB, pendingState, false );
    }

    if( drawFill )
    {
      pendingState = applyPaint( falpha, fcolorRGB, pendingState, true );
    }

    dx /= 2;
    dy /= 2;
    int cx = x + dx;
    // dx and dy are now radii. The centre is below the top edge because y is the top of the box in
    // PDF coordinates.
    int cy = y - dy;

    // split the arc into parts of at most 90 degrees
    int arcCount = 1;
    // Halves the angle until each part is at most 90 degrees and doubles the part count. Example:
    // 360 gives 4 parts of 90, and 180 gives 2 parts of 90.
    while ( Math.abs(angle) > 90 ){
      angle /= 2; arcCount *= 2;
    }
    int[] elem1X = new int[arcCount];
    int[] elem1Y = new int[arcCount];
    int[] elem2X = new int[arcCount];
    int[] elem2Y = new int[arcCount];
    int[] ex = new int[arcCount];
    int[] ey = new int[arcCount];

    double angFac = Math.PI / 180;
    double sAng = angFac*start;
    double dAng = angFac*angle;
    double cosx = Math.cos(sAng);
    double sinx = Math.sin(sAng);
    int sx = cx + (int)(dx*cosx);
    int sy = cy + (int)(dy*sinx);
    for(int a=0;a<arcCount;a++){
      // Precalc
      double cosxp = Math.cos(sAng+dAng*(a+1));
      double sinxp = Math.sin(sAng+dAng*(a+1));
      ex[a] = cx + (int)(dx*cosxp);
      ey[a] = cy + (int)(dy*sinxp);

      int tmpx = (a == 0 ? sx : ex[a-1]);
      int tmpy = (a == 0 ? sy : ey[a-1]);
      // control points of the Bezier curve
      elem1X[a] =  (tmpx - (int)(dx * sinx * dAng / 3.0));
      elem1Y[a] =  (tmpy + (int)(dy * cosx * dAng / 3.0));
      elem2X[a] =  (ex[a] + (int)(dx * sinxp * dAng / 3.0));
      elem2Y[a] =  (ey[a] - (int)(dy * cosxp * dAng / 3.0));
      cosx = cosxp;
      sinx = sinxp;
    }
    writeArcSegments(sx, sy, elem1X, elem1Y, elem2X, elem2Y, ex, ey, drawStroke, connected, cx, cy);

    if( pendingState )
    {
      popGraphicsState(contentStream2.content);
      decrementStackLevel();
    }
    applyPendingState( );
  }

  private void writeArcSegments(int sx, int sy, int[] elem1X, int[] elem1Y, int[] elem2X, int[] elem2Y, int[] ex, int[] ey, boolean drawStroke, boolean connected, int cx, int cy) {
    BinaryWriter buf = contentStream2.content;
    if (drawingShapes) {
      writeCoordinates(buf, sx, sy, false, PdfConstants.MOVE_TO);

      for (int a = 0; a < elem1X.length; a++) {
        writeCoordinates(buf, elem1X[a], elem1Y[a], true, null);
        writeCoordinates(buf, elem2X[a], elem2Y[a], true, null);
        writeCoordinates(buf, ex[a], ey[a], false, PdfConstants.CURVE_TO);
      }

      if (drawStroke) {
        // A connected arc is painted as it stands. Otherwise a line to the centre and a close turn
        // it into a pie slice.
        if (connected) {
          buf.write(PdfConstants.FILL_STROKE);
        } else {
          writeCoordinates(buf, cx, cy, false, PdfConstants.LINE_TO);
          buf.write(PdfConstants.CLOSE_FILL_STROKE);
        }
      } else {
        if (!connected) {
          writeCoordinates(buf, cx, cy, false, PdfConstants.LINE_TO);
        }
        buf.write(PdfConstants.CLOSE_FILL);
      }
    } else {
      // Without shapes the coordinates are already in points and are written as plain integers.
      buf.writeInt(sx);
      buf.write(' ');
      buf.writeInt(sy);
      buf.write(PdfConstants.MOVE_TO);

      for (int a = 0; a < elem1X.length; a++) {
        buf.writeInt(elem1X[a]);
        buf.write(' ');
        buf.writeInt(elem1Y[a]);
        buf.write(' ');
        buf.writeInt(elem2X[a]);
        buf.write(' ');
        buf.writeInt(elem2Y[a]);
        buf.write(' ');
        buf.writeInt(ex[a]);
        buf.write(' ');
        buf.writeInt(ey[a]);
        buf.write(PdfConstants.CURVE_TO);
      }

      if (drawStroke) {
        if (connected) {
          buf.write(PdfConstants.FILL_STROKE);
        } else {
          buf.writeInt(cx);
          buf.write(' ');
          buf.writeInt(cy);
          buf.write(PdfConstants.LINE_TO);
          buf.write(PdfConstants.CLOSE_FILL_STROKE);
        }
      } else {
        if (!connected) {
          buf.writeInt(cx);
          buf.write(' ');
          buf.writeInt(cy);
          buf.write(PdfConstants.LINE_TO);
        }
        buf.write(PdfConstants.CLOSE_FILL);
      }
    }
  }

  private void flagPendingFill(BinaryWriter out, int alpha, int fcolor) {
    pendingFill = applyPaintTo(alpha, fcolor, false, false, out);
  }

  private void drawBackgroundBox(ContentBlock bkk, int x, int y, int w, int h) {
    BinaryWriter out = bkk.content;

    // draw background
    int yy = toPdfY(y + getOffsetY() + pageOffsetY);
    // The PDF y axis runs upward, so the box's bottom edge is h below the mirrored top.
    int top = yy - h;
    x += getOffsetX() + pageOffsetX;
    w += x;
    out.writeTwips(x);
    out.write(' ');
    out.writeTwips(yy);
    out.write(' ');
    out.write(PdfConstants.MOVE_TO);
    out.writeTwips(w);
    out.write(' ');
    out.writeTwips(yy);
    out.write(PdfConstants.LINE_TO);
    out.writeTwips(w);
    out.write(' ');
    out.writeTwips(top);
    out.write(PdfConstants.LINE_TO);
    out.writeTwips(x);
    out.write(' ');
    out.writeTwips(top);
    out.write(PdfConstants.LINE_TO);
    out.write(PdfConstants.CLOSE_FILL);

    // Pops the state that flagPendingFill pushed for this background.
    if (pendingFill)
    {
      popGraphicsState(out);
      decrementStackLevel();
      pendingFill = false;
    }
  }

  /**
   * Writes the matrix for a rotation of 90, 270 or 180 degrees; other angles write nothing.
   */
  void writeRotatedCurve(BinaryWriter out, int rotate, int x, int y, int w, int h, boolean setTextMatrix) {
    // The matrix is [a b c d e f]. 90 and -270 give [0 1 -1 0 x+y -x+y-h], 270 gives [0 -1 1 0
    // x+w-y x+y], and 180 mirrors both axes. Other angles, including -90, write nothing.
    int scaleX = 0;
    int mirrorY = 0;
    int shearX;
    int shearY;
    int translateX;
    int translateY;
    switch (rotate) {
    case 90:
    case -270:
      shearX = 1;
      shearY = -1;
      translateX = x + y;
      translateY = -x + y - h;
      break;
    case 270:
      shearX = -1;
      shearY = 1;
      translateX = x + w - y;
      translateY = x + y;
      break;
    case 180:
      scaleX = -1;
      mirrorY = -1;
      shearX = 0;
      shearY = 0;
      translateX = (2 * x) + w;
      translateY = (2 * y) - h;
      break;
    default:
      return;
    }
    writeMatrix(out, scaleX, shearX, shearY, mirrorY, translateX, translateY, setTextMatrix);
  }

  private void writeMatrix(BinaryWriter out, int scaleX, int shearX, int shearY, int mirrorY, int translateX, int translateY, boolean setTextMatrix) {
    // For a content matrix the graphics state is pushed first, so the caller has to pop it after
    // drawing.
    if (!setTextMatrix) {
      pushGraphicsState(out);
    }
    out.writeInt(scaleX);
    out.write(' ');
    out.writeInt(shearX);
    out.write(' ');
    out.writeInt(shearY);
    out.write(' ');
    out.writeInt(mirrorY);
    out.write(' ');
    out.writeTwips(translateX);
    out.write(' ');
    out.writeTwips(translateY);
    if (setTextMatrix) {
      out.write(PdfConstants.TEXT_MATRIX);
    } else {
      out.write(PdfConstants.CONCAT_MATRIX);
    }
  }

  static void writeTransform(BinaryWriter out, double [] t, boolean setTextMatrix)
  {
    int decimals = 6;
    // A zero determinant means the matrix cannot be inverted, so it is logged and skipped instead
    // of written.
    if( t[0] * t[3] - t[1] * t[2] == 0.0 )
    {
      BaseUtils.error( "invalid transformation will be ignored: "
              + t[0] + "," + t[1] + "," + t[2] + "," +t[3] );
      return;
    }

    for( int i = 0; i < t.length; i++ )
    {
      out.writeDouble( t[i], decimals );
      out.write( ' ' );
    }
    if( setTextMatrix )
    {
      out.write( PdfConstants.TEXT_MATRIX );
    }
    else
    {
      out.write( PdfConstants.CONCAT_MATRIX );
    }
  }

  /**
   * Collect outline nodes, if there are any.
   */
  private void collectGroupNodes()
  {
    if( !hasGroupTree() || !exportGroupTree || getGroupTree() == null )
    {
      //export the normal report or not group tree was given
      return;
    }
    PdfStream lastEntry = currentGroupNode;
    PdfStream currentEntry = null;
    for( int i = 0; i < getGroupTree().getLength(); i++ )
    {
      //fill pgTree with data
      currentEntry = lastEntry;
      GroupTreeNode gtn = getGroupTree().getNode(i);
      if( gtn.getLevel()==0 )
      {
        //group not visible in the tree
        continue;
      }
      else if(gtn.getLevel()<0)
      {
        if(BaseUtils.isDebug())
        {
          BaseUtils.debug( "export: node " + gtn.getLevel() );
        }
        continue;
      }

      if( gtn.fromPage > 0 )
      {
        // adjust level (finding correct stream)
        // Walks up the parents while the new node's level is not deeper than the parent's
        // one. Example: if the last entry is at level 3 and the new node at level 2, the test 2<=3
        // moves up and 2<=2 moves up again. The node then hangs under the level-1 ancestor. This
        // relies on user data 0 of currentGroupNode holding an Integer level.
        while( ( gtn.getLevel() + gtn.getLevelOffset() ) <= ( (Integer) currentEntry.getUserData( 0 ) ).intValue() )
        {
          currentEntry = currentEntry.parent;
        }

        // create PDF stream item
        lastEntry = createObject( 4, currentEntry, true, 4 );
        lastEntry.setUserData( 0, Integer.valueOf( gtn.getLevel() + gtn.getLevelOffset() ) ); // level
        // fromPage is 1-based. The index is clamped to the exported pages, 0 to size-1.
        int pageNumber = gtn.fromPage - 1;
        if(pageNumber>=groupRoot.children.size())
        {
          // limit to the last exported page
          pageNumber = groupRoot.children.size() - 1;
        }
        if(pageNumber < 0)
        {
          pageNumber = 0;
        }
        lastEntry.setUserData( 1, (PdfStream)groupRoot.elementAt( pageNumber ) ); // page
        // Adds 9 before dividing by 20. Example: fromPosition 1431 gives 72.
        lastEntry.setUserData( 2, Integer.valueOf( toPdfX((gtn.fromPosition+9)/20) ) ); // top vertical offset
        lastEntry.setUserData( 3, gtn.getValue() ); // bookmark text

        // Without a parent stream the new entry is created but not attached.
        if(currentEntry!=null)
        {
          currentEntry.addElement( lastEntry );
        }
      }
      else
      {
        if( BaseUtils.isDebug() )
        {
          BaseUtils.debug( "group tree: node page=" + (gtn.fromPage-1) );
        }
      }
    }
  }

  @Override
  protected void savePreviousFlags( RenderBand sec , int clientResX ) {
    // Pending drawing is flushed before the flags of the new section are saved.
    applyPendingState();
    super.savePreviousFlags(sec, clientResX);
    saveFlags();
    sectionStarted = false;

    // draw background
    int c = sec.getBackColor( this );
    int a = ColorUtil.getAlpha( c );
    if( a != 0 )
    {
      backgroundPath = new ContentBlock(3, true, null);
      // The section background keeps its own fill color cache in savedLineWidth. The fields are
      // swapped around the call so the element fill cache stays as it was.
      int savedFillColor = this.fillColor;
      this.fillColor = this.savedLineWidth;
      flagPendingFill( backgroundPath.content, a, c & 0xffffff );
      this.savedLineWidth = this.fillColor;
      this.fillColor = savedFillColor;
    }
  }

  @Override
  protected void renderPartLayout(RenderBand sec, int width, int height) {
    final Section formatSec = sec.getSection();
    if( backgroundPath != null )
    {
      // The background box is drawn once with the laid-out section size, then dropped.
      drawBackgroundBox( backgroundPath, formatSec.x, formatSec.y, width, height );
      backgroundPath = null;
    }
  }

    @Override
    protected void onPartLaidOut(RenderBand sec, int width) {

    }

    @Override
    protected void recordRowIndex( Section formatSec )
    {
      super.recordRowIndex( formatSec );
      sectionStarted = true;
    }


  private transient boolean sectionStarted;

  /** current line style */
  private int fillCache = -1;
  /** current line width */
  private int fillAlpha = -1;
  private ContentBlock backgroundPath;

  private ContentBlock contentStream2;

  private BinaryWriter clipBuffer = new BinaryWriter();

  /**
   * Reset by closeStackLevels and dropped by clearStateStack, so the next beginState starts from
   * defaults.
   */
  private GraphicsState graphicsState;

  /**
   * Captures the draw attributes on every push and reapplies them on every pop.
   */
  private GraphicsState drawState;

  /**
   * All stack counters are kept only by the main renderer. Every accessor on a subrenderer
   * forwards to it, so nested renderers share one depth.
   */
  private int stackLevel;

  private int savedStackLevel;

  private int markedStackLevel;

  private transient PdfStream          resourceStream;

  private PdfStream contentStream;

  private PdfStream savedContentStream;

  private PdfStream savedCurrentStream;

  private PdfStream currentStream;

  private PdfStream shadingStream;

  private PdfStream patternStream;

  // only needed for encryption.
  private String           ownerPassword;

  private PdfEncryption    encryptor;

  /**
   * Adds a shading or pattern stream to the corresponding resource stream.
   *
   * @param pStream
   *            the stream to add
   */
  private void addPattern2( PdfStream pStream )
  {
    // The shading and pattern collections exist only on the main renderer.
    if( !isMainRenderer() ) {
      throw new RuntimeException( "invalid state: subrenderer is not allowed here" );
    }
    // Types 28 and 27 share the shading stream and type 29 goes to the pattern stream. Both
    // streams are created on first use and filled through addUnique.
    if( pStream.objectType == 28 || pStream.objectType == 27 ) {
      if( shadingStream == null ) {
        shadingStream = createObject( 28, contentStream, true, 0 );
      }
      shadingStream.addUnique( pStream );
    } else if( pStream.objectType == 29 ) {
      if( patternStream == null ) {
        patternStream = createObject( 27, contentStream, true, 0 );
      }
      patternStream.addUnique( pStream );
    } else {
      throw new RuntimeException( "Unknown pattern type" );
    }
  }

  /**
   * This function should be called before the drawing of the resources starts.
   * It creates a new sub stream for the given stream and makes it the current content stream together with a
   * new resource stream. The previous streams are kept until {@link #endSubStream()} is called.
   *
   * @param pStream
   *            the current stream
   * @return the header of the new sub stream
   */
  byte[] beginSubStream( PdfStream pStream )
  {
    if( !isMainRenderer() ) {
      return ( ( PdfFormatContext ) getMainRenderer() ).beginSubStream( pStream );
    }

    // Only the dictionary opening is written now. endSubStream writes the resources into it
    // and closes it.
    PdfStream subStream = createObject( 6, pStream, false, 0 );
    subStream.buffer.write( DICT_OPEN );

    PdfStream resStream = createObject( 9, contentStream, true, 0 );

    // Only one level is saved. A second beginSubStream before endSubStream overwrites the
    // saved streams, and the outer ones are lost.
    savedContentStream = contentStream;
    savedCurrentStream = currentStream;
    contentStream = subStream;
    currentStream = resStream;
    return subStream.objectHeader;

  }

  /**
   * This function must be called when the resources have been created and the sub stream will be closed.
   * It writes the resources of the sub stream and restores the previous streams.
   *
   * @see #beginSubStream(PdfStream)
   */
  void endSubStream()
  {
    if( !isMainRenderer() ) {
      ( ( PdfFormatContext ) getMainRenderer() ).endSubStream();
      return;
    }
    // currentStream here is the resource stream created in beginSubStream, so its reference
    // and the closing of the dictionary land in the sub stream.
    closeResources( contentStream, null, null, currentStream, null, null, null );
    contentStream = savedContentStream;
    savedContentStream = null;
    currentStream = savedCurrentStream;
    savedCurrentStream = null;

  }

  /**
   * Writes the resources dictionary to the stream.
   *
   * <b>attention: in difference to the function below it uses direct objects where the streams are direct objects</b>
   *
   * @param pMain
   *            the main stream whose stream contains references to the subobjects
   * @param pResourceStream
   *            the resource dictionary
   * @param pFontStream
   *            the font resources subdictionary
   * @param pXObjectStream
   *            the image resources subdictionary
   * @param pPatternStream
   *            the pattern resources subdictionary
   * @param pShadingPattern
   *            the shading pattern subdictionary
   * @param pExtGState
   *            the extended graphics state subdictionary
   */
  static void closeResourcesCompact( PdfStream pMain, PdfStream pResourceStream, PdfStream pFontStream,
                         PdfStream pXObjectStream, PdfStream pPatternStream, PdfStream pShadingPattern,
                         PdfStream pExtGState )
  {
    if( pMain == null ) return;

    BinaryWriter mainContent = pMain.buffer;
    if( pResourceStream != null ) {
      mainContent.write( PROCSET_START );
      BinaryWriter procSetContent = pResourceStream.buffer;
      // A direct resource object is written inline in the main dictionary instead of as a
      // reference.
      if( !pResourceStream.isDirectObject() ) {
        mainContent.writeNumber( pResourceStream.objectNumber );
        mainContent.write( REF_END );
      } else {
        procSetContent = mainContent;
      }
      // The closed flag makes each body be written at most once, even if the method runs
      // again for the same streams.
      if( !pResourceStream.closed ) {
        procSetContent.write( PROCSET_PDF );
        procSetContent.write( TEXT_PROC );
        procSetContent.write( IMAGE_C_KEY );
        procSetContent.write( ']' );
        procSetContent.write( ' ' );
      }
    }
    if( pFontStream != null ) {
      ObjectList fontKeysList = pFontStream.children;
      if( !pFontStream.closed ) {
        BinaryWriter fontContent = pFontStream.buffer;
        if( fontKeysList != null && fontKeysList.size() > 0 ) {
          mainContent.write( FONT_KEY );
          if( !pFontStream.isDirectObject() ) {
            mainContent.writeNumber( pFontStream.objectNumber );
            mainContent.write( REF_END );
          }
          fontContent.write( DICT_OPEN );

          for( int i = 0; i < fontKeysList.size(); i++ ) {
            DrawState currentEntry = ( DrawState ) fontKeysList.elementAt( i );
            byte[] fontName = ( byte[] ) currentEntry.getUserData( 0 );
            fontContent.write( 32 );
            fontContent.write( fontName );
            fontContent.write( 32 );
            fontContent.writeNumber( currentEntry.objectNumber );
            fontContent.write( REF_END );
          }
          if( pFontStream.isDirectObject() ) {
            fontContent.write( DICT_END );
            fontContent.appendTo( mainContent );
          } else {
            fontContent.write( DICT_END_ENDOBJ );
          }
        } else {
          // An empty indirect font object is still terminated because it already exists
          // as an object. The direct form gets an empty dictionary instead.
          if( !pFontStream.isDirectObject() ) {
            writePageEnd( fontContent );
            fontContent.write( ENDOBJ );
          } else {
            fontContent.write(EMPTY_DICT);
          }
        }
        // In both forms the font buffer ends up appended to the main buffer.
        if( !pFontStream.isDirectObject() ) {
          fontContent.appendTo( mainContent );
        }
        pFontStream.closed = true;
      }
    }
    if( pXObjectStream != null && !pXObjectStream.closed ) {
      if( pXObjectStream.children != null && pXObjectStream.children.size() > 0 ) {
        mainContent.write( XOBJECT_KEY );
        BinaryWriter xContent = pXObjectStream.buffer;
        if( !pXObjectStream.isDirectObject() ) {
          mainContent.writeNumber( pXObjectStream.objectNumber );
          mainContent.write( REF_END );
        } else {
          xContent = mainContent;
        }
        xContent.write( DICT_OPEN );
        ObjectList xObjectList = pXObjectStream.children;
        for( int i = 0; i < xObjectList.size(); i++ ) {
          PdfStream currentStream = ( PdfStream ) xObjectList.elementAt( i );
          xContent.write( 32 );
          xContent.write( ( byte[] ) currentStream.getUserData( 0 ) );
          xContent.write( 32 );
          xContent.writeNumber( currentStream.objectNumber );
          xContent.write( REF_END );
        }
        if( pXObjectStream.isDirectObject() ) {
          xContent.write( DICT_END );
        } else {
          xContent.write( DICT_END_ENDOBJ );
        }
      } else {
        // An empty XObject object is still terminated, but no /XObject key is added to the
        // main dictionary.
        writePageEnd( pXObjectStream.buffer );
        pXObjectStream.write( ENDOBJ );
      }
      pXObjectStream.closed = true;
    }
    // Pattern and shading entries are always written as references, even in the compact form.
    // When empty, nothing is written and the stream is only marked closed.
    if( pPatternStream != null && !pPatternStream.closed  ) {
      if( pPatternStream.children != null && pPatternStream.children.size() > 0 ) {
        mainContent.write( BaseUtils.getBytes( " /Pattern " ) );
        mainContent.writeNumber( pPatternStream.objectNumber );
        mainContent.write( REF_END );
        BinaryWriter xContent = pPatternStream.buffer;
        xContent.write( DICT_OPEN );

        ObjectList patternList = pPatternStream.children;
        for( int i = 0; i < patternList.size(); i++ ) {
          PdfStream currentStream = ( PdfStream ) patternList.elementAt( i );
          xContent.write( 32 );
          xContent.write( ( byte[] ) currentStream.getUserData( 0 ) );
          xContent.write( 32 );
          xContent.writeNumber( currentStream.objectNumber );
          xContent.write( REF_END );
        }
        xContent.write( DICT_END_ENDOBJ );
      }
      pPatternStream.closed = true;
    }
    if( pShadingPattern != null && !pShadingPattern.closed ) {
      if( pShadingPattern.children != null && pShadingPattern.children.size() > 0 ) {
        mainContent.write( BaseUtils.getBytes( " /Shading " ) );
        mainContent.writeNumber( pShadingPattern.objectNumber );
        mainContent.write( REF_END );
        BinaryWriter xContent = pShadingPattern.buffer;
        xContent.write( DICT_OPEN );

        ObjectList patternList = pShadingPattern.children;
        for( int i = 0; i < patternList.size(); i++ ) {
          PdfStream currentStream = ( PdfStream ) patternList.elementAt( i );
          xContent.write( 32 );
          xContent.write( ( byte[] ) currentStream.getUserData( 0 ) );
          xContent.write( 32 );
          xContent.writeNumber( currentStream.objectNumber );
          xContent.write( REF_END );
        }
        xContent.write( DICT_END_ENDOBJ );
      }
      pShadingPattern.closed = true;
    }
    if( pExtGState != null && !pExtGState.closed ) {
      if( pExtGState.children != null && pExtGState.children.size() > 0 ) {
        mainContent.write( EXTGSTATE_KEY );
        mainContent.writeNumber( pExtGState.objectNumber );
        mainContent.write( REF_END );
        BinaryWriter gsContent = pExtGState.buffer;
        gsContent.write( DICT_OPEN_SPACED );
        ObjectList imageList = pExtGState.children;
        for( int i = 0; i < imageList.size(); i++ ) {
          PdfStream currentStream = ( PdfStream ) imageList.elementAt( i );
          gsContent.write( ( byte[] ) currentStream.getUserData( 0 ) );
          gsContent.write( 32 );
          gsContent.writeNumber( currentStream.objectNumber );
          gsContent.write( REF_END );
        }
        gsContent.write( DICT_END_ENDOBJ );
      } else {
        writePageEnd( pExtGState.buffer );
        pExtGState.write( ENDOBJ );
      }
      pExtGState.closed = true;
    }
    // The procset array is terminated last, after all other subdictionaries.
    if( pResourceStream != null && !pResourceStream.closed ) {

      pResourceStream.buffer.write( ARRAY_END_ENDOBJ );

      pResourceStream.closed = true;
    }
    if( !pMain.closed ) {
      // Only an indirect main object gets endobj. A direct one ends with just the dictionary
      // close.
      if( !pMain.isDirectObject() ) {
        mainContent.write( DICT_END_ENDOBJ );
      } else {
        mainContent.write(DICT_END);
      }
    }
    pMain.closed = true;
  }

  /**
   * Writes the resources dictionary to the stream.
   *
   * @param pMain the main stream whose stream contains references to the subobjects
   * @param pResourceStream the resource dictionary
   * @param pFontStream the font resources subdictionary
   * @param pXObjectStream the image resources subdictionary
   * @param pPatternStream the pattern resources subdictionary
   * @param pShadingPattern the shading pattern subdictionary
   * @param pExtGState the extended graphics state subdictionary
   */
  static void closeResources( PdfStream pMain, PdfStream pResourceStream, PdfStream pFontStream,
                     PdfStream pXObjectStream, PdfStream pPatternStream,
                     PdfStream pShadingPattern,
                     PdfStream pExtGState )
  {
    // Same order as closeResourcesCompact, but every subdictionary is an indirect object
    // referenced from the main dictionary.
    if( pMain == null ) return;

    BinaryWriter mainContent = pMain.buffer;
    if( pResourceStream != null ) {
      mainContent.write( PROCSET_START );
      mainContent.writeNumber( pResourceStream.objectNumber );
      mainContent.write( REF_END );
      if( !pResourceStream.closed ) {
        pResourceStream.buffer.write( PROCSET_PDF );
        pResourceStream.buffer.write( TEXT_PROC );
      }
    }
    if( pFontStream != null ) {
      ObjectList fontKeysList = pFontStream.children;
      if( !pFontStream.closed ) {
        BinaryWriter fontContent = pFontStream.buffer;
        if( fontKeysList != null && fontKeysList.size() > 0 ) {
          mainContent.write( FONT_KEY );
          mainContent.writeNumber( pFontStream.objectNumber );
          mainContent.write( REF_END );
          fontContent.write( DICT_OPEN );

          for( int i = 0; i < fontKeysList.size(); i++ ) {
            DrawState currentEntry = ( DrawState ) fontKeysList.elementAt( i );
            byte[] fontName = ( byte[] ) currentEntry.getUserData( 0 );
            fontContent.write( 32 );
            fontContent.write( fontName );
            fontContent.write( 32 );
            fontContent.writeNumber( currentEntry.objectNumber );
            fontContent.write( REF_END );
          }
          fontContent.write( DICT_END_ENDOBJ );
        } else {
          writePageEnd( fontContent );
          fontContent.write( ENDOBJ );
        }
        pFontStream.closed = true;
      }
    }
    if( pXObjectStream != null && !pXObjectStream.closed ) {
      if( pXObjectStream.children != null && pXObjectStream.children.size() > 0 ) {
        mainContent.write( XOBJECT_KEY );
        mainContent.writeNumber( pXObjectStream.objectNumber );
        mainContent.write( REF_END );
        BinaryWriter xContent = pXObjectStream.buffer;
        xContent.write( DICT_OPEN );

        ObjectList xObjectList = pXObjectStream.children;
        for( int i = 0; i < xObjectList.size(); i++ ) {
          PdfStream currentStream = ( PdfStream ) xObjectList.elementAt( i );
          xContent.write( 32 );
          xContent.write( ( byte[] ) currentStream.getUserData( 0 ) );
          xContent.write( 32 );
          xContent.writeNumber( currentStream.objectNumber );
          xContent.write( REF_END );
        }
        xContent.write( DICT_END_ENDOBJ );
      } else {
        writePageEnd( pXObjectStream.buffer );
        pXObjectStream.write( ENDOBJ );
      }
      pXObjectStream.closed = true;
    }
    if( pPatternStream != null && !pPatternStream.closed  ) {
      if( pPatternStream.children != null && pPatternStream.children.size() > 0 ) {
        mainContent.write( BaseUtils.getBytes( " /Pattern " ) );
        mainContent.writeNumber( pPatternStream.objectNumber );
        mainContent.write( REF_END );
        BinaryWriter xContent = pPatternStream.buffer;
        xContent.write( DICT_OPEN );

        ObjectList patternList = pPatternStream.children;
        for( int i = 0; i < patternList.size(); i++ ) {
          PdfStream currentStream = ( PdfStream ) patternList.elementAt( i );
          xContent.write( 32 );
          xContent.write( ( byte[] ) currentStream.getUserData( 0 ) );
          xContent.write( 32 );
          xContent.writeNumber( currentStream.objectNumber );
          xContent.write( REF_END );
        }
        xContent.write( DICT_END_ENDOBJ );
      }
      pPatternStream.closed = true;
    }
    if( pShadingPattern != null && !pShadingPattern.closed ) {
      if( pShadingPattern.children != null && pShadingPattern.children.size() > 0 ) {
        mainContent.write( BaseUtils.getBytes( " /Shading " ) );
        mainContent.writeNumber( pShadingPattern.objectNumber );
        mainContent.write( REF_END );
        BinaryWriter xContent = pShadingPattern.buffer;
        xContent.write( DICT_OPEN );

        ObjectList patternList = pShadingPattern.children;
        for( int i = 0; i < patternList.size(); i++ ) {
          PdfStream currentStream = ( PdfStream ) patternList.elementAt( i );
          xContent.write( 32 );
          xContent.write( ( byte[] ) currentStream.getUserData( 0 ) );
          xContent.write( 32 );
          xContent.writeNumber( currentStream.objectNumber );
          xContent.write( REF_END );
        }
        xContent.write( DICT_END_ENDOBJ );
      }
      pShadingPattern.closed = true;
    }
    if( pExtGState != null && !pExtGState.closed ) {
      if( pExtGState.children != null && pExtGState.children.size() > 0 ) {
        mainContent.write( EXTGSTATE_KEY );
        mainContent.writeNumber( pExtGState.objectNumber );
        mainContent.write( REF_END );
        BinaryWriter gsContent = pExtGState.buffer;
        gsContent.write( DICT_OPEN_SPACED );
        ObjectList imageList = pExtGState.children;
        for( int i = 0; i < imageList.size(); i++ ) {
          PdfStream currentStream = ( PdfStream ) imageList.elementAt( i );
          gsContent.write( ( byte[] ) currentStream.getUserData( 0 ) );
          gsContent.write( 32 );
          gsContent.writeNumber( currentStream.objectNumber );
          gsContent.write( REF_END );
        }
        gsContent.write( DICT_END_ENDOBJ );
      } else {
        writePageEnd( pExtGState.buffer );
        pExtGState.write( ENDOBJ );
      }
      pExtGState.closed = true;
    }
    if( pResourceStream != null && !pResourceStream.closed ) {

      pResourceStream.buffer.write( ARRAY_END_ENDOBJ );

      pResourceStream.closed = true;
    }
    if( !pMain.closed ) {
      mainContent.write( DICT_END_ENDOBJ );
    }
    pMain.closed = true;
  }

  @Override
  protected void drawBean( JavaBean element )
  {
    // The bean is drawn inside its own saved state, and the whole stack is unwound afterwards
    // so its changes do not leak into later drawing.
    BinaryWriter beanContent = beginStream( 7 );
    beginState( beanContent );
    super.drawBean( element );
    clearStateStack();
  }

  @Override
  protected Graphics2D createGraphics()
  {
    return new PdfGraphics( this );
  }

  @Override
  public Graphics2D createGraphics( Element box, int oHeight )
  {
    int oWidth = box.getWidth();
    Graphics2D g2d = createGraphics();
    if( g2d instanceof PdfGraphics ) {
      PdfGraphics pdfGraphics = ( PdfGraphics ) g2d;
      int rotate = 0;
      if( box instanceof TextProperties ) {
        rotate = ( ( TextProperties ) box ).getTextRotation();
      }

      // Any odd multiple of 90 degrees swaps width and height so the clip matches the
      // rotated box.
      if( rotate % 180 != 0 ) {
        int tmp = oWidth;
        oWidth = oHeight;
        oHeight = tmp;
      }
      // positions and sizes are given in twips; 15 twips make one drawing unit
      AffineTransform transform = AffineTransform.getTranslateInstance(
        (box.x+currentX+subreportOffsetX)/15.0d,(box.y+currentY+subreportOffsetY)/15.0d);
      // The clip size uses integer division and drops partial units, while the translation
      // keeps fractions. For example, a width of 1507 twips gives a 100-unit clip, but x =
      // 1510 translates by 100.67.
      Shape clip = transform.createTransformedShape(new Rectangle(0, 0, oWidth/15, oHeight/15));
      pdfGraphics.transform(transform);
      pdfGraphics.setUserClip(clip);

      return pdfGraphics;
    }
    // Reached only if createGraphics() is overridden to return another type.
    return null;
  }

  /**
   * Getting a byte array from a packed int array for PDF Image
   *
   * @param width
   * @param height
   * @param imgData
   * @param colorModel
   *            ColorModel of image data
   * @param result
   *            receives the RGB bytes of all pixels
   * @param alphaSupports
   *            if false the alpha values are collected in the returned array
   * @return Alpha Channel byte[]
   */
  static byte[] extractRgbAndAlpha( int width, int height, int[] imgData,
    ColorModel colorModel, byte[] result, final boolean alphaSupports )
  {
    boolean validAlpha = false;
    byte[] alphaChannel = null;
    int transparency = colorModel.getTransparency();
    // A model reporting OPAQUE is treated as having no alpha even if hasAlpha() is true, and
    // no alpha values are read.
    boolean hasAlpha = colorModel.hasAlpha() && transparency != Transparency.OPAQUE;
    if( hasAlpha && !alphaSupports ) {
      alphaChannel = new byte[width * height];
    }
    boolean hasAlphaData = false;
    int num = 0;
    // Each pixel writes three bytes into result, so result must hold at least 3 *
    // imgData.length bytes. alphaChannel uses the same index, so imgData.length must not
    // exceed width * height.
    for( int elem = 0; elem < imgData.length; elem++ ) {
      if( hasAlpha ) {
        // The alpha is cast to a signed byte, so an opaque pixel (255) reads as -1. Any
        // other value means the image has real transparency.
        byte alphaComponent = ( byte ) ( colorModel.getAlpha( imgData[elem] ) & 0xff );
        if( !alphaSupports ) {
          alphaChannel[elem] = alphaComponent;
        }

        if( !hasAlphaData && alphaComponent != -1 ) {
          hasAlphaData = true;
        }

        // a fully transparent black pixel becomes white
        if( alphaComponent == 0 && ( imgData[elem] & 0xFFFFFF ) == 0 ) {
          // The change is made in the caller's imgData array, not in a copy.
          imgData[elem] = 0xFFFFFFFF;
        }
      }
      result[num++] = ( byte ) ( imgData[elem] >> 16 & 0xff ); // RED
      result[num++] = ( byte ) ( imgData[elem] >> 8 & 0xff );  // GREEN
      result[num++] = ( byte ) ( imgData[elem] & 0xff );       // BLUE
    }
    // An alpha channel in which every pixel is 255 is dropped. Callers get null for opaque
    // images, and always get null when alphaSupports is true.
    if( !hasAlphaData ) {
      alphaChannel = null;
    }
    return alphaChannel;
  }

  /**
   * @return the current level of the graphics state stack
   */
  private int getClipDepth() {
    if( !isMainRenderer() ) {
      return ( ( PdfFormatContext ) getMainRenderer() ).getClipDepth();
    }
    return stackLevel;
  }

  private  void restoreDepth( int aVal ) {
    if( !isMainRenderer() ) {
      ( ( PdfFormatContext ) getMainRenderer() ).restoreDepth( aVal );
    } else {
      stackLevel = aVal;
    }
  }

  private void saveStackLevel() {
    if( !isMainRenderer() ) {
      ( ( PdfFormatContext ) getMainRenderer() ).saveStackLevel();
    } else {
      savedStackLevel = getClipDepth();
    }
  }

  private void restoreStackLevel( BinaryWriter bwTarget ) {
    if( !isMainRenderer() ) {
      ((PdfFormatContext) getMainRenderer()).restoreStackLevel( bwTarget );
    } else {
      // level has raised since the state was saved
      if( stackLevel > savedStackLevel ) {
        // Pops down to the depth recorded by saveStackLevel. A current level at or below
        // it is left as it is.
        while( stackLevel > savedStackLevel ) {
          popGraphicsState( bwTarget );
          decrementStackLevel();
        }
        // After the pops the mark may lie above the stack. Clamping it keeps
        // closeStackLevels from popping states that no longer exist.
        clampMarkedLevel();
      }
    }
  }

  private  void incrementStackLevel()
  {
    if( !isMainRenderer() ) {
      ( ( PdfFormatContext ) getMainRenderer() ).incrementStackLevel();
    } else {
      stackLevel++;
    }
  }

  /**
   * @return false if the level has dropped below zero
   */
  private boolean decrementStackLevel() {
    if( !isMainRenderer() ) {
      return ( ( PdfFormatContext ) getMainRenderer() ).decrementStackLevel();
    }

    // The counter is decremented even when it goes negative, and the caller gets false in that
    // case.
    if( --stackLevel >= 0 ) {
      checkStackLevel( "after decrementStackLevel" );
      return true;
    }

    checkStackLevel( "after decrementStackLevel" );
    return false;
  }

  /**
   * Returns the level at which the stack is stored.
   * @return the currently marked state
   */
  private int getMarkedStackLevel()
  {
    if( !isMainRenderer() ) {
      return ( ( PdfFormatContext ) getMainRenderer() ).getMarkedStackLevel();
    }

    return markedStackLevel;
  }

  /**
   * Marks the current state for a later restore.
   */
  void markStackLevel()
  {
    if( !isMainRenderer() ) {
      ( ( PdfFormatContext ) getMainRenderer() ).markStackLevel();
      return;
    }

    markedStackLevel = stackLevel;
  }

  /**
   * Lowers the marked level to the current stack level if the stack has shrunk below it.
   */
  private void clampMarkedLevel()
  {
    if( !isMainRenderer() ) {
      ((PdfFormatContext) getMainRenderer()).clampMarkedLevel();
      return;
    }

    if( markedStackLevel > stackLevel ) {
      markedStackLevel = stackLevel;
    }
  }

  /**
   * Restores all states down to the marked level and saves them again.
   *
   * @param bwTarget
   *            the current stream
   * @return true if the stack has been closed
   */
  boolean closeStackLevels( BinaryWriter bwTarget ) {
    int level = getClipDepth();
    int marked = getMarkedStackLevel();
    // Nothing is cycled until a state has been begun, because beginState leaves both level and
    // mark at 1 or above.
    if( level > 0 && marked > 0 ) {
      int pos = level;
      // Pops level - marked + 1 states and then pushes the same number back. For example,
      // level 3 with mark 1 pops three and pushes three. The stack level counter is never
      // changed here.
      while( pos >= marked ) {
        popGraphicsState( bwTarget ); // Q
        --pos;
      }
      pos = level;
      while( pos >= marked ) {
        pushGraphicsState(bwTarget);
        --pos;
      }

      if( level >= marked ) {
        graphicsState.resetState(); // set defaults
        return true;
      }
    }
    return false;
  }

  private void clearStateStack() {
    // Returns early so no stream is opened when nothing was pushed.
    if( getClipDepth() == 0 ) {
      return;
    }
    BinaryWriter stateContent = beginStream( 7 );
    while( getClipDepth() > 0 ) {
      popGraphicsState( stateContent );
      decrementStackLevel();
    }
    // Dropping the object makes the next beginState create fresh defaults.
    graphicsState = null;
  }

  /**
   * Starts the drawing process by pushing the corresponding command to the resource stream and starts
   * counting the levels of saved states.
   *
   * @param bwResources
   *            the current buffer
   */
  void beginState( BinaryWriter bwResources )
  {
    // The save is written first, then counted, then marked, so the mark equals the new level
    // (1 on the first call).
    pushGraphicsState( bwResources );
    incrementStackLevel();
    markStackLevel();
    ensureStateStack();
  }

  private void ensureStateStack()
  {
    if( graphicsState == null ) {
      graphicsState = new GraphicsState();
    }
  }

  private void ensureDrawState()
  {
    if( drawState == null ) {
      drawState = new GraphicsState();
    }
  }

  void ensureInitialState() {
    // A mark of 0 means no state has been begun yet. Saving one here gives closeStackLevels a
    // level to restore to.
    if( ( getMarkedStackLevel() == 0 ) )
    { // save initial state
      BinaryWriter firstContent = beginStream( 7 );
      beginState( firstContent );

    }
  }

  /**
   * If needed encode buffer contents.
   * @param pdfOut the stream that receives the stream header and data, may be null
   * @param buffer the source buffer.
   * @param objNumber encryption seed
   * @param refcnt encryption seed
   * @param flate selects the stream header to write
   *
   * @return the resulting buffer
   */
  byte[] encodeStream( BinaryWriter pdfOut, BinaryWriter buffer, int objNumber, int refcnt, boolean flate) {
    return encodeBytes( pdfOut, buffer.toByteArray(), buffer.size(), objNumber, refcnt, flate );
  }

  /**
   * If needed encode byte contents.
   * @param pdfOut the stream that receives the stream header and data, may be null
   * @param buffer the source buffer.
   * @param size remaining bytes in the source buffer.
   * @param objNumber encryption seed
   * @param refcnt encryption seed
   * @param flate selects the stream header to write
   *
   * @return the resulting buffer
   */
  byte[] encodeBytes( BinaryWriter pdfOut, byte[] buffer, int size, int objNumber, int refcnt, boolean flate ) {
    if( isSaveStateEnabled() ) {

      if( pdfOut != null ) {
        if( flate ) {
          pdfOut.write( FLATE_STREAM_DICT_START );
        } else {
          pdfOut.write( FLATE_LENGTH_KEY );
        }
      }
      // compress writes into the shared content buffer, which is copied out and reset here.
      // That buffer must hold nothing else while this runs.
      compress( buffer, size );
      buffer = getContentBuffer().toByteArray();
      size = buffer.length;
      getContentBuffer().reset();
    } else {
      if( pdfOut != null ) {
        if( flate ) {
          pdfOut.write( LENGTH_DICT_START );
        } else {
          pdfOut.write( LENGTH_KEY );
        }
      }
    }

    // Encryption runs after compression, and the length written is that of the final bytes.
    if( isEncrypted() ) {
      buffer = encryptor.encryptObject( buffer, size, objNumber, refcnt );
    }

    writeStreamData( pdfOut, buffer );

    return buffer;
  }

  private void writeStreamData( BinaryWriter pdfOut, byte[] data )
  {
    if( pdfOut != null ) {
      pdfOut.writeNumber( data.length );
      pdfOut.write( STREAM_START_SPACED );
      pdfOut.write( data );
      pdfOut.write( STREAM_END_DUP );
    }
  }

  /**
   * Process a string into the PDF supported format.
   * The string will be encrypted when encryption is set.
   *
   * @param value
   *            string
   * @param buffer the buffer to write to
   * @param objNumber encryption seed
   * @param refcnt encryption seed
   */
  void writeProcessedString( byte[] value, BinaryWriter buffer, int objNumber, int refcnt ) {
    // Only the main renderer holds the encryptor. A subrenderer logs an error and writes
    // nothing.
    if( !isMainRenderer() ) {
      BaseUtils.error( "invalid state: process strings in subreport" );
      return;
    }
    if( isEncrypted() ) {
      value = encryptor.encryptObject( value, value.length, objNumber, refcnt );

      // Encrypted strings are written as hex because the cipher output can contain any byte
      // value.
      buffer.write( PdfEncryption.toHexString( value, value.length ) );
    } else {
      writeString( value, buffer );
    }
  }

  private void createResourceStream() {
    // The encryption dictionary object is created only when an encryptor has been set.
    if( encryptor != null ) {
      resourceStream = createObject( 32, null, false, 0 );
      encryptor.writeEncryptDict( resourceStream.buffer );
    }
  }

  /**
   * Compute the pemission flag.
   * The following bits are interpreted at version 1 and 2:
   * <OL>
   * <li>bit: 3=print, 4=modify, 5=copy, 6=annotation, 9=fill in form, 10=extraction
   * <li>bit: 1(ignore), 2(ignore)
   * <li>bit: 12=print quality
   * </ol>
   *
   * @return the pdf flags
   */
  private int computePermissions()
  {
    if( getEngine() == null && BaseUtils.isDebug() ) {
      BaseUtils.debug( "no engine: default permissions will be set" );
      return defaultPermissions();
    }
    boolean copy = true; // bit 5 set copy
    boolean modify = false; // bit 4 modify
    boolean modifyAnnos = false; // bit 6 set annotation
    boolean fillInForm = false; // bit 9 fill in form
    boolean assembly = false; // bit 11
    boolean isPrint = true; // bit 3 print, bit 12 print quality
    try {
      ReportProperties rep = getEngine().getReportProperties();

      // Reading the permissions also sets whether the group tree is exported.
      exportGroupTree = rep.isGroupTreeVisible();

      copy = rep.isClipboardEnabled();
      isPrint = rep.isPrintingEnabled();
      // Restricting copy or print forces encryption, because PDF permission flags are only
      // carried by the encryption dictionary. With both allowed, encryption is switched on
      // only when an owner password is set.
      if( copy && isPrint ) {
        if( ownerPassword != null ) {
          setEncrypted( true );
        }
      } else {
        setEncrypted( true );
      }
    } catch( Throwable th ) {
      BaseUtils.error( "can not read document properties: " + th.getMessage() );
    }
    // High-quality print follows the print setting and accessibility follows the copy setting.
    // Modify, annotation, form and assembly rights are never granted on this path.
    return buildPermissionFlags( isPrint, copy, isPrint, copy, modify, modifyAnnos, fillInForm, assembly );
  }

  private int defaultPermissions() {
    // bit 3, low level output; bit 5 set copy; bit 9 set fillInForm; bit 10 access for disabilities; bit 12 of high
    // level output)
    return buildPermissionFlags( true, true, true, true, false, false, true, false );
  }

  private int buildPermissionFlags( boolean canPrint, boolean canCopy, boolean highQualityPrint, boolean accessibility, boolean canModify, boolean canChangeAnnotations, boolean canFillForms, boolean canAssemble ) {
    // Example for defaultPermissions: 0xfffff0c0 | 0x4 | 0x10 | 0x800 | 0x200 | 0x100 =
    // 0xfffffbd4, which is -1068 as an int.
    int permissions = 0xfffff0c0; // bits 6, 7 and 12 - 31 are always set
    // The shifts count from 0, while the bit list in computePermissions counts from 1, so 1 <<
    // 2 is bit 3 (print).
    if( canPrint ) {
      permissions |= 1 << 2; // print
    }
    if( canCopy ) {
      permissions |= 1 << 4; // copy
    }
    if( highQualityPrint ) {
      permissions |= 1 << 11; // print good
    }
    if( accessibility ) {
      permissions |= 1 << 9; // disability support
    }
    if( canModify ) {
      permissions |= 1 << 3; // modify content
    }
    if( canChangeAnnotations ) {
      permissions |= 1 << 5; // modify annotations
    }
    if( canFillForms ) {
      permissions |= 1 << 8; // fill in forms
    }
    if( canAssemble ) {
      permissions |= 1 << 10; // assembly
    }
    return permissions;
  }

  /**
   * Multiplies two transformation matrices.
   * @param a
   *            first matrix
   * @param b
   *            second matrix
   * @return a new array with the product
   */
  private double[] multiplyMatrix( double[] a, double[] b )
  {
    // Matrices are in the six-element affine form [a b c d e f], and the product applies a
    // first, then b. Example: translate [1 0 0 1 10 20] times scale [2 0 0 2 0 0] gives [2 0 0
    // 2 20 40].
    double[] matrix = new double[6];
    matrix[0] = a[0] * b[0] + a[1] * b[2];
    matrix[1] = a[0] * b[1] + a[1] * b[3];
    matrix[2] = a[2] * b[0] + a[3] * b[2];
    matrix[3] = a[2] * b[1] + a[3] * b[3];
    matrix[4] = a[4] * b[0] + a[5] * b[2] + b[4];
    matrix[5] = a[4] * b[1] + a[5] * b[3] + b[5];
    return matrix;
  }

  /**
   * Calls the <q> operator to save the current graphics state in the stream.
   *
   * @param pdfOut
   *            The stream where to write to
   */
  void pushGraphicsState( BinaryWriter pdfOut )
  {
      // Each push raises the group depth and captures the draw attributes. popGraphicsState
      // undoes both, so pushes and pops must stay paired.
      pdfOut.write( SAVE_GSTATE );
      incrementGroupDepth();

      ensureDrawState();
      drawState.captureState();
  }

  /**
   * Restores the previous graphics state in the stream.
   * In addition the drawing attributes are also restored.
   *
   * @param pdfOut
   *            The stream where to write to
   */
  void popGraphicsState( BinaryWriter pdfOut )
  {
    pdfOut.write( RESTORE_GSTATE );
    decrementGroupDepth();

    ensureDrawState();
    drawState.restoreState();

    // Pops are checked against the stack level, so a pop without a matching push shows up
    // here.
    checkStackLevel("after popState");
  }
}
