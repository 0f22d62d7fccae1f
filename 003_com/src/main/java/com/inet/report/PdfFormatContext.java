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
        buf.write(PdfConstants.STROKE);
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
        buf.write(PdfConstants.STROKE);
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
    int currentLevel;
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
        currentLevel = ( (Integer) lastEntry.getUserData( 0 ) ).intValue();
        // Walks up one parent per level while the new node's level is not deeper than the current
        // one. Example: if the last entry is at level 3 and the new node at level 2, the test 2<=3
        // moves up and 2<=2 moves up again. The node then hangs under the level-1 ancestor. This
        // relies on user data 0 of currentGroupNode holding an Integer level.
        while( ( gtn.getLevel() + gtn.getLevelOffset() ) <= currentLevel-- )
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
}
