/*
 * Collects a sheet's cells, spans, styles and drawings in a grid, then turns them into rows of
 * cells and writes those rows. Callers first place typed cells over grid rectangles with the
 * add*Cell methods and set styles, borders, tooltips and hidden rows through the setters. Graphics
 * and images go into draw groups anchored at the cell under their top-left corner, each with a
 * reference to the cell under its bottom-right corner. finish then builds a RowGroup per grid row,
 * creates each cell's style on demand, and converts tooltips to annotations. write, via
 * closeElement, outputs only those row groups, so finish must run first, and only once.
 */
package com.inet.report.renderer.od.ods;

import com.inet.graphics.encode.PNGEncoder;
import com.inet.report.BaseUtils;
import com.inet.report.ReportException;
import com.inet.report.renderer.doc.NumberFormatter;
import com.inet.report.renderer.od.ValueFormatter;
import com.inet.report.renderer.od.ods.CellAlignment.HorizontalAlign;
import com.inet.report.renderer.od.ods.CellAlignment.VerticalAlign;
import com.inet.report.renderer.od.ods.CellStyle.BorderLine;
import com.inet.report.renderer.od.ods.CellStyle.BorderType;

import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.sql.Time;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A table operation to hold the data and manage them.
 */
class SpreadsheetTable extends TableOperation
{

  /**
   * This grid holds every placed cell, its span, borders, colors, alignment, tooltip and anchored
   * draw groups, and it maps positions to column and row indices.
   */
  private CellGrid cellGrid;

  /**
   * This list is empty until finish fills it, and closeElement writes it in order.
   */
  private List<RowGroup> rows = new ArrayList<>();

  private String tableName;

  /**
   * The offset is added to the 1-based row number in the end-cell reference of each draw group.
   */
  private final int rowOffset;

  /**
   * This counter is incremented for each draw group, giving each group a distinct index in
   * creation order.
   */
  private int drawIndex;

  SpreadsheetTable( OdsXmlWriter writer, int[] cols, int[] rows, String tableName, int rowOffset )
  {
    // The table passes no style of its own; only its cells carry styles.
    super( writer, null);
    this.rowOffset = rowOffset;
    this.cellGrid = new CellGrid( cols, rows );
    this.tableName = tableName;
  }

  /**
   * Each add*Cell method follows the same pattern. It creates the typed cell with a null style,
   * attaches the data format and text style, and registers the cell over the rectangle from
   * left,top to right,bottom. The style stays null until finish builds it from these values.
   */
  CurrencyCell addNumberCell( Number val, String text, NumberFormatter numberFormatter, SpanInfo data, FontFormat style, int left, int top, int right, int bottom )
  {
    OdsXmlWriter writer = getWriter();
    CurrencyCell cc = new CurrencyCell( writer, null, val, text, numberFormatter );
    cc.setDataFormat( data );
    cc.setTextStyle( style );
    cellGrid.setSpan( left, top, right, bottom, cc );
    return cc;
  }

  BooleanCell addBooleanCell( Boolean bool, String text, SpanInfo data, FontFormat style, int left, int top, int right, int bottom )
  {
    OdsXmlWriter writer = getWriter();
    BooleanCell bc = new BooleanCell( writer, null, bool, text );
    bc.setDataFormat( data );
    bc.setTextStyle( style );
    cellGrid.setSpan( left, top, right, bottom, bc );
    return bc;
  }

  PercentageValueStyle addFormulaCell( Number val, String formula, SpanInfo data, FontFormat style, int left, int top, int right, int bottom )
  {
    OdsXmlWriter writer = getWriter();
    PercentageValueStyle pvs = new PercentageValueStyle( writer, null, val, formula );
    pvs.setDataFormat( data );
    pvs.setTextStyle( style );
    cellGrid.setSpan( left, top, right, bottom, pvs );
    return pvs;
  }

  FloatValueStyle addPercentCell( Number val, String text, SpanInfo data, FontFormat style, int left, int top, int right, int bottom )
  {
    OdsXmlWriter writer = getWriter();
    FloatValueStyle fvs = new FloatValueStyle( writer, null, val, text );
    fvs.setDataFormat( data );
    fvs.setTextStyle( style );
    cellGrid.setSpan( left, top, right, bottom, fvs );
    return fvs;
  }

  DateCell addDateCell( Date val, String text, SpanInfo data, FontFormat style, int left, int top, int right, int bottom )
  {
    OdsXmlWriter writer = getWriter();
    DateCell dc = new DateCell( writer, null, val, text );
    dc.setDataFormat( data );
    dc.setTextStyle( style );
    cellGrid.setSpan( left, top, right, bottom, dc );
    return dc;
  }

  TimeCell addTimeCell( Time val, String text, SpanInfo data, FontFormat style, int left, int top, int right, int bottom )
  {
    OdsXmlWriter writer = getWriter();
    TimeCell tc = new TimeCell( writer, null, val, text );
    tc.setDataFormat( data );
    tc.setTextStyle( style );
    cellGrid.setSpan( left, top, right, bottom, tc );
    return tc;
  }

  DateTimeCell addDateTimeCell( Date val, String text, SpanInfo data, FontFormat style, int left, int top, int right, int bottom )
  {
    OdsXmlWriter writer = getWriter();
    DateTimeCell dtc = new DateTimeCell( writer, null, val, text );
    dtc.setDataFormat( data );
    dtc.setTextStyle( style );
    cellGrid.setSpan( left, top, right, bottom, dtc );
    return dtc;
  }

  TextCell addLinkCell( int left, int top, int right, int bottom, String url )
  {
    OdsXmlWriter writer = getWriter();
    TextCell tc = new TextCell( writer, null );
    // A link cell takes the writer's metadata as its data format and has no text style.
    tc.setDataFormat( writer.getMetaData() );
    // The URL is set only when it is non-null and non-empty; otherwise the cell is a plain empty
    // text cell.
    if (url != null && !url.isEmpty() )
      {
        tc.setUrl( url );
      }
    cellGrid.setSpan( left, top, right, bottom, tc );
    return tc;
  }

  Graphics2D createGraphics( int x, int y, int w, int h, int bGColor, CellStyle border, String sheetName )
  {
    // Drawing through the returned context adds shapes to a new bordered draw group.
    CellNote cellNote = createBorderedGroup( x, y, w, h, bGColor, border, sheetName );
    return new GraphicsContext( getWriter(), cellNote );
  }

  void addImage( Image image, byte[] bytes, Rectangle2D boundryRect, Rectangle2D innerRect, int bGColor, CellStyle border, String sheetName ) throws ReportException
  {
    // The group is sized from the boundary rectangle, with the double coordinates truncated to
    // int.
    CellNote cellNote = createBorderedGroup( (int) boundryRect.getX(), (int) boundryRect.getY(), (int) boundryRect.getWidth(), (int) boundryRect.getHeight(), bGColor, border, sheetName );

    if( BaseUtils.isDebug() )
      BaseUtils.debug( "addImage borderRect["+ boundryRect + "|imageRect[" + innerRect + "]" );

    if( image != null )
      {
        // The image rectangle is placed relative to the group's offset inside its anchor cell, not
        // relative to the sheet.
        float x2 = ValueFormatter.twipsToUnits( (int) ( cellNote.getOffsetX() + innerRect.getX() ) );
        float y2 = ValueFormatter.twipsToUnits( (int) ( cellNote.getOffsetY() + innerRect.getY() ) );
        float w2 = ValueFormatter.twipsToUnits( (int) innerRect.getWidth() );
        float h2 = ValueFormatter.twipsToUnits( (int) innerRect.getHeight() );
        Rectangle2D.Float rect = new Rectangle2D.Float( x2, y2, w2, h2 );
        // The image is re-encoded as PNG and drawn with a newly registered fill-image graphic
        // style.
        byte[] png = PNGEncoder.getPNGImageData( image );
        OdsXmlWriter writer = getWriter();
        RenderContext rc = writer.registerGraphicStyle( writer.newFillImage() );
        ImageShape imageShape = new ImageShape( writer, rc, null, png, rect, null, sheetName, 0 );
        cellNote.addChild( imageShape );
      }
  }

  /**
   * Builds a draw group around a w x h area, widening it for borders and shadow. Children are
   * added in this order: shadow strips, background fill, then the border lines.
   */
  private CellNote createBorderedGroup( int x, int y, int w, int h, int bGColor, CellStyle border, String sheetName )
  {
    int tShadow = 0;
    int tLeft, tRight, tTop, tBottom;
    tLeft = 0;
    tRight = 0;
    tTop = 0;
    tBottom = 0;
    if( border != null )
      {
        // A shadow adds a fixed 75 (5 * 15) to both the width and the height.
        tShadow = border.hasShadow() ? (int) ( 5 * 15 ) : 0;

        BorderLine top = border.getTop();
        BorderLine bot = border.getBottom();
        BorderLine left = border.getLeft();
        BorderLine right = border.getRight();

        tTop = top.getSize();
        // Each border side that exists is widened by 15 beyond its size. A size of 0 stays 0, and
        // a size of 20 becomes 35.
        tTop += tTop > 0 ? 15 : 0;
        tBottom = bot.getSize();
        tBottom += tBottom > 0 ? 15 : 0;
        tLeft = left.getSize();
        tLeft += tLeft > 0 ? 15 : 0;
        tRight = right.getSize();
        tRight += tRight > 0 ? 15 : 0;
      }

    // Example: x=300, y=300, w=1000, h=500, all border sizes 15 and a shadow. Each side becomes
    // 30, giving offsetX=270, offsetY=270, offsetW=1000+30+30+75=1135 and offsetH=500+60+75=635.
    int offsetX = x - tLeft;
    int offsetY = y - tTop;
    int offsetW = w + tLeft + tRight + tShadow;
    int offsetH = h + tTop + tBottom + tShadow;
    // Offsets are clamped at 0, but the width and height are not reduced to match.
    if( offsetX < 0 )
      {
        offsetX = 0;
      }
    if( offsetY < 0 )
      {
        offsetY = 0;
      }
    CellNote cellNote = createDrawGroup( offsetX, offsetY, offsetW, offsetH, sheetName );
    // dx and dy are the group's offset inside its anchor cell; all shapes below are positioned
    // from them.
    int dx = cellNote.getOffsetX();
    int dy = cellNote.getOffsetY();
    int contentWidth = w;
    // From here on, w and h mean the bordered size without the shadow. In the example above these
    // are 1060 and 560, while contentWidth keeps 1000.
    w = offsetW - tShadow;
    h = offsetH - tShadow;

    //create border
    if( border != null )
      {
        // The shadow is a vertical strip right of the box, shifted down by the shadow size, and a
        // horizontal strip below it. In the example, the vertical strip sits at dx+1060, dy+75
        // with size 75x560, and the horizontal strip at dx+75, dy+560 with size 1030x75.
        BorderLine top = border.getTop();
        BorderLine bot = border.getBottom();
        BorderLine left = border.getLeft();
        BorderLine right = border.getRight();

        //draw shadow first
        if( tShadow > 0 )
          {
            //shadow vertical
            fillRectangle( cellNote, dx + w, dy + tShadow, tShadow, h, border.getShadowColor() );
            //shadow horizontal
            fillRectangle( cellNote, dx + tShadow, dy + h, contentWidth + tBottom, tShadow, border.getShadowColor() );

          }
        //fill inner with the background color (without shadow)
        if( bGColor != -1 )
          {
            // A bGColor of -1 means no fill. This fill sits inside the border branch, so with a
            // null border no background rectangle is added.
            fillRectangle( cellNote, dx, dy, w, h, bGColor );
          }

        // now the border
        //if all borders are equal
        if( left.equals( right ) && right.equals( bot ) && bot.equals( top ) )
          {
            // When all four sides are equal, one outlined rectangle replaces four lines.
            drawRectangle( cellNote, dx, dy, w, h, left );
            if( left.getStyle() == BorderType.DOUBLE )
              {
                int lw = left.getLineWidth();
                // For a double border, a second rectangle is drawn around the first. With a line
                // width of 10, it starts at dx-10, dy-20 and is 30 larger in each direction.
                drawRectangle( cellNote, dx - lw, dy - (lw * 2), w + (lw * 3), h + (lw * 3), left );
              }
          }
        //otherwise draw each border as its own line, but no rectangle
        else
          {
            // The corner coordinates shared by the four separate border lines are x0,y0 and x1,y1.
            int x0 = dx;
            int y0 = dy;
            int x1 = x0 + w;
            int y1 = y0 + h;
            //left
            drawLine( cellNote, x0, y0, x0, y1, left );
            if( left.getStyle() == BorderType.DOUBLE )
              {
                int lw = left.getLineWidth();
                // The second left line is drawn two line widths further left and extends one line
                // width past each end.
                drawLine( cellNote, x0 - (lw * 2), y0 - lw, x0 - (lw * 2), y1 + lw, left );
              }
            //right
            drawLine( cellNote, x1, y0, x1, y1, right );
            if( right.getStyle() == BorderType.DOUBLE )
              {
                int lw = right.getLineWidth();
                // The second right line mirrors the left one: it is two line widths further right
                // and extends one line width past each end.
                drawLine( cellNote, x1 + (lw * 2), y0 - lw, x1 + (lw * 2), y1 + lw, right );
              }
            //bottom
            drawLine( cellNote, x0, y1, x1, y1, bot );
            if( bot.getStyle() == BorderType.DOUBLE )
              {
                int lw = bot.getLineWidth();
                // The second bottom line lies one line width below and extends two line widths
                // past each end.
                drawLine( cellNote, x0 - (lw * 2), y1 + lw, x1 + (2 * lw), y1 + lw, bot );
              }
            //top
            drawLine( cellNote, x0, y0, x1, y0, top );
            if( top.getStyle() == BorderType.DOUBLE )
              {
                int lw = top.getLineWidth();
                // The second top line lies one line width above and extends two line widths past
                // each end.
                drawLine( cellNote, x0 - (lw * 2), y0 - lw, x1 + (lw * 2), y0 - lw, top );
              }
          }
      }
    return cellNote;
  }

  /**
   * Adds a filled rectangle in the given color to the draw group.
   */
  private void fillRectangle( CellNote cellNote, int x, int y, int w, int h, int bGColor )
  {
    // The rectangle's coordinates are converted with twipsToUnits before being placed in the
    // group.
    if( BaseUtils.isDebug() )
      BaseUtils.debug( "fillRectangle[posX:" + x + "|posY:" + y + "|width:" + w + "|height:" + h + "]" );

    OdsXmlWriter writer = getWriter();
    Rectangle2D rect = new Rectangle2D.Float( ValueFormatter.twipsToUnits( x ), ValueFormatter.twipsToUnits( y ), ValueFormatter.twipsToUnits( w ), ValueFormatter.twipsToUnits( h ) );
    RenderContext rc = writer.registerGraphicStyle( writer.newSolidFillStyle( bGColor ) );
    cellNote.addChild( new RectShape( writer, rc, rect, rect.getBounds(), null ) );
  }

  /**
   * Adds an outlined rectangle with the style of the border line to the draw group.
   */
  private void drawRectangle( CellNote cellNote, int x, int y, int w, int h, BorderLine border )
  {
    BorderType style = border.getStyle();
    // A NONE border adds no shape at all, not even an invisible one.
    if( style == BorderType.NONE )
      {
        return;
      }
    if( BaseUtils.isDebug() )
      BaseUtils.debug( "drawRectangle[posX:" + x + "|posY:" + y + "|width:" + w + "|height:" + h + "|lineWidth:" + border.getLineWidth() + "]" );

    OdsXmlWriter writer = getWriter();
    Rectangle2D rect = new Rectangle2D.Float( ValueFormatter.twipsToUnits( x ), ValueFormatter.twipsToUnits( y ), ValueFormatter.twipsToUnits( w ), ValueFormatter.twipsToUnits( h ) );
    RenderContext rc = writer.registerGraphicStyle( writer.newStrokeStyle( style, ValueFormatter.twipsToUnits( border.getLineWidth() ), border.getColor() ) );
    cellNote.addChild( new RectShape( writer, rc, rect, rect.getBounds(), null ) );
  }

  /**
   * Adds a line with the style of the border line to the draw group.
   */
  private void drawLine( CellNote cellNote, float x1, float y1, float x2, float y2, BorderLine border )
  {
    BorderType style = border.getStyle();
    // As with rectangles, a NONE border adds nothing.
    if( style == BorderType.NONE )
      {
        return;
      }
    OdsXmlWriter writer = getWriter();
    RenderContext rc = writer.registerGraphicStyle( writer.newStrokeStyle( style, ValueFormatter.twipsToUnits( border.getLineWidth() ), border.getColor() ) );
    Line2D line = new Line2D.Float( ValueFormatter.twipsToUnits( x1 ), ValueFormatter.twipsToUnits( y1 ), ValueFormatter.twipsToUnits( x2 ), ValueFormatter.twipsToUnits( y2 ) );
    cellNote.addChild( new LineShape( writer, rc, line, line.getBounds(), null ) );
  }

  /**
   * Creates a draw group anchored in the cell that contains the given position
   *
   * @param x The left position for this draw group
   * @param y The top position for this draw group
   * @param w The width for this draw group
   * @param h The height for this draw group
   * @param sheetName the name passed to the draw group
   * @return the draw group
   */
  private CellNote createDrawGroup( int x, int y, int w, int h, String sheetName )
  {
    if( BaseUtils.isDebug() )
      BaseUtils.debug( "createDrawGroup[x:" + x + "|y:" + y + "|width:" + w + "|height:" + h + "]" );

    // A position outside the grid is rejected with an IllegalArgumentException rather than
    // clamped.
    Cell ce = cellGrid.findCellContaining( x, y );
    if( ce == null )
      {
        throw new IllegalArgumentException( "Graphic position not found!(Position[x:" + x + "|y:" + y + "])" );
      }
    int ix = ce.getStartX();
    int iy = ce.getStartRow();
    // dx and dy give the position inside the anchor cell. Adding them to w and h gives the extent
    // measured from the cell's own origin.
    int dx = x - ix;
    int dy = y - iy;
    int tw = w + dx; //total width (graphic + border + shadow)
    int th = h + dy; //total height (graphic + border + shadow)

    if( BaseUtils.isDebug() )
      BaseUtils.debug( "Offset in cell[x:" + dx + "|y:" + dy + "]" );

    int edx = x + w;
    int edy = y + h;
    // The cell under the bottom-right corner is located by index. Its reference is the quoted
    // table name, a dot, the column name, then the row as index + 1 + rowOffset. For example, row
    // index 4 with rowOffset 10 gives row "15".
    int exc = cellGrid.columnIndexAt( edx );
    int eyc = cellGrid.rowIndexAt( edy );
    String ieColId = FormatUtil.columnName( exc );
    String ieRowId = String.valueOf( eyc + 1 + rowOffset );
    String eFor = ValueFormatter.quoteName( tableName ) + "." + ieColId + ieRowId;
    // ex and ey are the corner's offset inside that end cell, measured from its column and row
    // edges.
    int ex = edx - cellGrid.getColumnEdges()[exc];
    int ey = edy - cellGrid.getRowEdges()[eyc];

    OdsXmlWriter writer = getWriter();

    CellNote cellNote = new CellNote( writer, ix, iy, tw, th, dx, dy, sheetName, drawIndex++ );
    cellNote.setHref( eFor );
    cellNote.setX( ex );
    cellNote.setY( ey );
    // The note is attached to the start cell; finish later copies it into that cell's shape list.
    ce.addAnnotation( cellNote );
    return cellNote;
  }

  void setCellBorders( int nF, int col, int row, BorderType id, int tmp, int from, int to )
  {
    cellGrid.applyBorderStyle( nF, col, row, id, tmp, from, to );
  }

  void clearCellBorders( int nF, int col, int row, BorderType id, int tmp, int from, int to )
  {
    cellGrid.applyInnerBorderStyle( nF, col, row, id, tmp, from, to );
  }

  void finishAndWrite() throws ReportException
  {
    finish();
    write();
  }

  void finish()
  {
    int i2;
    int cellsInRow;
    int rowsInTable;
    OdsXmlWriter writer = getWriter();
    // The grid returns raw lists, so rows and cells are cast on retrieval.
    ArrayList rows = cellGrid.getRows();
    rowsInTable = rows.size();
    for( int i = 0; i < rowsInTable; i++ ) //r is for ROW
      //ROWS
      {
        Row r_row = (Row) rows.get( i );
        // Each grid row becomes a RowGroup carrying its height and the two counters raised by
        // hideRow and hideColumn.
        RowGroup rowGroup = new RowGroup( writer, r_row.getHeight(), r_row.getCounterA(), r_row.getCounterB() );
        this.rows.add( rowGroup );
        ArrayList cells = r_row.getCells();
        cellsInRow = cells.size();
        //CELLS
        for( i2 = 0; i2 < cellsInRow; i2++ )
          {
            Cell r_cell = (Cell) cells.get( i2 );
            CellSpan cSpan;
            List<CellNote> shapes = new ArrayList<>();
            // The annotations are copied into a new list before being handed to the cell.
            for( CellNote cellNote : r_cell.getAnnotations() )
              {
                shapes.add( cellNote );
              }
            CellSpan info = r_cell.getSpan();
            // A cell placed by an add*Cell method keeps its own object. Its style is built only
            // once, over the span area (the extent passed is one less than the span), so a style
            // set earlier is kept.
            if( info != null )
              {
                int horiz = info.getColumnSpan();
                int vertically = info.getRowSpan();
                if( info.getStyle() == null )
                  {
                    CellStyle border = cellGrid.getCellStyle( r_cell.getColumnIndex(), r_cell.getRowIndex(), horiz - 1, vertically - 1 );
                    CellAlignment dataStyle = buildCellContent( writer, r_cell, border, info );
                    info.setStyle( dataStyle );
                  }
                cSpan = info;
              }
            else if( r_cell.getMergedCell() != null )
              {
                cSpan = new CoveredCell( writer, 1 );
              }
            else
              {
                // A cell with no content gets a default alignment built from its grid properties
                // alone, plus a new empty CellSpan.
                CellAlignment dataStyle = buildCellContent( writer, r_cell, null, info );
                info = new CellSpan( writer, dataStyle );
                cSpan = info;
              }
            cSpan.setShapes( shapes );
            String text = r_cell.getToolTip();
            if( text != null )
              {
                // A tooltip becomes the cell's annotation, which also switches the writer to
                // automatic styles.
                cSpan.setComment( text );
              }
            rowGroup.addCell( cSpan );
          }
      }
  }

  @Override
  void writeStart() throws ReportException
  {
    // do nothing, everything is already complete
  }

  @Override
  void closeElement() throws ReportException
  {
    // Only the row groups are written; no element is opened or closed for the table itself.
    for( RowGroup rg : rows )
      {
        rg.write();
      }
  }

  /**
   * Builds a cell style from the span's data format and text style, or from the defaults when info
   * is null. Borders come from the span-area style when given, otherwise from the cell's own
   * style. Background and rotation are taken from the grid cell.
   */
  private CellAlignment buildCellContent( OdsXmlWriter writer, Cell r_cell, CellStyle border, CellSpan info )
  {
    CellAlignment ds;
    if( info != null )
      {
        ds = writer.createCellAlignment( info.getDataFormat() );
        FontFormat textStyle = info.getTextStyle();
        if( textStyle != null )
          {
            ds.setContentStyle( textStyle );
          }
      }
    else
      {
        ds = writer.createCellAlignment( (SpanInfo) null );
      }
    if( border != null )
      {
        ds.setBorders( border );
      }
    else
      {
        ds.setBorders( r_cell.getStyle() );
      }
    ds.setBackgroundColor( r_cell.getColor() );
    ds.applyRotation( r_cell.getVerticalAlign(), r_cell.getHorizontalAlign() );
    // The cell uses the instance returned by registration.
    ds = writer.registerCellAlignment( ds );
    return ds;
  }

  void setRowStyle( int left, int top, int right, int bottom, int prop )
  {
    // The value is passed to the grid as the background color of the rectangle.
    cellGrid.setBackgroundColor( left, top, right, bottom, prop );
  }

  void setColumnStyle( int left, int top, int right, int bottom, int prop )
  {
    // The value is passed to the grid's opacity setting for the rectangle.
    cellGrid.setOpacity( left, top, right, bottom, prop );
  }

  void setCellStyle( int left, int top, int right, int bottom, HorizontalAlign prop )
  {
    cellGrid.setHorizontalAlign( left, top, right, bottom, prop );
  }

  void setCellStyle( int left, int top, int right, int bottom, VerticalAlign prop )
  {
    cellGrid.setVerticalAlign( left, top, right, bottom, prop );
  }

  void mergeCells( int left, int top, int right, int bottom )
  {
    // Only the outer borders of the rectangle are cleared in the grid; no span is set here.
    cellGrid.clearOuterBorders( left, top, right, bottom );
  }

  /**
   * Assigns a text to a cell as comment.
   *
   * @param x the columns of the cell
   * @param y the row of the cell
   * @param text the text as comment
   * @param override if true, the text will be overwritten; otherwise the new text will added to the old if exists.
   */
  void setCellText( int x, int y, String text, boolean override )
  {
    // Tooltips set here become cell annotations during finish.
    cellGrid.setToolTip( x, y, text, override );
  }

  /**
   * Hides the row at runtime
   *
   * @param index the row to hide
   */
  void hideRow( int index )
  {
    // The row's counter A in the grid is incremented; finish hands it to the row's RowGroup.
    cellGrid.incrementRowCounterA( index );
  }

  /**
   * Hides the column at runtime
   *
   * @param index the column to hide
   */
  void hideColumn( int index )
  {
    // The given index is passed to the grid's incrementRowCounterB.
    cellGrid.incrementRowCounterB( index );
  }
}
