package com.inet.report.renderer.od.spreadsheet;

import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.encode.ImageEncoder;
import com.inet.report.renderer.doc.NumberFormatSpec;
import com.inet.report.renderer.od.OdUtils;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Table element holding the rows of a sheet.
 */
class SheetTable extends BaseElement {

  /**
   * Cells and drawing groups are placed in this grid first; finish() later turns the grid into the
   * rows that get written.
   */
  private CellGrid grid;

  private String tableName;

  /**
   * Filled only by finish(), and finish() appends, so calling it twice writes every row twice.
   * writeBody() writes whatever is here, so finish() must run before write().
   */
  private List<TableRow> rows = new ArrayList<>();

  /**
   * Added to the 1-based row number in drawing container names: row index 2 with offset 10 gives
   * row name "13".
   */
  private final int rowOffset;

  /**
   * id for DrawingContainer
   */
  private int idCounter;

  /**
   * @param writer the writer
   * @param columnWidths the widths of the grid columns
   * @param rowHeights the heights of the grid rows
   * @param tableName the name of the table
   * @param rowOffset offset added to the row numbers in container names
   */
  SheetTable( XmlWriter writer, int[] columnWidths, int[] rowHeights, String tableName, int rowOffset )
  {
    super( writer, null );
    this.rowOffset = rowOffset;
    grid = new CellGrid( columnWidths, rowHeights );
    this.tableName = tableName;
  }

  /**
   * Every add*Cell method follows the same pattern: build the cell with no style element, set its
   * formats, then place it at startX/startY covering colSpan by rowSpan. finish() creates the
   * style element for any cell that still has none.
   */
  StyledNumberCell addStyledNumberCell( Number number, String display, NumberFormatSpec numFormat, CellFormat cellStyle,
                                        TextStyle textStyle, int startX, int startY, int colSpan, int rowSpan )
  {
    XmlWriter writer = getWriter();
    StyledNumberCell cell = new StyledNumberCell( writer, null, number, display, numFormat );
    cell.setCellStyle( cellStyle );
    cell.setTextStyle( textStyle );
    grid.place( startX, startY, colSpan, rowSpan, cell );
    return cell;
  }

  BooleanCell addBooleanCell( Boolean value, String textValue, CellFormat cellStyle, TextStyle textStyle, int startX, int startY,
                              int colSpan, int rowSpan )
  {
    XmlWriter writer = getWriter();
    BooleanCell cell = new BooleanCell( writer, null, value, textValue );
    cell.setCellStyle( cellStyle );
    cell.setTextStyle( textStyle );
    grid.place( startX, startY, colSpan, rowSpan, cell );
    return cell;
  }

  NumericCell addNumericCell( Number value, String textValue, CellFormat cellStyle, TextStyle textStyle, int startX, int startY,
                              int colSpan, int rowSpan )
  {
    XmlWriter writer = getWriter();
    NumericCell cell = new NumericCell( writer, null, value, textValue );
    cell.setCellStyle( cellStyle );
    cell.setTextStyle( textStyle );
    grid.place( startX, startY, colSpan, rowSpan, cell );
    return cell;
  }

  DecimalCell addDecimalCell( Number value, String textValue, CellFormat cellStyle, TextStyle textStyle, int startX, int startY,
                              int colSpan, int rowSpan )
  {
    XmlWriter writer = getWriter();
    DecimalCell cell = new DecimalCell( writer, null, value, textValue );
    cell.setCellStyle( cellStyle );
    cell.setTextStyle( textStyle );
    grid.place( startX, startY, colSpan, rowSpan, cell );
    return cell;
  }

  DateCell addDateCell( Date date, String dateValue, CellFormat cellStyle, TextStyle textStyle, int startX, int startY, int colSpan,
                        int rowSpan )
  {
    XmlWriter writer = getWriter();
    DateCell cell = new DateCell( writer, null, date, dateValue );
    cell.setCellStyle( cellStyle );
    cell.setTextStyle( textStyle );
    grid.place( startX, startY, colSpan, rowSpan, cell );
    return cell;
  }

  TimeCell addTimeCell( Time time, String timeValue, CellFormat cellStyle, TextStyle textStyle, int startX, int startY, int colSpan,
                        int rowSpan )
  {
    XmlWriter writer = getWriter();
    TimeCell cell = new TimeCell( writer, null, time, timeValue );
    cell.setCellStyle( cellStyle );
    cell.setTextStyle( textStyle );
    grid.place( startX, startY, colSpan, rowSpan, cell );
    return cell;
  }

  DateTimeCell addDateTimeCell( Date date, String textValue, CellFormat cellStyle, TextStyle textStyle, int startX, int startY,
                                int colSpan, int rowSpan )
  {
    XmlWriter writer = getWriter();
    DateTimeCell cell = new DateTimeCell( writer, null, date, textValue );
    cell.setCellStyle( cellStyle );
    cell.setTextStyle( textStyle );
    grid.place( startX, startY, colSpan, rowSpan, cell );
    return cell;
  }

  /**
   * initialize Cell with the values
   * @param startX x-coordinate of the starting point of the Cell
   * @param startY y-coordinate of the starting point of the Cell
   * @param colSpan cell width
   * @param rowSpan cell height
   * @param url the link target, may be null or empty
   * @return the new cell
   */
  LinkCell addLinkCell( int startX, int startY, int colSpan, int rowSpan, String url )
  {
    XmlWriter writer = getWriter();
    LinkCell cell = new LinkCell( writer, null );
    // The writer's meta info serves as the cell format. The URL is set only when it is non-null
    // and non-empty, so an empty link stays a plain cell.
    cell.setCellStyle( writer.getMetaInfo() );
    if( url != null && !url.isEmpty() )
    {
      cell.setUrl( url );
    }
    grid.place( startX, startY, colSpan, rowSpan, cell );
    return cell;
  }

  /**
   * Creates the drawing group with background, shadow and borders and returns a graphics drawing into it.
   */
  Graphics2D createGraphics( int posX, int posY, int width, int height, int bgColor, CellBorders border, String styleName )
  {
    // The returned graphics draws into the group, which already holds the shadow, background and
    // borders.
    DrawingContainer group = createBorderedGroup( posX, posY, width, height, bgColor, border, styleName );
    return new OdsGraphics( getWriter(), group );
  }

  /**
   * add the image
   * @param image the image, may be null
   * @param imgRaster the raster data of the image
   * @param rectToDraw the dimension and position within the page
   * @param rectInRegion the position and size of the image within the drawing group
   * @param bgcol the background color or -1
   * @param border the borders or null
   * @param styleName name of the style definition
   * @throws ReportException render exception
   */
  void addImage( Image image, byte[] imgRaster, Rectangle2D rectToDraw, Rectangle2D rectInRegion, int bgcol, CellBorders border,
                 String styleName ) throws ReportException
  {

    // Fractional positions and sizes are cut to int before the border box is computed.
    DrawingContainer group = createBorderedGroup( (int)rectToDraw.getX(), (int)rectToDraw.getY(), (int)rectToDraw.getWidth(),
        (int)rectToDraw.getHeight(), bgcol, border, styleName );

    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "addImage borderRect[" + rectToDraw + "|imageRect[" + rectInRegion + "]" );
    }

    if( image != null )
    {
      // The image position is the group offset plus the image's position in the region, cut to int
      // and then converted with OdUtils.toUnit.
      float posX = OdUtils.toUnit( (int)( group.getOffsetX() + rectInRegion.getX() ) );
      float posY = OdUtils.toUnit( (int)( group.getOffsetY() + rectInRegion.getY() ) );
      float width = OdUtils.toUnit( (int)rectInRegion.getWidth() );
      float height = OdUtils.toUnit( (int)rectInRegion.getHeight() );

      Rectangle2D.Float scaled = new Rectangle2D.Float( posX, posY, width, height );

      // The image is encoded from the Image object.
      byte[] rasterData = ImageEncoder.encode( image );

      XmlWriter writer = getWriter();
      ShapeStyle drawStyle = writer.cacheDrawStyle( writer.createImageFillStyle() );
      ImageElement imgEl = new ImageElement( writer, drawStyle, null, rasterData, scaled, null, styleName, 0 );
      group.add( imgEl );
    }
  }

  /**
   * Creates the drawing group and draws the shadow, the background and the borders into it.
   * @param posX x position
   * @param posY y position
   * @param width width without borders
   * @param height height without borders
   * @param bgcol the background color or -1
   * @param border the borders or null
   * @param styleName name of the style definition
   * @return the drawing group
   */
  private DrawingContainer createBorderedGroup( int posX, int posY, int width, int height, int bgcol, CellBorders border,
                                                String styleName )
  {
    int brdLeft = 0;
    int brdRight = 0;
    int brdTop = 0;
    int brdBottom = 0;
    int shadowSize = 0;

    if( border != null )
    {
      if( border.hasShadow() )
      {
        // A shadow adds 75 to both the box width and the box height.
        shadowSize = 75;
      }
      CellBorders.BorderLine top = border.getTop();
      CellBorders.BorderLine bottom = border.getBottom();
      CellBorders.BorderLine left = border.getLeft();
      CellBorders.BorderLine right = border.getRight();

      brdTop = top.getSize();
      if( brdTop > 0 )
      {
        // A visible border line reserves 15 more than its size on that side: size 20 gives 35. A
        // size of 0 stays 0.
        brdTop += 15;
      }
      brdBottom = bottom.getSize();
      if( brdBottom > 0 )
      {
        brdBottom += 15;
      }
      brdLeft = left.getSize();
      if( brdLeft > 0 )
      {
        brdLeft += 15;
      }
      brdRight = right.getSize();
      if( brdRight > 0 )
      {
        brdRight += 15;
      }
    }

    // Example: posX 100, width 200, left and right size 20 and a shadow give brdXPos 100 - 35 = 65
    // and brdWidth 200 + 35 + 35 + 75 = 345.
    int brdXPos = posX - brdLeft;
    int brdYPos = posY - brdTop;
    int brdWidth = width + brdLeft + brdRight + shadowSize;
    int brdHeight = height + brdTop + brdBottom + shadowSize;

    // The group must start inside the grid because createDrawGroup throws when no cell is found.
    // Clamping moves the box to 0 without shrinking it.
    if( brdXPos < 0 )
    {
      brdXPos = 0;
    }
    if( brdYPos < 0 )
    {
      brdYPos = 0;
    }

    DrawingContainer group = createDrawGroup( brdXPos, brdYPos, brdWidth, brdHeight, styleName );
    int x = group.getOffsetX();
    int y = group.getOffsetY();
    // Keeps the content width without borders, which sizes the bottom shadow strip.
    int posWidth = width;
    // calculate the size of the containing part without the shadow
    width = brdWidth - shadowSize;
    height = brdHeight - shadowSize;

    // The background colour and shadow are only painted when border is non-null.
    if ( border == null )
    {
      return group;
    }

    // border lines of the different sides
    CellBorders.BorderLine top = border.getTop();
    CellBorders.BorderLine bottom = border.getBottom();
    CellBorders.BorderLine left = border.getLeft();
    CellBorders.BorderLine right = border.getRight();

    // The shadow is drawn first so the background and borders paint over it. It forms two strips
    // in the border's background colour, one right of the box and one below it, each shifted by
    // shadowSize.
    if( shadowSize > 0 )
    {
      fillRect( group, x + width, y + shadowSize, shadowSize, height, border.getBackgroundColor() );
      fillRect( group, x + shadowSize, y + height, posWidth + brdBottom, shadowSize, border.getBackgroundColor() );
    }

    // -1 means no background fill.
    if( bgcol != -1 )
    {
      fillRect( group, x, y, width, height, bgcol );
    }

    // When all four sides are equal, one rectangle draws them. A DOUBLE style adds a second
    // rectangle around the first, grown by multiples of the line width.
    if( ( left.equals( right ) ) && ( right.equals( bottom ) ) && ( bottom.equals( top ) ) )
    { // short form
      drawRect( group, x, y, width, height, left );
      if( left.getStyle() == CellBorders.BorderStyle.DOUBLE )
      {
        int lw = left.getLineWidth();
        drawRect( group, x - lw, y - ( lw * 2 ), width + ( lw * 3 ), height + ( lw * 3 ), left );
      }
    }
    else
    { // long form
      // Sides differ, so each is drawn as its own line. A DOUBLE side adds a parallel line
      // outside: two line widths away for left and right, one line width away for top and bottom.
      int top_left = x;
      int top_top = y;

      int top_right = x + width;
      int top_bottom = y + height;

      // left
      drawLine( group, top_left, top_top, top_left, top_bottom, left );
      if( left.getStyle() == CellBorders.BorderStyle.DOUBLE )
      {
        int lw = left.getLineWidth();
        drawLine( group, top_left - lw - lw, top_top - lw, top_left - lw - lw, top_bottom + lw, left );
      }

      // right
      drawLine( group, top_right, top_top, top_right, top_bottom, right );
      if( right.getStyle() == CellBorders.BorderStyle.DOUBLE )
      {
        int lw = right.getLineWidth();
        drawLine( group, top_right + lw + lw, top_top - lw, top_right + lw + lw, top_bottom + lw, right );
      }

      // bottom
      drawLine( group, top_left, top_bottom, top_right, top_bottom, bottom );
      if( bottom.getStyle() == CellBorders.BorderStyle.DOUBLE )
      {
        int lw = bottom.getLineWidth();
        drawLine( group, top_left - lw - lw, top_bottom + lw, top_right + lw + lw, top_bottom + lw, bottom );
      }

      // top
      drawLine( group, top_left, top_top, top_right, top_top, top );
      if( top.getStyle() == CellBorders.BorderStyle.DOUBLE )
      {
        int lw = top.getLineWidth();
        drawLine( group, top_left - lw - lw, top_top - lw, top_right + lw + lw, top_top - lw, top );
      }
    }

    return group;
  }

  /**
   * Fills a rectangle given in grid units. Equal fill colours share one cached draw style.
   */
  private void fillRect( DrawingContainer parent, int posX, int posY, int width, int height, int bgcol )
  {

    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug(
          "fillRectangle[posX:" + posX + "|posY:" + posY + "|width:" + width + "|height:" + height + "]" );
    }

    XmlWriter writer = getWriter();
    Rectangle2D.Float rectangle = new Rectangle2D.Float( OdUtils.toUnit( posX ), OdUtils.toUnit( posY ),
                                                         OdUtils.toUnit( width ), OdUtils.toUnit( height ) );

    ShapeStyle drawStyle = writer.cacheDrawStyle( writer.createSolidFillStyle( bgcol ) );

    Rectangle2D bounds = rectangle.getBounds();
    RectShape rect = new RectShape( writer, drawStyle, rectangle, bounds, null );
    parent.add( rect );
  }

  private void drawRect( DrawingContainer parent, int posX, int posY, int width, int height, CellBorders.BorderLine line )
  {

    CellBorders.BorderStyle style = line.getStyle();

    // A side with style NONE draws nothing, so a rectangle or line can be skipped even in the long
    // form.
    if( style == CellBorders.BorderStyle.NONE )
    {
      return;
    }

    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "drawRectangle[posX:" + posX + "|posY:" + posY + "|width:" + width + "|height:" + height + "|lineWidth:"
          + line.getLineWidth() + "]" );
    }

    XmlWriter writer = getWriter();
    Rectangle2D.Float rectangle = new Rectangle2D.Float( OdUtils.toUnit( posX ), OdUtils.toUnit( posY ),
                                                         OdUtils.toUnit( width ), OdUtils.toUnit( height ) );
    ShapeStyle drawStyle = writer.cacheDrawStyle( writer.createDrawStyleWithBorder( style,
                                                                                    OdUtils.toUnit( line.getLineWidth() ),
                                                                                    line.getColor() ) );

    Rectangle2D bounds = rectangle.getBounds();
    RectShape rect = new RectShape( writer, drawStyle, rectangle, bounds, null );
    parent.add( rect );
  }

  private void drawLine( DrawingContainer parent, float x1, float y1, float x2, float y2, CellBorders.BorderLine line )
  {

    CellBorders.BorderStyle style = line.getStyle();

    if( style == CellBorders.BorderStyle.NONE )
    {
      return;
    }

    XmlWriter writer = getWriter();
    ShapeStyle drawStyle = writer.cacheDrawStyle( writer.createDrawStyleWithBorder( style,
                                                                                    OdUtils.toUnit( line.getLineWidth() ),
                                                                                    line.getColor() ) );

    Line2D line2D = new Line2D.Float( OdUtils.toUnit( x1 ), OdUtils.toUnit( y1 ), OdUtils.toUnit( x2 ), OdUtils.toUnit( y2 ) );

    Rectangle2D bounds = line2D.getBounds();
    LineShape shapeLine = new LineShape( writer, drawStyle, line2D, bounds, null );
    parent.add( shapeLine );
  }

  /**
   * Creates a drawing container and adds it to the grid cell at the given position.
   * @param posX x position
   * @param posY y position
   * @param width width of the container
   * @param height height of the container
   * @param styleName name of the style definition
   * @return the new container
   */
  private DrawingContainer createDrawGroup( int posX, int posY, int width, int height, String styleName )
  {

    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "createDrawGroup[x:" + posX + "|y:" + posY + "|width:" + width + "|height:" + height + "]" );
    }
    int left, top;
    // The group is attached to the grid cell holding its top-left corner. A position outside the
    // grid throws IllegalArgumentException.
    GridCell cell = grid.cellAt( posX, posY );
    if( cell == null )
    {
      throw new IllegalArgumentException( "Graphic position not found!" + "(Position[x:" + posX + "|y:" + posY + "])" );
    }
    left = cell.getLeft();
    top = cell.getTop();

    // Offsets of the group inside its start cell. The container size grows by these offsets so it
    // is measured from the cell's corner. Example: cell left 1000, posX 1200, width 500 gives
    // offsetX 200 and imageWidth 700.
    int offsetX = posX - left;
    int offsetY = posY - top;
    int imageWidth = width + offsetX;
    int imageHeight = height + offsetY;

    if( BaseUtils.isDebug() )
    {
      BaseUtils.debug( "Offset in cell[x:" + offsetX + "|y:" + offsetY + "]" );
    }

    int bottomX = posX + width;
    int bottomY = posY + height;

    // The bottom-right corner chooses the end cell used in the container name and the end offsets.
    int columnIdx = grid.columnIndexAt( bottomX );
    int rowIdx = grid.rowIndexAt( bottomY );

    // create the name of the container
    String colName = DateFormatter.toColumnName( columnIdx );
    // Grid rows are 0-based, while sheet row names start at 1 and are shifted by rowOffset.
    String rowName = String.valueOf( rowIdx + 1 + rowOffset );
    String contName = OdUtils.escapeName( tableName ) + "." + colName + rowName;

    // get the offset relative to the grid cell
    int gridColOffset = grid.getColumnOffsets()[columnIdx];
    int gridRowOffset = grid.getRowOffsets()[rowIdx];
    int insideX = bottomX - gridColOffset;
    int insideY = bottomY - gridRowOffset;

    XmlWriter writer = getWriter();
    // idCounter++ gives each container in this table its own id.
    DrawingContainer cntr = new DrawingContainer( writer, left, top, imageWidth, imageHeight, offsetX, offsetY, styleName,
                                                  idCounter++ );

    cntr.setName( contName );
    cntr.setOffsetX( insideX );
    cntr.setOffsetY( insideY );
    // The container stays on the start cell. finish() copies it to that cell's element.
    cell.addDrawItem( cntr );
    return cntr;
  }

  void setBorder( int column, int row, int span, CellBorders.BorderStyle style, int lineWidth, int lineColor, int bgcol )
  {
    grid.setBorder( column, row, span, style, lineWidth, lineColor, bgcol );
  }

  void setBorders( int column, int row, int span, CellBorders.BorderStyle style, int lineWidth, int lineColor, int bgcol )
  {
    grid.setBorders( column, row, span, style, lineWidth, lineColor, bgcol );
  }

  /**
   * finish() has to come first because writeBody() only writes rows that finish() built.
   */
  void finishAndWrite() throws ReportException
  {
    finish();
    write();
  }

  /**
   * completes the writing of the table
   */
  void finish()
  {
    XmlWriter writer = getWriter();

    // rows
    ArrayList<GridRow> gridRows = grid.getRows();
    for( int r = 0; r < gridRows.size(); r++ )
    {
      GridRow gridRow = gridRows.get( r );
      TableRow row = new TableRow( writer, gridRow.getHeight(), gridRow.getRowStyle(), gridRow.getDefaultCellStyle() );
      rows.add( row );

      ArrayList<GridCell> cells = gridRow.getCells();
      for( int c = 0; c < cells.size(); c++ )
      {
        GridCell cell = cells.get( c );
        CellElement cellEl = null;

        // add the DrawItems for the cell
        List<DrawingContainer> drawItems = new ArrayList<>();
        for( DrawingContainer drawingContainer : cell.getDrawItems() )
        {
          drawItems.add( drawingContainer );
        }

        // the cell already has an element
        cellEl = cell.getCellElement();
        // A placed cell gets a style only if it has none yet. The style uses the borders merged
        // over its whole span, which is why the spans are passed minus one.
        if( cellEl != null )
        {
          int col_span = cellEl.getColumnSpan();
          int row_span = cellEl.getRowSpan();

          if( cellEl.getStyleElement() == null )
          {
            CellFormatElement cellFormat = createCell( writer, cell, grid.getMergedBorders( cell.getColumnIndex(),
                                                                                            cell.getRowIndex(), col_span - 1,
                                                                                            row_span - 1 ), cellEl );
            cellEl.setCellStyle( cellFormat );
          }
        }
        else
        {
          // An empty cell without borders gets a plain element with the default format. An empty
          // cell with borders keeps a one-cell placeholder.
          if( cell.getBorders() == null )
          {
            // The cell has no style Element
            CellFormatElement cellFormat = createCell( writer, cell, null, null );
            cellEl = new CellElement( writer, cellFormat );
          }
          else
          {
            // Only keep a placeholder for the cell
            cellEl = new PlaceholderCell( writer, 1 );
          }
        }

        // Every cell element, placeholders included, receives the cell's draw items and its
        // tooltip as an annotation.
        cellEl.setDrawItems( drawItems );
        String comment = cell.getToolTip();
        if( comment != null )
        {
          cellEl.setComment( comment );
        }

        row.addCell( cellEl );
      }
    }
  }

  /**
   * Nothing is written at the start; the rows are prepared in finish().
   */
  @Override
  void writeOpen() throws ReportException
  {
  }

  /**
   * The Method writes the rows of the table.
   */
  @Override
  void writeBody() throws ReportException
  {
    for( TableRow row : rows )
    {
      row.write();
    }
  }

  /**
   * create the cell style
   * @return the cached cell format
   */
  private CellFormatElement createCell( XmlWriter writer, GridCell cell, CellBorders border, CellElement cellEl )
  {
    TextStyle txtStyle = null;
    CellFormatElement cellFormat;
    // Starts from the element's cell format and text style, or from an empty format for an empty
    // cell. Borders come from the caller or, if none are given, from the cell's defaults.
    if( cellEl != null )
    {
      cellFormat = writer.createCellFormat( cellEl.getCellStyle() );
      txtStyle = cellEl.getTextStyle();
      if( txtStyle != null )
      {
        cellFormat.setTextStyle( txtStyle );
      }
    }
    else
    {
      cellFormat = writer.createCellFormat( (CellFormat)null );
    }

    if( border != null )
    {
      cellFormat.setBorders( border );
    }
    else
    {
      cellFormat.setBorders( cell.getDefaultBorders() );
    }

    int formatId = cell.getFormatIndex();
    cellFormat.setFormatIndex( formatId );

    int hori = cell.getHorizontalAlign();
    int vert = cell.getVerticalAlign();
    cellFormat.setAlignment( hori, vert );
    // The cached result replaces the local one, so callers get the instance the writer keeps.
    cellFormat = writer.cacheCellFormat( cellFormat );
    return cellFormat;
  }

  /**
   * Combine the cells in the specified area to one cell.
   * @param column start column
   * @param row start row
   * @param colSpan number of columns
   * @param rowSpan number of rows
   * @param with the merge direction
   */
  void mergeCells( int column, int row, int colSpan, int rowSpan, int with )
  {
    grid.merge( column, row, colSpan, rowSpan, with );
  }

  /**
   * Splits the cells in the specified range.
   * @param column start column
   * @param row start row
   * @param colSpan number of columns
   * @param rowSpan number of rows
   * @param with the merge direction
   */
  void splitCells( int column, int row, int colSpan, int rowSpan, int with )
  {
    grid.split( column, row, colSpan, rowSpan, with );
  }

  /**
   * set the cell border properties in the specified range
   * @param startX- column index
   * @param startY- row index
   * @param span- number of columns in the cell range
   * @param rowSpan- number of rows in the cell range
   * @param borderFormat the border to set
   */
  void setCellBorder( int startX, int startY, int span, int rowSpan, CellFormatElement.CellBorderFormat borderFormat )
  {
    grid.setCellBorder( startX, startY, span, rowSpan, borderFormat );

  }

  void setCellStyle( int startX, int startY, int span, int rowSpan, CellFormatElement.CellAlignment alignment )
  {
    grid.setCellStyle( startX, startY, span, rowSpan, alignment );
  }

  /**
   * set the cell size in the specified range
   * @param startX- column index
   * @param startY- row index
   * @param span- cell width
   * @param rowSpan- cell height
   */
  void setCellSize( int startX, int startY, int span, int rowSpan )
  {
    grid.setCellSize( startX, startY, span, rowSpan );
  }

  /**
   * set the Tooltip for the cell
   * @param startX- column index
   * @param startY- row index
   * @param toolTip- the text of the Tooltip
   */
  void setCellText( int startX, int startY, String toolTip, boolean wrapText )
  {
    grid.setText( startX, startY, toolTip, wrapText );
  }

  void setColumnWidth( int length )
  {
    grid.setColumnWidth( length );
  }

  void setRowHeight( int length )
  {
    grid.setRowHeight( length );
  }

}
