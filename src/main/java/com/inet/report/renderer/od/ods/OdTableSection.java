package com.inet.report.renderer.od.ods;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.renderer.doc.NumberValueFormat;
import com.inet.report.renderer.od.OdHelper;
import com.inet.report.renderer.od.ods.OdTableCellBorder.LineMode;
import com.inet.report.renderer.od.ods.OdTableCellBorder.OdTableCellBorderLine;
import com.inet.report.renderer.od.ods.OdTableCellStyle.HorizontalAlignment;
import com.inet.report.renderer.od.ods.OdTableCellStyle.TextRotation;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * {@link OdTableSection} fügt alle Daten in ein Grid. Darüber hinaus werden alle
 * OdTableValue Objekte in einer für ODS benötigten Reihenfolge zusammen gesammelt.
 */
class OdTableSection extends OdAbstractElement
{

  /**
   * Holds cell contents, borders and draw groups by grid position until finish turns them into
   * table rows.
   */
  private OdGrid grid;
  /**
   * Filled only by finish and written by writeEndXml; each finish call appends, so calling it
   * twice would write every row twice.
   */
  private List<OdTableRow> rows = new ArrayList<OdTableRow>();
  private String tableName;
  /**
   * Added to the 1-based row number in end cell addresses, so row index 3 with an offset of 10
   * gives row 14.
   */
  private final int rowOffset;

  /**
   * Numbers the draw groups of this section in creation order, starting at 0.
   */
  private int drawGroupCounter;

  /**
   * @param doc 
   * @param colValues
   * @param rowValues
   * @param tableName
   * @param rowOffset 
   */
  OdTableSection( OdsDocument doc, int[] colValues, int[] rowValues, String tableName, int rowOffset )
  {
    super( doc, null );
    this.rowOffset = rowOffset;

    grid = new OdGrid( colValues, rowValues );
    this.tableName = tableName;
  }

  Rectangle getRectangleByIndex( int columnIndex, int rowIndex, int spannedColumns, int spannedRows )
  {
    return grid.getRectangleByIndex( columnIndex, rowIndex, spannedColumns, spannedRows );
  }

  //linke obere Ecke

  Point getIndexByPosition( int posX, int posY )
  {
    return grid.getIndexByPosition( posX, posY );
  }

  /**
   * addCurrencyTableCell 
   * 
   * 
   * @param value 
   * @param displayValue 
   * @param formatInfo 
   * @param pars 
   * @param textProps 
   * @param row 
   * @param column 
   * @param spannedColumns 
   * @param spannedRows 
   * 
   * @return 
   */
  OdCurrencyTableValue addCurrencyTableCell( Number value, String displayValue, NumberValueFormat formatInfo,
                                             OdAbstractValueStyle pars, OdTextProperties textProps, int row, int column,
                                             int spannedColumns, int spannedRows )
      
  {
    // The cell keeps its value style and text properties; finish later derives the cell style from
    // them and from the grid cell it lands in.
    OdsDocument doc = getDocument();

    // create new currency table value
    OdCurrencyTableValue cell = new OdCurrencyTableValue( doc, null, value, displayValue, formatInfo);
    cell.setValueStyle(pars);
    cell.setTextProperties(textProps);
    grid.addTextBox( row, column, spannedColumns, spannedRows, cell );
    return cell;
  }

  /**
   * addBooleanTableCell 
   * 
   * 
   * @param valueOfCell
   * @param displayedText
   * @param pars
   * @param textProps
   * @param columnIndex
   * @param rowIndex
   * @param spannedColumns
   * @param spannedRows
   * 
   * @return
   */
  OdBooleanTableValue addBooleanTableCell( Boolean valueOfCell, String displayedText, OdAbstractValueStyle pars,
                                           OdTextProperties textProps, int columnIndex, int rowIndex, int spannedColumns,
                                           int spannedRows )
  {
    OdsDocument doc = getDocument();

    // create new boolean table value
    OdBooleanTableValue cell = new OdBooleanTableValue( doc, null, valueOfCell, displayedText);
    cell.setValueStyle(pars);
    cell.setTextProperties(textProps);
    grid.addTextBox( columnIndex, rowIndex, spannedColumns, spannedRows, cell );
    return cell;
  }

  /**
   * addPercentageTableCell 
   * 
   * 
   * @param value 
   * @param displayValue 
   * @param pars 
   * @param textProps 
   * @param row 
   * @param column 
   * @param spannedColumns 
   * @param spannedRows 
   * 
   * @return
   */
  OdPercentageTableValue addPercentageTableCell( Number value, String displayValue, OdAbstractValueStyle pars,
          OdTextProperties textProps, int row, int column, int spannedColumns, int spannedRows )
  {
    OdsDocument doc = getDocument();

    // create new percentage table value
    OdPercentageTableValue cell = new OdPercentageTableValue( doc, null, value, displayValue );
    cell.setValueStyle( pars );
    cell.setTextProperties( textProps );
    grid.addTextBox( row, column, spannedColumns, spannedRows, cell );
    return cell;
  }

  /**
   * addNumberTableCell 
   * 
   * 
   * @param value 
   * @param displayValue 
   * @param pars 
   * @param textProps 
   * @param columnIndex 
   * @param rowIndex 
   * @param spannedColumns 
   * @param spannedRows 
   * 
   * @return 
   */
  OdNumberTableValue addNumberTableCell( Number value, String displayValue, OdAbstractValueStyle pars,
                                         OdTextProperties textProps, int columnIndex, int rowIndex, int spannedColumns,
                                         int spannedRows )
  {
    OdsDocument doc = getDocument();

    // create new number table value
    OdNumberTableValue cell = new OdNumberTableValue( doc, null, value, displayValue );
    cell.setValueStyle( pars );
    cell.setTextProperties( textProps );
    grid.addTextBox( columnIndex, rowIndex, spannedColumns, spannedRows, cell );
    return cell;
  }

  /**
   * addDateTableCell 
   * 
   * 
   * @param date 
   * @param displayValue 
   * @param pars 
   * @param textProps 
   * @param columnIndex 
   * @param rowIndex 
   * @param spannedColumns 
   * @param spannedRows 
   * 
   * @return 
   */
  OdDateTableValue addDateTableCell( Date date, String displayValue, OdAbstractValueStyle pars, OdTextProperties textProps,
                                     int columnIndex, int rowIndex, int spannedColumns, int spannedRows )
  {
    OdsDocument doc = getDocument();

    // create new date table value
    OdDateTableValue cell = new OdDateTableValue( doc, null, date, displayValue );
    cell.setValueStyle( pars );
    cell.setTextProperties( textProps );
    grid.addTextBox( columnIndex, rowIndex, spannedColumns, spannedRows, cell );
    return cell;
  }

  /**
   * addTimeTableCell 
   * 
   * 
   * @param time 
   * @param displayValue 
   * @param pars 
   * @param textProps 
   * @param columnIndex 
   * @param rowIndex 
   * @param spannedColumns 
   * @param spannedRows 
   * 
   * @return 
   */
  OdTimeTableValue addTimeTableCell( Time time, String displayValue, OdAbstractValueStyle pars,
                                     OdTextProperties textProps, int columnIndex, int rowIndex, int spannedColumns,
                                     int spannedRows )
  {
    OdsDocument doc = getDocument();

    // create new time table value
    OdTimeTableValue cell = new OdTimeTableValue( doc, null, time, displayValue );
    cell.setValueStyle( pars );
    cell.setTextProperties( textProps );
    grid.addTextBox( columnIndex, rowIndex, spannedColumns, spannedRows, cell );
    return cell;
  }

  /**
   * addDateTimeTableCell 
   * 
   * 
   * @param dateTime 
   * @param displayValue 
   * @param pars 
   * @param textProps 
   * @param columnIndex 
   * @param rowIndex 
   * @param spannedColumns 
   * @param spannedRows 
   * 
   * @return 
   */
  OdDateTimeTableValue addDateTimeTableCell( Date dateTime, String displayValue, OdAbstractValueStyle pars,
                                             OdTextProperties textProps, int columnIndex, int rowIndex, int spannedColumns,
                                             int spannedRows )
  {
    OdsDocument doc = getDocument();

    // create new date time table value
    OdDateTimeTableValue cell = new OdDateTimeTableValue( doc, null, dateTime, displayValue );
    cell.setValueStyle( pars );
    cell.setTextProperties( textProps );
    grid.addTextBox( columnIndex, rowIndex, spannedColumns, spannedRows, cell );
    return cell;
  }

  /**
   * addTextTableCell
   * 
   * 
   * @param row 
   * @param column 
   * @param spannedColumns 
   * @param spannedRows 
   * @param url 
   * 
   * @return 
   */
  OdTextTableValue addTextTableCell( int row, int column, int spannedColumns, int spannedRows, String url )
  {
    // The value style is always the document's text value style, and no text properties are set
    // here.
    OdsDocument doc = getDocument();
    OdTextTableValue cell = new OdTextTableValue( doc, null );
    
    cell.setValueStyle( doc.getTextValueStyle() );
    // A null or empty url leaves the cell without a link.
    if( url != null && !url.isEmpty() )
    {
      cell.setUrl( url );
    }
    grid.addTextBox( row, column, spannedColumns, spannedRows, cell );

    return cell;
  }

  /**
   * creates new {@link OdDrawGroup} with specified parameters, adds it to the corresponding {@link OdGridCell} and
   * returns graphics object for index graph drawing
   * 
   * @param posX  absolute x position
   * @param posY  absolute y position
   * @param width  width of graphic
   * @param height  height of graphic
   * @param bgColor
   * @param border 
   * @param name 
   * @return graphics object
   */
  Graphics2D addGraphics( int posX, int posY, int width, int height, int bgColor, OdTableCellBorder border,
                          String name )
  {
    // The returned graphics draws into the group created here, which already holds any shadow,
    // background and border.
    OdDrawGroup group = drawBorderAndBackground( posX, posY, width, height, bgColor, border, name );
    return new GraphicsOd( getDocument(), group );
  }

  /**
   * draws background color and border inside the grid and adds the image as PNG to the created draw group
   * 
   * @param image  image to draw
   * @param image2
   * @param borderRect 
   * @param rect  destination rectangle for image
   * @param bgColor  background color
   * @param border  border type
   * @param name 
   * @throws ReportException 
   */
  void addImage( Image image, byte[] image2, Rectangle2D borderRect, Rectangle2D rect, int bgColor,
                 OdTableCellBorder border,

                 String name ) throws ReportException
  {
    // Shadow, background and border come from borderRect and are drawn even when image is null;
    // the int casts drop fractional coordinates.
    OdDrawGroup group = drawBorderAndBackground( (int)borderRect.getX(), (int)borderRect.getY(),
                                                 (int)borderRect.getWidth(), (int)borderRect.getHeight(), bgColor, border,
                                                 name );

    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "addImage borderRect[" + borderRect + "|imageRect[" + rect + "]" );
    }

    // The rect coordinates are added to the group's offset inside its anchor cell, then converted
    // with OdHelper.getTwipsInPixel like every other draw element.
    if( image != null )
    {
      float posX = OdHelper.getTwipsInPixel( (int)( group.getOffsetX() + rect.getX() ) );//positionX
      float posY = OdHelper.getTwipsInPixel( (int)( group.getOffsetY() + rect.getY() ) );
      float width = OdHelper.getTwipsInPixel( (int)rect.getWidth() );
      float height = OdHelper.getTwipsInPixel( (int)rect.getHeight() );
      Rectangle2D.Float bounds = new Rectangle2D.Float( posX, posY, width, height );
      // The image is always re-encoded as PNG before it is added.
      byte[] pngImageData = PNGEncoder.getPNGImageData( image );

      OdsDocument odDoc = getDocument();
      // Each image registers its own image fill graphic style with the document.
      OdsGraphicStyle graphicStyle = odDoc.addGraphicStyle( odDoc.createImageFillGraphicStyle() );

      OdImage odImage = new OdImage( odDoc, graphicStyle, null, pngImageData, bounds, null, name, 0 );
      group.addDrawElement( odImage );
    }
  }

  /**
   * Creates the draw group for a framed area and adds shadow, background and border lines to it.
   * The group grows outward by the border margins and the shadow. With all four sides of size 20
   * and a shadow, each margin is 35. Then posX 100, posY 50, width 200 and height 100 give a group
   * at 65,15 that is 345 by 245, and its framed rectangle is 270 by 170.
   */
  private OdDrawGroup drawBorderAndBackground( int posX, int posY, int width, int height, int bgColor,
                                               OdTableCellBorder border, String name )
  {
    int shadowSizeX = 0;
    int left = 0;
    int right = 0;
    int top = 0;
    int bottom = 0;

    // border
    if( border != null )
    {
      // border shadow width
      shadowSizeX = border.isBorderShadow() ? 75 : 0;

      // A shadow adds a fixed 75 to both the width and the height of the group.
      OdTableCellBorderLine l_top = border.getBorderTop();
      OdTableCellBorderLine l_bottom = border.getBorderBottom();
      OdTableCellBorderLine l_left = border.getBorderLeft();
      OdTableCellBorderLine l_right = border.getBorderRight();
      // enlarge each non-empty border size by a fixed margin

      top = l_top.getSize();
      // Only sides with a positive size get the extra 15; a side of size 0 does not enlarge the
      // group.
      if( top > 0 )
      {
        top += 15;
      }
      //
      bottom = l_bottom.getSize();
      if( bottom > 0 )
      {
        bottom += 15;
      }
      //
      left = l_left.getSize();
      if( left > 0 )
      {
        left += 15;
      }
      //
      right = l_right.getSize();
      if( right > 0 )
      {
        right += 15;
      }
    }

    //group offset
    int x = posX - left;
    int y = posY - top;
    int width2 = width + left + right + shadowSizeX;
    int height2 = height + top + bottom + shadowSizeX;
    // Clamping keeps the group from starting left of or above 0. Width and height still include
    // the full margins, so a clamped group reaches further right or down.
    x = x < 0 ? 0 : x;
    y = y < 0 ? 0 : y;
    // createDrawGroup throws if no grid cell contains x,y.
    OdDrawGroup group = createDrawGroup( x, y, width2, height2, name );
    int groupOffsetX = group.getOffsetX();
    int groupOffsetY = group.getOffsetY();
    // The framed rectangle excludes the shadow, which lies outside it to the right and bottom.
    int rectWidth = width2 - shadowSizeX;
    int rectHeigth = height2 - shadowSizeX;

    // no border there
    if( border == null )
    {
      // Without a border no shadow and no background are drawn, so bgColor has no effect on this
      // path.
      return group;
    }

    OdTableCellBorderLine l_top = border.getBorderTop();
    OdTableCellBorderLine l_bottom = border.getBorderBottom();
    OdTableCellBorderLine l_left = border.getBorderLeft();
    OdTableCellBorderLine l_right = border.getBorderRight();

    if( shadowSizeX > 0 ) // shadow is set
    {
      // Both shadow strips start shadowSizeX in from the group's corner, so the shadow is offset
      // down and to the right of the frame.
      fillRectangle( group, groupOffsetX + rectWidth, groupOffsetY + shadowSizeX, shadowSizeX, rectHeigth,
                     border.getShadowColor() ); // add shadow at right side
      fillRectangle( group, groupOffsetX + shadowSizeX, groupOffsetY + rectHeigth, width + bottom, shadowSizeX,
                     border.getShadowColor() ); // add shadow at bottom side
    }

    // A bgColor of -1 means no background fill.
    if( bgColor != -1 )
    {
      fillRectangle( group, groupOffsetX, groupOffsetY, rectWidth, rectHeigth, bgColor );
    }

    // When all four sides are equal by equals, one rectangle is drawn instead of four lines.
    if( l_left.equals( l_right ) && l_right.equals( l_bottom ) && l_bottom.equals( l_top ) )
    {
      // create rectangle around main Rectangle
      drawRectangle( group, groupOffsetX, groupOffsetY, rectWidth, rectHeigth, l_left);
      // A double border adds a second rectangle around the first. With line width 10 it starts 10
      // further left and 20 higher, and it is 30 wider and 30 taller.
      if(l_left.getBorderMode() == OdTableCellBorder.LineMode.DOUBLE)
      {
        int lineWidth = l_left.getLineWidth();
        drawRectangle( group, groupOffsetX-lineWidth, groupOffsetY-2*lineWidth, rectWidth+3*lineWidth, rectHeigth+3*lineWidth, l_left);
      }

    }
    else
    {
      // Unequal sides are drawn as four separate lines. A side whose mode is NONE is skipped
      // inside drawLine.
      int x1 = groupOffsetX;
      int y1 = groupOffsetY;
      int x2 = groupOffsetX + rectWidth;
      int y2 = groupOffsetY + rectHeigth;
      drawLine( group, x1, y1, x1, y2, l_left);
      // The second line of a double left or right border lies 2 line widths further out and
      // overhangs each end by one line width.
      if(l_left.getBorderMode() == OdTableCellBorder.LineMode.DOUBLE)
      {
        int lineWidth = l_left.getLineWidth();
        drawLine( group, x1-2*lineWidth, y1-lineWidth, x1-2*lineWidth, y2+lineWidth, l_left);
      }

      //
      drawLine( group, x2, y1, x2, y2, l_right);
      if(l_right.getBorderMode() == OdTableCellBorder.LineMode.DOUBLE)
      {
        int lineWidth = l_right.getLineWidth();
        drawLine( group, x2+2*lineWidth, y1-lineWidth, x2+2*lineWidth, y2+lineWidth, l_right);
      }
      //
      drawLine( group, x1, y2, x2, y2, l_bottom);
      // Double bottom and top lines lie only one line width further out, but they extend 2 line
      // widths past both ends.
      if(l_bottom.getBorderMode() == OdTableCellBorder.LineMode.DOUBLE)
      {
        int lineWidth = l_bottom.getLineWidth();
        drawLine( group, x1-2*lineWidth, y2+lineWidth, x2+2*lineWidth, y2+lineWidth, l_bottom);
      }
      //
      drawLine( group, x1, y1, x2, y1, l_top);
      if(l_top.getBorderMode() == OdTableCellBorder.LineMode.DOUBLE)
      {
        int lineWidth = l_top.getLineWidth();
        drawLine( group, x1-2*lineWidth, y1-lineWidth, x2+2*lineWidth, y1-lineWidth, l_top);
      }
    }

    return group;
  }

  /**
   * Adds a solid filled rectangle. Coordinates arrive in grid units and are converted with
   * OdHelper.getTwipsInPixel. Every call passes a new fill style to addGraphicStyle.
   */
  private void fillRectangle( OdDrawGroup group, int posX, int posY, int width, int height, int color )
  {
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "fillRectangle[posX:" + posX + "|posY:" + posY + "|width:" + width + "|height:" + height + "]" );
    }

    // add new style to the document
    OdsDocument odDoc = getDocument();
    Rectangle2D.Float bounds = new Rectangle2D.Float( OdHelper.getTwipsInPixel( posX ), OdHelper.getTwipsInPixel( posY ),
                                                      OdHelper.getTwipsInPixel( width ), OdHelper.getTwipsInPixel( height ) );

    OdsGraphicStyle fill = odDoc.addGraphicStyle( odDoc.createSolidFillGraphicStyle( color ) );

    // getBounds gives the smallest integer rectangle that encloses the float bounds.
    OdRectangle odGraphic = new OdRectangle( odDoc, fill, bounds, bounds.getBounds(), null );

    group.addDrawElement( odGraphic );
  }

  /**
   * 
   * @param group
   * @param posX
   * @param posY
   * @param width
   * @param height
   * @param line
   */
  private void drawRectangle( OdDrawGroup group, int posX, int posY, int width, int height,
                              OdTableCellBorderLine line )
  {
    // NONE returns before any style is registered, so an invisible side adds nothing to the
    // document.
    LineMode mode = line.getBorderMode();
    if( mode == LineMode.NONE)
    {
      // no border line
      return;
    }

    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "drawRectangle[posX:" + posX + "|posY:" + posY + "|width:" + width + "|height:"
                       + height + "|lineWidth:" + line.getLineWidth() +"]" );
    }

    // add new style to the document

    OdsDocument odDoc = getDocument();
    Rectangle2D.Float bounds = new Rectangle2D.Float( OdHelper.getTwipsInPixel( posX ), OdHelper.getTwipsInPixel( posY ),
                                                      OdHelper.getTwipsInPixel( width ), OdHelper.getTwipsInPixel( height ) );

    // The line width is converted with the same function as the coordinates.
    OdsGraphicStyle graphicStyle = odDoc.addGraphicStyle( odDoc.createDrawGraphicStyle( mode, OdHelper.getTwipsInPixel( line.getLineWidth() ), line.getBorderColor() ) );

    OdRectangle odGraphic = new OdRectangle( odDoc, graphicStyle, bounds, bounds.getBounds(), null );
    group.addDrawElement( odGraphic );

  }

  /**
   * 
   * @param drawGroup
   * @param x1
   * @param y1
   * @param x2
   * @param y2
   * @param line
   */
  private void drawLine( OdDrawGroup drawGroup, float x1, float y1,
                              float x2, float y2, OdTableCellBorderLine line )
  {
    LineMode mode = line.getBorderMode();
    if( mode == LineMode.NONE)
    {
      // no border line
      return;
    }
    OdsDocument odDoc = getDocument();

    // add new style to the document

    OdsGraphicStyle graphicStyle = odDoc.addGraphicStyle( odDoc.createDrawGraphicStyle( mode, OdHelper.getTwipsInPixel( line.getLineWidth() ), line.getBorderColor() ) );
    // Callers pass int values; the float parameters only carry them into the conversion.
    Line2D line2d = new Line2D.Float( OdHelper.getTwipsInPixel( x1 ), OdHelper.getTwipsInPixel( y1 ), OdHelper.getTwipsInPixel( x2 ),
                                      OdHelper.getTwipsInPixel( y2 ) );
    OdLine odLine = new OdLine( odDoc, graphicStyle, line2d, line2d.getBounds(), null );
    drawGroup.addDrawElement( odLine );
  }

  /**
   * createDrawGroup
   * 
   * @param posX 
   * @param posY 
   * @param width 
   * @param height 
   * @param name
   * 
   * @return 
   */
  private OdDrawGroup createDrawGroup( int posX, int posY, int width, int height, String name )
  {
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "createDrawGroup[x:" + posX + "|y:" + posY + "|width:" + width + "|height:" + height + "]" );
    }

    // draw group position
    OdGridCell cellContainPos = grid.getCellContainPosition( posX, posY );
    // A position outside every grid cell cannot be anchored, so it fails with
    // IllegalArgumentException.
    if( cellContainPos == null )
    {
      // could not found cell for position
      throw new IllegalArgumentException( "Graphic position not found!(Position[x:" + posX + "|y:" + posY
                                          + "])" );
    }

    // The group is anchored at the top-left of the cell containing posX,posY. The offset records
    // where the graphic starts inside that cell.
    int x = cellContainPos.getFromX();
    int y = cellContainPos.getFromY();

    // draw group offset

    int offsetX = posX - x;
    int offsetY = posY - y;
    // draw group size including the offset in the cell

    int grapWidth = width + offsetX;
    // Size is measured from the cell origin. For a cell starting at x 1000, posX 1150 and width
    // 500 give offset 150 and a group width of 650.
    int grapHeight = height + offsetY;
    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "Offset in cell[x:" + offsetX + "|y:" + offsetY + "]" );
    }

    // find lower right cell
    int bottomRightX = posX + width;
    int bottomRightY = posY + height;
    // The cell holding the bottom-right corner becomes the group's end cell.
    int col = grid.getColumnByPosition( bottomRightX );
    int row = grid.getRowByPosition( bottomRightY );
    String letters = OdsHelper.getColumnIndexAsString( col );
    // Spreadsheet rows are 1-based, hence row + 1, then shifted by rowOffset.
    String digits = String.valueOf( row + 1 + rowOffset);

    // The address joins the table name (passed through OdHelper.addApostrophe), a dot, the column
    // letters and the row digits.
    String endCellAddress = OdHelper.addApostrophe( tableName ) + '.' + letters + digits;

    // End positions are distances from grid.getColumnValues()[col] and grid.getRowValues()[row] of
    // the end cell.
    int endCellPosX = bottomRightX - grid.getColumnValues()[col];
    int endCellPosY = bottomRightY - grid.getRowValues()[row];

    // create the draw group
    OdsDocument doc = getDocument();
    OdDrawGroup drawGroup = new OdDrawGroup( doc, x, y, grapWidth, grapHeight, offsetX, offsetY, name, drawGroupCounter++ );
    drawGroup.setEndCellAddress( endCellAddress );
    drawGroup.setEndCellPosX( endCellPosX );
    drawGroup.setEndCellPosY( endCellPosY );

    // add draw group to out corresponding grid cell
    cellContainPos.addDrawGroup( drawGroup );

    return drawGroup;
  }

  void drawHorizontalLine( int x, int y, int singleWidth, LineMode mode, int width, int color, int dist )
  {
    grid.drawHorizontalLine( x, y, singleWidth, mode, width, color, dist );
  }

  void drawVerticalLine( int x, int y, int singleHeight, LineMode mode, int width, int color, int dist )
  {
    grid.drawVerticalLine( x, y, singleHeight, mode, width, color, dist );
  }

  /**
   * finish must run before write, because writeEndXml only outputs the rows that finish builds.
   */
  void finishWrite() throws ReportException
  {
    finish();
    write();
  }

  void finish()
  {
    OdsDocument odDocument = getDocument();
    ArrayList rows = grid.getRows();

    OdTableRow odRow;
    OdGridRow row;

    // Each grid row becomes one OdTableRow carrying the grid row's height and its start and end
    // group counts.
    for( int rowIdx = 0; rowIdx < rows.size(); rowIdx++ )
    {
      row = (OdGridRow)rows.get( rowIdx );

      odRow = new OdTableRow( odDocument, row.getHeight(), row.getStartGroupCount(), row.getEndGroupCount() );
      this.rows.add( odRow );

      ArrayList cells = row.getCells();
      for( int cellIdx = 0; cellIdx < cells.size(); cellIdx++ )
      {
        OdGridCell cell = (OdGridCell)cells.get( cellIdx );

        // The cell's draw groups are copied into a new list before being attached to the value.
        List drawGroups = new ArrayList();
        for( OdDrawGroup group : cell.getDrawGroups() )
        {
          drawGroups.add( group );
        }

        OdTableValue value = cell.getTableValue();
        if( value != null )
        {
          int spannedColumns = value.getNumberColumnsSpanned();
          int spannedRows = value.getNumberRowsSpanned();

          //if value has no style then add new cell style
          if( value.getStyle() == null )
          {
            // Values that already have a style keep it. Otherwise the border is taken over the
            // whole span, and spans are passed as extra cells, so a 1x1 value passes 0,0.
            OdTableCellBorder border = grid.getBorderByIndex( cell.getColumnIndex(), cell.getRowIndex(),
                                                              spannedColumns - 1, spannedRows - 1 );
            OdTableCellStyle tableCellStyle = getCellStyle( odDocument, cell, border, value );
            value.setStyle( tableCellStyle );
          }
        }
        else
        {
          // Every grid cell yields exactly one value, which keeps column positions intact. A cell
          // not covered by a span gets an empty styled value, and a covered cell gets an
          // OdCoveredTableValue.
          if( cell.getFirstCell() == null )
          {
            // add first style for not changed cells
            OdTableCellStyle tableCellStyle = getCellStyle( odDocument, cell, null, value );
            // value is null here, so getCellStyle builds the style without a value style or text
            // properties.
            value = new OdTableValue( odDocument, tableCellStyle );
          }
          else
          {
            value = new OdCoveredTableValue( odDocument, 1 );

          }
        }
        value.setDrawGroups( drawGroups );
        // generate annotation 
        String attr = cell.getToolTip();
        // A tooltip becomes the value's annotation, also on empty and covered cells.
        if( attr != null )
        {
          value.setAnnotation( attr );
        }

        odRow.addCell( value );
      }
    }
  }

  @Override
  void writeStartXml() throws ReportException
  {
    // nothing to write before the rows
  }

  @Override
  void writeEndXml() throws ReportException
  {
    // Only rows collected by finish are written; without finish this writes nothing.
    for( OdTableRow row : rows)
    {
      row.write();
    }
  }

  /**
   * getCellStyle return style for chosen cell
   * 
   * @param odDocument 
   * @param cell 
   * @param border 
   * @param value 
   * 
   * @return
   */
  private OdTableCellStyle getCellStyle( OdsDocument odDocument, OdGridCell cell, OdTableCellBorder border, OdTableValue value )
  {

    OdsGraphicStyle backgroundFill = null;
    OdTableCellStyle tableCellStyle;
    
    // Value style and text properties come from the value. Border, background, alignment and
    // rotation come from the grid cell.
    if( value != null )
    {
      tableCellStyle =  odDocument.createCellStyle( value.getValueStyle() );
      
      OdTextProperties textProperties = value.getTextProperties();
      if( textProperties != null )
      {
        tableCellStyle.setTextProperties( textProperties );
      }
      
    }
    else
    {
      tableCellStyle =  odDocument.createCellStyle( null );
    }

    // A border computed over a span replaces the cell's own border.
    if( border != null )
    {
      tableCellStyle.setBorder( border );
    }
    else
    {
      tableCellStyle.setBorder( cell.getBorder() );
    }

    tableCellStyle.setBackgroundColor( cell.getBackgroundColor() );

    // set rotation style
    tableCellStyle.setHorizontalAlignmentAndTextRotation( cell.getHorizontalAlignment(), cell.getTextRotation() );
    
    // The instance returned by addCellStyle is used from here on, not the one built above.
    tableCellStyle = odDocument.addCellStyle( tableCellStyle );

    return tableCellStyle;
  }

  /**
   * 
   * @param top
   * @param left
   * @param width
   * @param height
   * @param color
   */
  void setBackgroundColor( int top, int left, int width, int height, int color )
  {
    grid.setBackgroundColor( top, left, width, height, color );
  }

  /**
   * 
   * @param top
   * @param left
   * @param width
   * @param height
   * @param color
   */
  void setBorderShadowColor( int top, int left, int width, int height, int color )
  {
    grid.setBorderShadowColor( top, left, width, height, color );
  }

  /**
   * setTextRotation fills formation "rotation" for chosen odCell
   * 
   * @param top 
   * @param left 
   * @param width 
   * @param height 
   * @param rotation 
   */
  void setTextRotation( int top, int left, int width, int height, TextRotation rotation )
  {

    grid.setRotation( top, left, width, height, rotation );

  }

  /**
   * setHorizontalAlignmentForGridcell 
   * 
   * 
   * @param top
   * @param left
   * @param width
   * @param height
   * @param horizontalAlignment
   */
  void setHorizontalAlignment( int top, int left, int width, int height, HorizontalAlignment horizontalAlignment )
  {
    grid.setHorizontalAlignment( top, left, width, height, horizontalAlignment );
  }

  /**
   * removeOldBorder 
   * 
   * 
   * @param top
   * @param left
   * @param widht
   * @param height
   */
  //die border von einen alten grafen wird entfernt
  void removeOldBorder( int top, int left, int widht, int height )
  {
    grid.removeAllLinesInsideRegion( top, left, widht, height );
  }


  /**
   * setToolTip remembers the tooltip string for the corresponding cell
   * 
   * @param top 
   * @param left 
   * @param tooltip 
   * @param isWhiteSpace 
   */
  void setToolTip( int top, int left, String tooltip, boolean isWhiteSpace )
  {
    grid.setToolTip( top, left, tooltip, isWhiteSpace );
  }

  OdGrid getGrid()
  {
    return grid;
  }

  void setAddStartGroup( int l )
  {
    grid.incStartGroup(l);
    
  }

  void setAddEndGroup( int l )
  {
    grid.incEndGroup(l);
  }

}
