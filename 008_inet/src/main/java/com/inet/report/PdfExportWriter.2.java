package com.inet.report;
import com.inet.lib.list.IntObjectMap;
import com.inet.report.util.ColorUtil;
import com.inet.report.util.PdfBuffer;
import java.util.Hashtable;

public class PdfExportWriter extends CrossTab
{
  /**
   * Outlines are built only while this stays true.
   */
  private boolean               compressStreams = true;
  private String                name;
  private boolean               finished;
  private boolean               dirty;
  private int                   lastGraphicsIndex = -1;
  private boolean               closed;
  private PdfBuffer             contentBuffer2 = null;
  private int                   fillColor       = -1;
  private boolean               usingCertificate;
  private FormResourceSection   root;
  private PdfBuffer             sectionBuffer;
  private FormResourceSection   pagesNode;
  private FormResourceSection   groupNode;
  private FormResourceSection   infoNode;
  private PDFElement            currentElement3;
  private transient boolean     encryptionPending;
  private PdfBuffer             contentBuffer = new PdfBuffer();
  private transient Hashtable   htContents;

  /**
   * Last set line style.
   */
  private int                   lastBorderStyle = -1;

  /**
   * Last set line width.
   */
  private int                   charSpacing = -1;

  private IntObjectMap          objectMap;
  private PDFElement            currentElement2;
  private boolean               clipped2;
  /**
   * Scratch corner arrays reused by drawElement and drawRectangle; every call overwrites all four
   * entries.
   */
  private int[]                 clipX = new int[4];
  private int[]                 clipY = new int[4];
  private int[]                 borderCoords = new int[4];
  private PdfBuffer             annotBuffer = new PdfBuffer();

  /**
   * Used to write a line.
   * @param x1 The x begin of the line.
   * @param y1 The y begin of the line.
   * @param x2 The x end of the line.
   * @param y2 The y end of the line.
   * @param line The line element.
   * @param visible True if the element is visible.
   * @return Height.
   * @see com.inet.report.CrossTab#drawLine(int, int, int, int, Line, boolean)
   */
  @Override
  int drawLine( int x1, int y1, int x2, int y2, Line line, boolean visible )
  {
    int height = Math.abs( y2 - y1 );
    
    int color = line.getForeColor( this );
    int transparency = ColorUtil.getTransparency( color );
    int lineStyle = line.getLineStyle();
    // An invisible line still returns its height so that layout advances.
    if( lineStyle == 0 || transparency == 0 )
    {
      return height;
    }
    
    int lineWidth = line.getWidth( this );
    // Width 0 means the default width of 10.
    if( lineWidth == 0 )
    {
      lineWidth = 10;
    }
    
    // make the line exactly vertical or horizontal
    if( Math.abs( x2 - x1 ) < Math.abs( y2 - y1 ) )
    {
      int coord = Math.min( x1, x2 );
      x1 = x2 = coord + lineWidth / 2;
    }
    else
    {
      int coord = Math.min( y1, y2 );
      y1 = y2 = coord + lineWidth / 2;
    }

    // With a non-zero marginMode coordinates are clamped to the paper; otherwise to the printable
    // area, e.g. paper 12000 with margins 1000 and 1000 clamps x to 10000.
    if( marginMode != 0 )
    {
      // clip to the paper size
      if( x1 > ControlList.getPaperWidth() )
        x1 = ControlList.getPaperWidth();
      if( x2 > ControlList.getPaperWidth() )
        x2 = ControlList.getPaperWidth();
      if( y1 > ControlList.getPaperHeight() )
        y1 = ControlList.getPaperHeight();
      if( y2 > ControlList.getPaperHeight() )
        y2 = ControlList.getPaperHeight();
    }
    else
    {
      if( x1 + ControlList.getMarginLeft() > ControlList.getPaperWidth() - ControlList.getMarginRight() )
        x1 = ControlList.getPaperWidth() - ControlList.getMarginLeft() - ControlList.getMarginRight();
      if( x2 + ControlList.getMarginLeft() > ControlList.getPaperWidth() - ControlList.getMarginRight() )
        x2 = ControlList.getPaperWidth() - ControlList.getMarginLeft() - ControlList.getMarginRight();
      if( y1 + ControlList.getMarginTop() > ControlList.getPaperHeight() - ControlList.getMarginBottom() )
        y1 = ControlList.getPaperHeight() - ControlList.getMarginTop() - ControlList.getMarginBottom();
      if( y2 + ControlList.getMarginTop() > ControlList.getPaperHeight() - ControlList.getMarginBottom() )
        y2 = ControlList.getPaperHeight() - ControlList.getMarginTop() - ControlList.getMarginBottom();
    }

    // get absolute coordinates
    x1 = x1 + offsetX + currentX;
    x2 = x2 + offsetX + currentX;
    y1 = y1 + offsetY;
    y2 = y2 + offsetY;

    // Alpha is removed here and passed separately as transparency.
    color &= 0xffffff;

    // applyPaint returns true when it pushed paint state, which popState must undo after drawing.
    boolean paintchanged = applyPaint( transparency, color, false, true );

    // These offsets are added after clamping, so the final coordinates can exceed the bounds
    // checked above.
    x1 += createWatermarkRenderer();
    x2 += createWatermarkRenderer();
    y1 += getTotalPages();
    y2 += getTotalPages();
    int w = drawStyledLine( x1, y1, x2, y2, lineStyle, lineWidth );
    if( paintchanged )
    {
      popState( currentElement3.buffer );
      resetClip();
    }
    // Only the early return uses height; a drawn line returns paddingX plus the styled line
    // height.
    return line.paddingX + w;
  }

  /**
   * Renders a horizontal or vertical line in the given line style.
   *
   * @param x1 The x start position of the styled line.
   * @param y1 The y start position of the styled line.
   * @param x2 The x end position of the styled line.
   * @param y2 The y end position of the styled line.
   * @param style The line style.
   * @param width The width of the line.
   * @return The height of the line.
   */
  private int drawStyledLine( int x1, int y1, int x2, int y2, int style, int width )
  {
    if( this.annotBuffer.size() == 0 && this.contentBuffer.size() != 0  )
    {
      this.contentBuffer.append( this.annotBuffer );
    }

    // Every styled line starts a new element of kind 3 writing into annotBuffer, carrying the
    // pending clip flag.
    this.currentElement3 = new PDFElement( 3, false, hasPendingClip(), this.annotBuffer, true );

    y1 = toPdfY( y1 );
    y2 = toPdfY( y2 );

    if( width == 0 )
    {
      width = 10;
    }

    renderGroupHeaderRange( style, width );

    PdfBuffer buf = this.currentElement3.buffer;
    // A double line is two strokes 2 * width apart: a vertical one moves right in x, a horizontal
    // one moves to a lower PDF y. Width 10 gives an offset of 20.
    if( style == 2 )
    {
      // double line: draw the first line, then move to the second one
      writeSegment( x1, y1, x2, y2, buf );

      if( x1 == x2 )
      {
        x1 = x2 = x1 + 2 * width;
      }
      else
      {
        y1 = y2 = y2 - 2 * width;
      }
    }

    writeSegment( x1, y1, x2, y2, buf );
    // Horizontal lines, double ones included, report height 0.
    return Math.abs( y2-y1 );
  }

  /**
   * Renders a line.
   *
   * @param x1 The x start position of the line.
   * @param y1 The y start position of the line..
   * @param x2 The x end position of the line.
   * @param y2 The y end position of the line.
   * @param buffer The PdfBuffer in which the line drawing is written.
   */
  private void writeSegment( int x1, int y1, int x2, int y2, PdfBuffer buffer )
  {
    // write start point
    writeCoordPair( buffer, x1, y1, true, PdfOperators.moveTo );
    // write end coord
    writeCoordPair( buffer, x2, y2, false, PdfOperators.lineStroke );
  }

  /**
   * Writes the line style to the buffer of the current element.
   *
   * @param lineStyle The line style to use.
   * @param lineWidth The line width to use.
   */
  private void renderGroupHeaderRange( int lineStyle, int lineWidth )
  {
    writeLineStyle( lineStyle, lineWidth, this.currentElement3.buffer );
  }

  /**
   * Writes the line style to the given PdfBuffer.
   *
   * @param lineStyle The line style.
   * @param lineWidth The line width value.
   * @param buffer The PdfBuffer.
   */
  private void writeLineStyle( int lineStyle, int lineWidth, PdfBuffer buffer )
  {
    if( lineStyle == 0 )
      return;

    if( lineWidth == 0 )
      lineWidth = 10;

    boolean pr = hasPendingClip();
    // charSpacing caches the last written line width and lastBorderStyle the last style. A pending
    // clip forces both to be rewritten, and they are then cached as -1, so the next call writes
    // them again as well.
    boolean widthChange = this.charSpacing != lineWidth || pr;
    boolean styleChange = lineStyle != this.lastBorderStyle || pr;
    if( !widthChange && !styleChange )
      return;

    switch( lineStyle )
    {
      case 1 :
        if( styleChange )
          buffer.write( PdfOperators.dashReset );
        break;

      case 2 :
        // after a style 1 line the dash pattern is already reset
        if( styleChange && this.lastBorderStyle != 1 )
          buffer.write( PdfOperators.dashReset );
        break;

      case 3 :
        // The dash pattern depends on the width, so it is rewritten on every width or style
        // change, not only when the style changes.
        writeDashPatternFull( lineWidth, buffer );
        break;

      case 4 :
        writeDashPatternThin( lineWidth, buffer );
        break;

      // Unknown styles return before the caches change and before any width is written.
      default :
        if( BaseUtils.isDebugEnabled() )
        {
          BaseUtils.logDebug( (Object)( "RendererPDF Unknown line style: " + lineStyle ) );
        }
        return;
    }

    // set new linestyle
    if( pr )
    {
      this.lastBorderStyle = -1; // the state is not cached while a clip is pending
    }
    else
    {
      this.lastBorderStyle = lineStyle;
    }

    if( widthChange )
    {
      buffer.writeNumber( lineWidth );
      buffer.write( PdfOperators.lineWidth );

      if( pr )
      {
        this.charSpacing = -1;
      }
      else
      {
        this.charSpacing = lineWidth;
      }
    }
  }

  /**
   * Draw an element to PdfBuffer.
   *
   * @param x1 The x start position of the element.
   * @param y1 The y start position of the element.
   * @param x2 The x end position of the element.
   * @param y2 The y end position of the element.
   * @param element The element which will be drawed.
   * @param visible Flag passed to the summary evaluation.
   * @return Height.
   * @see com.inet.report.CrossTab#drawElement(int, int, int, int, Element, boolean)
   */
  @Override
  int drawElement( int x1, int y1, int x2, int y2, Element element, boolean visible )
  {
    // Summaries are evaluated with the visible flag before drawing and again with false
    // afterwards.
    evaluateSummaryFormulas( visible );
    int headWidth = element.headWidth;
    int headHeight = element.headHeight;

    int lineWidth = element.getWidth( this );
    if( lineWidth == 0 )
      lineWidth = 10;
    boolean isHorizontalOrVertical = false;

    if( x1 == x2 || y1 == y2 )
    {
      // a flat element is drawn as a line centered on its stroke
      if( x1 == x2 )
        x1 = x2 = x1 + lineWidth / 2;
      else
        y1 = y2 = y1 + lineWidth / 2;
      isHorizontalOrVertical = true;
    }

    int height = y2 - y1;
    int left = x1;
    int top = y1 - currentY;
    int bottom = 0;

    int lineStyle;
    if( element instanceof AbstractLineElement )
    {
      lineStyle = ( (AbstractLineElement) element ).getLineStyle();
    }
    else
    {
      lineStyle = element.getLineStyleFor( this );
      if( lineStyle == 0 )
        lineStyle = element.getLineStyleForPaint( this );
    }
    // A flat element without a line style draws nothing and reports height 0.
    if( isHorizontalOrVertical && lineStyle == 0 )
    {
      isPageFull();
      return 0;
    }

    // get absolute position
    x1 = x1 + currentX + offsetX;
    x2 = x2 + currentX + offsetX;
    y1 = y1 + offsetY;
    y2 = y2 + offsetY;
    x1 += this.createWatermarkRenderer();
    x2 += this.createWatermarkRenderer();
    y1 += this.getTotalPages();
    y2 += this.getTotalPages();

    int foreColor = element.getForeColor( this );
    int transparency = ColorUtil.getTransparency( foreColor );
    int foreRgb = foreColor & 0xffffff;

    boolean lineVisible = lineStyle != 0 && transparency != 0;
    // The border depends only on hasBorder and a visible fore colour, not on the line style.
    boolean arrowPainted = element.hasBorder( this ) && transparency != 0;
    boolean paintchanged = false;
    if( lineVisible )
    {
      paintchanged = applyPaint( transparency, foreRgb, paintchanged, true );
    }

    // Flat elements return the height from drawStyledLine instead of the paddings, and skip the
    // fill and border below.
    if( isHorizontalOrVertical )
    {
      // draw styled line, if element is horizontal or vertical
      return drawStyledLine( x1, y1, x2, y2, lineStyle, lineWidth );
    }

    int bottomY = toPdfY( y1 );
    int topY = toPdfY( y2 );
    // After these swaps bottomY is never below topY and leftX never above rightX.
    if( bottomY < topY )
    {
      int tmp = bottomY;
      bottomY = topY;
      topY = tmp;
    }
    int leftX = x1;
    int rightX = x2;
    if( leftX > rightX )
    {
      int tmp = leftX;
      leftX = rightX;
      rightX = tmp;
    }

    int backColor = element.getBackColor( this );
    int backTransparency = ColorUtil.getTransparency( backColor );
    int backRgb = backColor & 0xffffff;
    boolean fillVisible = backTransparency != 0;
    if( !fillVisible && !lineVisible && !arrowPainted )
    {
      isPageFull();
      return element.paddingX + element.paddingY;
    }
    if( fillVisible )
      paintchanged = applyPaint( backTransparency, backRgb, paintchanged, false );
    if( lineVisible )
    {
      this.renderGroupHeaderRange( lineStyle, lineWidth );
    }

    if( headWidth > 0 && headHeight > 0 )
    {
      drawBorderedElement( leftX, bottomY, rightX, topY, headWidth, headHeight, lineStyle, lineWidth, backTransparency, backRgb, transparency, foreRgb, fillVisible, lineVisible, arrowPainted, paintchanged );
      this.isPageFull();
      // drawElementBuffer needs an unfinished element, so a new one is created when the current
      // one is missing or finished.
      if( currentElement3 == null || currentElement3.finished )
      {
        currentElement3 = new PDFElement( 3, null );
      }
      drawElementBuffer( left, top, element.inset, height, element, currentElement3.buffer );
      
      return element.paddingX + element.paddingY;
    }

    // The outline is pulled in by half the stroke width so the stroke stays inside the element;
    // with width 20 each side moves 10 inwards.
    if( lineVisible )
    {
      // keep the stroke inside the element bounds
      bottomY -= lineWidth / 2;
      topY += lineWidth / 2;
      leftX += lineWidth / 2;
      rightX -= lineWidth / 2;
    }

    clipX[0] = leftX;
    clipY[0] = bottomY;
    clipX[1] = rightX;
    clipY[1] = bottomY;
    clipX[2] = rightX;
    clipY[2] = topY;
    clipX[3] = leftX;
    clipY[3] = topY;
    boolean closedPath = true; // true if path is closed.
    int noPoints = 4;
    boolean finish = fillVisible;

    // For a double border the outer rectangle is only stroked.
    if( lineStyle == 2 )
    {
      // for a double border only the inner rectangle is filled
      finish = false;
    }

    if( fillVisible || lineVisible )
    {
      this.writePolygonPath( clipX, clipY, noPoints, closedPath, lineStyle, lineWidth, finish, lineVisible );
      if( lineStyle == 2 )
      {
        // inner rectangle of the double border
        clipX[0] = clipX[3] = leftX + 2 * lineWidth;
        clipY[0] = clipY[1] = bottomY - 2 * lineWidth;
        clipX[1] = clipX[2] = rightX - 2 * lineWidth;
        clipY[2] = clipY[3] = topY + 2 * lineWidth;
        this.writePolygonPath( clipX, clipY, noPoints, closedPath, lineStyle, lineWidth, fillVisible, lineVisible );
      }
    }

    // borderCoords holds left x, right x, bottom y and top y; writeArrowPoints strokes from (left,
    // top) to (right, top) to (right, bottom). Example with lineWidth 20: left = leftX+50, right =
    // rightX+39 (20/8 is 2), bottom = bottomY-50 and top = topY-36 (20/10 is 2).
    if( arrowPainted )
    {
      // half transparent line along the lower and the right edge
      borderCoords[0] = leftX + 60 - lineWidth / 2;
      borderCoords[1] = rightX + 30 + lineWidth / 2 + lineWidth / 8 - 3;
      borderCoords[2] = bottomY - 60 + lineWidth / 2;
      borderCoords[3] = topY - 30 - lineWidth / 2 - lineWidth / 10 + 6;
      paintchanged = drawArrowHead( transparency, foreRgb, paintchanged, borderCoords );
    }
    
    // One pop covers all paint changes made for the stroke, fill and border.
    if( paintchanged )
    {
      popState( currentElement3.buffer );
      resetClip();
    }
    if( currentElement3 == null || currentElement3.finished )
    {
      currentElement3 = new PDFElement( 3, null );
    }
    drawElementBuffer( left, top, element.inset, height, element, currentElement3.buffer );
    flushCurrentElement();

    // evaluate the summary fields and formulas after this element has been drawn
    evaluateSummaryFormulas( false );
    return element.paddingX + element.paddingY;
  }

  /**
   * Draws a half transparent line with width 60 along the given points.
   *
   * @param alpha The alpha value of the color.
   * @param rgb The RGB value of the color.
   * @param paintchanged True if the paint was already changed.
   * @param shape The x and y coordinates of the line.
   * @return True if the color was changed.
   */
  private boolean drawArrowHead( int alpha, int rgb, boolean paintchanged, int[] shape )
  {
    if( this.currentElement3 == null )
    {
      this.currentElement3 = new PDFElement( 3, null );
    }

    PdfBuffer buffer = this.currentElement3.buffer;

    // The border uses half the fore alpha, rounded: 255 gives 128.
    int a = Math.round( alpha * 0.5f );
    int r = rgb;

    // set fill color
    paintchanged = applyPaint( a, r, paintchanged, true );

    // set stroke color
    paintchanged = applyPaint( a, r, paintchanged, false );
    
    // This updates the cached style and width to 1 and 60, so the next styled line compares
    // against those values.
    writeLineStyle( 1, 60, buffer );
    writeArrowPoints( buffer, shape );

    return paintchanged;
  }

  /**
   * Writes the path of the line drawn by drawArrowHead.
   *
   * @param buffer The PdfBuffer.
   * @param shape The x and y coordinates of the line.
   */
  private void writeArrowPoints( PdfBuffer buffer, int[] shape )
  {
    writeCoordPair( buffer, shape[0], shape[3], false, PdfOperators.moveTo );
    writeCoordPair( buffer, shape[1], shape[3], false, PdfOperators.lineTo );
    writeCoordPair( buffer, shape[1], shape[2], false, PdfOperators.lineStroke );
  }

  /**
   * Draws a rectangle with a single line of width 10.
   *
   * @param x1 The x start position.
   * @param y1 The y start position.
   * @param x2 The x end position.
   * @param y2 The y end position.
   * @param lineColor The color of the line.
   * @param fillColor The fill color.
   */
  private void drawRectangle( int x1, int y1, int x2, int y2, int lineColor, int fillColor )
  {
    int offsetLeft = createWatermarkRenderer() + offsetX + currentX;
    // Unlike drawLine, currentY is included in the vertical offset.
    int offsetTop = getTotalPages() + offsetY + currentY;
    int left = x1 + offsetLeft;
    int right = x2 + offsetLeft;
    int top = y1 + offsetTop;
    int bottom = y2 + offsetTop;
    int pdfTop = toPdfY( top );
    int pdfBottom = toPdfY( bottom );
    clipX[0] = left;
    clipY[0] = pdfTop;
    clipX[1] = right;
    clipY[1] = pdfTop;
    clipX[2] = right;
    clipY[2] = pdfBottom;
    clipX[3] = left;
    clipY[3] = pdfBottom;
    drawPolyline( clipX, clipY, 4, true, lineColor, fillColor, 1, 10 );
  }

  private void drawPolyline( int[] x, int[] y, int count, boolean isClosed, int lineColor, int fillColor, int lineStyle, int lineWidth )
  {
    int filTransPt = ColorUtil.getTransparency( fillColor );
    int linTransPt = ColorUtil.getTransparency( lineColor );
    boolean filledPolygon = filTransPt != 0;
    boolean lineVisible = lineStyle != 0 && linTransPt != 0;
    
    // the fill or the line needs to be visible
    if( !lineVisible && !filledPolygon )
      return;

    // When contentBuffer2 holds data, annotBuffer is appended to it and the new element writes
    // into annotBuffer.
    if( this.contentBuffer2 != null && this.contentBuffer2.size() > 0 )
    {
      this.contentBuffer2.append( this.annotBuffer );
      this.currentElement3 = new PDFElement( 4, this.annotBuffer );
    }
    else
    {
      this.currentElement3 = new PDFElement( 4, null );
    }

    this.renderGroupHeaderRange( lineStyle, lineWidth );
    int fillRgb = fillColor & 0xffffff;
    int lineRgb = lineColor & 0xffffff;
    boolean paintchanged = false;

    // set fill color
    if( filledPolygon )
    {
      paintchanged = applyPaint( filTransPt, fillRgb, paintchanged, false );
    }

    // set stroke color
    if( lineVisible )
      paintchanged = applyPaint( linTransPt, lineRgb, paintchanged, true );

    writePathData( this.currentElement3.buffer, count, x, y, isClosed, filledPolygon, lineVisible );
    if( paintchanged )
    {
      popState( this.currentElement3.buffer );
      resetClip();
    }

    // For style 2 the element stays current instead of being flushed here.
    if( lineStyle != 2 )
    {
      flushCurrentElement();
    }
  }

  private void writePolygonPath( int[] x, int[] y, int count, boolean isClosed, int lineStyle, int lineWidth, boolean filledRectangle, boolean isStroke )
  {
    boolean pr = hasPendingClip();
    // The current element is reused unless it is missing, buffered or a clip is pending, so both
    // rectangles of a double border can share one element.
    if( this.currentElement3 == null || this.currentElement3.isBuffered() || pr )
    {
      // if needed write current pdf object
      flushCurrentElement();
      this.currentElement3 = new PDFElement( 4, false, pr, null, true );
    }
    this.renderGroupHeaderRange( lineStyle, lineWidth );
    writePathData( this.currentElement3.buffer, count, x, y, isClosed, filledRectangle, isStroke );
  }

  /**
   * Draws an elliptical arc as a sequence of Bezier curves.
   *
   * @param startX The x position of the bounding box.
   * @param startY The y position of the bounding box.
   * @param width The width of the bounding box.
   * @param height The height of the bounding box.
   * @param startAngle The start angle in degrees.
   * @param arcAngle The angle of the arc in degrees.
   * @param lineColor The color of the line.
   * @param fillColor The fill color.
   * @param lineStyle The line style.
   * @param lineWidth The line width.
   * @param filledRectangle True to close a filled arc directly instead of through the center.
   */
  private void drawArc( int startX, int startY, int width, int height, int startAngle, int arcAngle, int lineColor, int fillColor, int lineStyle, int lineWidth, boolean filledRectangle )
  {
    int filTransPt = ColorUtil.getTransparency( fillColor );
    int linTransPt = ColorUtil.getTransparency( lineColor );
    boolean r = filTransPt != 0;
    boolean lineVisible = lineStyle != 0 && linTransPt != 0;
    // the fill or the line needs to be visible
    if( !r && !lineVisible )
    {
      return;
    }

    if( this.contentBuffer2 != null && this.contentBuffer2.size() > 0 )
    {
      this.contentBuffer2.append( this.annotBuffer );
      this.currentElement3 = new PDFElement( 5, this.annotBuffer );
    }
    else
    {
      this.currentElement3 = new PDFElement( 5, null );
    }

    this.renderGroupHeaderRange( lineStyle, lineWidth );
    if( !this.closed )
    {
      // While closed is false all box values are divided by 20 with truncation, e.g. 2000 becomes
      // 100 and 2019 also 100.
      startX /= 20;
      startY /= 20;
      width /= 20;
      height /= 20;
    }
    boolean paintchanged = false;
    int fillRgb = fillColor & 0xffffff;
    int lineRgb = lineColor & 0xffffff;

    // set fill color
    if( r )
    {
      paintchanged = applyPaint( filTransPt, fillRgb, paintchanged, false );
    }
    // set stroke color
    if( lineVisible )
    {
      paintchanged = applyPaint( linTransPt, lineRgb, paintchanged, true );
    }

    int a = width / 2;
    int b = height / 2;
    int x0 = startX + a;
    // The centre lies half the height below startY in y, so the box extends towards smaller y from
    // startY.
    int y0 = startY - b;

    // split the arc into Bezier segments of at most 90 degrees each
    int subPartDiv = 1;
    // Halving continues until each Bezier segment spans at most 90 degrees. Example: 360 becomes
    // 180 then 90, giving four segments; afterwards arcAngle holds the angle of one segment.
    while( Math.abs( arcAngle ) > 90 )
    {
      arcAngle /= 2;
      subPartDiv *= 2;
    }

    int[] xList1 = new int[subPartDiv];
    int[] yList1 = new int[subPartDiv];
    int[] xList2 = new int[subPartDiv];
    int[] yList2 = new int[subPartDiv];
    int[] xTList = new int[subPartDiv];
    int[] yTList = new int[subPartDiv];

    double r1 = Math.PI / 180.0;
    double w0 = r1 * startAngle;
    double w1 = r1 * arcAngle;
    double cos = Math.cos( w0 );
    double sin = Math.sin( w0 );

    // x1,y1 startPoint
    int x1 = x0 + (int)( a * cos );
    int y1 = y0 + (int)( b * sin );
    for( int n = 0; n < subPartDiv; n++ )
    {
      double cos2 = Math.cos( w0 + w1 * ( n + 1 ) );
      double sin2 = Math.sin( w0 + w1 * ( n + 1 ) );

      xTList[n] = x0 + (int)( a * cos2 );
      yTList[n] = y0 + (int)( b * sin2 );
      int prevX, prevY;
      if( n == 0 )
      {
        prevX = x1;
        prevY = y1;
      }
      else
      {
        prevX = xTList[n - 1];
        prevY = yTList[n - 1];
      }
      // Each control point lies on the ellipse tangent at a segment end, a third of the segment
      // angle in radians along the derivative (-a sin, b cos).
      xList1[n] = prevX - (int)( a * sin * w1 / 3.0 );
      yList1[n] = prevY + (int)( b * cos * w1 / 3.0 );
      xList2[n] = xTList[n] + (int)( a * sin2 * w1 / 3.0 );
      yList2[n] = yTList[n] - (int)( b * cos2 * w1 / 3.0 );
      // The end angle is carried over, so the next segment's first control point uses the tangent
      // at its own start point.
      cos = cos2;
      sin = sin2;
    }

    // r, the visible fill, becomes filledRectangle, and this method's filledRectangle becomes
    // filledRectangle2.
    writeArcPath( x1, y1, xList1, yList1, xList2, yList2, xTList, yTList, r, filledRectangle, x0, y0 );
    if( paintchanged )
    {
      popState( this.currentElement3.buffer );
      resetClip();
    }
    flushCurrentElement();
  }

  /**
   * Writes the drawing path (m l c) of an arc.
   *
   * @param x1 The first x coord.
   * @param y1 The first y coord.
   * @param xList1 The x coord list of the first control points.
   * @param yList1 The y coord list of the first control points.
   * @param xList2 The x coord list of the second control points.
   * @param yList2 The y coord list of the second control points.
   * @param xTList The x coord list of the end points.
   * @param yTList The y coord list of the end points.
   * @param filledRectangle True if the arc is filled.
   * @param filledRectangle2 True if the filled arc is closed directly instead of through the center.
   * @param x0 The center x coord.
   * @param y0 The center y coord.
   */
  private void writeArcPath( int x1, int y1, int[] xList1, int[] yList1, int[] xList2, int[] yList2, int[] xTList, int[] yTList, boolean filledRectangle, boolean filledRectangle2, int x0, int y0 )
  {
    PdfBuffer buffer = this.currentElement3.buffer;
    // Both branches write the same operator sequence; the second writes plain integers separated
    // by byte 32, an ASCII space.
    if( this.closed )
    {
      writeCoordPair( buffer, x1, y1, false, PdfOperators.moveTo );
      for( int n = 0; n < xList1.length; n++ )
      { // write curve points
        writeCoordPair( buffer, xList1[n], yList1[n], true, null );
        writeCoordPair( buffer, xList2[n], yList2[n], true, null );
        writeCoordPair( buffer, xTList[n], yTList[n], false, PdfOperators.curveTo );
      }

      if( filledRectangle )
      {
        // A direct close fills the chord; otherwise the path runs to the centre first and closes
        // as a pie slice.
        if( filledRectangle2 )
        {
          buffer.write( PdfOperators.fillStrokeB );
        }
        else
        {
          // draw to center point
          writeCoordPair( buffer, x0, y0, false, PdfOperators.lineTo );
          buffer.write( PdfOperators.closeFillStroke );
        }
      }
      else
      {
        // Without a fill the arc is only stroked and its path stays open.
        buffer.write( PdfOperators.stroke );
      }
    }
    else
    {
      buffer.writeInt( x1 );
      buffer.write( 32 );
      buffer.writeInt( y1 );
      buffer.write( PdfOperators.moveTo );
      for( int n = 0; n < xList1.length; n++ )
      { // write curve points
        buffer.writeInt( xList1[n] );
        buffer.write( 32 );
        buffer.writeInt( yList1[n] );
        buffer.write( 32 );
        buffer.writeInt( xList2[n] );
        buffer.write( 32 );
        buffer.writeInt( yList2[n] );
        buffer.write( 32 );
        buffer.writeInt( xTList[n] );
        buffer.write( 32 );
        buffer.writeInt( yTList[n] );
        buffer.write( PdfOperators.curveTo );
      }
      if( filledRectangle )
      {
        if( filledRectangle2 )
        {
          buffer.write( PdfOperators.fillStrokeB );
        }
        else
        {
          // draw to center point
          buffer.writeInt( x0 );
          buffer.write( 32 );
          buffer.writeInt( y0 );
          buffer.write( PdfOperators.lineTo );
          buffer.write( PdfOperators.closeFillStroke );
        }
      }
      else
      {
        buffer.write( PdfOperators.stroke );
      }
    }
  }

  /**
   * Sets the fill paint for a section background.
   *
   * @param buffer The PdfBuffer.
   * @param transparency alpha value of the color.
   * @param rgb RGB value of the color.
   */
  private void writeBorderPath( PdfBuffer buffer, int transparency, int rgb )
  {
    boolean paintchanged = false;
    // clipped2 records whether paint state was pushed, so that writeRectangle pops it exactly once
    // after the fill.
    this.clipped2 = applyPaintTo( transparency, rgb, paintchanged, false, buffer );
  }

  /**
   * Fills a rectangle into the buffer of the given element.
   *
   * @param el The element to write to.
   * @param x X offset.
   * @param y Y offset.
   * @param width Width.
   * @param height Height.
   */
  private void writeRectangle( PDFElement el, int x, int y, int width, int height )
  {
    PdfBuffer buffer = el.buffer;

    // y0 lies height below y in PDF coordinates, so the rectangle extends downward from y.
    y = toPdfY( y + getTotalPages() + offsetY );
    int y0 = y - height;

    x += createWatermarkRenderer() + offsetX;
    int x0 = x + width;

    buffer.writeNumber( x );
    buffer.write( 32 );
    buffer.writeNumber( y );
    buffer.write( 32 );
    buffer.write( PdfOperators.moveTo );
    buffer.writeNumber( x0 );
    buffer.write( 32 );
    buffer.writeNumber( y );
    buffer.write( PdfOperators.lineTo );
    buffer.writeNumber( x0 );
    buffer.write( 32 );
    buffer.writeNumber( y0 );
    buffer.write( PdfOperators.lineTo );
    buffer.writeNumber( x );
    buffer.write( 32 );
    buffer.writeNumber( y0 );
    buffer.write( PdfOperators.lineTo );
    buffer.write( PdfOperators.closeFillH );

    if( this.clipped2 )
    {
      popState( buffer );
      resetClip();
      // Reset so the state is popped only once.
      this.clipped2 = false;
    }
  }

  /**
   * Writes the transformation matrix for a rotation by 90, 180 or 270 degrees.
   * Other rotations write nothing.
   *
   * @param buffer The PdfBuffer.
   * @param rotation The rotation in degrees.
   * @param x The x position.
   * @param y The y position.
   * @param width The width.
   * @param height The height.
   * @param asTextMatrix True to write a text matrix, false to concatenate the matrix.
   */
  void writeRotatedLine( PdfBuffer buffer, int rotation, int x, int y, int width, int height, boolean asTextMatrix )
  {
    int cosMatrix = 0;
    int cosMatrix2 = 0;
    int sinMatrix;
    int nsinMatrix;
    int coordX;
    int coordY;

    // Matrix values are a, b, c, d, e, f. Example for 180: x 100, width 50 gives e 250. Only 90,
    // -270, 270 and 180 write anything.
    switch ( rotation )
    {
    case 90:
    case -270:
      sinMatrix = 1;
      nsinMatrix = -1;
      coordX = x + y;
      coordY = -x + y - height;
      break;
    case 270:
      sinMatrix = -1;
      nsinMatrix = 1;
      coordX = x + width - y;
      coordY = x + y;
      break;
    case 180:
      cosMatrix = -1;
      cosMatrix2 = -1;
      nsinMatrix = 0;
      sinMatrix = 0;
      coordX = 2 * x + width;
      coordY = 2 * y - height;
      break;
    default :
      return;
    }

    writeCoordinates( buffer, cosMatrix, sinMatrix, nsinMatrix, cosMatrix2, coordX, coordY, asTextMatrix );
  }

  /**
   * Writes the coordinates of a transform matrix.
   *
   * @param buffer The PdfBuffer.
   * @param word1 Matrix value a.
   * @param word2 Matrix value b.
   * @param word3 Matrix value c.
   * @param word4 Matrix value d.
   * @param word5 Matrix value e.
   * @param word6 Matrix value f.
   * @param asTextMatrix True to write a text matrix, false to save the state and concatenate the matrix.
   */
  private void writeCoordinates( PdfBuffer buffer, int word1, int word2, int word3, int word4, int word5, int word6, boolean asTextMatrix )
  {
    // Only a concatenated matrix pushes state; the matching pop is left to the caller. A text
    // matrix replaces the current one instead.
    if( !asTextMatrix )
    {
      pushState( buffer );
    }

    buffer.writeInt( word1 );
    buffer.write( 32 );
    buffer.writeInt( word2 );
    buffer.write( 32 );
    buffer.writeInt( word3 );
    buffer.write( 32 );
    buffer.writeInt( word4 );
    buffer.write( 32 );
    buffer.writeNumber( word5 );
    buffer.write( 32 );
    buffer.writeNumber( word6 );

    if( asTextMatrix )
    {
      buffer.write( PdfOperators.textMatrix );
    }
    else
    {
      buffer.write( PdfOperators.concatMatrix );
    }
  }

  static void writeMatrix( PdfBuffer buf, double[] at, boolean isPdfText )
  {
    int precision = 6;
    // check if at is valid
    if( ( at[0] * at[3] - at[1] * at[2] ) == 0.0 )
    {
      BaseUtils.logError( "invalid transformation will be ignored: " + at[0] + "," + at[1] + "," + at[2] + "," + at[3] );
      return;
    }

    for( int i = 0; i < at.length; i++ )
    {
      buf.writeDouble( at[i], precision );
      buf.write( 32 );
    }

    if( isPdfText )
    {
      buf.write( PdfOperators.textMatrix );
    }
    else
    {
      buf.write( PdfOperators.concatMatrix );
    }
  }

  private void buildOutline()
  {
    // Outline nodes are built only once the export is finished, with compressStreams set and a
    // group tree present; otherwise nothing happens.
    if( !isFinished() || !this.compressStreams || groupTree == null )
    {
      return;
    }

    FormResourceSection parentNode, node = groupNode;
    for( int i = 0; i < groupTree.size(); i++ )
    {
      parentNode = node;
      GroupTreeNode pos = groupTree.get( i );
      // Level 0 and negative levels leave node unchanged, so the next entry is still compared
      // against the last created node's level.
      if( pos.level == 0 )
      {
        // level 0 gets no outline node
      }
      else if( pos.level < 0 )
      {
        if( BaseUtils.isDebugEnabled() )
          BaseUtils.logDebug( (Object)( "export: node " + pos.level ) );
      }
      else
      {
        if( pos.fromX > 0 )
        {
          // gl is the level of the previous outline node, so extra 0 of groupNode and of every
          // created node must hold an Integer. The loop climbs while the new level is not deeper:
          // after a level 3 node, a new level 3 climbs once (sibling), level 4 not at all (child),
          // and level 1 three times.
          int gl = (Integer)node.getExtra( 0 );
          // walk up to the parent of the new node's level
          while( pos.level <= gl-- )
          {
            parentNode = parentNode.parent;
          }
          node = createNode( 4, parentNode, true, 4 );
          // Node extras are 0 level, 1 page node, 2 y position, 3 group value.
          node.setExtra( 0, Integer.valueOf( pos.level ) );
          // fromX is a 1-based page number clamped into the page list; with 10 pages, fromX 12
          // maps to index 9 and fromX 1 to index 0.
          int pi = pos.fromX - 1;
          if( pi >= pagesNode.elements.size() )
            pi = pagesNode.elements.size() - 1;
          if( pi < 0 )
            pi = 0;
          node.setExtra( 1, (FormResourceSection)pagesNode.getElement( pi ) );
          // Adding 9 before dividing by 20 rounds to the nearest unit with halves going down:
          // fromY 30 gives 1, 31 gives 2.
          node.setExtra( 2, Integer.valueOf( toPdfYFromPixelsHalf( ( pos.fromY + 9 ) / 20 ) ) );
          node.setExtra( 3, pos.groupValue );
          if( parentNode != null )
            parentNode.addElement( (Object)node );
        }
        else
        {
          if( BaseUtils.isDebugEnabled() )
            BaseUtils.logDebug( (Object)( "group tree: node page=" + ( pos.fromX - 1 ) ) );
        }
      }
    }
  }

  @Override
  void saveBreakState( Section section, int sectShowOption )
  {
    // The pending element is flushed before the inherited break state is saved, so its output
    // precedes the break.
    flushCurrentElement();

    super.saveBreakState( section, sectShowOption );

    captureCounts();
    this.encryptionPending = false;

    int color = section.getBackColor( this );
    int a = ColorUtil.getTransparency( color );

    if( a != 0 )
    {
      // This element is consumed and cleared by layoutSection; with a fully transparent background
      // none is created and layoutSection draws nothing.
      this.currentElement2 = new PDFElement( 3, true, null );
      // the section background uses its own cached fill color
      int f = this.fillColor;
      // The section background keeps its own fill cache in lastGraphicsIndex: it is swapped into
      // fillColor while writing, stored back afterwards, and the element fill cache is then
      // restored.
      this.fillColor = this.lastGraphicsIndex;
      color &= 0xffffff;
      this.writeBorderPath( this.currentElement2.buffer, a, color );
      this.lastGraphicsIndex = this.fillColor;
      this.fillColor = f;
    }
  }

  @Override
  void layoutSection( Section section, int width, int height )
  {
    if( this.currentElement2 != null )
    {
      this.writeRectangle( this.currentElement2, section.left, section.top, width, height );
      this.currentElement2 = null;
    }
  }

  /**
   * The empty body makes this call do nothing for this writer.
   */
  @Override
  void measureSection( Section section, int sectShowOption )
  {
  }

  @Override
  void markSectionEnd( Section section )
  {
    super.markSectionEnd( section );
    // encryptionPending is set here at a section end and cleared in saveBreakState.
    this.encryptionPending = true;
  }
}
